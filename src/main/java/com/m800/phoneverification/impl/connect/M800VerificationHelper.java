/*
 * Builds signed JSON requests for a phone-number verification service and runs each one as an
 * anonymous M800VerificationTask subclass whose hooks report the outcome to a callback. Every
 * method except getAccessNumber assembles a JSON body. From a single System.currentTimeMillis
 * reading it then derives an MD5 hex digest of that body, a nonce and a GMT date string, and wraps
 * the body in a UTF-8 StringEntity; if any of these steps throws, the callback gets an error
 * string and no request is sent. The task's four hooks (success, abnormal reply, failure, SSL
 * exception) either parse the reply with Gson into a response type or map timeout, abort and
 * connection failures to error values. Most tasks are also registered weakly in a shared set so
 * the two abort methods can stop them. The core-result, notify-end and access-number requests
 * retry a limited number of times, using per-instance attempt counters that the starting call
 * resets.
 */
package com.m800.phoneverification.impl.connect;

import com.m800.phoneverification.impl.response.AccessNumberResponse;
import com.m800.phoneverification.impl.response.CodeLengthResponse;
import com.m800.phoneverification.impl.response.CoreInvokeResponse;
import com.m800.phoneverification.impl.response.ProcessStatusResponse;
import com.m800.phoneverification.impl.response.ResultResponse;
import com.m800.phoneverification.impl.response.VerificationResultResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationError;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class M800VerificationHelper
{
    /**
     * Log tag shared by every method, including the static helpers; it reads "MTMO " followed by
     * the class's simple name.
     */
    private static final String DEBUG_TAG = "MTMO " + M800VerificationHelper.class.getSimpleName();

    /**
     * Lowercase digit table indexed by a 4-bit value from 0 to 15; toHexString reads it, so every
     * digest produced here is lowercase.
     */
    private static char hexDigits[] = {'0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b', 'c', 'd',
        'e', 'f'};

    /**
     * Attempt counter for notify-call-end retries. notifyCallOut and notifyCallEnds share it, each
     * resets it to 0 before starting, and the task's taskFailed increments it before deciding
     * whether to retry. It lives on the helper instance, so a second call made while retries are
     * pending restarts the count that those retries also read.
     */
    private int sCurrentNotifyCallEndsAttempt = 0;
    /**
     * Attempt counter for getCoreVerificationResult retries; that method resets it to 0 before
     * building its task, and the task's taskFailed reads and advances it.
     */
    private int sCurrentCoreResultAttempt = 0;
    /**
     * Attempt counter for getAccessNumber retries; it is reset on each call and incremented in
     * taskFailed before the retry check.
     */
    private int sCurrentAccessNumberAttempt = 0;

    /*
     * Running tasks, kept so they can be aborted
     */
    private final HashSet<WeakReference<M800VerificationTask>> sTasks = new HashSet<>();

    /**
     * Calls abortByTimeout with isMTIncomingCall on every registered task that is still reachable,
     * and returns true if at least one of them reported an abort. The registry is emptied
     * afterwards, so a later abort call no longer reaches tasks registered before this one.
     */
    public boolean abortVerificationsByTimeOut(boolean isMTIncomingCall){
        boolean isAborted = false;
        // The loop and the clear both run under the set's monitor, so a stackTask call on another
        // thread cannot modify the plain HashSet while it is being iterated.
        synchronized (sTasks) {
            for (WeakReference<M800VerificationTask> ref : sTasks) {
                // ref.get() returns null once the task has been garbage-collected, so such entries
                // are skipped instead of aborted.
                M800VerificationTask verificationTask = ref.get();
                if (verificationTask != null) {
                    if (verificationTask.abortByTimeout(isMTIncomingCall)) {
                        isAborted = true;
                    }
                }
            }
            // Clearing only after the loop avoids changing the set while the for-each iterator
            // walks it, which would throw ConcurrentModificationException. clearTasks re-enters
            // the same monitor, which Java's reentrant locks allow.
            clearTasks();
        }
        return isAborted;
    }

    /**
     * Same pattern as abortVerificationsByTimeOut but calls each task's plain abort; returns false
     * when the registry is empty or no live task reports an abort.
     */
    public boolean abortVerifications() {
        boolean isAborted = false;

        synchronized (sTasks) {
            for (WeakReference<M800VerificationTask> ref : sTasks) {
                M800VerificationTask verificationTask = ref.get();
                if (verificationTask != null) {
                    if (verificationTask.abort()) {
                        isAborted = true;
                    }
                }
            }
            // clear tasks
            clearTasks();
        }


        return isAborted;
    }

    /**
     * Registers a task so the abort methods can reach it. Only a WeakReference is kept, so the
     * registry alone does not hold a task in memory. notifyCallIncoming and getAccessNumber never
     * call this, so their tasks are outside the abort methods' reach.
     */
    private void stackTask(M800VerificationTask task) {
        synchronized (sTasks) {
            sTasks.add(new WeakReference<>(task));
        }
    }

    /**
     * Drops every registration without aborting anything; tasks already started keep running.
     */
    public void clearTasks() {
        synchronized (sTasks) {
            sTasks.clear();
        }
    }

    /*
     * Core Invoke Method
     */
    public void invokeCoreVerification( @Nonnull M800FlowMode m800FlowMode, @Nonnull String verificationSdkVersion,
                                       @Nonnull final String requestId, @Nonnull String countryCode, @Nonnull String callCode,
                                       @Nonnull String phoneNumber, @Nonnull M800VerificationCallBack verificationCallBack,
                                       @Nonnull String deviceId, @Nullable String homeMnc, @Nullable String homeMcc,
                                       @Nullable String currentMnc, @Nullable String currentMcc, @Nullable String cellularSubscriberId,
                                       @Nonnull String bundleId) {

        // Starts the core verification. The JSON carries the request, phone and device data, the
        // configured application and developer keys and the current time, and a successful reply
        // is parsed as CoreInvokeResponse. The body's timestamp field, the nonce and the formatted
        // date all come from the single currentTime value below, so they agree with each other.
        String method = M800VerificationConfig.invokePath;

        long currentTime = System.currentTimeMillis();

        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;

        String jsonString = "";
        try {
            // JSONObject.put with a null value removes the key instead of storing null, so a
            // missing homeMnc, homeMcc, currentMnc, currentMcc or cellularSubscriberId is simply
            // absent from the body.
            JSONObject jsonobj = new JSONObject();
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.countryCode.name(), countryCode);
            // The dialing code and national number are joined with no separator; for example,
            // callCode "1" and phoneNumber "5550100" give "15550100".
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), callCode + phoneNumber);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSType.name(), "ANDROID");
            // mobileOSVersion is filled from M800VerificationConfig.sdkVersion, while the
            // verificationSdkVersion argument goes into its own field further down.
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSVersion.name(), M800VerificationConfig.sdkVersion);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.deviceId.name(), deviceId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.method.name(), m800FlowMode.name());
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.applicationKey.name(), M800VerificationConfig.applicationKey);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.developerKey.name(), M800VerificationConfig.developerKey);
            // The timestamp is sent as the decimal string of the same millisecond value that the
            // nonce and the formatted date are built from.
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.timestamp.name(), String.valueOf(currentTime));
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.homeMnc.name(), homeMnc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.homeMcc.name(), homeMcc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.currentMnc.name(), currentMnc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.currentMcc.name(), currentMcc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.cellularSubscriberId.name(), cellularSubscriberId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.verificationSdkVersion.name(), verificationSdkVersion);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.hardwareIdentifier.name(), M800VerificationConfig.hardwareIdentifier);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.bundleIdentifier.name(), bundleId);
            jsonString = jsonobj.toString();

            // The digest, nonce and date are computed only when a JSON string exists; otherwise
            // they keep their empty defaults and se stays null.
            if (jsonString != null) {
                Log.d(DEBUG_TAG, "invokeCoreVerification");
                // The digest is taken over exactly the string that goes into the entity, so the
                // body must not be rebuilt or reformatted after this point, or the digest would no
                // longer describe what is sent.
                md5String = md5(jsonString);
                nonce = getNonce(currentTime);
                formattedDate = formattedDate(currentTime);

                // If entity construction throws UnsupportedCharsetException, se stays null and the
                // method falls through to the "Information not valid" branch. The digest, nonce
                // and date computed so far are then discarded.
                se = new StringEntity(jsonString, "UTF8");
            }else {
                Log.e(DEBUG_TAG, "invokeCoreVerification jsonString is null");
            }

        } catch (JSONException je) {
            // A JSONException from put also leaves se null, so the caller learns of it through
            // onError rather than through a thrown exception.
            Log.e(DEBUG_TAG, "invokeCoreVerification", je);
        } catch (UnsupportedCharsetException ue) {
            Log.e(DEBUG_TAG, "invokeCoreVerification", ue);

        }

        if (se != null) {
            Log.d(DEBUG_TAG, String.format("Start core  %s: %s", m800FlowMode, requestId));

            // Builds one full URL for each entry of baseUrls, in that collection's iteration
            // order, each ending in invokePath. The task receives the whole array, while the other
            // requests in this class pass a single URL.
            String[] urls = new String[M800VerificationConfig.baseUrls.size()];
            int i=0;
            for (String s : M800VerificationConfig.baseUrls) {
                urls[i++] = s + method;
            }

            // The anonymous subclass supplies the hooks that the task calls back into. Inside
            // them, verificationCallBack, isTimeout, isAborted and isMTIncomingCallTimeout are
            // members inherited from M800VerificationTask, not locals of this method.
            M800VerificationTask task = new M800VerificationTask(urls, se,
                    nonce, jsonString, md5String, formattedDate, verificationCallBack) {

                @Override
                void taskSuccessed(String strResult) {
                    Log.d(DEBUG_TAG, String.format("Succeed core %s  : %s", m800FlowMode, requestId));
                    // Parse failures and any exception thrown by onCoreInvoked itself are caught
                    // together and only logged, so in those cases the callback hears nothing more
                    // about this request.
                    try {
                        Gson gson = new Gson();
                        CoreInvokeResponse result = gson.fromJson(strResult,
                                CoreInvokeResponse.class);
                        verificationCallBack.onCoreInvoked(result);
                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, String.format("Fail to cast CoreInvokeResponseBlock: %s", e));
                    }
                }

                @Override
                void resultAbnormal(String strResult) {
                    Log.e(DEBUG_TAG, "Abnormal invokeCoreVerification :" + requestId);
                    // The raw reply string is handed to onError unchanged.
                    verificationCallBack.onError(strResult);
                }

                @Override
                void taskFailed(String reason) {
                    // Errors follow a fixed precedence. A timeout wins over an abort: an MT
                    // incoming-call timeout is reported as MTCallTimeout, and any other timeout as
                    // VerificationTimeout. Only a failure that is neither timed out nor aborted
                    // becomes a ConnectionError string with the reason on a second line. This
                    // request is not retried.
                    Log.e(DEBUG_TAG, "taskFailed invokeCoreVerification :" + requestId);
                    if (isTimeout) {
                        if (isMTIncomingCallTimeout) {
                            verificationCallBack.onError(M800VerificationError.MTCallTimeout);
                        }
                        else {
                            verificationCallBack.onError(M800VerificationError.VerificationTimeout);
                        }
                    }else {
                        if (isAborted) {
                            verificationCallBack.onError(M800VerificationError.VerificationAbortedManually);
                        } else {
                            verificationCallBack.onError(M800VerificationError.ConnectionError.name()
                                    + "\n" + reason);
                        }
                    }
                }

                @Override
                void onSSLException(SSLException e) {
                    // An SSL failure takes the same path as any other failure, with the
                    // exception's message as the reason.
                    taskFailed(e.getMessage());
                }
            };

            // Registering before starting means an abort issued as soon as the request begins can
            // already reach this task.
            stackTask(task);
            // Every request in this class starts its task with this same 30000L argument, retries
            // included.
            task.doInBackground(30000L);


        } else {
            // Reached when building the JSON or the entity failed; the callback gets a plain
            // message string instead of an error constant.
            verificationCallBack.onError("Information not valid");
        }
    }

    /**
     * Method to get core verification result
     */
    public void getCoreVerificationResult(@Nonnull final String requestId, @Nonnull String authorizationToken,
                                          @Nonnull M800VerificationCallBack verifcationCallBack) {

        // Fetches the core result with only requestId and authorizationToken in the body; a
        // successful reply becomes a VerificationResultResponse delivered to onCoreResultGot.
        String method = M800VerificationConfig.resultPath;

        long currentTime = System.currentTimeMillis();

        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;

        String jsonString = "";
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), authorizationToken);

            jsonString = jsonobj.toString();

            if (jsonString != null) {
                Log.d(DEBUG_TAG, "getCoreVerificationResult");
                md5String = md5(jsonString);
                nonce = getNonce(currentTime);
                formattedDate = formattedDate(currentTime);

                se = new StringEntity(jsonString, "UTF8");
            }else {
                Log.e(DEBUG_TAG, "getCoreVerificationResult jsonString is null");
            }

        } catch (JSONException je) {
            Log.e(DEBUG_TAG, "getCoreVerificationResult", je);
        } catch (UnsupportedCharsetException ue) {
            Log.e(DEBUG_TAG, "getCoreVerificationResult", ue);

        }


        if (se != null) {
            Log.d(DEBUG_TAG, String.format("Start getCoreVerificationResult %s", requestId));
            // Reset here, before the task exists, so each call starts with a full retry budget.
            sCurrentCoreResultAttempt = 0;

            String[] urls = new String[M800VerificationConfig.baseUrls.size()];
            int i=0;
            for (String s : M800VerificationConfig.baseUrls) {
                urls[i++] = s + method;
            }

            M800VerificationTask task = new M800VerificationTask(urls, se,
                    nonce, jsonString, md5String, formattedDate, verifcationCallBack) {

                @Override
                void taskSuccessed(String strResult) {
                    Log.d(DEBUG_TAG, String.format("Succeed getCoreVerificationResult : %s", requestId));
                    // The catch also covers onCoreResultGot, so an exception thrown by the
                    // callback is logged here under the same message text the invoke request uses.
                    try {
                        Gson gson = new Gson();
                        VerificationResultResponse result = gson.fromJson(strResult,
                                VerificationResultResponse.class);
                        verificationCallBack.onCoreResultGot(result);
                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, String.format("Fail to cast CoreInvokeResponseBlock: %s", e));
                    }
                }

                @Override
                void resultAbnormal(String strResult) {
                    // Unlike the invoke request, this log line includes the raw reply as well as
                    // the request id.
                    Log.e(DEBUG_TAG, "Abnormal getCoreVerificationResult: " + requestId + " " + strResult);
                    verificationCallBack.onError(strResult);
                }

                @Override
                void taskFailed(String reason) {
                    Log.e(DEBUG_TAG, "taskfailed getCoreVerificationResult: " + requestId);
                    if (isTimeout) {
                        if (isMTIncomingCallTimeout) {
                            verificationCallBack.onError(M800VerificationError.MTCallTimeout);
                        }
                        else {
                            verificationCallBack.onError(M800VerificationError.VerificationTimeout);
                        }
                    } else {
                        if (isAborted){
                            verificationCallBack.onError(M800VerificationError.VerificationAbortedManually);
                        }else {
                            // Plain connection failures here are retried at once, with no delay
                            // and by the same task object; timeouts and aborts are not retried.
                            // The check runs before the counter is incremented, so counter values
                            // 0, 1, 2 and 3 each allow one more run. A failure seen with the
                            // counter at 4 reports ConnectionError with the reason.
                            if (sCurrentCoreResultAttempt <= 3) {
                                doInBackground(30000L);
                                sCurrentCoreResultAttempt++;
                            } else {
                                verificationCallBack.onError(M800VerificationError.ConnectionError.name()
                                        + "\n" + reason);
                            }
                        }
                    }
                }

                @Override
                void onSSLException(SSLException e) {
                    taskFailed(e.getMessage());
                }
            };

            stackTask(task);
            task.doInBackground(30000L);
        } else {
            verifcationCallBack.onError("Information not valid");
        }
    }

    /**
     * Method to get verification information for SMS, IVR, SIA verification
     */
    public void invokeVerification(@Nonnull String authToken,
                                   @Nonnull M800FlowMode m800FlowMode, @Nonnull String verificationSdkVersion,
                                   @Nonnull final String requestId, @Nonnull String countryCode,
                                   @Nonnull String callCode, @Nonnull String phoneNumber,
                                   @Nonnull M800VerificationCallBack verifcationCallBack,
                                   @Nonnull String deviceId, String homeMnc, String homeMcc,
                                   String currentMnc, String currentMcc, String cellularSubscriberId,
                                   @Nonnull String serviceUrl ) {

        // Invokes a verification for the given flow mode against one service URL using
        // invokeLegacyPath. The body is keyed by authorizationToken and flowType, and a successful
        // reply becomes a ProcessStatusResponse passed to onInoked.
        String method = M800VerificationConfig.invokeLegacyPath;

        long currentTime = System.currentTimeMillis();

        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;

        String jsonString = "";
        try {
            JSONObject jsonobj = new JSONObject();

            // The flow mode goes into flowType here, whereas invokeCoreVerification and
            // invokeTwoMethod write it into the method field.
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), authToken);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.flowType.name(), m800FlowMode.name());
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSType.name(), "ANDROID");
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSVersion.name(), M800VerificationConfig.sdkVersion);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.deviceId.name(), deviceId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(),  requestId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.countryCode.name(), countryCode);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), callCode + phoneNumber);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.timestamp.name(), String.valueOf(currentTime));
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.applicationKey.name(), M800VerificationConfig.applicationKey);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.developerKey.name(), M800VerificationConfig.developerKey);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.verificationSdkVersion.name(), verificationSdkVersion);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.homeMnc.name(), homeMnc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.homeMcc.name(), homeMcc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.currentMnc.name(), currentMnc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.currentMcc.name(), currentMcc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.cellularSubscriberId.name(), cellularSubscriberId);

            jsonString = jsonobj.toString();

            if (jsonString != null) {
                Log.d(DEBUG_TAG, "invokeVerification");
                md5String = md5(jsonString);
                nonce = getNonce(currentTime);
                formattedDate = formattedDate(currentTime);

                se = new StringEntity(jsonString, "UTF8");
            }else {
                Log.e(DEBUG_TAG, "getCoreVerificationResult jsonString is null");
            }

        } catch (JSONException je) {
            Log.e(DEBUG_TAG, "invokeVerification: " + requestId, je);
        } catch (UnsupportedCharsetException ue) {
            Log.e(DEBUG_TAG, "invokeVerification: " + requestId, ue);
        }

        // As in the other request methods, se is non-null only if the JSON, digest, nonce, date
        // and entity steps all completed.
        if (se != null) {
            Log.d(DEBUG_TAG, String.format("Start  %s: %s", m800FlowMode, requestId));

            // Only serviceUrl plus the legacy path is tried; the configured baseUrls list is not
            // used by this request.
            M800VerificationTask task = new M800VerificationTask(new String[]{serviceUrl + method}, se,
                    nonce, jsonString, md5String, formattedDate, verifcationCallBack) {

                @Override
                void taskSuccessed(String strResult) {
                    Log.d(DEBUG_TAG, String.format("Succeed invokeVerification  %s  : %s", m800FlowMode, requestId));
                    try {
                        Gson gson = new Gson();
                        ProcessStatusResponse result = gson.fromJson(strResult,
                                ProcessStatusResponse.class);
                        verificationCallBack.onInoked(result);
                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, String.format("Fail to cast InvokeResponseBlock: %s", e));
                    }
                }

                @Override
                void resultAbnormal(String strResult) {
                    Log.e(DEBUG_TAG, "Abnormal invokeVerification:" + requestId);
                    verificationCallBack.onError(strResult);
                }

                @Override
                void taskFailed(String reason) {
                    Log.e(DEBUG_TAG, "taskFailed invokeVerification: " + requestId);
                    if (isTimeout) {
                        if (isMTIncomingCallTimeout) {
                            verificationCallBack.onError(M800VerificationError.MTCallTimeout);
                        }
                        else {
                            verificationCallBack.onError(M800VerificationError.VerificationTimeout);
                        }
                    } else {
                        if (isAborted){
                            verificationCallBack.onError(M800VerificationError.VerificationAbortedManually);
                        } else {
                            // Plain connection failures go to onConnectionError, a separate
                            // callback method from the onError used here for timeouts, aborts and
                            // abnormal replies. There is no retry.
                            verificationCallBack.onConnectionError(M800VerificationError.ConnectionError.name() + "\n" + reason);
                        }
                    }
                }

                @Override
                void onSSLException(SSLException e) {
                    Log.e(DEBUG_TAG, "invoke get SSLException");
                    // In MobileTerminated mode an SSL exception is treated as a completed invoke:
                    // onInoked receives null instead of a response, so implementations of onInoked
                    // must accept a null result. Every other mode reports it as a failure carrying
                    // the exception message.
                    if (m800FlowMode == M800FlowMode.MobileTerminated) {
                        verificationCallBack.onInoked(null);
                    } else {
                        taskFailed(e.getMessage());
                    }

                }
            };

            stackTask(task);
            task.doInBackground(30000L);

        } else {
            verifcationCallBack.onError("Information not valid");
        }
    }

    /**
     * Method to notify the incoming call
     */
    public void notifyCallIncoming(@Nonnull String authToken, String requestId,
                                   String callerId, String callCode, String phoneNumber,
                                   M800VerificationCallBack verificationCallBack, String serviceUrl ) {

        // Reports an incoming call for the request. The body always carries callAction "DECLINED",
        // and a parsed ProcessStatusResponse goes to onNotifiedIncomingCall.
        String method = M800VerificationConfig.notifyPath;

        long currentTime = System.currentTimeMillis();

        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;

        String jsonString = "";

        try {
            JSONObject jsonobj = new JSONObject();

            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), authToken);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.callerIdentity.name(), callerId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.timestamp.name(), String.valueOf(currentTime));
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), callCode+phoneNumber);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.callAction.name(), "DECLINED");

            jsonString = jsonobj.toString();

            if (jsonString != null) {
                Log.d(DEBUG_TAG, "notifyCallIncoming");
                md5String = md5(jsonString);
                nonce = getNonce(currentTime);
                formattedDate = formattedDate(currentTime);

                se = new StringEntity(jsonString, "UTF8");
            }else {
                Log.e(DEBUG_TAG, "notifyCallIncoming jsonString is null");
            }

        } catch (JSONException je) {
            Log.e(DEBUG_TAG, "notifyCallIncoming: ", je);
        } catch (UnsupportedCharsetException ue) {
            Log.e(DEBUG_TAG, "notifyCallIncoming: ", ue);
        }

        if (se != null) {
            // This task is never passed to stackTask, so neither abort method can stop it.
            M800VerificationTask task = new M800VerificationTask(new String[]{serviceUrl + method}, se,
                    nonce, jsonString, md5String, formattedDate, verificationCallBack) {
                @Override
                void taskSuccessed(String strResult) {
                    try {
                        Gson gson = new Gson();
                        ProcessStatusResponse result = gson.fromJson(strResult,
                                ProcessStatusResponse.class);
                        verificationCallBack.onNotifiedIncomingCall(result);
                    } catch (JsonSyntaxException e) {
                        Log.e(DEBUG_TAG, "Fail to cast NotifyResponseBlock: ", e);
                    }
                }

                @Override
                void resultAbnormal(String strResult) {
                    // Abnormal replies and failures are only logged for this notification; the
                    // callback is not told, and there is no retry.
                    Log.e(DEBUG_TAG, "notifyCallIncoming resultAbnormal");
                }

                @Override
                void taskFailed(String reason) {
                    Log.e(DEBUG_TAG, "notifyCallIncoming taskFailed");
                }

                @Override
                void onSSLException(SSLException e) {
                    taskFailed(e.getMessage());
                }
            };
            task.doInBackground(30000L);
        } else {
            verificationCallBack.onError("Information not valid for the Notify request.");
        }
    }

    /**
     * Method to notify the outgoing call of MT
     */
    public void notifyCallOut( @Nonnull String authToken,
                               String requestId,
                               String callerId,
                               String callCode,
                               String phoneNumber,
                               long outgoingTimeStamp,
                               @Nonnull String serviceUrl,
                               M800VerificationCallBack verificationCallBack) {

        // Reports an outgoing call. The body matches the one notifyCallEnds builds; only the path
        // differs, notifyOutPath instead of notify2Path.
        String method = M800VerificationConfig.notifyOutPath;

        Log.d(DEBUG_TAG, "notifyCallOut " + requestId);

        long currentTime = System.currentTimeMillis();

        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;

        String jsonString = "";
        try {
            JSONObject jsonobj = new JSONObject();

            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), authToken);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.callerIdentity.name(), callerId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.timestamp.name(), String.valueOf(currentTime));
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), callCode+phoneNumber);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.callAction.name(), "DECLINED");
            // The caller's outgoingTimeStamp is sent as a decimal string under the
            // incomingTimestamp key, next to the request's own timestamp taken from currentTime.
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.incomingTimestamp.name(), String.valueOf(outgoingTimeStamp));

            jsonString = jsonobj.toString();

            if (jsonString != null) {
                Log.d(DEBUG_TAG, "notifyCallOut request built");
                md5String = md5(jsonString);
                nonce = getNonce(currentTime);
                formattedDate = formattedDate(currentTime);

                se = new StringEntity(jsonString, "UTF8");
            }else {
                Log.e(DEBUG_TAG, "notifyCallIncoming jsonString is null");
            }

        } catch (JSONException je) {

            Log.e(DEBUG_TAG, "notifyCallOut: ", je);

        } catch (UnsupportedCharsetException ue) {

            Log.e(DEBUG_TAG, "notifyCallOut: ", ue);

        }

        if (se != null) {
            // Resetting before handing off gives this call the full retry budget in
            // notifyCallEndTask, which notifyCallEnds also uses.
            sCurrentNotifyCallEndsAttempt = 0;
            notifyCallEndTask(serviceUrl + method, se, nonce, jsonString, md5String, formattedDate, verificationCallBack);
        } else {
            verificationCallBack.onError("Information not valid for the NotifyOut request");
        }
    }

    public void notifyCallEnds( @Nonnull String authToken, String requestId,
                                String callerId, String callCode, String phoneNumber,
                                long incomingTimeStamp,
                                @Nonnull String serviceUrl,
                                M800VerificationCallBack verificationCallBack) {

        // Reports the end of a call through notify2Path; incomingTimeStamp is sent as a decimal
        // string alongside the request timestamp, and the call action is always "DECLINED".
        String method = M800VerificationConfig.notify2Path;

        Log.d(DEBUG_TAG, "notifyCallEnds " + requestId);

        long currentTime = System.currentTimeMillis();

        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;

        String jsonString = "";
        try {
            JSONObject jsonobj = new JSONObject();

            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), authToken);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.callerIdentity.name(), callerId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.timestamp.name(), String.valueOf(currentTime));
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), callCode+phoneNumber);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.callAction.name(), "DECLINED");
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.incomingTimestamp.name(), String.valueOf(incomingTimeStamp));

            jsonString = jsonobj.toString();

            if (jsonString != null) {
                Log.d(DEBUG_TAG, "notifyCallEnds request built");
                md5String = md5(jsonString);
                nonce = getNonce(currentTime);
                formattedDate = formattedDate(currentTime);

                se = new StringEntity(jsonString, "UTF8");
            }else {
                Log.e(DEBUG_TAG, "notifyCallIncoming jsonString is null");
            }

        } catch (JSONException je) {
            Log.e(DEBUG_TAG, "notifyCallEnds: ", je);
        } catch (UnsupportedCharsetException ue) {
            Log.e(DEBUG_TAG, "notifyCallEnds: ", ue);
        }
        if (se != null) {
            // Same reset as in notifyCallOut, because both methods drive the shared counter
            // through notifyCallEndTask.
            sCurrentNotifyCallEndsAttempt = 0;
            notifyCallEndTask(serviceUrl + method, se, nonce, jsonString, md5String, formattedDate, verificationCallBack);
        } else {
            verificationCallBack.onError("Information not valid for the Notfiy2 request");
        }
    }

    /**
     * Runs the prepared request for either notify method and registers it for aborts. On a plain
     * connection failure it retries after a delay that grows with the attempt count. A successful
     * reply goes to onNotifiedCallEnd whichever notify method started it.
     */
    private void notifyCallEndTask(String postURL, StringEntity se,
                                   String nonce, String jsonString, String md5String, String formattedDate,
                                   M800VerificationCallBack verificationCallBack ) {

        M800VerificationTask task = new M800VerificationTask(new String[]{postURL}, se, nonce, jsonString, md5String,
                formattedDate, verificationCallBack) {
            @Override
            void taskSuccessed(String strResult) {
                try {
                    Gson gson = new Gson();
                    ProcessStatusResponse result = gson.fromJson(strResult,
                            ProcessStatusResponse.class);
                    verificationCallBack.onNotifiedCallEnd(result);
                } catch (JsonSyntaxException e) {
                    Log.e(DEBUG_TAG, "Fail to cast NotifyResponseBlock: ", e);
                }
            }

            @Override
            void resultAbnormal(String strResult) {
                Log.e(DEBUG_TAG, "notifyCallEndTask  resultAbnormal");
                verificationCallBack.onError(strResult);
            }

            @Override
            void taskFailed(String reason) {
                // Incremented on every failure before any branch, including timeouts and aborts,
                // so the count shown in the final error includes the failure that ended the
                // retries.
                sCurrentNotifyCallEndsAttempt++;
                Log.e(DEBUG_TAG, "notifyCallEndTask taskFailed");
                if (isTimeout) {
                    if (isMTIncomingCallTimeout) {
                        verificationCallBack.onError(M800VerificationError.MTCallTimeout);
                    }
                    else {
                        verificationCallBack.onError(M800VerificationError.VerificationTimeout);
                    }
                }
                else {
                    if (isAborted){
                        verificationCallBack.onError(M800VerificationError.VerificationAbortedManually);
                    }
                    else {
                        // Worked through from a reset counter of 0: failures raise it to 1, 2 and
                        // 3, and each of those schedules a retry. The fourth failure raises it to
                        // 4, and the callback receives the connection error.
                        if (sCurrentNotifyCallEndsAttempt <= 3) {
                            // The retry resends the same entity, nonce, digest and date the caller
                            // built; only the delay changes.
                            // Each retry creates its own Timer, so the retry runs on that Timer's
                            // thread, not on the thread that reported the failure.
                            final Timer delayNotify2Timer = new Timer("DelayNotify2Timer");
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // Cancelling the one-shot Timer from inside its own task lets
                                    // this run finish while ending the Timer's thread. A Timer
                                    // created with only a name runs a non-daemon thread, which
                                    // would otherwise stay alive after the retry.
                                    delayNotify2Timer.cancel();
                                    Log.d(DEBUG_TAG, "retry " + sCurrentNotifyCallEndsAttempt + " notifyCallEndTask");
                                    doInBackground(30000L);
                                }
                            };
                            // Timer.schedule takes milliseconds, so attempts 1, 2 and 3 wait 2000,
                            // 4000 and 6000 ms before resending.
                            delayNotify2Timer.schedule(timerTask, sCurrentNotifyCallEndsAttempt * 2000);
                        } else {
                            Log.d(DEBUG_TAG, "notifyCallEndTask hits the max attempt" + sCurrentNotifyCallEndsAttempt);
                            // The message carries the final count, for example "ConnectionError
                            // (attempts:4)", and has no reason line.
                            verificationCallBack.onError(M800VerificationError.ConnectionError.name()
                                    + " (attempts:" + sCurrentNotifyCallEndsAttempt + ")");
                        }
                    }
                }

            }

            @Override
            void onSSLException(SSLException e) {
                taskFailed(e.getMessage());
            }
        };
        // Registration happens once, before the first run; a delayed retry reruns this same task
        // object, so it stays in the registry until the registry is cleared.
        stackTask(task);
        task.doInBackground(30000L);
    }

    /**
     * Method to get the Access Number info
     */
    public void getAccessNumber(String countryCode,boolean isRoaming,
                                @Nonnull String serviceUrl ,M800VerificationCallBack verificationCallBack) {

        // Fetches access-number info for a country. Unlike the other requests, it sends no JSON
        // body, only a parameter string, and the task gets a nonce and date but no digest.
        String method = M800VerificationConfig.accessNumberPath;

        // Reset on every call; the task's taskFailed counts up from here.
        sCurrentAccessNumberAttempt = 0;

        // Produces the country code, "?roaming=", then "true" or "false", a semicolon, the
        // applicationKey constant's string form, "=" and the configured key. For example, country
        // "HK" while not roaming starts with "HK?roaming=false;". Parameters are separated by
        // semicolons.
        String paras = String.format("%s?%s=%s;%s=%s", countryCode, M800VerificationConfig.INVOKE_PARAMS.roaming.name(),
                "" + isRoaming, M800VerificationConfig.INVOKE_PARAMS.applicationKey, M800VerificationConfig.applicationKey);

        // This constructor takes the parameter string in place of an entity, and no stackTask call
        // follows, so the abort methods cannot reach this task.
        M800VerificationTask task = new M800VerificationTask(new String[] { serviceUrl + method }, paras, verificationCallBack) {
            @Override
            void taskSuccessed(String strResult) {
                try {
                    Gson gson = new Gson();
                    AccessNumberResponse result = gson.fromJson(strResult,
                            AccessNumberResponse.class);
                    verificationCallBack.onAccessNumberGot(result);
                } catch (JsonSyntaxException e) {
                    Log.e(DEBUG_TAG, "Cannot parse to AccessNumberBlock: ", e);
                }
            }

            @Override
            void resultAbnormal(String strResult) {
                Log.e(DEBUG_TAG, "getAccessNumber resultAbnormal");
                verificationCallBack.onError(strResult);
            }

            @Override
            void taskFailed(String reason) {
                // No timeout or abort flag is checked here, so every failure counts toward the
                // budget. Failures 1 to 3 schedule a retry after 2000, 4000 and 6000 ms, and the
                // fourth reports ConnectionError with "(attempts:4)".
                sCurrentAccessNumberAttempt++;
                Log.e(DEBUG_TAG, "getAccessNumber taskFailed");
                if (sCurrentAccessNumberAttempt <= 3) {
                    final Timer delayAccessNumberTimer = new Timer("DelayAccessNumberTimer");
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Same self-cancel as the notify retry, so each retry Timer's thread
                            // ends after its single run.
                            delayAccessNumberTimer.cancel();
                            Log.d(DEBUG_TAG, "retry " + sCurrentAccessNumberAttempt + " getAccessNumber");
                            doInBackground(30000L);
                        }
                    };
                    delayAccessNumberTimer.schedule(timerTask, sCurrentAccessNumberAttempt * 2000);
                }
                else {
                    Log.d(DEBUG_TAG, "AccessNumber hits the max attempt" + sCurrentAccessNumberAttempt);
                    verificationCallBack.onError(M800VerificationError.ConnectionError.name()
                            + " (attempts:" +sCurrentAccessNumberAttempt
                            + ")");
                }
            }

            @Override
            void onSSLException(SSLException e) {
                taskFailed(e.getMessage());
            }

        };

        // The nonce and date are computed only after the task object exists; both come from one
        // time reading.
        long currentTime = System.currentTimeMillis();
        String nonce = getNonce(currentTime);
        String formattedDate = formattedDate(currentTime);

        // setAuth must be called before doInBackground, and it is called only here, never from the
        // retry path.
        task.setAuth(nonce, formattedDate);

        task.doInBackground(30000L);
    }


    /**
     * Method to invoke verification information for SMS, IVR verification
     */
    public void invokeSMSVerification(@Nonnull String authorizationToken, @Nonnull String verificationSdkVersion,
                                      @Nonnull final String requestId, @Nonnull String countryCode, @Nonnull String callCode,
                                      @Nonnull String phoneNumber,
                                      @Nonnull M800VerificationCallBack verificationCallBack, @Nonnull String deviceId,
                                      String homeMnc, String homeMcc, String currentMnc,
                                      String currentMcc, String cellularSubscriberId, @Nonnull String language,
                                      @Nonnull String serviceUrl , @Nonnull String bundleId ) {

        // SMS and IVR invocations share invokeTwoMethod. They differ only in the path,
        // invokeV2Path here and invokeV3Path for IVR, and in the flow mode written into the body's
        // method field.
        invokeTwoMethod(serviceUrl, M800VerificationConfig.invokeV2Path,
                M800FlowMode.SMS, authorizationToken, verificationSdkVersion, requestId, countryCode, callCode, phoneNumber,
                verificationCallBack, deviceId, homeMnc, homeMcc, currentMnc, currentMcc,
                cellularSubscriberId, language, bundleId);
    }

    public void invokeIVRVerification(@Nonnull String authorizationToken, @Nonnull String verificationSdkVersion,
                                      @Nonnull final String requestId, @Nonnull String countryCode, @Nonnull String callCode,
                                      @Nonnull String phoneNumber,
                                      @Nonnull M800VerificationCallBack verificationCallBack, @Nonnull String deviceId,
                                      String homeMnc, String homeMcc, String currentMnc,
                                      String currentMcc, String cellularSubscriberId, @Nonnull String language,
                                      @Nonnull String serviceUrl , @Nonnull String bundleId ) {

        invokeTwoMethod(serviceUrl, M800VerificationConfig.invokeV3Path,
                M800FlowMode.IVR, authorizationToken, verificationSdkVersion,  requestId, countryCode, callCode, phoneNumber,
                verificationCallBack, deviceId, homeMnc, homeMcc, currentMnc, currentMcc,
                cellularSubscriberId, language, bundleId);

    }

    /**
     * Posts the two-factor invoke to serviceUrl plus the given path. The body adds language to the
     * usual device and key fields but, unlike the other invoke bodies, has no timestamp field. A
     * successful reply becomes a CodeLengthResponse passed to onTwoFactorMethodInvoked.
     */
    private void invokeTwoMethod(@Nonnull String serviceUrl, @Nonnull String method,
                                 @Nonnull M800FlowMode m800FlowMode, @Nonnull String authorizationToken,
                                 @Nonnull String verificationSdkVersion, @Nonnull final String requestId,
                                 @Nonnull String countryCode, @Nonnull String callCode,
                                 @Nonnull String phoneNumber, @Nonnull M800VerificationCallBack verificationCallBack,
                                 @Nonnull String deviceId, String homeMnc, String homeMcc,
                                 String currentMnc, String currentMcc, String cellularSubscriberId,
                                 @Nonnull String language, @Nonnull String bundleId) {

        String postURL = serviceUrl + method;

        long currentTime = System.currentTimeMillis();

        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;

        String jsonString = "";
        try {
            JSONObject jsonobj = new JSONObject();

            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), authorizationToken);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.countryCode.name(), countryCode);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.phoneNumber.name(), callCode + phoneNumber);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSType.name(), "ANDROID");
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.method.name(), m800FlowMode.name());
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.mobileOSVersion.name(), M800VerificationConfig.sdkVersion);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.deviceId.name(), deviceId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.applicationKey.name(), M800VerificationConfig.applicationKey);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.developerKey.name(), M800VerificationConfig.developerKey);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.language.name(), language);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.homeMnc.name(), homeMnc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.homeMcc.name(), homeMcc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.currentMnc.name(), currentMnc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.currentMcc.name(), currentMcc);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.cellularSubscriberId.name(), cellularSubscriberId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.verificationSdkVersion.name(), verificationSdkVersion);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.hardwareIdentifier.name(), M800VerificationConfig.hardwareIdentifier);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.bundleIdentifier.name(), bundleId);
            jsonString = jsonobj.toString();

            if (jsonString != null) {
                Log.d(DEBUG_TAG, "invokeTwoMethodVerification");
                md5String = md5(jsonString);
                nonce = getNonce(currentTime);
                formattedDate = formattedDate(currentTime);

                se = new StringEntity(jsonString, "UTF8");

            }else {
                Log.e(DEBUG_TAG, "invokeTwoMethodVerification jsonString is null");
            }

        } catch (JSONException je) {
            Log.e(DEBUG_TAG, "invokeTwoMethodVerification: " + requestId, je);
        } catch (UnsupportedCharsetException ue) {
            Log.e(DEBUG_TAG, "invokeTwoMethodVerification: " + requestId, ue);
        }

        if (se != null) {
            Log.d(DEBUG_TAG, String.format("Start  %s: %s", m800FlowMode, requestId));

            M800VerificationTask task = new M800VerificationTask(new String[]{postURL}, se,
                    nonce, jsonString, md5String, formattedDate, verificationCallBack) {

                @Override
                void taskSuccessed(String strResult) {
                    Log.d(DEBUG_TAG, String.format("Succeed invokeTwoMethodVerification  %s  : %s", m800FlowMode, requestId));

                    // The broad catch also covers onTwoFactorMethodInvoked, so an exception from
                    // the callback is only logged.
                    try {
                        Gson gson = new Gson();
                        CodeLengthResponse result = gson.fromJson(strResult,
                                CodeLengthResponse.class);
                        verificationCallBack.onTwoFactorMethodInvoked(result);
                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, String.format("Fail to cast CodeLengthResponse: %s", e));
                    }

                }

                @Override
                void resultAbnormal(String strResult) {
                    Log.e(DEBUG_TAG, "Abnormal invokeVerification:" + requestId);
                    verificationCallBack.onError(strResult);
                }

                @Override
                void taskFailed(String reason) {
                    Log.e(DEBUG_TAG, "taskFailed invokeVerification: " + requestId);
                    if (isTimeout) {
                        if (isMTIncomingCallTimeout) {
                            verificationCallBack.onError(M800VerificationError.MTCallTimeout);
                        }
                        else {
                            verificationCallBack.onError(M800VerificationError.VerificationTimeout);
                        }
                    }
                    else {
                        if (isAborted){
                            verificationCallBack.onError(M800VerificationError.VerificationAbortedManually);
                        }
                        else {
                            // Same split as invokeVerification: plain connection failures go to
                            // onConnectionError and are not retried.
                            verificationCallBack.onConnectionError(M800VerificationError.ConnectionError.name()
                                    + "\n" + reason);
                        }
                    }
                }

                @Override
                void onSSLException(SSLException e) {
                    taskFailed(e.getMessage());
                }
            };

            stackTask(task);
            task.doInBackground(30000L);

        } else {
            verificationCallBack.onError("Information not valid");
        }
    }

    /**
     * Method to confirm SMS verification
     */
    public void confirmSMSVerification(@Nonnull String requestId,
                                       @Nonnull String authorizationToken, @Nonnull String code,
                                       @Nonnull String serviceUrl,
                                       @Nonnull M800VerificationCallBack verificationCallBack) {

        // SMS confirmation posts to confirmPath; the IVR variant below differs only in using
        // confirmV2Path.
        confirmTwoFactorMethod(serviceUrl, M800VerificationConfig.confirmPath, requestId,
                authorizationToken, code, verificationCallBack);

    }

    /**
     * Method to confirm IVR verification
     */
    public void confirmIVRVerification(@Nonnull String requestId,
                                       @Nonnull String authorizationToken, @Nonnull String code,
                                       @Nonnull String serviceUrl,
                                       @Nonnull M800VerificationCallBack verificationCallBack) {

        confirmTwoFactorMethod(serviceUrl, M800VerificationConfig.confirmV2Path, requestId,
                authorizationToken, code, verificationCallBack);

    }

    /**
     * Sends requestId, authorizationToken and the user's code. Once the task runs, the outcome
     * arrives through onTwoFactorMethodConfirmed: a ResultResponse on success, and null for an
     * abnormal reply, a failure or an SSL exception. A reply that fails to parse is only logged.
     */
    private void confirmTwoFactorMethod(@Nonnull String serviceUrl, @Nonnull String method,
                                        @Nonnull final String requestId,
                                        @Nonnull String authorizationToken, @Nonnull String code,
                                        @Nonnull M800VerificationCallBack verificationCallBack) {

        String postURL = serviceUrl + method;

        long currentTime = System.currentTimeMillis();

        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;

        String jsonString = "";
        try {
            JSONObject jsonobj = new JSONObject();

            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.requestId.name(), requestId);
            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.authorizationToken.name(), authorizationToken);

            jsonobj.put(M800VerificationConfig.INVOKE_PARAMS.code.name(), code);
            jsonString = jsonobj.toString();

            if (jsonString != null) {
                Log.d(DEBUG_TAG, "confirmTwoFactorMethod");
                md5String = md5(jsonString);
                nonce = getNonce(currentTime);
                formattedDate = formattedDate(currentTime);

                se = new StringEntity(jsonString, "UTF8");
            }else {
                Log.e(DEBUG_TAG, "confirmTwoFactorMethod jsonString is null");
            }

        } catch (JSONException je) {
            Log.e(DEBUG_TAG, "confirmTwoFactorMethod", je);
        } catch (UnsupportedCharsetException ue) {
            Log.e(DEBUG_TAG, "confirmTwoFactorMethod", ue);
        }


        if (se != null) {
            Log.d(DEBUG_TAG, String.format("Start confirmTwoFactorMethod %s", requestId));

            M800VerificationTask task = new M800VerificationTask(new String[]{postURL}, se, nonce, jsonString, md5String,
                    formattedDate, verificationCallBack) {

                @Override
                void taskSuccessed(String strResult) {

                    Log.d(DEBUG_TAG, String.format("Succeed confirmTwoFactorMethod : %s", requestId));

                    try {
                        Gson gson = new Gson();
                        ResultResponse result = gson.fromJson(strResult,
                                ResultResponse.class);
                        verificationCallBack.onTwoFactorMethodConfirmed(result);
                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, String.format("Fail to cast ResultResponse: %s", e));
                    }
                }

                @Override
                void resultAbnormal(String strResult) {

                    Log.e(DEBUG_TAG, "Abnormal confirmTwoFactorMethod: " + requestId);
                    // Abnormal replies are not passed to onError here; the callback gets null, the
                    // same value as for a timeout or connection failure, so the argument alone
                    // does not tell these cases apart.
                    verificationCallBack.onTwoFactorMethodConfirmed(null);
                }

                @Override
                void taskFailed(String reason) {

                    Log.e(DEBUG_TAG, "taskfailed confirmTwoFactorMethod: " + requestId );
                    verificationCallBack.onTwoFactorMethodConfirmed(null);
                }

                @Override
                void onSSLException(SSLException e) {

                    taskFailed(e.getMessage());
                }

            };

            // Unlike the access-number request, this task is registered, so abortVerifications can
            // stop a pending confirmation.
            stackTask(task);
            task.doInBackground(30000L);

        } else {

            verificationCallBack.onError("Information not valid");
        }
    }

    /**
     * help method for md5 encoding
     *
     * @param str
     * @return md5 encoded string
     */

    public static String md5(String str) {
        // Returns the lowercase hex MD5 of the string, or an empty string when the platform has no
        // MD5 provider; callers pass that empty string on unchanged. The result is also written to
        // the debug log.
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // The string is encoded as UTF-8, so the digest equals the MD5 of the UTF-8 body sent.
        byte[] byteArray = str.getBytes(Charset.forName("UTF-8"));

        byte[] md5Bytes = md5.digest(byteArray);

        // A 16-byte MD5 digest becomes 32 hex characters.
        String newHexValue = toHexString(md5Bytes);
        Log.d(DEBUG_TAG, "toHexString()" + newHexValue.length() + ": " + newHexValue);
        return newHexValue;

    }

    /**
     * Converts bytes to a lowercase hex string
     *
     * @param bytes
     * @return hex string
     */

    @Nonnull
    public static String toHexString(@Nonnull byte[] bytes) {
        // Each byte needs two characters, so the left shift doubles the length; an empty array
        // yields an empty string.
        int length = bytes.length << 1;
        char[] buffer = new char[length];

        // p starts at -1 and is pre-incremented before each write, so each high nibble lands at an
        // even position and its low nibble at the next odd one.
        int p = -1;
        for (byte b : bytes) {
            p++;
            // Masking with 0xf0 before the unsigned shift keeps the index between 0 and 15 even
            // for negative bytes. Byte 0xA7 (-89) widens to 0xFFFFFFA7, masks to 0xA0 and shifts
            // to 10, giving 'a'; 0xA7 & 0x0f gives 7, so the pair is "a7".
            buffer[p] = hexDigits[(b & 0xf0) >>> 4];
            p++;
            buffer[p] = hexDigits[b & 0x0f];

        }

        return new String(buffer, 0, length);
    }


    /**
     * Generate nonce for the request authentication
     *
     * @param time
     * @return nonce
     */

    private static String getNonce(long time) {

        // Builds a random prefix from 0 to 98, followed by the time split into seconds, a dot, and
        // the milliseconds padded with three zeros. For example, time 98765 with random value 7
        // gives "798.765000". The prefix is not zero-padded, so it can be one or two digits. The
        // decimal time must have at least three digits, or substring throws.
        SecureRandom random = new SecureRandom();
        int rand = random.nextInt(99);
        String timeStr = String.valueOf(time);
        String millisPart = timeStr.substring(timeStr.length() - 3);
        String secondsPart = timeStr.substring(0, timeStr.length() - 3);
        String result = rand + secondsPart + "." + millisPart + "000";
        Log.d("nonce", "result " + result);

        return result;
    }

    /**
     * Generate the time stamp for the request authentication
     *
     * @param time
     * @return GMT time format for HTTP Date
     */

    private static String formattedDate(long time) {

        // Formats the time as an HTTP-style date in GMT: abbreviated day name, comma, two-digit
        // day, month abbreviation, four-digit year, 24-hour time and the zone name. An empty
        // string is returned if formatting throws.
        String formattedDate = "";

        // Locale.ENGLISH keeps day and month names in English whatever the device locale, and a
        // new SimpleDateFormat per call avoids sharing that non-thread-safe class between threads.
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
                "E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            formattedDate = dateFormatGmt.format(new Date(time));
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "formattedDate", e);
        }

        return formattedDate;

    }

}
