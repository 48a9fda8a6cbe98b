/*
 * Backs a list of favourite audios with rows showing title and artist, and a check mark on at most
 * one row. setData and setSelectedPosition only change state; the list redraws once
 * notifyDataSetChanged is called. Rows are recycled through a ViewHolder kept as the view's tag.
 */
package cn.com.jallatec.xiaoka.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favourite audios, one of which may be marked as chosen.
 */
public class CollectionAdapter extends BaseAdapter {

    private Context context;
    private List<AudioBean> data = new ArrayList<AudioBean>();
    /**
     * -1 matches no position, so no row is checked; a value past the end also checks nothing.
     */
    private int selectedPosition = -1;

    public CollectionAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<AudioBean> data) {
        // The given list is kept, not copied, so later changes to it show on the next redraw; null
        // becomes an empty list so getCount never fails.
        this.data = data != null ? data : new ArrayList<AudioBean>();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_my_collection, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_collection_title);
            holder.artist = (TextView) convertView.findViewById(R.id.tv_collection_artist);
            holder.check = (ImageView) convertView.findViewById(R.id.iv_collection_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AudioBean audio = data.get(position);
        holder.title.setText(audio.title);
        holder.artist.setText(audio.artist);
        // INVISIBLE rather than GONE keeps the check's space, so rows line up whether chosen or
        // not; e.g. with selectedPosition 2 only the third row shows it.
        holder.check.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView artist;
        ImageView check;
    }
}
