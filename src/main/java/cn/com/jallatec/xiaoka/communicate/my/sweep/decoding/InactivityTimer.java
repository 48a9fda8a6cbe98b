package cn.com.jallatec.xiaoka.communicate.my.sweep.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Closes the scanner after five minutes without a scan, so an idle camera is not left on.
 */
public final class InactivityTimer {

    private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

    private final ScheduledExecutorService inactivityTimer = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setDaemon(true);
                    return thread;
                }
            });
    private final Activity activity;
    private ScheduledFuture<?> inactivityFuture = null;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    /**
     * Starts the five minutes again.
     */
    public void onActivity() {
        cancel();
        inactivityFuture = inactivityTimer.schedule(new ActivityFinisher(activity), INACTIVITY_DELAY_SECONDS,
                TimeUnit.SECONDS);
    }

    public void shutdown() {
        cancel();
        inactivityTimer.shutdown();
    }

    private void cancel() {
        if (inactivityFuture != null) {
            inactivityFuture.cancel(true);
            inactivityFuture = null;
        }
    }
}
