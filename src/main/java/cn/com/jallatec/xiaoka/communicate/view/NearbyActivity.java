/*
 * Shows the nearby-people screen: five SortModel entries with the same fixed name are displayed
 * through NearbyAdapter, and the back icon finishes the activity.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.adapter.NearbyAdapter;
import cn.com.jallatec.xiaoka.domain.SortModel;

import java.util.ArrayList;

public class NearbyActivity extends BaseActivity{
    private ListView listView;
    private ImageView backButton;
    private NearbyAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);
        setTitle2("附近的人");
        initViews();
    }

    private void initViews(){
        ArrayList<SortModel> list = new ArrayList<SortModel>();
        // Five entries, i from 0 to 4, each with only its name set.
        for (int i= 0 ; i<5;i++) {
            SortModel model = new SortModel();
            model.setName("您好哦");
            list.add(model);
        }
        listView = (ListView) findViewById(R.id.neatby_listview);
        backButton = (ImageView) findViewById(R.id.iv_top_back);
        // The back icon's click is routed to onClick below, which finishes on R.id.iv_top_back.
        backButton.setOnClickListener(this);
        adapter = new NearbyAdapter(this,list);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_top_back:
                finish();
                break;
            default:
                break;
        }
    }
}
