/*
 * Checks two request rules against local servers started once for the class. Searches must honour
 * the page size they ask for. Each logged-in user's search history must keep its entries and
 * remove one entry without touching the rest. @After clears the login record held in LoginUtil so
 * that the next test starts logged out.
 */
package cn.com.jallatec.xiaoka.music;

import android.content.Context;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.domain.Search;
import cn.com.jallatec.xiaoka.music.constant.KaolaConstant;
import cn.com.jallatec.xiaoka.music.utils.KaolaRequest;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

import static cn.com.jallatec.xiaoka.music.MusicTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of the music requests: the page size asked for, and the search history each user keeps. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RequestRulesTest {

    @BeforeClass
    public static void startServers() throws Exception {
        MusicTest.startServers();
    }

    @AfterClass
    public static void stopServers() {
        MusicTest.stopServers();
    }

    @After
    public void logOut() {
        // the login state lives in a singleton that outlives the test
        LoginUtil.clearLoginRecord();
    }

    @Test
    public void aSearchReturnsAtMostThePageSizeAskedFor() {
        // Searches are made for the issue source type.
        String issue = KaolaConstant.SouceType_Interface4.Issue.getType();
        assertEquals(2, KaolaRequest.searchAudios(app(), "早间新闻", issue, "1", "10").size());
        // A page size of 10 returns both matches and a page size of 1 returns one, so the last
        // argument caps the count.
        assertEquals(1, KaolaRequest.searchAudios(app(), "早间新闻", issue, "1", "1").size());
    }

    /**
     * Scans the current user's whole history for an exact key match.
     */
    private static boolean kept(String words) {
        for (Search search : ServerReqMusic.getSearchHistory()) {
            if (words.equals(search.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aLoggedInUsersSearchesAreKeptAndRemovedOneByOne() {
        Context context = app();
        UserRequest.registerUser(context, "13500000041", "pw", "135****0041");
        String mark = UserRequest.loginUser(context, "13500000041", "pw").get("mark");
        // Recording the login makes the history calls below act for this user.
        LoginUtil.recordLoginSuccess(context, "13500000041", mark);

        ServerReqMusic.uploadSearchHistory("晴天示例曲");
        ServerReqMusic.uploadSearchHistory("早间新闻");
        assertTrue(kept("晴天示例曲"));
        ServerReqMusic.deleteSearchHistory("晴天示例曲");
        assertFalse(kept("晴天示例曲"));
        // Deleting one word leaves the other word kept.
        assertTrue(kept("早间新闻"));
    }
}
