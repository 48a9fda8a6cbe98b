/*
 * Runs a background service that reads a url, a target path and a notification id from each start
 * intent and passes the url and path to the MusicDownloader singleton. When the download
 * completes, it cancels the notification with that id. The service is not recreated after being
 * killed (START_NOT_STICKY) and cannot be bound.
 */
package cn.com.jallatec.xiaoka.music.utils.okhttp;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.com.jallatec.xiaoka.music.utils.download.DownloadCallback;
import cn.com.jallatec.xiaoka.music.utils.bizs.MusicDownloader;

import java.io.File;

/**
 * 下载操作的后台服务.
 */
public class DLService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        String path = intent.getStringExtra("path");
        // When the intent carries no id, -1 is used, and that value is later passed to cancel.
        final int id = intent.getIntExtra("id", -1);
        final NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // A one-element array lets the anonymous callback store the latest progress, because a
        // captured local must be effectively final.
        final int[] progress = new int[1];
        MusicDownloader.getInstance(this).download(url, path, null, null, new DownloadCallback() {
            @Override
            public void onProgress(String url, String path, int p) {
                progress[0] = p;
            }

            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onComplete(File cache) {
                notificationManager.cancel(id);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
