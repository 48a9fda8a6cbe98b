/*
 * Shows the user's or a friend's favourite audio list in a pull-to-load list and starts playback
 * from it. loadData wires the list, adapter and listeners. onResume, onRefresh and onLoadMore call
 * loadFavorites, which either fetches one page from the server on a worker thread when logged in,
 * or reads the local database when not. The results are handed to the handler, whose message 1
 * refreshes the views. Taps, voice numbers and fuzzy title search all go through playAtPosition.
 * List rows are offset by one for a header row, so row r maps to audioList index r - 1.
 */
package cn.com.jallatec.xiaoka.music.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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
import cn.com.jallatec.xiaoka.communicate.utils.PhoneNumberUtils;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.library.PullToRefreshSwipeMenuListView;
import cn.com.jallatec.xiaoka.library.prefs.RefreshTimeStore;
import cn.com.jallatec.xiaoka.library.pulltorefresh.listener.RefreshListener;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.db.PlayRecordDbUtil;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.AudioPlayCheck;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.google.gson.Gson;
import com.m800.sdk.M800SDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 我的收藏
 */
public class FavoritesFragment extends BaseFragment implements RefreshListener{

    private PullToRefreshSwipeMenuListView listView;
    LayoutInflater inflater;
    FavoritesAdapter adapter;
    private View contentView;
    private View noDataLayout;

    /**
     * 1-based page number sent to the server; onLoadMore raises it before loading, and an empty
     * later page lowers it back.
     */
    int page = 1;
    /**
     * Cleared once a later page comes back empty; after that, onResume no longer reloads.
     */
    public boolean hasMore = true;
    /**
     * Items requested per server page.
     */
    int pageSize = 10;
    /**
     * When logged in, this list is changed on the main thread with results fetched by a worker
     * thread. When logged out, it is replaced
     * by the database result.
     */
    private List<AudioBean> audioList = new ArrayList<>();
    private boolean userVisible;

    private ImageView noDataImage;

    private TextView noDataText;

    public void scrollToTop() {
        listView.setSelection(0);
    }

    /**
     * Turns a spoken ordinal into a row relative to the top of the screen. NumberParser returns -1
     * when the text holds no number. Any parse failure or missing field in the JSON lands in the
     * catch and is only logged.
     */
    public void handleVoiceOrder(String orderContentJson) {
        try {
            LogUtils.debug("[语音指令]mOrderContent " + orderContentJson);
            if (orderContentJson != null && !"".equals(orderContentJson)) {
                LogUtils.debug("语音指令 mOrderContent " + orderContentJson);
                Gson gson = new Gson();
                ListNumberBean mbean = gson.fromJson(orderContentJson, ListNumberBean.class);
                String numberText = mbean.getSemantic().getSlots().getParam().getNumber();
                int number = NumberParser.parseNumber(numberText);
                if (number != -1) {
                    LogUtils.debug("语音指令 number1 " + number);
                    int firstVisiblePosition = listView.getFirstVisiblePosition();
                    LogUtils.debug("语音指令 firstVisiblePosition " + firstVisiblePosition);
                        // Example: first visible row 3 and "2" spoken gives row 5, which playAudio
                        // turns into audioList index 4. With the header at row 0 visible, "1"
                        // gives row 1, which is index 0.
                        int position = firstVisiblePosition + number;
                        LogUtils.debug("语音指令 position " + position);
                        playAtPosition(position);
                }
            }
        } catch (Exception e) {
            LogUtils.error("命令词解析异常");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so createContentView can inflate the layout with it.
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    public void scrollToBottom() {
        listView.smoothScrollToPosition(audioList.size() - 1);
    }

    @Override
    public View createContentView() {
        // The list starts hidden; handler message 1 later decides whether the list or the
        // empty-state layout shows.
        contentView = inflater.inflate(R.layout.activity_favorites, null);
        noDataLayout = contentView.findViewById(R.id.layout_no_data);
        noDataImage = (ImageView) noDataLayout.findViewById(R.id.img);
        noDataText = (TextView) noDataLayout.findViewById(R.id.tv);
        noDataImage.setImageResource(R.mipmap.icon_collect);
        noDataText.setText("收藏夹空空如也");
        listView = (PullToRefreshSwipeMenuListView) contentView.findViewById(R.id.lv);
        listView.setVisibility(View.GONE);
        return contentView;
    }

    @Override
    public void loadData() {
        if(getArguments() != null) {
            String TaCollect = getArguments().getString("TaCollect");
            // Read under the key "friednphone"; loadFavorites uses it to pick whose favourites to
            // fetch.
            friendPhone = getArguments().getString("friednphone");

            if(TaCollect != null && !"".equals(TaCollect)) {
                LogUtils.debug(TaCollect);
                LogUtils.debug("friednphone" + friendPhone);
            }
        }

        setCheckNetStatus(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.debug("onItemClick position=" + position);
                playAtPosition(position);
            }
        });


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.debug("onItemLongClick position=" + position);
                // Subtracts one to turn the row position into an adapter index past the header.
                adapter.showItemMenu(view, position - 1);
                return true;
            }
        });
        adapter = new FavoritesAdapter(getActivity(), 0, listView, noDataLayout);
        listView.setAdapter(adapter);
        // Pull-down refresh is off and load-more is on, so page growth comes from onLoadMore.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true, false);
        listView.setXMListViewListener(this);
    }

    public void onBlurredSearchCallback(String orderContent) {
        LogUtils.debug("BlurredSearchCallBack mOrderContent " + orderContent);
        for (int i = 0; i < audioList.size(); i++) {
            String name = audioList.get(i).title;
            LogUtils.debug("BlurredSearchCallBack albumName " + name);
            // The first matching title calls playAtPosition. Adding 1 turns the list index into a row
            // position past the header.
            if (name.contains(orderContent) || orderContent.equals(name)) {
                LogUtils.debug("BlurredSearchCallBack i " + i);
                playAtPosition(i + 1);//跳过列表头部
                break;
            }
        }
    }


    /**
     * Rows 0 and size + 1 are the header and footer rows and are ignored. For 10 items, only rows
     * 1 through 10 play. Playback starts only through the host BaseActivity's network check
     * callback, so nothing happens if the activity is missing or of another type.
     */
    public void playAtPosition(final int position) {
        if (position == 0 || position == audioList.size() + 1)
            return;

        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).checkNetworkBeforePlay(new Lifecycle() {
                @Override
                public void start() {
                    playAudio(position);
                }
            });
        }
    }

    /**
     * Does nothing without a bound play service. Otherwise it hands the whole favourites list to
     * the service as a COLLECT play list. It then sends the same intent both to PlayController and
     * to startActivity, which opens PlaySearchActivity.
     */
    private void playAudio(int position) {
        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        if (service == null)
            return;
        //减去头部
        position = position - 1;
        AudioBean audio = audioList.get(position);
        LogUtils.debug("albumId=" + audio.albumId + ", aid=" + audio.aid);
        Intent intent = new Intent(BaseApplication.getAppContext(), PlaySearchActivity.class);
        intent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
        boolean isSameAlbum = AudioPlayCheck.isCurrentPlaying(
                audio.albumId, audio.aid);
        boolean isSameAudio = AudioPlayCheck.isPlaySameAudio(audio.albumId, audio.aid);
        LogUtils.debug("isSameAlbum=" + isSameAlbum + ", isSameAudio=" + isSameAudio);
        intent.putExtra("isSameAlbum", isSameAlbum);
        intent.putExtra("isSameAudio", isSameAudio);
        intent.putExtra("openPlayDetail", true);
        // The index passed on is already converted from the row position.
        intent.putExtra("positionPlay", position);
        service.replacePlayList(audioList, PlayerConstant.PlayType.COLLECT);
        PlayController.getInstance().play(intent);
        startActivity(intent);
    }

    /**
     * Message 1 pushes audioList to the adapter and ends any refresh or load-more spinner. When
     * the list is empty, the empty-state layout shows only if there is a network; offline, the
     * bare list stays visible. Message -1, sent when loadFavorites finds no network, only hides
     * the empty-state layout.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no bound service, the views are still updated; only the playing state is not read.
            AudioPlayService service = PlayServiceHelper.getAudioPlayService();
            switch (msg.what) {
                case 1:
                    if (audioList != null && audioList.size() > 0) {
                        noDataLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        if(NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
                            listView.setVisibility(View.GONE);
                            noDataLayout.setVisibility(View.VISIBLE);
                        }else {
                            listView.setVisibility(View.VISIBLE);
                        }
                    }
                    listView.stopRefresh();
                    listView.stopLoadMore(true);
                    adapter.setList(audioList);
                    adapter.notifyDataSetChanged();
                    LogUtils.debug("---播放中--playing--" + (service != null && service.isPlaying()));
                    break;
                case -1:
                    noDataLayout.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    };

    private String friendPhone = null;
    /**
     * Three paths. Logged in with a network, it fetches one page in the background. Logged out
     * with a network, it reads all favourites from the database. With no network, it sends message
     * -1.
     */
    private void loadFavorites() {
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            if (LoginUtil.checkLogin(getActivity())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the trailing number of friendPhone is sent with the request.
                        String cellphone = PhoneNumberUtils.extractTrailingNumber(friendPhone);
                        String mCellphone = M800SDK.getInstance().getUsername();
                        mCellphone = PhoneNumberUtils.extractTrailingNumber(mCellphone);
                        // Blocking network call, which is why this runs on a new thread.
                        final List<AudioBean> list = ServerReqMusic.getCollect(cellphone,page,pageSize);

                        LogUtils.debug("searchNexPage = " + page);

                        LogUtils.debug("已登录集合---" + "list" + " list.size = " + list.size() + "list.to String = " + list.toString());

                        // Posts back to the handler's thread so audioList is only changed there,
                        // in step with the adapter reading it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                        // Page 1 replaces the list, while later pages append to it.
                        if (page == 1) {
                            audioList.clear();
                            audioList.addAll(list);
                        } else {
                            audioList.addAll(list);
                        }

                        // Example: page 3 returns nothing, so page drops back to 2 and hasMore
                        // becomes false. A first page that comes back empty leaves both alone.
                        if (list.size() == 0) {
                            if(page != 1) {
                                page--;
                                hasMore = false;
                                LogUtils.debug("searchNexPage if -" + page);
                            }
                        }
                        LogUtils.debug("已登录 收藏" + " list.size=" + audioList.size());
                        // The view update goes through the handler as message 1.
                        handler.sendEmptyMessage(1);
                            }
                        });

                    }
                }).start();
            } else {
                // Replaces the list object itself, synchronously, and resets paging to 1.
                audioList = PlayRecordDbUtil.queryPlayHistoryOrCollect("collect");

                LogUtils.debug("未登录 收藏" + " list.size=" + audioList.toString());

                page = 1;
                handler.sendEmptyMessage(1);
            }
        } else {
            handler.sendEmptyMessage(-1);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Each resume restarts from page 1 while more pages were still expected.
        if(hasMore) {
            page = 1;
            loadFavorites();
        }

        LogUtils.debug("FavoritesFragment onPause ");
    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtils.debug("FavoritesFragment onPause ");
    }

    @Override
    public void onRefresh() {
        // Stores the refresh time as "MM-dd HH:mm" in the default locale before reloading from
        // page 1.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm",
                Locale.getDefault());
        Date date = new Date();
        String time = format.format(date);
        RefreshTimeStore.saveRefreshTime(getActivity(), time);
        LogUtils.debug("[MaterialRefreshListener.onRefresh]");
        page = 1;
        loadFavorites();
    }

    @Override
    public void onLoadMore() {
        LogUtils.debug("[MaterialRefreshListener.onRefreshLoadMore]");
        page++;
        loadFavorites();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Speaks a random phrase each time the fragment becomes visible.
        if (getUserVisibleHint()) {
            userVisible = true;
            BroadcastPhrases.speak(BroadcastPhrases
                    .randomPhrase(4612));
        } else {
            userVisible = false;
        }
    }


    //按方向翻页：0为上一页，其他为下一页
    public void scrollByDirection(int direction) {
        if (listView != null) {
            Log.d("LOG", "下一页");
            int lastVisiblePosition = listView.getLastVisiblePosition();
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            LogUtils.debug("lastVisiblePosition  " + lastVisiblePosition + "  firstVisiblePosition " + firstVisiblePosition);
            if (direction == 0) {
                LogUtils.debug("上一页 direction==0");
                // Example for the previous page: first 12 and last 18 give a span of 6, so the
                // selection jumps to 6. If first is 4 or less with that span, it goes to 0.
                int sheight = lastVisiblePosition - firstVisiblePosition;
                if (firstVisiblePosition > sheight) {
                    listView.setSelection(firstVisiblePosition - sheight);
                } else {
                    listView.setSelection(0);
                }
            } else {
                // Next page only while rows remain. Example: 10 items with last visible 7 selects
                // row 8; the one-pixel smoothScrollBy then nudges the list.
                if (lastVisiblePosition < audioList.size()) {
                    LogUtils.debug("下一页 direction==1");
                    int index = lastVisiblePosition + 1;
                    listView.setSelection(index);
                    listView.smoothScrollBy(1,1);
                }
            }
        }
    }
}
