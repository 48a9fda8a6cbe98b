/*
 * Closes the given activity whenever a dialog is cancelled, a dialog button is clicked, or it is
 * run as a task, since all three paths end in the same finish call.
 */
package cn.com.jallatec.xiaoka.communicate.my.sweep.decoding;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityFinisher implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, Runnable {

    private final Activity activity;

    public ActivityFinisher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        run();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        run();
    }

    @Override
    public void run() {
        activity.finish();
    }

}
