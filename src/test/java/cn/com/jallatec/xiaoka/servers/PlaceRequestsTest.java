/*
 * Robolectric tests that call util.ServerRequests directly against the replacement servers, which
 * are started once for the class and stopped after it. setUp hands the application context to
 * AppConfig before any request runs. Each test first signs in a phone number through signIn, which
 * registers and logs it in and stores the returned mark in the "login_config" preferences. The
 * tests then check eggs buried by one user and hit by another, a voice clip uploaded and fetched
 * back from its URL, red packets taken at a location, and radar records. Number 13500000006 is
 * signed in by two of the tests.
 */
package cn.com.jallatec.xiaoka.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import cn.com.jallatec.xiaoka.R;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.domain.EggList;
import cn.com.jallatec.xiaoka.domain.RadarBean;
import cn.com.jallatec.xiaoka.domain.RedPacked;
import cn.com.jallatec.xiaoka.library.okhttp.FileTransfer;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.RadarList;
import cn.com.jallatec.xiaoka.set.MysettingActivity;
import cn.com.jallatec.xiaoka.util.ServerRequests;
import cn.com.jallatec.xiaoka.util.UserRequest;

/** Eggs, red packets and the radar through util.ServerRequests against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlaceRequestsTest {

    /**
     * Refreshed by setUp before each test; signIn and the upload test use it.
     */
    private Context context;

    @BeforeClass
    public static void startServers() throws Exception {
        // Runs once for the whole class, so whatever the backend stores lasts across all the tests
        // here.
        ReplacementServers.start();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Set before each test so that request code reaching AppConfig finds the Robolectric
        // application.
        AppConfig.getInstance().setContext(context);
    }

    /**
     * Expects a phone of at least eight characters; the nickname masks the middle, so
     * "13500000001" becomes "135****0001". The mark is written with commit(), which finishes
     * before the next request runs.
     */
    private void signIn(String phone) {
        UserRequest.registerUser(context, phone, "pw", phone.substring(0, 3) + "****" + phone.substring(7));
        String mark = UserRequest.loginUser(context, phone, "pw").get("mark");
        context.getSharedPreferences("login_config", 0).edit().putString("mark", mark).commit();
    }

    /**
     * Throws if the answer's "data" is missing or is not a JSONObject holding "userMsgList", so a
     * malformed answer fails the test.
     */
    private static JSONArray messages(Map<String, Object> answer) throws Exception {
        return ((JSONObject) answer.get("data")).getJSONArray("userMsgList");
    }

    @Test
    public void anEggBuriedByOneIsHitByAnotherNearby() throws Exception {
        signIn("13500000001");
        // Status "0" is the success value asserted throughout; the egg is buried at longitude
        // 120.1551, latitude 30.2741.
        assertEquals("0", ServerRequests.commitEggs("1", "120.1551", "30.2741", "5500003", "1", "88079", "", "1", "杭州", "0", "杭州市西湖区").get("status"));
        List<EggList> buried = ServerRequests.queryMyCommittedEggList(1, 10);
        assertEquals(1, buried.size());
        assertEquals("海风示例曲", buried.get(0).eggplayinfo.TITLE);
        // Kept so the second user's location messages and the hit can be matched to this egg.
        String eggId = buried.get(0).egginfo.id;

        signIn("13500000002");
        // A report from Chengdu, far from the egg, must return no messages before the nearby
        // report is tried.
        assertEquals(0, messages(ServerRequests.uploadLocation("104.0665", "30.5723", "成都", "成都市")).length());
        // This point lies 0.0009 east and 0.0004 north of the buried egg and must find it.
        JSONArray found = messages(ServerRequests.uploadLocation("120.1560", "30.2745", "杭州", "杭州市西湖区"));
        assertEquals(1, found.length());
        assertEquals(eggId, found.getJSONObject(0).getString("messageid"));
        Map<String, Object> hit = ServerRequests.getPositionEgg(eggId, "120.1560", "30.2745", "10", "1", "杭州", "杭州市西湖区", "0");
        // The hit answer carries the egg's song as an AudioBean, so its title must match the one
        // recorded at burial.
        assertEquals("海风示例曲", ((AudioBean) hit.get("eggplayinfo")).title);
        assertEquals(1, ServerRequests.queryMyHitEggList(1, 10).size());
        // Once hit, the egg is no longer reported to this user at the same spot.
        assertEquals(0, messages(ServerRequests.uploadLocation("120.1560", "30.2745", "杭州", "杭州市西湖区")).length());

        assertEquals("0", ServerRequests.deleteMetEgg(eggId).get("status"));
        assertTrue(ServerRequests.queryMyHitEggList(1, 10).isEmpty());
    }

    @Test
    public void anEggsVoiceClipIsUploadedAndServedBack() throws Exception {
        signIn("13500000006");
        // Six bytes beginning with "ID3" let the fetched file be recognised by its first three
        // bytes.
        File clip = new File(context.getCacheDir(), "egg.mp3");
        Files.write(clip.toPath(), new byte[] {'I', 'D', '3', 1, 2, 3});
        // The callback writes into a one-slot array and counts down a latch. onFailure also counts
        // down, so the wait ends with answer[0] still null.
        final String[] answer = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        ServerRequests.upload5SAudio(clip.getName(), clip, "EGGS", new FileTransfer.UploadListener() {
            @Override
            public void onProgress(long current, long total, long increase) {
            }

            @Override
            public void onSuccess(String result) {
                answer[0] = result;
                done.countDown();
            }

            @Override
            public void onFailure(Exception e) {
                done.countDown();
            }
        });
        // Polls for up to 20 seconds, idling the main looper on each pass so callbacks posted
        // there can run.
        long until = System.currentTimeMillis() + 20000;
        while (done.getCount() > 0 && System.currentTimeMillis() < until) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The raw success string is passed through decryptResponse before its status and data are
        // read.
        Map<String, Object> uploaded = JallatecSign.decryptResponse(answer[0]);
        assertEquals("0", uploaded.get("status"));
        String url = ((JSONArray) uploaded.get("data")).getJSONObject(0).getString("fileurl");
        try (InputStream in = new URL(url).openStream()) {
            // The first three served bytes must equal those written, showing that the stored clip
            // itself is served back.
            assertEquals("ID3", new String(in.readNBytes(3), "US-ASCII"));
        }
    }

    @Test
    public void aRedPacketIsTakenOnceWhereItLies() throws Exception {
        signIn("13500000003");
        // The report from Beijing is what places the red packet in this user's list.
        ServerRequests.uploadLocation("116.3975", "39.9088", "北京", "北京市东城区");
        List<RedPacked> got = ServerRequests.getRedPacketList();
        assertEquals(1, got.size());
        assertEquals("900001", got.get(0).getPocketId());
        // A second report at the same place brings no message, because the packet was already
        // taken there.
        assertEquals(0, messages(ServerRequests.uploadLocation("116.3975", "39.9088", "北京", "北京市东城区")).length());
        assertEquals("0", ServerRequests.deleteRedPacket(got.get(0).getPocketId()).get("status"));
        assertTrue(ServerRequests.getRedPacketList().isEmpty());
    }

    @Test
    public void aRedPacketMetOffTheMainThreadReturnsAndShowsItsPopUpOnTheScreen() throws Exception {
        signIn("13500000006");
        // The settings hub is built first so a screen is open to host the pop-up.
        Robolectric.buildActivity(MysettingActivity.class).setup();
        final List<Map<String, Object>> answer = new ArrayList<>();
        // The report runs on its own thread; the join waits up to 15 seconds for the answer to be
        // added.
        Thread report = new Thread(() -> answer.add(ServerRequests.uploadLocation("116.3975", "39.9088", "北京", "北京市东城区")));
        report.start();
        report.join(15000);
        assertEquals(1, messages(answer.get(0)).length());
        // Idling runs whatever the report posted to the main looper, which shows the dialog read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5元", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_huafei)).getText().toString());
    }

    @Test
    public void radarFindsTheNearestListenerAndKeepsARecord() {
        signIn("13500000004");
        // The first user's report places them so the second user's radar search can find them.
        ServerRequests.uploadLocation("113.9440", "22.5400", "深圳", "深圳市南山区");
        signIn("13500000005");
        // The searcher stands 0.001 east and 0.001 north of the first user.
        RadarList radar = ServerRequests.searchRadar("113.9450", "22.5410", 5);
        assertEquals("13500000004", radar.getDatas().getRecomenduser().getUserInfoDTO().getAccount());
        List<RadarBean> records = ServerRequests.getMyRadarList(1, 10);
        assertEquals(1, records.size());
        assertEquals("13500000004", records.get(0).getPhone());
        // Deleting the only record must leave the radar list empty.
        assertEquals("0", ServerRequests.deleteRadarRecord(records.get(0).getId()).get("status"));
        assertTrue(ServerRequests.getMyRadarList(1, 10).isEmpty());
    }
}
