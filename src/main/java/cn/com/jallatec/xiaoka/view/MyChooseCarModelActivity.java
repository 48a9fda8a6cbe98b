/*
 * Lets the user pick a car brand and then one of its models, save the choice and send it to the
 * server. A background thread downloads brand groups as JSON and hands them to the main-thread
 * handler, which flattens them into SortModel rows, sorts them and fills the left list. The side
 * bar jumps that list by letter. A brand click looks up the row's ListEntity and shows its models
 * in the right drawer. A model click stores ids and names in preferences and uploads them on
 * another thread; the handler then returns the pair to the caller and finishes, or shows the
 * server's message.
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
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.CarModelAdapter;
import cn.com.jallatec.xiaoka.adapter.CarTypeAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.domain.ListEntity;
import cn.com.jallatec.xiaoka.domain.MsEntity;
import cn.com.jallatec.xiaoka.domain.SortModel;
import cn.com.jallatec.xiaoka.domain.catdata;
import cn.com.jallatec.xiaoka.callback.AppConfig;
import com.elvavo.pinyin.PinyinConverter;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.PrefsObjectHelper;
import cn.com.jallatec.xiaoka.util.SortModelComparator;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.UserRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择车型页
 */
public class MyChooseCarModelActivity extends BaseActivity {
	private AppConfig appConfig;
	private ListView rightListView;
	/**
	 * Sorted brand rows given to the left list's adapter; set only once the downloaded data has
	 * been handled.
	 */
	private List<SortModel> sortModels;
	private String selectedBrandName;
	private SortModel selectedSortModel;
	private SideBar sideBar;
	private TextView letterTipView;
	private TextView selectedCarText;
	private SortModelComparator pinyinComparator;
	private ListView brandListView;
	private CarModelAdapter brandAdapter;
	private CarTypeAdapter modelAdapter;
	private String selectedModelName;
	private DrawerLayout drawerLayout;
	/**
	 * Links each brand row built in buildSortModels to the downloaded entry behind it, whose id
	 * and model list a brand click needs; it is filled once and never cleared.
	 */
	Map<SortModel, ListEntity> listEntities = new HashMap<SortModel, ListEntity>();
	/**
	 * Both start at 0, take the saved values in initData and are then replaced by the user's
	 * clicks; they are what gets saved and uploaded.
	 */
	int brandId;
	int modelId;
	/**
	 * Written by the download thread after parsing; the handler works on the list carried in the
	 * message instead.
	 */
	List<catdata> brandList;
	List<MsEntity> modelList;
	/**
	 * Created on the main thread, so each message below is handled there, never before onCreate
	 * has returned and the views exist. Code 1 carries the parsed brand groups, 4097 means the
	 * upload succeeded and 4098 carries a text to toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
					@SuppressWarnings("unchecked")
					List<catdata> brandList = (List<catdata>) msg.obj;
					// Rows are built before sorting and listEntities holds the same row objects,
					// so reordering the list here doesn't break the lookup on click.
					sortModels = buildSortModels(brandList);
					Collections.sort(sortModels, pinyinComparator);
					brandAdapter = new CarModelAdapter(getApplicationContext(), sortModels);
					brandListView.setAdapter(brandAdapter);
					// The model adapter exists only once data has arrived; each brand click fills
					// it before it is shown.
					modelAdapter = new CarTypeAdapter(getApplicationContext());
				hideLoading();
				break;
			case 4097:
				Intent resultIntent = getIntent();
				// The caller gets brand and model joined by three spaces, e.g. "Brand" and "Model"
				// give "Brand   Model".
				resultIntent.putExtra("CAR_MODEL", selectedBrandName + "   " + selectedModelName);
				setResult(RESULT_OK, resultIntent);
				finish();
				break;
			case 4098:
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_car_model);
		// The download starts before the views are looked up; its result is read only in the
		// handler, which cannot run until onCreate finishes.
		showLoading();
		loadCarModels();
		initViews();
		initData();
	}

	private void initViews() {
		appConfig = AppConfig.getInstance();
		pinyinComparator = new SortModelComparator();
		sideBar = (SideBar) findViewById(R.id.sidebar);
		letterTipView = (TextView) findViewById(R.id.tv_chooseTip);
		selectedCarText = (TextView) findViewById(R.id.tv_vchicle);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
		rightListView = (ListView) findViewById(R.id.right_listview);
		// The drawer is locked closed so it can't be swiped open; it opens only from the brand
		// click below, with no dimming of the list behind it.
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		sideBar.setTextView(letterTipView);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Only the first character of the touched letter is used; -1 means no brand row
				// has that letter, and the list stays where it is.
				int position = brandAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					brandListView.setSelection(position);
				}
			}
		});
		brandListView = (ListView) findViewById(R.id.rv_carModel);
		brandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the clicked row as selected and forces a redraw so the highlight moves.
				brandAdapter.setSelectedPosition(position);
				brandAdapter.notifyDataSetInvalidated();
				selectedBrandName = ((SortModel) brandAdapter.getItem(position)).getName();
				selectedCarText.setText(selectedBrandName);
				selectedSortModel = (SortModel) parent.getItemAtPosition(position);
				// Finds the downloaded entry behind the clicked row; its id becomes brandId and
				// its models fill the drawer.
				ListEntity entity = listEntities.get(selectedSortModel);
				brandId = entity.getId();
				modelList = entity.getMs();
				// Until the user picks a new model, the modelId passed here is the one restored in
				// initData; the selected brand is the saved one, as brandId now holds the click.
				modelAdapter.setData(String.valueOf(brandId), modelList,
						String.valueOf(SpHelper.getInt2(getApplicationContext(), "my_info", "caroneid", 0)), String.valueOf(modelId));
				rightListView.setAdapter(modelAdapter);
				// Opens the drawer even though it is locked, since the lock only stops the user's
				// gesture.
				drawerLayout.openDrawer(Gravity.RIGHT);
			}
		});
		rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes modelList, which the adapter was filled from on the last
				// brand click.
				selectedModelName = modelList.get(position).getN();
				modelId = modelList.get(position).getI();
				modelAdapter.selectedItem(String.valueOf(brandId),
						String.valueOf(modelId));
				LogUtils.debug("modelid"+modelId+"brandid"+brandId);
				// The ids and names are saved before the upload, so they stay stored even when the
				// server rejects the change or the request throws.
				SpHelper.putInt(getApplicationContext(), "my_info",
						"caroneid", brandId);
				SpHelper.putInt(getApplicationContext(), "my_info",
						"cartowid", modelId);
				PrefsObjectHelper.putString(getApplicationContext(), "my_info",
						"carmodel",selectedBrandName);
				PrefsObjectHelper.putString(getApplicationContext(), "my_info",
						"cartrim",selectedModelName);
				// The upload runs off the main thread; its outcome reaches the screen only through
				// handler messages.
				new Thread(new Runnable() {
					public void run() {
						Message m = Message.obtain();
						try {
							Map<String, String> map = UserRequest
									.uploadUserCar(getApplicationContext(), brandId, modelId);
							LogUtils.debug("[MyCityActivityu" + "车型设置" + "]=status"+ map.get("status") + "message"+ map.get("message"));
							// Only a status of "0" counts as success; any other value, a missing
							// one included, shows the server's message.
							if ("0".equals(map.get("status"))) {
								m.what = 4097;
								handler.sendMessage(m);
							} else {
								m.what = 4098;
								m.obj = map.get("message");
								handler.sendMessage(m);
							}
						} catch (Exception e) {
							LogUtils.logError("车型设置异常", e);
							m.what = 4098;
							m.obj = "车型设置失败";
							handler.sendMessage(m);
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Sets the title and restores the saved brand and model ids; the fallback is the field's
	 * current value, which is 0 on a first run.
	 */
	public void initData() {
		setTitle2("我的车型");
		brandId = SpHelper.getInt2(getApplicationContext(), "my_info","caroneid",brandId);
		modelId = SpHelper.getInt2(getApplicationContext(), "my_info","cartowid",modelId);

	}

	private void loadCarModels() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				// Set only after the brand message has been queued, so the finally block can tell
				// success from every failure path.
				boolean loaded = false;
				try {
					URL url = new URL("http://res.example/static/brandmodels.json");
					conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.connect();
					// Only a 200 response is parsed. Other codes, parse errors and exceptions hide
					// the loading view and show a toast instead.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = conn.getInputStream();
						byte[] data = readStream(inputStream);
						LogUtils.debug("Get方式请求成功，返回数据如下：");
						// The body is decoded as UTF-8 whatever charset the response headers name.
						String responseText = new String(data, "UTF-8");

						try {
							Gson gson = new Gson();
							// The TypeToken keeps the element type, which a plain List.class would
							// lose, so Gson builds catdata objects.
							brandList = gson.fromJson(responseText,
									new TypeToken<List<catdata>>() {
									}.getType());
							Message msg = new Message();
							msg.obj = brandList;
							msg.what = 1;
							handler.sendMessage(msg);
							loaded = true;
						} catch (Exception e) {
							LogUtils.debug("Get方式请求失败");
						}
					}
				} catch (Exception e) {
					LogUtils.logError("车型地址请求失败", e);
				} finally {
					// Runs on every path, after an exception too.
					if (conn != null) {
						conn.disconnect();
					}
					if (!loaded) {
						// hideLoading and the toast touch the UI, so they are posted to the main
						// thread rather than run on this one.
						handler.post(new Runnable() {
							public void run() {
								hideLoading();
								Toast.makeText(getApplicationContext(), "车型加载失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Reads the whole stream in 1024-byte chunks until read returns -1, then closes it; an empty
	 * body gives an empty array.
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

	/**
	 * Flattens the brand groups: each ListEntity becomes one SortModel and is kept in
	 * listEntities under it. Every entry in a group takes its letter from the group's abbr.
	 * A pinyin starting with "b" gives "B", and anything outside A–Z gives "#".
	 */
	private List<SortModel> buildSortModels(List<catdata> brandList) {
		List<SortModel> sortModels = new ArrayList<SortModel>();
		for (int i = 0; i < brandList.size(); i++) {
			catdata catdata = brandList.get(i);
			for (int j = 0; j < catdata.getList().size(); j++) {
				ListEntity listEntity = catdata.getList().get(j);
				SortModel sortModel = new SortModel();
				listEntities.put(sortModel, listEntity);
				sortModel.setId(listEntity.getId());
				sortModel.setName(listEntity.getN());
				// The group's abbr is converted again for each entry in that group, so all entries
				// of one group get the same letter.
				String pinyin = PinyinConverter.convert(brandList.get(i).getAbbr());
				// Keeps only the first character of the pinyin, upper-cased.
				String sortString = pinyin.substring(0, 1).toUpperCase();
				if (sortString.matches("[A-Z]")) {
					sortModel.setSortLetters(sortString.toUpperCase());
				} else {
					sortModel.setSortLetters("#");
				}
				sortModels.add(sortModel);
			}
		}
		return sortModels;
	}
}
