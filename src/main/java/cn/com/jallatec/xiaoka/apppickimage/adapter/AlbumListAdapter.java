/*
 * Lists image folders as rows showing the folder's cover image, loaded by Glide, and a label made
 * of the folder name and its image count. getView reuses rows through a holder kept in the view
 * tag and builds the label with getAlbumLabel.
 */
package cn.com.jallatec.xiaoka.apppickimage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.apppickimage.bean.ImageFolder;
import cn.com.jallatec.xiaoka.apppickimage.util.ImageLoader;
import cn.com.jallatec.xiaoka.apppickimage.util.ImageLoaderDefaults;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ImageFolder> albums;
	private ImageLoader imageLoader;

	public AlbumListAdapter(Context context, ArrayList<ImageFolder> albums) {
		this.context = context;
		this.albums = albums;
		imageLoader = new ImageLoader(ImageLoaderDefaults.threadCount(), ImageLoaderDefaults.queueType());
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		return albums == null ? 0 : albums.size();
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
		AlbumViewHolder holder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.photo_album_lv_item, null);
			holder = new AlbumViewHolder();
			holder.thumbView = (ImageView) convertView.findViewById(R.id.select_img_gridView_img);
			holder.pathView = (TextView) convertView.findViewById(R.id.select_img_gridView_path);
			convertView.setTag(holder);
		}
		else{
			holder = (AlbumViewHolder) convertView.getTag();
		}
		String path = albums.get(position).getCoverPath();
		Glide.with(context).load(path).into(holder.thumbView);
		holder.pathView.setText(getAlbumLabel(albums.get(position)));
		return convertView;
	}
	
	/**
	 * Keeps the text after the last separator and appends the count, e.g. /sdcard/DCIM/Camera with
	 * 12 images gives Camera(12); a path without a separator is used whole because -1 + 1 is 0,
	 * and a trailing separator leaves an empty name.
	 */
	private String getAlbumLabel(ImageFolder album){
		
		String name = album.getDirPath();
		name = name.substring(name.lastIndexOf(File.separator) + 1);
		return name + "(" + album.getImageCount() + ")";
	}

	private class AlbumViewHolder{
		ImageView thumbView;
		TextView pathView;
	}
}
