/*
 * Shows the user's favourited audio items in a single-choice list and, when one is picked and the
 * done button pressed, requests fine location permission and opens EggsPlaceChooseActivity with
 * that item. loadFavourites checks network and login, then a background thread pulls pages from
 * ServerReqMusic into collectList and posts message 1 to the handler, which shows either the list
 * or the empty layout on the main thread. If the user is not logged in, the login screen is opened
 * and waitingLogin lets onWindowFocusChanged retry later. onRefresh resets paging and the list
 * before reloading. collectList, nextPage and selectedAudio are shared across the thread, the
 * handler and the listeners.
 */
package cn.com.jallatec.xiaoka.map.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.utils.PhoneNumberUtils;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.map.adapter.CollectionAdapter;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.m800.sdk.M800SDK;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionActivity extends BaseActivity {

    private ListView listView;
    /**
     * Accumulates every fetched page; the loader thread fills it, and the handler, the adapter and
     * the click listeners read it, so adapter positions index into it.
     */
    private List<AudioBean> collectList;
    private RelativeLayout emptyLayout;
    private CollectionAdapter adapter;
    /**
     * Stays null until a row is tapped; the done button branches on it.
     */
    private AudioBean selectedAudio;
    private ImageButton backButton;
    private TextView titleView, doneButton;

    /**
     * One-based page index for the next request, incremented after each request; pages of 10, 10
     * and 3 items leave it at 4 until onRefresh resets it to 1.
     */
    private int nextPage = 1;
    private int pageSize = 10;
    private boolean firstLoad = true;
    /**
     * Set when the login screen is launched so that a later focus gain can retry the fetch.
     */
    private boolean waitingLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initBaseData();
    }

    private void initViews() {
        setContentView(R.layout.activity_my_collection);
        listView = (ListView) findViewById(R.id.lv_my_collection);
        emptyLayout = (RelativeLayout) findViewById(R.id.layout_no_data);

        // The title bar comes from a separate layout handed to setTopTitle; the view with id
        // delete is relabelled and used as the done button.
        View customView = View.inflate(MyCollectionActivity.this, R.layout.title_music_history, null);
        backButton = (ImageButton) customView.findViewById(R.id.img_back);
        titleView = (TextView) customView.findViewById(R.id.title);
        doneButton = (TextView) customView.findViewById(R.id.delete);
        titleView.setText("我的收藏");
        doneButton.setText("完成");
        setTopTitle(customView);
        backButton.setOnClickListener(backClickListener);

        doneButton.setOnClickListener(doneClickListener);
    }


    private void initBaseData() {
        setCheckNetStatus(true);
        collectList = new ArrayList<AudioBean>();
        adapter = new CollectionAdapter(getApplicationContext());
        // Single choice mode keeps at most one row checked, matching the single selectedAudio.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first fetch waits for window focus and runs only once. A fetch that had to wait for
        // a login runs when focus returns logged in. Later reloads come through onRefresh.
        if (firstLoad) {
            loadFavourites();
            firstLoad = false;
        } else if (hasFocus && waitingLogin && LoginUtil.checkLogin(getApplicationContext())) {
            waitingLogin = false;
            loadFavourites();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Paging and the list are reset first; otherwise the reload would append pages after the
        // old items and duplicate them.
        nextPage = 1;
        collectList.clear();
        adapter.notifyDataSetChanged();
        loadFavourites();
    }

    private void loadFavourites() {
        // The indicator is hidden by the handler for messages 1 and -1, or directly in the
        // not-logged-in branch.
        showLoading();
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            if (LoginUtil.checkLogin(getApplicationContext())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Keep fetching pages until a page comes back shorter than 10 items
                        boolean morePages = true;
                        while (morePages) {
                            // Each request sends the trailing number taken from the SDK username
                            // together with the current page and page size.
                            List<AudioBean> list = ServerReqMusic.getCollect(PhoneNumberUtils.extractTrailingNumber(M800SDK.getInstance().getUsername()), nextPage, pageSize);
                            nextPage++;
                            collectList.addAll(list);
                            if (list.size() < 10) {
                                morePages = false;
                            }
                        }
                        LogUtils.debug("已登录 收藏 list.size=" + collectList.size());
                        // The view updates are posted to the handler so they run on the main
                        // thread rather than on this worker thread.
                        handler.sendEmptyMessage(1);
                    }
                }).start();
            } else {
                hideLoading();
                waitingLogin = true;
                // waitingLogin is set before the login screen starts so that returning focus
                // triggers the retry.
                startActivity(new Intent(getApplicationContext(), MLoginActivity.class));
            }
        } else {
            // No case matches -1 in the switch, so the handler only hides the loading indicator.
            handler.sendEmptyMessage(-1);
        }
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();

        }
    };
    private View.OnClickListener doneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LogUtils.debug("埋蛋");
            if (selectedAudio != null) {
                LogUtils.debug("egg" + "MyCollectionActivity==" + String.valueOf(selectedAudio));
                MyCollectionActivity.this.requestPermission(new PermissionCheck(Manifest.permission.ACCESS_FINE_LOCATION, new ResultCallback() {
                    @Override
                    public void onResult(String permission) {
                        // The intent carries the selected bean as a Serializable under the key
                        // "audiobean".
                        Intent intent = new Intent(getApplicationContext(), EggsPlaceChooseActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle bundle = new Bundle();

                        bundle.putSerializable("audiobean", selectedAudio);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }));
                // finish is called straight after the permission request, not from inside the
                // callback.
                finish();
            } else {
                // With nothing selected, a toast asks the user to choose when items exist; with an
                // empty list, a different toast is shown and the screen closes.
                if (collectList.size() > 0) {
                    Toast.makeText(getApplicationContext(), "请选择一个音频", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "您还没有收藏过音频", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter highlight and selectedAudio are updated from the same position so they
            // stay in step.
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
            selectedAudio = collectList.get(position);
            LogUtils.debug("eggmTargetAudioBean===========" + String.valueOf(selectedAudio) + "--" + position);
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Message 1 shows the list when items were fetched, otherwise the empty
                    // layout.
                    if (collectList != null && collectList.size() > 0) {
                        LogUtils.debug("mList.size----" + collectList.size());
                        emptyLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        adapter.setData(collectList);
                        adapter.notifyDataSetChanged();
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    break;
            }
            // This runs for every message, including -1, so each path that showed the loading
            // indicator also clears it.
            hideLoading();
            LogUtils.debug("searchNexPage----" + nextPage);

        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
