/*
 * One shared instance serves every screen and holds no state. With a container, the message is a
 * centred TextView added to it and removed two seconds later by a task posted to that container;
 * without one, a short toast is used. showTip and showMessageInContext only forward to
 * showMessage.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a short message inside a screen's message area (its message_layout) for two seconds,
 * or as a toast when the screen has none.
 */
public class MessageHelper {

    private static final long SHOW_MILLIS = 2000;
    private static MessageHelper instance;

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized MessageHelper getInstance() {
        if (instance == null) {
            instance = new MessageHelper();
        }
        return instance;
    }

    public void showMessage(Context context, ViewGroup container, String message) {
        if (container == null) {
            // The context is used only here, for the toast.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }
        final ViewGroup parent = container;
        final TextView view = new TextView(container.getContext());
        view.setText(message);
        view.setGravity(Gravity.CENTER);
        parent.addView(view);
        // The removal runs on the container's thread after SHOW_MILLIS; several calls add several
        // views, each removed on its own timer.
        parent.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(view);
            }
        }, SHOW_MILLIS);
    }

    public void showTip(Context context, ViewGroup container, String message) {
        showMessage(context, container, message);
    }

    public void showMessageInContext(Context context, Activity activity, ViewGroup container, String message) {
        // The activity, when one is given, becomes the toast context.
        showMessage(activity != null ? activity : context, container, message);
    }
}
