/*
 * Sends media-button intents straight to MediaButtonEventReceiver, without a broadcast, and
 * records which player control runs. The player is a DefaultUserInfo registered in AppConfig whose
 * overrides append a name to controls. Each press delivers a key-down and then a key-up, so the
 * expected list having one entry per key shows that only one of the two events acts. tearDown
 * removes the player, because AppConfig is a singleton.
 */
package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.callback.impl.DefaultUserInfo;
import cn.com.jallatec.xiaoka.receiver.MediaButtonEventReceiver;

/** Headset and media keys control the music player the app registered in AppConfig. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaButtonTest {
    /**
     * One name per control call, in call order; each test gets a fresh list.
     */
    private final List<String> controls = new ArrayList<>();

    @After
    public void tearDown() {
        AppConfig.getInstance().setUserInfo(null);
    }

    private void press(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // A new receiver for each event, so nothing held on a receiver instance carries from down
        // to up.
        new MediaButtonEventReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        // The same intent is reused; putExtra replaces the down event with the up event under the
        // same key.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        new MediaButtonEventReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void eachKeyRunsItsControlOncePerPress() {
        AppConfig.getInstance().setUserInfo(new DefaultUserInfo() {
            @Override public void toggleMusic() { controls.add("toggle"); }
            @Override public void nextMusic() { controls.add("next"); }
            @Override public void previousMusic() { controls.add("previous"); }
            @Override public void resumeMusic() { controls.add("play"); }
            @Override public void pauseMusic() { controls.add("pause"); }
        });
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        // Volume up must run no control, so the list ends at "pause".
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("[toggle, next, previous, play, pause]", controls.toString());
    }
}
