/*
 * Runs against the test Backend, which is started once for the whole class. A play is uploaded to
 * the backend and also saved in the local play_history table, after both the app session and the
 * backend login exist for the same number. The history screen must then list the play, and its
 * delete button must empty the screen, the local table and the backend's list.
 */
package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.my.PlayHistoryActivity;
import cn.com.jallatec.xiaoka.music.db.PlayRecordDbUtil;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;

/** Play history: a logged-in user's plays come from the backend; "delete" clears them there and here. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlayHistoryTest {

    /**
     * Started before the first test and stopped after the last one, so backend data can outlive a
     * single test.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    @Test
    public void thePlaysAreListedAndDeleteClearsThemOnTheBackendAndOnTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Chat.signIn("13700000011");
        Backend.logIn(app, "13700000011");
        // what the player records of a play
        AudioBean play = new AudioBean();
        play.aid = "a-1";
        play.title = "夜空中最亮的星";
        play.artist = "逃跑计划";
        play.playurl = "http://audio.example/a-1.mp3";
        play.duration = 250;
        // A status of "0" in the upload answer counts as success; the same play is then stored
        // locally as type music.
        assertEquals("0", ServerReqMusic.uploadPlayHistory(play).get("status"));
        PlayRecordDbUtil.insertPlayHistoryOrCollect(play, "play_history", "music");

        PlayHistoryActivity history = Robolectric.buildActivity(PlayHistoryActivity.class).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.lv);
        // The list becomes visible only once it has loaded, so its visibility is what the test
        // waits on.
        Chat.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // row 0 is the list's header
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("夜空中最亮的星", ((TextView) row.findViewById(R.id.tv_titles)).getText().toString());

        // The screen and the local table are checked right after the click, but the backend's list
        // only by polling, since it empties later.
        history.findViewById(R.id.delete).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_no_data).getVisibility());
        assertTrue(PlayRecordDbUtil.queryPlayHistoryOrCollect("play_history").isEmpty());
        Chat.waitFor(() -> ServerReqMusic.getPlayHistory(1).isEmpty());
        assertTrue(ServerReqMusic.getPlayHistory(1).isEmpty());
    }
}
