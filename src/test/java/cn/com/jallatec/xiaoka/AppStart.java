package cn.com.jallatec.xiaoka;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;

import cn.com.jallatec.xiaoka.view.SplashActivity;
import servers.Servers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test (surefire runs it only when named):
 * {@code mvn -q test -Dtest=AppStart [-Dscreen=music.view.MusicRadioActivity]}.
 * It starts the replacement servers, points the app at them, runs the launcher (or the screen
 * named) under Robolectric, follows the screens it opens and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

    @Test
    public void start() throws Exception {
        Servers servers = Servers.start(0, new File("stubs/servers/data"), new File("target/servers"), null);
        for (Map.Entry<String, String> e : servers.setting().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
        try {
            String screen = System.getProperty("screen", "");
            Class<?> first = screen.isEmpty() ? SplashActivity.class
                    : Class.forName(screen.startsWith("cn.") ? screen : "cn.com.jallatec.xiaoka." + screen);
            Activity activity = open(first, new Intent());
            for (int i = 0; i < 5; i++) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    break;
                }
                activity = open(Class.forName(next.getComponent().getClassName()), next);
            }
            System.out.println("== screen: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog:");
                print(dialog.getWindow().getDecorView(), "");
            }
        } finally {
            servers.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Class<?> cls, Intent intent) {
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        return activity;
    }

    /** Prints the visible texts (and the content descriptions of other visible views) of a view tree. */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
