/*
 * Lists album audio entries, each row showing its issue number and title, and marks the row whose
 * aid matches the track currently held by the shared play service. getCount reports zero while the
 * list is null or empty, so the list view asks for no rows until data arrives. Each getView call
 * reads the playing state live from AudioPlayServiceManager, so refreshing the adapter after a
 * play or pause change is what moves or updates the marker.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.manager.AudioPlayServiceManager;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.bumptech.glide.Glide;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {
    Context context;
    List<AudioBean> list;
    /**
     * Index of the chosen row, -1 meaning none; it is set and logged here, and getView does not
     * read it.
     */
    public int selectedItem = -1;

    public AlbumAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return list != null && list.size() > 0 ? list.size() : 0;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        LogUtils.debug("selectedItem  " + selectedItem);
    }

    /**
     * Stores the list reference as given without notifying, so call notifyDataSetChanged
     * afterwards for the rows to redraw.
     */
    public void setData(List<AudioBean> list) {
        this.list = list;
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
    public View getView(int position, View view, ViewGroup parent) {
        ViewHoader viewHoader = null;
        if (view == null) {
            view = View.inflate(context, R.layout.fm_mess, null);
            viewHoader = new ViewHoader();
            viewHoader.tv_qi = (TextView) view.findViewById(R.id.tv_qi);
            viewHoader.tv_title = (TextView) view.findViewById(R.id.tv_title);
            viewHoader.list_item = (RelativeLayout) view.findViewById(R.id.list_item);
            viewHoader.imgPlaying = (ImageView) view.findViewById(R.id.img_playing);
            view.setTag(viewHoader);
        } else {
            viewHoader = (ViewHoader) view.getTag();
        }
        // Reset every row first so a recycled view never keeps the previous row's text or marker
        // when this entry is null or has a blank aid.
        viewHoader.imgPlaying.setVisibility(View.INVISIBLE);
        viewHoader.tv_qi.setText("");
        viewHoader.tv_title.setText("");
        AudioBean audioBean = list.get(position);
        if (audioBean != null && StringUtil.isNotBlank(audioBean.aid)) {
            viewHoader.tv_qi.setText("第" + audioBean.number + "期");
            viewHoader.tv_title.setText(audioBean.title);

            // Only the entry whose aid equals the current audio's aid is marked; when the service
            // instance or its current audio is null, no row gets a marker.
            AudioPlayService audioPlayService = AudioPlayServiceManager.getInstance();
            if (audioPlayService != null
                    && audioPlayService.getCurrentAudio() != null
                    && audioBean.aid.equals(audioPlayService.getCurrentAudio().aid)) {
                // A playing track shows the animated yinyue image through Glide; any other state
                // shows the static pause icon instead.
                if (audioPlayService.isPlaying()) {
                    viewHoader.imgPlaying.setVisibility(View.VISIBLE);
                    Glide.with(context).load(R.mipmap.yinyue).into(viewHoader.imgPlaying);
                } else {
                    viewHoader.imgPlaying.setVisibility(View.VISIBLE);
                    viewHoader.imgPlaying.setImageResource(R.mipmap.audio_volume_pause);
                }
            }
        }
        return view;
    }


    /**
     * Caches a row's child views in the row's tag so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHoader {
        private ImageView imgPlaying;
        private TextView tv_qi, tv_title;
        private RelativeLayout list_item;
    }

}
