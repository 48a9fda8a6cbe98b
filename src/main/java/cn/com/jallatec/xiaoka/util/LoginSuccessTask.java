/*
 * Runs the sync that follows a successful login: it stores the M800 JID in AppConfig, then on one
 * background thread uploads settings, pulls interest categories into SharedPreferences, pushes
 * local play, favourite and share records, and replaces the local search history with the server's
 * copy. Each step catches and logs its own exceptions, so one failure does not stop the steps
 * after it. The search-history helpers open their own database helper and close the database on
 * every call, so saveSearchHistory can be called repeatedly without holding a connection.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.domain.Search;
import cn.com.jallatec.xiaoka.music.db.DBMusicSQLiteHelper;
import cn.com.jallatec.xiaoka.music.db.PlayRecordDbUtil;
import cn.com.jallatec.xiaoka.music.domain.CategoryInfo;
import cn.com.jallatec.xiaoka.music.utils.CategoryUtil;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;

import com.m800.sdk.M800SDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginSuccessTask {
	
	public static void onLoginSuccess() {
		try {
			// A failure here is only logged; the rest of the login sync still runs, with the JID
			// left as it was.
			AppConfig.getInstance().getAppInfo().setJid(M800SDK.getInstance().getUserJID());
		} catch (Exception e) {
			LogUtils.logError("登录成功，记录JID异常", e);
		}

		//音乐
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// These run in sequence on this thread; local upload tables are deleted only after
				// the matching server call reports success.
				UserSettingUtil.uploadSettingsOnLogin();
				loadUserInterests(BaseApplication.getAppContext());
				uploadPlayHistory();
				uploadCollect();
				uploadShareHistory();
				
				restoreSearchHistory();
			}
		}).start();
		
		
		// Starts right after the sync thread is launched, on the caller's thread, so it runs
		// alongside the uploads.
		HeadImageFastBlur.startProduce(null, null);
	}
	
	
	/**
	 * @category 云端获取兴趣设置信息
	 */
	public static void loadUserInterests(Context context) {
		LogUtils.debug("[LoginSuccessTask.getUserInterests]");
		try {
			
			// Each returned key is looked up with CategoryUtil.findCategory and split by
			// categoryFrom: "0" goes to the broadcast list, "1" to the music list, and entries
			// with position -1 go to neither.
			List<String> interestList = ServerReqMusic.getInterests();
			LogUtils.debug("Login Audio--intents=" + interestList);
			if (interestList != null && interestList.size() > 0) {
				LogUtils.debug("Login Audio--intents.size=" + interestList.size());

				List<String> brocastList = new ArrayList<String>();
				List<String> musicList = new ArrayList<String>();

				StringBuffer brocastStr = new StringBuffer();
				StringBuffer musicStr = new StringBuffer();
				LogUtils.debug("Login Audio--intents=" + interestList.size()
						+ ", " + interestList);

				for (int i = 0; i < interestList.size(); i++) {
					CategoryInfo category = CategoryUtil
							.findCategory(interestList.get(i));
					if (category.categoryFrom.equals("0")
							&& category.position != -1) {
						brocastList.add(category.categroyId);
						LogUtils.debug("Audio--broList--" + brocastList);
					} else if (category.categoryFrom.equals("1")
							&& category.position != -1) {
						musicList.add(category.categroyId);
						LogUtils.debug("Audio--musList--" + musicList);
					}
				}

				// Joins ids with commas, e.g. ids a, b, c become "a,b,c"; an empty list leaves "",
				// which is still written below and replaces any earlier selection.
				if (brocastList.size() > 0) {
					for (int j = 0; j < brocastList.size(); j++) {
						if (j < brocastList.size() - 1) {
							brocastStr.append(brocastList.get(j) + ",");
						} else {
							brocastStr.append(brocastList.get(j));
						}
					}
				}
				if (musicList.size() > 0) {
					for (int k = 0; k < musicList.size(); k++) {
						if (k < musicList.size() - 1) {
							musicStr.append(musicList.get(k) + ",");
						} else {
							musicStr.append(musicList.get(k));
						}
					}
				}
				LogUtils.debug("Audio--brocast--" + brocastStr.toString());
				LogUtils.debug("Audio--music--" + musicStr.toString());

				// Both strings are written under the keys "slect_brocast" and "slect_music" in the
				// "sp" file.
				SpHelper.putString(BaseApplication
						.getAppContext(), "sp", "slect_brocast", brocastStr.toString());
				SpHelper.putString(BaseApplication
						.getAppContext(), "sp", "slect_music", musicStr.toString());
				LogUtils.debug("Audio--msictStr---"
						+ SpHelper.getString2(context, "sp",
								"slect_music")
						+ "----brocastStr--"
						+ SpHelper.getString2(context, "sp",
								"slect_brocast"));
			} else {
				
				// With no interests on the server, the local ones are uploaded instead of
				// overwriting local preferences.
				ServerReqMusic.uploadInterests();
			}
		} catch (Exception e) {
			LogUtils.logError("获取兴趣异常", e);
		}
	}

	/**
	 * @category 上传收藏、播放历史
	 */
	public static void uploadPlayHistory() {
		LogUtils.debug("[LoginSuccessTask.playHistoryProcess]");
		try {
			List lists = PlayRecordDbUtil
					.queryPlayHistoryOrCollect("play_history");
			if (lists != null && lists.size() > 0) {
				LogUtils.debug("size=" + lists.size());
				Map responseMap = ServerReqMusic.uploadPlayHistoryAll(lists);

				// A null response or status throws here and is caught below; only status "0"
				// deletes the local play_history rows, any other status keeps them.
				String status = (String) responseMap.get("status");
				if (status.equals("0")) {
					PlayRecordDbUtil.deleteRecord(
							null, null, "play_history");
				}
			}
		} catch (Exception e) {
			LogUtils.logError("上传播放历史异常", e);
		}
	}

	/**
	 * @category 上传收藏、播放历史
	 */
	public static void uploadCollect() {
		LogUtils.debug("[LoginSuccessTask.playHistoryProcess]");
		try {
			List lists = PlayRecordDbUtil
					.queryPlayHistoryOrCollect("collect");
			if (lists != null && lists.size() > 0) {
				LogUtils.debug("size=" + lists.size());
				Map responseMap = ServerReqMusic.uploadCollectAll(lists);

				String status = (String) responseMap.get("status");
				// Same rule as play history: local "collect" rows are removed only when the server
				// answers status "0".
				if (status.equals("0")) {
					PlayRecordDbUtil.deleteRecord(
							null, null, "collect");
				}
			}
		} catch (Exception e) {
			LogUtils.logError("上传收藏历史异常", e);
		}
	}

	/**
	 * @category 获取搜索历史保存到数据库
	 */
	public static void restoreSearchHistory() {
		LogUtils.debug("[LoginSuccessTask.playHistoryProcess]");
		try {
			// A null or empty server list leaves the local search_history table untouched.
			List<Search> lists = ServerReqMusic.getSearchHistory();

			if (lists != null && lists.size() > 0) {
				LogUtils.debug("size=" + lists.size());


				// Clearing first means searches stored only on this device are lost whenever the
				// server returns any history.
				clearSearchHistory();//先删除数据库中的搜索历史

				for (int i = 0; i < lists.size(); i++) {
					// Each key is inserted with the current time, so later list entries get equal
					// or newer dates and sort first in getSearchHistory.
					saveSearchHistory(lists.get(i).getKey());
				}
			}
		} catch (Exception e) {
			LogUtils.logError("上传播放历史异常", e);
		}
	}


	/**
	 * @category 上传分享、播放历史
	 */
	public static void uploadShareHistory() {
		LogUtils.debug("[LoginSuccessTask.shareHistoryProcess]");
		try {
			List lists = PlayRecordDbUtil
					.queryPlayHistoryWithShare("share");
			if (lists != null && lists.size() > 0) {
				LogUtils.debug("size=" + lists.size());
				Map responseMap = ServerReqMusic.uploadShareHistoryAll(lists);
				String status = (String) responseMap.get("status");
				if (status.equals("0")) {
					PlayRecordDbUtil
							.deleteHistoryOrCollect(null, null, "play_history");

				}
			}
		} catch (Exception e) {
			LogUtils.logError("上传分享历史异常", e);
		}
	}

	public static List<String> getSearchHistory() {
		DBMusicSQLiteHelper dbHelper = new DBMusicSQLiteHelper(BaseApplication.getAppContext().getApplicationContext());
		List<String> history = new ArrayList<String>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Newest first by the date column; on an empty table moveToFirst leaves the cursor after
		// the last row, so the loop does not run and an empty list is returned.
		Cursor cursor = db.rawQuery("select * from search_history order by date desc", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String h_name = cursor.getString(cursor.getColumnIndex("h_name"));
			cursor.getInt(cursor.getColumnIndex("_id"));
			history.add(h_name);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return history;
	}

	public static void clearSearchHistory() {//清除搜索历史
		DBMusicSQLiteHelper dbHelper = new DBMusicSQLiteHelper(BaseApplication.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from search_history");//清除表中所有的历史记录
		db.close();
	}

	public static void saveSearchHistory(String h_name) {
		// Null or empty keys are logged and skipped without opening the database.
		if (StringUtil.isEmpty(h_name)) {
			LogUtils.info("搜索历史不能为空");
			return;
		}

		DBMusicSQLiteHelper dbHelper = new DBMusicSQLiteHelper(BaseApplication.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		List<String> oldHistory = getSearchHistory();//获取数据库中的搜索历史

		// Under 10 entries, a duplicate is deleted so the reinsert moves it to the front. At 10 or
		// more, each non-matching entry repeats a delete of the oldest name, and a match is
		// deleted too: 10 entries with no duplicate drop to 9, then the insert makes 10; 10 with
		// one duplicate drop to 8, then 9.
		for (int i = 0; i < oldHistory.size(); i++) {
			if (oldHistory.get(i).equals(h_name) && oldHistory.size() < 10) {
				LogUtils.debug("标签数量小于10");
				db.execSQL("delete from search_history where h_name=?", new Object[]{oldHistory.get(i)});
			} else if (oldHistory.size() >= 10 && oldHistory.get(i).equals(h_name)) {
				db.execSQL("delete from search_history where h_name=?", new Object[]{oldHistory.get(i)});

				LogUtils.debug("有重复，标签数量大于10");
			} else if (oldHistory.size() >= 10 && !oldHistory.get(i).equals(h_name)) {
				db.execSQL("delete from search_history where h_name=?", new Object[]{oldHistory.get(oldHistory.size() - 1)});
				LogUtils.debug("无重复，标签数量大于10");
			}
		}

		// The first column gets null; the millisecond timestamp fills the date column that
		// getSearchHistory orders by.
		db.execSQL("insert into search_history values(?,?,?)",
				new Object[]{null, h_name, System.currentTimeMillis()});
		Log.i("create", "数据库表history数据插入成功");
		//关闭数据库
		db.close();
	}
}
