/*
 * Fetches the red packet list on a worker thread, then switches on the UI thread between the list
 * and an empty-state layout. A long press asks the adapter to show that row's menu, and the
 * adapter handles deletion from there.
 */
package cn.com.jallatec.xiaoka.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.domain.RedPacked;
import cn.com.jallatec.xiaoka.pay.adapter.RedPacketAdapter;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.ServerRequests;

import java.util.List;

public class RedPacketRecordActivity extends BaseActivity {

    private ListView listView;
    RedPacketAdapter redPacketAdapter;
    List<RedPacked> redPackets;
    RelativeLayout emptyLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initBaseData();
    }

    private void initView() {
        setContentView(R.layout.activity_red_packet_record);
        setTitle2("红包记录");

        listView = (ListView) findViewById(R.id.lv_red_packet);
        emptyLayout = (RelativeLayout) findViewById(R.id.layout_no_data);
    }

    private void initBaseData() {
        setCheckNetStatus(true);
        listView.setOnItemClickListener(itemClickListener);
        
        // 开启线程获取红包数据信息
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    redPackets = ServerRequests.getRedPacketList();
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // A null or empty result shows the empty layout and hides the list.
                            if (redPackets != null && redPackets.size() > 0) {
                                emptyLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                // The adapter is built only when rows exist, and it receives this
                                // same list object, so deletions made in the adapter change
                                // redPackets too.
                                redPacketAdapter = new RedPacketAdapter(getApplicationContext(), redPackets);
                                listView.setAdapter(redPacketAdapter);
                            } else {
                                emptyLayout.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logError("RedPacketRecordActivity红包记录", e);
                }
            }
        }).start();
        
        // Returning true consumes the long press, so no ordinary item click follows it. Rows exist
        // only after the non-empty branch has created redPacketAdapter.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.debug("[MeetMusicEggFragment.setOnItemLongClickListener.position]" + position);
                redPacketAdapter.showItemMenu(view, position);
                return true;
            }
        });
        
    }

    /**
     * Registered in initBaseData, but a tap on a row does nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             
        }
    };
}
