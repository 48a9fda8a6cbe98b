/*
 * Runs a full-screen loading dialog from a Service. On creation it registers itself with
 * LoadingPageManager as the LoadingControl, so show() and dismiss() are reached through that
 * manager. show() builds a Dialog over the activity that ActivityStack reports as current, sizes
 * its window to the display and starts a frame animation. dismiss() and the back key null the
 * dialog field, so the next show() builds a fresh dialog; a non-null field marks the loading view
 * as open.
 */
package cn.com.jallatec.xiaoka.view.loadingpage;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.callback.ActivityStack;
import cn.com.jallatec.xiaoka.util.LogUtils;

public class CommonDialogService extends Service implements LoadingControl {

    private Dialog dialog;
    private View loadingView;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LoadingPageManager can drive this instance only after the service has been created.
        LoadingPageManager.getInstance().setLoadingControl(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog that is still referenced but not showing keeps its reference here; only one on
        // screen is cancelled and dropped.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }
    }

    private void showDialog() {
        Activity activity = ActivityStack.getInstance().getCurrentActivity();
        // A non-null dialog means one is already up, so a second show() is only logged. With no
        // current activity there is no window to attach to, and the call is logged the same way.
        if (dialog == null && activity != null) {
            // The activity, not the service, is the dialog's context so that the dialog can attach
            // to that activity's window.
            dialog = new Dialog(activity, R.style.LoadingDialogStyle);
            loadingView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_loading, null, false);
            loadingImage = (ImageView) loadingView.findViewById(R.id.myloading_image_id);
            // The cast requires the layout's image drawable to be an AnimationDrawable; any other
            // drawable throws ClassCastException here.
            loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
            dialog.setContentView(loadingView);
            dialog.setOnKeyListener(new BackKeyListener());
            WindowManager.LayoutParams para = dialog.getWindow().getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            // The window takes the full display size, for example 1080x1920 on a 1080x1920
            // display, so the loading view covers the screen.
            para.width = dm.widthPixels;
            para.height = dm.heightPixels;
            LogUtils.debug("loading-width======" + para.width + "-----loading-height=====" + para
                    .height);
            dialog.getWindow().setAttributes(para);
            dialog.getWindow().setWindowAnimations(-1);
            loadingAnimation.start();
            dialog.show();
        } else {
            LogUtils.debug("加载弹窗已开启");
        }
    }

    @Override
    public void show() {
        showDialog();
    }

    @Override
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            // loadingAnimation is set together with dialog in showDialog(), so it is non-null
            // whenever this branch runs.
            loadingAnimation.stop();
        }
    }

    /**
     * The back key closes the loading dialog and then finishes the current activity, so backing
     * out leaves the screen instead of only hiding the spinner.
     */
    private class BackKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // A repeat count of zero ignores the auto-repeat events produced by holding the key.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (CommonDialogService.this.dialog != null) {
                    CommonDialogService.this.dialog.dismiss();
                    CommonDialogService.this.dialog = null;
                    loadingAnimation.stop();
                }
                // This runs even when the dialog was already gone, and it reads the current
                // activity again rather than the one the dialog was built on.
                ActivityStack.getInstance().getCurrentActivity().finish();
            }
            // Returning false leaves the event unconsumed, so the dialog's own key handling still
            // runs.
            return false;
        }
    }

}
