/*
 * Shows the play history as a swipe-deletable list of track titles. setList replaces the backing
 * list, and getView binds each title through a cached holder. A confirmed delete removes the track
 * from local history storage and from the list. It then shows either the list or the no-data view,
 * depending on what remains.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseItemDeleteAdapter;
import cn.com.jallatec.xiaoka.library.PullToRefreshSwipeMenuListView;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.utils.ServerLocalDataUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放历史
 */
public class PlayHistoryAdapter extends BaseItemDeleteAdapter {
    Context mContext;
    List<AudioBean> list = new ArrayList<AudioBean>();
    public int selectedItem = -1;

    PullToRefreshSwipeMenuListView lv;

    private View layout_no_data;

    public PlayHistoryAdapter(Context Context, PullToRefreshSwipeMenuListView lv, View layout_no_data) {
        this.layout_no_data = layout_no_data;
        this.lv = lv;
        this.mContext = Context;
    }


    public void setList(List<AudioBean> list) {
        // The size is read for logging before the assignment, so the argument must not be null.
        LogUtils.debug("History adapter list.size() " + list.size());
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * @param selectedItem the selectedItem to set
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        LogUtils.debug("selectedItem  "+selectedItem);
    }

    @Override
    public int getCount() {

        return  list.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Runs the base adapter's no-argument getView before this row is bound.
        super.getView();
        ViewHolder holder =null;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_play_history, null);
            holder.mMusicTitle = (TextView) convertView.findViewById(R.id.tv_music_title);
            holder.relativeLayout3 = (RelativeLayout)convertView.findViewById(R.id.relativeLayout3);
            convertView.setTag(holder);
        } else {
            holder =  (ViewHolder)convertView.getTag();
        }
        holder.mMusicTitle.setText(list.get(position).title);
        return convertView;
    }

    @Override
    public void onItemDeleteCancel(int position) {
        super.onItemDeleteCancel(position);
        LogUtils.debug("开始处理item取消删除事件");

    }

    @Override
    public void onItemDeleteOk(int position) {
        super.onItemDeleteOk(position);
        LogUtils.debug("开始处理item确认删除事件 position="+position);
        // The bean is fetched before list.remove, so the index still points at the deleted track.
        // After removal, later items shift down by one.
        AudioBean audioBean = list.get(position);
        LogUtils.debug("delete--历史");
        ServerLocalDataUtil.deletePlayHistory(audioBean);
        list.remove(position);

        // When the last item goes, the list is hidden and stopRefresh and stopLoadMore(true) are
        // called on it before the no-data view is shown.
        if (list!=null && list.size() > 0) {
            layout_no_data.setVisibility(View.GONE);
        } else {
            lv.setVisibility(View.GONE);
            lv.stopRefresh();
            lv.stopLoadMore(true);
            layout_no_data.setVisibility(View.VISIBLE);
        }

        // Redraws so the remaining rows rebind to their shifted positions.
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView mMusicTitle;
        RelativeLayout relativeLayout3;
    }
}
