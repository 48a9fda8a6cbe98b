/*
 * Robolectric tests of the search screen and the screens it leads to, against local servers
 * started once for the class. search() opens SearchActivity with a word and waits for its pager,
 * and tab() selects a page and returns that page's list. Tests click rows, accept any prompt with
 * MusicTest.confirm and wait for the service to play the expected song. Others check the search
 * history kept in the music database, voice commands through IflytekOrderHandler, and a radio's
 * albums. closeScreens runs after each test.
 */
package cn.com.jallatec.xiaoka.music;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.AlbumActivity;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.music.view.RadioDetailActivity;
import cn.com.jallatec.xiaoka.music.view.SearchActivity;

import static cn.com.jallatec.xiaoka.music.MusicTest.app;
import static cn.com.jallatec.xiaoka.music.MusicTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Search with its song, album and programme tabs and its history, and the albums of a search or a radio, on the replacement APIs. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SearchTest {

    @BeforeClass
    public static void startServers() throws Exception {
        MusicTest.startServers();
    }

    @AfterClass
    public static void stopServers() {
        MusicTest.stopServers();
    }

    private SearchActivity search(String words) throws Exception {
        // The word is passed in the "MusicName" extra, and the screen searches for it.
        Intent intent = new Intent(app(), SearchActivity.class).putExtra("MusicName", words);
        final SearchActivity search = MusicTest.open(SearchActivity.class, intent);
        // The pager appears after the activity opens, so tab() waits on it.
        await(() -> search.findViewById(R.id.message_viewpager) != null);
        return search;
    }

    private ListView tab(SearchActivity search, int page) throws Exception {
        final ViewPager pager = search.findViewById(R.id.message_viewpager);
        pager.setCurrentItem(page);
        // Idling lets the pager attach the selected page's fragment, whose view holds the list
        // with id lv.
        MusicTest.idle();
        return (ListView) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter())
                .getItem(page).getView().findViewById(R.id.lv);
    }

    @After
    public void closeScreens() {
        MusicTest.closeScreens();
    }

    @Test
    public void songsFoundPlayInTheGeneralPlayer() throws Exception {
        final AudioPlayService service = MusicTest.service();
        SearchActivity search = search("示例歌手甲");
        final ListView songs = tab(search, 0);
        await(() -> songs.getAdapter().getCount() == 2);

        // A row view is built from the adapter so the click carries a real view for position 0.
        songs.performItemClick(songs.getAdapter().getView(0, null, songs), 0, 0);
        // on mobile data the player asks first
        MusicTest.confirm();
        // The first song found has aid "5500001", and it must be the one playing.
        await(() -> service.isPlaying() && MusicTest.current(service, "5500001"));
        assertEquals(PlayerConstant.PlayType.SEARCH, service.getPlayType());
        assertEquals(PlaySearchActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAlbumFoundOpensAndPlays() throws Exception {
        SearchActivity search = search("早间新闻");
        final ListView albums = tab(search, 1);
        await(() -> albums.getAdapter().getCount() > 0);
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), open.getComponent().getClassName());
        final AlbumActivity album = MusicTest.open(AlbumActivity.class, open);
        final ListView rows = album.findViewById(R.id.rl);
        final android.view.View play = album.findViewById(R.id.icon_play_traingle);
        // the rows fill in on the loading thread; the button plays once the page is shown on screen
        await(() -> rows.getAdapter().getCount() > 0 && play.hasOnClickListeners());

        final AudioPlayService service = MusicTest.service();
        play.performClick();
        MusicTest.confirm();
        // The whole album becomes the play list, starting at its first row.
        await(() -> service.isPlaying() && service.getPlayPosition() == 0 && service.getPlayListSize() == rows.getAdapter().getCount());
        assertEquals(PlaySearchActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aProgrammeFoundPlays() throws Exception {
        final AudioPlayService service = MusicTest.service();
        final SearchActivity search = search("早间新闻");
        final ListView programmes = tab(search, 2);
        await(() -> programmes.getAdapter().getCount() > 0);
        // The expected aid is taken from the screen's own results before the click.
        final String aid = search.issueResults.get(0).aid;
        programmes.performItemClick(programmes.getAdapter().getView(0, null, programmes), 0, 0);
        MusicTest.confirm();
        await(() -> service.isPlaying() && MusicTest.current(service, aid));
        assertEquals(PlayerConstant.PlayType.SEARCH, service.getPlayType());
    }

    @Test
    public void theSearchPageShowsItsHistoryOnlyOnceAWordWasSearched() throws Exception {
        // Opened without a word, the screen keeps its history area hidden.
        assertFalse(MusicTest.open(SearchActivity.class).findViewById(R.id.search_history_ll).isShown());
        search("示例歌手甲");
        // the word is kept once its search is done; the clear button reads the history again
        final SearchActivity again = MusicTest.open(SearchActivity.class);
        final View history = again.findViewById(R.id.search_history_ll);
        await(() -> {
            // Each check taps clear again, since the word may be saved after an earlier tap.
            again.findViewById(R.id.clear).performClick();
            return history.isShown();
        });
    }

    @Test
    public void aNameSaidThatIsInTheResultsButInNoTitleIsSearchedFor() throws Exception {
        // the songs' singer and the programmes' host are in the results, but in no title
        SearchActivity songs = search("示例歌手甲");
        final ListView songRows = tab(songs, 0);
        await(() -> songRows.getAdapter().getCount() == 2);
        shadowOf(app()).clearNextStartedActivities();
        // The singer's name matches a result but no title, so the voice listener must start a new
        // search for it under "MusicName".
        IflytekOrderHandler.getInstance().currentListener.check("示例歌手甲");
        Intent again = shadowOf(app()).getNextStartedActivity();
        assertNotNull(again);
        assertEquals("示例歌手甲", again.getStringExtra("MusicName"));

        SearchActivity programmes = search("早间新闻");
        final ListView programmeRows = tab(programmes, 2);
        await(() -> programmeRows.getAdapter().getCount() > 0);
        shadowOf(app()).clearNextStartedActivities();
        // Likewise for the programmes' host name.
        IflytekOrderHandler.getInstance().currentListener.check("主播甲");
        again = shadowOf(app()).getNextStartedActivity();
        assertNotNull(again);
        assertEquals("主播甲", again.getStringExtra("MusicName"));
    }

    @Test
    public void nextSaidWithAnEmptyPlayListDoesNotCrash() throws Exception {
        final AudioPlayService service = MusicTest.service();
        PlayController.getInstance().stopPlayAndClearPlayList();
        await(() -> service.getPlayListSize() == 0);
        MusicTest.open(SearchActivity.class);
        // The reply callback registered under 8009 handles the spoken word with an empty list; the
        // test passes if no exception is thrown.
        IflytekOrderHandler.getInstance().replyCallbacks.get(8009).handle("下一首");
    }

    @Test
    public void aWordSearchedAgainKeepsAFullHistoryOfTen() throws Exception {
        android.database.sqlite.SQLiteDatabase db = new cn.com.jallatec.xiaoka.music.db.DBMusicSQLiteHelper(app()).getWritableDatabase();
        for (int i = 0; i < 9; i++) {
            // Nine old words with dates 100 to 108; the first column is left null.
            db.execSQL("insert into search_history values(?,?,?)", new Object[]{null, "旧词" + i, 100 + i});
        }
        // The searched word is already present with date 50, making ten rows.
        db.execSQL("insert into search_history values(?,?,?)", new Object[]{null, "示例歌手甲", 50});
        search("示例歌手甲");
        await(() -> android.database.DatabaseUtils.longForQuery(db,
                "select count(*) from search_history where h_name='示例歌手甲' and date > 1000", null) == 1);
        // The count stays at ten: nothing is dropped and nothing is duplicated.
        assertEquals(10, android.database.DatabaseUtils.queryNumEntries(db, "search_history"));
    }

    @Test
    public void aRadiosAlbumsOpenTheirProgrammes() throws Exception {
        // The radio is chosen by "cid", with a title for the screen.
        Intent intent = new Intent(app(), RadioDetailActivity.class).putExtra("cid", "3300001").putExtra("title", "示例电台");
        RadioDetailActivity radio = MusicTest.open(RadioDetailActivity.class, intent);
        final ListView albums = radio.findViewById(R.id.lv);
        // The radio lists three albums.
        await(() -> albums.getAdapter().getCount() == 3);
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        Intent open = shadowOf(radio).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), open.getComponent().getClassName());
        // The first album opens AlbumActivity with its id in the "albumId" extra.
        assertEquals("1100001", open.getStringExtra("albumId"));
        // the album's programmes are numbered in its order
        final ListView rows = MusicTest.open(AlbumActivity.class, open).findViewById(R.id.rl);
        // The adapter is set only after loading, so it is checked for null before its count.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // The first two rows read 第1期 and 第2期, counting from one in the album's order.
        assertEquals("第1期", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_qi)).getText().toString());
        assertEquals("第2期", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.tv_qi)).getText().toString());
    }
}
