/*
 * Lists AudioBean entries with a cover, a title and an artist. Depending on the display mode fixed
 * at construction, it shows either at most five rows or every entry. setData stores the list,
 * redraws and makes the owning ListView visible. getCount applies the cap, and getView binds each
 * row by index.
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

import java.util.List;

public class AudioListAdapter2 extends BaseAdapter {

	View layoutView;
	List<AudioBean> audioList;

	public int currentIndex = -1;
	ListView listView = null;
	/**
	 * 显示方式
	 * 		0: 只显示五条歌曲
	 * 		1：显示所有歌曲
	 */
	int displayMode = 0;
	Context context;

	public AudioListAdapter2(Context context, int displayMode, ListView listView) {
		super();

		this.listView = listView;
		this.context = context;
		this.displayMode = displayMode;
	}

	public void setData(List<AudioBean> data) {
		this.audioList = data;
		notifyDataSetChanged();

		// The ListView is made visible only once data arrives; the constructor leaves its
		// visibility as it is.
		listView.setVisibility(View.VISIBLE);
	}

	@Override
	public int getCount() {


		// The count starts at the cap of five. It drops to zero when there is no list, becomes the
		// full size in mode 1, and becomes the list size when that is five or fewer. Example: 8
		// songs in mode 0 give 5 rows, 3 songs give 3, and 8 songs in mode 1 give 8.
		int count = 5;
		if (null == audioList) {
			count = 0;
		} else if (displayMode == 1){
			count = audioList.size();
		} else if (audioList.size() <= 5) {
			count = audioList.size();
		}
		return count;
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
	public View getView(int i, View view, ViewGroup viewGroup) {

		if (view == null) {
			view = View.inflate(context, R.layout.list_items, null);

		}
		layoutView = view.findViewById(R.id.ll);
		ImageView imageView = (ImageView) view.findViewById(R.id.imgs);
		TextView title = (TextView) view.findViewById(R.id.tv_titles);
		TextView content = (TextView) view.findViewById(R.id.tv_contents);
		// The index is always below getCount, so it lies inside the list.
		AudioBean ab = audioList.get(i);
		title.setText(ab.title);
		content.setText(ab.artist);
		Glide.with(context).load(audioList.get(i).cover).placeholder(R.mipmap.moren).error(R.mipmap.moren).centerCrop().into(imageView);

		return view;
	}
}
