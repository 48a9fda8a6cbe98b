package cn.com.jallatec.xiaoka.servers;

import static cn.com.jallatec.xiaoka.servers.ReplacementServers.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.m800.sdk.M800SDK;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.map.Backend;

/** The messaging SDK against the replacement messaging server (servers.xmpp). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagingTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @After
    public void cleanUp() {
        M800SDK.getInstance().getManagement().disconnect();
        ReplacementServers.cleanUp();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Test
    public void aSignedUpUserConnectsAndLogsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServers.signIn(app, "13912340011");
        Backend.servers().users.add("8613912340011", "13912340011", "secret");
        M800SDK.getInstance().getManagement().connect();
        waitFor(() -> M800SDK.getInstance().getManagement().isConnected());
        assertTrue(M800SDK.getInstance().getManagement().isConnected());
    }
}
