/*
 * Drives the realtime call client of a configured SDK through whole call lifecycles, checking the
 * call's state, direction and type, the client's active call and its service count after each
 * step. The @Before method configures the SDK and writes the user, token and password into the
 * user settings, so hasUserSignedUp() holds before the client is fetched. An incoming call is
 * built from a push bundle, an outgoing one from a callee address, and a third is found through
 * the intent the dial-pad helper starts. Events records the name of each listener callback so a
 * test can check which ones fired.
 */
package com.m800.msme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;

import com.elvavo.database.ElvavoDatabase;
import com.m800.msme.api.CallListener;
import com.m800.msme.api.IncomingCall;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.VideoCall;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800SDKConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.utils.M800ConfigHelper;
import cn.com.jallatec.xiaoka.communicate.view.CallScreenActivity;

/**
 * Calls as the call screens drive them through M800SDK.getRealtimeClient(): an incoming call from
 * a call push is answered, held and hung up; an outgoing call is dialled. The call engine is the
 * stand-in, so the call moves through its states with no media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallTest {

    /**
     * Set by signedUpUser before each test; every call in the tests is created or looked up
     * through it.
     */
    private M800Client client;

    @Before
    public void signedUpUser() {
        Application app = RuntimeEnvironment.getApplication();
        // The configuration is filled by the app's helper and installed before getInstance(), and
        // the instance is asserted non-null only after that.
        M800SDKConfiguration config = M800SDK.newConfiguration();
        M800ConfigHelper.applyConfiguration(config, app);
        M800SDK.setConfiguration(config);
        assertNotNull(M800SDK.getInstance());
        // What a sign-up leaves behind.
        ElvavoDatabase.UserSettings.currentUser.set("+8613812345678@jallatec.m800-api.com");
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("password");
        // Asserted only after the three settings above are written, so the client below is fetched
        // for a signed-up user.
        assertTrue(M800SDK.getInstance().hasUserSignedUp());
        // Each test's calls come from this client, which the steps below check for its active call
        // and its services.
        client = M800SDK.getInstance().getRealtimeClient();
        assertNotNull(client);
    }

    /**
     * Appends one fixed word per callback to heard, in arrival order, ignoring every argument;
     * repeated callbacks add repeated words.
     */
    private static class Events implements CallListener {
        /**
         * Read by the tests only through contains() and toString(), the latter as the failure
         * message.
         */
        final List<String> heard = new ArrayList<String>();

        public void onLocalVideoReady(M800Call call, SurfaceView view) { heard.add("localVideo"); }
        public void onRemoteVideoReady(M800Call call, SurfaceView view) { heard.add("remoteVideo"); }
        public void onCallStarted(M800Call call) { heard.add("started"); }
        public void onCallStatusChanged(M800Call call, int status) { heard.add("status"); }
        public void onCallEventReceived(M800Call call, int event, Map<String, String> params) { heard.add("event"); }
        public void onCallInfoReceived(M800Call call, int info, Map<String, String> params) { heard.add("info"); }
        public void onCallMuteChanged(M800Call call, int mediaType, boolean muted) { heard.add("mute"); }
        public void onCallOutgoing(M800Call call) { heard.add("outgoing"); }
        public void onCallIncoming(M800Call call) { heard.add("incoming"); }
        public void onCallRinging(M800Call call) { heard.add("ringing"); }
        public void onCallAnswering(M800Call call) { heard.add("answering"); }
        public void onCallConnected(M800Call call) { heard.add("connected"); }
        public void onCallReconnecting(M800Call call) { heard.add("reconnecting"); }
        public void onCallTerminated(M800Call call) { heard.add("terminated"); }
        public void onCallHeld(M800Call call) { heard.add("held"); }
        public void onCallResumed(M800Call call) { heard.add("resumed"); }
        public void onCallDurationUpdated(M800Call call, long duration) { heard.add("duration"); }
        public void onMediaStateChanged(M800Call call, EMsmeMediaType mediaType, boolean enabled) { heard.add("media"); }
        public void onCallIdle(M800Call call) { heard.add("idle"); }
        public void onCallRemoteHeld(M800Call call) { heard.add("remoteHeld"); }
    }

    @Test
    public void incomingCallFromAPushIsAnsweredHeldAndHungUp() {
        // newCall reads the call from these three keys: type, caller address and call id.
        Bundle push = new Bundle();
        push.putString("type", "c.m.n.i.c");
        push.putString("caller", "+8613900000000@jallatec.m800-api.com");
        push.putString("callId", "push-1");

        IncomingCall call = client.newCall(push);
        assertNotNull(call);
        assertEquals(M800Call.M800CallState.Incoming, call.getState());
        assertEquals(M800Call.M800CallDirection.Incoming, call.getDirection());
        // The caller is the address part before '@' and the display name the part after it, so a
        // caller address ending in "@jallatec.m800-api.com" gives the display name
        // "jallatec.m800-api.com".
        assertEquals("+8613900000000", call.getCaller());
        assertEquals("jallatec.m800-api.com", call.getDisplayName());
        assertEquals("push-1", call.getCallId());
        Events events = new Events();
        // Added only after the call is created, so the list holds what the steps below produce.
        call.addListener(events);

        call.ring(); // answer
        // After ring() the call is Talking and is the one the client reports as active.
        assertEquals(M800Call.M800CallState.Talking, call.getState());
        assertEquals(call, client.getActiveCall());

        call.hangUp(); // hold
        // Each hangUp() flips the state: first to LocalHeld, then back to Talking on the repeat.
        assertEquals(M800Call.M800CallState.LocalHeld, call.getState());
        call.hangUp(); // and back
        assertEquals(M800Call.M800CallState.Talking, call.getState());

        call.accept(); // hang up
        assertEquals(M800Call.M800CallState.Terminated, call.getState());
        // Only "event" is required among the heard words; printing the list shows what arrived if
        // it is missing.
        assertTrue(events.heard.toString(), events.heard.contains("event"));
        // Once the call is Terminated the client holds no services, while the outgoing test sees
        // one during its Outgoing call.
        assertEquals(0, client.getServices().length);
    }

    @Test
    public void outgoingCallIsDialledAndRingsUntilHungUp() {
        // The call exists after this but its state is checked only after the steps below.
        VideoCall call = client.startCall("+8613911111111@jallatec.m800-api.com", "Friend", "jallatec.m800-api.com", null, "");
        assertNotNull(call);
        Events events = new Events();
        call.addListener(events);
        // setHeld(true) comes before enableVideo(); together they leave the call Outgoing with
        // exactly one service on the client.
        call.setHeld(true);
        call.enableVideo(); // dial
        assertEquals(M800Call.M800CallState.Outgoing, call.getState());
        // A callee given as a full address gives an Onnet call, whereas the bare dial-pad number
        // in the next test gives Offnet.
        assertEquals(M800Call.M800CallType.Onnet, call.getType());
        assertEquals(1, client.getServices().length);

        call.accept(); // hang up
        assertEquals(M800Call.M800CallState.Terminated, call.getState());
    }

    @Test
    public void aPhoneNumberFromTheDialPadIsAnOffnetCall() {
        // A plain Activity built and set up by Robolectric is the context that starts the call
        // screen.
        Activity dialPad = Robolectric.buildActivity(Activity.class).setup().get();
        CallManager.makeOffnetCall(dialPad, "+8613800000000");

        // makeOffnetCall returns nothing, so the call is found through the intent it started: the
        // shadow gives that intent, and its "callID" extra is looked up on the client.
        Intent screen = shadowOf(dialPad).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), screen.getComponent().getClassName());
        M800Call call = client.getCall(screen.getStringExtra("callID"));
        assertEquals(M800Call.M800CallType.Offnet, call.getType());
        assertEquals(M800Call.M800CallState.Outgoing, call.getState());
        call.accept(); // hang up
        // Ending the call leaves the client with no services, as in the incoming test.
        assertEquals(0, client.getServices().length);
    }
}
