/*
 * Exercises the app's music request classes against the replacement servers. It covers song search
 * and play links, radio albums and their paging, song categories and playlists, broadcast
 * schedules, and each user's favourites, play history and search history. Before each test the
 * config singleton gets the current application and a device id, and after each test the network
 * is marked disconnected. Only the last test logs in: it registers, stores the login mark in the
 * login_config preferences and marks the network connected, and favourites and histories are then
 * kept for that user.
 */
package cn.com.jallatec.xiaoka.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.domain.KaolaBroadcastProgramList_V12;
import cn.com.jallatec.xiaoka.domain.KuwoCategory;
import cn.com.jallatec.xiaoka.domain.KuwoCategroyPlayList;
import cn.com.jallatec.xiaoka.domain.KuwoPlayListDetail;
import cn.com.jallatec.xiaoka.music.domain.AlbumInfo;
import cn.com.jallatec.xiaoka.music.domain.AlbumIssue;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.utils.AudioRecommender;
import cn.com.jallatec.xiaoka.music.utils.CategoryUtil;
import cn.com.jallatec.xiaoka.music.utils.KaolaBroadcastRequest;
import cn.com.jallatec.xiaoka.music.utils.KaolaRequest;
import cn.com.jallatec.xiaoka.music.utils.KuwoRequest;
import cn.com.jallatec.xiaoka.music.utils.LeachBroUtil;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

/** Music search, play links, favourites and history through the app's music request classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MusicRequestsTest {

    private Context context;

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    /**
     * Undoes the setConnected(true) made by the favourites test, so later tests do not run as that
     * user.
     */
    @After
    public void logOut() {
        // the login state lives in a singleton that outlives the test
        AppConfig.getInstance().getNetworkInfo().setConnected(false);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().setContext(context);
        // as BaseApplication.initConfig does: the radio API activates the device by this id
        AppConfig.getInstance().getAppInfo().setAppId("robolectric-device");
    }

    @Test
    public void searchFindsSongsAndTheirLinksPlay() throws Exception {
        // Searching the singer's name returns both of their songs, with 晴天示例曲 first.
        List<AudioBean> songs = KuwoRequest.searchMusic("示例歌手甲", 0, 10, true);
        assertEquals(2, songs.size());
        assertEquals("晴天示例曲", songs.get(0).title);
        // The play link must really serve audio: the stream's first four bytes must spell RIFF,
        // the tag that opens a RIFF audio file such as a WAV.
        try (InputStream in = new URL(songs.get(0).playurl).openStream()) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            assertEquals("RIFF", new String(head, "US-ASCII"));
        }
        // A query that matches nothing returns an empty list.
        assertTrue(KuwoRequest.searchMusic("没有这首歌", 0, 10, false).isEmpty());
    }

    @Test
    public void radioAlbumsPageAndAudiosOpen() throws Exception {
        List<AudioBean> issues = KaolaRequest.searchAudios(context, "早间新闻", "1", "1", "10");
        assertEquals(2, issues.size());
        // Page "1" with size "1" holds a single issue, and its next field names page "2".
        AlbumIssue first = GsonUtil.fromJson(KaolaRequest.requestAudioList(issues.get(0).albumId, "1", "1", null), AlbumIssue.class);
        assertEquals(1, first.getResult().getList().size());
        assertEquals("2", first.getResult().getNext());
        AlbumIssue last = GsonUtil.fromJson(KaolaRequest.requestAudioList(issues.get(0).albumId, "2", "1", null), AlbumIssue.class);
        // On page 2 the next field is empty, which marks the last page.
        assertEquals("", last.getResult().getNext());
        AlbumInfo album = new AlbumInfo(); // a radio (Kaola) album asks for more of its own audios
        album.albumId = issues.get(0).albumId;
        // an audio that an earlier test played is filtered out: clear both of the album's
        LeachBroUtil.deleteFilter(first.getResult().getList().get(0).aid, "leach_brocast");
        LeachBroUtil.deleteFilter(last.getResult().getList().get(0).aid, "leach_brocast");
        // With both audios unfiltered, the recommender returns the album's two audios and sets
        // nextPage to -1, meaning no page remains.
        assertEquals(2, AudioRecommender.getAlbumRecommendMore(album).size());
        assertEquals(-1, album.nextPage);
        // The audio detail is read from the result object of the JSON answer.
        JSONObject detail = new JSONObject(KaolaRequest.requestAudioDetail(context, "2200003", null)).getJSONObject("result");
        assertEquals("相声小段 一", detail.getString("title"));
    }

    @Test
    public void songCategoriesLeadToPlaylistsAndTheirSongs() {
        KuwoCategory categories = KuwoRequest.getMusicCategory();
        // The first child of the first category supplies the id for the playlist query.
        String catId = categories.getData().getList().get(0).getChildren().get(0).getCatId();
        KuwoCategroyPlayList playlists = KuwoRequest.getPlayListCategory(catId, 0, 50);
        assertEquals(1, playlists.getData().getTotal());
        // The playlist's id is read with getCatId, the same getter the category entries use.
        KuwoPlayListDetail detail = KuwoRequest.getPlayListDetail(playlists.getData().getList().get(0).getCatId(), 0, 100);
        // The total counts the playlist's three songs.
        assertEquals(3, detail.getData().getTotal());
        assertEquals("晴天示例曲", detail.getData().getMusicList().get(0).getSongName());
    }

    @Test
    public void categoriesAndHotWordsLoad() {
        // Must run before findCategory, which looks categories up by id among what this call
        // loaded.
        CategoryUtil.loadCategories();
        // Id "167" is named 流行, and id "1750" has its categoryFrom set to "0".
        assertEquals("流行", CategoryUtil.findCategory("167").categroyName);
        assertEquals("0", CategoryUtil.findCategory("1750").categoryFrom);
        assertTrue(ServerReqMusic.getHotWords().contains("示例歌手甲"));
    }

    @Test
    public void broadcastProgrammesCoverTheDay() {
        List<KaolaBroadcastProgramList_V12.ResultBean> programmes = KaolaBroadcastRequest.getBroadcastProgramList("101", null).getResult();
        // Broadcast "101" has five programmes.
        assertEquals(5, programmes.size());
        long now = System.currentTimeMillis();
        int current = 0;
        for (KaolaBroadcastProgramList_V12.ResultBean p : programmes) {
            // Both ends of each programme count as inside it. Exactly one programme must be on air
            // now, so the schedule has to cover the current time.
            if (p.getStartTime() <= now && now <= p.getFinishTime()) {
                current++;
            }
        }
        assertEquals(1, current);
    }

    @Test
    public void favouritesHistoryAndSearchesFollowTheUser() {
        UserRequest.registerUser(context, "13600000006", "pw", "136****0006");
        String mark = UserRequest.loginUser(context, "13600000006", "pw").get("mark");
        // The mark is stored the same way AccountRequestsTest's logIn stores it, and the network
        // is then marked connected; logOut resets the connection flag after the test.
        context.getSharedPreferences("login_config", 0).edit().putString("mark", mark).commit();
        AppConfig.getInstance().getNetworkInfo().setConnected(true);

        AudioBean song = KuwoRequest.searchMusic("晴天", 0, 10, true).get(0);
        // The song starts out not collected by this newly registered user.
        assertFalse(ServerReqMusic.checkIsCollect(song.aid));
        assertEquals("0", ServerReqMusic.uploadCollect(song).get("status"));
        assertTrue(ServerReqMusic.checkIsCollect(song.aid));
        // The first page of favourites starts with the song just collected.
        assertEquals(song.title, ServerReqMusic.getCollect(null, 1, 10).get(0).title);
        ServerReqMusic.deleteCollectItem(song.aid);
        assertFalse(ServerReqMusic.checkIsCollect(song.aid));

        assertEquals("0", ServerReqMusic.uploadPlayHistory(song).get("status"));
        assertEquals(song.aid, ServerReqMusic.getPlayHistory(1).get(0).aid);
        // After the history is cleared, its first page is empty.
        ServerReqMusic.clearPlayHistory();
        assertTrue(ServerReqMusic.getPlayHistory(1).isEmpty());

        ServerReqMusic.uploadSearchHistory("晴天");
        assertEquals("晴天", ServerReqMusic.getSearchHistory().get(0).getKey());
        // A search just made also becomes the first hot word.
        assertEquals("晴天", ServerReqMusic.getHotWords().get(0));
        ServerReqMusic.deleteSearchHistory("晴天");
        // Deleting the one stored key empties the search history.
        assertTrue(ServerReqMusic.getSearchHistory().isEmpty());
    }
}
