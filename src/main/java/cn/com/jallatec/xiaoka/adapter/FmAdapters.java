/*
 * Lists category contents with image, name, artist and description, loading each image through
 * Glide with the moren image as placeholder and on error. setList replaces the list and redraws at
 * once, and getCount returns zero for a null or empty list. Each row is filled straight from the
 * list entry at its position.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.CategoryContents;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class FmAdapters extends BaseAdapter {
	List<CategoryContents> list=new ArrayList<CategoryContents>();
	Context context;
	int type;
	public FmAdapters(Context context,int type) {
		this.context=context;
		this.type=type;
	}

	public void setList(List<CategoryContents> mlist) {
       this.list=mlist;
       this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return list!=null&&list.size()>0?list.size():0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Rows are reused when handed back, but their child views are looked up again on each call
		// since no holder is kept.
		if (view==null) {
		   view=View.inflate(context, R.layout.list_items, null);	
		}
		ImageView img=(ImageView) view.findViewById(R.id.imgs);
		TextView title=(TextView) view.findViewById(R.id.tv_titles);
		TextView content=(TextView) view.findViewById(R.id.tv_contents);
		TextView tv_singers=(TextView) view.findViewById(R.id.tv_singers);
		// A null description shows empty text so a reused row does not keep another entry's
		// description.
		content.setText(list.get(position).description==null?"":list.get(position).description);
		// Disk caching with ALL keeps both the source and resized images, so scrolling back
		// reloads from cache instead of the network.
		Glide.with(context).load(list.get(position).img)
		.diskCacheStrategy(DiskCacheStrategy.ALL)
		.placeholder(R.mipmap.moren)
		.error(R.mipmap.moren)
		.into(img);
		tv_singers.setText(list.get(position).artist);
		title.setText(list.get(position).name);
		
		return view;
	}

}
