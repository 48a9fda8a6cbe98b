/*
 * Shows audio search results in a paged ListView, keeping the rows in the issueResults list owned
 * by the hosting SearchActivity rather than in the fragment. loadSearchPage fetches one page on a
 * worker thread through KaolaRequest.searchAudios and writes it into issueResults: the first page
 * replaces the list and later pages append to it. It then posts a result code to the handler,
 * which switches between the list and the empty view and pushes the list into the adapter. The
 * page field is raised by scrolling to the bottom and by turnPage, set back to 1 by onResume and
 * playItem, and lowered again when a later page comes back empty. Taps, spoken numbers and spoken
 * titles all end in playItem, which fetches the item's detail and starts playback.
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
import cn.com.jallatec.xiaoka.adapter.AlbumAudioAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseFragment;
import cn.com.jallatec.xiaoka.callback.Lifecycle;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.domain.ReflashBean;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.utils.KaolaRequest;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.music.view.SearchActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only works when hosted by SearchActivity; each access to the keyword or results goes through
 * getSearchActivity and is skipped when that returns null.
 */
public class ProgramFragment extends BaseFragment {
    /**
     * These view fields are null until onViewCreated binds them, and loadSearchPage checks two of
     * them before applying results.
     */
    FrameLayout emptyLayout;
    ImageView emptyImage;
    TextView emptyText;
    ListView listView;
    AlbumAudioAdapter adapter;
    private LayoutInflater inflater;
    /**
     * Receives the result codes that loadSearchPage's worker thread sends, so view and adapter
     * changes run on the handler's thread instead of the worker.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message clears the flag before the switch, including -1 for no network, which
            // falls to default, so the next stop at the bottom can request again.
            pageLoading = false;
            switch (msg.what) {
                case 1:// 成功
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // Code 1 means page 1 replaced the list, so the adapter is attached again
                    // before its data is set.
                    listView.setAdapter(adapter);
                    if (getSearchActivity() != null && getSearchActivity().issueResults != null) {
                        adapter.setData(getSearchActivity().issueResults);
                    }
                    break;
                case 2:// 加载
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    if (getSearchActivity() != null && getSearchActivity().issueResults != null) {
                        adapter.setData(getSearchActivity().issueResults);
                    }
                    break;
                case 3:// 失败
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    emptyImage.setImageResource(R.mipmap.nor_search);
                    emptyText.setText("没有找到相关东西哦");
                    break;
                case 4:// 没有更多数据
                    // A later page came back empty, so this undoes the increment made by the
                    // scroll listener or turnPage. For example, an empty page 3 sets page back to
                    // 2, and the next stop at the bottom asks for page 3 again.
                    page--;
                    if (getSearchActivity() != null && getSearchActivity().issueResults != null) {
                        adapter.setData(getSearchActivity().issueResults);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    //记录页码
    public int page = 1;
    //滚动加载的请求是否还在进行
    private boolean pageLoading;
    //列表点击事件
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int proistion, long id) {
            LogUtils.debug("ProgramFragment-- proistion  " + proistion);
            LogUtils.debug("ProgramFragment-- qlist.size() " + getSearchActivity().issueResults.size());
            playItem(proistion);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Saved for createContentView, which takes no inflater argument and so depends on this
        // having run first.
        this.inflater = inflater;
        return super.onCreateView(inflater, viewGroup, bundle);
    }

    @Override
    public View createContentView() {
        // Inflated without a parent view, using the inflater stored in onCreateView.
        return inflater.inflate(R.layout.fm_search, null);
    }

    @Override
    public void loadData() {
        setCheckNetStatus(true);
    }

    public void scrollToBottom() {
        // Targets index size minus one of the shared results list, that is, its last row.
        listView.smoothScrollToPosition(getSearchActivity().issueResults.size() - 1);
    }

    public void scrollToTop() {
        listView.setSelection(0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        emptyLayout = (FrameLayout) view.findViewById(R.id.fl);
        emptyImage = (ImageView) view.findViewById(R.id.img);
        emptyText = (TextView) view.findViewById(R.id.tv);
        listView = (ListView) view.findViewById(R.id.lv);
        // The adapter starts with no rows; the handler fills it from issueResults once a page
        // arrives.
        adapter = new AlbumAudioAdapter(getActivity(), listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 0 is AbsListView.SCROLL_STATE_IDLE.
                    case 0:// 闲置时
                        LogUtils.debug("SCROLL_STATE_IDLE");
                        // Reaching the last row when scrolling stops asks for the next page; each
                        // such stop sends a new request unless one is still pending.
                        if (!pageLoading && view.getLastVisiblePosition() == adapter.getCount() - 1) {// 能停在最低下
                            ProgramFragment.this.page++;
                            if (getSearchActivity() != null) {
                                pageLoading = true;
                                // Uses the activity's keyword at the moment scrolling stops,
                                // together with the page value just incremented.
                                loadSearchPage(getSearchActivity().keyword, page);
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void playItem(int proistion) {
        // Rejects out-of-range positions, such as a spoken number beyond the list, before anything
        // is read from the list.
        if (getSearchActivity() == null || getSearchActivity().issueResults == null || proistion < 0 || proistion >= getSearchActivity().issueResults.size()) {
            return;
        }
        // The aid is read before the page-1 reload below, because that reload clears and refills
        // issueResults on another thread.
        String qid = getSearchActivity().issueResults.get(proistion).aid;
        // Requests the first page again before the chosen item is fetched.
        page = 1;
        loadSearchPage(getSearchActivity().keyword, page);
        LogUtils.debug("点击某一期：position=" + proistion + ", qid=" + qid);
        final String aid = qid;
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).checkNetworkBeforePlay(new Lifecycle() {
                @Override
                public void start() {
                    // The detail request is a network call, so it runs on its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String response = KaolaRequest.requestAudioDetail(BaseApplication.getAppContext(), aid, null);
                                LogUtils.debug("AlbumActivity.getAudioDetail response=" + response);
                                AudioBean audioBean = null;
                                try {
                                    // The audio object sits under the response's "result" key. A
                                    // JSONException leaves audioBean null, and then nothing plays.
                                    String newStr = new JSONObject(response).getString("result");
                                    Gson gson = new Gson();
                                    audioBean = gson.fromJson(newStr, AudioBean.class);
                                } catch (JSONException e) {
                                    LogUtils.logException(e);
                                }
                                if (audioBean != null) {
                                    LogUtils.debug("albumId=" + audioBean.albumId + ", aid=" + audioBean.aid);
                                    LogUtils.debug("duation---" + audioBean.duration);
                                    Intent intent = new Intent(BaseApplication.getAppContext(), PlaySearchActivity.class);
                                    // Playback starts with the SEARCH play type before
                                    // PlaySearchActivity is opened.
                                    PlayController.getInstance().startPlay(audioBean, PlayerConstant.PlayType.SEARCH);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                LogUtils.logException(e);
                            }
                        }
                    }).start();

                }
            });
        }
    }

    public void handleVoiceOrder(String mOrderContent) {
        try {
            LogUtils.debug("[语音指令]mOrderContent " + mOrderContent);
            if (StringUtil.isNotEmpty(mOrderContent)) {
                LogUtils.debug("AlbumActivity mOrderContent " + mOrderContent);
                Gson gson = new Gson();
                // The voice command JSON is mapped to ListNumberBean, and the number comes from
                // semantic.slots.param.number.
                ListNumberBean orderBean = gson.fromJson(mOrderContent,
                        ListNumberBean.class);

                int spokenIndex = NumberParser.parseNumber(orderBean
                        .getSemantic().getSlots().getParam()
                        .getNumber());
                // A value of -1 means NumberParser could not read a number, so the command is
                // ignored.
                if (spokenIndex != -1) {
                    LogUtils.debug("AlbumActivity number1 " + spokenIndex);
                    int firstVisiblePosition = listView
                            .getFirstVisiblePosition();
                    LogUtils.debug("AlbumActivity firstVisiblePosition "
                            + firstVisiblePosition);
                    // The spoken number counts from the top visible row, starting at 1. For
                    // example, "2" with first visible position 5 gives position 7, and playItem
                    // then gets index 6.
                    int position = spokenIndex + firstVisiblePosition;
                    LogUtils.debug("AlbumActivity position " + position);

                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                        if (NetworkUtil
                                .isNetworkAvailable(getActivity())) {
                            this.playItem(position - 1);
                        }
                    } else {
                        Toast.makeText(getActivity(), "无法连接到网络", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.debug("命令词解析异常");
            LogUtils.logException(e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            if (getSearchActivity() != null && getSearchActivity().issueResults != null && getSearchActivity().issueResults.size() > 0) {
                BroadcastPhrases.speak("已为您找到歌曲，想听第几个");
            }
            LogUtils.debug("进入语音");
        }
    }

    /**
     * Plays the first result whose title contains the spoken text. If no title matches, it opens a
     * new SearchActivity with that text.
     */
    public void handleBlurredSearch(String mOrderContent) {
        if (getSearchActivity() == null || getSearchActivity().issueResults == null) return;
        LogUtils.debug("BlurredSearchCallBack mOrderContent "
                + mOrderContent);

        // Quick check against the whole list's string form first; if the text is found there but
        // in no title, a new search starts.
        boolean search = getSearchActivity().issueResults.toString().contains(mOrderContent);

        LogUtils.debug("BlurredSearchCallBack contains " + search);

        if (search) {
            // The loop stops at the first title that contains the text, so earlier rows win over
            // later ones.
            for (int i = 0; i < getSearchActivity().issueResults.size(); i++) {
                if (getSearchActivity().issueResults.get(i) != null && StringUtil.isNotEmpty(getSearchActivity().issueResults.get(i).title)) {

                    if (StringUtil.isNotEmpty(mOrderContent)
                            && (getSearchActivity().issueResults.get(i).title.contains(mOrderContent) || mOrderContent
                            .equals(getSearchActivity().issueResults.get(i).title))) {
                        LogUtils.debug("BlurredSearchCallBack i "
                                + i);
                        this.selectItem(i);
                        return;
                    }
                }
            }
        }
        // No match in the titles opens a new search with the spoken text passed as
        // "MusicName".
        if (StringUtil.isNotEmpty(mOrderContent)) {

            Intent intent = new Intent(getActivity(),
                    SearchActivity.class);
            intent.putExtra("MusicName", mOrderContent);
            getActivity().startActivity(intent);
        }
    }


    /**
     * Plays the row at index i through the same checks as a tap.
     */
    public void selectItem(int i) {
        playItem(i);
    }

    /**
     * 加载分页数据
     */
    public void loadSearchPage(final String keywords, final int page) {

        // The page parameter shadows the field, so the request uses the value passed in even if
        // the field changes while the thread runs.
        new Thread(new Runnable() {

            @Override
            public void run() {
                LogUtils.debug("iii开始请求");
                String pageNum = String.valueOf(page);
                String keyword = keywords;
                // The type and page size are fixed strings passed straight to searchAudios, so
                // each page holds at most ten rows if the service honours the size.
                String type = "1";
                String pageSize = "10";
                boolean networlConected = NetworkUtil.isNetworkAvailable(getActivity());
                LogUtils.debug("iii进入之前---page--" + pageNum + "---keywords---" + keyword + "---types---" + type + "---networlConected---" + networlConected);
                //网络请求可用
                if (networlConected) {
                    //SearchActivity没有被销毁
                    if (getSearchActivity() != null) {
                        List<AudioBean> audioBeans = KaolaRequest.searchAudios(BaseApplication.getAppContext(), keyword, type, pageNum, pageSize);
                        //加载布局没有被销毁
                        if (emptyLayout != null && listView != null) {
                            if (audioBeans != null && audioBeans.size() > 0) {
                                //电台请求成功
                                LogUtils.debug("iii电台请求成功");
                                //刷新
                                if (page == 1) {
                                    LogUtils.debug("iii刷新");
                                    if (getSearchActivity() != null) {
                                        if (getSearchActivity().issueResults != null) {
                                            getSearchActivity().issueResults.clear();
                                            getSearchActivity().issueResults.addAll(audioBeans);
                                        }
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                                //加载
                                else {
                                    LogUtils.debug("iii加载");
                                    if (getSearchActivity() != null && getSearchActivity().issueResults != null) {
                                        getSearchActivity().issueResults.addAll(audioBeans);
                                    }
                                    handler.sendEmptyMessage(2);
                                }
                            } else {
                                // A null or empty result shows the empty view (code 3) for page 1,
                                // and for later pages sends code 4, which undoes the page
                                // increment.
                                if (page == 1) {
                                    handler.sendEmptyMessage(3);
                                } else {
                                    //没有更多数据了
                                    handler.sendEmptyMessage(4);
                                }
                            }
                            LogUtils.debug("电台请求失败");
                        }
                        if (getSearchActivity() != null && getSearchActivity().issueResults != null) {
                            // Posts a ReflashBean carrying 4 and the current total size of the
                            // shared list after every request that reached searchAudios.
                            EventBus.getDefault().post(new ReflashBean(4, getSearchActivity().issueResults.size()));
                        }
                    }
                } else {
                    // The handler has no case for -1; it only clears pageLoading.
                    handler.sendEmptyMessage(-1);
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        LogUtils.debug("onResume   PaogramFragment---");
        if (getSearchActivity() != null) {
            // Each resume requests the first page again with the activity's current keyword.
            page = 1;
            loadSearchPage(getSearchActivity().keyword, page);
        }
        super.onResume();
    }

    /**
     * Type 0 moves back one screen; any other value moves forward and requests the next page.
     */
    public void turnPage(int type) {
        Log.d("LOG", "下一页");
        int lastVisiblePosition = listView.getLastVisiblePosition();
        int firstVisiblePosition = listView.getFirstVisiblePosition();

        LogUtils.debug("lastVisiblePosition  " + lastVisiblePosition + "  firstVisiblePosition " + firstVisiblePosition);

        if (type == 0) {
            LogUtils.debug("上一页 direction==0");
            // The screen span is the visible row count minus one. For example, rows 10 to 14 give
            // a span of 4, so the selection moves to 6; with first row 3 it would go to 0.
            int i = lastVisiblePosition - firstVisiblePosition;
            if (firstVisiblePosition > i) {
                listView.setSelection((firstVisiblePosition - i));
            } else {
                listView.setSelection(0);
            }
        } else {
            // Stops when the last visible row is already past the end of the list, so page is not
            // raised.
            if (getSearchActivity() == null || getSearchActivity().issueResults == null || lastVisiblePosition >= getSearchActivity().issueResults.size()) {
                return;
            }
            LogUtils.debug("下一页 direction==1");
            // The next page is requested while the selection jumps to the row just after the last
            // visible one.
            page++;

            loadSearchPage(getSearchActivity().keyword, page);

            listView.setSelection(++lastVisiblePosition);
            listView.smoothScrollBy(1, 1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 获取SearchActivity
     */
    public SearchActivity getSearchActivity() {
        // Returns null when the fragment is detached, the activity is finishing, or the host is
        // not a SearchActivity, which is why callers check the result each time.
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && activity instanceof SearchActivity) {
            return (SearchActivity) activity;
        }
        return null;
    }
}
