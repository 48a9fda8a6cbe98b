/*
 * Shows radar records as a paged list loaded from the app server, ten rows per page. loadRadarPage
 * fetches page pageNum on a worker thread and merges the result into radarList on the UI thread;
 * onLoadMore moves to the next page and onRefresh resets to page 1. Tapping a row loads the
 * contact's M800 profile and opens PersonalActivity, or opens the login screen if the user is not
 * logged in. Swipe-menu deletes go through deleteRadar and deleteHandler. radarList is changed
 * only on the UI thread, while the worker thread also reads pageNum.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseListAdapter;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.utils.PhoneNumberUtils;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.domain.RadarBean;
import cn.com.jallatec.xiaoka.library.PullToRefreshSwipeMenuListView;
import cn.com.jallatec.xiaoka.library.pulltorefresh.listener.RefreshListener;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.ServerRequests;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.custom.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyRadarActivity extends BaseActivity implements RefreshListener{
	 private PullToRefreshSwipeMenuListView radarListView;
     RelativeLayout emptyLayout;
     ImageView emptyImage;
     TextView emptyText;
	 RadarAdapter adapter = null;
	 /**
	  * Backing list for RadarAdapter. List-view position N corresponds to radarList index N - 1.
	  */
	 List<RadarBean> radarList = new ArrayList<>();
	 //定义分页标志位
	 int pageNum = 1;
	 int pageSize = 10;
	 /**
	  * This Handler is created on the UI thread with the activity, so list changes and notify run
	  * there. what == 1 means the server delete returned without an exception, arg1 is the row
	  * index and obj the deleted record.
	  */
	 Handler deleteHandler = new Handler(){

		 @Override
		 public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 if (msg.what == 1){
				 int position = msg.arg1;
				 LogUtils.debug(",,,,,,,"+radarList.size()+",,,,,,,"+position);
				 // Removes the record by object rather than by arg1, so the correct record goes
				 // even if rows have shifted since the delete started. If the record is no longer
				 // in the list, remove leaves the list unchanged.
				 radarList.remove(msg.obj);
				 adapter.notifyDataSetChanged();
			 }

		 }
	 };
	 AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		 @Override
		 public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			 LogUtils.debug("onItemClick"+"," +
					 "onItemClick"+radarList.size()+"onItemClick，" +
					 "onItemClick"+i);

			 // List position 0 is not a data row. Tapping position 3 reads radarList[2], and a tap
			 // at position 0 is ignored.
			 i -= 1;
			 if (i >= 0) {
				 //判断用户登陆状态
				 if (!LoginUtil.checkLogin(MyRadarActivity.this)){
					 Intent intent = new Intent(MyRadarActivity.this, MLoginActivity.class);
					 startActivity(intent);
				 }else {
					 // The phone number is converted to a SIP address to look up the M800 profile.
					 // If the lookup returns null, no screen opens.
					 String phone = radarList.get(i).getPhone();
					 LogUtils.debug("[MyRadarActivity.phone]"+phone);
					 String sipAddress = PhoneNumberUtils.toSipAddress(phone);
					 FindInfoUtils.loadProfile(sipAddress,new ResultCallback<IM800UserProfile>() {
						 @Override
						 public void onResult(IM800UserProfile userProfile) {
							if (userProfile != null){
								Intent intent = new Intent(MyRadarActivity.this, PersonalActivity.class);
								intent.putExtra(M800Keys.USER_PROFILE_KEY, userProfile);
								startActivity(intent);
							}
						 }
					 });
				 }
			 }
		 }
	 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_radar);
        setTitle2("雷达记录");
		// Matched by the hideLoading call at the end of the UI callback in loadRadarPage.
		showLoading();
		// The views must be looked up before initList writes to emptyText and radarListView.
		initViews();
		initList();
    }

	/**
	 * 查找列表及空数据布局的控件
	 */
	private void initViews() {
		radarListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lv_radar);
		emptyLayout = (RelativeLayout) findViewById(R.id.layout_no_data);
		emptyImage = (ImageView) findViewById(R.id.img);
		emptyText = (TextView) findViewById(R.id.tv);

	}
	/**
	 * 初始化列表并加载第一页
	 */
	private void initList() {
		emptyText.setText("暂无内容");
		emptyImage.setImageResource(R.mipmap.box);
		setCheckNetStatus(true);
		// Only load-more is enabled. The first page is loaded directly by the call further down.
		radarListView.setPullRefreshEnable(false);
		radarListView.setPullLoadEnable(true,false);
		radarListView.setXMListViewListener(this);
		radarListView.setOnItemClickListener(itemClickListener);
		adapter = new RadarAdapter();
		radarListView.setAdapter(adapter);

		LogUtils.debug("[雷达记录X]"+radarListView.getScaleX()+"[雷达记录Y]"+radarListView.getScaleY());
		pageNum = 1;
		loadRadarPage();

		radarListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Uses the same one-row offset as the click listener. Returning true consumes the
				// long press, so no item click follows it.
				adapter.showItemMenu(view, position-1);

				return true;
			}
		});

	}

	 /**
	  * 我的雷达分页
	  */
	 private void loadRadarPage() {
		 // Page 1 replaces radarList and later pages are appended. A null or empty result for a
		 // page above 1 steps pageNum back, so the next load-more asks for the same page again:
		 // page 3 empty sets pageNum to 2, and the next onLoadMore requests 3 again.
		 new Thread(new Runnable() {
			 @Override
			 public void run() {
				 // pageNum is read when the worker runs, not when loadRadarPage was called.
				 final List<RadarBean> list = ServerRequests.getMyRadarList(pageNum, pageSize);
				 runOnUiThread(new Runnable() {
					 @Override
					 public void run() {
						 if (list != null && list.size() > 0) {
							 LogUtils.debug("[Radar.Thread.list]"+ String.valueOf(list));
							 if (pageNum == 1) {
								 radarList.clear();
								 radarList.addAll(list);
							 } else {
								 radarList.addAll(list);
							 }
							 //如果数据为零向前减一页

							 if (list.size() == 0 && pageNum > 1) {
								 pageNum--;
								 LogUtils.debug("pagenum---"+pageNum);
							 }
						 } else if (pageNum > 1) {
							 pageNum--;
							 LogUtils.debug("pagenum---"+pageNum);
						 }
						 // A null or empty page 1 does not clear radarList, so earlier rows stay
						 // visible. The empty layout appears only when radarList itself has no
						 // rows.
						 if (radarList == null || radarList.size() <= 0) {
							 emptyLayout.setVisibility(View.VISIBLE);
							 radarListView.setVisibility(View.GONE);

						 } else {
							 emptyLayout.setVisibility(View.GONE);
							 radarListView.setVisibility(View.VISIBLE);
							 radarListView.requestLayout();
							 adapter.notifyDataSetChanged();
						 }
						 // These run on every outcome of the load, so the loading indicator and
						 // the load-more footer are reset each time.
						 hideLoading();
						radarListView.stopRefresh();
						radarListView.stopLoadMore(true);
					 }
				 });
			 }
		 }).start();


	 }
	/**
	 * The record is read on the calling thread before the worker starts, so the server delete
	 * targets the row that was tapped. If the request throws, no message is posted and the row
	 * stays in the list.
	 */
	private void deleteRadar(final int position){
		final RadarBean bean = radarList.get(position);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					Map<String,String> stringStringMap = ServerRequests.deleteRadarRecord(bean.getId());
					LogUtils.debug("我的雷达记录删除.status"+stringStringMap.get("status")+"message"
							+stringStringMap.get("stringStringMap"));
					LogUtils.debug("开始处理item确认删除事件 position=" + position);
					Message message = new Message();
					message.what = 1;
					message.arg1 = position;
					message.obj = bean;
					// The handler was created on the UI thread, so the removal and
					// notifyDataSetChanged run there.
					deleteHandler.sendMessage(message);
				}catch(Exception e){
					LogUtils.logError("我的雷达记录删除异常", e);
				}
			}
		}).start();

	}
	@Override
	public void onRefresh() {
		LogUtils.debug("[MyRadarActivity.onRefresh]");
		pageNum = 1;
		LogUtils.debug("[MyRadarActivity.onRefresh.pagenum=]"+ pageNum);
		loadRadarPage();

	}

	@Override
	public void onLoadMore() {
		LogUtils.debug("[MyRadarActivity.onLoadMore]");
		// pageNum is incremented before the load. loadRadarPage steps it back if the new page
		// comes back empty.
		pageNum ++;
		loadRadarPage();
		LogUtils.debug("[MyRadarActivity.onRefresh.pagenum=]"+ pageNum);
	}

    /**
     * Count and items come straight from radarList, and the item id is simply the position.
     */
    public class RadarAdapter extends BaseListAdapter {

        @Override
        public int getCount() {
            return radarList.size();
        }

        @Override
        public Object getItem(int position) {
            return radarList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onSwipeMenuOpen(int position) {
            super.onSwipeMenuOpen(position);
        }

        @Override
        public void deleteItem(int position) {
            // The base class handles its part of the delete first, then the server delete starts
            // for the same index into radarList.
            super.deleteItem(position);
            LogUtils.debug("开始处理item确认删除事件 position=" + position);
			deleteRadar(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			super.beforeGetView();
            View view = convertView;
			// Recycles convertView when one is given, but the child views are looked up again on
			// every call.
			if (view == null) {
				view = View.inflate(getApplicationContext(), R.layout.item_radar, null);
			}
            //得到布局中的UI
            CircleImageView iv_radar = (CircleImageView) view.findViewById(R.id.iv_radar);
            TextView tv_radar_data = (TextView) view.findViewById(R.id.tv_radar_data);
            TextView tv_radar_name = (TextView) view.findViewById(R.id.tv_radar_name);

            //   对时间格式的处理
            String formattime = radarList.get(position).getFormattime();
            LogUtils.debug("formattime=" + formattime);

            //将时间格式数据格式转化
            try {
                // Takes characters 2–3, 5–6 and 8–9, so a value shaped like yyyy-MM-dd… becomes
                // yy/MM/dd. Empty values and values shorter than 10 characters show the
                // unknown-time text.
                if (StringUtil.isNotEmpty(formattime) && formattime.length() >= 10) {
                    String substrYear = formattime.substring(2, 4);
                    String substrMonth = formattime.substring(5, 7);
                    String substrDay = formattime.substring(8, 10);
                    String formatCreatetime = substrYear + "/" + substrMonth + "/" + substrDay;
                    //设置时间
                    tv_radar_data.setText(formatCreatetime);
                } else {
                    tv_radar_data.setText("未知时间");
                }
            } catch (Exception e) {
                LogUtils.logError("设置时间异常", e);
            }

            //并在赋值的时候判断并设置默认值
            LogUtils.debug("Recommendusername" + "" + radarList.get(position).getRecommendusername());
            // A null or empty recommender name falls back to a fixed placeholder label.
            if (radarList.get(position).getRecommendusername() == null || radarList.get(position).getRecommendusername().equals("")) {
                tv_radar_name.setText("未知网友");
            } else {
                tv_radar_name.setText(radarList.get(position).getRecommendusername());
            }


            // Without an avatar URL the default header image is set directly. Otherwise Glide
            // shows the same image while loading and on error, and caches on disk.
            if (radarList.get(position).getRecommenduserurl() == null || radarList.get(position).getRecommenduserurl().equals("")) {
                iv_radar.setImageResource(R.mipmap.default_header);
            } else {
                Glide.with(getApplicationContext())
                        .load(radarList.get(position).getRecommenduserurl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.mipmap.default_header)
                        .placeholder(R.mipmap.default_header)
                        .into(iv_radar);
            }

            return view;

        }

    }

}
