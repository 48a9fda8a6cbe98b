/*
 * Adapter for a list of friends offered for deletion, showing each row's avatar, name and a
 * selected or unselected marker. Row state comes from SortModel.isOnClick, and name and avatar are
 * looked up by JID through FindInfoUtils on every getView, so a row's look follows its SortModel
 * each time it is redrawn.
 */
package cn.com.jallatec.xiaoka.communicate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;
import cn.com.jallatec.xiaoka.domain.SortModel;

import com.bumptech.glide.Glide;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.ArrayList;
import java.util.List;

public class DeleteFriendAdapter extends BaseAdapter {

    private Context mContext;

    private List<SortModel> mList;

    public DeleteFriendAdapter(Context mContext, ArrayList<SortModel> list) {

        this.mContext = mContext;
        // The list is held by reference, so outside changes show after notifyDataSetChanged.
        this.mList = list;
    }

    @Override
    public int getCount() {

        return mList.size();
    }

    @Override
    public Object getItem(int position) {

        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids change whenever rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView carries its ViewHolder in its tag, so findViewById runs only once
        // per inflated row.
        ViewHolder mViewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.delete_friend_item, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mIsSelect = (ImageView) convertView.findViewById(R.id.delete_friend_select);
            mViewHolder.mHeader = (ImageView) convertView.findViewById(R.id.delete_friend_header);
            mViewHolder.mName = (TextView) convertView.findViewById(R.id.delete_friend_name);
            mViewHolder.mItem = (RelativeLayout) convertView.findViewById(R.id.delete_item_bg);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        SortModel mSortModel = mList.get(position);
        final IM800UserProfile mUserProgile = FindInfoUtils.getIM800UserProgile(mSortModel
                .getJID());
        // Both branches set icon and background, which is needed because a recycled row may still
        // show another friend's selection state.
        if (mSortModel.isOnClick()) {
            mViewHolder.mIsSelect.setImageResource(R.drawable.shape_purple_20);
            mViewHolder.mItem.setBackgroundResource(R.color.item_select);
        } else {
            mViewHolder.mIsSelect.setImageResource(R.drawable.shape_default);
            mViewHolder.mItem.setBackgroundResource(R.color.fluid_mud_bg);
        }
        // The default header shows while loading and when the URL fails; dontAnimate swaps the
        // image in without Glide's fade.
        Glide.with(mContext).load(mUserProgile.getProfileImageURL()).error(R.mipmap
                .default_header).placeholder(R.mipmap.default_header).dontAnimate().into
                (mViewHolder.mHeader);
        mViewHolder.mName.setText(mUserProgile.getName());
        return convertView;
    }

    public class ViewHolder {
        public ImageView mIsSelect;
        public ImageView mHeader;
        public TextView mName;
        public RelativeLayout mItem;
    }
}
