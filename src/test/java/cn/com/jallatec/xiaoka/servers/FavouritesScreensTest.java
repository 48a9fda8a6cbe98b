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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.my.PlayHistoryActivity;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.utils.KuwoRequest;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;

/** A logged-in user's favourites and play history come from the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FavouritesScreensTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @After
    public void signOut() {
        ReplacementServers.signOut();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    /** Row 0 of these lists is their pull-to-refresh header. */
    private static String firstTitle(ListView list) throws Exception {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_titles)).getText().toString();
    }

    @Test
    public void theFavouritesTabAndTheHistoryListTheAccountsSongs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServers.signIn(app, "13600000007");
        AudioBean liked = KuwoRequest.searchMusic("晴天", 0, 10, true).get(0);
        AudioBean heard = KuwoRequest.searchMusic("示例歌手甲", 0, 10, true).get(1);
        ServerReqMusic.uploadCollect(liked);
        ServerReqMusic.uploadPlayHistory(heard);

        Intent tab = new Intent(app, MusicRadioActivity.class).putExtra("START_TAB_NUB", 2);
        ActivityController<MusicRadioActivity> hubScreen = Robolectric.buildActivity(MusicRadioActivity.class, tab).setup();
        MusicRadioActivity hub = hubScreen.get();
        ViewPager pager = hub.findViewById(R.id.message_viewpager);
        ListView favourites = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.lv);
        assertEquals(liked.title, firstTitle(favourites));
        ActivityController<PlayHistoryActivity> history = Robolectric.buildActivity(PlayHistoryActivity.class).setup();
        assertEquals(heard.title, firstTitle((ListView) history.get().findViewById(R.id.lv)));
        history.pause().stop().destroy();
        hubScreen.pause().stop().destroy();
    }
}
