/*
 * Shows one album's audio items in a paged list and starts playback from it by touch or by voice
 * command. initData reads the album id from the intent and attaches audioList to the adapter. It
 * then loads pages on a worker thread through fetchAlbumPage, and each page is appended on the UI
 * thread while nextPage advances until the server returns no next value. onResume registers voice
 * handlers and player listeners and onPause removes them, so the play icon and rows follow the
 * player only while the screen is in front. Both play paths run inside checkNetworkBeforePlay, may
 * replace the service play list with audioList, and open PlaySearchActivity.
 */
package cn.com.jallatec.xiaoka.music.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.AlbumAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.callback.Lifecycle;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextChecker;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AlbumIssue;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.listener.PlayItemListener;
import cn.com.jallatec.xiaoka.music.listener.PlayListPageListener;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.AudioPlayCheck;
import cn.com.jallatec.xiaoka.music.utils.KaolaRequest;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AlbumActivity extends BaseActivity{

    private ListView listView;
    private ImageView coverImage;
    private ImageView playIcon;
    private AlbumAdapter albumAdapter;
    /**
     * Album whose pages are requested; it is also compared with the player to decide whether this
     * album is the one playing.
     */
    private String albumId;

    //播放列表监听
    private PlayListPageListener playerStateListener;

    /**
     * Refreshes rows and prefetches the next page when the player nears the end of its list; it is
     * added in onResume and removed in onPause.
     */
    private PlayItemListener audioChangeListener;
    /**
     * Stays true until a load completes with items in audioList, and gates the spoken prompt after
     * loading.
     */
    private boolean firstLoad = true;

    /**
     * Page number to request next: 1 on the first load, then the server's next value after each
     * page, and -1 once the server gives no next value, which makes loadNextPage show a toast
     * instead of fetching.
     */
    int nextPage = 1;
    /**
     * Written on the worker thread and read on the UI thread, hence volatile; it is set while a
     * page fetch runs so that scroll and playback triggers do not start a second one.
     */
    private volatile boolean pageLoading = false;
    /**
     * Backing list of the adapter and the list handed to the play service; list view positions
     * index straight into it.
     */
    private List<AudioBean> audioList = new ArrayList<AudioBean>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        // Binds the views and creates the adapter. This must run before initData, which uses
        // listView and albumAdapter.
        findViews();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the voice handlers installed in onResume, so commands no longer reach this screen
        // while it is in the background.
        IflytekOrderHandler.getInstance().clearListener();
        IflytekOrderHandler.getInstance().clearReplyCallbacks();
        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        if (service != null) {
            //界面处于后台 移除监听
            service.removePlayStateListener(playerStateListener);
            service.removeAudioChangeListener(audioChangeListener);
        }
    }

    /**
     * Pages the list by voice: direction 0 moves up by the number of rows visible, and any other
     * value moves to the row after the last visible one.
     */
    public void scrollByDirection(int direction) {
        Log.d("LOG", "下一页");
        int lastVisiblePosition = listView.getLastVisiblePosition();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        LogUtils.debug("lastVisiblePosition  " + lastVisiblePosition + "  firstVisiblePosition " + firstVisiblePosition);
        if (direction == 0) {
            LogUtils.debug("上一页 direction==0");
            // Page size is last minus first visible position: with rows 10 to 16 visible it is 6,
            // so paging up selects row 4, and with row 6 or lower at the top the list jumps to row
            // 0.
            int numberofPage = (lastVisiblePosition - firstVisiblePosition);
            if (firstVisiblePosition > numberofPage) {
                listView.setSelection(firstVisiblePosition - numberofPage);
            } else {
                listView.setSelection(0);
            }
        } else {
            // Moves down only while the last visible row lies before the end of audioList;
            // setSelection then puts the following row at the top.
            if (lastVisiblePosition < audioList.size()) {
                LogUtils.debug("下一页 direction==1");
                listView.setSelection(lastVisiblePosition + 1);
                //直接有超出该页的
                listView.smoothScrollBy(1, 1);
            }
        }
    }

    //随机播放列表中的一首
    private void playRandom() {
        final AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        if (service != null) {
            int playListSize = service.getPlayListSize();
            Random random = new Random();
            // Picks a uniform index into the service play list, for example 0 to 4 for a list of
            // 5; an empty list yields -1, which only shows the loading indicator.
            int index = playListSize > 0 ? random.nextInt(playListSize) : -1;
            LogUtils.debug("[PlayBrocastActivity.playNext] this.pos=" + service.getPlayPosition() + ", prepare.pos=" + index);
            if (index == -1) {
                //没有了 出现加载动画
                showLoading();
                LogUtils.debug("没有下一首了,显示加载进度条");
            } else {
                PlayController.getInstance().playNext(index);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private void findViews() {
        listView = (ListView) findViewById(R.id.rl);
        coverImage = (ImageView) findViewById(R.id.logo_album1);
        playIcon = (ImageView) findViewById(R.id.icon_play_traingle);
        // The adapter is built with the application context; its data list is attached in
        // initData.
        albumAdapter = new AlbumAdapter(getApplicationContext());

        // The title starts empty and is set to the album name once the first page arrives.
        setTitle2("");
        showSpeechInput();
    }

    /**
     * Builds a play intent carrying the position and whether this album and this item are already
     * playing, replaces the service play list with audioList, opens the player screen and hands
     * the intent to PlayController.
     */
    private void playAtPosition(int position) {
        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        if (service != null) {
            // position must be a valid index of audioList, since it is read directly from the
            // list.
            AudioBean audioBean = audioList.get(position);
            LogUtils.debug("点击某一期：position=" + position);
            Intent intent = new Intent(this, PlaySearchActivity.class);
            if (audioBean != null) {
                LogUtils.debug("size=" + audioList.size() + ", audioBean.aid=" + audioBean.aid + ", albumId=" + audioBean.albumId);
                intent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
                intent.putExtra("positionPlay", position);
                // Both flags are computed before replacePlayList, so they describe what was
                // playing before this selection.
                boolean isSameAudio = AudioPlayCheck.isPlaySameAudio(albumId, audioBean.aid);
                boolean isSameAlbum = AudioPlayCheck.isPlayingAlbum(albumId);

                LogUtils.debug("isSameAlbum=" + isSameAlbum + ", isSameAudio=" + isSameAudio);
                intent.putExtra("isSameAlbum",isSameAlbum);
                intent.putExtra("isSameAudio",isSameAudio);
                intent.putExtra("openPlayDetail",true);
                service.replacePlayList(audioList, PlayerConstant.PlayType.SEARCH);
                // Posted to the UI thread because the voice selection path calls selectPosition
                // from a worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        albumAdapter.notifyDataSetChanged();
                    }
                });
                startActivity(intent);
                PlayController.getInstance().play(intent);
            }
        }
    }

    /**
     * Shared by touch and voice selection; playAtPosition runs only from the start callback given
     * to checkNetworkBeforePlay.
     */
    public void selectPosition(final int position) {
        checkNetworkBeforePlay(new Lifecycle() {
            @Override
            public void start() {
                playAtPosition(position);
            }
        });
    }
    private void initData() {
        albumId = getIntent().getStringExtra("albumId");
        listView.setAdapter(albumAdapter);
        // The adapter holds the same list object as audioList, so rows added later appear after
        // notifyDataSetChanged.
        albumAdapter.setData(audioList);
        LogUtils.debug("AlbumActivity list = " + audioList.size());
        // Empties the list and resets paging so the first request asks for page 1.
        audioList.clear();
        nextPage = 1;
        loadNextPage();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectPosition(position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 判断滚动到底部
                        // 加载更多功能的代码
                        LogUtils.debug("SCROLL_STATE_IDLE");
                        // Loads more only when scrolling stops with the last row on screen; for
                        // example, with 20 items loaded the last visible position must be 19.
                        if (view.getLastVisiblePosition() == albumAdapter.getCount() - 1) {
                            loadNextPage();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // States 1 and 4 hide the play icon and refresh rows when this album is playing; any other
        // state, or another album playing, shows the icon.
        playerStateListener = new PlayListPageListener() {
            @Override
            public void onPlayListPageLoaded(int state, int page, List<AudioBean> list, int next) {
                boolean isSameAlbum = AudioPlayCheck.isPlayingAlbum(albumId);
                LogUtils.debug("AlbumActivity.OnPlayerStateChangeListener.onStateChange state=" + state + ", isSameAlbum=" + isSameAlbum);
                switch (state) {
                    case 1:
                    case 4:
                        if (isSameAlbum) {
                            playIcon.setVisibility(View.INVISIBLE);
                            albumAdapter.notifyDataSetChanged();
                        } else {
                            playIcon.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        playIcon.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };

        audioChangeListener = new PlayItemListener() {
            @Override
            public void onPlayItemChanged(AudioBean audio, int position) {
                AudioPlayService service = PlayServiceHelper.getAudioPlayService();
                if (service != null) {
                    boolean isSameAlbum  = AudioPlayCheck.isPlayingAlbum(albumId);
                    LogUtils.debug("AlbumActivity onAudioChange positionPlay=" + position + ", playList.size=" + service.getPlayListSize() + ", isSameAlbum=" + isSameAlbum);
                    if (isSameAlbum) {
                        albumAdapter.notifyDataSetChanged();
                        // Prefetches when the player reaches the second-to-last entry, for example
                        // position 18 of a 20-item list, so the next page can be appended before
                        // playback runs out.
                        if (position == service.getPlayListSize() - 2) {
                            LogUtils.debug("播放列表快要播放完了，自动加载剩余期数据");
                            loadNextPage();
                        }
                    }
                }
            }
        };
    }

    /**
     * synchronized together with pageLoading means a call made while a fetch runs does nothing,
     * and a call after the last page only shows a toast.
     */
    public synchronized void loadNextPage() {
        // Compares as text with -1, the value stored when the server returns no next page.
        if ("-1".equals(String.valueOf(nextPage))) {
            showToast("分页数据加载完毕");
        } else if (!pageLoading) {
            pageLoading = true;
            showLoading();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AlbumIssue albumIssue = fetchAlbumPage();
                    // A page counts as loaded only when the response parses and holds a non-empty
                    // list; anything else, including a failed request, shows the retry toast.
                    if (albumIssue != null && albumIssue.getResult() != null && albumIssue.getResult().getList() != null && albumIssue.getResult().getList().size() > 0) {
                        final List<AudioBean> tempPageList = albumIssue.getResult().getList();
                        LogUtils.debug("tempPageListcategoryId---" + tempPageList.get(0).categoryId);
                        // The cover and album name are both taken from the first item of the page.
                        final String  cover = tempPageList.get(0).cover;
                        String next = albumIssue.getResult().getNext();
                        // An empty next value ends paging; otherwise it is read as an integer, so
                        // "3" makes page 3 the next request.
                        if (StringUtil.isEmpty(next)) {
                            nextPage = -1;
                        } else {
                            nextPage = Integer.valueOf(next);
                        }
                        final String albumName = albumIssue.getResult().getList().get(0).albumName;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.debug("AlbumActivity runOnUiThread");
                                hideLoading();
                                setTitle2(albumName);
                                // audioList is the same list the adapter holds, so it is only
                                // changed on the UI thread right before notifyDataSetChanged.
                                audioList.addAll(tempPageList);
                                albumAdapter.notifyDataSetChanged();
                                //图片
                                playIcon.setOnClickListener(AlbumActivity.this);
                                // Empty and NO_PIC covers use the default album image, which also
                                // serves as Glide's error image.
                                if (StringUtil.isNotEmpty(cover) && !"NO_PIC".equals(cover)) {
                                    Glide.with(getApplicationContext()).load(cover).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.albumnor).into(coverImage);
                                } else {
                                    LogUtils.debug("dddddddd没有图片链接");
                                    coverImage.setImageResource(R.mipmap.albumnor);
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.debug("AlbumActivity else");
                                hideLoading();
                                showToast("加载失败，请稍后重试");
                            }
                        });
                    }
                    // The prompt is spoken only once audioList has items, after which firstLoad is
                    // cleared so later pages stay silent.
                    if (firstLoad) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (audioList.size() > 0) {
                                    BroadcastPhrases.speak("要听哪一个呢");
                                    firstLoad = false;
                                }
                            }
                        });
                    }
                    // Cleared last, after the UI updates have been posted, so the next scroll or
                    // playback trigger can fetch again.
                    pageLoading = false;
                }
            }).start();
        }
    }

    /**
     * Runs on the worker thread: requests page nextPage of albumId and parses the JSON into an
     * AlbumIssue, and the caller treats null or an empty list as failure.
     */
    private AlbumIssue fetchAlbumPage() {
        LogUtils.debug("AlbumActivity.getAlbumPageNext  currentAlbumId=" + albumId + ", nextPage=" + nextPage);
        String pageRes = KaolaRequest.requestAudioList(albumId, String.valueOf(nextPage), null, null);
        return GsonUtil.fromJson(pageRes, AlbumIssue.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Maps voice command ids to this screen's handlers; a fresh set is installed on each
        // resume and cleared in onPause.
        Map<Integer, TextHandler> callMap = new HashMap<Integer, TextHandler>();
        callMap.put(8009, new PlayNextListener());//上一首  or下一首
        callMap.put(4101, new NextPageListener());//listview 下一页
        callMap.put(4102, new PrevPageListener());//listview 上一页
        callMap.put(2101, new FinishListener());//回到主界面
        callMap.put(2103, new OpenHomeListener());//进入中控
        callMap.put(6101, new VoiceNumberListener());//语音选取listview  中的一项按钮
        callMap.put(8011, new ScrollTopListener());//滚动到listview 顶部

        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        Map<Integer, TextChecker> checerMap = new HashMap<Integer, TextChecker>();
        // The checker map carries the free-text search, which picks an item by the number spoken.
        checerMap.put(1101, new BlurredSearchHandler());//模糊搜索

        IflytekOrderHandler.getInstance().addReplyCallbacks(callMap);
        IflytekOrderHandler.getInstance().setListener(checerMap);
        if (service != null) {
            service.addPlayStateListener(playerStateListener);
            service.addAudioChangeListener(audioChangeListener);
        }
        // The play icon is hidden only when this album is loaded in the player and playing;
        // otherwise it stays visible so the album can be started.
        boolean isSameAlbum = AudioPlayCheck.isPlayingAlbum(albumId);
        LogUtils.debug("[AlbumActivity.onResume] isSameAlbum=" + isSameAlbum + ", currentAlbumId=" + albumId);
        if (isSameAlbum) {
            albumAdapter.notifyDataSetChanged();
            if (service != null && service.isPlaying()) {
                LogUtils.debug("正在播放");
                playIcon.setVisibility(View.INVISIBLE);
            } else {
                LogUtils.debug("暂停播放");
                playIcon.setVisibility(View.VISIBLE);
            }
        }else{
            playIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        LogUtils.debug("[onClick] id=" + v.getId());
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_top_back://后退
                finish();
                break;
            // When another album is loaded, it plays from position 0 with audioList as the new
            // play list; otherwise it sends isSameAlbum true with no position and no new list.
            case R.id.icon_play_traingle:
                checkNetworkBeforePlay(new Lifecycle() {
                    @Override
                    public void start() {
                        playIcon.setVisibility(View.INVISIBLE);
                        coverImage.setAlpha(255);
                        Intent intent = new Intent();
                        intent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_ALBUM");
                        boolean isSameAlbum = AudioPlayCheck.isPlayingAlbum(albumId);
                        if (!isSameAlbum) {
                            intent.putExtra("positionPlay", 0);
                        }
                        intent.putExtra("isSameAlbum", isSameAlbum);
                        if (PlayServiceHelper.getAudioPlayService() != null && !isSameAlbum) {
                            if (PlayServiceHelper.getAudioPlayService() != null) {
                                PlayServiceHelper.getAudioPlayService().replacePlayList(audioList, PlayerConstant.PlayType.SEARCH);
                            }
                        }
                        startActivity(new Intent(AlbumActivity.this, PlaySearchActivity.class));
                        PlayController.getInstance().play(intent);
                        LogUtils.debug("AlbumActivity.onClick cd_album_layout sendBroadcast success action=" + intent.getAction() + ", isSameAlbum=" + isSameAlbum);
                    }
                });
                 break;

            default:
                break;
        }
    }

    /**
     * 回到主界面
     */
    class FinishListener implements TextHandler {
        @Override
        public void handle(String text) {
            finish();
        }
    }
    /**
     * 进入中控主界面
     */
    class OpenHomeListener implements TextHandler {
        @Override
        public void handle(String text) {
            startActivity(new Intent(AlbumActivity.this, HomeActivity.class));
        }
    }

    /**
     * 上一页
     */
    class PrevPageListener implements TextHandler {
        @Override
        public void handle(String text) {
            scrollByDirection(0);
        }
    }

    /**
     * 下一页
     */
    class NextPageListener implements TextHandler {
        @Override
        public void handle(String text) {
            scrollByDirection(1);
        }
    }

    /**
     * 语音选取listview  中的一项按钮
     */
    class VoiceNumberListener implements TextHandler {
        @Override
        public void handle(final String mOrderContent) {
            // Parsing runs on a new thread, and any failure while parsing or selecting is caught
            // and logged.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        LogUtils.debug("[语音指令]mOrderContent" + " " + mOrderContent);
                        if (mOrderContent != null && !"".equals(mOrderContent)) {
                            LogUtils.debug("AlbumActivity mOrderContent" + " " + mOrderContent);
                            Gson gson = new Gson();
                            ListNumberBean listNumberBean = gson.fromJson(mOrderContent, ListNumberBean.class);
                            int number = NumberParser.parseNumber(listNumberBean.getSemantic().getSlots().getParam().getNumber());
                            // A parsed value of -1 is skipped, and nothing is selected.
                            if (number != -1) {
                                LogUtils.debug("AlbumActivity number1" + " " + number);
                                int firstVisibleItem = listView.getFirstVisiblePosition();
                                LogUtils.debug("AlbumActivity firstVisiblePosition" + " " + firstVisibleItem);
                                // The spoken number is 1-based and counts from the first visible
                                // row, so "3" with row 10 at the top selects position 12.
                                int positionNumber = number + firstVisibleItem - 1;
                                LogUtils.debug("AlbumActivity position" + " " + positionNumber);
                                selectPosition(positionNumber);
                            }
                        }
                    } catch (Exception ex) {
                        LogUtils.error("命令词解析异常");
                    }
                }
            }.start();
        }
    }

    /**
     * 滚动到listview 顶部
     */
    class ScrollTopListener implements TextHandler {
        @Override
        public void handle(String text) {
            listView.setSelection(0);
        }
    }

    /**
     * 模糊搜索
     */
    class BlurredSearchHandler implements TextChecker {
        /**
         * Returns true unless an exception occurs, whether or not any item matched; on a match it
         * plays that item.
         */
        @Override
        public boolean check(String mOrderContent) {
            boolean search = true;
            try {
                LogUtils.debug("BlurredSearchCallBack mOrderContent" + " " + mOrderContent);
                int best = -1;
                for (int i = 0; i < audioList.size(); i++) {
                    LogUtils.debug("BlurredSearchCallBack albumName 第" + audioList.get(i).number + "期");
                    // Among items whose number appears as text in the utterance, the longest
                    // number is selected. For example, "12" picks 12 rather than 1 or 2.
                    String num = String.valueOf(audioList.get(i).number);
                    // Ties keep the earlier item, because only a strictly longer number replaces
                    // best.
                    if (mOrderContent.contains(num) && (best == -1 || num.length() > String.valueOf(audioList.get(best).number).length())) {
                        best = i;
                    }
                }
                if (best != -1) {
                    selectPosition(best);
                    albumAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                search = false;
                LogUtils.logException(e);
            }
            return search;
        }
    }

    /**
     *上一首  or下一首
     */
    private class PlayNextListener implements  TextHandler {

        @Override
        public void handle(String text){
            // Both the previous and next commands end in a random item from the play list.
            playRandom();
        }
    }
}
