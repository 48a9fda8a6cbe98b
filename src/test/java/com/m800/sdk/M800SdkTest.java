/*
 * Checks the SDK as the app configures it: each manager getter the test calls returns non-null, a
 * signed-up user with a provisioned server connects and opens an XMPP stream, and a balance
 * notification updates the credit manager and tells its listeners. The connection test listens on
 * a loopback port chosen by the system, writes that port into the provisioning as the user's IM
 * server, and reads bytes on a thread until the stream opening arrives. The balance test parses a
 * message stanza and hands it to the message listener of the shared connection manager, then polls
 * until its credit listener fires. The changes to connection, provisioning and credit listeners
 * are undone in finally blocks.
 */
package com.m800.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elvavo.channel.Channel;
import com.elvavo.chat.MessageListener;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.credit.impl.CreditManagerImpl;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.StringReader;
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

        // Fetched only after the configuration is installed; each getter below must then return a
        // manager.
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
        // Port 0 lets the system pick a free port, the backlog is 1 and only loopback is bound;
        // the chosen port goes into the provisioning JSON below.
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
                    // Reads until "<stream:stream" appears or the read returns end of stream.
                    while (sb.indexOf("<stream:stream") < 0 && (n = in.read(buffer)) > 0) {
                        sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                    }
                    // Set even when the opening is incomplete, so the assertion message shows what
                    // arrived; after an exception it stays null.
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
        ElvavoDatabase.UserSettings.currentUser.set("+8613812345678@jallatec.m800-api.com");
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("password");
        ElvavoDatabase.ServerSettings.saveProvisionInfo(JsonMapper.getObjectMapper().readValue("{\"allocations\":[{\"host\":\"127.0.0.1\","
                + "\"port\":\"" + server.getLocalPort() + "\",\"protocol\":\"xmpp\",\"type\":\"IM\",\"attributes\":"
                + "[{\"name\":\"com.elvavo.resource.priority\",\"value\":\"MAIN\"}]}]}", MUMSApplicationProvisionalInformation.class));
        try {
            assertTrue(management.connect());
            // Waits at most 10 seconds for the reader thread before inspecting what it saw.
            fakeServer.join(10000);
            String stream = opening.get();
            assertTrue("no stream opened: " + stream, stream != null && stream.contains("<stream:stream"));
            // The opening must carry the domain from the current user's address.
            assertTrue(stream, stream.contains("jallatec.m800-api.com"));
        } finally {
            management.disconnect();
            server.close();
            // An empty provisioning replaces the one pointing at the now closed port.
            ElvavoDatabase.ServerSettings.saveProvisionInfo(new MUMSApplicationProvisionalInformation());
            management.goOnline(); // builds a fresh idle connection again, as a configured SDK has
        }
    }

    @Test
    public void aBalancePushUpdatesTheCreditAndTellsItsListeners() throws Exception {
        M800SDKConfiguration config = M800SDK.newConfiguration();
        M800ConfigHelper.applyConfiguration(config, RuntimeEnvironment.getApplication());
        M800SDK.setConfiguration(config);
        final IM800CreditManager credit = M800SDK.getInstance().getCreditManager();
        final AtomicReference<IM800CreditManager> changed = new AtomicReference<IM800CreditManager>();
        IM800CreditManager.CreditListener listener = new IM800CreditManager.CreditListener() {
            @Override
            public void onCreditChanged(IM800CreditManager creditManager) {
                changed.set(creditManager);
            }
        };
        // The listener is added before the push and removed in finally through CreditManagerImpl's
        // listener list, so it does not stay on the shared manager.
        credit.addListener(listener);
        try {
            // as the channel reads the server's balance notification and hands it to the SDK
            Channel.registerProviders();
            XmlPullParser parser = PacketParserUtils.newXmppParser();
            // System.nanoTime() makes the message id differ on each run; the body carries balance
            // 12.5 and currency 156 among its attributes.
            parser.setInput(new StringReader("<message id=\"balance-" + System.nanoTime() + "\" from=\"jallatec.m800-api.com\">"
                    + "<body>{\"type\":\"c.m.n.b.i\",\"attributes\":[{\"name\":\"balance\",\"value\":\"12.5\"},"
                    + "{\"name\":\"currency\",\"value\":\"156\"},{\"name\":\"expirationDate\",\"value\":\"3786825600\"},"
                    + "{\"name\":\"accountStatus\",\"value\":\"1\"},{\"name\":\"creditStatus\",\"value\":\"1\"}]}</body>"
                    + "<tags xmlns=\"urn:elvavo\">notification</tags></message>"));
            // Moves the parser onto the <message> start tag, where parseMessage begins.
            parser.next();
            // The parsed stanza is handed to the listener of the shared connection manager; the
            // credit update can arrive later, hence the poll below.
            MessageListener.getInstance(ConnectionManager.getInstance()).processPacket(PacketParserUtils.parseMessage(parser));
            // Up to 200 rounds of 25 ms, so at most about 5 seconds, idling the main looper each
            // time.
            for (int i = 0; i < 200 && changed.get() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // The listener must receive this same manager, whose balance and currency code must
            // then match the pushed values.
            assertSame(credit, changed.get());
            assertEquals(12.5, credit.getBalance(), 1e-9);
            assertEquals(156, credit.getCurrencyCode());
        } finally {
            ((CreditManagerImpl) credit).getListeners().remove(listener);
        }
    }
}
