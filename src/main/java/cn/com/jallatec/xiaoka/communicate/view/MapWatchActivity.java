/*
 * Reads the three extras once and only displays them; nothing on the screen reacts to input.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

/**
 * Shows a location sent in a chat: its address (extra "addressStr") and coordinates ("lat",
 * "lng").
 */
public class MapWatchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_watch);
        setTitle2("位置");
        // Missing coordinates default to 0, so the line then reads "0.0, 0.0".
        double lat = getIntent().getDoubleExtra("lat", 0d);
        double lng = getIntent().getDoubleExtra("lng", 0d);
        String address = getIntent().getStringExtra("addressStr");
        ((TextView) findViewById(R.id.map_address)).setText(address != null ? address : "");
        ((TextView) findViewById(R.id.map_coordinates)).setText(lat + ", " + lng);
    }
}
