/*
 * Robolectric tests that run the app's screens against the replacement servers, with the car's fix
 * supplied through the "amap.location" system property as "latitude,longitude". After each test,
 * cleanUp clears that property, sets EggRecordDialog.isRecording back to false and calls
 * ReplacementServers.cleanUp to close the screens it opened and clear the sign-in. One test puts
 * the fix where a sample egg lies and expects the HitEggDialog to start with the egg's song. The
 * other plays a searched song and presses the player's egg button, then polls the backend until
 * the egg is committed at the fix.
 */
package cn.com.jallatec.xiaoka.servers;

import static cn.com.jallatec.xiaoka.servers.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.dialog.EggRecordDialog;
import cn.com.jallatec.xiaoka.dialog.HitEggDialog;
import cn.com.jallatec.xiaoka.domain.EggList;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.KuwoRequest;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.set.VoiceSettingActivity;
import cn.com.jallatec.xiaoka.util.ServerRequests;

/** Where the car is (the location service's fix), the backend's eggs open their song, and the player drops one there. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlaceScreensTest {

    /**
     * Runs once for the class; each test signs in its own number.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @After
    public void cleanUp() {
        // Cleared so the next test's location service does not start with this test's fix.
        System.clearProperty("amap.location");
        // The static recording flag is reset after each test, so no test begins with it left true.
        EggRecordDialog.isRecording = false;
        ReplacementServers.cleanUp();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Test
    public void aFixNearAnEggOpensItWithItsSong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServers.signIn(app, "13500000011");
        // Opens a screen so the app is running while the fix is reported.
        ReplacementServers.open(VoiceSettingActivity.class, null);
        // where the sample egg lies; the location service reports its first fix to the backend
        System.setProperty("amap.location", "22.543099,114.057868");
        // Advances six seconds of looper time so the location service's delayed work runs and
        // reports the first fix.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Intent[] egg = new Intent[1];
        // getNextStartedActivity removes each started intent it returns, so the loop checks every
        // one as it comes and keeps only the HitEggDialog intent.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && HitEggDialog.class.getName().equals(next.getComponent().getClassName())) {
                egg[0] = next;
            }
            return egg[0] != null;
        });
        // Building the dialog with the captured intent passes it the extras it started with.
        HitEggDialog dialog = ReplacementServers.open(HitEggDialog.class, egg[0]);
        assertEquals("晴天示例曲", ((TextView) dialog.findViewById(R.id.hit_egg_songname)).getText().toString());
    }

    /** No word is said while the dialog records: the egg is dropped with the song alone. */
    @Test
    public void thePlayersEggButtonDropsThePlayingSongWhereTheCarIs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted because pressing the egg button leads to the recording dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ReplacementServers.signIn(app, "13500000012");
        System.setProperty("amap.location", "31.230400,121.473700");
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        AudioBean song = KuwoRequest.searchMusic("示例歌手乙", 0, 10, true).get(0);
        // Waits until the play service is bound; the search before it runs directly against the
        // music search server.
        waitFor(() -> PlayServiceHelper.getAudioPlayService() != null);
        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        service.replacePlayList(Collections.singletonList(song), PlayerConstant.PlayType.SEARCH);
        // Plays the only song in the new list, and the next wait confirms it is the current audio.
        PlayController.getInstance().playNext(0);
        waitFor(() -> service.getCurrentAudio() != null);

        PlaySearchActivity player = ReplacementServers.open(PlaySearchActivity.class, null);
        player.findViewById(R.id.ll_music_egg).performClick();
        // the prompt, then five seconds of recording, then the commit
        List<EggList> dropped = Collections.emptyList();
        // For up to 20 seconds of real time, each pass advances the main looper one second, sleeps
        // 250 ms and asks the backend for this user's committed eggs.
        for (long until = System.currentTimeMillis() + 20000; dropped.isEmpty() && System.currentTimeMillis() < until; ) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(250);
            dropped = ServerRequests.queryMyCommittedEggList(1, 10);
        }
        assertEquals(1, dropped.size());
        assertEquals("海风示例曲", dropped.get(0).eggplayinfo.TITLE);
        // The stored latitude's first seven characters must equal the fix's latitude, "31.230400"
        // cut to "31.2304".
        assertEquals("31.2304", dropped.get(0).egginfo.latitude.substring(0, 7));
    }
}
