/*
 * Wraps an AsyncTask so its result reaches deliverResult only while the caller's activity is still
 * usable. It holds that activity through a weak reference, so the task does not keep it alive.
 */
package cn.com.jallatec.xiaoka.base;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * <br>
 * function: 基类
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * activity 弱引用
     */
    protected WeakReference<Activity> activityRef = null;
    /** 是否检查acitivity所处的状态 */
    private boolean checkActivityAlive;

    /**
     * With no activity, the check flag stays false, so the result is always delivered.
     */
    public BaseAsyncTask() {

    }

    /**
     *
     * @param activity Activity
     * @param checkActivityAlive 是否检查acitivity所处的状态
     */
    public BaseAsyncTask(Activity activity, boolean checkActivityAlive) {
        if (activity != null)
            activityRef = new WeakReference<Activity>(activity);
        this.checkActivityAlive = checkActivityAlive;
    }

    @Override
    protected final void onPostExecute(Result result) {
        // When the check is on, the result is dropped if the activity was null, has been
        // collected, or is finishing.
        if (!checkActivityAlive || (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()))
            deliverResult(result);
    }

    protected void deliverResult(Result result) {

    }
}
