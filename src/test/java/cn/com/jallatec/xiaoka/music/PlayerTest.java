/*
 * Robolectric tests of the two player screens and of two play-list adapters. play() loads three
 * songs under a given PlayType, starts at index 0 through PlayController and waits for song "1".
 * The screens opened afterwards with MusicTest.open show that state. Taps on their buttons are
 * checked by waiting for the service to change, and collecting by waiting for
 * ServerLocalDataUtil.isCollect. The adapter tests measure and lay out a ListView of 800 by 800
 * pixels to count the rows it actually shows. closeScreens runs after each test.
 */
package cn.com.jallatec.xiaoka.music;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.PlayListAdapter2;
import cn.com.jallatec.xiaoka.adapter.PlayListWindowAdapter;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.utils.ServerLocalDataUtil;
import cn.com.jallatec.xiaoka.music.view.PlayBrocastActivity;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;

import static cn.com.jallatec.xiaoka.music.MusicTest.audio;
import static cn.com.jallatec.xiaoka.music.MusicTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The general player and the smart-radio player driving the playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Fetched before each test; play() and the assertions share it.
     */
    private AudioPlayService service;

    @Before
    public void setUp() throws Exception {
        service = MusicTest.service();
    }

    private void play(PlayerConstant.PlayType type) throws Exception {
        service.replacePlayList(Arrays.asList(audio("1", "一"), audio("2", "二"), audio("3", "三")), type);
        // playNext(0) starts the freshly replaced list at its first song, id "1".
        PlayController.getInstance().playNext(0);
        await(() -> service.isPlaying() && MusicTest.current(service, "1"));
    }

    /**
     * A player looks up on a thread of its own whether the song it shows is collected, and a tap
     * toggles what it found; until the lookup for the new song lands it still holds the last one's.
     */
    private static void tapCollect(final View collect) throws Exception {
        // Waiting for FALSE rather than any value means the current song has to start uncollected,
        // so the single click below marks it collected.
        await(() -> Boolean.FALSE.equals(collect.getTag(R.id.is_collect)));
        collect.performClick();
    }

    @After
    public void closeScreens() {
        MusicTest.closeScreens();
    }

    @Test
    public void thePlayersRingIsRoundAndItsCoverSaysPauseWhilePlaying() throws Exception {
        play(PlayerConstant.PlayType.SEARCH);
        PlaySearchActivity player = MusicTest.open(PlaySearchActivity.class);
        View ring = player.findViewById(R.id.player_seekbar);
        // The ring must be laid out with a positive width and a height equal to it.
        assertTrue(ring.getMeasuredWidth() > 0);
        assertEquals(ring.getMeasuredWidth(), ring.getMeasuredHeight());
        // While playing, the play triangle is hidden and the icon carries a foreground.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.img_playTriangle).getVisibility());
        assertNotNull(player.findViewById(R.id.img_audioIcon).getForeground());
    }

    @Test
    public void generalPlayerSkipsPausesCollectsAndPicksFromItsList() throws Exception {
        play(PlayerConstant.PlayType.SEARCH);
        PlaySearchActivity player = MusicTest.open(PlaySearchActivity.class);
        assertEquals("一", ((TextView) player.findViewById(R.id.song)).getText().toString());

        player.findViewById(R.id.btn_next).performClick();
        await(() -> MusicTest.current(service, "2"));
        assertEquals("二", ((TextView) player.findViewById(R.id.song)).getText().toString());
        player.findViewById(R.id.btn_previous).performClick();
        await(() -> MusicTest.current(service, "1"));
        // The icon area toggles play and pause, so one tap while playing pauses.
        player.findViewById(R.id.icon_layout).performClick();
        await(() -> service.isPaused());
        tapCollect(player.findViewById(R.id.img_colls));
        await(() -> ServerLocalDataUtil.isCollect("1"));

        // The play list opens in a popup window, which is read back through the application's
        // shadow.
        player.findViewById(R.id.img_play_list).performClick();
        ListView list = shadowOf(MusicTest.app()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_play_list);
        // One row for each of the three songs loaded by play().
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(MusicTest.app()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_play_mode).performClick();
        // One tap on the mode button leaves mode 0 and a label reading 随机播放.
        assertEquals(0, service.getPlayMode());
        assertEquals("随机播放", ((TextView) shadowOf(MusicTest.app()).getLatestPopupWindow().getContentView().findViewById(R.id.mode)).getText());
        // Clicking the row at position 2 plays the third song, id "3".
        list.performItemClick(list.getChildAt(2), 2, 2);
        await(() -> service.isPlaying() && MusicTest.current(service, "3"));
    }

    @Test
    public void aPlayListWindowEmptiedWithNullLaysOutNoRows() {
        PlayListWindowAdapter adapter = new PlayListWindowAdapter(RuntimeEnvironment.getApplication());
        ListView rows = new ListView(RuntimeEnvironment.getApplication());
        rows.setAdapter(adapter);
        adapter.setData(Arrays.asList(audio("1", "一"), audio("2", "二")));
        assertEquals(2, rowsLaidOut(rows));
        // Passing null must clear the rows rather than keep the old two.
        adapter.setData(null);
        assertEquals(0, rowsLaidOut(rows));
    }

    @Test
    public void aSearchPlayListEmptiedWithNullLaysOutNoRows() {
        PlayListAdapter2 adapter = new PlayListAdapter2(RuntimeEnvironment.getApplication());
        ListView rows = new ListView(RuntimeEnvironment.getApplication());
        rows.setAdapter(adapter);
        adapter.replaceList(Arrays.asList(audio("1", "一"), audio("2", "二")));
        assertEquals(2, rowsLaidOut(rows));
        adapter.replaceList(null);
        assertEquals(0, rowsLaidOut(rows));
    }

    /** Lays the list out as a screen would and counts the rows it shows. */
    private static int rowsLaidOut(ListView rows) {
        // Rows are views only after a measure and a layout, so getChildCount would report 0 before
        // both calls regardless of the data.
        int size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        rows.measure(size, size);
        rows.layout(0, 0, 800, 800);
        return rows.getChildCount();
    }

    @Test
    public void smartRadioPlayerSkipsAndCollects() throws Exception {
        // The smart-radio screen is tested on a RECOMMEND list.
        play(PlayerConstant.PlayType.RECOMMEND);
        PlayBrocastActivity radio = MusicTest.open(PlayBrocastActivity.class);
        radio.findViewById(R.id.next).performClick();
        await(() -> MusicTest.current(service, "2"));
        tapCollect(radio.findViewById(R.id.img_coll));
        // The collect tap applies to song "2", the one playing after the skip.
        await(() -> ServerLocalDataUtil.isCollect("2"));
        radio.findViewById(R.id.icon_layout).performClick();
        await(() -> service.isPaused());
        // After pausing, the screen still shows a song title.
        assertTrue(((TextView) radio.findViewById(R.id.song)).getText().length() > 0);
    }
}
