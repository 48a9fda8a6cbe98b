/*
 * Shows the playback queue as rows of titles and marks one selected row with an icon that reflects
 * whether the play service is playing or paused. The adapter keeps its own list, which replaceList
 * and updatePlayList clear and refill. setSelectedPosition and updatePlayList choose the marked
 * row, and each change ends in notifyDataSetChanged. getView queries PlayServiceHelper on each
 * bind, so the icon shows the service state as of the latest redraw.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 播放列表的适配器
 */
public class PlayListAdapter2 extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The adapter owns this list: callers' entries are added into it with addAll, so later changes
     * to a caller's list do not reach the rows until that list is passed in again.
     */
    List<AudioBean> audioList = new ArrayList<>();
    /**
     * -1 marks no row; getView compares each position with this value to decide where the icon
     * goes.
     */
    private int selectedPosition = -1;

    private Context context;

    /**
     * This constructor starts with an empty list, and rows appear only after replaceList or
     * updatePlayList.
     */
    public PlayListAdapter2(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }


    public PlayListAdapter2(Context context,List<AudioBean> audioList) {
        this.context=context;
        if (audioList != null) {
            this.audioList.addAll(audioList);
        }
        this.inflater = LayoutInflater.from(context);

    }

    public void replaceList(List<AudioBean> list) {
        this.audioList.clear();
        if (list != null) {
            this.audioList.addAll(list);
        }
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {

        return audioList != null && audioList.size() > 0 ? audioList.size() : 0;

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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        PlayListViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_play_list, null);
            holder=new PlayListViewHolder();
            holder.titleView=(TextView) view.findViewById(R.id.tv_title);
            holder.playingIcon=(ImageView)view.findViewById(R.id.img_playing);
            view.setTag(holder);
        }else{
            holder=(PlayListViewHolder)view.getTag();
        }
        holder.titleView.setText(audioList.get(position).title);
        // The icon is cleared and hidden on every bind first, so a recycled row that once carried
        // the marker does not keep it.
        holder.playingIcon.setImageDrawable(null);
        holder.playingIcon.setVisibility(View.INVISIBLE);

        if (position== selectedPosition) {
            LogUtils.debug("postion == selectedItem ");
            // When no play service is available, the selected row also stays without an icon.
            if (PlayServiceHelper.getAudioPlayService() != null) {

                // A playing service shows one icon and a paused service shows the other; in both
                // cases the icon becomes visible.
                if (PlayServiceHelper.getAudioPlayService().isPlaying()) {
                    holder.playingIcon.setVisibility(View.VISIBLE);
                    Glide.with(context).load(R.mipmap.yinyue).into(holder.playingIcon);
                } else {
                    holder.playingIcon.setVisibility(View.VISIBLE);
                    Glide.with(context).load(R.mipmap.audio_volume_pause).into(holder.playingIcon);
                }
            }
        }



        return view;
    }

    /**
     * 更新PlayList列表
     *
     * @param selectedPosition 选中序号
     * @param audioList        选中的列表对象
     */
    public void updatePlayList(int selectedPosition, List<AudioBean> audioList) {

        // The position is stored without any check against the new list size; a position past the
        // end marks no row.
        this.selectedPosition = selectedPosition;
        this.audioList.clear();

        // A null or empty list leaves the adapter empty after the clear above.
        if (audioList != null && audioList.size() > 0) {
            LogUtils.debug("[PlayListWindowAdapter.updatePlayList] ");
            this.audioList.addAll(audioList);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Moves the marker, or refreshes the play/pause icon, without touching the list.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }

    static class   PlayListViewHolder{
        public TextView titleView;
        public ImageView playingIcon;
    }

}
