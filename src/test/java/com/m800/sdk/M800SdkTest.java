package com.m800.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import cn.com.jallatec.xiaoka.communicate.utils.M800ConfigHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class M800SdkTest {

    @Test
    public void configuredAsTheAppDoesTheSdkHasEveryManager() {
        Application app = RuntimeEnvironment.getApplication();
        M800SDK.setLogLevel(1794);
        M800SDKConfiguration config = M800SDK.newConfiguration();
        M800ConfigHelper.applyConfiguration(config, app);
        M800SDK.setConfiguration(config);

        M800SDK sdk = M800SDK.getInstance();
        assertNotNull(sdk);
        assertNotNull(sdk.getManagement());
        assertNotNull(sdk.getCreditManager());
        assertNotNull(sdk.getContactManager());
        assertNotNull(sdk.getFindUserManager());
        assertNotNull(sdk.getRateManager());
        assertNotNull(sdk.getMultiUserChatRoomManager());
        assertNotNull(sdk.getChatMessageManager());
        assertNotNull(sdk.getLifeCycleManager());
    }

    /** The messaging server itself is not here: the test only sees the stream the SDK opens. */
    @Test
    public void aSignedUpUserConnectsToTheMessagingServerSignUpAllocated() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final AtomicReference<String> opening = new AtomicReference<String>();
        Thread fakeServer = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    byte[] buffer = new byte[1024];
                    int n;
                    while (sb.indexOf("<stream:stream") < 0 && (n = in.read(buffer)) > 0) {
                        sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                    }
                    opening.set(sb.toString());
                } catch (Exception ignored) {
                    // the assertions report what was (not) received
                }
            }
        });
        fakeServer.start();
        M800SDKConfiguration config = M800SDK.newConfiguration();
        M800ConfigHelper.applyConfiguration(config, RuntimeEnvironment.getApplication());
        M800SDK.setConfiguration(config);
        IM800Management management = M800SDK.getInstance().getManagement();
        management.disconnect(); // the next connect builds its connection afresh
        // what sign-up leaves: the user, its credentials and the messaging server allocated to it
        ElvavoDatabase.UserSettings.currentUser.set("8613812345678@jallatec.m800-api.com");
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("password");
        ElvavoDatabase.ServerSettings.saveProvisionInfo(JsonMapper.getObjectMapper().readValue("{\"allocations\":[{\"host\":\"127.0.0.1\","
                + "\"port\":\"" + server.getLocalPort() + "\",\"protocol\":\"xmpp\",\"type\":\"IM\",\"attributes\":"
                + "[{\"name\":\"com.elvavo.resource.priority\",\"value\":\"MAIN\"}]}]}", MUMSApplicationProvisionalInformation.class));
        try {
            assertTrue(management.connect());
            fakeServer.join(10000);
            String stream = opening.get();
            assertTrue("no stream opened: " + stream, stream != null && stream.contains("<stream:stream"));
            assertTrue(stream, stream.contains("jallatec.m800-api.com"));
        } finally {
            management.disconnect();
            server.close();
            ElvavoDatabase.ServerSettings.saveProvisionInfo(new MUMSApplicationProvisionalInformation());
            management.goOnline(); // builds a fresh idle connection again, as a configured SDK has
        }
    }
}
