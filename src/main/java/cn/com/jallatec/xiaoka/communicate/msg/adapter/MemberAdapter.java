/*
 * Feeds an adapter view of chat room members, one cell per profile, and appends an add cell and a
 * delete cell when the signed-in user is an administrator of the room. getCount queries the room's
 * administrators from the SDK on every call and sets isDelete, which getView reads to decide
 * whether the last two positions are icons. getView calls getCount itself, so the flag is
 * refreshed for each bound cell. The user's own cell is labelled 你 (you) and is not enabled for
 * clicks.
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

public class MemberAdapter extends BaseAdapter{
    private Context mContext;
    private List<IM800UserProfile> mList;
    private boolean isDelete;
    private ViewHolder mViewHolder;
    private List<IM800MultiUserChatRoomParticipant> mAdministrators;
    private String mRoonID;

    public MemberAdapter(Context context, List<IM800UserProfile> list, String Roomid) {
        this.mContext = context;
        mList = list;
        mRoonID = Roomid;
    }

    @Override
    public int getCount() {
        // Each administrator entry whose member id equals the user's JID sets isDelete and adds
        // two cells for the add and delete icons.
        int count = mList.size();
        isDelete = false;
        mAdministrators = M800SDK.getInstance().getMultiUserChatRoomManager().getAdministrators(mRoonID);
        for (int i = 0; i < mAdministrators.size(); i++) {
            if (M800SDK.getInstance().getUserJID().equals(mAdministrators.get(i).getMemberId())) {
                isDelete = true;
                count += 2;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
            // Only the user's own member cell is disabled; the icon cells past the end of mList
            // keep the base class's enabled state.
            if (position<mList.size()&&(M800SDK.getInstance().getUserJID().equals(mList.get(position).getJID())))
            {
                return false;
            }else {
                return super.isEnabled(position);
            }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells reuse the holder stored in their tag instead of inflating and looking up
        // views again.
        mViewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.member_item, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.member_header);
            mViewHolder.mTextView = (TextView) convertView.findViewById(R.id.member_name);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        // With 5 members and the user as administrator, getCount gives 7, so position 6 shows the
        // delete icon, position 5 the add icon and positions 0 to 4 the members.
        if (position == getCount() - 1 && isDelete) {
            mViewHolder.mTextView.setText("");
            Glide.with(mContext).load(R.mipmap.group_delete).dontAnimate().into(mViewHolder.mImageView);
        } else if (position == getCount() - 2 && isDelete) {
            mViewHolder.mTextView.setText("");
            Glide.with(mContext).load(R.mipmap.group_add).dontAnimate().into(mViewHolder.mImageView);
        } else {
            IM800UserProfile im800UserProfile = mList.get(position);
            String profileImageURL = im800UserProfile.getProfileImageURL();
            if (im800UserProfile.getJID().equals(M800SDK.getInstance().getUserJID())) {
                // The user's own cell shows 你 (you) instead of the profile name; both branches
                // load the avatar with the default header as placeholder and error image.
                mViewHolder.mTextView.setText("你");
                Glide.with(mContext).load(profileImageURL).error(R.mipmap.default_header).placeholder(R.mipmap.default_header).dontAnimate().into(mViewHolder.mImageView);
            } else {
                mViewHolder.mTextView.setText(im800UserProfile.getName());
                Glide.with(mContext).load(profileImageURL).error(R.mipmap.default_header).placeholder(R.mipmap.default_header).dontAnimate().into(mViewHolder.mImageView);
            }
        }
        return convertView;
    }
    public class ViewHolder {
        private ImageView mImageView;
        private TextView mTextView;
    }
}
