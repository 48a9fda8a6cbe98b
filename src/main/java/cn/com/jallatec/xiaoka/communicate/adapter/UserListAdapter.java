/*
 * Shows a list of user profiles, each row with a name and an avatar loaded through Glide. It
 * reuses convertView when one is supplied, but looks up the child views again on every bind
 * instead of caching them in a holder.
 */
package cn.com.jallatec.xiaoka.communicate.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

import com.bumptech.glide.Glide;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.List;

public class UserListAdapter extends BaseAdapter {

	List<IM800UserProfile> profiles;
	Context context;

	/**
	 * Adapter-wide fields that hold only the views of the row bound most recently, and are
	 * overwritten on each getView.
	 */
	TextView nameView;
	ImageView headerView;

	public UserListAdapter(List<IM800UserProfile> profiles, Context context) {
		this.profiles = profiles;
		this.context = context;
	}

	/**
	 * Returns the backing list itself, so a caller's changes appear in the rows after
	 * notifyDataSetChanged.
	 */
	public List<IM800UserProfile> getProfiles() {
		return profiles;
	}

	public int getCount() {
		return profiles.size();
	}

	public Object getItem(int position) {
		return profiles.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflation happens only when the list has no recycled row to hand back.
			convertView = View.inflate(context, R.layout.user_item, null);
		}
		nameView = (TextView) convertView.findViewById(R.id.queer_name);
		headerView = (ImageView) convertView.findViewById(R.id.queer_header);

		nameView.setText(profiles.get(position).getName());
		Glide.with(context).load(profiles.get(position).getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(headerView);
		return convertView;

	}
}
