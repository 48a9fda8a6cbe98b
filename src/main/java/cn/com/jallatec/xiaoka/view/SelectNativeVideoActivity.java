/*
 * Lists the device's videos and returns the chosen one to the caller. A background thread queries
 * the media store, looks up each video's thumbnail, collects records in the shared list and then
 * signals the handler, which binds the list and sets its click listener. A click returns the
 * record's value as "filePath" with RESULT_OK; the back button returns RESULT_CANCELED.
 */
package cn.com.jallatec.xiaoka.view;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.VideoListAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.KeyValueRecord;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * [选择本地视频页]<br/>
 * 
 */
public class SelectNativeVideoActivity extends BaseActivity {
	private ListView listView;
	/**
	 * Filled only by the scan thread; the main thread reads it after the scan's message, once the
	 * loop has ended.
	 */
	private List<KeyValueRecord> videos = new ArrayList<KeyValueRecord>();
	private VideoListAdapter videoAdapter;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && videos != null) {
				videoAdapter = new VideoListAdapter(SelectNativeVideoActivity.this, videos);
				LogUtils.info("[选择视频]视频总数:" + videos.size());
				listView.setAdapter(videoAdapter);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// With no videos found, a click returns without setting a result or
						// finishing.
						if (videos.size() == 0) return;
						try {
							final String path = videos.get(position).getValue();
							Intent intent = new Intent();
							intent.putExtra("filePath", path);
							setResult(RESULT_OK, intent);
							finish();
						} catch (Exception e) {
							LogUtils.logException(e);
							setResult(RESULT_CANCELED);
							finish();
						}
					}
				});
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_native_video);
		setTitle2("选择视频");

		listView = (ListView) findViewById(R.id.listview);

		// Scanning runs off the main thread because it makes one thumbnail query per video.
		new VideoScanThread().start();

		setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	class VideoScanThread extends Thread {
		@Override
		public void run() {
			// 判断是否有扫描到的sd卡
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Uri originalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				ContentResolver contentResolver = getApplicationContext().getContentResolver();
				Cursor cursor = contentResolver.query(originalUri, null, null, null, null);
				if (cursor != null) {
					// On an empty cursor this leaves it after the last row, so the loop is skipped
					// and an empty list is still shown.
					cursor.moveToFirst();
					// 保存视频信息
					while (!cursor.isAfterLast()) {
						String data_title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE));// 获取视频的名称
						String data_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));// 获取视频的路径
						long data_size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE));// 获取视频的大小
						// The duration is read as an int and widened to long.
						long data_durition = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION)); // 时长

						int _id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));// 获取视频的id
						String[] thumbColumns = new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
						// The video id is passed as a bound argument to match the thumbnail's
						// VIDEO_ID.
						String thumbSelection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
						String[] thumbSelectionArgs = new String[] { _id + "" };

						Cursor thumbCursor = getApplicationContext().getContentResolver()
								.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, thumbSelection, thumbSelectionArgs, null);
						// Stays empty when the video has no thumbnail row.
						String pic_path = "";
						if (thumbCursor != null && thumbCursor.moveToFirst()) {
							int column_index = thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);// 缩略图地址
							pic_path = thumbCursor.getString(column_index);
						}
						if (thumbCursor != null) {
							thumbCursor.close();
						}

						KeyValueRecord video = new KeyValueRecord(data_title, data_path, data_size, pic_path, data_durition);
						videos.add(video);
						cursor.moveToNext();
					}

					if (cursor != null) {
						cursor.close();
						// Sent only after every row has been read, so the handler sees the full
						// list.
						handler.sendEmptyMessage(1);
					}
				}
			}
		}
	}
}
