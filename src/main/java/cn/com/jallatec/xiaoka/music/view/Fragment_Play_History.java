/*
 * Lists the user's play history and plays a chosen entry. Logged-in users get pages from the
 * server on a background thread, merged into historyList on the UI thread; otherwise the whole
 * list comes from the local database. After each load handler shows either the list or the no-data
 * view and stops the refresh and load-more indicators. Clicking a row checks the network, loads
 * all of historyList into the play service as a history playlist and opens the player at that
 * entry; a long click opens the adapter's item menu. page and hasMore track paging: onResume and
 * onRefresh restart at page 1, onLoadMore asks for the next page.
 */
package cn.com.jallatec.xiaoka.music.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.FavoritesAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseFragment;
import cn.com.jallatec.xiaoka.callback.Lifecycle;
import cn.com.jallatec.xiaoka.library.PullToRefreshSwipeMenuListView;
import cn.com.jallatec.xiaoka.library.prefs.RefreshTimeStore;
import cn.com.jallatec.xiaoka.library.pulltorefresh.listener.RefreshListener;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.db.PlayRecordDbUtil;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.AudioPlayCheck;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 播放历史
 */
public class Fragment_Play_History extends BaseFragment implements RefreshListener {

    public PullToRefreshSwipeMenuListView listView;
    public FavoritesAdapter adapter;
    /**
     * Cleared once a later server page comes back empty; onResume then stops reloading.
     */
    public boolean hasMore = true;
    public List<AudioBean> historyList = new ArrayList<AudioBean>();
    private LayoutInflater inflater;
    private View rootView;
    public View noDataView;
    private ImageView noDataImage;
    private TextView noDataText;
    /**
     * Next server page to request, counted from 1.
     */
    int page = 1;

    /**
     * Ignores msg.what, so the first-page and later-page messages redraw the same way.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (historyList != null && historyList.size() > 0) {
                LogUtils.debug("History list>0");
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter.setList(historyList);

            } else {
                LogUtils.debug("History no data");
                // 如果没有数据，则显示：暂无播放历史
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
            }
            // Ends both indicators whatever the result, so they stop after an empty load as well.
            listView.stopRefresh();
            listView.stopLoadMore(true);

        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for createContentView, which inflates with it and so must only run after this has
        // stored it.
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createContentView() {
        rootView = inflater.inflate(R.layout.fragment_plays, null);
        noDataView = rootView.findViewById(R.id.layout_no_data);
        noDataImage = (ImageView) noDataView.findViewById(R.id.img);
        noDataText = (TextView) noDataView.findViewById(R.id.tv);
        listView = (PullToRefreshSwipeMenuListView) rootView.findViewById(R.id.lv);
        // Hidden until handler finds data.
        listView.setVisibility(View.GONE);

        noDataImage.setImageResource(R.mipmap.nor_play);

        noDataText.setText("暂无播放历史");
        setListeners();
        return rootView;
    }

    @Override
    public void loadData() {
        setCheckNetStatus(true);

        adapter = new FavoritesAdapter(BaseApplication.getAppContext(), 1, listView, noDataView);
        listView.setAdapter(adapter);

        listView.setPullRefreshEnable(false); // 不可刷新
        listView.setPullLoadEnable(true, false); // 可加载更多
        // 刷新或加载更多接口
        listView.setXMListViewListener(this);
        // Resets paging only; the fetch itself is left to onResume.
        page = 1;

    }

    public void onItemSelected(final int position) {
        // Rows are offset by one: with 3 entries, positions 1 to 3 map to indices 0 to 2, and
        // positions 0 and 4 lie outside historyList.
        if (position == 0 || position == historyList.size() + 1) {
            return;
        }
        // 播放前检查网络
        FragmentActivity activity = getActivity();
        // Without a BaseActivity host there is no network check to run, so the click is ignored.
        if (null == activity || !(activity instanceof BaseActivity)) {
            return;
        }
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.checkNetworkBeforePlay(new Lifecycle() {

            @Override
            public void start() {
                // Playback happens only when checkNetworkBeforePlay calls this back.
                playItem(position);
            }

        });

    }

    private void setListeners() {
        // 点击事件，点击进入播放详情页
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                onItemSelected(position);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // 展示更多功能
                LogUtils.debug("onItemLongClick position=" + position);
                // Shifted by one like item clicks; returning true consumes the long press, so no
                // click follows it.
                adapter.showItemMenu(view, position - 1);
                return true;
            }
        });
    }

    private void playItem(int position) {
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        // Without a play service the tap does nothing.
        if (null == audioPlayService) {
            return;
        }

        // Turns the row position into a list index, as checked in onItemSelected.
        position = position - 1;
        LogUtils.debug("[onItemClick] position=" + position + ", size=" + historyList.size());
        AudioBean audioItem = historyList.get(position);
        LogUtils.debug("albumId=" + audioItem.albumId + ", aid=" + audioItem.aid);
        // 点击后跳转到播放页面
        Intent playIntent = new Intent(BaseApplication.getAppContext(), PlaySearchActivity.class);
        playIntent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");

        // Computed before the play list is replaced below, so both flags compare against what was
        // playing before the tap.
        boolean isSameAlbum = AudioPlayCheck.isCurrentPlaying(audioItem.albumId, audioItem.aid);
        boolean isSameAudio = AudioPlayCheck.isPlaySameAudio(audioItem.albumId, audioItem.aid);
        LogUtils.debug("isSameAlbum=" + isSameAlbum + ", isSameAudio=" + isSameAudio);
        playIntent.putExtra("isSameAlbum", isSameAlbum);
        playIntent.putExtra("isSameAudio", isSameAudio);
        playIntent.putExtra("openPlayDetail", true);
        playIntent.putExtra("positionPlay", position);

        // The whole history becomes the play list, so positionPlay indexes straight into it.
        audioPlayService.replacePlayList(historyList, PlayerConstant.PlayType.HISTORY);

        PlayController.getInstance().play(playIntent);

        // The same intent drives both the controller and the activity launch.
        startActivity(playIntent);
    }

    private void loadPlayHistory() {
        // 如果登录了，获取历史播放记录
        if (LoginUtil.checkLogin(getActivity())) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // Network call, hence the background thread.
                    final List<AudioBean> playHistory = ServerReqMusic.getPlayHistory(page);

                    LogUtils.debug("server response playHistory.size=" + playHistory.size() + "playHistory.searchNexPage" + page);
                    // Captured now because page can change before the posted runnable runs.
                    final boolean firstPage = page == 1;
                    // The list is changed on the UI thread, where the adapter also reads it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (firstPage) {
                                historyList.clear();
                                historyList.addAll(playHistory);
                                handler.sendEmptyMessage(1);
                            } else {
                                historyList.addAll(playHistory);
                                handler.sendEmptyMessage(2);
                            }
                        }
                    });
                    // An empty later page marks the end: hasMore is cleared and page steps back,
                    // so after page 3 comes back empty page returns to 2 and the next load-more
                    // asks for 3 again.
                    if (playHistory.size() == 0 && page != 1) {
                        hasMore = false;
                        page--;
                        LogUtils.debug("searchNexPage---" + page);
                    }
                    // The posted merge may not have run yet, so this size can be the old one.
                    LogUtils.debug("已登录 播放历史 list.size=" + historyList.size());
                }
            }).start();

        }
        // 否则取数据库里的播放记录
        else {
            // Replaces the list object itself rather than its contents; handler then hands the new
            // object to the adapter.
            historyList = PlayRecordDbUtil.queryPlayHistoryOrCollect("play_history");
            LogUtils.debug("未登录 播放历史 list.size=" + historyList.size());
            page = 1;
            // Runs on the calling thread, so the redraw is queued at once.
            handler.sendEmptyMessage(1);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次回到页面时重新获取播放历史
        if (hasMore) {
            page = 1;
            loadPlayHistory();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // The refresh time is saved as month-day hour:minute before reloading from page 1.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        String refreshTime = sdf.format(new Date());

        RefreshTimeStore.saveRefreshTime(getActivity(), refreshTime);
        LogUtils.debug("[MaterialRefreshListener.onRefresh]");
        page = 1;
        loadPlayHistory();

    }

    @Override
    public void onLoadMore() {
        LogUtils.debug("[MaterialRefreshListener.onRefreshLoadMore]");
        // Advances before loading; on the server path loadPlayHistory steps it back if that page
        // is empty.
        page++;
        loadPlayHistory();
    }

}
