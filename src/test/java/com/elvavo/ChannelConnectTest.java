/*
 * Checks the channel's connect path against a one-shot local socket server, and the JSON form of
 * its config. The server thread accepts one connection, reads until it has the opening stream tag,
 * records what arrived and closes the socket, which the channel then reports as a failed connect.
 * The second test writes a config through toJson and reads it back with Jackson.
 */
package com.elvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvavo.channel.Channel;
import com.elvavo.channel.ConnectionConfig;
import com.elvavo.channel.ConnectionListener;
import com.elvavo.json.JsonMapper;
import com.elvavo.type.ElvavoError;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The connect job: ConnectionManager's channel opens an XMPP stream to the configured server for
 * the carrier, and reports a failure when the server goes away.
 */
public class ChannelConnectTest {

    @Test
    public void connectOpensStreamToSignupServerAndReportsFailure() throws Exception {
        // Port 0 picks a free port, with a backlog of 1 on loopback only; that port becomes the
        // config's signup server.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final AtomicReference<String> opening = new AtomicReference<String>();
        Thread fakeServer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    InputStream in = socket.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    byte[] buffer = new byte[1024];
                    // Reads until the text holds a stream:stream tag and a closing > after it, so
                    // the whole opening tag is kept even when it arrives over several reads; end
                    // of stream stops the loop early.
                    while (sb.indexOf("<stream:stream") < 0 || sb.indexOf(">", sb.indexOf("<stream:stream")) < 0) {
                        int n = in.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                    }
                    opening.set(sb.toString());
                    // Closing right after the opening tag leaves the channel with no answer, which
                    // is what makes connect fail.
                    socket.close();
                } catch (Exception ignored) {
                    // the assertions below report what was (not) received
                }
            }
        });
        fakeServer.start();

        ConnectionConfig config = new ConnectionConfig();
        config.addSignupServer("127.0.0.1", String.valueOf(server.getLocalPort()));
        config.setCarrier("carrier.example");
        config.setDefaultUserName("unreg+devkey");
        config.setDefaultUserPassword("signed");
        config.setResource("device-1");
        // Three-second timeouts keep the failed connect short; the join below waits up to five
        // seconds for the server thread.
        config.setConnectionTimeout(3000);
        config.setReplyTimeout(3000);

        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        Channel channel = new Channel(config, null, null, null);
        channel.addConnectionListener(new ConnectionListener() {
            @Override public void onConnected() { }
            @Override public void onError(Exception ex) { }
            @Override public void onErrorCode(int code) { }
            @Override public void onConnectFailed(Exception ex) { failure.set(ex); }
            @Override public void onDisconnected() { }
        });

        // connect blocks and returns an error code; with the server gone it must be
        // NOT_CONNECTED_SERVER's code, onConnectFailed must have fired and the channel must not be
        // ready.
        int result = channel.connect("unreg+devkey", null, null, null);
        fakeServer.join(5000);
        server.close();

        String stream = opening.get();
        assertTrue("no stream opened: " + stream, stream != null && stream.contains("<stream:stream"));
        // The opening tag names the carrier set in the config.
        assertTrue(stream, stream.contains("carrier.example"));
        assertEquals(ElvavoError.NOT_CONNECTED_SERVER.code(), result);
        assertTrue(failure.get() != null);
        assertFalse(channel.isReady());
    }

    @Test
    public void configJsonReadsBackItsValues() throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.setApplicationKey("app-key");
        config.setUserName("+8613900000001@carrier.example");
        JsonNode json = JsonMapper.getObjectMapper().readTree(config.toJson());
        assertEquals("app-key", json.get("applicationKey").asText());
        assertEquals("+8613900000001@carrier.example", json.get("userName").asText());
        // A carrier never set is written as JSON null rather than left out.
        assertTrue(json.get("carrier").isNull());
    }
}
