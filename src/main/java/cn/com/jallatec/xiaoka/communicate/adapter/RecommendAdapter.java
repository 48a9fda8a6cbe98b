/*
 * Lists recommended user profiles, each with an avatar, a name and an action button. The button's
 * state depends on whether an outgoing add-contact request already exists for that JID. With no
 * request, the button reads "add" and a click sends an M800 add-contact request. On success, the
 * row is either removed, when the contact manager already returns a contact for the JID, or
 * switched to a disabled waiting state. After every click, a background thread also reports the
 * request through ChatHistoryApi.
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
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.utils.ChatHistoryApi;
import cn.com.jallatec.xiaoka.util.DisplayUtil;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.contact.M800AddContactRequest;

import java.util.List;

public class RecommendAdapter extends BaseAdapter {

	private Context context;
	private List<IM800UserProfile> profiles;

	public RecommendAdapter(Context context, List<IM800UserProfile> profiles) {
		this.context = context;
		this.profiles = profiles;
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		RecommendViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflating with the parent and attachToRoot false lets the row root's layout
			// parameters apply inside the list without adding the row twice.
			convertView = LayoutInflater.from(context).inflate(R.layout.recommend_item, parent, false);
			viewHolder = new RecommendViewHolder();
			viewHolder.headerView = (ImageView) convertView.findViewById(R.id.recommend_header);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.recommend_name);
			viewHolder.actionButton = (Button) convertView.findViewById(R.id.recommend_button);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RecommendViewHolder) convertView.getTag();
		}
		IM800UserProfile iM800UserProfile = profiles.get(position);
		Glide.with(context).load(iM800UserProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(viewHolder.headerView);
		viewHolder.nameView.setText(iM800UserProfile.getName());

		// A synchronous SDK lookup on every bind. A non-null result means an outgoing request is
		// already pending for this profile.
		M800AddContactRequest addContactRequest = M800SDK.getInstance().getContactManager().getContactRequest(profiles.get(position).getJID(), M800AddContactRequest.Direction.Outgoing);
		final RecommendViewHolder vh = viewHolder;
		// The params object is changed in place rather than replaced, so the new width takes
		// effect on the next layout pass.
		final ViewGroup.LayoutParams layoutParams = viewHolder.actionButton.getLayoutParams();
		if (addContactRequest != null) {
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.actionButton.setText("等待验证");
			// Disabling the button blocks clicks, so a listener left from an earlier bind of this
			// recycled row cannot fire.
			viewHolder.actionButton.setBackground(null);
			viewHolder.actionButton.setEnabled(false);
		} else {
			// The "add" state uses a fixed 75dp width with its background, while the waiting state
			// shrinks the button to fit its text.
			layoutParams.width = DisplayUtil.dpToPx(context, 75.0F);
			viewHolder.actionButton.setText("添加");
			viewHolder.actionButton.setBackgroundResource(R.drawable.add_button_bg);
			viewHolder.actionButton.setEnabled(true);
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The profile is read again at click time using the position captured when the
					// row was bound.
					final String targetJid = profiles.get(position).getJID();
					M800AddContactRequest request = new M800AddContactRequest(targetJid, "123", M800AddContactRequest.Direction.Outgoing);
					M800PacketError error = M800SDK.getInstance().getContactManager().addContactRequest(request);
					if (error == M800PacketError.NO_ERROR) {
						// On a successful request, the method checks whether the contact manager
						// already returns a contact for this JID.
						if (M800SDK.getInstance().getContactManager().getContactByPhoneNumber(profiles.get(position).getJID()) != null) {
							// remove(Object) takes out the first element equal to this profile,
							// and notifyDataSetChanged then rebinds the rows.
							profiles.remove(profiles.get(position));
							notifyDataSetChanged();
						} else {
							// Applies the same waiting state that getView sets when a pending
							// request is found.
							layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
							vh.actionButton.setText("等待验证");
							vh.actionButton.setBackground(null);
							vh.actionButton.setEnabled(false);
							notifyDataSetChanged();
						}
					}

					// Runs outside the UI thread, and runs whether or not the SDK request returned
					// NO_ERROR.
					new Thread(new Runnable() {
						public void run() {
							ChatHistoryApi.sendFriendRequest(M800SDK.getInstance().getUserJID(), targetJid);
						}
					}).start();

				}
			});
		}

		return convertView;
	}

	private class RecommendViewHolder {
		private ImageView headerView;
		private TextView nameView;
		private Button actionButton;
	}
}
