/*
 * Reports a playback progress percentage to a PlayModeListener every period milliseconds on a
 * java.util.Timer thread. The value rises linearly up to 80% of the duration, then follows a curve
 * that stays below 99. start schedules the task after 10 ms. stop sends 100, cancels the timer and
 * drops it, so an instance cannot be started again.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.music.listener.PlayModeListener;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressTimer {

    long duration = 0;
    long period = 0;
    long elapsed = 0;
    private TimerTask task;
    private Timer timer;
    public PlayModeListener listener;

    public ProgressTimer(long durationMillis, long periodMillis, PlayModeListener playModeListener) {
        this.duration = durationMillis;
        this.period = periodMillis;
        this.listener = playModeListener;
        task = new TimerTask() {
            public void run() {
                int percent = calculateProgress();
                if (percent >= 100)
                    stop();
                if (getListener() != null)
                    getListener().onPlayModeChanged(percent);
            }
        };
        timer = new Timer();
    }

    public void start() {
        timer.schedule(task, 10, period);
    }

    public void stop() {
        if (listener != null)
            listener.onPlayModeChanged(100);
        timer.cancel();
        timer = null;
        task = null;
    }

    /**
     * For example, with duration 1000 and period 100, the ticks give 10 to 70, then 99 - 15000/800
     * = 81 at 800 ms and 84 at 1000 ms. Both formulas use integer division.
     */
    public int calculateProgress() {
        elapsed += period;
        int percent = 0;
        if (elapsed < duration * 0.8)
            percent = (int) (100 * elapsed / duration);
        else
            percent = (int) (99 - 15 * duration / elapsed);
        percent = percent < 100 ? percent : 100;
        percent = percent > 0 ? percent : 0;
        return percent;
    }

    public PlayModeListener getListener() {
        return listener;
    }
}
