/*
 * Lists KeyValueRecord videos, with each row showing a thumbnail loaded from a local file plus a
 * title, a size text and a duration text. getView inflates a new row on every call, stores a fresh
 * holder in its tag and hands it to bindView, which copies one record's fields into the holder's
 * views.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.FormatUtil;
import cn.com.jallatec.xiaoka.util.KeyValueRecord;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * These lint checks cover inflating with a null parent and building rows without reusing
 * convertView, both of which getView does.
 */
@SuppressLint({"InflateParams", "ViewHolder"})
public class VideoListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<KeyValueRecord> videos = new ArrayList<KeyValueRecord>();

    public VideoListAdapter(Context context, List<KeyValueRecord> videos) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The argument replaces the empty default list and is kept by reference, so it must not be
        // null.
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    public KeyValueRecord getVideo(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layout = inflater.inflate(
                R.layout.newcluedetail_listview, null);
        VideoViewHolder holder = null;
        holder = new VideoViewHolder();
        holder.thumbView = (ImageView) layout.findViewById(R.id.imgv);
        holder.titleView = (TextView) layout
                .findViewById(R.id.tv);
        holder.sizeView = (TextView) layout
                .findViewById(R.id.video_size);
        holder.timeView = (TextView) layout.findViewById(R.id.video_time_long);
        layout.setTag(holder);

        final KeyValueRecord video = getVideo(position);
        bindView(video, (VideoViewHolder) layout.getTag());
        return layout;
    }

    private void bindView(KeyValueRecord video,
                          VideoViewHolder holder) {
        holder.titleView.setText(video.getKey());
        // The size text is the record's timestamp passed through formatFileSize, and the + ""
        // turns the result into a String whatever its type.
        holder.sizeView.setText(FormatUtil.formatFileSize(video
                .getTimestamp()) + "");

        // The duration text is the record's size value passed through formatDuration.
        holder.timeView.setText(FormatUtil.formatDuration(video
                .getSize()));
        Glide.with(context)
                .load(new File(video.getPath()))
                .into(holder.thumbView);

    }

    protected class VideoViewHolder {
        private ImageView thumbView;
        private TextView titleView;
        private TextView sizeView;
        private TextView timeView;
    }

}
