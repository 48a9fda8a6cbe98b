/*
 * Fetches, shows and plays music search results. searchMusic fetches the page numbered by
 * searchPage into the host's kuwoResults when that list is null or empty; otherwise, on a later
 * page, it appends that page. Reaching the end of the list and a voice next-page request both
 * raise searchPage before fetching. A tap, a spoken ordinal or a spoken title all lead to
 * playItem. playItem starts SEARCH playback through PlayController and opens PlaySearchActivity
 * from the callback passed to the host's network check.
 */
package cn.com.jallatec.xiaoka.music.view.searchfragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.AudioListAdapter2;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseFragment;
import cn.com.jallatec.xiaoka.callback.Lifecycle;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.utils.KuwoRequest;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.music.view.SearchActivity;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.google.gson.Gson;

import java.util.List;

/**
 * Search-result page hosted by SearchActivity. The keyword and the accumulated result list live on
 * the host and are reached through getSearchActivity(). Pages of 10 items are fetched on a worker
 * thread, and the views are updated only through messageHandler.
 */
public class MusicFragment extends BaseFragment {

    /**
     * Zero-based page index passed to KuwoRequest.searchMusic. This class only ever increments it.
     * Whether it is 0 decides if an empty result shows the empty message or is silently ignored.
     */
    public int searchPage = 0;
    AudioListAdapter2 resultAdapter;
    FrameLayout emptyLayout;
    ListView listView;
    ImageView emptyImage;
    TextView emptyText;

    /**
     * Set true at the end of every search thread; in this class it is only logged.
     */
    public boolean isFirstShow = false;
    private LayoutInflater inflater;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before super is called, because createContentView inflates with this field.
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createContentView() {
        return inflater.inflate(R.layout.fm_search, null);
    }

    @Override
    public void loadData() {
        setCheckNetStatus(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up here rather than in createContentView, so they stay null until the
        // view exists; searchMusic checks emptyLayout and listView for that reason.
        emptyLayout = (FrameLayout) view.findViewById(R.id.fl);
        emptyText = (TextView) view.findViewById(R.id.tv);
        emptyImage = (ImageView) view.findViewById(R.id.img);
        listView = (ListView) view.findViewById(R.id.lv);
        resultAdapter = new AudioListAdapter2(getActivity(), 1, listView);

        listView.setAdapter(resultAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                FragmentActivity activity = getActivity();
                // The network check runs here and again inside playItem before playback starts.
                if(activity != null && activity instanceof BaseActivity)  {
                    ((BaseActivity)activity).checkNetworkBeforePlay(new Lifecycle() {
                        @Override
                        public void start() {
                            playItem(i);
                        }
                    });
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        LogUtils.debug("SCROLL_STATE_IDLE");
                        // When scrolling stops with the last adapter row visible, searchPage goes
                        // up by one and that page is fetched. For example, with 10 rows and row 9
                        // visible, page 1 is requested.
                        if (view.getLastVisiblePosition() == (resultAdapter.getCount() - 1)) {
                            searchPage++;
                            if (getSearchActivity() != null) {
                                searchMusic(getSearchActivity().keyword);
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void searchMusic(final String keyword) {
        // The request runs on a new thread, and all view changes go through messageHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("searchNexPage=" + searchPage);
                boolean isNetAvaiable = NetworkUtil.isNetworkAvailable();
                LogUtils.debug("Music isFirstShow " + isFirstShow);
                if (isNetAvaiable) {
                    LogUtils.debug("Music keyword " + keyword);
                    // True when there is no host or the host's list is null or empty. The fetch
                    // itself needs a host, so with no host nothing is fetched and the code 2 or 3
                    // path follows.
                    if ((getSearchActivity() != null && getSearchActivity().kuwoResults == null)
                            ||getSearchActivity()==null
                            || getSearchActivity().kuwoResults.size() == 0) {
                        LogUtils.debug("Music == null ");
                        if (getSearchActivity() != null) {
                            getSearchActivity().kuwoResults = KuwoRequest.searchMusic(keyword, searchPage, 10, false);
                        }

                    }

                    // If the views are not built yet, no message is sent and nothing is shown for
                    // this search.
                    if (emptyLayout != null && listView != null) {
                        if (getSearchActivity() == null || getSearchActivity().kuwoResults == null || getSearchActivity().kuwoResults.size() <= 0) {
                            LogUtils.debug("Music else  ");
                            // An empty result on page 0 shows the empty message (code 2). On later
                            // pages, code 3 leaves the current list as it is.
                            if(searchPage==0) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(2));
                            }else {
                                messageHandler.sendMessage(messageHandler.obtainMessage(3));
                            }
                        } else {

                            LogUtils.debug("Music if  ");

                            if (searchPage == 0) {
                                LogUtils.debug("Music if  searchNextPage = 0");
                            } else {
                                LogUtils.debug("Music if  searchNextPage ! = 0");
                                // Appends page searchPage to the host's list. With 10 items per
                                // page, searchPage 1 adds up to 10 rows at indexes 10 to 19.
                                List<AudioBean> pageResults = KuwoRequest.searchMusic(keyword, searchPage, 10, false);
                                if (getSearchActivity() != null && getSearchActivity().kuwoResults != null) {
                                    getSearchActivity().kuwoResults.addAll(pageResults);
                                }
                            }
                            // Code 1 rebinds the adapter to the whole accumulated list.
                            messageHandler.sendEmptyMessage(1);
                        }
                    }

                } else {
                    // Code -1 has no case in messageHandler, so an offline search changes no view.
                    messageHandler.sendEmptyMessage(-1);
                }
                isFirstShow = true;
            }
        }).start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * handleMessage changes views, so that thread must be the main thread.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // The adapter is given the host's whole list each time, not just the newest
                    // page.
                    if (getSearchActivity() != null && getSearchActivity().kuwoResults.size() > 0) {
                        LogUtils.debug("[MusicFragment.mHandler] size=" + getSearchActivity().kuwoResults.size());
                        // Setting the adapter again on page 0 starts a fresh search at the top of
                        // the list.
                        if (searchPage == 0) {
                            listView.setAdapter(resultAdapter);
                        }
                        resultAdapter.setData(getSearchActivity().kuwoResults);
                    }
                    LogUtils.debug("Music case 1  ");
                    break;
                case 2:
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    emptyImage.setImageResource(R.mipmap.nor_search);
                    emptyText.setText("没有找到相关东西哦");
                    LogUtils.debug("Music case 2  ");
                    break;
                case 3:

                    LogUtils.debug("Music case 3  ");
                    break;
                case 10:
                    // Code 10 is not sent anywhere in this class; it shows a can't-play toast.
                    Toast.makeText(getActivity(), "当前歌曲无法播放", Toast.LENGTH_SHORT).show();

                    break;
            }
        }

    };

    /**
     * Plays the item at index i of the host's list and ignores a missing host or list and any
     * index outside 0 to size minus 1. The item also needs a non-empty aid, and an
     * AudioPlayService must exist.
     */
    private void playItem(int i) {
        if (getSearchActivity() == null || getSearchActivity().kuwoResults == null || i < 0 || i >= getSearchActivity().kuwoResults.size()) {
            return;
        }
        final AudioBean audio = getSearchActivity().kuwoResults.get(i);

        if (audio != null && StringUtil.isNotEmpty(audio.aid) && PlayServiceHelper.getAudioPlayService() != null) {
            FragmentActivity activity = getActivity();
            if(activity != null && activity instanceof BaseActivity)  {
                ((BaseActivity)activity).checkNetworkBeforePlay(new Lifecycle() {
                    @Override
                    public void start() {
                        Intent intent = new Intent(BaseApplication.getAppContext(), PlaySearchActivity.class);
                        // Playback starts before the player page opens.
                        PlayController.getInstance().startPlay(audio, PlayerConstant.PlayType.SEARCH);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Parses the voice result JSON into ListNumberBean and turns the number slot into an ordinal
     * counted from the first visible row. For example, if row 20 is first visible and NumberParser
     * returns 3, position is 23 and playItem gets index 22, the third visible row. A missing
     * semantic or slot, a null listView or bad JSON throws, and the catch only logs it.
     */
    public void handleVoiceOrder(String voiceOrder) {
        try {
            LogUtils.debug("[语音指令]音乐 " + voiceOrder);
            String mOrderContent = voiceOrder;
            LogUtils.debug("[语音指令]mOrderContent " + mOrderContent);
            if (StringUtil.isNotEmpty(mOrderContent)) {
                LogUtils.debug("[语音指令] mOrderContent " + mOrderContent);
                Gson gson = new Gson();
                ListNumberBean listNumberBean = gson.fromJson(mOrderContent, ListNumberBean.class);
                String number = listNumberBean.getSemantic().getSlots().getParam().getNumber();
                int spokenIndex = NumberParser.parseNumber(number);
                // -1 means NumberParser could not read a number, so nothing plays.
                if (spokenIndex != -1) {
                    LogUtils.debug("[语音指令] number1 " + spokenIndex);
                    int firstVisiblePosition = listView.getFirstVisiblePosition();
                    LogUtils.debug("[语音指令] firstVisiblePosition " + firstVisiblePosition);
                    int position = firstVisiblePosition + spokenIndex;
                    LogUtils.debug("[语音指令] position " + position);
                    playItem(position - 1);
                }
            }
        } catch (Exception e) {
            LogUtils.error("命令词解析异常");
        }
    }

    public void scrollToBottom() {
        // No-op when the host, its list or the list view is missing, or the list is empty.
        if (getSearchActivity() != null && getSearchActivity().kuwoResults != null && getSearchActivity().kuwoResults.size() > 0 && listView != null) {
            LogUtils.debug("Mlist size = " + getSearchActivity().kuwoResults.size());
            listView.smoothScrollToPosition(getSearchActivity().kuwoResults.size() - 1);
        }
    }

    public void scrollToTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /**
     * Plays the first result, in list order, whose title contains the spoken text. It returns at
     * once when there is no host or result list. Otherwise the text becomes a new search.
     */
    public void handleBlurredSearch(String voiceOrder) {
        LogUtils.debug("BlurredSearchCallBack mOrderContent " + voiceOrder);
        if (getSearchActivity() == null || getSearchActivity().kuwoResults == null) {
            return;
        }

        // If the text appears in the list's string form but in no title, a new search starts.
        if (getSearchActivity().kuwoResults.toString().contains(voiceOrder)) {
            for (int i = 0; i < getSearchActivity().kuwoResults.size(); i++) {
                if (getSearchActivity().kuwoResults.get(i) != null && StringUtil.isNotEmpty(getSearchActivity().kuwoResults.get(i).title) && StringUtil.isNotEmpty(voiceOrder)) {
                    if (getSearchActivity().kuwoResults.get(i).title.contains(voiceOrder) || voiceOrder.equals(getSearchActivity().kuwoResults.get(i).title)) {
                        LogUtils.debug("BlurredSearchCallBack i " + i);
                        playItemAt(i);
                        return;
                    }
                }
            }
        }
        if (StringUtil.isNotEmpty(voiceOrder)) {
            // Text not found in the current result titles starts a new SearchActivity with it as
            // "MusicName".
            Intent intentSearch = new Intent(getActivity(), SearchActivity.class);
            intentSearch.putExtra("MusicName", voiceOrder);
            getActivity().startActivity(intentSearch);
        }
    }

    /**
     * Public entry point to playItem; its bounds and network checks still apply.
     */
    public void playItemAt(int position) {
        playItem(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the search on resume. With results already held, this only redisplays them.
        if (getSearchActivity() != null) {
            // With searchPage above 0, re-running searchMusic would fetch that page and append it
            // to the held list a second time, so only a redisplay is requested.
            if (searchPage > 0 && getSearchActivity().kuwoResults != null && getSearchActivity().kuwoResults.size() > 0) {
                messageHandler.sendEmptyMessage(1);
            } else {
                searchMusic(getSearchActivity().keyword);
            }
        }
    }

    /**
     * When the page becomes visible with results already held, a spoken prompt asks which song to
     * play; nothing is spoken for an empty list.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        boolean userVisibleHint = getUserVisibleHint();
        if (userVisibleHint) {
            if (getSearchActivity() != null && getSearchActivity().kuwoResults != null && getSearchActivity().kuwoResults.size() > 0) {
                BroadcastPhrases.speak("已为您找到歌曲，想听第几个");
            }
            LogUtils.debug("进入语音");
        }
    }

    /**
     * 语音指令翻页
     * @param direction 0表示上一页 1表示下一页
     */
    public void scrollByDirection(int direction) {
        Log.d("LOG", "下一页");
        // Rows per screen is taken as last minus first visible.
        int lastVisiblePosition = listView.getLastVisiblePosition();
        int firstVisiblePosition = listView.getFirstVisiblePosition();

        LogUtils.debug("lastVisiblePosition  "+lastVisiblePosition +"  firstVisiblePosition "+firstVisiblePosition);
        int listSize = 0;
        if (direction == 0) {
            LogUtils.debug("上一页 direction==0");
            // For example, with rows 12 to 17 visible the step is 5, so the previous page selects
            // row 7. With row 3 first, 3 is not above 5, so it goes to row 0.
            listSize = lastVisiblePosition - firstVisiblePosition;
            if (firstVisiblePosition > (listSize)) {
                int position = firstVisiblePosition - listSize;
                listView.setSelection(position);
            } else {
                listView.setSelection(0);
            }

        } else {
            // For the next page, page searchPage+1 is fetched in the background, the row after the
            // last visible one is selected, and smoothScrollBy nudges the list by one pixel.
            if (getSearchActivity() != null && getSearchActivity().kuwoResults != null && lastVisiblePosition < getSearchActivity().kuwoResults.size()) {
                LogUtils.debug("下一页 direction==1");
                searchPage++;
                searchMusic(getSearchActivity().keyword);
                listView.setSelection(lastVisiblePosition+1);
                listView.smoothScrollBy(1,1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns the host only while it is a SearchActivity that is not finishing, and null
     * otherwise, so callers, including the search thread after the page is gone, test for null
     * before use.
     */
    public SearchActivity getSearchActivity() {
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing()) {
            return null;
        } else if (activity instanceof SearchActivity) {
            return (SearchActivity)activity;
        }
        return null;
    }

}
