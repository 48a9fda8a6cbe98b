/*
 * Runs a search screen that queries two music sources at once for one keyword and shows the
 * combined hits in a three-tab pager of music, album and program fragments. searchKeywords clears
 * the result lists, bumps a generation number and starts two worker threads. Each worker posts its
 * completion count to messageHandler, and the second count from the current generation swaps in
 * either the result view or the no-result view. The search page lists local history from a SQLite
 * table, newest first, along with hot keyword tags. Tapping either, the keyboard action, or launch
 * extras all lead into searchKeywords, while voice commands registered in onResume and cleared in
 * onPause go to the current tab or to the history list.
 */
package cn.com.jallatec.xiaoka.music.view;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.SearchHistoryAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.domain.CategoryType;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrder;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextChecker;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.music.constant.KaolaConstant;
import cn.com.jallatec.xiaoka.music.db.DBMusicSQLiteHelper;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.utils.SearchHotkeywordsUtil;
import cn.com.jallatec.xiaoka.music.utils.KaolaRequest;
import cn.com.jallatec.xiaoka.music.utils.KuwoRequest;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.music.view.searchfragment.MusicFragment;
import cn.com.jallatec.xiaoka.music.view.searchfragment.ProgramFragment;
import cn.com.jallatec.xiaoka.music.view.searchfragment.ZjFragment;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.MyListView;
import cn.com.jallatec.xiaoka.view.roundview.FlowViewGroup;
import cn.com.jallatec.xiaoka.view.roundview.RoundTextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 搜索页面
 */
public class SearchActivity extends BaseActivity implements
        TabLayout.OnTabSelectedListener, View.OnClickListener {

    TextView selectedTag;
    /**
     * Tab titles in the same order as the fragments list: index 0 music, 1 album, 2 program. The
     * pager adapter's page count comes from this list.
     */
    List<String> tabTitles;
    TabLayout tabLayout;


    /**
     * Static, so every instance of the activity shares it. It is true only while resultView is in
     * the container, and the voice callbacks use it to choose between dispatching to a tab and
     * handling history or a new search.
     */
    public static boolean resultShowing = false;
    ZjFragment albumFragment;
    ProgramFragment programFragment;
    MusicFragment musicFragment;


    // 数据
    public String searchText;
    /**
     * Replaced by a fresh helper on every history read or write.
     */
    DBMusicSQLiteHelper dbHelper;
    // 歌手名;
    private String artistName;
    // 音乐名
    private String musicName;

    // 页面标识
    private String playTag;

    public EditText searchEdit;

    /**
     * One of three content views that showSearchView swaps into resultContainer: searchView holds
     * history and hot tags, resultView holds the tabs and pager, noResultView is the empty state.
     */
    public View searchView;

    public View resultView;
    public View noResultView;
    public ViewPager viewPager;

    public FrameLayout resultContainer;
    public ImageView clearButton;
    private RelativeLayout contentLayout;
    /**
     * 分页加载
     */
    public final int pageSize = 10;

    int searchState = -1;
    private SearchHistoryAdapter historyAdapter = null;
    /**
     * 0 while the search page shows; 1 once a search has finished, with or without hits. onKeyDown
     * reads it so Back first returns to the search page and only finishes the activity from there.
     */
    private int viewState = 0;

    int requestCount = 2;
    /**
     * Passed as the page argument to both Kaola searches.
     */
    public String pageNum = "1";
    /**
     * Keyword of the latest search; showResults hands it to each fragment.
     */
    public String keyword = "";
    /**
     * 搜索历史列表
     */
    private List<String> searchHistory = new ArrayList<String>();
    private List<String> hotKeywords;
    private MyListView historyListView;
    private FlowViewGroup tagFlowLayout;
    private LinearLayout historyLayout;
    // 清除所有搜索历史
    private LinearLayout clearHistoryButton;
    private LayoutInflater inflater;
    /**
     * The Kaola worker reassigns albums and issueResults to the lists it gets back rather than
     * filling them in place.
     */
    public List<AudioBean> albums = new ArrayList<AudioBean>();
    public List<AudioBean> issueResults = new ArrayList<AudioBean>();
    public List<AudioBean> kuwoResults = new ArrayList<AudioBean>();
    private CategoryType categoryResult;
    private ArrayList<Fragment> fragments;
    /**
     * Number of workers of the current search that have finished; reset to 0 with each new search.
     */
    int completedRequests = 0;
    /**
     * Bumped for every new search so that workers of an older search are ignored. Being volatile,
     * worker threads see the new value without taking the lock.
     */
    volatile int searchGeneration = 0;
    /**
     * queryHandlers maps order keys to TextChecker objects for setListener; commandHandlers maps
     * keys to TextHandler objects for addReplyCallbacks.
     */
    Map queryHandlers = new HashMap();
    Map commandHandlers = new HashMap();
    // both search threads add to it
    private List<AudioBean> allResults = java.util.Collections.synchronizedList(new ArrayList<AudioBean>());

    /**
     * Counts one finished search in; the two search threads finish at any time, so one at a time.
     * Only a search of the current generation counts; an older one gets 0, which is ignored.
     */
    private synchronized int countRequestIn(int generation) {
        return generation == searchGeneration ? ++completedRequests : 0;
    }
    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and every case below runs on the UI thread. Worker threads post their completion
     * count as the message code.
     */
    private Handler messageHandler = new Handler() {


        public void handleMessage(Message msg) {


            LogUtils.debug("iiiiiHandler" + msg.what);


            switch (msg.what) {

                // Reached when countRequestIn returns 2, meaning both workers of the current
                // search have counted in. A 1 (first worker done) or 0 (stale search) matches no
                // case and is dropped. Example: Kuwo finishes first and posts 1, then Kaola posts
                // 2 and lands here.
                case 2:

                    //总数据
                    LogUtils.debug("allList---" + allResults.size());
                    // allResults holds hits from both sources, so results show if either source
                    // found anything.
                    if (allResults.size() > 0) {

                        //把3个fragment内容加入

                        hideLoading();
                        showResults();
                    } else {//没有搜索到数据
                        LogUtils.debug("iii都没有数据，无结果页面");
                        hideLoading();
                        // Lets Back from the no-result view return to the search page.
                        viewState = 1;
                        showSearchView(noResultView);
                    }
                    break;
                // Posted by the Kaola worker for blank text.
                case 9:
                    hideLoading();
                    //搜索关键字
                    Toast.makeText(getApplicationContext(),
                            "请输入关键字查询", Toast.LENGTH_SHORT).show();
                    break;
                // Posted once by refreshAllTags after hotKeywords is loaded.
                case 10:

                    //展示热门关键字
                    addHotKeywordTags();
                    break;
                case 11:
                    //搜索页面
                    showSearchView(searchView);
                    searchState = 0;
                    resultShowing = false;
                    break;
                // Posted by the Kaola worker just before its network requests.
                case 12:
                    //展示加载中
                    showLoading();
                    break;
                // Posted by the Kaola worker when no network is available, in place of a
                // completion count.
                case 13:
                    Toast.makeText(getApplicationContext(),
                            "无法连接到网络", Toast.LENGTH_LONG).show();
                    hideLoading();
                    break;
            }

        }


    };


    /**
     * Handlers are registered on every resume and onPause clears them, so only the foreground
     * activity receives voice commands. setSearchHistory rereads the table so keywords saved
     * during a search appear on return.
     */
    @Override
    public void onResume() {
        LogUtils.debug("Search Activity onResume");
        setSearchHistory();
        commandHandlers.put(IflytekOrder.THE_ONE, new VoiceOrderCallback());
        commandHandlers.put(IflytekOrder.GO_BACK_SEND, new OpenHomeCallback());
        commandHandlers.put(IflytekOrder.MUISC_RADOM_SCENES, new PlayNextCallback());
        commandHandlers.put(IflytekOrder.NEXT_PAGE_SEND, new PageSelectCallback());
        commandHandlers.put(IflytekOrder.PAST_PAGE_SEND, new PageDeselectCallback());
        commandHandlers.put(IflytekOrder.BACK_SEND, new FinishCallback());
        // The numeric keys 10010 and 10011 map to scrolling the current tab to its top and to its
        // bottom.
        commandHandlers.put(10010, new SearchActivity.PageRefreshCallback());
        commandHandlers.put(10011, new SearchActivity.PageLoadMoreCallback());
        IflytekOrderHandler
                .getInstance().addReplyCallbacks(commandHandlers);


        // A single checker for blurred search keys, registered through setListener rather than
        // with the reply callbacks.
        queryHandlers.put(IflytekOrder.BLURRED_SEARCH_KEYS, new VoiceSearchInterceptor());
        IflytekOrderHandler
                .getInstance().setListener(queryHandlers);


        super.onResume();
    }

    // 处理语音指令回调
    private void handleVoiceOrder(String content) {
        try {


            LogUtils.debug("[语音指令]音乐 " + content);

            LogUtils.debug("[语音指令]mOrderContent " + content);
            if (StringUtil.isNotEmpty(content)) {
                LogUtils.debug("[语音指令] mOrderContent " + content);
                Gson gson = new Gson();

                ListNumberBean organizedVoiceCommand = gson.fromJson(content, ListNumberBean.class);
                String number = organizedVoiceCommand.getSemantic().getSlots().getParam().getNumber();
                int spokenIndex = NumberParser.parseNumber(number);

                // parseNumber returns -1 when no usable number was spoken; nothing happens then.
                if (spokenIndex != -1) {
                    LogUtils.debug("[语音指令] number1 " + spokenIndex);
                    int listPos = historyListView.getFirstVisiblePosition();
                    LogUtils.debug("[语音指令] firstVisiblePosition " + listPos);
                    int currentPos = listPos + spokenIndex;
                    LogUtils.debug("[语音指令] position " + currentPos);

                    //检查网络状态
                    if (NetworkUtil.isNetworkAvailable(this)) {
                        LogUtils.debug("[语音指令] if");
                        // Turns the 1-based spoken position into a 0-based list index.
                        String keyword = searchHistory.get(currentPos - 1);
                        searchEdit.setText(keyword);
                        searchKeywords(keyword);

                    } else {
                        LogUtils.debug("[语音指令] else");
                        Toast.makeText(SearchActivity.this,
                                "无法连接到网络", Toast.LENGTH_LONG).show();
                    }

                }
            }
        } catch (Exception e) {
            LogUtils.error("命令词解析异常");
        }
    }


    // 随机播放下一首
    private void playRandomNext() {
        // Does nothing when no play service exists. Example: a play list of 5 gives a random index
        // from 0 to 4, which is handed to PlayController.
        if (PlayServiceHelper.getAudioPlayService() != null) {
            int size = PlayServiceHelper.getAudioPlayService().getPlayListSize();
            // Returns 0 to size-1, or -1 when the play list is empty, because nextInt throws on 0.
            int mRandomROM = size > 0 ? new Random().nextInt(size) : -1;
            LogUtils.debug("[PlayBrocastActivity.playNext] this.pos=" + PlayServiceHelper.getAudioPlayService().getPlayPosition() + ", prepare.pos=" + mRandomROM);
            // An empty play list shows the loading indicator instead of playing.
            if (mRandomROM == -1) {
                LogUtils.debug("没有下一首了,显示加载进度条");
                showLoading();
            } else {
                PlayController.getInstance().playNext(mRandomROM);
            }
        }

    }


    /**
     * Rereads the table into searchHistory, which handleVoiceOrder indexes into, and into the
     * adapter. An empty result leaves historyLayout's visibility as it was; hiding happens in
     * clearSearchHistory.
     */
    public void setSearchHistory() {
        // 获取搜索关键词
        LogUtils.debug("[SearchActivity.setSearchHistory]");
        searchHistory = queryHistoryKeywords();
        if (searchHistory != null && searchHistory.size() > 0) {
            historyLayout.setVisibility(View.VISIBLE);
            historyAdapter.setHistory(searchHistory);

            LogUtils.debug("his_data=" + searchHistory);
        } else {
            LogUtils.debug("his_data=" + searchHistory);
        }

    }

    /**
     * Reads the launch extras, builds the title bar and the three content views, wires the history
     * list, then starts a search when an extra names a keyword.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the three content views and the history list must exist before
        // initRootLayout and refreshAllTags use them, and the fragments must exist before any search
        // reaches showResults.
        super.onCreate(savedInstanceState);

        // When both extras are present, MusicName wins; see the check below.
        artistName = getIntent().getStringExtra("artist");

        musicName = getIntent().getStringExtra("MusicName");

        LogUtils.debug("SearchActivity.onCreate mArtistName=" + artistName + ", mMusicName=" + musicName);
        playTag = getIntent().getStringExtra("PlayTag");
        setContentView(R.layout.activity_search);
        View titleBar = View.inflate(getApplicationContext(), R.layout.search_title, null);
        setTopTitle(titleBar);
        showSpeechInput();
        // 设置搜索后删除栏目
        clearButton = (ImageView) titleBar.findViewById(R.id.clear);
        TextView cancelButton = (TextView) titleBar.findViewById(R.id.tab_bar_cancel_tv);

          /*
         * 取消按钮
		 */
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchActivity.this.finish();

            }
        });

        //搜索框
        searchEdit = (EditText) findViewById(R.id.et_search1);
        // 清楚按钮
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the search page and rereads history so it is current.
                searchEdit.setText(""); //清除EditText的内容
                showSearchView(searchView);
                searchState = 0;
                resultShowing = false;
                setSearchHistory();
            }
        });


        resultContainer = (FrameLayout) findViewById(R.id.fl_search_result);

        resultView = View.inflate(this, R.layout.search_result_view, null);
        searchView = View.inflate(this, R.layout.search_layout, null);
        noResultView = View.inflate(this, R.layout.nosearch, null);

        contentLayout = (RelativeLayout) searchView.findViewById(R.id.search_content);
        historyLayout = (LinearLayout) searchView.findViewById(R.id.search_history_ll);
        historyListView = (MyListView) searchView.findViewById(R.id.search_history_lv);
        historyAdapter = new SearchHistoryAdapter(getApplicationContext(), historyLayout);
        historyListView.setAdapter(historyAdapter);
        // The footer with the clear-all button is added after the rows, so it always follows the
        // history entries.
        View footView = View.inflate(this, R.layout.footclear, null);
        clearHistoryButton = (LinearLayout) footView.findViewById(R.id.clear_history_btn);
        historyListView.addFooterView(footView);
        contentLayout.setOnClickListener(this);


        // Must come after the three views are inflated: it shows searchView and builds the pager
        // inside resultView.
        initRootLayout();
        // Needs historyListView and clearHistoryButton from above.
        refreshAllTags();
        // The edit box is filled before searching because the Kaola worker saves the edit box
        // text, not the argument, to history.
        if (musicName != null && !"".equals(musicName)) {
            searchEdit.setText(musicName);
            LogUtils.debug("SearchActivity mMusicName");
            searchKeywords(musicName);
        } else if (artistName != null && !"".equals(artistName)) {

            LogUtils.debug("SearchActivity mArtistName");
            //搜索
            searchEdit.setText(artistName);
            searchKeywords(artistName);
        }

        BroadcastPhrases.speak(BroadcastPhrases
                .randomPhrase(4613));

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        artistName = intent.getStringExtra("artist");

        musicName = intent.getStringExtra("MusicName");

        LogUtils.debug("SearchActivity.onNewIntent mArtistName=" + artistName + ", mMusicName=" + musicName);

        if (musicName != null && !"".equals(musicName)) {
            searchEdit.setText(musicName);

            searchKeywords(musicName);
            LogUtils.debug("SearchActivity onNewIntent mMusicName");
        } else if (artistName != null && !"".equals(artistName)) {

            LogUtils.debug("SearchActivity onNewIntent mArtistName");
            //搜索
            searchEdit.setText(artistName);
            searchKeywords(artistName);
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. From the search page it finishes; from the result or no-result
        // view it returns to the search page and rereads history. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {


            if (viewState == 0) {
                finish();

            } else if (viewState == 1) {
                //搜索结果页

                viewState = 0;
                showSearchView(searchView);
                resultShowing = false;
                setSearchHistory();
            }


            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    // 初始化根布局
    public void initRootLayout() {

        searchEdit.setVisibility(View.VISIBLE);
        resultContainer.setOnClickListener(this);

        showSearchView(searchView);
        resultShowing = false;
        initCategoryView();
        initViewPager();

    }

    // 初始化分类控件
    public void initCategoryView() {

        tagFlowLayout = (FlowViewGroup) searchView.findViewById(R.id.tfl_categroy_list);

    }

    //刷新所有标签
    public void refreshAllTags() {

        inflater = LayoutInflater.from(this);
        initEditorAction();
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSearchHistory();
            }
        });
        hotKeywords = SearchHotkeywordsUtil.getHotList();
        LogUtils.debug("hostList SearchHotkeywordsUtil =  " + hotKeywords);
        LogUtils.debug("hostList =    " + hotKeywords);

        messageHandler.sendEmptyMessage(10);

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Rereads the table so position follows the same newest-first order the adapter
                // was filled with.
                String text = loadHistoryKeywords().get(position);
                searchEdit.setText(text);
                LogUtils.debug("SearchActivity search_history_lv  text " + text);
                searchKeywords(text);

            }
        });

    }

    //展示热门关键字的微标签
    private void addHotKeywordTags() {


        for (int i = 0; i < hotKeywords.size(); i++) {
            RoundTextView tagTV = (RoundTextView) View.inflate(this,
                    R.layout.tag_tv, null);
            tagTV.setText(hotKeywords.get(i));
            tagTV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedTag = (RoundTextView) v;
                    searchEdit.setText(((RoundTextView) v).getText()
                            .toString());
                    searchKeywords(((RoundTextView) v).getText().toString());


                }
            });

            tagFlowLayout.addView(tagTV);
            // The params are read after addView because a view inflated with a null parent has
            // none until the parent supplies them. The cast relies on FlowViewGroup producing
            // MarginLayoutParams.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tagTV
                    .getLayoutParams();
            lp.bottomMargin = 10;
            lp.topMargin = 10;
            lp.rightMargin = 10;
            lp.leftMargin = 10;
            tagTV.setLayoutParams(lp);
        }


    }

    /**
     * 查询搜索历史
     */
    private List<String> queryHistoryKeywords() {

        // 获取搜索关键词
        dbHelper = new DBMusicSQLiteHelper(SearchActivity.this.getApplicationContext());
        List<String> data = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from search_history order by date desc", null);
        cursor.moveToFirst();
        // 遍历游标，把所有的h_name都添加到data当中，最后返回这个data。
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("h_name"));


            data.add(name);

            cursor.moveToNext();
        }
        if (data.size() == 0) {
        }

        cursor.close();
        db.close();
        return data;
    }


    /**
     * The container holds one child at a time. removeAllViews comes first because re-adding a view
     * that already has this parent would throw.
     */
    public void showSearchView(View contentView) {

        resultContainer.setVisibility(View.VISIBLE);

        resultContainer.removeAllViews();
        resultContainer.addView(contentView);

    }

    /**
     * 按搜索软键盘按钮此函数执行
     */
    private void initEditorAction() {
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                searchText = searchEdit.getText().toString();
                LogUtils.debug("SearchActivity et_search  text " + searchText);
                searchKeywords(searchText);
                return true;
            }
        });

    }


    /**
     * 查询搜索历史
     */
    private List<String> loadHistoryKeywords() {

        // 获取搜索关键词
        dbHelper = new DBMusicSQLiteHelper(SearchActivity.this.getApplicationContext());
        List<String> data = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from search_history order by date desc", null);
        cursor.moveToFirst();
        // 遍历游标，把所有的h_name都添加到data当中，最后返回这个data。
        while (!cursor.isAfterLast()) {
            String name = cursor.getString(cursor.getColumnIndex("h_name"));


            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            data.add(name);

            cursor.moveToNext();
        }

        cursor.close();
        db.close();


        return data;
    }

    /**
     * 增加历史记录
     */
    private void saveSearchHistory(final String text) {
        if (StringUtil.isEmpty(text)) {
            LogUtils.info("搜索历史不能为空");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerReqMusic.uploadSearchHistory(text);
            }
        }).start();

        dbHelper = new DBMusicSQLiteHelper(SearchActivity.this.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List his_data = loadHistoryKeywords();
        for (int i = 0; i < his_data.size(); i++) {
            if (his_data.get(i).equals(text) && his_data.size() < 10) {
                LogUtils.debug("标签数量小于10");
                db.execSQL("delete from search_history where h_name=?", new Object[]{his_data.get(i)});

            } else if (his_data.size() >= 10 && his_data.get(i).equals(text)) {
                db.execSQL("delete from search_history where h_name=?", new Object[]{his_data.get(i)});
                LogUtils.debug("有重复，标签数量大于10");
            } else if (his_data.size() >= 10 && !his_data.contains(text)) {
                // his_data is newest first, so the last index is the oldest row. This branch runs
                // for every i but always deletes that same name.
                db.execSQL("delete from search_history where h_name=?", new Object[]{his_data.get(his_data.size() - 1)});
                LogUtils.debug("无重复，标签数量大于10");
            }

        }
        // The current time in milliseconds makes this the newest row under the date-descending
        // order used by the queries.
        db.execSQL("insert into search_history values(?,?,?)", new Object[]{null, text, System.currentTimeMillis()});
        Log.i("create", "数据库表history数据插入成功");

        db.close();
    }

    // 清空搜索历史
    private void clearSearchHistory() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                ServerReqMusic.clearSearchHistory();
            }
        }.start();

        dbHelper =
                new DBMusicSQLiteHelper(SearchActivity.this.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from search_history");
        List<String> data = queryHistoryKeywords();

        if (data != null && data.size() > 0) {


            historyAdapter.notifyDataSetChanged();
        } else {
            historyLayout.setVisibility(View.GONE);
        }
        db.close();

    }


    /**
     * 搜索关键字
     */
    public List<AudioBean> searchKeywords(final String text) {
        LogUtils.debug("[SearchActivity.searchKeywords] text=" + text);

        if (StringUtil.isEmpty(text)) {
            LogUtils.info("搜索关键字不能为空");
            return null;
        }

        if (keyword != null) {
            keyword = "";
        }


        //清空数据
        LogUtils.debug("Music clear");
        kuwoResults.clear();
        issueResults.clear();
        albums.clear();
        allResults.clear();
        keyword = text;

        LogUtils.debug("SearchActivity searchKeywords " + keyword);
        // Bumping the generation and resetting the count under the same lock that countRequestIn
        // takes keeps a late worker from counting against the new search.
        synchronized (this) {
            searchGeneration++;
            completedRequests = 0;
        }
        // Each worker captures this value. Comparing it to searchGeneration drops results of a
        // search that a newer one has replaced; example: a second search moves 1 to 2, and the
        // first search's workers then get 0 from countRequestIn.
        final int generation = searchGeneration;
        requestCount = 2;


        categoryResult = new CategoryType();
        categoryResult.result = new CategoryType.Result();
        categoryResult.result.list = new ArrayList<>();
        showLoading();
        // The Kuwo worker counts in whether or not it got a list, so a null result still lets the
        // pair complete.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List listKuwo = KuwoRequest.searchMusic(text, 0, 10, false);
                if (listKuwo != null && generation == searchGeneration) {
                    LogUtils.debug("Music listKuwo.size = " + listKuwo.size());

                    allResults.addAll(listKuwo);
                    kuwoResults.addAll(listKuwo);


                }

                int completed = countRequestIn(generation);
                LogUtils.debug("iii音乐请求成功" + completed);
                // The message code is the completion count: 1, 2, or 0 for a stale search. The
                // list rides along as obj, which the handler does not read.
                messageHandler.sendMessage(messageHandler.obtainMessage(completed, listKuwo));
            }
        }).start();


        // The Kaola worker queries the album and issue types one after another, counts in on both
        // empty and non-empty outcomes, then saves the edit box text to history.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String searchText = text;
                boolean networkAvailable = NetworkUtil.isNetworkAvailable(getApplicationContext());
                if (searchText.trim().equals("") && searchText.trim() == null) {

                    messageHandler.sendEmptyMessage(9);

                } else {
                    if (networkAvailable) {

                        messageHandler.sendEmptyMessage(12);

                        albums = KaolaRequest.searchAudios(BaseApplication.getAppContext(),
                                searchText, KaolaConstant.SouceType_Interface4.Album.getType(), pageNum, "10");
                        issueResults = KaolaRequest.searchAudios(BaseApplication.getAppContext(),
                                searchText, KaolaConstant.SouceType_Interface4.Issue.getType(), pageNum, "10");
                        // With both lists empty or null it counts in without adding, so Kuwo hits
                        // alone can still fill the result view.
                        if ((albums == null || albums.size() <= 0) && (issueResults == null || issueResults.size() <= 0)) {
                            int completed = countRequestIn(generation);
                            LogUtils.debug("iii考拉请求失败no" + completed);
                            messageHandler.sendEmptyMessage(completed);
                        } else {
                            if (generation == searchGeneration) {
                                if (albums != null) {
                                    allResults.addAll(albums);
                                }
                                if (issueResults != null) {
                                    allResults.addAll(issueResults);
                                }
                            }
                            int completed = countRequestIn(generation);
                            LogUtils.debug("iii考拉请求成功yes" + completed);
                            messageHandler.sendEmptyMessage(completed);
                        }

                    } else {

                        messageHandler.sendEmptyMessage(13);
                    }
                    // Reached both online and offline. It reads the edit box, which is why callers
                    // set it before searching.
                    saveSearchHistory(searchEdit.getText().toString().trim());
                }

            }
        }).start();


        return allResults;
    }


    /**
     * Marks results as showing and resets each fragment to its first page before loading the
     * current keyword. The music fragment loads only on its first show. Then resultView is swapped
     * into the container.
     */
    public void showResults() {
        viewState = 1;
        musicFragment.searchPage = 0;
        if (musicFragment.isFirstShow) {

            musicFragment.searchMusic(keyword);
        }

        albumFragment.page = 1;
        albumFragment.loadSearchResults(keyword, 1);

        programFragment.page = 1;
        programFragment.loadSearchPage(keyword, 1);
        LogUtils.debug("SearchActivty Zlist  " + (albums != null ? albums.size() : 0));

        showSearchView(resultView);
        resultShowing = true;


        toggleKeyboard(searchEdit, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume.
        IflytekOrderHandler.getInstance().clearListener();
        IflytekOrderHandler.getInstance().clearReplyCallbacks();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // Keeps the pager in step with tab taps; the TabLayoutOnPageChangeListener added in
        // setupViewPager does the reverse.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity hides the soft keyboard if any view has focus,
        // returning whether it was hidden.
        if (getCurrentFocus() != null) {
            return ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onClick(View view) {
        // Every id goes to BaseActivity.
        switch (view.getId()) {
            default:
                super.onClick(view);//交给父类处理
        }

    }

    /**
     * Needs resultView. Fragments and titles are built before the adapter is attached, because the
     * adapter reads them.
     */
    public void initViewPager() {
        tabLayout = (TabLayout) resultView.findViewById(R.id.tl);
        viewPager = (ViewPager) resultView.findViewById(R.id.message_viewpager);
        initFragments();
        setupViewPager();

    }

    private void setupViewPager() {
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        TabLayout.TabLayoutOnPageChangeListener onTabChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);

        viewPager.addOnPageChangeListener(onTabChangeListener);
        // setOnPageChangeListener keeps its own single listener, so it runs alongside the one
        // added above.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Only the first page allows slide-right; on later pages a rightward swipe moves
                // the pager back a page.
                if (position == 0) {

                    enableSlideRight();
                } else {

                    disableSlideRight();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setOnTabSelectedListener(SearchActivity.this);
        viewPager.setCurrentItem(0);


    }

    /**
     * List order fixes the tab index that every voice callback switches on, and the titles follow
     * the same order.
     */
    public void initFragments() {

        fragments = new ArrayList<Fragment>();
        LogUtils.debug("MusicRadioActivity  --- initData");
        albumFragment = new ZjFragment();
        programFragment = new ProgramFragment();
        musicFragment = new MusicFragment();
        fragments.add(musicFragment);
        fragments.add(albumFragment);
        fragments.add(programFragment);


        tabTitles = new ArrayList<>();
        tabTitles.add("音乐");
        tabTitles.add("专辑");
        tabTitles.add("节目");

    }


    /**
     * While results show, the command goes to the current tab's fragment. Otherwise it is read as
     * a spoken history row number.
     */
    private class VoiceOrderCallback implements TextHandler {
        @Override
        public void handle(String text) {
            if (resultShowing) {
                LogUtils.debug("mOrderContent " + text + "  pager.gerCurrentItem "
                        + viewPager.getCurrentItem());
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        LogUtils.debug("switch 1");
                        musicFragment.handleVoiceOrder(text);
                        break;
                    case 1:
                        albumFragment.handleVoiceOrder(text);
                        break;
                    case 2:
                        programFragment.handleVoiceOrder(text);
                        break;
                }
            } else {
                LogUtils.debug("visibility = " + historyListView.getVisibility());
                handleVoiceOrder(text);

            }
        }
    }

    private class PlayNextCallback implements TextHandler {
        @Override
        public void handle(String text) {
            playRandomNext();
        }
    }


    /**
     * Moves the current tab forward: direction 1 scrolls the music and album lists, and the
     * program tab turns its page. It runs whichever content view is showing.
     */
    class PageSelectCallback implements TextHandler {
        @Override
        public void handle(String text) {
            LogUtils.debug("进来了  " + viewPager.getCurrentItem());
            switch (viewPager.getCurrentItem()) {

                case 0:
                    musicFragment.scrollByDirection(1);
                    break;
                case 1:
                    albumFragment.scrollByDirection(1);
                    break;
                case 2:
                    programFragment.turnPage(1);
                    break;
            }
        }
    }

    /**
     * Same dispatch as PageSelectCallback with direction 0, moving back.
     */
    class PageDeselectCallback implements TextHandler {
        @Override
        public void handle(String text) {
            LogUtils.debug("进来了  " + viewPager.getCurrentItem());
            switch (viewPager.getCurrentItem()) {
                case 0:
                    musicFragment.scrollByDirection(0);
                    break;
                case 1:
                    albumFragment.scrollByDirection(0);
                    break;
                case 2:
                    programFragment.turnPage(0);
                    break;
            }

        }
    }

    class FinishCallback implements TextHandler {
        @Override
        public void handle(String text) {
            SearchActivity.this.finish();
        }
    }

    /**
     * 返回首页回调
     */
    private class OpenHomeCallback implements TextHandler {
        @Override
        public void handle(String text) {
            startActivity(new Intent(SearchActivity.this, HomeActivity.class));
        }
    }

    /**
     * The field initializer runs at construction, before onCreate. getItem and getCount read
     * fragments and tabTitles only when called, so these lists just need to exist by the time the
     * adapter is attached.
     */
    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);

        }
    };


    /**
     * Returns true once the content is dispatched and false only when an exception was caught;
     * empty content is still reported as handled. With results showing, the current tab handles
     * the blurred search. Otherwise a new SearchActivity intent carries the content as MusicName,
     * which onCreate or onNewIntent turns into a search.
     */
    class VoiceSearchInterceptor implements TextChecker {
        @Override
        public boolean check(String content) {
            boolean result = false;
            try {
                if (resultShowing) {
                    LogUtils.debug("进来了  " + viewPager.getCurrentItem());
                    switch (viewPager.getCurrentItem()) {
                        case 0:
                            musicFragment.handleBlurredSearch(content);
                            break;
                        case 1:
                            albumFragment.onBlurredSearch(content);
                            break;
                        case 2:
                            programFragment.handleBlurredSearch(content);
                            break;
                    }
                } else {
                    if (StringUtil.isNotEmpty(content)) {
                        Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                        intent.putExtra("MusicName", content);
                        startActivity(intent);
                    }
                }
                result = true;
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            return result;
        }
    }

    /**
     * Scrolls the current tab's list to its top.
     */
    class PageRefreshCallback implements TextHandler {
        @Override
        public void handle(String text) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    musicFragment.scrollToTop();
                    break;
                case 1:
                    albumFragment.scrollToTop();
                    break;
                case 2:
                    programFragment.scrollToTop();
                    break;
            }
        }
    }

    /**
     * Scrolls the current tab's list to its bottom.
     */
    class PageLoadMoreCallback implements TextHandler {
        @Override
        public void handle(String text) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    musicFragment.scrollToBottom();
                    break;
                case 1:
                    albumFragment.scrollToBottom();
                    break;
                case 2:
                    programFragment.scrollToBottom();
                    break;
            }
        }
    }


}
