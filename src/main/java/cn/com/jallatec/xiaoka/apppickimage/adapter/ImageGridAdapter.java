/*
 * Shows image paths in a grid with one photo per cell, loading each through the package's
 * ImageLoader rather than Glide. Cells are reused through a holder kept in the row's tag.
 */
package cn.com.jallatec.xiaoka.apppickimage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.apppickimage.util.ImageLoader;
import cn.com.jallatec.xiaoka.apppickimage.util.ImageLoaderDefaults;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> paths = null;
	private ImageLoader imageLoader;
	
	public ImageGridAdapter(Context context,ArrayList<String> paths) {
		super();
		this.context = context;
		this.paths = paths;
		imageLoader = new ImageLoader(ImageLoaderDefaults.threadCount(), ImageLoaderDefaults.queueType());
	}

	@Override
	public int getCount() {
		// A null path list counts as empty.
		return paths == null ? 0 : paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem returns the path String, so this cast holds for every position in range.
		String path = (String) getItem(position);
		GridItemViewHolder holder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.main_gridview_item, null);
			holder = new GridItemViewHolder();
			holder.photoView = (ImageView) convertView.findViewById(R.id.main_gridView_item_photo);
			convertView.setTag(holder);
		}
		else{
			holder = (GridItemViewHolder) convertView.getTag();
		}
		// The path goes on the image view's own tag while the holder sits on the row's tag, so the
		// two never overwrite each other.
		holder.photoView.setTag(path);
		imageLoader.loadImage(3, path, holder.photoView);
		return convertView;
	}
	
	private class GridItemViewHolder{
		ImageView photoView;
	}

}
