package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.msg.CallActivity;
import cn.com.jallatec.xiaoka.communicate.msg.VoicActivity;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;
import cn.com.jallatec.xiaoka.communicate.utils.M800CallError;
import cn.com.jallatec.xiaoka.communicate.view.CallScreenActivity;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.communicate.view.DialingActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;

import cn.jpush.android.api.JPushInterface;

import com.m800.msme.api.AudioController;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.api.M800Call;
import com.m800.sdk.M800SDK;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls: the dial pad places a phone call; a call push opens the answer screen, which names the
 * friend and answers; a friend's voice call opens the call screen, where the friend answers (or is
 * busy) as the device setting msme.far says.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallsTest {

    @Before
    public void guardCrashes() {
        AppTestSupport.guardCrashes();
    }

    @After
    public void cleanUp() {
        AppTestSupport.cleanUp();
    }

    @Test
    public void theDialPadDialsTheTypedNumber() {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.settle(1500);
        DialingActivity pad = AppTestSupport.open(DialingActivity.class, null);
        AppTestSupport.settle(300);
        for (int id : new int[]{R.id.btn_1, R.id.btn_3, R.id.btn_8, R.id.btn_0}) {
            pad.findViewById(id).performClick();
        }
        pad.findViewById(R.id.call_number_delete).performClick();
        pad.findViewById(R.id.btn_9).performClick();
        pad.findViewById(R.id.iv_call).performClick();

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1389", call.getData().toString().replace(" ", ""));
        // The call the app places is marked, so its record is copied when the line goes idle.
        assertTrue(LocalCallStatusUtil.getInstance().isCalling());
    }

    @Test
    public void aNumberSpokenOnTheDialPadIsDialledWithItsLeadingZero() {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.settle(1500);
        AppTestSupport.open(DialingActivity.class, null);
        AppTestSupport.settle(300);
        // the words heard while the dial pad is in front
        IflytekOrderHandler.getInstance().currentListener.check("01088886666");

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01088886666", call.getDataString());
        LocalCallStatusUtil.getInstance().setCalling(false);
    }

    @Test
    public void aCallPushOpensTheAnswerScreenWhichAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatTest.signedUp();
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
        // The chat service started before this test signed up; it listens to the call client as it
        // does when the app starts signed up.
        final AtomicReference<AppM800Service> service = new AtomicReference<>();
        app.bindService(new Intent(app, AppM800Service.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service.set(((AppM800Service.LocalBinder) binder).getService());
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppTestSupport.settleUntil(20000, () -> service.get() != null);
        M800SDK.getInstance().getRealtimeClient().addListener(service.get());

        // the call push comes as the push service's broadcast to the manifest's receiver
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA,
                        "{\"type\":\"c.m.n.i.c\",\"caller\":\"" + ChatTest.FRIEND + "\",\"callId\":\"chatui-push-1\"}"));
        AppTestSupport.settle(300);

        Intent answer = shadowOf(app).getNextStartedActivity();
        assertNotNull(answer);
        assertEquals(VoicActivity.class.getName(), answer.getComponent().getClassName());
        VoicActivity screen = AppTestSupport.open(VoicActivity.class, answer);
        AppTestSupport.settle(300);
        assertEquals("王五", ((TextView) screen.findViewById(R.id.tv_voic_name)).getText().toString());
        screen.findViewById(R.id.buttonAnswer).performClick();
        AppTestSupport.settle(300);

        M800Call call = M800SDK.getInstance().getRealtimeClient().getActiveCall();
        assertEquals(M800Call.M800CallState.Talking, call.getState());
        Intent talking = shadowOf(screen).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), talking.getComponent().getClassName());
        assertEquals(call.getCallee(), talking.getStringExtra("callID"));
        assertTrue(screen.isFinishing());

        CallActivity onCall = AppTestSupport.open(CallActivity.class, talking);
        assertEquals("王五", ((TextView) onCall.findViewById(R.id.tv_call_name)).getText().toString());
        onCall.findViewById(R.id.btn_cancel).performClick();
        AppTestSupport.settle(300);
        // the call records name the friend
        Cursor log = AppDB.rawQuery("SELECT CALLER FROM CallLog", null);
        assertTrue(log.moveToFirst());
        assertEquals(ChatTest.FRIEND, log.getString(0));
        log.close();
        // the answer screen asked (spoken) and listened for 接听 or 挂断; nothing more is said, so
        // the listening ends, as it does on a device
        assertTrue(AppTestSupport.settleUntil(15000, () -> !IflytekManager.getInstance().isSpeaking()
                && !IflytekManager.getInstance().isGrammarListening()));
    }

    @Test
    public void onlyAnAppHoldingTheCallPermissionEndsARingingCallByBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.settle(1500);
        AppTestSupport.open(VoicActivity.class, new Intent(app, VoicActivity.class));
        CallManager.setCallType("0");
        app.sendBroadcast(new Intent("cn.com.jallatec.xiaoka.call.STOP_PHONE"));
        AppTestSupport.settle(300);
        assertEquals("0", CallManager.getCallType());
        app.sendBroadcast(new Intent("cn.com.jallatec.xiaoka.call.STOP_PHONE"), "cn.com.jallatec.xiaoka.permission.CALL_CONTROL");
        AppTestSupport.settle(300);
        assertEquals("2", CallManager.getCallType());
    }

    /** Calls the friend from their profile and opens the call screen the app starts. */
    private static CallScreenActivity callTheFriend() {
        Application app = RuntimeEnvironment.getApplication();
        ChatTest.signedUp();
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
        PersonalActivity profile = AppTestSupport.open(PersonalActivity.class, new Intent(app, PersonalActivity.class)
                .putExtra(M800Keys.USER_PROFILE_KEY, FindInfoUtils.getIM800UserProgile(ChatTest.FRIEND)));
        AppTestSupport.settle(300);
        profile.findViewById(R.id.person_info_voice_button).performClick();
        Intent calling = shadowOf(app).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), calling.getComponent().getClassName());
        M800Call call = M800SDK.getInstance().getRealtimeClient().getActiveCall();
        // (the SDK's readable names: getCallee is the call's id, getCaller the other party)
        assertEquals(call.getCallee(), calling.getStringExtra("callID"));
        assertEquals("+8613900000000", call.getCaller());
        return AppTestSupport.open(CallScreenActivity.class, calling);
    }

    @Test
    public void aFriendsVoiceCallRingsIsAnsweredAndTalksUntilHungUp() throws Exception {
        CallScreenActivity screen = callTheFriend();
        M800Call call = M800SDK.getInstance().getRealtimeClient().getActiveCall();
        assertEquals(M800Call.M800CallState.Outgoing, call.getState());
        // the screen says it calls and rings back; the friend answers after a short ring
        TextView time = (TextView) screen.findViewById(R.id.textViewDuration);
        assertFalse(time.isShown());
        assertTrue(AppTestSupport.settleUntil(10000, () -> time.isShown() && time.getText().toString().compareTo("0:00:02") >= 0));
        assertEquals(M800Call.M800CallState.Talking, call.getState());
        assertEquals("语音电话", ((TextView) screen.findViewById(R.id.yuyin)).getText().toString());

        AudioController audio = M800SDK.getInstance().getRealtimeClient().getAudioController();
        screen.findViewById(R.id.btn_jingyin).performClick();
        assertTrue(audio.isMuted());
        screen.findViewById(R.id.btn_mianti).performClick();
        assertEquals(M800AudioRoutes.SPEAKER, audio.getAudioRoute());
        screen.findViewById(R.id.btn_cancel).performClick();
        AppTestSupport.settle(300);
        assertEquals(M800Call.M800CallState.Terminated, call.getState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFriendWhoDoesNotAnswerRingsAMinuteWhileTheScreenAnswersTaps() throws Exception {
        System.setProperty("msme.far", "none");
        try {
            CallScreenActivity screen = callTheFriend();
            M800Call call = M800SDK.getInstance().getRealtimeClient().getActiveCall();
            AudioController audio = M800SDK.getInstance().getRealtimeClient().getAudioController();
            // the ring-back loops all the minute, and the screen answers a tap on 静音 at once all along
            for (int tap = 1; tap < 300; tap++) {
                long start = System.nanoTime();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                screen.findViewById(R.id.btn_jingyin).performClick();
                assertEquals(tap % 2 == 1, audio.isMuted());
                assertTrue("tap " + tap, System.nanoTime() - start < 2_000_000_000L);
            }
            // kept as a call not taken (未接电话: no talking time), which the friend did not answer
            assertEquals("408", endedNotTaken(screen, call));
        } finally {
            System.clearProperty("msme.far");
        }
    }

    @Test
    public void aBusyFriendTurnsTheCallDown() throws Exception {
        System.setProperty("msme.far", "busy");
        try {
            CallScreenActivity screen = callTheFriend();
            M800Call call = M800SDK.getInstance().getRealtimeClient().getActiveCall();
            // the call records keep it as a call not taken, ended by the friend's busy line
            assertEquals("用户占线请稍候再拨", M800CallError.CallError(endedNotTaken(screen, call)));
        } finally {
            System.clearProperty("msme.far");
        }
    }

    /** Waits for the call to end and its screen to close, and gives the end code of its record, which has no talking time. */
    private static String endedNotTaken(CallScreenActivity screen, M800Call call) throws Exception {
        assertTrue(AppTestSupport.settleUntil(10000, screen::isFinishing));
        assertEquals(M800Call.M800CallState.Terminated, call.getState());
        Cursor log = AppDB.rawQuery("SELECT CALL_DURATION, CALL_RESULT_CODE FROM CallLog WHERE CALLEE=?",
                new String[]{ChatTest.FRIEND});
        assertTrue(log.moveToFirst());
        assertEquals(0, log.getLong(0));
        String code = log.getString(1);
        log.close();
        return code;
    }
}
