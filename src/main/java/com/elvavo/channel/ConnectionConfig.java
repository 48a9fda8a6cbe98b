/*
 * Holds everything needed to reach the server: an IM server list and a signup server list with one
 * shared failover index, timeouts, user credentials, and the values used for signup verification.
 * getCurrentServer and advanceServer treat the IM list followed by the signup list as one sequence
 * addressed by serverIndex, wrapping back to index 0. buildAuthToken reads and rewrites the verify
 * fields and the device secret, so each call's result depends on the state left by earlier calls.
 * The reply timeout is held in Smack's global configuration, so setting it on any instance changes
 * it for every instance. toJson dumps the settings as a JSON object.
 */
package com.elvavo.channel;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.elvavo.ElvavoLog;
import com.elvavo.utils.HmacSigner;
import com.elvavo.utils.ElvavoStringUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This is all connection information need when connect to server
 *
 */
public class ConnectionConfig {

    private static final String logTag = ConnectionConfig.class.getSimpleName();

    /**
     * Static, so one listener is shared by every config. The channel code reads it directly to
     * report error codes.
     */
    protected static ErrorListener errorListener = null;

    /**
     * Index into the combined sequence: values 0 to imSize-1 pick an IM server, and values imSize
     * to imSize+signupSize-1 pick signupServers[index - imSize].
     */
    protected int serverIndex;
    /**
     * Null until setImServers is called. While it is null, only the signup list is used.
     */
    private List<ServerEndpoint> imServers;
    private List<ServerEndpoint> signupServers;

    private long connectionActivityTimeout;
    private int connectionTimeout;

    private String applicationKey;
    private String userName;
    private String userPassword;
    private String userToken;
    private String defaultUserName;
    private String defaultUserPassword;
    private String carrier;
    private String resource;
    private String signupVersion;
    private String verifyExpires;
    private String verifyCapsig;
    private String verifyNonce;
    private String deviceSecret;

    private boolean tlsEnabled;
    private boolean ssoEnabled;

    /**
     * Listener for SDK error codes
     */

    public interface ErrorListener {
        /**
         * This is used for the third party client to get the error code when
         * there is an error in sdk, the error list is at
         * {@link com.elvavo.type.ElvavoError}
         *
         * @param errorCode the error code
         */
        void onError(final int errorCode);
    }

    /**
     * signupServers starts empty and imServers stays null. setReplyTimeout writes Smack's global
     * default, so constructing a config resets that value to 60000 ms for all connections.
     */
    public ConnectionConfig() {
        signupServers = new ArrayList<ServerEndpoint>();

        // Default
        setReplyTimeout(60 * 1000);
        setConnectionActivityTimeout(240L);
        setConnectionTimeout(10 * 1000);

        setSignupVersion("SGINUP_V15");
        setSsoEnabled(true);

        setUserToken("Jean");
        
    }

    /**
     * Example with 2 IM servers and 1 signup server: index 1 returns im[1], index 2 returns
     * signup[0], and index 3 is reset to 0 and returns im[0].
     */
    public synchronized ServerEndpoint getCurrentServer() {
        if (imServers != null && !imServers.isEmpty()) {
            int imSize = imServers.size();
            int signupSize = signupServers == null ? 0 : signupServers.size();
            if (serverIndex < imSize) {
                return imServers.get(serverIndex);
            } else if (serverIndex < imSize + signupSize) {
                if (signupServers == null) {
                    serverIndex = 0;
                    return imServers.get(serverIndex);
                } else
                    return signupServers.get(serverIndex - imSize);
            } else {
                serverIndex = 0;
                return imServers.get(serverIndex);
            }
        } else {
            // With no IM servers, only the signup list is used. If that list is also empty, get(0)
            // throws IndexOutOfBoundsException.
            if (serverIndex >= signupServers.size()) {
                serverIndex = 0;
            }
            return signupServers.get(serverIndex);
        }
    }

    /**
     * Advances to the next server in the specified list. Server index starts back again in case
     * the end of the list is reached.
     *
     * @return true if the index went back to the main server otherwise false.
     */
    public boolean advanceServer() {
        // Once imServers is set, even to an empty list, the index steps through the IM servers and
        // then the signup servers. With 2 IM and 1 signup server: 0→1 and 1→2 return false, and
        // 2→3 wraps to 0 and returns true.
        if (imServers != null) {
            int imSize = imServers.size();
            int signupSize = signupServers == null ? 0 : signupServers.size();
            serverIndex++;
            if (serverIndex >= imSize + signupSize) {
                serverIndex = 0;
                ElvavoLog.warn(logTag, "next IM Server - Retry again with main server.");
                return true;
            }
        } else if (signupServers != null) {
            serverIndex++;
            if (serverIndex >= signupServers.size()) {
                serverIndex = 0;
                ElvavoLog.warn(logTag, "next SignUp Server - Retry again with main server.");
                return true;
            }
        }
        return false;
    }

    public void resetToMainServer() {
        ElvavoLog.debug(logTag, "resetServer(): currentServer set to MAIN_SERVER_INDEX");
        serverIndex = 0;
    }

    /**
     * Stores the caller's list by reference and restarts failover at the first IM server.
     */
    public void setImServers(List<ServerEndpoint> serverList) {
        imServers = serverList;
        serverIndex = 0;
    }

    public void addSignupServer(String host, String domain) {
        // The protocol is fixed from the TLS flag at the moment of adding. Changing setTlsEnabled
        // later does not update servers that were already added.
        ServerEndpoint server = new ServerEndpoint(host, domain, "xmpp");
        if (getTlsEnabled()) {
            server.setProtocol("xmpps");
        }

        signupServers.add(server);
    }

    public boolean equalsDefaultUserName(String userName) {
        // The argument must not be null. A null defaultUserName yields false.
        return userName.equalsIgnoreCase(defaultUserName);
    }

    public boolean getSsoEnabled() {
        return ssoEnabled;
    }
    public void setSsoEnabled(boolean enabled) {
        ssoEnabled = enabled;
    }

    /**
     * @return the application key
     */
    public String getApplicationKey() {
        return applicationKey;
    }
    public void setApplicationKey(String k) {
        applicationKey = k;
    }

    /**
     * The duration in milliseconds to wait for a reply from the server.
     *
     * @return the reply timeout
     */
    public long getReplyTimeout() {
        // Reads Smack's process-wide default, not a field of this instance.
        return org.jivesoftware.smack.SmackConfiguration.getDefaultPacketReplyTimeout();
    }
    public void setReplyTimeout(int timeout) {
    	org.jivesoftware.smack.SmackConfiguration.setDefaultPacketReplyTimeout(timeout);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String pwd) {
        userPassword = pwd;
    }

    /**
     * @return the user token
     */
    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * The user name which is used for the default account.
     * 
     * @return the default user name for default user
     */
    public String getDefaultUserName() {
        return defaultUserName;
    }

    public void setDefaultUserName(String defaultUserName) {
        this.defaultUserName = defaultUserName;
    }

    public String getDefaultUserPassword() {
        return defaultUserPassword;
    }

    public void setDefaultUserPassword(String defaultUserPassword) {
        this.defaultUserPassword = defaultUserPassword;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String c) {
        carrier = c;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public boolean getTlsEnabled() {
        return tlsEnabled;
    }
    public void setTlsEnabled(boolean enabled) {
        tlsEnabled = enabled;
    }

    public String getSignupVersion() {
        return signupVersion;
    }
    public void setSignupVersion(String signupVersion) {
        this.signupVersion = signupVersion;
    }

    public String getVerifyExpires() {
        return verifyExpires;
    }
    public void setVerifyExpires(String verifyExpires) {
        this.verifyExpires = verifyExpires;
    }

    public String getVerifyCapsig() {
        return verifyCapsig;
    }
    public void setVerifyCapsig(String verifyCapsig) {
        this.verifyCapsig = verifyCapsig;
    }

    public String getVerifyNonce() {
        return verifyNonce;
    }
    public void setVerifyNonce(String nonce) {
        verifyNonce = nonce;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }
    public void setDeviceSecret(String d) {
        deviceSecret = d;
    }

    public long getConnectionActivityTimeout() {
        return connectionActivityTimeout;
    }

    public void setConnectionActivityTimeout(long timeout) {
        connectionActivityTimeout = timeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /*
     * For New Sign Up Sequence
     */
    /**
     * Returns an authorization signature for the given device id.
     *
     * @param deviceId The assigned device id.
     * @return the signature.
     * @throws InvalidKeyException if the key specification fails.
     * @throws NoSuchAlgorithmException if the algorithm creation fails.
     */
    String buildAuthToken(String deviceId) throws InvalidKeyException,
            NoSuchAlgorithmException {
        // Steps: ensure a signup version, refresh the expiry and clear capsig when needed, ensure
        // a device secret, derive and cache capsig, then create a fresh nonce and sign the request
        // with deviceId.
        String token;

        String verCaps = getSignupVersion();
        if (verCaps == null) {
            // A cleared signup version is restored to the constructor's default before it is used
            // below.
            setSignupVersion("SGINUP_V15");
        }
        String verExpires = getVerifyExpires();
        // The expiry is renewed when none is set, and on every call while the default signup
        // version is in use. In that case capsig is cleared and recomputed against the new expiry.
        if (TextUtils.isEmpty(verExpires)
                || getSignupVersion().equals("SGINUP_V15")) {
            final long DEFAULT_HMAC_AGE_SECS = 3600L; // 1 hour
            long timeNow = System.currentTimeMillis() / 1000L;
            // Unix seconds one hour ahead as a decimal string. For example, timeNow 1000 gives
            // "4600".
            verExpires = "" + (timeNow + DEFAULT_HMAC_AGE_SECS);
            setVerifyExpires(verExpires);

            // Explicitly clear verCapsig at initialization or for SGINUP_V15
            setVerifyCapsig(null);
        }
        String secret = getDeviceSecret();
        // An empty device secret falls back to the resource, and that value is stored for later
        // calls.
        if (TextUtils.isEmpty(secret)) {
            secret = getResource();
            setDeviceSecret(secret);
        }

        String capSig = getVerifyCapsig();
        // Capsig signs only version and expiry, because computeSignature skips nonce and JID when
        // capsig is null. It is cached until the expiry branch clears it.
        if (TextUtils.isEmpty(capSig)) {
            capSig = computeSignature(getSignupVersion(), getVerifyExpires(),
                    null, null, getDeviceSecret(), null);
            setVerifyCapsig(capSig);
        }

        // A new millisecond-time nonce is stored on every call, so two tokens for the same device
        // differ.
        String nonce = String.valueOf(System.currentTimeMillis());
        setVerifyNonce(nonce);

        String sig = computeSignature(getSignupVersion(), getVerifyExpires(),
                getVerifyCapsig(), getVerifyNonce(), getDeviceSecret(),
                deviceId);

        token = sig;

        return token;
    }

    static protected String computeSignature(String verCapabilities,
            String expiresStamp, String capsig, String nonce, String secret,
            String fulljidOfRequest) throws InvalidKeyException,
            NoSuchAlgorithmException {

        // A request JID must parse as a full JID. Otherwise checkNotNull throws
        // NullPointerException with the given message.
        if (null != fulljidOfRequest) {
            Preconditions.checkNotNull(ElvavoStringUtils.parseFullJid(fulljidOfRequest),
                    "fullJid is not read full jid:" + fulljidOfRequest);
        }

        StringBuilder builder = new StringBuilder();

        // StringBuilder appends a null String as the text "null", so a null version or expiry
        // still contributes to the signed input.
        builder.append(verCapabilities);
        builder.append(expiresStamp);

        // Nonce and JID are included only when capsig is present. The message is
        // version+expiry[+capsig[+nonce][+jid]].
        if (null != capsig) {
            builder.append(capsig);

            if (null != nonce) {
                builder.append(nonce);
            }

            if (null != fulljidOfRequest) {
                builder.append(fulljidOfRequest);
            }
        }
        // HMAC over the concatenated fields, keyed by the device secret.
        return HmacSigner.sign(builder.toString(), secret);
    }

    public String toJson() {
        // Strings go through quote, so unset values become JSON null. Booleans and numbers are
        // written bare. Some keys differ from the field names: the signup version appears as
        // "verifyCapabilities" and the activity timeout as "timeout4connectionActivity".
        String json = "{\"isSSOEnabled\":" + getSsoEnabled() + ",\"applicationKey\":" + quote(getApplicationKey())
        + ",\"userName\":" + quote(getUserName()) + ",\"userPassword\":" + quote(getUserPassword()) + ",\"userToken\":" + quote(getUserToken()) + ",\"defaultUserName\":" + quote(getDefaultUserName())
        + ",\"defaultUserPassword\":" + quote(getDefaultUserPassword()) + ",\"carrier\":" + quote(getCarrier()) + ",\"resource\":" + quote(getResource()) + ",\"isEnableTLS\":" + getTlsEnabled()
        + ",\"verifyCapabilities\":" + quote(getSignupVersion()) + ",\"verifyExpires\":" + quote(getVerifyExpires()) + ",\"verifyCapsig\":" + quote(getVerifyCapsig()) + ",\"verifyNonce\":" + quote(getVerifyNonce())
        + ",\"deviceSecret\":" + quote(getDeviceSecret()) + ",\"timeout4connectionActivity\":" + getConnectionActivityTimeout() + ",\"connectionTimeout\":" + getConnectionTimeout()
        + "}"; 

        return json;
    }

    /** A JSON string literal for the value, or null when it is unset. */
    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    public boolean isDebugEnabled() {
        // Reflects the logging switch, not any setting stored in this config.
        return ElvavoLog.isLoggable();
    }
}
