/*
 * Binds a list of AudioBean entries to the rows of a ListView, one row per entry, showing the
 * cover, the title and the album name. setData swaps in a new list and asks the view to redraw.
 * getCount then sizes the list from that list, and getView fills each row by index, reusing a
 * recycled row view when one is passed in.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AlbumAudioAdapter extends BaseAdapter {

	public int selectedPosition = -1;
	List<AudioBean> audioList = new ArrayList<AudioBean>();
	ListView listView;
	View layoutView;
	Context context;

	public AlbumAudioAdapter(Context context, ListView listView) {
		super();

		this.listView = listView;
		this.context = context;
	}

	public void setData(List<AudioBean> data) {
		this.audioList = data;

		notifyDataSetChanged();

	}

	@Override
	public int getCount() {

		// A null list and an empty list both give zero rows, so the ListView shows nothing until
		// setData supplies entries.
		return audioList != null && audioList.size() > 0 ? audioList.size() : 0;
	}

	@Override
	public Object getItem(int i) {

		return null;
	}

	@Override
	public long getItemId(int i) {

		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		// A fresh row is inflated only when the ListView has no recycled view to hand back;
		// otherwise the recycled row is rebound with this position's data.
		if (view == null) {
			view = View.inflate(context, R.layout.list_items, null);

		}
		layoutView = view.findViewById(R.id.ll);
		ImageView imageView = (ImageView) view.findViewById(R.id.imgs);
		TextView title = (TextView) view.findViewById(R.id.tv_titles);
		TextView content = (TextView) view.findViewById(R.id.tv_contents);
		 
		imageView.setVisibility(View.VISIBLE);
		// The placeholder image shows while the cover loads, and the same image stays in place if
		// loading fails.
		Glide.with(context).load(audioList.get(position).cover).placeholder(R.mipmap.moren).error(R.mipmap.moren).centerCrop().into(imageView);
		content.setText(audioList.get(position).albumName);
		title.setText(audioList.get(position).title);

		return view;
	}

}
