/*
 * Lists group members so that one can be picked as the new admin. The creator's row is drawn as
 * selected and is disabled through isEnabled, a member flagged as selected gets a highlighted icon
 * and background, and all other members get the default style. Each member's name and avatar come
 * asynchronously from FindInfoUtils.loadProfile. The holder stores the JID it is currently bound
 * to, so a callback that arrives after the row was recycled is dropped.
 */
package cn.com.jallatec.xiaoka.communicate.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.Bean.GroupMemberBean;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;

import com.bumptech.glide.Glide;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.ArrayList;
import java.util.List;

public class TransferAdminAdapter extends BaseAdapter {

	private Context context;
	private List<GroupMemberBean> members;

	public TransferAdminAdapter(Context context, ArrayList<GroupMemberBean> members) {
		this.context = context;
		this.members = members;
	}

	public int getCount() {
		return members.size();
	}

	public Object getItem(int position) {
		return members.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false makes the list treat creator rows as disabled, so they are not
		// clickable. Other rows defer to BaseAdapter, which returns true.
		if (members.get(position).isCreate()) {
			return false;
		}
		return super.isEnabled(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Declared final so the profile callback can capture this holder.
		final TransferAdminViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.transfer_admin_item, null);
			viewHolder = new TransferAdminViewHolder();
			viewHolder.adminIcon = (ImageView) convertView.findViewById(R.id.is_admin);
			viewHolder.headerView = (ImageView) convertView.findViewById(R.id.admin_header);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.admin_name);
			viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.transfer_item_bg);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TransferAdminViewHolder) convertView.getTag();
		}

		GroupMemberBean bean = members.get(position);
		// The chat-room participant's member id serves as the JID for the profile lookup and for
		// the recycling check.
		final String userJid = bean.getIM800MultiUserChatRoomParticipant().getMemberId();
		// isCreate is checked first, so a creator who is also flagged selected keeps the creator
		// icon.
		if(bean.isCreate()){
			viewHolder.adminIcon.setImageResource(R.drawable.shape_select);
			viewHolder.itemLayout.setBackgroundResource(R.color.item_select);
		}else if (bean.isSelect()) {
			viewHolder.adminIcon.setImageResource(R.drawable.shape_purple_20);
			viewHolder.itemLayout.setBackgroundResource(R.color.item_select);
		} else {
			viewHolder.adminIcon.setImageResource(R.drawable.shape_default);
			viewHolder.itemLayout.setBackgroundResource(R.color.fluid_mud_bg);
		}


		// The profile arrives through a callback. The row is reset first, so on a null profile it
		// shows an empty name and the default image; callbacks for a member no longer bound are ignored.
		viewHolder.userJid = userJid;
		viewHolder.nameView.setText("");
		Glide.with(context).load(R.mipmap.default_header).into(viewHolder.headerView);
		FindInfoUtils.loadProfile(userJid, new ResultCallback<IM800UserProfile>() {
			@Override
			public void onResult(IM800UserProfile iM800UserProfile) {
				// Example: a row bound to A is recycled for B before A's profile arrives. The
				// holder's userJid is then B, so A's result is ignored. TextUtils.equals also
				// treats two nulls as equal.
				if (!TextUtils.equals(userJid, viewHolder.userJid)) {
					return;
				}
				if(iM800UserProfile != null ){
					Glide.with(context).load(iM800UserProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(viewHolder.headerView);
					viewHolder.nameView.setText(iM800UserProfile.getName());
				}
			}
		});

		return convertView;
	}

	public class TransferAdminViewHolder {
		private ImageView adminIcon;
		private ImageView headerView;
		private TextView nameView;
		private RelativeLayout itemLayout;
		/**
		 * The JID most recently bound to this row, written in getView and read by the profile
		 * callbacks.
		 */
		private String userJid;
	}
}
