/*
 * Backs the play-list window. It keeps its own copy of the tracks and shows each title. The row at
 * selectedItem gets a playing or paused icon, based on AudioPlayServiceManager at bind time.
 * setData replaces the tracks; updatePlayList replaces them and moves the marked row in one step;
 * updateSelected only moves the mark. Each of these ends with a redraw.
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
import cn.com.jallatec.xiaoka.music.manager.AudioPlayServiceManager;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放列表窗口适配器
 */
public class PlayListWindowAdapter extends BaseAdapter {
    /**
     * Holds copied element references, so later changes to a caller's list appear only after
     * setData or updatePlayList.
     */
    List<AudioBean> dataList = new ArrayList<AudioBean>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * -1 means no row carries the indicator.
     */
    private int selectedItem = -1;

    /**
     * Starts with an empty track list.
     */
    public PlayListWindowAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public PlayListWindowAdapter(Context context, List<AudioBean> data) {
        this.context = context;
        if (data != null) {
            this.dataList.addAll(data);
        }
        this.inflater = LayoutInflater.from(context);
    }

    public void setData(List<AudioBean> data) {
        // A null argument leaves the list empty; the list is refreshed either way.
        dataList.clear();
        if (data != null) {
            this.dataList.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // dataList is initialised at declaration and never reassigned, so this is simply its size,
        // 0 when empty.
        return dataList != null && dataList.size() > 0 ? dataList
                .size() : 0;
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
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_play_list,
                    null);
            viewHolder = new ViewHolder();
            viewHolder.tv_title = (TextView) convertView
                    .findViewById(R.id.tv_title);
            viewHolder.img_playing = (ImageView) convertView
                    .findViewById(R.id.img_playing);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tv_title.setText(dataList.get(position).title);
        // The icon is cleared and hidden first because a recycled row may still show the indicator
        // from the track it last displayed.
        viewHolder.img_playing.setImageDrawable(null);

        viewHolder.img_playing.setVisibility(View.INVISIBLE);
        if (position == selectedItem) {
            LogUtils.debug("postion == selectedItem ");
            // With no manager instance the selected row stays unmarked. Otherwise yinyue is loaded
            // while playing and audio_volume_pause when not.
            if (AudioPlayServiceManager.getInstance() != null) {
                if (AudioPlayServiceManager.getInstance().isPlaying()) {
                    viewHolder.img_playing.setVisibility(View.VISIBLE);
                    Glide.with(context).load(R.mipmap.yinyue).into(viewHolder.img_playing);
                } else {
                    viewHolder.img_playing.setVisibility(View.VISIBLE);
                    Glide.with(context).load(R.mipmap.audio_volume_pause).into(viewHolder.img_playing);
                }
            }
        }

        return convertView;
    }


    static class ViewHolder {
        public TextView tv_title;
        public ImageView img_playing;
    }

    /**
     * updatePlayList(2, list of 5) copies all five tracks and marks the third row. A null or empty
     * list clears the rows, but selectedItem still takes playingPos.
     */
    public void updatePlayList(int playingPos, List<AudioBean> playList) {
        this.selectedItem = playingPos;
        dataList.clear();
        if (playList != null && playList.size() > 0) {
            LogUtils.debug("[PlayListWindowAdapter.updatePlayList] ");
            dataList.addAll(playList);

        }
        notifyDataSetChanged();
    }

    public void updateSelected(int selected) {
        this.selectedItem = selected;
        notifyDataSetChanged();
    }
}
