package cn.com.jallatec.xiaoka.callback;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that was last created, started or resumed, and how many activities are
 * visible. BaseApplication's lifecycle callbacks feed it.
 */
public class ActivityStack {
	private static final ActivityStack INSTANCE = new ActivityStack();

	public static ActivityStack getInstance() {
		return INSTANCE;
	}

	private WeakReference<Activity> currentActivity;
	private int visibleCount;

	private ActivityStack() {
	}

	public synchronized void setCurrentActivity(Activity activity) {
		currentActivity = new WeakReference<Activity>(activity);
	}

	public synchronized Activity getCurrentActivity() {
		return currentActivity != null ? currentActivity.get() : null;
	}

	/**
	 * The activity the user sees last came to the front, so the top is the current one.
	 */
	public Activity getTopActivity() {
		return getCurrentActivity();
	}

	public synchronized void changeVisibleCount(int change) {
		visibleCount += change;
		if (visibleCount < 0) {
			visibleCount = 0;
		}
	}

	/**
	 * True while some activity of the app is visible.
	 */
	public synchronized boolean hasActivity() {
		return visibleCount > 0 && getCurrentActivity() != null;
	}
}
