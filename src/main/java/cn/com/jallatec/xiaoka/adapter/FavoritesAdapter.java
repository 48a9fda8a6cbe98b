/*
 * Shows favourite or play-history audio entries in a swipe-to-delete list with cover art, title
 * and album name, and marks the entry the shared play service is playing or paused on in collect
 * mode. falg chooses which store a confirmed delete goes to. After a delete the row is taken out
 * of the list and, once the list is empty, the list view is hidden, its refresh and load-more are
 * stopped, and the no-data view is shown. setList ignores null or empty lists, so it cannot clear
 * rows already shown.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseItemDeleteAdapter;
import cn.com.jallatec.xiaoka.library.PullToRefreshSwipeMenuListView;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.manager.AudioPlayServiceManager;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.ServerLocalDataUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class FavoritesAdapter extends BaseItemDeleteAdapter {
    View ll, llv, layout_no_data;
    Context mContext;
    List<AudioBean> list;
    ImageView img;
    TextView title, content;
    public ImageView imgPlaying, img_pause;
    public int selectedItem = -1;
    /**
     * 0 marks the favourites list and any other value play history; it decides which
     * ServerLocalDataUtil delete call onItemDeleteOk makes.
     */
    int falg;
    private PullToRefreshSwipeMenuListView favorites_lv;

    public FavoritesAdapter(Context context, int falgs, PullToRefreshSwipeMenuListView listview, View nodata) {
        falg = falgs;
        layout_no_data = nodata;
        mContext = context;
        favorites_lv = listview;
    }

    /**
     * Keeps the list by reference, so the remove in onItemDeleteOk also changes the list the
     * caller passed in.
     */
    public void setList(List<AudioBean> list) {
        if (list != null && list.size() > 0) {
            LogUtils.debug("list  cover " + list.get(0).cover);
            this.list = list;
            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return list != null && list.size() > 0 ? list.size() : 0;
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
    public View getView(final int position, View view, ViewGroup parent) {
        super.getView();
        LogUtils.debug("getView position=" + position);
        if (view == null) {
            view = View.inflate(mContext, R.layout.list_play_item, null);

        }

        // Child views are looked up on every call because no holder is kept; the fields end up
        // holding the views of the most recently bound row.
        llv = view.findViewById(R.id.llv);
        ll = view.findViewById(R.id.ll);
        img = (ImageView) view.findViewById(R.id.imgs);
        title = (TextView) view.findViewById(R.id.tv_titles);
        content = (TextView) view.findViewById(R.id.tv_contents);
        imgPlaying = (ImageView) view.findViewById(R.id.img_playing);
        img_pause = (ImageView) view.findViewById(R.id.img_pause);

        AudioBean audioBean = list.get(position);
        if (audioBean != null && StringUtil.isNotBlank(audioBean.aid)) {
            // Both markers are hidden first so a recycled row shows neither unless it is the
            // current collect-mode track.
            imgPlaying.setVisibility(View.GONE);
            img_pause.setVisibility(View.GONE);

            AudioPlayService audioPlayService = AudioPlayServiceManager.getInstance();
            // The play type must also be COLLECT, so the same aid playing from another source
            // leaves the row unmarked.
            if (audioPlayService != null
                    && audioPlayService.getCurrentAudio() != null
                    && audioBean.aid.equals(audioPlayService.getCurrentAudio().aid)
                    && audioPlayService.getPlayType() == PlayerConstant.PlayType.COLLECT) {
                if (audioPlayService.isPlaying()) {
                    imgPlaying.setVisibility(View.VISIBLE);
                    img_pause.setVisibility(View.GONE);
                    LogUtils.debug("MusicRadioActivity--- gif");
                    Glide.with(mContext).load(R.mipmap.yinyue).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imgPlaying);
                } else if (audioPlayService.isPaused()) {
                    imgPlaying.setVisibility(View.GONE);
                    img_pause.setVisibility(View.VISIBLE);
                } else {
                    imgPlaying.setVisibility(View.GONE);
                    img_pause.setVisibility(View.GONE);
                }
            }

            content.setText(audioBean.albumName);
            // NO_PIC is handled like a missing cover and shows the default moren image without a
            // network load.
            if (StringUtil.isNotBlank(audioBean.cover) && !"NO_PIC".equals(audioBean.cover)) {
                LogUtils.debug("有图片链接----" + audioBean.cover);
                Glide.with(mContext).load(audioBean.cover).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.moren).error(R.mipmap.moren).into(img);
            } else {
                LogUtils.debug("没有图片链接");
                img.setImageResource(R.mipmap.moren);
            }
            // Blank titles show "未知"; other titles pass through replaceNbsp.
            if (StringUtil.isBlank(audioBean.title)) {
                title.setText("未知");
            } else {
                title.setText(StringUtil.replaceNbsp(audioBean.title));
            }
        }

        return view;
    }


    @Override
    public void onItemDeleteCancel(int position) {
        super.onItemDeleteCancel(position);
        LogUtils.debug("开始处理item取消删除事件");
    }


    @Override
    public void onItemDeleteOk(int position) {
        super.onItemDeleteOk(position);
        LogUtils.debug("开始处理item确认删除事件 position=" + position);

        // Read the entry before it is removed, since the delete call needs the bean.
        AudioBean mAudioBean = list.get(position);
        LogUtils.debug("title=" + mAudioBean.title);

        // Example: an adapter built with falgs 0 deletes from collects; one built with 1 deletes
        // from play history.
        if (falg == 0) {
            LogUtils.debug("delete--收藏");
            ServerLocalDataUtil.deleteCollect(mAudioBean);
        } else {
            LogUtils.debug("delete--历史");
            ServerLocalDataUtil.deletePlayHistory(mAudioBean);
        }

        // Removes the row from the same list the caller passed to setList, so positions after it
        // shift down by one.
        list.remove(position);

        if (list != null && list.size() > 0) {
            layout_no_data.setVisibility(View.GONE);
        } else {
            favorites_lv.setVisibility(View.GONE);
            favorites_lv.stopRefresh();
            favorites_lv.stopLoadMore(true);
            layout_no_data.setVisibility(View.VISIBLE);
        }

        notifyDataSetChanged();
    }

}
