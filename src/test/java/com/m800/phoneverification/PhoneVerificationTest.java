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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Phone verification as the register and password screens run it: the manager is configured the
 * way BaseApplication.initM800Sdk does, a code is requested by SMS or by voice call, the code the
 * user types is checked and the outcome comes back in a record. A small verification service on
 * this machine answers the requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneVerificationTest {

    private static HttpServer server;
    private static final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startService() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String service = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc";
        server.createContext("/", exchange -> {
            try {
                answer(exchange, service);
            } catch (org.json.JSONException e) {
                throw new java.io.IOException(e);
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, String service) throws java.io.IOException, org.json.JSONException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        JSONObject body = new JSONObject(read(exchange.getRequestBody()));
        JSONObject answer = new JSONObject();
        if (path.endsWith("/verification-core/invoke")) {
            answer.put("requestId", body.getString("requestId"));
            answer.put("authorizationToken", "token-" + body.getString("requestId"));
            answer.put("serviceUrl", service);
        } else if (path.equals("/svc/invoke")) {
            answer.put("result", true);
            answer.put("codeLength", 4);
        } else if (path.equals("/svc/confirm")) {
            answer.put("result", "2468".equals(body.optString("code")));
        } else if (path.endsWith("/verification-core/result")) {
            answer.put("result", true);
        }
        reply(exchange, answer.toString());
    }

    @AfterClass
    public static void stopService() {
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** As BaseApplication.initM800Sdk configures it, with the service on this machine. */
    private static M800VerificationManager manager(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.RECEIVE_SMS);
        M800VerificationManager manager = M800VerificationManager.getInstance(app);
        manager.init("appKey", "devKey", "appSecret", "devSecret",
                new String[]{"http://127.0.0.1:" + server.getAddress().getPort()}, "zh_cn", null);
        manager.setMOCallTimeout(20000L);
        manager.setMTCallTimeout(30000L);
        manager.setVerificationTimeout(60000L);
        return manager;
    }

    private static class Progress extends M800VerificationProgressCallback {
        final CountDownLatch codeSent = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        final CountDownLatch wrongCode = new CountDownLatch(1);
        volatile String requestId;
        volatile M800FlowMode mode;
        volatile M800VerificationRecord record;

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
        assertEquals(86, china.getCallCode());

        Progress progress = new Progress();
        assertNull(manager.startSMSVerification(app, china.getCountyCode(),
                String.valueOf(china.getCallCode()), "13812345678", progress));
        assertTrue(progress.codeSent.await(20, TimeUnit.SECONDS));
        assertEquals(M800FlowMode.SMS, progress.mode);
        assertTrue(paths.contains("/svc/invoke"));

        assertNull(manager.verifyCode(progress.requestId, "1357"));
        assertTrue(progress.wrongCode.await(20, TimeUnit.SECONDS));
        assertEquals(1, progress.finished.getCount());

        assertNull(manager.verifyCode(progress.requestId, "2468"));
        assertTrue(progress.finished.await(20, TimeUnit.SECONDS));
        assertTrue(progress.record.isSuccess());
        // A new verification may start once this one is over.
        assertEquals(M800VerificationError.NoVerificationIsProcessing, manager.verifyCode(progress.requestId, "2468"));
    }

    @Test
    public void voiceCallCodeRefusesBadNumbersAndOverlappingRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        M800VerificationManager manager = manager(app);

        assertEquals(M800VerificationError.PhoneNumberLengthInvalid,
                manager.startIVRVerification(app, "CN", "86", "1381", new Progress()));
        assertEquals(M800VerificationError.InvalidCountryCodeCallCode,
                manager.startIVRVerification(app, "CN", "+86", "13812345678", new Progress()));

        Progress progress = new Progress();
        assertNull(manager.startIVRVerification(app, "CN", "86", "13812345678", progress));
        assertEquals(M800VerificationError.VerificationInProgress,
                manager.startSMSVerification(app, "CN", "86", "13812345678", new Progress()));
        assertTrue(progress.codeSent.await(20, TimeUnit.SECONDS));
        assertEquals(M800FlowMode.IVR, progress.mode);

        assertTrue(manager.abortVerification());
        assertTrue(progress.finished.await(20, TimeUnit.SECONDS));
        assertFalse(progress.record.isSuccess());
    }
}
