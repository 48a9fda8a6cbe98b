/*
 * Follows the personal radio from interest picking to playback against the replacement servers.
 * The test signs in a fixed account with Backend, loads the categories, picks cells in the radio
 * and music grids of InterestActivity and submits. The picks are saved in preferences and sent to
 * the backend, and the test reads the stored user's interests back. Opening
 * BrocastAnimationActivity then builds a RECOMMEND list that the service plays, and it opens the
 * broadcast player. Playing the last item makes the list grow.
 */
package cn.com.jallatec.xiaoka.music;

import android.content.Intent;
import android.widget.GridView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.map.Backend;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.CategoryUtil;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.BrocastAnimationActivity;
import cn.com.jallatec.xiaoka.music.view.PlayBrocastActivity;
import cn.com.jallatec.xiaoka.music.view.fragment.InterestActivity;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

import static cn.com.jallatec.xiaoka.music.MusicTest.app;
import static cn.com.jallatec.xiaoka.music.MusicTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking interests, then building the personal radio from them on the replacement APIs. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PersonalRadioTest {

    @BeforeClass
    public static void startServers() throws Exception {
        MusicTest.startServers();
    }

    @AfterClass
    public static void stopServers() {
        MusicTest.stopServers();
    }

    /**
     * A pick clicks the tv view of a cell built fresh at that position, not an item click on the
     * grid.
     */
    private static void pick(GridView grid, int position) {
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv).performClick();
    }

    @After
    public void closeScreens() {
        MusicTest.closeScreens();
    }

    @Test
    public void chosenInterestsBuildTheRadioThatThenPlays() throws Exception {
        // The service is taken first so that its startup run has finished before the radio is
        // built. A request made earlier would be played twice.
        final AudioPlayService service = MusicTest.service();
        Backend.signIn(app(), "13500000041");
        // the app's start loads the served categories in the background; loading them here has them in use now
        CategoryUtil.loadCategories();

        final InterestActivity interests = MusicTest.open(InterestActivity.class);
        final GridView radio = interests.findViewById(R.id.gridview);
        final GridView music = interests.findViewById(R.id.gridview1);
        // Both grids fill asynchronously, and picks wait until each grid has an adapter.
        await(() -> radio.getAdapter() != null && music.getAdapter() != null);
        pick(radio, 2);
        pick(music, 1);
        interests.findViewById(R.id.tv_en).performClick();
        // two picks are too few: nothing is saved
        await(() -> "最少选择3个兴趣".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected submit leaves the broadcast pick key empty.
        assertTrue(StringUtil.isEmpty(SpHelper.getString2(app(), "sp", "slect_brocast")));
        // Three more picks make five in all: three radio cells and two music cells.
        pick(radio, 3);
        pick(radio, 4);
        pick(music, 10);
        interests.findViewById(R.id.tv_en).performClick();
        // 汽车, 财经, 体育 and 摇滚, 影视歌曲, as the grids name them
        assertEquals("1752,1753,1754", SpHelper.getString2(app(), "sp", "slect_brocast"));
        assertEquals("168,88091", SpHelper.getString2(app(), "sp", "slect_music"));
        // Either a started screen or finishing shows that the submit has gone through.
        await(() -> shadowOf(interests).getNextStartedActivity() != null || interests.isFinishing());
        // The backend keeps the broadcast ids first and then the music ids, in one list.
        assertEquals(Arrays.asList("1752", "1753", "1754", "168", "88091"),
                Backend.servers().store.userByAccount("13500000041").interests);

        MusicTest.open(BrocastAnimationActivity.class);
        await(() -> service.getPlayType() == PlayerConstant.PlayType.RECOMMEND && service.isPlaying()
                && service.getCurrentAudio() != null);
        assertTrue(service.getPlayListSize() > 0);
        Intent player = shadowOf(app()).getNextStartedActivity();
        // Intents started earlier on the application are skipped until the broadcast player's
        // intent comes up.
        while (player != null && !PlayBrocastActivity.class.getName().equals(player.getComponent().getClassName())) {
            player = shadowOf(app()).getNextStartedActivity();
        }
        assertEquals(PlayBrocastActivity.class.getName(), player.getComponent().getClassName());

        // near its end the radio grows by the next batch the cache builds
        final int built = service.getPlayListSize();
        // Playing the last index is what asks the cache for the next batch, and the poll waits
        // until the size passes the count built before.
        PlayController.getInstance().playNext(built - 1);
        await(() -> service.getPlayListSize() > built);
    }
}
