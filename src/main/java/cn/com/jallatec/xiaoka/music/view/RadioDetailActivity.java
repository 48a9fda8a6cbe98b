/*
 * Shows the albums of one radio category. It reads cid and title from the intent, fetches the
 * category's playlist on a background thread and parses it with Gson. The list is filled on the UI
 * thread, or an empty view is shown when nothing comes back. Tapping a row opens AlbumActivity
 * with that album's id when a network is available.
 */
package cn.com.jallatec.xiaoka.music.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.AlbumListAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.domain.PlayList;
import cn.com.jallatec.xiaoka.music.utils.KaolaRequest;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.List;

public class RadioDetailActivity extends BaseActivity {

    /**
     * Written by the loader thread and read on the UI thread by the adapter update and the click
     * handler; it stays null if the fetch or parse fails.
     */
    List<PlayList.ResultBean> results;
    private ListView listView;
    private AlbumListAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String cid=getIntent().getStringExtra("cid");
        String title=getIntent().getStringExtra("title");
        LogUtils.debug("[RadioDetailActivity.onCreate] cid="+cid+", title="+title);

        setContentView(R.layout.radiolist);
        // A missing or empty title falls back to the default album-list heading.
        if(StringUtil.isEmpty(title)){
            setTitle2("专辑列表");
        }else{
            setTitle2(title);
        }
        emptyView = (TextView) findViewById(R.id.tv_no_data);
        listView= (ListView) findViewById(R.id.lv);
        adapter=new AlbumListAdapter(this);
        listView.setAdapter(adapter);


        loadAlbums(cid);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    // The position indexes results, the same list handed to the adapter, so rows
                    // and entries line up.
                    LogUtils.debug("categoryId---" + results.get(position).getCategoryId());
                    Intent intent = new Intent(RadioDetailActivity.this, AlbumActivity.class);
                    intent.putExtra("albumId", results.get(position).getAlbumId());
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "无法连接到网络", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    private void loadAlbums(final String cid) {
        // With no cid nothing is fetched and the loading indicator is never shown.
        if(StringUtil.isEmpty(cid)){
            return;
        }
        showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                PlayList playList=fetchPlayList(cid,null,null);
                if(playList!=null){
                    if(playList.getResult()!=null){
                        // Only a non-null result list is stored, so a failed request leaves
                        // results null.
                        results=playList.getResult();
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A null or empty list shows the empty view; hideLoading runs in both
                        // branches so the indicator always ends.
                        if(results!=null && results.size()>0){
                            emptyView.setVisibility(View.GONE);
                            adapter.setResults(results);
                        }else{
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        hideLoading();
                    }
                });

            }
        }).start();
    }

    private PlayList fetchPlayList(String cid, String categoryId, String tagName) {
        // The only caller passes null for categoryId and tagName, so the request is keyed by cid
        // alone.
        String json=KaolaRequest.requestRadioPlaylist(this, cid, categoryId, tagName);
        PlayList playList=GsonUtil.fromJson(json, PlayList.class);
        return playList;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

    }

}
