/*
 * Shows a full-screen loading dialog tied to one activity at a time. getInstance keeps a single
 * static instance: a call from a new activity dismisses the previous activity's dialog and builds
 * a fresh instance, while repeated calls from the same activity reuse it. The constructor stores
 * the activity weakly and builds the dialog at once, so show and dismiss only toggle that dialog's
 * visibility. A back press while the dialog has focus dismisses it and finishes the owning
 * activity.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.lang.ref.WeakReference;

public class JallatecLoading {
	private Dialog mDialog;
	/**
	 * Weak so the static instance does not hold a closed activity in memory; get() may then return
	 * null, which getActivity passes on.
	 */
	private WeakReference<Activity> activityRef;
	private static JallatecLoading instance;

	/**
	 * A null or finishing activity gets a throwaway instance with no dialog, so show and dismiss
	 * do nothing on it. The same activity gets the current instance back; otherwise a new instance
	 * replaces the static one.
	 */
	public static JallatecLoading getInstance(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			LogUtils.debug("JallatecLoading.getInstance activity isFinishing or activity=" + activity);
			return new JallatecLoading();
		}

		LogUtils.debug("JallatecLoading.getInstance instantce=" + instance);
		if (instance != null) {
			Activity instanceActivity = instance.getActivity();
			LogUtils.debug("instanceActivity=" + instanceActivity + ", activity=" + activity);
			if (activity != instanceActivity) {
				//有新activity来了，结束上一个
				LogUtils.debug("新activity到来，结束上一个");
				// Hides the previous activity's dialog before the static field is pointed at the
				// new instance.
				instance.dismiss(instanceActivity);
			} else {
				return instance;
			}
		}
		instance = new JallatecLoading(activity);
		return instance;
	}

	public JallatecLoading() {
		super();
	}

	public JallatecLoading(Activity activity) {
		super();
		LogUtils.debug("JallatecLoading构造函数activity=" + activity);
		setActivity(activity);
		// setActivity skips finishing activities, so for those no dialog is built and mDialog
		// stays null.
		if (getActivity() != null) {
			initView(getActivity());
		}
	}

	public Activity getActivity() {
		Activity activity = null;
		if (activityRef != null) {
			activity = activityRef.get();
		}
		return activity;
	}

	public void setActivity(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			this.activityRef = new WeakReference<Activity>(activity);
		}
	}

	public void show(Activity activity) {
		try {
			if (mDialog != null) {
				LogUtils.debug("JallatecLoading.show mDialog=" + mDialog + ", isShowing=" + mDialog.isShowing());
				// The isShowing guard makes repeated show calls harmless; any exception from
				// Dialog.show is logged, not rethrown.
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
			}
		} catch (Exception e) {
			LogUtils.logError("进度条show异常", e);
		}
	}

	public void show() {
		show(null);
	}

	public void dismiss(Activity activity) {
		try {
			if (mDialog != null) {
				LogUtils.debug("JallatecLoading.dismiss mDialog=" + mDialog + ", isShowing=" + mDialog.isShowing());
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		} catch (Exception e) {
			LogUtils.logError("进度条show异常", e);
		}
	}

	public void dismiss() {
		dismiss(null);
	}

	private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Repeat count zero filters out events auto-repeated while the key is held; returning
			// false leaves the event to the dialog's default back handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				Activity activity = getActivity();
				LogUtils.debug("JallatecLoading 捕捉到返回事件，activity=" + activity);
				if (activity != null) {
					dismiss(activity);
					if (!activity.isFinishing()) {
						activity.finish();
					}
				}
			}
			return false;
		}
	};

	private void initView(Activity activity) {
		try {
			WindowManager wm = activity.getWindowManager();
			Display display = wm.getDefaultDisplay();
			mDialog = new Dialog(activity, R.style.mapeggdialog);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnKeyListener(mOnKeyListener);
			Window window = mDialog.getWindow();
			window.setContentView(R.layout.dialog_loading);
			window.setWindowAnimations(-1);
			LinearLayout LlDialog = (LinearLayout) window.findViewById(R.id.ll_dialog);
			// Sizing the root layout to the full display and making it clickable lets it cover the
			// screen and take touches meant for views beneath.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(display.getWidth(), display.getHeight());
			LlDialog.setLayoutParams(params);
			LlDialog.setClickable(true);
		} catch (Exception e) {
			LogUtils.logError("JallatecLoading.initView 异常", e);
		}
	}
}
