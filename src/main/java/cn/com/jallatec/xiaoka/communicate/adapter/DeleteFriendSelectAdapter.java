/*
 * RecyclerView adapter showing an avatar and name per SortModel, looked up by JID through
 * FindInfoUtils, and reporting taps on a cell to an optional OnItemClickLitener with the cell's
 * position. Views are found once in onCreateViewHolder and stored in the holder, then filled in
 * onBindViewHolder for each position. The listener has to be set before rows are bound, since
 * binding is the only place click handlers are attached.
 */
package cn.com.jallatec.xiaoka.communicate.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;
import cn.com.jallatec.xiaoka.domain.SortModel;

import com.bumptech.glide.Glide;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.ArrayList;
import java.util.List;

public class DeleteFriendSelectAdapter extends RecyclerView.Adapter<DeleteFriendSelectAdapter
        .ViewHolder> {

    private OnItemClickLitener mOnItemClickLitener;
    private List<SortModel> mList;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public DeleteFriendSelectAdapter(Context mContext, ArrayList<SortModel> list) {
        this.mContext = mContext;
        mLayoutInflater = LayoutInflater.from(mContext);
        // The list is kept by reference; callers that change it must notify the adapter.
        this.mList = list;
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with parent and false applies the RecyclerView's layout params while leaving
        // attachment to RecyclerView itself.
        View view = mLayoutInflater.inflate(R.layout.delete_friend_select_item, parent, false);
        ViewHolder mViewHolder = new ViewHolder(view);
        mViewHolder.mHeader = (ImageView) view.findViewById(R.id.delete_friend_select_header);
        mViewHolder.mName = (TextView) view.findViewById(R.id.delete_friend_select_name);
        mViewHolder.mLinearLayout = (LinearLayout) view.findViewById(R.id
                .delete_friend_select_item);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        IM800UserProfile mUserProfile = FindInfoUtils.getIM800UserProgile(mList.get(position)
                .getJID());
        holder.mName.setText(mUserProfile.getName());
        Glide.with(mContext).load(mUserProfile.getProfileImageURL()).error(R.mipmap
                .default_header).placeholder(R.mipmap.default_header).dontAnimate().into(holder
                .mHeader);
        // With no listener registered, no click handler is attached, and a recycled holder keeps
        // any handler set at an earlier bind.
        if (mOnItemClickLitener != null) {
            holder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time is reported, so it matches the list only
                    // while nothing has changed since the last bind.
                    mOnItemClickLitener.onItemClick(holder.mLinearLayout, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holder fields are private, yet the outer adapter reads them directly, as Java allows for an
     * inner class.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mHeader;
        private TextView mName;
        private LinearLayout mLinearLayout;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the tapped cell's layout and its bound position.
     */
    public interface OnItemClickLitener {
        void onItemClick(View v, int position);
    }
}
