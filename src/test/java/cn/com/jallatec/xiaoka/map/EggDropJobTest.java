package cn.com.jallatec.xiaoka.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.dialog.EggRecordDialog;
import cn.com.jallatec.xiaoka.dialog.HitEggDialog;
import cn.com.jallatec.xiaoka.domain.EggPosition;
import cn.com.jallatec.xiaoka.map.activity.EggsPlaceChooseActivity;
import cn.com.jallatec.xiaoka.map.activity.MyCollectionActivity;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.util.ServerRequests;

/**
 * Dropping a music egg: the place screen (guide, position from the last fix), the collection
 * picker it opens, and the chosen audio handed back, which brings up the recording dialog.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EggDropJobTest {

    @BeforeClass
    public static void startServers() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopServers() {
        Backend.stop();
    }

    @Before
    public void locate() {
        // No microphone permission: the dialog then records nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        System.setProperty("amap.location", "30.2425,120.1500");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @After
    public void forget() {
        System.clearProperty("amap.location");
        System.clearProperty("iflytek.heard");
        // the recording dialog left open keeps its static "recording" mark, which holds back hit eggs
        EggRecordDialog.isRecording = false;
    }

    @Test
    public void guideThenCollectionThenTheRecordingDialogForTheChosenAudio() throws InterruptedException {
        ActivityController<EggsPlaceChooseActivity> controller = Robolectric.buildActivity(EggsPlaceChooseActivity.class).setup();
        EggsPlaceChooseActivity eggs = controller.get();
        View guide = eggs.findViewById(R.id.ll_guidance_page);
        assertEquals(View.VISIBLE, guide.getVisibility());
        eggs.findViewById(R.id.btn_sure).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(eggs.getSharedPreferences("map", 0).getBoolean("isfirst", true));

        eggs.findViewById(R.id.iv_egg_commit).performClick();
        Intent collection = shadowOf(eggs).getNextStartedActivity();
        assertEquals(MyCollectionActivity.class.getName(), collection.getComponent().getClassName());

        // Without an account the collection sends the user to log in.
        ActivityController<MyCollectionActivity> picker = Robolectric.buildActivity(MyCollectionActivity.class, collection).setup();
        picker.windowFocusChanged(true);
        assertEquals(MLoginActivity.class.getName(), shadowOf(picker.get()).getNextStartedActivity().getComponent().getClassName());

        // The picker hands the chosen audio back to the running place screen (singleTask), which
        // opens the recording dialog on its main thread.
        AudioBean audio = new AudioBean();
        audio.aid = "5500003";
        audio.title = "海风示例曲";
        audio.artist = "示例歌手";
        controller.pause();
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), EggsPlaceChooseActivity.class)
                .putExtra("audiobean", audio));
        controller.resume();
        Dialog recording = ShadowDialog.getLatestDialog();
        assertNotNull(recording.findViewById(R.id.iv_yuyin));
        // closed again, or its countdown would go on and stop and commit during a later test
        recording.dismiss();
    }

    @Test
    public void anAllowedMicrophoneDropsTheEggWithItsRecordingAsAnMp3ThatANeighbourPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.setProperty("iflytek.heard", "这首歌送给路过的你");
        Backend.signIn(app, "13600000032");
        EggsPlaceChooseActivity eggs = Robolectric.buildActivity(EggsPlaceChooseActivity.class).setup().get();
        EggPosition place = new EggPosition();
        place.setLatitude(30.2741);
        place.setLongitude(120.1551);
        AudioBean audio = new AudioBean();
        audio.aid = "5500003";
        new EggRecordDialog().showMapEggDialog(eggs, audio, place);
        // the prompt, five seconds of recording, the words heard, the MP3 uploaded, then the commit
        for (int waited = 0; ShadowToast.shownToastCount() == 0 && waited < 60000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("埋蛋成功", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_info)).getText().toString());
        String recording = ServerRequests.queryMyCommittedEggList(1, 10).get(0).egginfo.getUseraudiourl();
        byte[] mp3;
        try (InputStream in = new URL(recording).openStream()) {
            mp3 = in.readAllBytes();
        }
        // an MPEG audio frame (sync bits) of about six seconds at the encoder's rate
        assertTrue((mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
        assertTrue(mp3.length > 5000 && mp3.length < 100000);

        // a neighbour comes by: the location report meets the egg and opens it, which plays the recording first
        Backend.signIn(app, "13600000033");
        System.setProperty("amap.location", "30.2742,120.1552");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ServerRequests.uploadLocation("120.1552", "30.2742", "杭州", "杭州市西湖区");
        Intent met = shadowOf(app).getNextStartedActivity();
        assertEquals(HitEggDialog.class.getName(), met.getComponent().getClassName());
        HitEggDialog dialog = Robolectric.buildActivity(HitEggDialog.class, met).setup().get();
        // the car is on mobile data: play on
        for (int waited = 0; (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) == null)
                && waited < 10000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Field field = HitEggDialog.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(dialog);
        assertEquals(DataSource.toDataSource(dialog, Uri.parse(recording)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        dialog.finish();
    }

    @Test
    public void aRefusedMicrophoneDropsTheEggWithoutAudioWhenTheCountdownEnds() throws Exception {
        Backend.signIn(RuntimeEnvironment.getApplication(), "13600000031");
        EggsPlaceChooseActivity eggs = Robolectric.buildActivity(EggsPlaceChooseActivity.class).setup().get();
        EggPosition place = new EggPosition();
        place.setLatitude(30.2425);
        place.setLongitude(120.15);
        AudioBean audio = new AudioBean();
        audio.aid = "5500003";
        // what the screen shows on the main thread for a new intent carrying audio
        new EggRecordDialog().showMapEggDialog(eggs, audio, place);
        Dialog recording = ShadowDialog.getLatestDialog();
        for (int waited = 0; shadowOf(eggs).getLastRequestedPermission() == null && waited < 10000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        eggs.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        for (int waited = 0; ServerRequests.queryMyCommittedEggList(1, 10).isEmpty() && waited < 15000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertFalse(recording.isShowing());
        assertEquals("", ServerRequests.queryMyCommittedEggList(1, 10).get(0).egginfo.getUseraudiourl());
    }
}
