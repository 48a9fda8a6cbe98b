/*
 * Checks the hit-egg and red-packet pop-ups and the generic dialogs. HitEggDialog is built as an
 * activity from an intent carrying an AudioBean and egg info. RedPacketDialog and ConfirmDialog
 * are shown on a resumed MysettingActivity, and AutoDismissDialog is shown directly. Results are
 * read back through ShadowDialog, view text and the dialogs' showing or finishing state.
 */
package cn.com.jallatec.xiaoka.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.EggList;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.set.MysettingActivity;

/** The hit-egg and red-packet pop-ups, and the generic dialogs the screens use. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PopupJobsTest {

    /** A screen of the app resumed: the app is in front. */
    private static ActivityController<MysettingActivity> inFront() {
        // setup() runs create, start and resume, so the returned screen is resumed, which is the
        // in-front state the red packet depends on.
        return Robolectric.buildActivity(MysettingActivity.class).setup();
    }

    @Test
    public void hitEggShowsTheSongAndClosesOnItsButton() {
        // Title and artist are the two values asserted on the dialog's text views below.
        AudioBean audio = new AudioBean();
        audio.title = "海风示例曲";
        audio.artist = "示例歌手";
        audio.from = "0";
        audio.playurl = "http://audio.example/clip.mp3";
        Bundle extras = new Bundle();
        extras.putSerializable("audioBean", audio);
        extras.putSerializable("eggInfo", new EggList.Egginfo());
        // setup() takes the dialog activity through to resume before get() returns it.
        HitEggDialog egg = Robolectric.buildActivity(HitEggDialog.class,
                new Intent(RuntimeEnvironment.getApplication(), HitEggDialog.class).putExtras(extras)).setup().get();
        assertEquals("海风示例曲", ((TextView) egg.findViewById(R.id.hit_egg_songname)).getText().toString());
        assertEquals("示例歌手", ((TextView) egg.findViewById(R.id.tv_hit_name)).getText().toString());
        // The close button finishes the activity rather than only hiding a view.
        egg.findViewById(R.id.hit_egg_close).performClick();
        assertTrue(egg.isFinishing());
    }

    @Test
    public void hitEggWithoutASongClosesAtOnce() {
        Bundle extras = new Bundle();
        // A bare AudioBean with no egg info makes the dialog finish during setup, before any
        // click.
        extras.putSerializable("audioBean", new AudioBean());
        HitEggDialog egg = Robolectric.buildActivity(HitEggDialog.class,
                new Intent(RuntimeEnvironment.getApplication(), HitEggDialog.class).putExtras(extras)).setup().get();
        assertTrue(egg.isFinishing());
    }

    @Test
    public void redPacketShowsItsAmountOnlyWhileTheAppIsInFront() {
        ActivityController<MysettingActivity> screen = inFront();
        Activity activity = screen.get();
        // Type 2 with amount 30 is expected to render as "30M" with the data-traffic label.
        new RedPacketDialog().showRedPacket(activity, 2, 30);
        Dialog packet = ShadowDialog.getLatestDialog();
        assertEquals("30M", ((TextView) packet.findViewById(R.id.tv_huafei)).getText().toString());
        assertEquals("流量", ((TextView) packet.findViewById(R.id.tv_red_packet_type)).getText().toString());
        packet.findViewById(R.id.rl_packet_close).performClick();
        // The close area dismisses the dialog it belongs to.
        assertFalse(packet.isShowing());

        // another app comes in front
        screen.pause();
        // Resetting clears the latest-dialog record, so the null check below only sees dialogs
        // created after the pause.
        ShadowDialog.reset();
        new RedPacketDialog().showRedPacket(activity, 1, 5);
        // With the screen paused, showRedPacket creates no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmAndAutoDismissDialogs() {
        Activity activity = inFront().get();
        // A one-element array lets the lambda record the click, since lambdas can only capture
        // effectively final locals.
        final boolean[] confirmed = {false};
        ConfirmDialog confirm = new ConfirmDialog();
        // The arguments are the message, the two button labels, null and a confirm listener. The
        // test shows the listener runs on tv_confirm and the dialog closes afterwards.
        confirm.showDialog(activity, "您确定要退出登录？", "取消", "确定", null, v -> confirmed[0] = true);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("您确定要退出登录？", ((TextView) shown.findViewById(R.id.one_content_text)).getText().toString());
        shown.findViewById(R.id.tv_confirm).performClick();
        assertTrue(confirmed[0]);
        assertFalse(shown.isShowing());

        AutoDismissDialog note = new AutoDismissDialog(activity, "已发送");
        note.show();
        assertTrue(note.isShowing());
        // Polls for at most 5000 ms in 50 ms steps. Real sleep lets time pass, and idle() runs
        // main-looper work that is already due, so nothing is assumed about when the dialog
        // dismisses itself within that bound.
        for (int waited = 0; note.isShowing() && waited < 5000; waited += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Stops waiting on interrupt and leaves the outcome to the assertion below.
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(note.isShowing());
    }
}
