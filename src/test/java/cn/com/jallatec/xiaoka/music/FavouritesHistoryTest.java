/*
 * Checks that tapping a row in the favourites tab or on the play history screen plays that local
 * list with the matching play type. Each test first takes the bound play service from
 * MusicTest.service() and seeds rows through ServerLocalDataUtil. It then opens the screen, taps
 * the first real row through tapFirstRow and polls with await until the service reports playing.
 * Screens opened in a test are torn down after it.
 */
package cn.com.jallatec.xiaoka.music;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.my.PlayHistoryActivity;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.db.PlayRecordDbUtil;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.ServerLocalDataUtil;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;

import static cn.com.jallatec.xiaoka.music.MusicTest.app;
import static cn.com.jallatec.xiaoka.music.MusicTest.audio;
import static cn.com.jallatec.xiaoka.music.MusicTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Favourites (the hub's third tab) and play history of a logged-out user, kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesHistoryTest {
    /**
     * Set before each test, so each test works with the service whose startup run has already
     * finished.
     */
    private AudioPlayService service;

    @Before
    public void setUp() throws Exception {
        service = MusicTest.service();
    }

    /** Row 0 of these lists is their pull-to-refresh header. */
    private void tapFirstRow(final ListView list) throws Exception {
        // The count must be above one so that a data row exists behind the header; if the list
        // stays empty, await fails after its retries.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // Position 1 and id 1 address the first data row, and its view is built fresh from the
        // adapter.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The tap raises the mobile-data question, and confirm() answers it or fails the test when
        // it is missing.
        MusicTest.confirm();
    }

    @After
    public void closeScreens() {
        MusicTest.closeScreens();
    }

    @Test
    public void favouritesPlayAsTheCollectList() throws Exception {
        // the local collect table outlives a test class (PlayerTest collects too)
        for (cn.com.jallatec.xiaoka.music.domain.AudioBean left : PlayRecordDbUtil.queryPlayHistoryOrCollect("collect")) {
            // Emptying the table first makes the later count of two depend only on the two inserts
            // below.
            ServerLocalDataUtil.deleteCollect(left);
        }
        ServerLocalDataUtil.insertCollect(audio("f1", "收藏一"));
        ServerLocalDataUtil.insertCollect(audio("f2", "收藏二"));
        // START_TAB_NUB 2 opens the hub on the favourites tab.
        Intent tab = new Intent(app(), MusicRadioActivity.class).putExtra("START_TAB_NUB", 2);
        MusicRadioActivity hub = MusicTest.open(MusicRadioActivity.class, tab);
        ViewPager pager = hub.findViewById(R.id.message_viewpager);
        // The fragment for tab 2 is fetched from the adapter to reach its list view.
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();

        tapFirstRow((ListView) page.findViewById(R.id.lv));
        await(() -> service.isPlaying() && service.getPlayType() == PlayerConstant.PlayType.COLLECT);
        // Both collected rows become the play list, not only the tapped one.
        assertEquals(2, service.getPlayListSize());
        // The tap also starts the player screen.
        assertEquals(PlaySearchActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyPlaysAsTheHistoryList() throws Exception {
        ServerLocalDataUtil.insertPlayHistory(audio("p1", "听过一"));
        PlayHistoryActivity history = MusicTest.open(PlayHistoryActivity.class);
        tapFirstRow((ListView) history.findViewById(R.id.lv));
        // Rows from earlier tests may remain in the history table, so only the current aid is
        // checked and not the list size.
        await(() -> service.isPlaying() && service.getPlayType() == PlayerConstant.PlayType.HISTORY
                && MusicTest.current(service, "p1"));
    }
}
