/*
 * Lets the user pick interests in two grids, broadcast categories and music genres. On open, a
 * worker thread reads the saved comma-separated ids under "slect_brocast" and "slect_music". It
 * maps each id through CategoryUtil.findCategory to a grid position and sends the positions to the
 * handler, which builds both adapters with those cells preselected. Confirm needs at least three
 * cells selected across both grids. It then saves each grid's ids back under the same keys and
 * uploads them on a worker thread when a network is available. Finally it either opens
 * BrocastAnimationActivity or simply finishes, depending on the "isMycenterInterest" extra.
 */
package cn.com.jallatec.xiaoka.music.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.CategoryGridAdapter;
import cn.com.jallatec.xiaoka.adapter.GenreGridAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.music.domain.CategoryInfo;
import cn.com.jallatec.xiaoka.music.utils.CategoryUtil;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.music.view.BrocastAnimationActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.SpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class InterestActivity extends BaseActivity{
    GridView brocastGrid;
    CategoryGridAdapter brocastAdapter;
    GridView musicGrid;
    GenreGridAdapter musicAdapter;
    TextView confirmText;
    TextView cancelText;

    View titleView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_interest);
        initViews();
        initTopBar();
        // initViews must run before initTopBar and before the handler messages, since both use the
        // views it looks up.
        initBaseData();
        BroadcastPhrases.speak(BroadcastPhrases
                .randomPhrase(4609));
    }

    /**
     * Sums selected cells over both grids. It returns 0 until the handler has built both adapters,
     * so confirming early shows the minimum-selection toast.
     */
    private int countSelected(){
        int selectedCount = 0;
        if (brocastAdapter == null || musicAdapter == null) {
            return selectedCount;
        }
        Vector<Boolean> brocastSelected =  brocastAdapter.selected;
        for(int i = 0;i <brocastSelected.size();i ++){
            if(brocastSelected.get(i)) {
                selectedCount++;
            }
        }

        Vector<Boolean> musicSelected =  musicAdapter.selected;
        for(int i = 0;i <musicSelected.size();i ++){
            if(musicSelected.get(i)) {
                selectedCount++;
            }
        }

        return selectedCount;
    }

    private void initBaseData(){
        new Thread() {
            @Override
            public void run() {
                super.run();

                if (LoginUtil.isLoggedIn()) {
                }
                List<String> broList = null;
                List<String> musicTypeList = new ArrayList<String>();
                List<Integer> positionBrocast = new ArrayList<Integer>();
                List<Integer> positionMusic = new ArrayList<Integer>();

                String savedMusicIds = SpHelper.getString2(getApplicationContext(), "sp", "slect_music");
                String savedIds = SpHelper.getString2(getApplicationContext(), "sp", "slect_brocast");

                LogUtils.debug("Audio--msictStr---" + savedMusicIds);

                // Merges the two saved strings into one list of ids. Both non-empty gives
                // broadcast ids, then music ids. Broadcast ids with an empty music string stay as
                // they are. An empty broadcast string with music ids uses the music ids alone.
                // Both empty gives null, which leads to message 4.
                if (!"".equals(savedMusicIds) && savedMusicIds != null && savedIds != null && !"".equals(savedIds)) {
                    savedIds = savedIds +","+ savedMusicIds;
                }else if (savedIds == null || "".equals(savedIds) || !"".equals(savedMusicIds) && musicTypeList != null) {
                    if (savedMusicIds != null && !"".equals(savedMusicIds) && (savedIds.equals("") || savedIds == null)) {
                        savedIds = savedMusicIds;
                    } else {
                        savedIds = null;
                    }
                }

                LogUtils.debug("Audio--str--"+savedIds);

                if(savedIds!=null&&!savedIds.equals("")) {
                    // Example: "3,7" becomes two ids, "3" and "7".
                    String[] strArray = savedIds.split(",");
                    broList = new ArrayList<String>();
                    for (int i = 0; i < strArray.length; i++) {
                        broList.add(strArray[i]);
                        LogUtils.debug("Audio--broList-" + broList);
                    }
                }

                if ( broList !=null && broList.size() > 0) {
                    for (int i = 0; i < broList.size(); i++) {
                        CategoryInfo info = CategoryUtil.findCategory(broList.get(i));
                        LogUtils.debug("Audio---positionByCatId--" + info.categroyId +"--categroyFrom--" + info.categoryFrom
                        + "--postion--" + info.position);

                        // categoryFrom "0" places the id in the broadcast grid and "1" in the
                        // music grid. Position -1 means the id has no cell and is skipped.
                        if ("0".equals(info.categoryFrom) && info.position != -1) {
                            positionBrocast.add(info.position);
                            LogUtils.debug("Audio--brocast--" + positionBrocast);
                        }else if(( "1".equals(info.categoryFrom)) && info.position != -1) {
                            positionMusic.add(info.position);
                            LogUtils.debug("Audio--music--" + positionMusic );
                        }
                    }
                    // Both messages are sent even when one position list is empty, so both
                    // adapters always get built.
                    handler.sendMessage(handler.obtainMessage(1,positionBrocast));
                    handler.sendMessage(handler.obtainMessage(2,positionMusic));
                }else {
                    // Nothing was saved, so message 4 builds both grids with no preselection.
                    handler.sendEmptyMessage(4);
                }

            }
        }.start();
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages: 1 builds the broadcast grid, 2 builds the music grid, 4 builds both empty,
            // and 0 shows the minimum-selection toast.
            switch (msg.what) {
                case 1:
                    List<Integer> positionBrocast = (List<Integer>) msg.obj;
                    // Each adapter's public selected vector is what countSelected and the save
                    // methods later read.
                    brocastAdapter = new CategoryGridAdapter(getApplicationContext(),true,positionBrocast);
                    brocastGrid.setAdapter(brocastAdapter);
                    break;
                case 2:
                    List<Integer> positionMusic = (List<Integer>) msg.obj;
                    musicAdapter = new GenreGridAdapter(getApplicationContext(), true,positionMusic);
                    musicGrid.setAdapter(musicAdapter);
                    break;
                case 4:
                    musicAdapter = new GenreGridAdapter(getApplicationContext(), true,null);
                    musicGrid.setAdapter(musicAdapter);

                    brocastAdapter = new CategoryGridAdapter(getApplicationContext(),true,null);
                    brocastGrid.setAdapter(brocastAdapter);
                    break;
                case 0:
                    Toast.makeText(getApplicationContext(),"最少选择3个兴趣",Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Collects the indexes of selected cells, maps each through getBroadcastIdArray, and joins
     * them with commas and no trailing comma. Example: cells 0 and 2 give "id[0],id[2]". No
     * selection stores an empty string.
     */
    private void saveBroadcastSelection(){
        Vector<Boolean> items =  brocastAdapter.selected;
        List<Integer> selectedIndexes = new ArrayList<Integer>();
        StringBuffer sb = new StringBuffer();
        for(int i = 0;i <items.size();i ++){
            if(items.get(i)) {
                selectedIndexes.add(i);
            }
        }

        for(int i =0; i<selectedIndexes.size(); i++) {
            int value = selectedIndexes.get(i);
            LogUtils.debug("i111---" +value);
                    if(i == selectedIndexes.size()-1) {
                        sb.append(CategoryUtil.getBroadcastIdArray()[value]+"");
                    }else {
                        sb.append(CategoryUtil.getBroadcastIdArray()[value] + ",");
                    }

        }
        SpHelper.putString(getApplicationContext(),"sp","slect_brocast",sb.toString());

    }


    /**
     * Same as saveBroadcastSelection, but for the music grid and getMusicIdArray().
     */
    private void saveMusicSelection(){
        Vector<Boolean> items =  musicAdapter.selected;
        List<Integer> selectedIndexes = new ArrayList<Integer>();
        StringBuffer sb = new StringBuffer();

        LogUtils.debug("mImage_bs1---" + items.size());

        for(int i = 0;i <items.size();i ++){
            if(items.get(i)) {
                selectedIndexes.add(i);
            }
        }

        for(int i =0; i<selectedIndexes.size(); i++) {
            int value = selectedIndexes.get(i);
            LogUtils.debug("i111---" +value);
            if(i == selectedIndexes.size()-1) {
                sb.append(CategoryUtil.getMusicIdArray()[value]+"");
            }else {
                sb.append(CategoryUtil.getMusicIdArray()[value] + ",");
            }


        }
        // Stored under the key initBaseData reads back on the next open.
        SpHelper.putString(getApplicationContext(),"sp","slect_music",sb.toString());


    }

    private void initTopBar() {
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = countSelected();
                final int isMycenterInterest = getIntent().getIntExtra("isMycenterInterest",0);
                LogUtils.debug("isMycenterInterest="+isMycenterInterest);
                // Example: two broadcast cells plus one music cell make 3, which passes. Anything
                // less sends message 0 and returns without saving.
                if (count >= 3) {
                    saveBroadcastSelection();
                    saveMusicSelection();
                } else {
                    handler.sendEmptyMessage(0);
                    return;
                }

                // With the extra equal to 1, the activity finishes at once and the upload runs
                // with no loading view. Otherwise the loading view stays until the upload thread
                // ends, then BrocastAnimationActivity opens.
                if (isMycenterInterest != 1) {
                    showLoading();
                }
                new Thread() {
                    @Override
                    public void run() {
                        // Without a network the upload is skipped, but the navigation below still
                        // happens.
                        if (NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
                            ServerReqMusic.uploadInterests();
                        }
                        if (isMycenterInterest!=1) {
                            // Hiding the loading view and starting the activity are UI work, so
                            // they are moved off the upload thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    startActivity(new Intent(InterestActivity.this,BrocastAnimationActivity.class));
                                    finish();
                                }
                            });
                        }
                    }
                }.start();
                if (isMycenterInterest == 1) {
                    InterestActivity.this.finish();
                }
            }
        });
    }

    private void initViews() {
        // The title bar is inflated and handed to setTopTitle. The grids and the two text buttons
        // come from the fm_interest layout set in onCreate.
        titleView = View.inflate(this, R.layout.basetoptitle,null);
        setTopTitle(titleView);
        brocastGrid = (GridView)findViewById(R.id.gridview);
        musicGrid = (GridView)findViewById(R.id.gridview1);
        confirmText = (TextView)findViewById(R.id.tv_en);
        cancelText = (TextView)findViewById(R.id.tv_cancel);
    }
}
