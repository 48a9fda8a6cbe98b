/*
 * Shows a single category-contents row built from the first entry of the list given to the
 * constructor or setList. getCount returns 1 whenever the list has entries and 0 otherwise, so
 * only position 0 is ever drawn, whatever the list length. setList swaps the list without
 * redrawing, so the caller must call notifyDataSetChanged afterwards.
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

public class FmAdapters1 extends BaseAdapter {
	List<CategoryContents> list=new ArrayList<CategoryContents>();
	Context context;
	int type;
	public FmAdapters1(Context context,List<CategoryContents> mlis) {
		this.list=mlis;
		this.context=context;
		this.type=type;
	}
	/**
	 * Swaps the reference only; no redraw happens until the caller notifies.
	 */
	public void setList(List<CategoryContents> mlist) {
		this.list=mlist;
	}
	@Override
	public int getCount() {
		// Example: a list of five entries still yields a count of 1, so getView is asked only for
		// position 0.
		return list!=null&&list.size()>0?1:0;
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
		if (view==null) {
		   view=View.inflate(context, R.layout.list_items, null);	
		}
		ImageView img=(ImageView) view.findViewById(R.id.imgs);
		TextView title=(TextView) view.findViewById(R.id.tv_titles);
		TextView content=(TextView) view.findViewById(R.id.tv_contents);
		TextView tv_singers=(TextView) view.findViewById(R.id.tv_singers);
		 // A null description becomes empty text so a reused row does not keep stale text.
		 content.setText(list.get(position).description==null?"":list.get(position).description);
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
