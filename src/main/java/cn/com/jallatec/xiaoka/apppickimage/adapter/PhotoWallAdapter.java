/*
 * Shows image paths as a photo wall where tapping a photo toggles its check box, with at most
 * maxSelect photos checked at once. Checked positions live in a SparseBooleanArray that the click
 * handlers change and getView reads back, so a recycled cell shows the state of its current
 * position, and checked photos are tinted with image_checked_bg.
 */
package cn.com.jallatec.xiaoka.apppickimage.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.apppickimage.util.ImageLoader;
import cn.com.jallatec.xiaoka.apppickimage.util.ImageLoaderDefaults;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PhotoWallAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> paths = null;
	private ImageLoader imageLoader;
	/**
	 * Holds only true entries, keyed by position; unchecking deletes the key, so size() is the
	 * number of checked photos.
	 */
	private SparseBooleanArray checkedStates;
	private int maxSelect;
	
	public PhotoWallAdapter(Context context,ArrayList<String> paths,int maxSelect) {
		super();
		this.context = context;
		this.paths = paths;
		this.maxSelect = maxSelect;
		imageLoader = new ImageLoader(ImageLoaderDefaults.threadCount(), ImageLoaderDefaults.queueType());
		checkedStates = new SparseBooleanArray();
	}

	@Override
	public int getCount() {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String path = (String) getItem(position);
		PhotoWallViewHolder viewHolder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.photo_wall_item, null);
			viewHolder = new PhotoWallViewHolder();
			viewHolder.photoView = (ImageView) convertView.findViewById(R.id.photo_wall_item_photo);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.photo_wall_item_cb);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (PhotoWallViewHolder) convertView.getTag();
		}
		final PhotoWallViewHolder holder = viewHolder;
		// A new listener is set on each bind so that it captures the current position and holder,
		// not those of the row this view showed before.
		viewHolder.photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!holder.checkBox.isChecked()){
					// Example: with maxSelect 3 and three photos checked, tapping a fourth shows
					// the limit toast and leaves that photo unchecked.
					if(getCheckedStates().size() >= maxSelect){
						Toast.makeText(context, "最多只能选择" + maxSelect + "张图片",Toast.LENGTH_SHORT).show();
					}else{
						holder.checkBox.setChecked(true);
						checkedStates.put(position, true);
					}
				}
				else{
					holder.checkBox.setChecked(false);
					checkedStates.delete(position);
				}
				if(holder.checkBox.isChecked()){
					holder.photoView.setColorFilter(context.getResources().getColor(R.color.image_checked_bg));
				}
				else{
					holder.photoView.setColorFilter(null);
				}
			}
		});
		// get returns false for a missing key, so unchecked positions clear any check and tint
		// left over from the recycled cell.
		viewHolder.checkBox.setChecked(checkedStates.get(position));
		if(checkedStates.get(position)){
			viewHolder.photoView.setColorFilter(context.getResources().getColor(R.color.image_checked_bg));
		}
		else{
			viewHolder.photoView.setColorFilter(null);
		}
		Glide.with(context).load(path).into(viewHolder.photoView);
		return convertView;
	}
	
	/**
	 * Returns the adapter's own map, so changes made through it alter the selection.
	 */
	public SparseBooleanArray getCheckedStates() {
		return checkedStates;
	}
	
	/**
	 * Only empties the map; the visible check boxes and tints change once the grid redraws.
	 */
	public void clearSelection() {
		checkedStates.clear();
	}

	private class PhotoWallViewHolder{
		ImageView photoView;
		CheckBox checkBox;
	}


}
