/*
 * A bound service that returns a LocalBinder through which the caller can get the service
 * instance, and that stores the application context in a static field on creation. A static
 * Handler unpacks download-result messages by their what code and forwards each one to the
 * DownloadFileCallBack carried in the message, skipping a null callback.
 */
package cn.com.jallatec.xiaoka.music.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.DownloadFileCallBack;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioHelpService extends Service {
	
	private static Context appContext;
	private static Map<AudioBean,Object> audioObjectCache = new HashMap<AudioBean, Object>();
	
	public class LocalBinder extends Binder {
		public AudioHelpService getService() {
			return AudioHelpService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.info("[AudioHelpService.onBind]");
		// A new binder is created on each bind, but each one's getService returns this same
		// service instance.
		return new LocalBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}
	
	private static Handler callbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message layouts (msg.obj is a List): 1 = [File, callback]; 2 = [Exception,
			// callback]; 3 = [total size, loaded size, progress, callback] with Integer sizes. Any
			// other what value is ignored.
			switch (msg.what) {
				case 1:
					List<Object> params = (List<Object>) msg.obj;
					File file = (File) params.get(0);
					DownloadFileCallBack callBack = (DownloadFileCallBack) params.get(1);
					if (callBack != null) {
						callBack.success(file);
					}
					break;
				case 2:
					List<Object> failureParams = (List<Object>) msg.obj;
					Exception e = (Exception) failureParams.get(0);
					DownloadFileCallBack failureCallBack = (DownloadFileCallBack) failureParams.get(1);
					if (failureCallBack != null) {
						failureCallBack.failure(e);
					}
					break;
				case 3:
					List<Object> progressParams = (List<Object>) msg.obj;
					int totalSize = (Integer) progressParams.get(0);
					int loadSize = (Integer) progressParams.get(1);
					int progress = (Integer) progressParams.get(2);
					DownloadFileCallBack progressCallBack = (DownloadFileCallBack) progressParams.get(3);
					if (progressCallBack != null) {
						progressCallBack.progress(totalSize, loadSize, progress);
					}
					break;
			}
		}
	};
	
}
