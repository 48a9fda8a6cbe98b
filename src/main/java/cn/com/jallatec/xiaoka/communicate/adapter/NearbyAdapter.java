/*
 * Shows SortModel entries as rows, each with the default avatar, the model's name and an add
 * button. Child views are looked up once when a row is inflated and kept in a holder stored in the
 * row's tag. When a row is recycled, the holder is read back and its text, image and button
 * listener are replaced for the new position.
 */
package cn.com.jallatec.xiaoka.communicate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.SortModel;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class NearbyAdapter extends BaseAdapter {

	private Context context;
	private List<SortModel> models;

	/**
	 * Accepts an ArrayList but keeps it under the List type. The reference is stored, not copied.
	 */
	public NearbyAdapter(Context context, ArrayList<SortModel> models) {
		this.context = context;
		this.models = models;
	}

	public int getCount() {
		return models.size();
	}

	public Object getItem(int position) {
		return models.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		NearbyViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.nearby_item, null);
			viewHolder = new NearbyViewHolder();

			viewHolder.headerView = (ImageView) convertView.findViewById(R.id.nearby_header);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.nearby_name);
			viewHolder.addButton = (Button) convertView.findViewById(R.id.add_nearby);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (NearbyViewHolder) convertView.getTag();
		}
		SortModel sortModel = models.get(position);
		// Loads the packaged default_header resource rather than a per-user URL, so every row
		// shows the same picture.
		Glide.with(context).load(Integer.valueOf(R.mipmap.default_header)).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(viewHolder.headerView);
		viewHolder.nameView.setText(sortModel.getName());
		// Set on every bind, so a recycled row drops the listener it had for its previous
		// position.
		viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		return convertView;
	}

	private class NearbyViewHolder {
		private ImageView headerView;
		private TextView nameView;
		private Button addButton;
	}
}
