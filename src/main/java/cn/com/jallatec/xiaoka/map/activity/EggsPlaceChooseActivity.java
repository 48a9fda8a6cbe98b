/*
 * Lets the user choose where to place an egg on an AMap map, then hands that place on to the
 * collection screen or to a dialog. A single shared EggPosition holds the chosen latitude,
 * longitude, city name and full address. Four paths overwrite it: the last known device location,
 * live location fixes, a map tap resolved by reverse geocoding, and a search suggestion resolved
 * to a POI. The commit button checks that a location fix exists and that the city and address are
 * non-empty. When a later intent brings an AudioBean, the dialog is shown with whatever place
 * eggPosition holds at that moment.
 */
package cn.com.jallatec.xiaoka.map.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyMusicEggActivity;
import cn.com.jallatec.xiaoka.dialog.EggRecordDialog;
import cn.com.jallatec.xiaoka.domain.EggPosition;
import cn.com.jallatec.xiaoka.map.adapter.PoiListAdapter;
import cn.com.jallatec.xiaoka.map.search.GeocodeHelper;
import cn.com.jallatec.xiaoka.map.search.LocationHelper;
import cn.com.jallatec.xiaoka.map.search.PoiSearchHelper;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EggsPlaceChooseActivity extends BaseActivity {

	private ListView resultList;
	private ImageView zoomInView;
	private ImageView zoomOutView;
	private ImageView commitView;
	private ImageView historyView;
	private ImageView locateView;
	private LinearLayout guideLayout;
	private TextView sureView;
	private EditText searchEdit;
	private MapView mapView;
	private AMap aMap;
	private List<String> cityNames;
	/**
	 * Set from each incoming intent's "audiobean" extra and cleared again in onPause.
	 */
	private AudioBean targetAudio;
	/**
	 * Marks the place the user picked, whether by tapping the map or choosing a search result;
	 * kept apart from locationMarker, which follows the device.
	 */
	private Marker targetMarker;
	private Marker locationMarker;
	/**
	 * Stays null until a location lookup succeeds; commit and suggestion selection are both
	 * refused while it is null.
	 */
	private AMapLocation currentLocation;
	private LatLonPoint pickedPoint;
	/**
	 * Created in initData, so it stays null if map setup fails and initView returns early;
	 * onNewIntent checks for that.
	 */
	private EggPosition eggPosition;
	/**
	 * Lets only the first good fix in locationCallback move the camera, so later fixes do not pull
	 * the view away from where the user panned.
	 */
	private boolean firstLocate = true;

	/**
	 * Hides the keyboard on any touch of the result list; returning false leaves the event
	 * unconsumed, so the list can still scroll and take item clicks.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideKeyboard(searchEdit);
			return false;
		}
	};

	/**
	 * Handles the keyboard's action key with a full POI search instead of the typed suggestions;
	 * returning true consumes the action even when the text is empty and nothing is searched.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			hideKeyboard(searchEdit);

			LogUtils.debug("POI多点查询");

			if (!StringUtil.isEmpty(searchEdit.getText().toString())) {
				// Paired with hideLoading in poiSearchCallback.onPoiList, which runs for null,
				// empty and non-empty results alike.
				showLoading();
				PoiSearchHelper.searchPoi(getApplicationContext(), "2", searchEdit.getText().toString(),
						poiSearchCallback);
			}
			return true;
		}
	};

	private PoiSearchHelper.PoiCallback poiSearchCallback = new PoiSearchHelper.PoiCallback() {

		@Override
		public void onPoiItem(PoiItem poiItem) {
		}

		@Override
		public void onPoiList(List<PoiItem> poiItems) {
			hideLoading();

			// A null list means the query failed; an empty list leaves the current suggestions and
			// visibility as they were.
			if (poiItems == null) {
				Toast.makeText(getApplicationContext(), "查询失败", Toast.LENGTH_SHORT).show();
			} else if (poiItems != null && poiItems.size() > 0) {
				resultList.setVisibility(View.VISIBLE);
				List<String> listdata = new ArrayList<String>();

				for (PoiItem item : poiItems) {
					// Each row is the title and POI id joined by a comma, the same shape the input
					// tips produce, so one adapter and one selection listener serve both lists.
					listdata.add(item.getTitle() + "," + item.getPoiId());
				}

				PoiListAdapter adapter = new PoiListAdapter(getApplicationContext(), listdata, 3, historyItemListener);
				resultList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private LocationHelper.LocationCallback locationCallback = new LocationHelper.LocationCallback() {

		@Override
		public void onLocation(AMapLocation aMapLocation) {
			// Cleared first so a failed or zero fix blocks commit and selection instead of keeping
			// an older location.
			currentLocation = null;

			if (aMapLocation == null || aMapLocation.getLatitude() == 0 || aMapLocation.getLatitude() == 0) {
				LogUtils.error("定位失败");
			} else {
				try {
					currentLocation = aMapLocation;
					eggPosition.setLatitude(aMapLocation.getLatitude());
					eggPosition.setLongitude(aMapLocation.getLongitude());
					eggPosition.setCityName(aMapLocation.getCity());
					eggPosition.setFulladdress(aMapLocation.getCity() + aMapLocation.getDistrict()
							+ aMapLocation.getStreet() + aMapLocation.getStreetNum());
					locationMarker.setPosition(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));

					// Zoom is set before centring, so the map ends at level 17 on the fix.
					if (firstLocate) {
						aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
						aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(aMapLocation.getLatitude(),
								aMapLocation.getLongitude())));
						firstLocate = false;
					}
				} catch (Exception e) {
					LogUtils.logError("定位失败", e);
					Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private View.OnClickListener guideCloseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			guideLayout.setVisibility(View.GONE);
			// The guide appears while this preference reads true (its default in initView), so
			// writing false shows it only until the first dismissal.
			SpHelper.putBoolean(getApplicationContext(), "map", "isfirst", false);
		}
	};

	private View.OnClickListener zoomInListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			aMap.moveCamera(CameraUpdateFactory.zoomIn());
		}
	};

	private View.OnClickListener zoomOutListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			aMap.moveCamera(CameraUpdateFactory.zoomOut());
		}
	};

	private View.OnClickListener historyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), MyMusicEggActivity.class);
			startActivity(i);
		}
	};

	private View.OnClickListener locateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			locateCurrent();
		}
	};

	private AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng latLng) {
			// The marker moves at once, but eggPosition changes only when the reverse geocode
			// below succeeds; on failure it keeps the previous place.
			targetMarker.setPosition(latLng);
			// Stored in a field because the geocode callback reads it, so the callback always uses
			// the most recent tap.
			pickedPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
			GeocodeHelper.regeocodeLocation(getApplicationContext(), pickedPoint, geocodeCallback);
		}
	};

	private GeocodeHelper.GeocodeCallback geocodeCallback = new GeocodeHelper.GeocodeCallback() {
		@Override
		public void onLatLonPoint(LatLonPoint latLonPoint) {
		}

		@Override
		public void onRegeocodeResult(RegeocodeResult regeocodeResult) {
			if (regeocodeResult == null || regeocodeResult.getRegeocodeAddress() == null
					|| StringUtil.isEmpty(regeocodeResult.getRegeocodeAddress().getFormatAddress())) {
				Toast.makeText(getApplicationContext(), "地点解析失败", Toast.LENGTH_SHORT).show();
			} else {
				eggPosition.setLatitude(pickedPoint.getLatitude());
				eggPosition.setLongitude(pickedPoint.getLongitude());

				// For example, a tap in Shanghai gives province "上海市", which is in the list, so
				// the province becomes the city name; a tap elsewhere uses the geocoded city.
				if (cityNames.contains(regeocodeResult.getRegeocodeAddress().getProvince())) {
					eggPosition.setCityName(regeocodeResult.getRegeocodeAddress().getProvince());
				} else {
					eggPosition.setCityName(regeocodeResult.getRegeocodeAddress().getCity());
				}

				eggPosition.setFulladdress(regeocodeResult.getRegeocodeAddress().getFormatAddress());
			}
		}
	};

	private View.OnClickListener commitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both checks must pass; a place chosen by tap or search is still refused while there
			// is no device location.
			if (currentLocation == null) {
				Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT).show();
			} else if (StringUtil.isEmpty(eggPosition.getCityName())
					|| StringUtil.isEmpty(eggPosition.getFulladdress())) {
				Toast.makeText(getApplicationContext(), "请在选择有效地点", Toast.LENGTH_SHORT).show();
			} else {
				// 跳转收藏列表
				Intent i = new Intent(getApplicationContext(), MyCollectionActivity.class);
				startActivity(i);
			}
		}
	};

	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Trimmed, so text made only of spaces counts as empty and hides the list instead of
			// querying.
			String newText = s.toString().trim();

			if (!StringUtil.isEmpty(newText)) {
				// A new asynchronous tips request starts on every non-empty change; each response
				// replaces the adapter.
				Inputtips inputTips = new Inputtips(getApplicationContext(), new InputtipsQuery(newText, null));
				inputTips.setInputtipsListener(inputtipsListener);
				inputTips.requestInputtipsAsyn();
				resultList.setVisibility(View.VISIBLE);
			} else {
				resultList.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private Inputtips.InputtipsListener inputtipsListener = new Inputtips.InputtipsListener() {

		@Override
		public void onGetInputtips(List<Tip> list, int rCode) {
			if (rCode == 1000) {// 正确返回
				List<String> listdata = new ArrayList<String>();

				for (int i = 0; i < list.size(); i++) {
					listdata.add(list.get(i).getName() + "," + list.get(i).getPoiID());
				}

				// Uses the same adapter mode and selection listener as the full POI search
				// results.
				PoiListAdapter adapter = new PoiListAdapter(getApplicationContext(), listdata, 3, historyItemListener);
				resultList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				// On failure only the numeric result code is shown.
				Toast.makeText(getApplicationContext(), String.valueOf(rCode), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private PoiListAdapter.HistoryItemListener historyItemListener = new PoiListAdapter.HistoryItemListener() {
		@Override
		public void onItemSelected(String item, String id) {
			// setText fires searchTextWatcher again, which requests new tips and makes the list
			// visible.
			searchEdit.setText(item);
			// Must follow setText so that it overrides the visibility the watcher just set.
			resultList.setVisibility(View.INVISIBLE);

			// The selected suggestion's id is looked up as a single POI only when a device
			// location exists.
			if (currentLocation == null) {
				Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT).show();
			} else {
				showLoading();
				PoiSearchHelper.searchPoi(getApplicationContext(), "1", id, pickPoiCallback);
			}
		}

		@Override
		public void onItemAction(String address, String poiId) {
		}
	};

	private PoiSearchHelper.PoiCallback pickPoiCallback = new PoiSearchHelper.PoiCallback() {

		@Override
		public void onPoiItem(PoiItem poiItem) {
			hideLoading();

			if (poiItem == null) {
				Toast.makeText(getApplicationContext(), "查询失败", Toast.LENGTH_SHORT).show();
			} else {
				// The POI replaces all four eggPosition values; the full address joins city, area
				// name, snippet and title with no separators.
				eggPosition.setLongitude(poiItem.getLatLonPoint().getLongitude());
				eggPosition.setLatitude(poiItem.getLatLonPoint().getLatitude());
				eggPosition.setCityName(poiItem.getCityName());
				eggPosition.setFulladdress(poiItem.getCityName() + poiItem.getAdName() + poiItem.getSnippet()
						+ poiItem.getTitle());

				// Zooms to 17, then centres on the POI and moves the target marker there, as a map
				// tap would.
				aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(poiItem.getLatLonPoint().getLatitude(),
						poiItem.getLatLonPoint().getLongitude())));

				targetMarker.setPosition(new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint()
						.getLongitude()));
			}
		}

		@Override
		public void onPoiList(List<PoiItem> poiItems) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Everything runs through initView, which calls initData only at its end.
		initView(savedInstanceState);
	}

	private void initView(Bundle savedInstanceState) {
		showTopBar();
		setTitle2("投放彩蛋");
		disableSlideRight();
		// The top bar and title are set before the content view, then every view is looked up from
		// that layout.
		setContentView(R.layout.activity_eggs_place_choose);

		mapView = (MapView) findViewById(R.id.mv_place_setting);
		searchEdit = (EditText) findViewById(R.id.actv_search_address);
		commitView = (ImageView) findViewById(R.id.iv_egg_commit);
		zoomInView = (ImageView) findViewById(R.id.iv_map_magnify);
		zoomOutView = (ImageView) findViewById(R.id.iv_map_shrink);
		historyView = (ImageView) findViewById(R.id.iv_egg_history);
		locateView = (ImageView) findViewById(R.id.iv_my_location);
		guideLayout = (LinearLayout) findViewById(R.id.ll_guidance_page);
		sureView = (TextView) findViewById(R.id.btn_sure);
		resultList = (ListView) findViewById(R.id.lv_search_data);

		// The MapView must get onCreate before getMap is called; the other lifecycle calls are
		// forwarded in the overrides below.
		mapView.onCreate(savedInstanceState);

		aMap = mapView.getMap();

		try {
			// If clearing the map throws, setup stops here: no markers, no listeners, and
			// eggPosition stays null.
			aMap.clear();
		} catch (Exception e) {
			LogUtils.logError("初始化地图失败", e);
			Toast.makeText(getApplicationContext(), "初始化地图失败", Toast.LENGTH_SHORT).show();
			return;
		}

		// The built-in zoom controls are turned off because the zoomInView and zoomOutView buttons
		// do the zooming.
		aMap.getUiSettings().setZoomControlsEnabled(false);
		// Both markers must exist before initData runs, because locateCurrent and the callbacks
		// only move them.
		targetMarker = aMap
				.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
						getResources(), R.mipmap.icon_marker))));
		locationMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
				.decodeResource(getResources(), R.mipmap.location_marker))));

		searchEdit.addTextChangedListener(searchTextWatcher);
		aMap.setOnMapClickListener(mapClickListener);
		historyView.setOnClickListener(historyListener);
		sureView.setOnClickListener(guideCloseListener);
		zoomInView.setOnClickListener(zoomInListener);
		zoomOutView.setOnClickListener(zoomOutListener);
		commitView.setOnClickListener(commitListener);
		locateView.setOnClickListener(locateListener);
		searchEdit.setOnEditorActionListener(editorActionListener);
		resultList.setOnTouchListener(touchListener);

		if (SpHelper.getBoolean2(getApplicationContext(), "map", "isfirst", true)) {
			guideLayout.setVisibility(View.VISIBLE);
		}

		// Runs last because locateCurrent needs aMap, locationMarker and the listeners already set
		// up.
		initData();
	}

	private void initData() {
		eggPosition = new EggPosition();

		// 直辖市：逆地理编码时以省名作为城市名
		cityNames = new ArrayList<>();
		cityNames.add("北京市");
		cityNames.add("上海市");
		cityNames.add("天津市");
		cityNames.add("重庆市");

		// Seeds eggPosition and the camera from the last known location as soon as the screen
		// opens.
		locateCurrent();
	}

	/**
	 * Reads the cached last location rather than asking for a new fix; if no location service is
	 * available it does nothing, leaving currentLocation unchanged.
	 */
	private void locateCurrent() {
		if (LocationServiceProvider.getLocationService() != null) {
			currentLocation = LocationServiceProvider.getLocationService().getLastLocation();

			if (currentLocation == null) {
				Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT).show();
			} else {
				eggPosition.setLatitude(currentLocation.getLatitude());
				eggPosition.setLongitude(currentLocation.getLongitude());
				eggPosition.setCityName(currentLocation.getCity());
				// The full address joins city, district, street and street number with no
				// separators, as locationCallback does.
				eggPosition.setFulladdress(currentLocation.getCity() + currentLocation.getDistrict()
						+ currentLocation.getStreet() + currentLocation.getStreetNum());
				locationMarker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
				aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(currentLocation.getLatitude(),
						currentLocation.getLongitude())));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Overwritten on every new intent, so a missing extra sets targetAudio to null and no
		// dialog appears.
		targetAudio = (AudioBean) intent.getSerializableExtra("audiobean");
		LogUtils.debug("mTargetAudioBean====11======"+targetAudio);
		if (targetAudio != null && eggPosition != null) {
			LogUtils.debug("mEggPosition================" + eggPosition.toString());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WeakReference<EggsPlaceChooseActivity> mContext = new WeakReference<>(EggsPlaceChooseActivity.this);
					// The dialog gets the shared eggPosition as it stands now, with values from
					// the latest location, tap or selection.
					new EggRecordDialog().showMapEggDialog(mContext.get(), targetAudio, eggPosition);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView needs each lifecycle step of the activity passed on to it in the same order.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Drops the audio taken from the last intent whenever the screen is paused.
		targetAudio = null;
		LogUtils.debug("mTargetAudioBean====33======" + targetAudio);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
