/*
 * Checks the playback rules of AudioPlayService while the replacement servers run for the class.
 * setUp takes the bound service from MusicTest.service(). playList replaces its list with three
 * sample audios of a given type, starts one through PlayController and waits until that position
 * plays. Other tests write the play_list_config preferences or the play-list table directly, build
 * a fresh service with Robolectric and await what it restores: the saved list and position, or a
 * radio session of five programmes.
 */
package cn.com.jallatec.xiaoka.music;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;

import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.db.PlayRecordDbUtil;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.utils.ServerLocalDataUtil;
import cn.com.jallatec.xiaoka.util.SpHelper;

import static cn.com.jallatec.xiaoka.music.MusicTest.audio;
import static cn.com.jallatec.xiaoka.music.MusicTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules playback rests on: next/previous by play mode, the history table, restoring the list or the radio. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlayRulesTest {
    /**
     * A new service is taken for each test in setUp.
     */
    private AudioPlayService service;

    @BeforeClass
    public static void startServers() throws Exception {
        MusicTest.startServers();
    }

    @AfterClass
    public static void stopServers() {
        MusicTest.stopServers();
    }

    @Before
    public void setUp() throws Exception {
        service = MusicTest.service();
    }

    private void playList(PlayerConstant.PlayType type, int position) throws Exception {
        service.replacePlayList(Arrays.asList(audio("1", "一"), audio("2", "二"), audio("3", "三")), type);
        PlayController.getInstance().playNext(position);
        // Waiting on both playing and the position means that later checks read a settled position
        // and not one left from startup.
        await(() -> service.isPlaying() && service.getPlayPosition() == position);
    }

    @Test
    public void nextAndPreviousFollowThePlayMode() throws Exception {
        playList(PlayerConstant.PlayType.SEARCH, 2);
        PlayController controller = PlayController.getInstance();
        // From position 2 of 3, mode 2 gives -1 next and 1 previous. Mode 3 wraps next to 0, mode
        // 1 repeats 2, and mode 0 gives some index other than 2.
        service.setPlayMode(2);
        assertEquals(-1, controller.getNextPosition());
        assertEquals(1, controller.getPrevPosition());
        service.setPlayMode(3);
        assertEquals(0, controller.getNextPosition());
        service.setPlayMode(1);
        assertEquals(2, controller.getNextPosition());
        service.setPlayMode(0);
        assertTrue(controller.getNextPosition() != 2);

        // a recommend list ends instead of wrapping, unless the next batch it fetches near its end has come
        playList(PlayerConstant.PlayType.RECOMMEND, 2);
        service.setPlayMode(3);
        int next = controller.getNextPosition();
        // At index 2 of a three-item RECOMMEND list, next is -1, or 3 only once the fetched batch
        // has grown the list past three.
        assertTrue(next == -1 || next == 3 && service.getPlayListSize() > 3);
        playList(PlayerConstant.PlayType.SEARCH, 0);
        service.setPlayMode(3);
        // From position 0 in mode 3, previous wraps to index 2, the last one.
        assertEquals(2, controller.getPrevPosition());
    }

    @Test
    public void replayingAnAudioUpdatesItsHistoryRowAndKuwoSongsAreKept() {
        AudioBean first = audio("h7", "七");
        first.currentPlayTime = 1000;
        ServerLocalDataUtil.insertPlayHistory(first);
        // The same aid is inserted a second time with play time 5000 instead of 1000, and the
        // table must keep one row that carries the later time.
        AudioBean again = audio("h7", "七");
        again.currentPlayTime = 5000;
        ServerLocalDataUtil.insertPlayHistory(again);
        AudioBean kuwo = audio("h8", "八");
        // A from value of 1 marks the kuwo song, and its row must stay in the history too.
        kuwo.from = "1";
        ServerLocalDataUtil.insertPlayHistory(kuwo);

        int replayed = 0;
        boolean kuwoKept = false;
        for (AudioBean bean : PlayRecordDbUtil.queryPlayHistoryOrCollect("play_history")) {
            if ("h7".equals(bean.aid)) {
                replayed++;
                assertEquals(5000, bean.currentPlayTime);
            }
            kuwoKept |= "h8".equals(bean.aid);
        }
        // Exactly one h7 row must remain after the two inserts.
        assertEquals(1, replayed);
        assertTrue(kuwoKept);
    }

    @Test
    public void theLastListAndPositionComeBackInANewService() throws Exception {
        // Position 1 of the three-item list is the audio with aid 2, which the restarted service
        // must report as current.
        playList(PlayerConstant.PlayType.COLLECT, 1);
        // the list, its type and the position are saved as they change
        await(() -> SpHelper.getInt2(MusicTest.app(), "play_list_config", "current_play_type", -1)
                == PlayerConstant.PlayType.COLLECT.getType()
                && SpHelper.getInt2(MusicTest.app(), "play_list_config", "current_play_position", -1) == 1);
        // A service built directly reads the same preferences and table as the bound one.
        AudioPlayService restarted = Robolectric.buildService(AudioPlayService.class).create().get();
        await(() -> restarted.getPlayListSize() == 3);
        assertEquals(1, restarted.getPlayPosition());
        assertEquals(PlayerConstant.PlayType.COLLECT, restarted.getPlayType());
        assertEquals("2", restarted.getCurrentAudio().aid);
    }

    @Test
    public void aRadioSessionComesBackWithTheBroadcastsProgrammes() throws Exception {
        // last_is_radio_play 1 with radio_id 101 marks a radio session. The saved type is SEARCH,
        // yet the restored type must be RADIO.
        SpHelper.putString(MusicTest.app(), "play_list_config", "last_is_radio_play", "1");
        SpHelper.putString(MusicTest.app(), "play_list_config", "radio_id", "101");
        SpHelper.putInt(MusicTest.app(), "play_list_config", "current_play_type", PlayerConstant.PlayType.SEARCH.getType());
        AudioPlayService restarted = Robolectric.buildService(AudioPlayService.class).create().get();
        // Broadcast 101 on the backend yields five programmes, and the current one has from set to
        // 2.
        await(() -> restarted.getPlayType() == PlayerConstant.PlayType.RADIO && restarted.getPlayListSize() == 5);
        assertEquals("2", restarted.getCurrentAudio().from);
    }

    @Test
    public void aSongAddedAfterARestoredRadioSessionJoinsTheSavedMusicList() throws Exception {
        // A saved three-song SEARCH list at position 1 lies behind the radio session.
        PlayRecordDbUtil.recordPlayList(Arrays.asList(audio("1", "一"), audio("2", "二"), audio("3", "三")),
                PlayerConstant.PlayType.SEARCH);
        SpHelper.putInt(MusicTest.app(), "play_list_config", "current_play_position", 1);
        SpHelper.putString(MusicTest.app(), "play_list_config", "last_is_radio_play", "1");
        SpHelper.putString(MusicTest.app(), "play_list_config", "radio_id", "101");
        AudioPlayService restarted = Robolectric.buildService(AudioPlayService.class).create().get();
        await(() -> restarted.getPlayType() == PlayerConstant.PlayType.RADIO && restarted.getPlayListSize() == 5);

        // Adding a SEARCH song replaces the radio list with the saved three songs plus the new
        // one, four in all. addPlayList returns the new song's index.
        int added = restarted.addPlayList(audio("9", "九"), PlayerConstant.PlayType.SEARCH);
        assertEquals(PlayerConstant.PlayType.SEARCH, restarted.getPlayType());
        assertEquals(4, restarted.getPlayListSize());
        assertEquals("9", restarted.getPlayList().get(added).aid);
        // A song from the saved list can be found again in the rebuilt list.
        assertTrue(restarted.findSameAudioPosition(audio("2", "二")) >= 0);
    }
}
