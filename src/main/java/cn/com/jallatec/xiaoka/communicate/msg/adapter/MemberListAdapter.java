/*
 * Lists chat room members with avatar and name. When the current user is among the room's
 * administrators, it adds an add tile and then a delete tile after the members. getCount fetches
 * the administrators from the SDK on every call and sets selfInRoom, and getView reads that flag
 * after calling getCount itself.
 */
package cn.com.jallatec.xiaoka.communicate.msg.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.List;

public class MemberListAdapter extends BaseAdapter {

	private Context context;
	private List<IM800UserProfile> profiles;
	/**
	 * Only meaningful after getCount has run, since that is where it is recomputed.
	 */
	private boolean selfInRoom;
	private List<IM800MultiUserChatRoomParticipant> participants;
	private String roomId;
	private MemberViewHolder holder;

	public MemberListAdapter(Context context,
			List<IM800UserProfile> participants, String roomId) {
		this.context = context;
		this.profiles = participants;
		this.roomId = roomId;
	}

	@Override
	public int getCount() {
		// Adds two tiles for each administrator entry matching the user's JID, e.g. 5 members with
		// the user as administrator gives 7: positions 5 (add) and 6 (delete).
		int size = profiles.size();
		selfInRoom = false;
		participants = M800SDK.getInstance().getMultiUserChatRoomManager()
				.getAdministrators(roomId);
		for (int i = 0; i < participants.size(); i++) {
			if (M800SDK
					.getInstance()
					.getUserJID()
					.equals(participants.get(i).getMemberId())) {
				selfInRoom = true;
				size += 2;

			}
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return profiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The user's own member row is disabled; the extra add and delete tiles lie beyond the
	 * profiles and use the default.
	 */
	@Override
	public boolean isEnabled(int position) {
		// 自己不可点击
		return (position < profiles.size() && M800SDK.getInstance()
				.getUserJID().equals(profiles.get(position).getJID())) ? false
				: super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reset so that each call uses either a new holder or the one stored on the recycled view.
		holder = null;
		if (convertView == null) {
			// Inflated without a parent, so the layout's root parameters are not applied.
			convertView = View.inflate(context, R.layout.member_item, null);
			holder = new MemberViewHolder();
			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.member_header);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.member_name);
			convertView.setTag(holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag();
		}
		// The last two positions become the delete tile and, before it, the add tile only while
		// selfInRoom is set; otherwise every position maps to a profile.
		if (position == getCount() - 1 && selfInRoom) {
			holder.nameView.setText("");
			Glide.with(context).load(R.mipmap.group_delete).dontAnimate()
					.into(holder.avatarView);
		} else if (position == getCount() - 2 && selfInRoom) {
			holder.nameView.setText("");
			Glide.with(context).load(R.mipmap.group_add).dontAnimate()
					.into(holder.avatarView);
		} else {
			IM800UserProfile profile = profiles.get(position);
			String photoURL = profile.getProfileImageURL();
			if (profile.getJID().equals(
					M800SDK.getInstance().getUserJID())) {
				// The current user is shown as "你" instead of the profile name; both cases use the
				// default header as placeholder and on load errors.
				holder.nameView.setText("你");
				Glide.with(context)
						.load(photoURL)
						.placeholder(R.mipmap.default_header)
						.error(R.mipmap.default_header)
						.dontAnimate().into(holder.avatarView);

			} else {
				holder.nameView.setText(profile.getName());
				Glide.with(context)
						.load(photoURL)
						.placeholder(R.mipmap.default_header)
						.error(R.mipmap.default_header)
						.dontAnimate().into(holder.avatarView);

			}
		}
		return convertView;
	}

	public class MemberViewHolder {
		private ImageView avatarView;
		private TextView nameView;
	}
}
