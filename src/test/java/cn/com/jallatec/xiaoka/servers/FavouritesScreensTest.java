/*
 * Checks that a song favourited through the request API shows up in the music hub's favourites
 * list. The test signs a user in, finds a song by searching and uploads it as a favourite. It then
 * opens MusicRadioActivity on its third tab and waits for the list to fill before reading the
 * first song row.
 */
package cn.com.jallatec.xiaoka.servers;

import static cn.com.jallatec.xiaoka.servers.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.utils.KuwoRequest;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;

/** A logged-in user's favourites (the music hub's third tab) come from the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FavouritesScreensTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @After
    public void cleanUp() {
        ReplacementServers.cleanUp();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Test
    public void theFavouritesTabListsTheAccountsSongs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServers.signIn(app, "13600000007");
        // get(1) takes the search's second result, and uploadCollect stores it as a favourite of
        // the signed-in user.
        AudioBean liked = KuwoRequest.searchMusic("示例歌手甲", 0, 10, true).get(1);
        ServerReqMusic.uploadCollect(liked);

        // Tab index 2 is the third tab, the favourites.
        Intent tab = new Intent(app, MusicRadioActivity.class).putExtra("START_TAB_NUB", 2);
        ViewPager pager = ReplacementServers.open(MusicRadioActivity.class, tab).findViewById(R.id.message_viewpager);
        // The fragment for page 2 is taken from the pager's adapter, and its list is found in that
        // fragment's view.
        ListView favourites = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.lv);
        // row 0 is the list's pull-to-refresh header, and its load-more footer comes last
        waitFor(() -> favourites.getAdapter() != null && favourites.getAdapter().getCount() > 2);
        // With a header and a footer in the list, a count above 2 means at least one song row, and
        // row 1 is the first of them.
        TextView title = favourites.getAdapter().getView(1, null, favourites).findViewById(R.id.tv_titles);
        assertEquals(liked.title, title.getText().toString());
    }
}
