/*
 * Logs the user out on one shared background thread. It ends the login, disconnects the M800 SDK,
 * saves the previous username, resets the push-uploaded flag and the call state, and deletes the
 * local database. Finally it asks the callback to clear chat rooms and notifications. A static
 * running flag, guarded by a static lock, keeps at most one logout queued or running across all
 * instances.
 */
package cn.com.jallatec.xiaoka.communicate.service;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.util.LoginUtil;

import com.m800.sdk.M800SDK;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogoutTask implements Runnable {
    public static final String TAG = LogoutTask.class.getSimpleName();
    private static boolean running;
    private static final Object lock = new Object();
    private static final ExecutorService executor = Executors
            .newSingleThreadExecutor();
    private Application application;
    private CleanupCallback cleanupCallback;

    /**
     * Returns false without queueing while another logout is pending or running. The flag is set
     * inside the same lock as the check, so two callers cannot both queue a task.
     */
    public boolean start() {
        synchronized (lock) {
            if (!running) {
                executor.execute(this);
                running = true;
                return true;
            } else {
                return false;
            }
        }
    }

    public LogoutTask(Application application,
                      AppM800Service cleanupCallback) {
        this.application = application;
        this.cleanupCallback = cleanupCallback;
    }

    private void savePrevUserNumber() {
        String number = M800SDK.getInstance().getUsername();

        SharedPreferences prefs = application.getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        prefs.edit().putString("prevUserNumber", number).apply();
    }

    @Override
    public void run() {
        LoginUtil.logout();
        M800SDK.getInstance().getManagement().disconnect();
        savePrevUserNumber();
        //重置push上传标记
        PushTokenHelper.resetPushUploaded(application);
        CallManager.resetCallState();
        //删除本地DB
        AppDB.deleteDB(application);
        if (cleanupCallback != null) {
            cleanupCallback.clearChatRoomList();
            cleanupCallback.clearChatMessageNotification();
            cleanupCallback.clearAddContactRequestNotification();
            cleanupCallback.clearNewContactNotification();
        }

        // The flag is cleared only after every step, so start refuses new logouts until this run
        // ends.
        synchronized (lock) {
            running = false;
        }
    }
}
