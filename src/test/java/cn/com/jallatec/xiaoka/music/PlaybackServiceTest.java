/*
 * Robolectric tests that drive the playback service from the outside and wait for its state to
 * change. setUp loads a three-song SEARCH list into the service and starts it at index 0 through
 * PlayController. It then waits until the first song plays with a 180000 ms duration. Each test
 * then pokes one entry point: the notification's pending intents, the audio-focus listener,
 * media-button broadcasts, the main looper's clock, the MediaPlayer's error listener or the media
 * session. Private fields are reached by reflection where the service exposes no getter.
 */
package cn.com.jallatec.xiaoka.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.player.sdk.SdkPlayerEngine;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.receiver.MediaButtonEventReceiver;

import static cn.com.jallatec.xiaoka.music.MusicTest.app;
import static cn.com.jallatec.xiaoka.music.MusicTest.audio;
import static cn.com.jallatec.xiaoka.music.MusicTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback service: playing, its notification's buttons, audio focus and media buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * Set in setUp before each test; every test asserts on this service's state.
     */
    private AudioPlayService service;

    @Before
    public void setUp() throws Exception {
        service = MusicTest.service();
        // The ids "1", "2" and "3" let the skip tests tell which song is current with
        // MusicTest.current.
        service.replacePlayList(Arrays.asList(audio("1", "第一首"), audio("2", "第二首"), audio("3", "第三首")),
                PlayerConstant.PlayType.SEARCH);
        // The action and its "positionPlay" extra of 0 ask PlayController to start the list at its
        // first song.
        Intent play = new Intent("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
        play.putExtra("positionPlay", 0);
        PlayController.getInstance().play(play);
        // Waiting for the 180000 ms duration makes sure the track is prepared before any test
        // moves the clock; the 181-second idle below is counted from it.
        await(() -> service.isPlaying() && service.getCurrentAudio() != null && service.getDuration() == 180000);
    }

    @Test
    public void notificationShowsTheAudioAndItsButtonsControlPlayback() throws Exception {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after playback starts, so the test waits for it before
        // reading its title.
        await(() -> shadowOf(nm).getNotification(10001) != null);
        Notification notification = shadowOf(nm).getNotification(10001);
        assertEquals("第一首", shadowOf(notification).getContentTitle().toString());

        // As the awaits show, action 0 pauses, action 1 skips to the next song and action 2 stops
        // playback and removes the notification.
        notification.actions[0].actionIntent.send();
        await(() -> service.isPaused());
        shadowOf(nm).getNotification(10001).actions[1].actionIntent.send();
        await(() -> service.isPlaying() && MusicTest.current(service, "2"));
        // the service tells the notification on the main thread after it has taken the new song
        await(() -> "第二首".contentEquals(shadowOf(shadowOf(nm).getNotification(10001)).getContentTitle()));

        // Tapping the notification's body must start PlaySearchActivity.
        notification.contentIntent.send();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(PlaySearchActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        notification.actions[2].actionIntent.send();
        await(() -> !service.isPlaying() && shadowOf(nm).getNotification(10001) == null);
    }

    @Test
    public void losingAudioFocusPausesAndRegainingItResumes() throws Exception {
        // The listener comes from the last focus request the service made, so starting playback in
        // setUp must have requested focus.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        await(() -> service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(() -> service.isPlaying());
        // Regaining focus resumes the same song instead of moving on to the next.
        assertEquals("1", service.getCurrentAudio().aid);
    }

    @Test
    public void mediaButtonsSkipAndPause() throws Exception {
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        await(() -> MusicTest.current(service, "2"));
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        await(() -> MusicTest.current(service, "1"));
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        await(() -> service.isPaused());
        // Skipping and pausing leave the three-song list as it was.
        assertTrue(service.getPlayListSize() == 3);
    }

    @Test
    public void aFinishedTrackPlaysTheNext() throws Exception {
        // 181 seconds is one second past the 180000 ms duration, so the shadow player reaches the
        // end of the first track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        await(() -> service.isPlaying() && MusicTest.current(service, "2"));
    }

    @Test
    public void aTrackThatFailsMidwayPlaysTheNext() throws Exception {
        // Thirty seconds in, so the error arrives in the middle of the track rather than at its
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // the stream breaks off, as when the network drops while it plays
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        await(() -> service.isPlaying() && MusicTest.current(service, "2"));
    }

    @Test
    public void theMediaSessionReportsThePlayedTimeAsItsPosition() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The session is private to the service, so it is read by reflection to get a controller.
        Field session = AudioPlayService.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        MediaControllerCompat controller = ((MediaSessionCompat) session.get(service)).getController();
        await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        long position = controller.getPlaybackState().getPosition();
        // After 30 idled seconds the position must be at least 30000 ms, with under 5000 ms of
        // slack for the pause to land.
        assertTrue("position " + position, position >= 30000 && position < 35000);
    }

    /** The media player the service's engine plays the current track with. */
    private MediaPlayer player() throws Exception {
        // Reads playerEngine as an SdkPlayerEngine's mediaPlayer field, so this works only while
        // the service plays through that engine.
        Field engine = AudioPlayService.class.getDeclaredField("playerEngine");
        engine.setAccessible(true);
        Field player = SdkPlayerEngine.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(engine.get(service));
    }

    /**
     * Sends only an ACTION_DOWN key event straight to MediaButtonEventReceiver; each press is one
     * broadcast.
     */
    private void press(int keyCode) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app(), MediaButtonEventReceiver.class);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app().sendBroadcast(button);
    }
}
