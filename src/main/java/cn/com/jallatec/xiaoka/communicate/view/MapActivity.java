/*
 * Takes the last fix once in onCreate and keeps it for the send button; it is not refreshed while
 * the screen is open. The coordinates go back through setResult to the activity that started this
 * one for a result.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;

import com.amap.api.location.AMapLocation;

/**
 * Picks the location to send in a chat: the current fix of the app's location service, shown
 * with its address. Sending returns it to the chat as the extras "Lat" and "Lng".
 */
public class MapActivity extends BaseActivity {

    private AMapLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_pick);
        setTitle2("发送位置");
        TextView addressView = (TextView) findViewById(R.id.map_address);
        // When the provider has no location service, the fix stays null and the screen shows the
        // no-location text.
        if (LocationServiceProvider.getLocationService() != null) {
            location = LocationServiceProvider.getLocationService().getLastLocation();
        }
        if (location != null) {
            // City, district, street and number are joined with no separators.
            addressView.setText(location.getCity() + location.getDistrict() + location.getStreet()
                    + location.getStreetNum());
            ((TextView) findViewById(R.id.map_coordinates)).setText(location.getLatitude() + ", "
                    + location.getLongitude());
        } else {
            addressView.setText("无法获取当前位置");
        }
        findViewById(R.id.map_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.map_send) {
            // Sending without a fix only shows a toast and keeps the screen open.
            if (location == null) {
                showToast("无法获取当前位置");
                return;
            }
            Intent data = new Intent();
            // Both extras are put as doubles.
            data.putExtra("Lat", location.getLatitude());
            data.putExtra("Lng", location.getLongitude());
            // RESULT_OK and the data intent reach the caller's onActivityResult once this screen
            // finishes.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
