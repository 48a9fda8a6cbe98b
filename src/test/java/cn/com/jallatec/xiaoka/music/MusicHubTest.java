/*
 * Exercises the music hub: its three pager tabs, opening a chosen tab from the START_TAB_NUB
 * extra, the search button and the now-playing slot. Tests that need playback first take the bound
 * service from MusicTest.service(). They replace its list with one sample audio, start it through
 * PlayController and await playing before they touch the hub, because the service plays on its own
 * thread. The slot leads to the player for the list's type, or to the interest screen when nothing
 * has played. Opened screens are closed after each test so that their voice handlers do not carry
 * over.
 */
package cn.com.jallatec.xiaoka.music;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;
import cn.com.jallatec.xiaoka.music.view.PlayBrocastActivity;
import cn.com.jallatec.xiaoka.music.view.SearchActivity;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.music.view.fragment.InterestActivity;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.PlayController;

import java.util.Arrays;

import static cn.com.jallatec.xiaoka.music.MusicTest.app;
import static cn.com.jallatec.xiaoka.music.MusicTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The music hub: radio, radar and favourites tabs; a voice order opens a tab; search; the playing badge. */
@RunWith(RobolectricTestRunner.class)
public class MusicHubTest {

    @After
    public void closeScreens() {
        MusicTest.closeScreens();
    }

    @Test
    public void hubShowsItsThreeTabsAndOpensTheAskedOne() {
        MusicRadioActivity hub = MusicTest.open(MusicRadioActivity.class);
        ViewPager pager = hub.findViewById(R.id.message_viewpager);
        // Exactly three pages are expected, titled radio, radar and favourites in that order.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("电台", pager.getAdapter().getPageTitle(0));
        assertEquals("雷达", pager.getAdapter().getPageTitle(1));
        assertEquals("收藏", pager.getAdapter().getPageTitle(2));

        Intent favourites = new Intent(app(), MusicRadioActivity.class).putExtra("START_TAB_NUB", 2);
        // A second hub opened with tab 2 requested must land on that page.
        MusicRadioActivity opened = MusicTest.open(MusicRadioActivity.class, favourites);
        assertEquals(2, ((ViewPager) opened.findViewById(R.id.message_viewpager)).getCurrentItem());

        // The view with id communication_phone leads to the search screen.
        hub.findViewById(R.id.communication_phone).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstOpenWithNothingPlayingHidesTheNowPlayingSlot() {
        MusicRadioActivity hub = MusicTest.open(MusicRadioActivity.class);
        // With nothing played yet, the slot is gone from the layout rather than merely invisible.
        assertEquals(View.GONE, hub.findViewById(R.id.layout_play_mode).getVisibility());
    }

    @Test
    public void thePlayingBadgeOpensThePlayerOrElseThePersonalRadio() throws Exception {
        AudioPlayService service = MusicTest.service();
        MusicRadioActivity hub = MusicTest.open(MusicRadioActivity.class);
        // Before any playback, a click on the slot opens the interest screen.
        hub.findViewById(R.id.layout_play_mode).performClick();
        assertEquals(InterestActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // A one-item SEARCH list is played from position 0, so the slot's next click must open the
        // search player.
        service.replacePlayList(Arrays.asList(MusicTest.audio("1", "一")), PlayerConstant.PlayType.SEARCH);
        PlayController.getInstance().playNext(0);
        // The poll waits for the service thread to report playing before the slot is clicked
        // again.
        await(() -> service.isPlaying() && MusicTest.current(service, "1"));
        hub.findViewById(R.id.layout_play_mode).performClick();
        assertEquals(PlaySearchActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRadioTabShowsThePersonalRadioAndRestartsIt() throws Exception {
        final AudioPlayService service = MusicTest.service();
        // A RECOMMEND list is what the radio tab shows as the personal radio, and the hub is
        // opened only after it plays so that the tab reads the current title.
        service.replacePlayList(Arrays.asList(MusicTest.audio("1", "一")), PlayerConstant.PlayType.RECOMMEND);
        PlayController.getInstance().playNext(0);
        await(() -> service.isPlaying() && MusicTest.current(service, "1"));
        MusicRadioActivity hub = MusicTest.open(MusicRadioActivity.class);
        ViewPager pager = hub.findViewById(R.id.message_viewpager);
        // Tab 0's fragment view holds the radio card.
        View radio = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        assertEquals("一", ((TextView) radio.findViewById(R.id.song)).getText().toString());
        // The album logo opens the broadcast player.
        radio.findViewById(R.id.logo_album2).performClick();
        assertEquals(PlayBrocastActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // After the mobile-data question is confirmed, restarting shows the search indicator,
        // opens the interest screen and stops playback.
        radio.findViewById(R.id.restart).performClick();
        // on mobile data the radio asks first
        MusicTest.confirm();
        assertEquals(View.VISIBLE, radio.findViewById(R.id.startsearch).getVisibility());
        assertEquals(InterestActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Playback stops on the service thread, so the test polls instead of asserting at once.
        await(() -> !service.isPlaying());
    }
}
