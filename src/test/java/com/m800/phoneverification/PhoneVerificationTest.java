/*
 * Runs the phone-verification manager end to end against a local verification backend, started
 * once for the class and stopped after it. Each test configures the manager through manager(),
 * starts an SMS or voice-call flow with a Progress callback, then waits on its latches for
 * callbacks that arrive off the test thread. The code to deliver or submit is read from the
 * backend's latest record for the number, never assumed. Every flow a test starts is ended, by the
 * right code or by abortVerification(), before the test returns, and one test restarts the backend
 * after changing its host mapping.
 */
package com.m800.phoneverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.m800.phoneverification.api.M800CountryCode;
import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
import com.m800.phoneverification.api.M800VerificationRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.com.jallatec.xiaoka.map.Backend;
import servers.verify.Sms;

import static org.robolectric.Shadows.shadowOf;

/**
 * Phone verification as the register and password screens run it: the manager is configured the
 * way BaseApplication.initM800Sdk does, a code is requested by SMS or by voice call from the
 * replacement verification service, the code arrives as an SMS, a wrong code is refused and the
 * right one verifies, and the outcome comes back in a record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PhoneVerificationTest {

    /**
     * Started once for the class; the tests read issued codes from Backend.servers.verify.
     */
    @BeforeClass
    public static void startService() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopService() {
        // Stops the backend after the last test has run.
        Backend.stop();
    }

/** As BaseApplication.initM800Sdk configures it, with the service on this machine. */
    private static M800VerificationManager manager(Application app) {
        // The permissions are granted on the shadow application before the manager is fetched and
        // initialised.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.RECEIVE_SMS);
        M800VerificationManager manager = M800VerificationManager.getInstance(app);
        // Two server URLs are given; the fallback test points both named hosts at an address where
        // nothing listens, and the flow must still succeed.
        manager.init("appKey", "devKey", "appSecret", "devSecret",
                new String[]{"https://vs-bj.m800.com", "https://ivs.elvavo.com"}, "zh_cn", null);
        // The latches in the tests wait at most 20 seconds, whatever these timeouts are.
        manager.setMOCallTimeout(20000L);
        manager.setMTCallTimeout(30000L);
        manager.setVerificationTimeout(60000L);
        return manager;
    }

    /**
     * Each latch starts at 1 and is counted down by one callback; the fields are volatile because
     * the callbacks write them on another thread and the test thread reads them.
     */
    private static class Progress extends M800VerificationProgressCallback {
        final CountDownLatch codeSent = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        final CountDownLatch wrongCode = new CountDownLatch(1);
        volatile String requestId;
        volatile M800FlowMode mode;
        volatile M800VerificationRecord record;
        volatile String sms;

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void onProgress(M800FlowMode flowMode, String verificationId, int attempt) {
            mode = flowMode;
            requestId = verificationId;
            codeSent.countDown();
        }

        @Override
        public void onVerificationFinished(M800VerificationRecord result) {
            record = result;
            finished.countDown();
        }

        @Override
        public void onSmsReceived(String code) {
            sms = code;
        }

        @Override
        public void onError(String message, int codeLength) {
            wrongCode.countDown();
        }
    }

    @Test
    public void smsCodeIsSentThenAWrongCodeIsRefusedAndTheRightOneVerifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        M800VerificationManager manager = manager(app);
        M800CountryCode china = manager.getCountryCode("CN", app);
        // Looking up "CN" must give the call code 86, which the start below passes as a string.
        assertEquals(86, china.getCallCode());

        Progress progress = new Progress();
        // A null return means the start was accepted; refusals come back as M800VerificationError
        // values, as the voice-call test shows.
        assertNull(manager.startSMSVerification(app, china.getCountyCode(),
                String.valueOf(china.getCallCode()), "13812345678", progress));
        assertTrue(progress.codeSent.await(20, TimeUnit.SECONDS));
        assertEquals(M800FlowMode.SMS, progress.mode);
        // The issued code is taken from the backend's latest record for this number, so its value
        // is never assumed.
        String code = Backend.servers.verify.latest("13812345678").code;
        Sms.deliver(app, "10690000", "验证码 " + code);
        // Idling the main looper runs the SMS handling, after which onSmsReceived has recorded the
        // code.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(code, progress.sms);

        // The wrong code always differs from the issued one: if the issued code is "1357", "2468"
        // is sent, otherwise "1357".
        assertNull(manager.verifyCode(progress.requestId, code.equals("1357") ? "2468" : "1357"));
        assertTrue(progress.wrongCode.await(20, TimeUnit.SECONDS));
        // The count still at 1 shows the wrong code did not end the flow, so the same requestId is
        // used for the next attempt.
        assertEquals(1, progress.finished.getCount());

        // The right code on the same request ends the flow with a successful record.
        assertNull(manager.verifyCode(progress.requestId, code));
        assertTrue(progress.finished.await(20, TimeUnit.SECONDS));
        assertTrue(progress.record.isSuccess());
        // A new verification may start once this one is over.
        assertEquals(M800VerificationError.NoVerificationIsProcessing, manager.verifyCode(progress.requestId, code));
    }

    @Test
    public void theCodeSmsIsReadWhenAnotherSmsArrivesFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        M800VerificationManager manager = manager(app);
        Progress progress = new Progress();
        assertNull(manager.startSMSVerification(app, "CN", "86", "13812345670", progress));
        assertTrue(progress.codeSent.await(20, TimeUnit.SECONDS));
        // An unrelated SMS from another sender arrives first; sms is checked only after the code
        // SMS, so the code must be what ends up recorded.
        Sms.deliver(app, "10086", "欢迎使用");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String code = Backend.servers.verify.latest("13812345670").code;
        Sms.deliver(app, "10690000", "验证码 " + code);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(code, progress.sms);
        // abortVerification() returns true while a flow runs, and onVerificationFinished still
        // arrives.
        assertTrue(manager.abortVerification());
        assertTrue(progress.finished.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void theStringsFallbackServesWhenTheNamedHostsDoNotAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        M800VerificationManager manager = manager(app);
        // the hosts file (read at each look-up) gives the named hosts a new address, where nothing listens
        Backend.servers.hosts.add("vs-bj.m800.com", "ivs.elvavo.com");
        // Whatever happens inside, finally stops and starts the backend again, so later tests
        // begin with a freshly started one.
        try {
            Progress progress = new Progress();
            assertNull(manager.startSMSVerification(app, "CN", "86", "13812345679", progress));
            assertTrue(progress.codeSent.await(20, TimeUnit.SECONDS));
            // The code is submitted straight from the backend record, with no SMS delivered.
            assertNull(manager.verifyCode(progress.requestId, Backend.servers.verify.latest("13812345679").code));
            assertTrue(progress.finished.await(20, TimeUnit.SECONDS));
            assertTrue(progress.record.isSuccess());
        } finally {
            Backend.stop();
            Backend.start();
        }
    }

    @Test
    public void voiceCallCodeRefusesBadNumbersAndOverlappingRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        M800VerificationManager manager = manager(app);

        // A four-digit number is refused with PhoneNumberLengthInvalid and a call code with a
        // leading "+" with InvalidCountryCodeCallCode; neither starts a flow, since the next start
        // is accepted.
        assertEquals(M800VerificationError.PhoneNumberLengthInvalid,
                manager.startIVRVerification(app, "CN", "86", "1381", new Progress()));
        assertEquals(M800VerificationError.InvalidCountryCodeCallCode,
                manager.startIVRVerification(app, "CN", "+86", "13812345678", new Progress()));

        Progress progress = new Progress();
        assertNull(manager.startIVRVerification(app, "CN", "86", "13812345678", progress));
        // Checked without waiting for codeSent: while the voice flow runs, an SMS start for the
        // same number returns VerificationInProgress.
        assertEquals(M800VerificationError.VerificationInProgress,
                manager.startSMSVerification(app, "CN", "86", "13812345678", new Progress()));
        assertTrue(progress.codeSent.await(20, TimeUnit.SECONDS));
        assertEquals(M800FlowMode.IVR, progress.mode);

        assertTrue(manager.abortVerification());
        assertTrue(progress.finished.await(20, TimeUnit.SECONDS));
        // An aborted flow finishes with an unsuccessful record.
        assertFalse(progress.record.isSuccess());
    }
}
