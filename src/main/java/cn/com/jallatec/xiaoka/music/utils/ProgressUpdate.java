/*
 * Fakes a buffering progress percentage on a java.util.Timer. Each tick advances an elapsed time
 * by the period, maps it to 0 to 100 through getProgress, and reports it to the listener on the
 * Timer's background thread. end reports 100, then cancels and drops the timer.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.music.listener.OnProgressUpdateListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 缓冲事件Timer定时器，该类不支持多线程同时使用
 */   

public class ProgressUpdate {

	long time = 0;
	long period = 0;
	long approximateTotalTime ; // 缓冲最大时长 毫秒
	private TimerTask timerTask;
	private Timer timer;
	

	public OnProgressUpdateListener listener ;
	
	/**
	 * 
	 * @param totalTime 目标时长
	 * @param period 间隔时长
	 * @param progressUpdateListener 回调监听器
	 */
	public ProgressUpdate(long totalTime, long period , OnProgressUpdateListener progressUpdateListener) {
		this.approximateTotalTime = totalTime ;
		this.period = period;
		this.listener = progressUpdateListener ;

		timerTask = new TimerTask() {
			public void run()  { 
				int progress = getProgress();
				if (progress >= 100) {
					end();
				}
				if (getListener() != null) {
					getListener().onProgressUpdate(progress);
				}
			}
		};
		timer = new Timer();
	}

	public void start() {
		// The first tick comes after 10 ms, then one every period ms. A TimerTask can be scheduled
		// only once, so start is meant to be called once per instance.
		timer.schedule(timerTask, 10, period);
	}

	public void end() {
		if (listener != null) {
			listener.onProgressUpdate(100);
		}
		timer.cancel();
		timer = null;
		timerTask = null;
	}

	public int getProgress() {
		time += period;
		int progress = 0;

		// Progress is linear up to 80% of the total, then follows the curve with long division.
		// For total 1000 and period 100 it is 70 at 700 ms, then 81 at 800 ms (15000/800 = 18),
		// and it creeps toward 99.
		if (time < approximateTotalTime * 0.8) {
			progress = (int) (time * 100 / approximateTotalTime);
		} else {
			// y = 99 - 15 * approximateTotalTime / time
			progress = (int) (99 - (15 * approximateTotalTime / time));
		}

		// Clamps the result into 0 to 100 inclusive.
		progress = progress >= 100 ? 100 : progress;
		progress = progress <= 0 ? 0 : progress;
		return progress;
	}

	public OnProgressUpdateListener getListener() {
		return listener;
	}

}
