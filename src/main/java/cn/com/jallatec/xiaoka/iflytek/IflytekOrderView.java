/*
 * Holds one shared launcher that remembers the current activity through a weak reference and opens
 * the voice overlay from it. Callers get the instance from onRosterUpdated, call setActivity, then
 * call initBaseData. When the overlay is launched from NaviActivity, the intent carries
 * navi_start, so closing the overlay returns to navigation.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkViewBean;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * @function 蒙板启动类
 */
public class IflytekOrderView extends BaseActivity {

    private static IflytekOrderView instance = null;
    /**
     * Weak so that the shared instance does not keep a finished activity in memory. If the
     * activity has been collected, initBaseData does nothing.
     */
    private WeakReference<Activity> activity;
    private List<IflyedkViewBean> iflyedkViews;

    private IflytekOrderView() {
        this.iflyedkViews = new ArrayList<>();
    }

    public void setActivity(Activity activity) {
        this.activity = activity != null ? new WeakReference<>(activity) : null;
    }

    public static IflytekOrderView onRosterUpdated() {
        synchronized (IflytekOrderView.class) {
            if (instance == null) {
                instance = new IflytekOrderView();
            }
            return instance;
        }
    }

    /**
     * 启动蒙板界面
     */
    public void initBaseData() {
        Activity activity = this.activity != null ? this.activity.get() : null;
        if (activity != null) {
            LogUtils.debug("蒙版activity========="+activity);
            Intent intent = new Intent(activity, IflytekOrderActivity.class);

            if (activity instanceof NaviActivity) {
                intent.putExtra("navi_start", true);
            }

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.activity_open, 0);
        }
    }
}
