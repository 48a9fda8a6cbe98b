/*
 * Sends the account-management requests of a messaging channel: signup, push-token update,
 * deactivation, phone-number validation, and adding or removing an extra phone identity. Every
 * request wraps a management message in a ManagementRequestIQ and sends it on the inherited
 * channel. With no channel, the int-returning methods return the NOT_CONNECTED_SERVER code and the
 * void ones report that error to their callback. Signup, and validation on an idle channel, first
 * go through ConnectionWaitTask, which starts a connection and polls until it is ready. Signup,
 * push-token and add-identity responses are written to ElvavoDatabase, the account or the channel
 * config before the caller's callback fires; signup and deactivate results reach callers as JSON
 * maps through dispatchResult and dispatchError.
 */
package com.m800.sdk.a;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.UserJid;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ManagementRequestIQ;
import com.elvavo.channel.packet.ManagementResponseIQ;
import com.elvavo.connect.impl.ConnectionConfiguration;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.MUMSAdditionIdentityRemoveRequest;
import com.elvavo.management.messages.MUMSAdditionIdentityRemoveResponse;
import com.elvavo.management.messages.MUMSAdditionIdentitySignupRequest;
import com.elvavo.management.messages.MUMSAdditionIdentitySignupResponse;
import com.elvavo.management.messages.MUMSNumberValidationRequest;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSPushToken;
import com.elvavo.management.messages.dto.MUMSPushTokenValue;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.management.messages.sdk.MUMSSDKUpdatePushTokenRequest;
import com.elvavo.management.messages.sdk.MUMSSDKUpdatePushTokenResponse;
import com.elvavo.management.messages.sdk.MUMSSDKUserDeactivationRequest;
import com.elvavo.management.messages.sdk.MUMSSDKUserSignupRequest;
import com.elvavo.management.messages.sdk.MUMSSDKUserSignupResponse;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ExecutorTask;
import com.elvavo.utils.ServiceExecutor;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * getChannel(), getAccount(), applyInstanceAllocations and handleAllocationUpdate come from
 * ConnectionManager. getChannel() is read again at each use and may return null, so request
 * methods check it right before sending.
 */
public class UserAccountClient extends ConnectionManager {
    private final static String LOG_TAG = UserAccountClient.class.getSimpleName();

    /**
     * Result shape for signUp and deactivate. onSuccess receives the whole response JSON parsed
     * into a Map. onError receives an error code, a source string and a message, as filled in by
     * dispatchResult or dispatchError.
     */
    public interface ResponseCallback {
        void onSuccess(Map<String, Object> result);

        void onError(int code, String extra, String raw);
    }

    public UserAccountClient(ConnectionConfiguration config) {
        super(config);
    }

    /**
     * Returns at once; all work is asynchronous and the outcome arrives only through callback.
     * Example: if the channel is not ready within the ConnectionWaitTask window, the SDK_TIMEOUT
     * packet error goes through iqCallback to dispatchError, and callback.onError receives its
     * code, source and message.
     */
    public void signUp(
        final String sourceNetworkId,
        final String displayName,
        final String language,
        final String sdkVersion,
        final String bundleId,
        final ResponseCallback callback) {

        // Adapter that every path below funnels into (no channel, connection timeout, send error,
        // response-handling failure and success), so the caller's ResponseCallback always sees
        // results through dispatchResult or dispatchError.
        final ElvavoIQCallback iqCallback = new ElvavoIQCallback() {
            @Override
            public void onSuccess(String id, ElvavoIQ iq) {
                dispatchResult(iq, callback);
            }

            @Override
            public void onError(ElvavoIQ iq) {
                dispatchError(iq, callback);
            }
        };

        // Built as a task so the request is assembled only when it runs, after the connection
        // wait, and reads the account's application key, device id and device info at that moment.
        class SignUpTask extends ExecutorTask {
            @Override
            public void run() {
                ManagementRequestIQ iq = new ManagementRequestIQ();
                MUMSSDKUserSignupRequest request = new MUMSSDKUserSignupRequest();
                request.setApplicationKey(getAccount().getApplicationKey());
                request.setSourceNetworkId(sourceNetworkId);
                request.setSourceNetworkDisplayName(displayName);
                request.setLanguage(language);
                request.setDeviceId(getAccount().getDeviceId());
                request.setDeviceInformation(getAccount().createDeviceInfo());
                request.setSdkVersion(sdkVersion);
                request.setBundleId(bundleId);
                iq.setPayload(request);

                // The channel can disappear during the wait, so it is checked again here rather
                // than relying on the earlier check in ConnectionWaitTask.
                if (getChannel() == null) {
                    iqCallback.onError(ElvavoIQ.newIQError(ElvavoError.NOT_CONNECTED_SERVER));
                    return;
                }

                // Success is not passed straight on: handleSignupResponse stores the credentials
                // first, then calls iqCallback.onSuccess.
                getChannel().sendIQ(iq, new ElvavoIQCallback() {
                    @Override
                    public void onSuccess(String packetId, ElvavoIQ iq) {
                        handleSignupResponse(packetId, iq, language, iqCallback);
                    }

                    @Override
                    public void onError(ElvavoIQ iq) {
                        // No IQ error attached: reset the channel connection
                        if (iq.getError() == null) {
                            getChannel().reconnect();
                        }
                        // Forwarded after any reconnect request, so the caller sees the failure
                        // whether or not a reconnect was started.
                        iqCallback.onError(iq);
                    }
                });
            }
        }

        //Send a connectivity check before signup
        ConnectionWaitTask task = new ConnectionWaitTask(new SignUpTask(), iqCallback);
        // submit() only schedules the wait; signUp returns before any connection attempt.
        task.submit();
    }

    /**
     * The response is handled on ServiceExecutor, off the channel callback. All account and
     * database state is written before the callback runs, so it can rely on the stored
     * credentials. A thrown exception is logged, and the callback gets onError instead.
     */
    private void handleSignupResponse(final String packetId, final ElvavoIQ iq, final String language, final ElvavoIQCallback callback){
        ServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A response of any other type skips all storage but still reaches
                    // callback.onSuccess; for signUp, dispatchResult then reports it as
                    // INVALID_PACKET with the "not MUMS response" message.
                    if (iq instanceof ManagementResponseIQ) {
                        ManagementResponseIQ responseIq = (ManagementResponseIQ) iq;
                        MUMSSDKUserSignupResponse response = responseIq.readAs(MUMSSDKUserSignupResponse.class);

                        // The user is marked verified before any other response field is read, so
                        // a later parse failure clears this flag again.
                        ElvavoDatabase.UserSettings.verified.set(true);

                        if (response.getProvisionalInformation() != null) {
                            // Stays 0 when the response carries no allocation list, so
                            // handleAllocationUpdate below does not run in that case.
                            int totalUpdates = 0;
                            Collection<MUMSInstanceAllocation> instAllocs = response.getProvisionalInformation().getAllocations();

                            if (instAllocs != null) {
                                totalUpdates = ElvavoDatabase.ServerSettings.updateAllocations(instAllocs);
                            }

                            // Saved after the allocations are merged, then applied to the live
                            // channel config when a channel exists.
                            ElvavoDatabase.ServerSettings.saveProvisionInfo(response.getProvisionalInformation());

                            if (getChannel() != null){
                                applyInstanceAllocations(getChannel().getConfig());
                            }

                            if (totalUpdates > 0) {
                                handleAllocationUpdate();
                            }
                        }

                        if (response.getCreditInfo() != null) {
                            ElvavoDatabase.CreditSettings.saveCreditInformation(response.getCreditInfo());
                        }

                        // Create JID
                        UserJid userJid = new UserJid(response.getUsername(), response.getCarrierName());

                        getAccount().setAlias(response.getCarrierName());
                        getAccount().setUsername(userJid.getJid());
                        // The account secret holds the SSO token and the account token holds the
                        // password; the channel config gets the same pair as user token and user
                        // password.
                        getAccount().setSecret(response.getSsoToken());
                        getAccount().setToken(response.getPassword());
                        getChannel().getConfig().setUserName(response.getUsername());
                        getChannel().getConfig().setUserPassword(response.getPassword());
                        getChannel().getConfig().setUserToken(response.getSsoToken());
                        String deviceSecret = response.getDeviceSecret();
                        // The device secret is optional; when absent, neither the channel config
                        // nor the stored verify secret is touched.
                        if (deviceSecret != null) {
                            getChannel().getConfig().setDeviceSecret(deviceSecret);
                            ElvavoDatabase.VerifySettings.setVerifyDeviceSecret(deviceSecret);
                        }
                        // Set last, after all credentials are stored.
                        ElvavoDatabase.ServerSettings.freshStartup.set(true);
                    }
                } catch (Exception e) {
                    ElvavoLog.errorWithThrowable(LOG_TAG, e.getMessage(), e);
                    ElvavoDatabase.UserSettings.verified.set(false);
                    if (callback != null) {
                        // Every exception maps to INVALID_PACKET; the original exception appears
                        // only in the log.
                        callback.onError(ElvavoIQ.newIQError(ElvavoError.INVALID_PACKET));
                    }
                    return;
                }

                if (callback != null) {
                    callback.onSuccess(packetId, iq);
                }
            }
        });
    }

    /**
     * Returns the NOT_CONNECTED_SERVER code without a channel, otherwise whatever sendIQ returns;
     * the server's answer comes only through callback. pushType must be exactly "GCM" or "JPUSH".
     * TextUtils.equals accepts null, so a null type falls to the error log.
     */
    public int updatePushToken(
        final String sourceNetworkId,
        String pushToken,
        final String pushType,
        final ElvavoIQCallback callback) {

        MUMSSDKUpdatePushTokenRequest request = new MUMSSDKUpdatePushTokenRequest();
        request.setApplicationKey(getAccount().getApplicationKey());
        request.setSourceNetworkId(sourceNetworkId);
        request.setDeviceId(getAccount().getDeviceId());

        MUMSPushToken tokenParam = null;

        if (TextUtils.equals(pushType, "GCM")) {
            // The timestamp is the send time, formatted in UTC by formatTimestamp.
            MUMSPushTokenValue gcmToken = new MUMSPushTokenValue(pushToken, formatTimestamp(new Date()));
            // MUMSPushToken takes the JPUSH value first and the GCM value second, which is why the
            // two branches fill opposite slots.
            tokenParam = new MUMSPushToken(null, gcmToken);
        } else if (TextUtils.equals(pushType, "JPUSH")) {
            MUMSPushTokenValue jpushToken = new MUMSPushTokenValue(pushToken, formatTimestamp(new Date()));
            tokenParam = new MUMSPushToken(jpushToken, null);
        } else {
            ElvavoLog.error(LOG_TAG, "Invalid push type: " + pushType);
        }
        // For an unknown type the request is still sent, with null push tokens.
        request.setPushTokens(tokenParam);

        ManagementRequestIQ iq = new ManagementRequestIQ(request);
        Channel channel = getChannel();

        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return channel.sendIQ(iq, new ElvavoIQCallback() {
            @Override
            public void onSuccess(String packetId, ElvavoIQ iq) {
                try {
                    if (iq instanceof ManagementResponseIQ) {
                        ManagementResponseIQ responseIq = (ManagementResponseIQ) iq;
                        MUMSSDKUpdatePushTokenResponse resp = responseIq.readAs(MUMSSDKUpdatePushTokenResponse.class);

                        MUMSPushToken pushTokens = resp.getPushTokens();

                        // Stores the token the server echoes back, not the one passed in. If the
                        // response lacks it, the NullPointerException lands in the catch below and
                        // the caller gets onError with the success packet.
                        if (TextUtils.equals(pushType, "GCM")) {
                            MUMSPushTokenValue gcmToken = pushTokens.getGCM();
                            ElvavoDatabase.ServerSettings.gcmPushToken.set(gcmToken.getToken());
                        } else if (TextUtils.equals(pushType, "JPUSH")) {
                            MUMSPushTokenValue jpushToken = pushTokens.getJPUSH();
                            ElvavoDatabase.ServerSettings.jpushPushToken.set(jpushToken.getToken());
                        }
                    }

                    // Also reached for a non-management response, in which case nothing was
                    // stored.
                    if (callback != null) {
                        callback.onSuccess(packetId, iq);
                    }
                } catch (Exception e) {
                    ElvavoLog.errorWithThrowable(LOG_TAG, "Error processing MUMSUpdatePushTokenResponse", e);
                    if (callback != null) {
                        callback.onError(iq);
                    }
                }
            }

            @Override
            public void onError(ElvavoIQ iq) {
                // On a send error, the stored token for that type is reset before the caller is
                // told.
                if (TextUtils.equals(pushType, "GCM")) {
                    ElvavoDatabase.ServerSettings.gcmPushToken.set("");
                } else if (TextUtils.equals(pushType, "JPUSH")) {
                    ElvavoDatabase.ServerSettings.jpushPushToken.set("");
                }

                if (callback != null) {
                    callback.onError(iq);
                }
            }
        });
    }

    /**
     * New formatter per call, since SimpleDateFormat is not thread-safe. Example: the epoch
     * instant formats as 1970-01-01T00:00:00.000Z; Locale.US keeps the digits ASCII.
     */
    private static String formatTimestamp(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Unlike signUp, there is no connection wait: a channel that exists but is not ready still
     * gets the request straight away. Results reach callback as a JSON map or as an error code,
     * source and message.
     */
    public void deactivate(
        final String sourceNetworkId,
        final ResponseCallback callback) {

        new ExecutorTask() {
            @Override
            public void run() {
                MUMSSDKUserDeactivationRequest request = new MUMSSDKUserDeactivationRequest();
                request.setApplicationKey(getAccount().getApplicationKey());
                request.setDeviceId(getAccount().getDeviceId());
                request.setSourceNetworkId(sourceNetworkId);

                ManagementRequestIQ iq = new ManagementRequestIQ(request);

                if (getChannel() == null) {
                    dispatchError(ElvavoIQ.newIQError(ElvavoError.NOT_CONNECTED_SERVER), callback);
                    return;
                }

                getChannel().sendIQ(iq, new ElvavoIQCallback() {
                    @Override
                    public void onSuccess(String packetId, ElvavoIQ iq) {
                        dispatchResult(iq, callback);
                    }

                    @Override
                    public void onError(ElvavoIQ iq) {
                        dispatchError(iq, callback);
                    }
                });
            }
        }.submit();
    }

    /**
     * If the response JSON fails to parse, the error is logged and the callback gets onError
     * with INVALID_PACKET.
     */
    private void dispatchResult(ElvavoIQ iq, ResponseCallback callback) {
        if (callback != null) {
            if (iq instanceof ManagementResponseIQ) {
                ManagementResponseIQ resp = (ManagementResponseIQ) iq;
                Map result;
                try {
                    result = JsonMapper.getObjectMapper().readValue(resp.getJson(), Map.class);
                } catch (Exception e) {
                    ElvavoLog.errorWithThrowable(LOG_TAG, "Failed to parse response", e);
                    callback.onError(
                        ElvavoError.INVALID_PACKET.code(),
                        "Connect",
                        "Failed to parse response");
                    return;
                }
                callback.onSuccess(result);
            } else {
                // The raw argument carries the full packet XML so the unexpected reply can be
                // inspected.
                callback.onError(
                    ElvavoError.INVALID_PACKET.code(),
                    "Connect",
                    "Response is not MUMS response:"+iq.toXML());
            }
        }
    }

    /**
     * Used for send failures, for a missing channel and for connection timeouts in signUp and
     * deactivate; copies the packet error's code, source and message into onError's three
     * arguments.
     */
    private void dispatchError(ElvavoIQ iq, ResponseCallback callback) {
        if (callback != null) {
            ElvavoPacketError error = iq.getPacketError();
            callback.onError(error.getCode(), error.getSource(), error.getMessage());
        }
    }

    /**
     * The return value depends on the path. A ready or connecting channel yields sendIQ's result
     * at once. An idle channel yields NO_ERROR immediately; the send happens after the wait, its
     * return code is discarded, and failures then arrive only through callback, for example
     * SDK_TIMEOUT after about 30 s.
     */
    public int requestValidation(
        final String phoneNumber,
        final String countryCode,
        final String language,
        final ValidationType type,
        final ElvavoIQCallback callback) {

        Channel channel = getChannel();

        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        // A channel that is already connecting is not waited for; the request is sent to it at
        // once.
        if (!channel.isReady() && !getChannel().isConnecting()) {
            // If connection is not ready, create a quick connectivity check here
            ConnectionWaitTask task = new ConnectionWaitTask(new Runnable() {
                @Override
                public void run() {
                    sendValidationRequest( phoneNumber,
                                           countryCode,
                                           language,
                                           type,
                                           callback );
                }
            }, callback);
            task.submit();
        } else {
            return sendValidationRequest(phoneNumber, countryCode, language, type, callback);
        }

        // Return NO_ERROR to indicate nothing is wrong during preparation of sending request
        return ElvavoError.NO_ERROR.code();
    }

    /**
     * Sends without checking readiness or waiting; response handling is left entirely to callback.
     */
    public int sendValidationRequest(String phoneNumber,
                                     String countryCode,
                                     String language,
                                     ValidationType type,
                                     ElvavoIQCallback callback ) {

        Channel channel = getChannel();
        MUMSNumberValidationRequest validationRequest = new MUMSNumberValidationRequest();
        validationRequest.setPhoneNumber(phoneNumber);
        validationRequest.setCountry(countryCode);
        validationRequest.setLanguage(language);
        validationRequest.setType(type);
        validationRequest.setApplicationKey(getAccount().getApplicationKey());

        ManagementRequestIQ iq = new ManagementRequestIQ();
        iq.setPayload(validationRequest);

        if(channel == null){
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return channel.sendIQ(iq, callback);
    }

    /**
     * Returns sendIQ's value or the NOT_CONNECTED_SERVER code. callback.onSuccess fires after the
     * response is processed, even when the number did not match or parsing failed.
     */
    public int addIdentitySignup(
        final String username,
        final String phoneNumber,
        final String countryCode,
        final String olduserid,
        final String oldphonenumber,
        final boolean nonverifiedmode,
        final boolean passiveValidation,
        final ElvavoIQCallback callback){


        final Channel channel = getChannel();
        MUMSAdditionIdentitySignupRequest signUpRequest = new MUMSAdditionIdentitySignupRequest();
        signUpRequest.setUsername(username);
        signUpRequest.setPhoneNumber(phoneNumber);
        signUpRequest.setNonVerifiedMode(nonverifiedmode);
        signUpRequest.setPassiveValidation(passiveValidation);
        signUpRequest.setCountryCode(countryCode);
        signUpRequest.setDeviceId(getAccount().getDeviceId());
        signUpRequest.setCarrierName(getAccount().getAlias());
        signUpRequest.setApplicationKey(getAccount().getApplicationKey());
        signUpRequest.setNonVerifiedMode(nonverifiedmode);

        ManagementRequestIQ iq = new ManagementRequestIQ();
        iq.setPayload(signUpRequest);

        if(channel == null){
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return channel.sendIQ(iq, new ElvavoIQCallback() {
            @Override
            public void onSuccess(String packetId, ElvavoIQ elvavoIQ) {
                //parse resp
                ServiceExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (elvavoIQ instanceof ManagementResponseIQ) {
                                ManagementResponseIQ response = (ManagementResponseIQ) elvavoIQ;
                                MUMSAdditionIdentitySignupResponse signUpRespIQ = response.readAs(MUMSAdditionIdentitySignupResponse.class);
                                String e164number = signUpRespIQ.getE164PhoneNumber();
                                if (e164number != null) {
                                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                    // Example: countryCode "us" becomes "US", dial code 1, so
                                    // phoneNumber "2025550123" gives "+12025550123". For a region
                                    // the library does not know, getCountryCodeForRegion returns
                                    // 0, and the "+0…" target cannot match a real E.164 number.
                                    int countryCodeInt = phoneUtil.getCountryCodeForRegion(countryCode.toUpperCase(Locale.US));
                                    String targetnumber = "+" + countryCodeInt + phoneNumber;

                                    if (e164number.equals(targetnumber)) {
                                        // save the phone number to the database
                                        ElvavoDatabase.UserSettings.setPhoneNumber(e164number);

                                    } else {
                                        ElvavoLog.debug(LOG_TAG, "e164PhoneNumber is not matched, have to remove it");
                                        //remove the mismatched number from the server
                                        removeAddedIdentity(username,e164number,null,countryCode,nonverifiedmode,passiveValidation,null);
                                    }
                                } else {
                                    ElvavoLog.debug(LOG_TAG, "Sign up addition information failed.");
                                }
                            }

                        } catch (Exception e) {
                            ElvavoLog.errorWithThrowable(LOG_TAG, e.getMessage(), e);
                            // The packet XML is logged for diagnosis; the caller is not told of
                            // the failure and still gets onSuccess below.
                            ElvavoLog.debug(LOG_TAG, elvavoIQ.toXML().toString());
                        }

                        if (callback != null) {
                            callback.onSuccess(packetId, elvavoIQ);
                        }
                    }
                });
            }

            @Override
            public void onError(ElvavoIQ elvavoIQ) {
                if(callback != null) {
                    callback.onError(elvavoIQ);
                }
            }
        });
    }

    /**
     * nonverifiedmode and passiveValidation are not part of the remove request; they are only
     * carried into the re-add. Example chain: remove(phone A, identity B) is confirmed for A, then
     * addIdentitySignup(B) runs with a null callback; if the server normalises B to another
     * number, remove is called again with identity null and the chain stops.
     */
    public int removeAddedIdentity(final String username, final String phoneNumber, final String identity, final String countryCode, final boolean nonverifiedmode, final boolean passiveValidation, final ElvavoIQCallback callback){
        Channel channel = getChannel();
        final MUMSAdditionIdentityRemoveRequest removeRequest = new MUMSAdditionIdentityRemoveRequest();
        removeRequest.setPhoneNumber(phoneNumber);
        removeRequest.setUsername(username);
        removeRequest.setCountryCode(countryCode);
        removeRequest.setDeviceId(getAccount().getDeviceId());
        removeRequest.setCarrierName(getAccount().getAlias());
        removeRequest.setApplicationKey(getAccount().getApplicationKey());

        ManagementRequestIQ iq = new ManagementRequestIQ();
        iq.setPayload(removeRequest);

        if(channel == null){
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return channel.sendIQ(iq, new ElvavoIQCallback() {
            @Override
            public void onSuccess(String packetId, ElvavoIQ iq) {
                ServiceExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(iq instanceof ManagementResponseIQ){
                                ManagementResponseIQ responseIQ = (ManagementResponseIQ)iq;
                                MUMSAdditionIdentityRemoveResponse removeAddedIdentityResp = responseIQ.readAs(MUMSAdditionIdentityRemoveResponse.class);
                                String removedNumber = removeAddedIdentityResp.getE164PhoneNumber();
                                // The re-add runs only when the server confirms removal of exactly
                                // the requested number and an identity was given; any other case,
                                // including a null identity, takes the error log.
                                if (removedNumber != null && removedNumber.equals(phoneNumber) && identity != null) {
                                    //we have to add it back
                                    addIdentitySignup(username,identity,countryCode,null,null,nonverifiedmode,passiveValidation,null);
                                } else {
                                    ElvavoLog.error(LOG_TAG, "Cannot Remove number"+ phoneNumber +" from the server");
                                }
                            }
                        }catch (Exception e){
                            // A parse failure here only logs the packet XML, and the callback
                            // still gets onSuccess.
                            ElvavoLog.debug(LOG_TAG, iq.toXML().toString());
                        }

                        if (callback != null) {
                            callback.onSuccess(packetId, iq);
                        }
                    }
                });

            }

            @Override
            public void onError(ElvavoIQ elvavoIQ) {
                if(callback != null) {
                    callback.onError(elvavoIQ);
                }
            }
        });
    }

    // Polls every 500 ms until the channel is ready, retrying the connection every 5 s, then runs the task
    private class ConnectionWaitTask extends ExecutorTask{
        /**
         * Run synchronously inside this task's run() once the channel is ready; for signUp it is
         * the SignUpTask, whose run() is called directly rather than submitted.
         */
        private Runnable task = null;
        /**
         * Receives NOT_CONNECTED_SERVER or SDK_TIMEOUT from this task; any result of the wrapped
         * task reaches it through that task's own code.
         */
        private ElvavoIQCallback callback = null;
        /**
         * With 500 ms steps the counter reaches 30000 after 60 polls, which is still below 30001,
         * so one more poll runs and the wait ends at 30500, about 61 polls in total.
         */
        private final int timeoutMs = 30001;

        ConnectionWaitTask(Runnable task, ElvavoIQCallback callback){
            this.task = task;
            this.callback = callback;
        }

        @Override
        public void run() {

            // With no channel, nothing runs and the callback gets NOT_CONNECTED_SERVER.
            if (getChannel() == null) {
                if (callback != null) {
                    callback.onError(ElvavoIQ.newIQError(ElvavoError.NOT_CONNECTED_SERVER));
                }
                return;
            }

            // First connection attempt with the default user name, made before the first sleep so
            // polling starts on a connecting channel.
            getChannel().connect(getChannel().getConfig().getDefaultUserName(), null, null, null);
            int currentTimeMs = 0;
            while(currentTimeMs < timeoutMs){
                try {
                    // An interrupt restores the flag and ends the wait, reported as a timeout.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    currentTimeMs = timeoutMs;
                    break;
                }

                // Readiness is checked after each sleep, so even an already-ready channel waits
                // 500 ms before the task runs. Leaving through this break keeps currentTimeMs
                // below timeoutMs, so no timeout is reported.
                if (getChannel().isReady()) {
                    if (task != null) {
                        task.run();
                    }
                    break;
                }

                currentTimeMs += 500;
                // Retries the connection when the counter hits 5000, 10000, 15000, 20000, 25000
                // and 30000: six retries after the first attempt.
                if (currentTimeMs % 5000 == 0) {
                    getChannel().connect(getChannel().getConfig().getDefaultUserName(), null, null, null);
                }
            }

            try {
                // Reached with currentTimeMs at or above timeoutMs only after the full window or
                // an interrupt; a successful run of the task never reports an error here.
                if (currentTimeMs >= timeoutMs && callback != null) {
                    callback.onError(ElvavoIQ.newIQError(ElvavoError.SDK_TIMEOUT));
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
