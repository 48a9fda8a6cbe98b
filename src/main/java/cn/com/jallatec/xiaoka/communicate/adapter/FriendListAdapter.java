/*
 * Binds a list of sorted contacts to rows that show a name, an avatar and a catalog letter header.
 * The header appears only on the first row of each letter group, found by comparing the row
 * position with the first index that has that letter. deleteItem asks the M800 contact manager to
 * delete the contact first, and changes the list only if that call succeeds. Success or failure is
 * reported in messageLayout through the MessageHelper instance.
 */
package cn.com.jallatec.xiaoka.communicate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseListAdapter;
import cn.com.jallatec.xiaoka.communicate.view.MessageHelper;
import cn.com.jallatec.xiaoka.domain.SortModel;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.List;

public class FriendListAdapter extends BaseListAdapter {

	/**
	 * Holds the caller's list object itself, so removals in deleteItem change the caller's list as
	 * well.
	 */
	private List<SortModel> models = null;
	private Context context;

	private MessageHelper tipManager;

	/**
	 * Reassigned each time getView inflates a new row, so it points at the message_layout of the
	 * most recently inflated row. It is null until the first inflation.
	 */
	private ViewGroup messageLayout;

	public FriendListAdapter(Context context, List<SortModel> models) {
		this.context = context;
		this.models = models;
		tipManager = MessageHelper.getInstance();
	}

	@Override
	public void deleteItem(int index) {
		super.deleteItem(index);
		// The JID is read before anything is removed. The model is removed only when the SDK
		// returns NO_ERROR, so on failure the list and the rows stay unchanged.
		if (M800SDK.getInstance().getContactManager().deleteContact(models.get(index).getIM800Contact().getUserProfile().getJID()) == M800PacketError.NO_ERROR) {
			models.remove(index);
			tipManager.showMessage(context, messageLayout, "删除成功!");
			notifyDataSetChanged();
		} else {
			tipManager.showMessage(context, messageLayout, "删除失败!");
		}
	}

	public int getCount() {
		return this.models.size();
	}

	public Object getItem(int position) {
		return models.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder viewHolder = null;
		// mContent provides the sort letters for the header, while content on the next lines
		// provides the name and image.
		SortModel mContent = models.get(position);
		if (convertView == null) {
			viewHolder = new FriendViewHolder();

			convertView = LayoutInflater.from(context).inflate(R.layout.friend_item, null);
			messageLayout = (ViewGroup) convertView.findViewById(R.id.message_layout);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.title);
			viewHolder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
			viewHolder.headerView = (ImageView) convertView.findViewById(R.id.info_header);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FriendViewHolder) convertView.getTag();
		}
		// 根据position获取首字母作为目录catalog
		int section = getSortLetter(position);
		IM800UserProfile content = models.get(position).getIM800Contact().getUserProfile();

		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		if (position == getPositionForLetter(section)) {
			// Example: with sort letters A, A, B, getPositionForLetter('B') returns 2, so row 2
			// shows "B", row 0 shows "A" and row 1 hides its header.
			viewHolder.catalogView.setVisibility(View.VISIBLE);
			viewHolder.catalogView.setText(mContent.getSortLetters());
		} else {
			viewHolder.catalogView.setVisibility(View.GONE);
		}
		viewHolder.nameView.setText(content.getName());
		Glide.with(context).load(content.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(viewHolder.headerView);
		return convertView;

	}

	/**
	 * Caches the row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	final static class FriendViewHolder {
		TextView catalogView;
		TextView nameView;
		ImageView headerView;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	public int getSortLetter(int position) {
		// Returns the character code of the first sort letter, with no case change. An empty sort
		// string throws StringIndexOutOfBoundsException.
		return models.get(position).getSortLetters().charAt(0);
	}

	public int getPositionForLetter(int section) {
		// Linear scan on every call, so each getView costs O(n), and the first matching index
		// wins.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = models.get(i).getSortLetters();
			// Each entry is upper-cased before the comparison. If nothing matches, the method
			// returns -1, which equals no position, so the header stays hidden.
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

}
