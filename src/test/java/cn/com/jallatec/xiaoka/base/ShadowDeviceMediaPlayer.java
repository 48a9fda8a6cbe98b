package cn.com.jallatec.xiaoka.base;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's media player, for the test host: Robolectric's, except that a looping sound loops
 * as on a device, one loop after the other. Robolectric's schedules a looping player's next event
 * twice at each loop's end (once on restarting, once after the event has run), so the main
 * looper's queue doubles every loop; a player here has each of its events pending once.
 * Registered in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void postEvent(MediaEvent event) {
        getHandler().removeMessages(MEDIA_EVENT, event);
        super.postEvent(event);
    }

    @Override
    public void postEventDelayed(MediaEvent event, long delay) {
        getHandler().removeMessages(MEDIA_EVENT, event);
        super.postEventDelayed(event, delay);
    }
}
