/*
 * Shows album entries from a PlayList result list as rows with a cover, an album name and a
 * description, and leaves the singer line blank. setResults replaces the backing list and redraws.
 * getCount and getView read that list by position, so it must never be null; setResults keeps that
 * rule by storing an empty list in place of null.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.PlayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class AlbumListAdapter extends BaseAdapter {

	private List<PlayList.ResultBean> results = new ArrayList<>();
	private Context context;

	public AlbumListAdapter(Context context) {
		this.context = context;
	}

	public void setResults(List<PlayList.ResultBean> results) {
		if (results == null) {
			this.results = new ArrayList<>();
		} else {
			this.results = results;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// No null check is needed because the field starts as an empty list and setResults never
		// stores null.
		return results.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context,R.layout.list_items, null);
		}

		ImageView imgs = (ImageView) convertView.findViewById(R.id.imgs);
		TextView title = (TextView) convertView.findViewById(R.id.tv_titles);
		TextView content = (TextView) convertView.findViewById(R.id.tv_contents);
		TextView singer = (TextView) convertView.findViewById(R.id.tv_singers);

		// The singer line is blanked on every bind, so it stays empty for album rows in this
		// shared row layout.
		singer.setText("");

		// DiskCacheStrategy.ALL keeps both the source image and the resized image on disk, so
		// covers reload quickly when rows scroll back into view.
		Glide.with(context).load(results.get(position).getCover())
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.placeholder(R.mipmap.moren)
				.error(R.mipmap.moren)
				.into(imgs);
		// A null description becomes an empty string before it reaches the TextView.
		content.setText(results.get(position).getDescription()==null?"":results.get(position).getDescription());
		title.setText(results.get(position).getAlbumName());

		return convertView;
	}
}
