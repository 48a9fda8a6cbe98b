/*
 * Builds and sends the JSON requests of a phone verification flow: starting a verification on
 * every configured base URL or on one given URL, polling its result, sending call notifications,
 * fetching an access number, and starting or confirming SMS and IVR code checks. Each request
 * method that sends a body builds a JSON object, then derives an MD5 hex digest of its text, a
 * nonce and a GMT date string from one clock reading. It hands these to an anonymous
 * HttpRequestTask whose overridden hooks parse the reply with Gson and report to the caller's
 * VerificationCallback. Most tasks are held weakly in a shared set, so cancelTasks and
 * cancelAllTasks can stop them later; the notify-incoming and access-number tasks are never added.
 * Three instance counters carry retry state from a failed attempt to its rescheduling, and each is
 * reset when its request starts.
 */
package com.m800.phoneverification.impl.connect;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.impl.CommonLog;
import com.m800.phoneverification.impl.response.AccessNumberResponse;
import com.m800.phoneverification.impl.response.CodeLengthResponse;
import com.m800.phoneverification.impl.response.CoreInvokeResponse;
import com.m800.phoneverification.impl.response.EmptyResponse;
import com.m800.phoneverification.impl.response.ProcessStatusResponse;
import com.m800.phoneverification.impl.response.ResultResponse;
import com.m800.phoneverification.impl.response.VerificationResultResponse;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class VerificationApiClient {
    private static final String TAG = "MTMO " + VerificationApiClient.class.getSimpleName();
    /**
     * Lowercase hex digits indexed by a nibble value 0 to 15; toHexString looks up each half of a
     * byte here.
     */
    private static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
            'b', 'c', 'd', 'e', 'f' };
    /**
     * One shared SecureRandom for every call of createNonce, where it supplies the numeric prefix
     * of each nonce.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();
    /**
     * Weak references let a finished task be garbage collected while still listed here; a cleared
     * reference returns null from get() and is skipped by the cancel loops. Entries are only
     * removed by clearTasks, so the set grows with each tracked request until then.
     */
    private final HashSet<WeakReference<HttpRequestTask>> tasks = new HashSet<WeakReference<HttpRequestTask>>();
    /**
     * Retry count for the notify-out and notify-end tasks, shared by both; notifyCallOut and
     * notifyCallEnds reset it to 0 and the task's onError increments it before deciding to retry.
     */
    private int endNotifyAttempts = 0;
    /**
     * Retry count for the result-polling task; getCoreVerificationResult resets it to 0, and its
     * onError checks it before incrementing it.
     */
    private int invokeRetryCount = 0;
    /**
     * Retry count for the access-number task; getAccessNumber resets it to 0 and the task's
     * onError increments it before deciding to retry.
     */
    private int accessNumberAttempts = 0;

    /**
     * Aborts every tracked task and clears the list. Returns true when at
     * least one task was aborted.
     */
    public boolean cancelTasks(boolean cancelOnAbort) {
        boolean success = false;
        // The loop holds the set's monitor so no other synchronized block on the set can run while
        // it iterates.
        synchronized (tasks) {
            Iterator<WeakReference<HttpRequestTask>> it = tasks.iterator();
            while (it.hasNext()) {
                // get() returns null once the task has been collected; such entries are passed
                // over without effect.
                HttpRequestTask task = it.next().get();
                if (task != null) {
                    // The call sits left of the || so every live task is aborted; with success on
                    // the left, short-circuiting would skip the remaining tasks once one abort had
                    // returned true. The flag passed in is forwarded to each task unchanged.
                    success = task.abortRequest(cancelOnAbort) || success;
                }
            }
        }
        // Runs after the loop even when nothing was aborted, so every entry, live or collected, is
        // dropped and these tasks can no longer be reached by either cancel method.
        clearTasks();
        return success;
    }

    /**
     * Cancels every tracked task and clears the list. Returns true when at
     * least one task was cancelled.
     */
    public boolean cancelAllTasks() {
        boolean success = false;
        synchronized (tasks) {
            Iterator<WeakReference<HttpRequestTask>> it = tasks.iterator();
            while (it.hasNext()) {
                HttpRequestTask task = it.next().get();
                if (task != null) {
                    // Same pattern as cancelTasks but calls cancelRequest; the onError hooks below
                    // map a task's cancelled flag to VerificationAbortedManually, while its
                    // aborted flag maps to a timeout error.
                    success = task.cancelRequest() || success;
                }
            }
        }
        // Clears the set even if no task reported a successful cancel.
        clearTasks();
        return success;
    }

    /**
     * Each call adds a new WeakReference, and WeakReference compares by identity, so tracking the
     * same task twice leaves two entries that both point to it.
     */
    private void trackTask(HttpRequestTask tast) {
        tasks.add(new WeakReference<HttpRequestTask>(tast));
    }

    /**
     * Only forgets the tasks; nothing is aborted or cancelled, so requests already scheduled keep
     * running.
     */
    public void clearTasks() {
        tasks.clear();
    }

    /**
     * Start verification process by invoking Core Verification
     */
    public void invokeCoreVerification(final M800FlowMode flowMode, final String vSdkVersion,
            final String requestId, final String countryCode, final String dialCode,
            final String nationalNumber, final VerificationCallback verificationCallback,
            final String deviceId, final String homeMnc, final String homeMcc,
            final String currentMnc, final String currentMcc, final String cellularSubscriberId, final String bundleIdentifier) {

        // Appended to every configured base URL below, so the same body is posted to a list of
        // endpoints rather than one.
        final String functionPath = M800VerificationConfig.invokePath;

        String md5 = "";
        String nonce = "";
        String formattedDate = "";
        // Stays null unless every step of the try block succeeds, because it is assigned last; the
        // null check after the block is the single failure gate for both caught exceptions.
        StringEntity paramsEnt = null;
        // One clock reading feeds the body's timestamp field, the nonce and the date string, so
        // all three describe the same instant.
        long time = System.currentTimeMillis();
        String params = "";
        try {
            // With org.json, putting a null value removes the key, so a null argument such as a
            // missing MNC is left out of the body instead of being sent as JSON null.
            JSONObject paramsJson = new JSONObject();

            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.countryCode.name(), countryCode);
            // String concatenation joins the parts without a separator, e.g. dial code "1" and
            // national number "5550100" give "15550100"; a null part becomes the text "null".
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), dialCode + nationalNumber);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSType.name(), "ANDROID");
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSVersion.name(), M800VerificationConfig.sdkVersion);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.deviceId.name(), deviceId);
            // Sends the enum constant's name, so renaming a flow-mode constant changes the value
            // the server receives.
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.method.name(), flowMode.name());
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.applicationKey.name(), M800VerificationConfig.applicationKey);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.developerKey.name(), M800VerificationConfig.developerKey);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.timestamp.name(), String.valueOf(time));
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.homeMnc.name(), homeMnc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.homeMcc.name(), homeMcc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.currentMnc.name(), currentMnc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.currentMcc.name(), currentMcc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.cellularSubscriberId.name(), cellularSubscriberId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.verificationSdkVersion.name(), vSdkVersion);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.hardwareIdentifier.name(), M800VerificationConfig.deviceName);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.bundleIdentifier.name(), bundleIdentifier);

            // The body text made here is the exact string that is hashed, wrapped as the entity
            // and passed to the task, so the digest matches the bytes of this text.
            params = paramsJson.toString();
            if (params == null) {
                CommonLog.errorTagged(TAG, "invokeCoreVerification jsonString is null");
                verificationCallback.onFailure("Information not valid");
                return;
            }
            CommonLog.debug(TAG, "invokeCoreVerification");
            // Digest of the body text; see md5Hex for how characters become bytes before hashing.
            md5 = md5Hex(params);
            nonce = createNonce(time);
            formattedDate = formatGmtDate(time);
            // The "UTF8" charset name is resolved here; an unknown name throws
            // UnsupportedEncodingException, leaving paramsEnt null.
            paramsEnt = new StringEntity(params, "UTF8");
        } catch (JSONException e1) {
            CommonLog.errorWithThrowable(TAG, "invokeCoreVerification", e1);
        } catch (UnsupportedEncodingException e2) {
            CommonLog.errorWithThrowable(TAG, "invokeCoreVerification", e2);
        }
        // Reached after either caught exception as well; the caller gets the same generic message
        // in both cases and the cause is only in the log.
        if (paramsEnt == null) {
            verificationCallback.onFailure("Information not valid");
            return;
        }

        CommonLog.debug(TAG, String.format("Start core  %s: %s", flowMode, requestId));
        // One entry per configured base URL, in the set's iteration order, each with the invoke
        // path appended; two base URLs give a two-element array.
        String[] postUrls = new String[M800VerificationConfig.baseUrls.size()];
        Iterator<String> it = M800VerificationConfig.baseUrls.iterator();
        int i = 0;
        while (it.hasNext()) {
            postUrls[i] = it.next() + functionPath;
            i++;
        }

        // The anonymous subclass captures flowMode, requestId and the callback; its four hooks are
        // the only route by which a result of this request reaches the caller.
        HttpRequestTask taskInvokeCore = new HttpRequestTask(postUrls, paramsEnt, nonce, params,
                md5, formattedDate, verificationCallback) {
            @Override
            void onSuccess(String result) {
                CommonLog.debug(TAG, String.format("Succeed core %s  : %s", flowMode, requestId));
                try {
                    Gson gson = new Gson();
                    // Any exception while parsing, not only a syntax error, is caught below and
                    // the raw reply text is passed to onFailure instead.
                    CoreInvokeResponse resBlock = gson.fromJson(result,
                            CoreInvokeResponse.class);
                    verificationCallback.onResponse(resBlock);
                } catch (Exception e) {
                    CommonLog.errorTagged(TAG,
                            String.format("Fail to cast CoreInvokeResponseBlock: %s", e));
                    verificationCallback.onFailure(result);
                }
            }

            @Override
            void onFailure(String result) {
                CommonLog.errorTagged(TAG, "Abnormal invokeCoreVerification :" + requestId);
                verificationCallback.onFailure(result);
            }

            @Override
            void onError(String result) {
                CommonLog.errorTagged(TAG, "taskFailed invokeCoreVerification :" + requestId);
                // Order matters: aborted is tested before cancelled, so a task with both flags
                // reports a timeout. The cancelOnAbort flag chooses between MTCallTimeout and
                // VerificationTimeout.
                if (aborted) {
                    if (cancelOnAbort) {
                        verificationCallback.onError(M800VerificationError.MTCallTimeout);
                    } else {
                        verificationCallback.onError(M800VerificationError.VerificationTimeout);
                    }
                } else if (cancelled) {
                    verificationCallback.onError(M800VerificationError.VerificationAbortedManually);
                } else {
                    // The error name and the raw result are joined with a newline, e.g.
                    // "ConnectionError\n" followed by the reply text; this request is not retried.
                    String message = M800VerificationError.ConnectionError.name() + "\n" + result;
                    verificationCallback.onFailure(message);
                }
            }

            @Override
            void onSslError(SSLException e) {
                // SSL failures take the same path as any other error, with the exception message
                // as the result text.
                onError(e.getMessage());
            }
        };
        // Tracked before scheduling, so a cancel call made right after this method returns already
        // sees the task.
        trackTask(taskInvokeCore);
        taskInvokeCore.scheduleRequest(30000L);
    }

    /**
     * Get Core Verification Result, retrying on connection failure
     * */
    public void getCoreVerificationResult(final String requestId, final String authorizationToken,
            final VerificationCallback verificationCallback) {

        final String functionPath = M800VerificationConfig.resultPath;

        String md5 = "";
        String nonce = "";
        String formattedDate = "";
        StringEntity paramsEnt = null;
        long time = System.currentTimeMillis();
        String params = "";
        try {
            JSONObject paramsJson = new JSONObject();

            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), authorizationToken);

            params = paramsJson.toString();
            if (params == null) {
                CommonLog.errorTagged(TAG, "getCoreVerificationResult jsonString is null");
                verificationCallback.onFailure("Information not valid");
                return;
            }
            CommonLog.debug(TAG, "getCoreVerificationResult");
            md5 = md5Hex(params);
            nonce = createNonce(time);
            formattedDate = formatGmtDate(time);
            paramsEnt = new StringEntity(params, "UTF8");
        } catch (JSONException e1) {
            CommonLog.errorWithThrowable(TAG, "getCoreVerificationResult", e1);
        } catch (UnsupportedEncodingException e2) {
            CommonLog.errorWithThrowable(TAG, "getCoreVerificationResult", e2);
        }
        if (paramsEnt == null) {
            verificationCallback.onFailure("Information not valid");
            return;
        }

        CommonLog.debug(TAG, String.format("Start getCoreVerificationResult %s", requestId));
        // Reset here because the field is shared; without it a previous poll's count would shrink
        // this poll's retry budget.
        invokeRetryCount = 0;
        String[] postUrls = new String[M800VerificationConfig.baseUrls.size()];
        Iterator<String> it = M800VerificationConfig.baseUrls.iterator();
        int i = 0;
        while (it.hasNext()) {
            postUrls[i] = it.next() + functionPath;
            i++;
        }

        HttpRequestTask getCoreVerificationResultTask = new HttpRequestTask(postUrls, paramsEnt,
                nonce, params, md5, formattedDate, verificationCallback) {
            @Override
            void onSuccess(String result) {
                CommonLog.debug(TAG, String.format("Succeed getCoreVerificationResult : %s", requestId));
                try {
                    Gson gson = new Gson();
                    VerificationResultResponse resBlock = gson.fromJson(result,
                            VerificationResultResponse.class);
                    verificationCallback.onResponse(resBlock);
                } catch (Exception e) {
                    CommonLog.errorTagged(TAG,
                            String.format("Fail to cast CoreInvokeResponseBlock: %s", e));
                    verificationCallback.onFailure(result);
                }
            }

            @Override
            void onFailure(String result) {
                CommonLog.errorTagged(TAG, "Abnormal getCoreVerificationResult: " + requestId + " " + result);
                verificationCallback.onFailure(result);
            }

            @Override
            void onError(String result) {
                CommonLog.errorTagged(TAG, "taskfailed getCoreVerificationResult: " + requestId);

                if (aborted) {
                    if (cancelOnAbort) {
                        verificationCallback.onError(M800VerificationError.MTCallTimeout);
                    } else {
                        verificationCallback.onError(M800VerificationError.VerificationTimeout);
                    }
                } else if (cancelled) {
                    verificationCallback.onError(M800VerificationError.VerificationAbortedManually);
                } else if (invokeRetryCount <= 3) {
                    // Reschedules this same task object rather than building a new one, so the
                    // body and URLs it was created with are sent again.
                    scheduleRequest(30000L);
                    invokeRetryCount++;
                } else {
                    String message = M800VerificationError.ConnectionError.name() + "\n" + result;
                    verificationCallback.onFailure(message);
                }
            }

            @Override
            void onSslError(SSLException e) {
                onError(e.getMessage());
            }
        };
        trackTask(getCoreVerificationResultTask);
        getCoreVerificationResultTask.scheduleRequest(30000L);
    }

    /**
     * Start verification process for the given flow mode on a single base URL
     */
    public void invokeVerification(final String token, final M800FlowMode flowMode,
            String vSdkVersion, final String requestId, final String countryCode,
            final String dialCode, final String nationalNumber,
            final VerificationCallback verificationCallback,
            final String deviceId, final String homeMnc, final String homeMcc,
            final String currentMnc, final String currentMcc, final String cellularSubscriberId, String basrUrl) {
        // Unlike invokeCoreVerification, only the single base URL passed in is used, and the body
        // carries the authorization token and a flowType key instead of method.
        final String functionPath = M800VerificationConfig.invokeLegacyPath;

        String md5 = "";
        String nonce = "";
        String formattedDate = "";
        StringEntity paramsEnt = null;
        long time = System.currentTimeMillis();
        String params = "";
        try {

            JSONObject paramsJson = new JSONObject();

            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), token);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.flowType.name(), flowMode.name());
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSType.name(), "ANDROID");
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSVersion.name(), M800VerificationConfig.sdkVersion);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.deviceId.name(), deviceId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.countryCode.name(), countryCode);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), dialCode + nationalNumber);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.timestamp.name(), String.valueOf(time));
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.applicationKey.name(), M800VerificationConfig.applicationKey);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.developerKey.name(), M800VerificationConfig.developerKey);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.verificationSdkVersion.name(), vSdkVersion);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.homeMnc.name(), homeMnc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.homeMcc.name(), homeMcc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.currentMnc.name(), currentMnc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.currentMcc.name(), currentMcc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.cellularSubscriberId.name(), cellularSubscriberId);

            params = paramsJson.toString();
            if (params == null) {
                CommonLog.errorTagged(TAG, "getCoreVerificationResult jsonString is null");
                verificationCallback.onFailure("Information not valid");
                return;

            }
            CommonLog.debug(TAG, "invokeVerification: " + requestId);
            md5 = md5Hex(params);
            nonce = createNonce(time);
            formattedDate = formatGmtDate(time);
            paramsEnt = new StringEntity(params, "UTF8");
        } catch (JSONException e1) {
            CommonLog.errorWithThrowable(TAG, "invokeVerification: " + requestId, e1);
        } catch (UnsupportedEncodingException e2) {
            CommonLog.errorWithThrowable(TAG, "invokeVerification: " + requestId, e2);
        }
        if (paramsEnt == null) {
            verificationCallback.onFailure("Information not valid");
            return;
        }

        CommonLog.debug(TAG, String.format("Start  %s: %s", flowMode, requestId));
        // A one-element URL array built from the given base URL and the legacy invoke path.
        String[] postUrls = new String[] { basrUrl + functionPath };

        HttpRequestTask taskInvokeLegacy = new HttpRequestTask(postUrls, paramsEnt, nonce, params,
                md5, formattedDate, verificationCallback) {
            @Override
            void onSuccess(String result) {
                CommonLog.debug(TAG, String.format("Succeed invokeVerification  %s  : %s",
                        flowMode, requestId));
                try {
                    Gson gson = new Gson();
                    ProcessStatusResponse resBlock = gson.fromJson(result,
                            ProcessStatusResponse.class);
                    // Gives a ProcessStatusResponse to the caller; parse errors of any kind fall
                    // back to onFailure with the raw reply.
                    verificationCallback.onResponse(resBlock);
                } catch (Exception e) {
                    CommonLog.errorTagged(TAG,
                            String.format("Fail to cast InvokeResponseBlock: %s", e));
                    verificationCallback.onFailure(result);
                }
            }

            @Override
            void onFailure(String result) {
                CommonLog.errorTagged(TAG, "Abnormal invokeVerification:" + requestId);
                verificationCallback.onFailure(result);
            }

            @Override
            void onError(String result) {
                CommonLog.errorTagged(TAG, "taskFailed invokeVerification: " + requestId);
                if (aborted) {
                    if (cancelOnAbort) {
                        verificationCallback.onError(M800VerificationError.MTCallTimeout);
                    } else {
                        verificationCallback.onError(M800VerificationError.VerificationTimeout);
                    }
                } else if (cancelled) {
                    verificationCallback.onError(M800VerificationError.VerificationAbortedManually);
                } else {
                    String message = M800VerificationError.ConnectionError.name() + "\n" + result;
                    // Plain connection errors go to onInvokeError here rather than onFailure,
                    // which lets the callback tell an invoke failure apart from other failures.
                    verificationCallback.onInvokeError(message);
                }
            }

            @Override
            void onSslError(SSLException e) {
                CommonLog.errorTagged(TAG, "invoke get SSLException");
                // In MobileTerminated mode an SSL error is reported as a null
                // ProcessStatusResponse instead of an error; other modes go through onError. The
                // cast picks the onResponse overload, since a bare null would match several.
                if (flowMode == M800FlowMode.MobileTerminated) {
                    verificationCallback.onResponse((ProcessStatusResponse) null);
                } else {
                    onError(e.getMessage());
                }
            }
        };
        trackTask(taskInvokeLegacy);
        taskInvokeLegacy.scheduleRequest(30000L);
    }

    /**
     * Notify the server has received an incoming call request
     */
    public void notifyCallIncoming(final String token, final String requestId,
            final String callId, final String countryCode, final String nationalNumber,
            final VerificationCallback verificationCallback, String baseUrl) {

        // Sent to the single given base URL; the body marks the call as DECLINED.
        final String functionPath = M800VerificationConfig.notifyPath;

        String md5 = "";
        String nonce = "";
        String formattedDate = "";
        StringEntity paramsEnt = null;
        long time = System.currentTimeMillis();
        String params = "";
        try {

            JSONObject paramsJson = new JSONObject();

            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), token);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.callerIdentity.name(), callId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.timestamp.name(), String.valueOf(time));
            // Joins countryCode with the national number, where the invoke requests join the dial
            // code instead.
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), countryCode + nationalNumber);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.callAction.name(), "DECLINED");

            params = paramsJson.toString();
            if (params == null) {
                CommonLog.errorTagged(TAG, "notifyCallIncoming jsonString is null");
                verificationCallback.onFailure("Information not valid for the Notify request.");
                return;
            }
            CommonLog.debug(TAG, "notifyCallIncoming: " + requestId);
            md5 = md5Hex(params);
            nonce = createNonce(time);
            formattedDate = formatGmtDate(time);
            paramsEnt = new StringEntity(params, "UTF8");
        } catch (JSONException e1) {
            CommonLog.errorWithThrowable(TAG, "notifyCallIncoming: ", e1);
        } catch (UnsupportedEncodingException e2) {
            CommonLog.errorWithThrowable(TAG, "notifyCallIncoming: ", e2);
        }
        if (paramsEnt == null) {
            verificationCallback.onFailure("Information not valid for the Notify request.");
            return;
        }

        // This task is never passed to trackTask, so cancelTasks and cancelAllTasks cannot stop
        // it.
        String[] postUrls = new String[] { baseUrl + functionPath };
        HttpRequestTask taskNotify = new HttpRequestTask(postUrls, paramsEnt, nonce, params, md5,
                formattedDate, verificationCallback) {
            @Override
            void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    EmptyResponse resBlock = gson.fromJson(result,
                            EmptyResponse.class);
                    verificationCallback.onResponse(resBlock);
                } catch (JsonSyntaxException e) {
                    CommonLog.errorWithThrowable(TAG, "Fail to cast NotifyResponseBlock: ", e);
                }
            }

            // Both failure hooks only log, so a failed notify-incoming request is never reported
            // to the callback and is not retried.
            @Override
            void onFailure(String result) {
                CommonLog.errorTagged(TAG, "notifyCallIncoming resultAbnormal");
            }

            @Override
            void onError(String result) {
                CommonLog.errorTagged(TAG, "notifyCallIncoming taskFailed");
            }

            @Override
            void onSslError(SSLException e) {
                onError(e.getMessage());
            }
        };
        taskNotify.scheduleRequest(30000L);

    }

    /**
     * Sends the call-out notification for the request
     */
    public void notifyCallOut(final String token, final String requestId, final String callId,
            final String countryCode, final String nationalNumber, final long callArriveTime,
            String baseUrl, final VerificationCallback verificationCallback) {

        // Shares sendNotifyCallEnd with notifyCallEnds; the two differ only in the path appended
        // to the base URL.
        final String functionPath = M800VerificationConfig.notifyOutPath;

        CommonLog.debug(TAG, "notifyCallOut " + requestId);

        String md5 = "";
        String nonce = "";
        String formattedDate = "";
        StringEntity paramsEnt = null;
        long time = System.currentTimeMillis();
        String params = "";
        try {

            JSONObject paramsJson = new JSONObject();

            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), token);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.callerIdentity.name(), callId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.timestamp.name(), String.valueOf(time));
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), countryCode + nationalNumber);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.callAction.name(), "DECLINED");
            // The time the call arrived, as given by the caller, sent as a decimal string next to
            // the send-time timestamp.
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.incomingTimestamp.name(), String.valueOf(callArriveTime));

            params = paramsJson.toString();
            if (params == null) {
                CommonLog.errorTagged(TAG, "notifyCallIncoming jsonString is null");
                verificationCallback.onFailure("Information not valid for the NotifyOut request");
                return;
            }
            CommonLog.debug(TAG, "notifyCallOut: " + requestId);
            md5 = md5Hex(params);
            nonce = createNonce(time);
            formattedDate = formatGmtDate(time);
            paramsEnt = new StringEntity(params, "UTF8");
        } catch (JSONException e1) {
            CommonLog.errorWithThrowable(TAG, "notifyCallOut: ", e1);
        } catch (UnsupportedEncodingException e2) {
            CommonLog.errorWithThrowable(TAG, "notifyCallOut: ", e2);
        }
        if (paramsEnt == null) {
            verificationCallback.onFailure("Information not valid for the NotifyOut request");
            return;
        }

        // Reset before sending so the new notification starts with the full retry budget of
        // sendNotifyCallEnd.
        this.endNotifyAttempts = 0;
        sendNotifyCallEnd(baseUrl + functionPath, paramsEnt, nonce, params, md5, formattedDate,
                verificationCallback);
    }

    /**
     * Sends the call-end notification for the request
     */
    public void notifyCallEnds(final String token, final String requestId, final String callId,
            final String countryCode, final String nationalNumber, final long callArriveTime,
            String baseUrl, final VerificationCallback verificationCallback) {
        // Builds the same body as notifyCallOut, including incomingTimestamp, but posts it to the
        // notify2 path.
        final String functionPath = M800VerificationConfig.notify2Path;

        CommonLog.debug(TAG, "notifyCallEnds " + requestId);

        String md5 = "";
        String nonce = "";
        String formattedDate = "";
        StringEntity paramsEnt = null;
        long time = System.currentTimeMillis();
        String params = "";
        try {

            JSONObject paramsJson = new JSONObject();

            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), token);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.callerIdentity.name(), callId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.timestamp.name(), String.valueOf(time));
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), countryCode + nationalNumber);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.callAction.name(), "DECLINED");
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.incomingTimestamp.name(), String.valueOf(callArriveTime));

            params = paramsJson.toString();
            if (params == null) {
                CommonLog.errorTagged(TAG, "notifyCallIncoming jsonString is null");
                verificationCallback.onFailure("Information not valid for the Notfiy2 request");
                return;
            }
            CommonLog.debug(TAG, "notifyCallEnds: " + requestId);
            md5 = md5Hex(params);
            nonce = createNonce(time);
            formattedDate = formatGmtDate(time);
            paramsEnt = new StringEntity(params, "UTF8");
        } catch (JSONException e1) {
            CommonLog.errorWithThrowable(TAG, "notifyCallEnds: ", e1);
        } catch (UnsupportedEncodingException e2) {
            CommonLog.errorWithThrowable(TAG, "notifyCallEnds: ", e2);
        }
        if (paramsEnt == null) {
            verificationCallback.onFailure("Information not valid for the Notfiy2 request");
            return;
        }

        // Same reset as in notifyCallOut; both methods share this counter.
        this.endNotifyAttempts = 0;
        sendNotifyCallEnd(baseUrl + functionPath, paramsEnt, nonce, params, md5, formattedDate,
                verificationCallback);
    }

    /*** INTERNAL USE **/

    /**
     * Posts a notify request, retrying with a growing delay on connection
     * failure
     */
    private void sendNotifyCallEnd(String completeUrl, StringEntity params, String nonce,
            String fparams, String md5, String formattedDate,
            final VerificationCallback verificationCallback) {
        // Posts to exactly one complete URL, already joined from base URL and path by the caller.
        String[] postUrls = new String[] { completeUrl };

        HttpRequestTask taskCallEnd = new HttpRequestTask(postUrls, params, nonce, fparams, md5,
                formattedDate, verificationCallback) {
            @Override
            void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    EmptyResponse resBlock = gson.fromJson(result,
                            EmptyResponse.class);
                    // Success goes to onResultReceived, not onResponse; only a syntax error while
                    // parsing is caught and turned into onFailure.
                    verificationCallback.onResultReceived(resBlock);
                } catch (JsonSyntaxException e) {
                    CommonLog.errorWithThrowable(TAG, "Fail to cast NotifyResponseBlock: ", e);
                    verificationCallback.onFailure(result);
                }
            }

            @Override
            void onFailure(String result) {
                CommonLog.errorTagged(TAG, "notifyCallEndTask  resultAbnormal");
                verificationCallback.onFailure(result);
            }

            @Override
            void onError(String result) {
                // Incremented before the checks, so aborted and cancelled outcomes also count as
                // attempts.
                endNotifyAttempts++;
                CommonLog.errorTagged(TAG, "notifyCallEndTask taskFailed");
                if (aborted) {
                    if (cancelOnAbort) {
                        verificationCallback.onError(M800VerificationError.MTCallTimeout);
                    } else {
                        verificationCallback.onError(M800VerificationError.VerificationTimeout);
                    }
                } else if (cancelled) {
                    verificationCallback.onError(M800VerificationError.VerificationAbortedManually);
                } else if (endNotifyAttempts <= 3) {
                    // A new Timer is made per retry, and run() cancels it first so the timer's
                    // thread ends after firing once.
                    final Timer timer = new Timer("DelayNotify2Timer");
                    TimerTask action = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            CommonLog.debug(TAG, "retry " + endNotifyAttempts + " notifyCallEndTask");
                            // The log reads the field at run time, so it shows the count when the
                            // timer fires.
                            scheduleRequest(30000L);
                        }
                    };
                    // The delay grows with the count: 2000 ms after the first failure, 4000 ms
                    // after the second and 6000 ms after the third.
                    timer.schedule(action, endNotifyAttempts * 2000);
                } else {
                    CommonLog.debug(TAG, "notifyCallEndTask hits the max attempt"
                            + endNotifyAttempts);
                    // For example, after the fourth failure the message is "ConnectionError
                    // (attempts:4)"; the raw reply text is not included here.
                    String message = M800VerificationError.ConnectionError.name() + " (attempts:"
                            + endNotifyAttempts + ")";
                    verificationCallback.onFailure(message);
                }

            }

            @Override
            void onSslError(SSLException e) {
                onError(e.getMessage());
            }

        };

        trackTask(taskCallEnd);
        taskCallEnd.scheduleRequest(30000L);
    }

    /**
     * Retrieves the access number from the server, retrying with a growing
     * delay on connection failure
     */
    public void getAccessNumber(final String countryCode, final boolean roaming, String baseUrl,
            final VerificationCallback verificationCallback) {

        final String functionPath = M800VerificationConfig.accessNumberPath;

        // Builds the path that follows the access-number path, e.g. country code "HK" with roaming
        // false gives "HK?roaming=false;applicationKey=" followed by the configured key; the pairs
        // are separated by a semicolon.
        final String path = String.format("%s?%s=%s;%s=%s", countryCode,
                M800VerificationConfig.INVOKE_PARAMS.roaming.name(), roaming + "",
                M800VerificationConfig.INVOKE_PARAMS.applicationKey,
                M800VerificationConfig.applicationKey);

        // Reset so this lookup gets its own three retries.
        accessNumberAttempts = 0;
        // This constructor takes a path string instead of a body, digest and date; the task is not
        // passed to trackTask, so the cancel methods cannot reach it.
        HttpRequestTask accessNumTast = new HttpRequestTask(new String[] { baseUrl + functionPath },
                path,
                verificationCallback) {
            @Override
            void onSuccess(String result) {

                try {
                    Gson gson = new Gson();
                    AccessNumberResponse resBlock = gson
                            .fromJson(result, AccessNumberResponse.class);
                    // Success is reported through onResultReceived. A parse failure is logged
                    // and reported through onFailure.
                    verificationCallback.onResultReceived(resBlock);
                } catch (JsonSyntaxException e) {
                    CommonLog.errorWithThrowable(TAG, "Cannot parse to AccessNumberBlock: ", e);
                    verificationCallback.onFailure(result);
                }
            }

            @Override
            void onFailure(String result) {
                CommonLog.errorTagged(TAG, "getAccessNumber resultAbnormal");
                verificationCallback.onFailure(result);
            }

            @Override
            void onError(String result) {
                // No aborted or cancelled flags are consulted here; every error counts as an
                // attempt and retries on the same 2000, 4000, 6000 ms schedule as
                // sendNotifyCallEnd.
                accessNumberAttempts++;
                CommonLog.errorTagged(TAG, "getAccessNumber taskFailed");
                if (accessNumberAttempts <= 3) {
                    final Timer timer = new Timer("DelayAccessNumberTimer");
                    TimerTask action = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            CommonLog.debug(TAG, "retry " + accessNumberAttempts + " getAccessNumber");
                            scheduleRequest(30000L);
                        }
                    };
                    timer.schedule(action, accessNumberAttempts * 2000);
                } else {
                    CommonLog.debug(TAG, "AccessNumber hits the max attempt"
                            + accessNumberAttempts);
                    String message = M800VerificationError.ConnectionError.name() + " (attempts:"
                            + accessNumberAttempts + ")";
                    // Sent after the fourth error, e.g. "ConnectionError (attempts:4)".
                    verificationCallback.onFailure(message);
                }
            }

            @Override
            void onSslError(SSLException e) {
                onError(e.getMessage());
            }

        };
        // The nonce and date for this request come from a clock reading taken just before
        // scheduling, and are set on the task since no body digest is made.
        long time = System.currentTimeMillis();
        accessNumTast.setAuthParams(createNonce(time), formatGmtDate(time));
        accessNumTast.scheduleRequest(30000L);

    }

    /**
     * Starts an SMS code check by posting to the v2 invoke path with the SMS flow mode; all other
     * fields pass through unchanged.
     */
    public void invokeSmsVerification(final String token,
            String vSdkVersion, final String requestId, final String countryCode,
            final String dialCode, final String nationalNumber,
            final VerificationCallback verificationCallback,
            final String deviceId, final String homeMnc, final String homeMcc,
            final String currentMnc, final String currentMcc, final String cellularSubscriberId,
            final String locale,
            String baseUrl, final String bundleIdentifier) {
        invokeTwoMethodVerification(baseUrl, M800VerificationConfig.invokeV2Path,
                M800FlowMode.SMS, token, vSdkVersion, requestId,
                countryCode, dialCode, nationalNumber, verificationCallback,
                deviceId, homeMnc, homeMcc, currentMnc, currentMcc,
                cellularSubscriberId, locale, bundleIdentifier);
    }
    
    /**
     * Starts an IVR code check through the same builder as the SMS variant, with the v3 invoke
     * path and the IVR flow mode.
     */
    public void invokeIvrVerification(final String token,
            String vSdkVersion, final String requestId, final String countryCode,
            final String dialCode, final String nationalNumber,
            final VerificationCallback verificationCallback,
            final String deviceId, final String homeMnc, final String homeMcc,
            final String currentMnc, final String currentMcc, final String cellularSubscriberId,
            final String locale,
            String baseUrl, final String bundleIdentifier) {
        invokeTwoMethodVerification(baseUrl, M800VerificationConfig.invokeV3Path,
                M800FlowMode.IVR, token, vSdkVersion, requestId,
                countryCode, dialCode, nationalNumber, verificationCallback,
                deviceId, homeMnc, homeMcc, currentMnc, currentMcc,
                cellularSubscriberId, locale, bundleIdentifier);
    }


    /**
     * Shared builder for the SMS and IVR starts; its body matches invokeCoreVerification plus the
     * authorization token and a language field, and the reply is parsed as a CodeLengthResponse.
     */
    private void invokeTwoMethodVerification(final String baseUrl,
            final String functionPath, final M800FlowMode flowMode, final String token,
            String vSdkVersion, final String requestId, final String countryCode,
            final String dialCode, final String nationalNumber,
            final VerificationCallback verificationCallback,
            final String deviceId, final String homeMnc, final String homeMcc,
            final String currentMnc, final String currentMcc, final String cellularSubscriberId,
            final String locale,
            final String bundleIdentifier) {
        
        // Joined once up front; the request goes only to this one URL.
        final String baseUrlWithPath = baseUrl + functionPath;

        String md5 = "";
        String nonce = "";
        String formattedDate = "";
        StringEntity paramsEnt = null;
        long time = System.currentTimeMillis();
        String params = "";
        try {
            JSONObject paramsJson = new JSONObject();

            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), token);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.countryCode.name(), countryCode);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), dialCode + nationalNumber);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSType.name(), "ANDROID");
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.method.name(), flowMode.name());
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSVersion.name(), M800VerificationConfig.sdkVersion);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.deviceId.name(), deviceId);
            
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.applicationKey.name(), M800VerificationConfig.applicationKey);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.developerKey.name(), M800VerificationConfig.developerKey);
            // The language key is filled from the locale argument; a null locale drops the key
            // from the body.
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.language.name(), locale);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.homeMnc.name(), homeMnc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.homeMcc.name(), homeMcc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.currentMnc.name(), currentMnc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.currentMcc.name(), currentMcc);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.cellularSubscriberId.name(), cellularSubscriberId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.verificationSdkVersion.name(), vSdkVersion);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.hardwareIdentifier.name(), M800VerificationConfig.deviceName);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.bundleIdentifier.name(), bundleIdentifier);

            params = paramsJson.toString();
            if (params == null) {
                CommonLog.errorTagged(TAG, "invokeTwoMethodVerification jsonString is null");
                verificationCallback.onFailure("Information not valid");
                return;
            }
            CommonLog.debug(TAG, "invokeTwoMethodVerification: " + requestId);
            md5 = md5Hex(params);
            nonce = createNonce(time);
            formattedDate = formatGmtDate(time);
            paramsEnt = new StringEntity(params, "UTF8");
        } catch (JSONException e1) {
            CommonLog.errorWithThrowable(TAG, "invokeTwoMethodVerification: " + requestId, e1);
        } catch (UnsupportedEncodingException e2) {
            CommonLog.errorWithThrowable(TAG, "invokeTwoMethodVerification: " + requestId, e2);
        }
        if (paramsEnt == null) {
            verificationCallback.onFailure("Information not valid");
            return;
        }

        CommonLog.debug(TAG, String.format("Start  %s: %s", flowMode, requestId));
        String[] postUrls = new String[] { baseUrlWithPath };

        HttpRequestTask taskInvokeLegacy = new HttpRequestTask(postUrls, paramsEnt, nonce, params,
                md5, formattedDate, verificationCallback) {
            @Override
            void onSuccess(String result) {
                CommonLog.debug(TAG, String.format("Succeed invokeTwoMethodVerification  %s  : %s",
                        flowMode, requestId));
                try {
                    Gson gson = new Gson();
                    CodeLengthResponse resBlock = gson.fromJson(result,
                            CodeLengthResponse.class);
                    // Parse failures of any kind are caught below and reported through onFailure
                    // with the raw reply.
                    verificationCallback.onResponse(resBlock);
                } catch (Exception e) {
                    CommonLog.errorTagged(TAG,
                            String.format("Fail to cast TwoFactorMethodInvocationResponse: %s", e));
                    verificationCallback.onFailure(result);
                }
            }

            @Override
            void onFailure(String result) {
                CommonLog.errorTagged(TAG, "Abnormal invokeVerification:" + requestId);
                verificationCallback.onFailure(result);
            }

            @Override
            void onError(String result) {
                CommonLog.errorTagged(TAG, "taskFailed invokeVerification: " + requestId);
                if (aborted) {
                    if (cancelOnAbort) {
                        verificationCallback.onError(M800VerificationError.MTCallTimeout);
                    } else {
                        verificationCallback.onError(M800VerificationError.VerificationTimeout);
                    }
                } else if (cancelled) {
                    verificationCallback.onError(M800VerificationError.VerificationAbortedManually);
                } else {
                    String message = M800VerificationError.ConnectionError.name() + "\n" + result;
                    // As in invokeVerification, a plain connection error is reported through
                    // onInvokeError and is not retried.
                    verificationCallback.onInvokeError(message);
                }
            }

            @Override
            void onSslError(SSLException e) {
                onError(e.getMessage());
            }
        };
        trackTask(taskInvokeLegacy);
        taskInvokeLegacy.scheduleRequest(30000L);
    }
    
    /**
     * Confirms a code by posting requestId, token and code to the confirm path.
     */
    public void requestTwoFactorMethod(final String requestId, final String token, final String code,
            String baseUrl, final VerificationCallback verificationCallback) {
        confirmTwoFactorMethod(baseUrl, M800VerificationConfig.confirmPath, requestId, token, code,
                verificationCallback);
    }
    
    /**
     * Same body as requestTwoFactorMethod, posted to the v2 confirm path instead.
     */
    public void resendTwoFactorMethod(final String requestId, final String token, final String code,
            String baseUrl, final VerificationCallback verificationCallback) {
        confirmTwoFactorMethod(baseUrl, M800VerificationConfig.confirmV2Path, requestId, token, code,
                verificationCallback);
    }

    /**
     * Shared by both confirm variants; the body has only requestId, authorization token and code,
     * and no timestamp field.
     */
    private void confirmTwoFactorMethod(final String baseUrl,
            final String functionPath, final String requestId, final String token,
            final String code, final VerificationCallback verificationCallback) {
        
        final String baseUrlWithPath = baseUrl + functionPath;

        String md5 = "";
        String nonce = "";
        String formattedDate = "";
        StringEntity paramsEnt = null;
        long time = System.currentTimeMillis();
        String params = "";
        try {
            JSONObject paramsJson = new JSONObject();

            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), token);
            paramsJson.put(M800VerificationConfig.INVOKE_PARAMS.code.name(), code);

            params = paramsJson.toString();
            if (params == null) {
                CommonLog.errorTagged(TAG, "confirmTwoFactorMethod jsonString is null");
                verificationCallback.onFailure("Information not valid");
                return;
            }
            CommonLog.debug(TAG, "confirmTwoFactorMethod");
            md5 = md5Hex(params);
            nonce = createNonce(time);
            formattedDate = formatGmtDate(time);
            paramsEnt = new StringEntity(params, "UTF8");
        } catch (JSONException e1) {
            CommonLog.errorWithThrowable(TAG, "confirmTwoFactorMethod", e1);
        } catch (UnsupportedEncodingException e2) {
            CommonLog.errorWithThrowable(TAG, "confirmTwoFactorMethod", e2);
        }
        if (paramsEnt == null) {
            verificationCallback.onFailure("Information not valid");
            return;
        }

        CommonLog.debug(TAG, String.format("Start confirmTwoFactorMethod %s", requestId));
        String[] postUrls = new String[] { baseUrlWithPath };

        HttpRequestTask confirmTwoFactorMethodTask = new HttpRequestTask(postUrls, paramsEnt,
                nonce, params, md5, formattedDate, verificationCallback) {
            @Override
            void onSuccess(String result) {
                CommonLog.debug(TAG, String.format("Succeed confirmTwoFactorMethod : %s", requestId));
                try {
                    Gson gson = new Gson();
                    ResultResponse resBlock = gson.fromJson(result,
                            ResultResponse.class);
                    // A parsed ResultResponse goes to onResponse; if parsing throws, the exception
                    // is only logged and the callback hears nothing.
                    verificationCallback.onResponse(resBlock);
                } catch (Exception e) {
                    CommonLog.errorTagged(TAG,
                            String.format("Fail to cast TwoFactorMethodConfirmationResponse: %s", e));
                }
            }

            @Override
            void onFailure(String result) {
                CommonLog.errorTagged(TAG, "Abnormal confirmTwoFactorMethod: " + requestId);
                // Failures and errors both arrive at the callback as a null ResultResponse, so
                // null is the caller's only sign that the confirm did not succeed. The cast
                // selects the onResponse overload.
                verificationCallback.onResponse((ResultResponse) null);
            }

            @Override
            void onError(String result) {
                CommonLog.errorTagged(TAG, "taskfailed confirmTwoFactorMethod: " + requestId);
                verificationCallback.onResponse((ResultResponse) null);
            }

            @Override
            void onSslError(SSLException e) {
                // SSL errors end in the same null response as other errors.
                onError(e.getMessage());
            }
        };
        trackTask(confirmTwoFactorMethodTask);
        confirmTwoFactorMethodTask.scheduleRequest(30000L);
    }

    /** hashing **/
    public static String md5Hex(String message) {
        MessageDigest md;
        try {
            // If the MD5 algorithm is not available the method returns an empty string, which the
            // tasks then receive as the digest.
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        char[] charArray = message.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0; i < charArray.length; i++) {
            // Each char is narrowed to its low 8 bits, so characters up to U+00FF keep their code
            // value and others lose their high byte; only for ASCII text are these bytes the same
            // as the UTF-8 bytes of the body.
            byteArray[i] = (byte) charArray[i];
        }
        byte[] md5Bytes = md.digest(byteArray);
        String converted = toHexString(md5Bytes);
        // Logs the full digest and its length at debug level; an MD5 digest gives 32 characters.
        CommonLog.debug(TAG, "toHexString()" + converted.length() + ": " + converted);
        return converted;
    }

    public static String toHexString(byte[] bytes) {

        // Two hex characters per byte, so the 16-byte MD5 digest becomes 32 characters.
        char[] buf = new char[bytes.length << 1];

        int currentPos = -1;
        for (byte b : bytes) {
            // The masks undo sign extension of the byte: byte 0xA7 (-89) gives high nibble 0xA and
            // low nibble 7, written as "a7", high nibble first.
            buf[++currentPos] = HEX_DIGITS[(b & 0xF0) >>> 4];
            buf[++currentPos] = HEX_DIGITS[b & 0x0F];
        }

        return new String(buf, 0, buf.length);
    }

    private static String createNonce(long timeInMillis) {
        String timeStamp = String.valueOf(timeInMillis);
        // nextInt(99) yields 0 to 98, so the prefix is one or two digits with no padding.
        int rNum = NONCE_RANDOM.nextInt(99);
        // Splits off the last three digits of the millisecond time; e.g. time 12345678 with random
        // 42 gives "42" + "12345" + "." + "678" + "000" = "4212345.678000". The time string needs
        // at least three digits or substring throws.
        String millisPart = timeStamp.substring(timeStamp.length() - 3);
        String result = rNum + timeStamp.substring(0, timeStamp.length() - 3) + "." + millisPart
                + "000";
        CommonLog.debug("nonce", "result " + result);
        return result;
    }

    private static String formatGmtDate(long timeInMillis) {
        // Gives an English abbreviated day name, a two-digit day, an abbreviated month name, a
        // four-digit year, a 24-hour time and the zone name.
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        // Fixes the zone so the zone letter prints "GMT" and the time is independent of the
        // device's zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String formattedDate = "";
        try {
            formattedDate = sdf.format(new Date(timeInMillis));
        } catch (Exception e) {
            CommonLog.errorWithThrowable(TAG, "formattedDate", e);
        }
        return formattedDate;

    }

}
