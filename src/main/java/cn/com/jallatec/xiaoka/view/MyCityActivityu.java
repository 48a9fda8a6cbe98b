/*
 * Lets the user pick a province and then one of its cities, save the choice and send it to the
 * server. A background thread downloads the region list as JSON, keeps the provinces in a field
 * and passes them to the main-thread handler, which fills the left list. A province click shows
 * its cities in the right drawer; a city click stores ids and names in preferences and uploads
 * them on another thread. The handler then returns the names to the caller and finishes on
 * success, or shows a message.
 */
package cn.com.jallatec.xiaoka.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.CityAdapter;
import cn.com.jallatec.xiaoka.adapter.ProvinceListAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.domain.City;
import cn.com.jallatec.xiaoka.domain.Data;
import cn.com.jallatec.xiaoka.domain.Province;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.PrefsObjectHelper;
import cn.com.jallatec.xiaoka.util.UserRequest;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 选择城市页
 */
public class MyCityActivityu extends BaseActivity {
	private DrawerLayout drawerLayout;
	private ListView provinceListView;
	private ListView cityListView;
	private ProvinceListAdapter provinceAdapter;
	private CityAdapter cityAdapter;
	/**
	 * Restored from preferences in initData, then replaced by the user's clicks.
	 */
	private String provinceId;
	private String cityId;
	private String provinceName;
	private String cityName;
	/**
	 * Written by the download thread; the click listeners read provinces and cities from it.
	 */
	List<Province> provinces;
	private List<City> cities;
	View placeholderView = null;
	/**
	 * Created on the main thread, so messages are handled there, only after onCreate returns. Code
	 * 1 carries the provinces, 4099 is a successful upload and 4100 carries a text to toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				@SuppressWarnings("unchecked")
				List<Province> provinces = (List<Province>) msg.obj;
				provinceAdapter = new ProvinceListAdapter(provinces, MyCityActivityu.this);
				provinceListView.setAdapter(provinceAdapter);
				provinceListView.setDividerHeight(0);
				// The city adapter exists only after data arrives; each province click fills it
				// before showing it.
				cityAdapter = new CityAdapter(getApplicationContext());
				hideLoading();
				break;
			case 4099:
				Intent resultIntent = getIntent();
				// Province and city are joined by two spaces, e.g. "P" and "C" give "P  C".
				resultIntent.putExtra("ADDRESS_NAME", provinceName + "  " + cityName);
				setResult(RESULT_OK, resultIntent);
				finish();
				break;
			case 4100:
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);
		// Listeners are set in initData before the download starts; clicks can't come earlier
		// anyway, as the lists have no adapter until the data is handled.
		showLoading();
		initPlaceholder();
		initViews();
		initData();
		loadCities();
	}

	private void initViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout1);
		cityListView = (ListView) findViewById(R.id.right_listview1);
		provinceListView = (ListView) findViewById(R.id.rv_carModel1);
		drawerLayout.setScrimColor(Color.TRANSPARENT);
	}

	public void initData() {
		provinceId = PrefsObjectHelper.getString(getApplicationContext(), "my_info", "citypid");
		cityId = PrefsObjectHelper.getString(getApplicationContext(), "my_info", "citynid");
		// The drawer can't be swiped open; it opens only from a province click.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		setTitle2("所在地区");
		provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				provinceAdapter.setSelectedPosition(position);
				provinceAdapter.notifyDataSetInvalidated();
				// Indexes the provinces field, which holds the same list the adapter shows.
				provinceId = provinces.get(position).getPid();
				provinceName = provinces.get(position).getP();
				cities = provinces.get(position).getC();
				// The saved province id is read again from preferences because provinceId now
				// holds the click; cityId is the restored or last picked city.
				cityAdapter.setData(provinceId, cities,
						PrefsObjectHelper.getString(getApplicationContext(), "my_info", "citypid"), cityId);
				cityListView.setAdapter(cityAdapter);
				drawerLayout.openDrawer(Gravity.RIGHT);
			}
		});

		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the cities of the last clicked province.
				cityId = cities.get(position).getNid();
				cityName = cities.get(position).getN();
				cityAdapter.selectedItem(provinceId,cityId);
				LogUtils.debug("provinceId="+provinceId+", cityId="+cityId+", cityName="+cityName);
				LogUtils.debug("cityId"+cityId+"provinceId"+provinceId);
				// Saved before the upload, so the new region stays stored even if the server
				// rejects it or the request fails.
				PrefsObjectHelper.putString(getApplicationContext(), "my_info",
						"citypid",provinceId);
				PrefsObjectHelper.putString(getApplicationContext(), "my_info",
						"citynid",cityId);
				PrefsObjectHelper.putString(getApplicationContext(), "my_info",
						"province", provinceName);
				PrefsObjectHelper.putString(getApplicationContext(), "my_info",
						"city", cityName);
				new Thread(new Runnable() {
					public void run() {
						Message m = Message.obtain();
						try {
							// Runs off the main thread; only a status of "0" is success, and any
							// other value toasts the server's message.
							Map<String, String> map = UserRequest.uploadUserCity(getApplicationContext(),provinceId, cityId);
							LogUtils.debug("[MyCityActivityu" + "城市设置" + "]=status"+ map.get("status") + "message"+ map.get("message"));
							if ("0".equals(map.get("status"))) {
								m.what = 4099;
								handler.sendMessage(m);
							} else {
								m.what = 4100;
								m.obj = map.get("message");
								handler.sendMessage(m);
							}
						} catch (Exception e) {
							// Any exception in the request ends in the fixed failure text.
							LogUtils.logError("城市设置异常", e);
							m.what = 4100;
							m.obj = "地区设置失败";
							handler.sendMessage(m);
						}
					}
				}).start();
			}
		});

	}

	private void loadCities() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				boolean loaded = false;
				try {
					URL url = new URL("http://res.example/static/city.json");
					conn = (HttpURLConnection) url.openConnection();
					// The connect timeout is 5000 ms. Only a 200 response is parsed. Other codes,
					// parse errors (a null parse result too) and exceptions hide loading and show
					// a message.
					conn.setConnectTimeout(5 * 1000);
					conn.connect();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = conn.getInputStream();
						byte[] data = readStream(inputStream);
						LogUtils.debug("Get方式请求成功，返回数据如下：");
						Gson gson = new Gson();
						String responseText = new String(data, "UTF-8");
						LogUtils.debug("Get方式请求成功"+responseText);
						Data datas = null;
						try {
							datas = gson.fromJson(responseText, Data.class);
							provinces = datas.getCitylist();
							Message msg = new Message();
							msg.obj = provinces;
							msg.arg1 = 1;
							msg.what = 1;
							handler.sendMessage(msg);
							// Set only after the message is queued, so every other path reaches
							// the failure toast in finally.
							loaded = true;
						} catch (Exception e) {
						}
					} else {
						LogUtils.debug("Get方式请求失败");
					}
					conn.disconnect();
				} catch (Exception e) {
					LogUtils.logError("城市列表加载异常", e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (!loaded) {
						// Posted because hideLoading and the toast must run on the main thread.
						handler.post(new Runnable() {
							public void run() {
								hideLoading();
								Toast.makeText(getApplicationContext(), "地区加载失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and closes it; an empty body gives an empty
	 * array.
	 */
	private static byte[] readStream(InputStream inputStream)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		while ((len = inputStream.read(buffer)) != -1) {
			byteArrayOutputStream.write(buffer, 0, len);
		}
		byte[] data = byteArrayOutputStream.toByteArray();
		inputStream.close();
		byteArrayOutputStream.close();
		return data;
	}
	private void initPlaceholder() {
	};
}
