/*
 * Opens, logs in and closes a single XMPP connection and tells listeners about each stage. connect
 * stores the credentials in the ConnectionConfig, then has createConnection build a connection to
 * the config's current server with TLS and packet listeners wired in. It then connects and logs
 * in, both on the calling thread. The connection and the two flags are volatile because listener
 * callbacks and other threads read them. The connecting flag is set under the object's lock, so a
 * second caller returns at once and does not open another connection.
 */
package com.elvavo.channel;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.AllocationsGetIQ;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.PingPacket;
import com.elvavo.channel.packet.filetransfer.FileShareResponse;
import com.elvavo.channel.packet.groupchat.RoomIdResponse;
import com.elvavo.channel.packet.muss.MussIqFactory;
import com.elvavo.channel.provider.ElvavoRosterProvider;
import com.elvavo.channel.provider.ManagementErrorProvider;
import com.elvavo.channel.provider.MessageElementProvider;
import com.elvavo.channel.provider.PingProvider;
import com.elvavo.channel.provider.ResponseIQProvider;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.management.messages.GetRatesResponse;
import com.elvavo.connect.impl.ConnectionConfiguration;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.connect.object.ElvavoPacketListener;
import com.elvavo.roster.RosterQuery;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * The SDK's link to the messaging server: one XMPP (TCP) connection, opened to the current server
 * of its ConnectionConfig (IM allocations first, then the sign-up servers). Everything the SDK
 * sends goes out here, and incoming packets reach the listeners given to the constructor (messages,
 * roster pushes, allocation pushes) and those added with addListener.
 */
public class Channel extends PacketChannel {

    private static final String TAG = Channel.class.getSimpleName();

    /**
     * This is shared by the whole process, so providers registered by one channel stay registered
     * for every later one.
     */
    private static boolean providersRegistered = false;

    private final ConnectionConfig config;
    private final PacketListener messageListener;
    private final PacketListener rosterPushListener;
    private final PacketListener allocationPushListener;
    /**
     * This single worker thread is handed to the base class through getExecutor.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The field is replaced on each connect, and disconnect does not clear it. For that reason the
     * is- methods ask the connection for its own state.
     */
    private volatile XMPPTCPConnection connection = null;
    /**
     * This is true only while connect runs. It is set under the object's lock and reset in
     * connect's finally block.
     */
    private volatile boolean connecting = false;
    /**
     * Set by switchToBackupServer and cleared after a successful login.
     */
    private volatile boolean connectingToBackup = false;

    public Channel(ConnectionConfig config, PacketListener messageListener, PacketListener rosterPushListener,
                   PacketListener allocationPushListener) {
        this.config = config;
        this.messageListener = messageListener;
        this.rosterPushListener = rosterPushListener;
        this.allocationPushListener = allocationPushListener;
        // Providers have to be registered before any connection parses the SDK's stanzas, so the
        // constructor does it.
        registerProviders();
    }

    /**
     * Registers the parsers of the SDK's own stanzas with the XMPP library, once per process.
     */
    public static synchronized void registerProviders() {
        // The static lock makes the check and the set one step, so channels built at the same time
        // register each provider once.
        if (!providersRegistered) {
            PingProvider.register();
            ResponseIQProvider.register();
            ManagementErrorProvider.register();
            MessageElementProvider.register();
            ElvavoRosterProvider.register();
            FileShareResponse.register();
            AllocationsGetIQ.register();
            ElvavoBlockIQ.register();
            MussIqFactory.register();
            RoomIdResponse.register();
            GetRatesResponse.register();
            providersRegistered = true;
        }
    }

    /**
     * Connects and logs in, blocking until both are done. A username equal to the configuration's
     * default user name logs in as the unregistered user, with the default password; otherwise the
     * given password (or the configured one) is used. While a connect is running, or when the
     * channel is already logged in as this user, nothing is done.
     *
     * @return NO_ERROR, or the ElvavoError code of the failure
     */
    public int connect(String username, String carrier, String password, String secret) {
        // An empty username fails before the connecting flag is touched, so it cannot hold up
        // other connects.
        if (TextUtils.isEmpty(username)) {
            return ElvavoError.UNKNOWN_USER.code();
        }
        // The check and the set have to happen together under the lock. Otherwise two callers
        // could both see false and open two connections.
        synchronized (this) {
            // A caller arriving during another connect gets NO_ERROR, even though its own
            // credentials were not used.
            if (connecting) {
                return ElvavoError.NO_ERROR.code();
            }
            connecting = true;
        }
        try {
            // A default-user name is kept as given. Any other name goes through parseUsername
            // before it is compared and stored.
            boolean isDefaultUser = config.getDefaultUserName() != null && config.equalsDefaultUserName(username);
            String user = isDefaultUser ? username : ElvavoStringUtils.parseUsername(username);
            XMPPTCPConnection current = connection;
            // An authenticated connection for the same user, compared case-insensitively, is kept.
            // A connection for another user is closed before the new login.
            if (current != null && current.isAuthenticated()) {
                if (user != null && user.equalsIgnoreCase(ElvavoStringUtils.parseUsername(current.getUser()))) {
                    return ElvavoError.NO_ERROR.code();
                }
                disconnect();
            }

            // Only a real user's details are written into the config. An empty carrier, password
            // or secret keeps the stored value, so a reconnect with fewer arguments still has the
            // earlier credentials.
            if (!isDefaultUser) {
                config.setUserName(user);
                if (!TextUtils.isEmpty(carrier)) {
                    config.setCarrier(carrier);
                }
                if (!TextUtils.isEmpty(password)) {
                    config.setUserPassword(password);
                }
                if (!TextUtils.isEmpty(secret)) {
                    config.setUserToken(secret);
                }
            }
            // When no password is stored, the user token is sent as the login password.
            String loginPassword = isDefaultUser ? config.getDefaultUserPassword() : config.getUserPassword();
            if (loginPassword == null) {
                loginPassword = config.getUserToken();
            }

            ServerEndpoint server = config.getCurrentServer();
            XMPPTCPConnection newConnection = createConnection(server);
            // The field is set before connecting, so handlers told onChannelCreated see the new
            // connection, and so do callers of isConnected.
            connection = newConnection;
            for (ChannelListener handler : getGlobalHandlers()) {
                handler.onChannelCreated(this);
            }

            ElvavoLog.info(TAG, "Connecting to " + server + " as " + user);
            // Connect and login both block the calling thread. Connection listeners hear
            // onConnected between the two, before login is tried.
            newConnection.connect();
            for (ConnectionListener listener : getConnectionListeners()) {
                listener.onConnected();
            }

            newConnection.login(user, loginPassword, config.getResource());
            // A fresh login clears lastOnline and the backup flag.
            lastOnline = null;
            connectingToBackup = false;
            for (ChannelListener handler : getGlobalHandlers()) {
                // After login, getUser returns the full JID that the server bound.
                handler.onAuthenticated(this, newConnection.getUser());
            }
            return ElvavoError.NO_ERROR.code();
        } catch (SASLErrorException e) {
            ElvavoLog.errorWithThrowable(TAG, "Login refused", e);
            notifyConnectFailed(e);
            for (ChannelListener handler : getGlobalHandlers()) {
                handler.onChannelError(ElvavoError.AUTHORIZATION_FAILED, e.getMessage());
            }
            closeQuietly();
            return ElvavoError.AUTHORIZATION_FAILED.code();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable(TAG, "Connect failed", e);
            notifyConnectFailed(e);
            closeQuietly();
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        } finally {
            // Runs on every return path, including the early NO_ERROR return for a user who is
            // already logged in.
            connecting = false;
        }
    }

    private XMPPTCPConnection createConnection(ServerEndpoint server) throws Exception {
        // The XMPP service name is the configured carrier, or the server host when no carrier is
        // set.
        String serviceName = config.getCarrier();
        if (TextUtils.isEmpty(serviceName)) {
            serviceName = server.getHost();
        }
        org.jivesoftware.smack.ConnectionConfiguration xmppConfig =
                new org.jivesoftware.smack.ConnectionConfiguration(server.getHost(), server.getPortNumber(), serviceName);
        // TLS is required when the endpoint is xmpps or the config enables TLS. In every other
        // case it is disabled, not optional.
        boolean secure = server.isSecure() || config.getTlsEnabled();
        xmppConfig.setSecurityMode(secure ? org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.required
                : org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled);
        if (secure) {
            // A null context, meaning no usable CA file, leaves the library's default SSL setup in
            // place.
            SSLContext sslContext = createSslContext(ConnectionManager.getCaCertFile());
            if (sslContext != null) {
                xmppConfig.setCustomSSLContext(sslContext);
            }
        }
        // Presence, roster and reconnection are the SDK's own business unless the account's
        // configuration asks smack to do them (SDK mode's configureConnection).
        ConnectionConfiguration account = getConfiguration();
        // Without an account configuration, all four of these features are off.
        xmppConfig.setSendPresence(account != null && account.isSendPresence());
        xmppConfig.setRosterLoadedAtLogin(account != null && account.isRosterLoadedAtLogin());
        xmppConfig.setReconnectionAllowed(account != null && account.isReconnectionAllowed());
        xmppConfig.setDebuggerEnabled(account != null && account.isDebuggerEnabled());

        XMPPTCPConnection newConnection = new XMPPTCPConnection(xmppConfig);
        // The reply timeout for IQ requests is the config's connection timeout.
        newConnection.setPacketReplyTimeout(config.getConnectionTimeout());
        newConnection.addConnectionListener(new XmppConnectionListener());
        if (messageListener != null) {
            // Every Message stanza reaches the message listener, with no further filtering here.
            newConnection.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
        }
        if (rosterPushListener != null) {
            // smack parses roster IQs into its own RosterPacket (see RosterQuery.fromRosterPacket);
            // the roster listener gets them as the SDK's RosterQuery.
            newConnection.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) throws SmackException.NotConnectedException {
                    // Only RosterPacket is converted. RosterQuery and block IQs pass through
                    // unchanged.
                    if (packet instanceof RosterPacket) {
                        packet = RosterQuery.fromRosterPacket((RosterPacket) packet);
                    }
                    rosterPushListener.processPacket(packet);
                }
            }, new OrFilter(new PacketTypeFilter(RosterQuery.class), new PacketTypeFilter(RosterPacket.class),
                    new PacketTypeFilter(ElvavoBlockIQ.class)));
        }
        if (allocationPushListener != null) {
            newConnection.addPacketListener(allocationPushListener, new PacketTypeFilter(AllocationsGetIQ.class));
        }
        // The ping responder is attached whatever listeners were given, so pings are answered on
        // every connection.
        newConnection.addPacketListener(new PingResponder(), new PacketTypeFilter(PingPacket.class));
        // The connection is handed to the base class before the caller connects it.
        attachConnection(newConnection);
        return newConnection;
    }

    /**
     * A trust store holding just the CA certificate given to ConnectionManager.setCaCertFile, or
     * null to use the platform's trust store.
     */
    private static SSLContext createSslContext(File caCertFile) {
        // A missing path, or one that is not a file, means no custom trust store.
        if (caCertFile == null || !caCertFile.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(caCertFile);
            try {
                X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty key store to hold the single CA entry.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);
                return context;
            } finally {
                // The stream is closed in finally, so it is released even when parsing the
                // certificate fails.
                in.close();
            }
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable(TAG, "Cannot load CA certificate " + caCertFile, e);
            // An unreadable certificate file falls back to the default trust store and does not
            // fail the connect.
            return null;
        }
    }

    /**
     * Connects again with the credentials stored in the account.
     */
    public int reconnect() {
        ConnectionConfiguration account = getConfiguration();
        // Without an account there are no stored credentials, so the call fails without trying to
        // connect.
        if (account == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        String username = account.getUsername();
        if (TextUtils.isEmpty(username)) {
            // An account with no username logs in as the configured default user.
            username = config.getDefaultUserName();
        }
        // The account's alias is passed as the carrier, its token as the password and its secret
        // as the user token.
        return connect(username, account.getAlias(), account.getToken(), account.getSecret());
    }

    public void disconnect() {
        XMPPTCPConnection current = connection;
        if (current != null) {
            try {
                // Only a live connection is disconnected, and the field keeps the old object.
                if (current.isConnected()) {
                    current.disconnect();
                }
            } catch (SmackException.NotConnectedException e) {
                ElvavoLog.debug(TAG, "Already disconnected");
            }
        }
        // lastOnline is cleared even when there was no connection.
        lastOnline = null;
    }

    private void closeQuietly() {
        try {
            // Anything disconnect throws is logged here, so connect's error paths still reach
            // their return.
            disconnect();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable(TAG, "Error on closing the connection", e);
        }
    }

    /**
     * Drops the connection after an error and moves on to the next server, so the next connect
     * tries that one.
     */
    public void handleConnectionError(Exception e) {
        ElvavoLog.errorWithThrowable(TAG, "Connection error", e);
        // Connection listeners hear onError only after the connection has been closed.
        closeQuietly();
        for (ConnectionListener listener : getConnectionListeners()) {
            listener.onError(e);
        }
    }

    public void switchToBackupServer() {
        // The flag is set as the config moves to its next server. connect clears it only after a
        // login succeeds.
        connectingToBackup = true;
        config.advanceServer();
    }

    public boolean isConnectingToBackup() {
        return connectingToBackup;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Connected and logged in, so packets can be sent.
     */
    public boolean isReady() {
        return isConnected() && isAuthenticated();
    }

    /**
     * The channel holds a live connection, logged in or not.
     */
    public boolean isValid() {
        return isConnected();
    }

    @Override
    public boolean isConnected() {
        XMPPTCPConnection current = connection;
        return current != null && current.isConnected();
    }

    @Override
    public boolean isAuthenticated() {
        XMPPTCPConnection current = connection;
        return current != null && current.isAuthenticated();
    }

    @Override
    protected XMPPTCPConnection getConnection() {
        return connection;
    }

    @Override
    protected ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public ConnectionConfig getConfig() {
        return config;
    }

    /**
     * The account settings the channel connects with, or null before ConnectionManager exists.
     */
    public ConnectionConfiguration getConfiguration() {
        try {
            return ConnectionManager.getInstance().getAccount();
        } catch (NullPointerException notInitialized) {
            // No ConnectionManager yet: the channel then runs on its ConnectionConfig alone.
            return null;
        }
    }

    public int send(ElvavoIQ iq, ElvavoIQCallback callback) {
        return sendIQ(iq, callback);
    }

    public int send(ElvavoMessage message) {
        return sendMessage(message);
    }

    public int sendPresence(ElvavoPresence presence, ElvavoPacketListener callback) {
        return sendPresenceWithCallback(presence, callback);
    }

    /**
     * While the app is in the background the user shows as away.
     */
    public int sendBackgroundPresence() {
        ElvavoPresence presence = new ElvavoPresence();
        presence.setMode(ElvavoPresence.Mode.away);
        return sendPresenceWithCallback(presence, null);
    }

    public void removeAllListeners() {
        // Clears the base class's packet listeners first, then the connection listeners.
        clearListeners();
        getConnectionListeners().clear();
    }

    private void notifyConnectFailed(Exception e) {
        for (ConnectionListener listener : getConnectionListeners()) {
            listener.onConnectFailed(e);
        }
    }

    /**
     * Answers the server's pings, so it keeps the session.
     */
    private class PingResponder implements PacketListener {
        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            // Only GET pings are answered, with a result IQ built from the ping by the library's
            // createResultIQ.
            if (((IQ) packet).getType() == IQ.Type.GET) {
                XMPPTCPConnection current = connection;
                if (current != null) {
                    // The reply goes out on whatever connection the field holds at the moment the
                    // ping arrives.
                    current.sendPacket(IQ.createResultIQ((IQ) packet));
                }
            }
        }
    }

    /**
     * Turns the library's connection events into the channel's ConnectionListener calls. Only the
     * two closing events are acted on, and the connect, authenticate and reconnection callbacks do
     * nothing.
     */
    private class XmppConnectionListener implements org.jivesoftware.smack.ConnectionListener {
        @Override
        public void connected(XMPPConnection xmppConnection) {
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection) {
        }

        @Override
        public void connectionClosed() {
            // A normal close reports onDisconnected, while a close on error, below, reports
            // onError.
            lastOnline = null;
            for (ConnectionListener listener : getConnectionListeners()) {
                listener.onDisconnected();
            }
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            lastOnline = null;
            for (ConnectionListener listener : getConnectionListeners()) {
                listener.onError(e);
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectionFailed(Exception e) {
        }
    }
}
