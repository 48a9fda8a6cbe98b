/*
 * Runs one phone-number verification at a time, by call-based (MobileOriginated,
 * MobileTerminated), SMS or IVR flow. init must be called first; it stores the configuration that
 * each later start passes to the controller. A start call checks its input, permissions and
 * network, and on first use builds a CallStateMonitor that fills in SIM, network and device
 * values. It then creates the holder and a mode-specific controller, and for MO/MT also starts an
 * overall timeout. Call and SMS events from the monitor, callbacks from the controller and Timer
 * threads all read and reset the shared currentVerification, controller and timer fields.
 * finishVerification reports the result and clears them.
 */
package com.m800.phoneverification.impl;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.m800.phoneverification.api.M800CountryCode;
import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
import com.m800.phoneverification.api.M800VerificationRecord;
import com.m800.phoneverification.impl.M800PermissionHelper.Permissions;
import com.m800.phoneverification.impl.connect.M800VerificationConfig;
import com.m800.phoneverification.impl.controller.IVRVerificationController;
import com.m800.phoneverification.impl.controller.MOVerificationController;
import com.m800.phoneverification.impl.controller.MTVerificationController;
import com.m800.phoneverification.impl.controller.SMSVerificationController;
import com.m800.phoneverification.impl.controller.TwoMethodControllerBase;
import com.m800.phoneverification.impl.controller.M800ControllerCallback;
import com.m800.phoneverification.impl.controller.M800VerificationControllerBase;
import com.m800.phoneverification.impl.receiver.CallStateMonitor;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M800VerificationManagerImpl extends M800VerificationManager {

  private static String TAG = "MTMO " + M800VerificationManagerImpl.class.getSimpleName();
  /**
   * Set once by init. While false, startVerification returns NotInitialized and every later init
   * call does nothing.
   */
  private boolean initialized;
  /**
   * Filled by init and then, on the first start that reaches it, with SIM, network and device
   * values from the call receiver; every controller gets this same holder.
   */
  private M800DeviceHolder config;
  private String subscriberId = null;
  /**
   * Position in flowModes of the mode used when no explicit mode is given. It wraps to 0 at the
   * array length; with the defaults, successive picks are MT, MT, MO, MT. Each start that gets
   * past the in-progress check advances it, whatever mode that start used.
   */
  private int flowIndex = 0;

  /**
   * Used unless init receives a non-empty modes array.
   */
  private static final M800FlowMode[] defaultFlowModes = new M800FlowMode[]{
      M800FlowMode.MobileTerminated, M800FlowMode.MobileTerminated, M800FlowMode.MobileOriginated};
  private M800FlowMode[] flowModes = defaultFlowModes;
  /**
   * Milliseconds between an MT call ending and the controller being told, see onMTCallEnded.
   */
  private long callEndDelay = 2000;
  /**
   * Handed to controllers as the MO call delay through getMOCallDelay.
   */
  private long listenerDelay = 2000;
  /**
   * timeout for the outgoing call itself. If the call is still active after this time, it gets ended
   */
  private long moCallTimeout = 20000;
  /**
   * timeout for waiting the incoming call.
   */
  private long mtCallTimeout = 30000;
  /**
   * timeout for the whole MO/MT verification process.
   */
  private long verificationTimeout = 60000;
  /**
   * setRingerSilenced changes the ringer mode only while this is non-null.
   */
  AudioManager audioManager;
  /**
   * Ringer mode captured when silencing starts, put back when silencing is turned off.
   */
  private int savedRingerMode;
  /**
   * Each of these timers is replaced when it is started and set to null when it is stopped; the
   * verification timer exists only for MO/MT flows.
   */
  private Timer mtCallTimer;
  private Timer moCallTimer;
  private Timer verificationTimer;
  /**
   * Milliseconds finishVerification waits before deleting the verification call from the call log.
   */
  private long callLogDeleteDelay = 1000;
  /**
   * Non-null exactly while a verification runs; startVerification refuses to start another while
   * it is set, and resetState clears it.
   */
  private M800VerificationHolder currentVerification;
  private M800VerificationControllerBase controller;
  /**
   * Created on the first start that reaches it and kept for the life of this manager.
   */
  private CallStateMonitor callReceiver;
  /**
   * One callback object shared by the current controller; cleared by resetState so the next
   * verification gets a fresh one.
   */
  private M800ControllerCallback listener = null;


  public M800VerificationManagerImpl() {
    super();
    initialized = false;
    // Level 100 stays in force until initLogging finds the meta-data flag set.
    CommonLog.setLogLevel(100);
  }

  /**
   * Sets the log level from the app's com.m800.phoneverification.log meta-data flag.
   */
  public void initLogging(Context context) {
    try {
      // The flag is a boolean in the application's manifest meta-data. true selects log level 2;
      // false, missing, or no meta-data at all selects 100.
      ApplicationInfo ai = context.getPackageManager().
          getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      CommonLog.setLogLevel(ai.metaData != null
          && ai.metaData.getBoolean("com.m800.phoneverification.log", false)
          ? 2
          : 100);
    } catch (PackageManager.NameNotFoundException e) {
      // If the package cannot be found, the current log level is left as it was.
      e.printStackTrace();
    }

  }

  /**
   * Stores the configuration for later verifications; only the first call takes effect.
   */
  @Override
  public void init(String locale, String signature, String sessionId, String token, String[]baseUrls, String proxyUrl, M800FlowMode[] modes) {
    if (!initialized) {
      // Each argument goes into the holder field named here, exactly as passed. The four key and
      // secret getters are later handed to M800VerificationConfig.initialize.
      config = new M800DeviceHolder();
      config.setApplicationKey(locale);
      config.setDeveloperKey(signature);
      config.setAppSecret(sessionId);
      config.setDevSecret(token);
      config.setLanguage(proxyUrl);

      // A null or empty array keeps defaultFlowModes.
      if (modes != null && modes.length > 0) {
        flowModes = modes;
      }

      // URLs are appended to a static list shared by the process; they do not replace entries that
      // are already there.
      if (baseUrls != null) {
        for (String url : baseUrls) {
          M800VerificationConfig.baseUrls.add(url);
        }
      }
      initialized = true;
    }
  }

  @Override
  public String getSdkVersion(final Context context) {
    // Looks up the string resource by name in the host app's package. If it does not exist,
    // getIdentifier returns 0 and getString throws Resources.NotFoundException. Spaces become
    // hyphens, so "1.2 beta" is returned as "1.2-beta".
    int sdkVersionId = context.getResources().getIdentifier("sdk_version", "string",
        context.getPackageName());
    String version = context.getResources().getString(sdkVersionId);
    return version.replace(" ", "-");
  }

  @Override
  public String getSdkBuildTime(final Context context) {
    int buildTimeId = context.getResources().getIdentifier("sdk_build_time", "string",
        context.getPackageName());
    return context.getResources().getString(buildTimeId);
  }

  @Override
  public boolean abortVerification() {
    // Returns false when nothing is running. Otherwise it returns true, whether the controller or
    // this method reports the result.
    if (currentVerification == null || controller == null) {
      return false;
    }
    // If the controller reports false, this manager builds the failed record itself and finishes
    // with VerificationAbortedManually. If it reports true, no record is built here.
    if (!controller.abortVerifications()) {
      M800VerificationRecord record = createRecord();
      record.setError(M800VerificationError.VerificationAbortedManually);
      record.setSuccess(false);
      notifyVerificationFinished(record);
    }
    return true;
  }

  @Override
  public void setVerificationTimeout(long timeout) {
    // Read only when a timer is scheduled, so a timer already running keeps its old delay. The
    // value is in milliseconds, as Timer.schedule expects.
    verificationTimeout = timeout;
  }

  @Override
  public void setMOCallTimeout(long timeout) {
    moCallTimeout = timeout;
  }

  @Override
  public void setMTCallTimeout(long timeout) {
    mtCallTimeout = timeout;
  }

  @Override
  public M800CountryCode getCountryCode(String callingCode, Context context) {
    return CountryCodeLoader.findCountryCode(callingCode, context);
  }

  @Override
  public M800VerificationError startIVRVerification(Application application,
                                 String callingCode,
                                 String phoneNumber,
                                 String timestamp,
                                 M800VerificationProgressCallback callback) {

    // Arguments are passed by position: this method's callingCode, phoneNumber and timestamp fill
    // startVerification's countryCode, callingCode and phoneNumber parameters. The same holds for
    // startSMSVerification.
    return startVerification(M800FlowMode.IVR, application, callingCode, phoneNumber, timestamp, callback);
  }

  @Override
  public M800VerificationError startSMSVerification(Application application,
                                 String callingCode,
                                 String phoneNumber,
                                 String timestamp,
                                 M800VerificationProgressCallback callback) {
    return startVerification(M800FlowMode.SMS, application, callingCode, phoneNumber, timestamp, callback);
  }

  @Override
  public M800VerificationError verifyCode(String callingCode, String pin) {
    // Codes can be submitted only to a controller derived from TwoMethodControllerBase; a
    // call-based controller gets NoVerificationIsProcessing.
    if (controller == null || !(controller instanceof TwoMethodControllerBase)) {
      return M800VerificationError.NoVerificationIsProcessing;
    }

    // assert that the params are same between 2 calls
    if (currentVerification != null && currentVerification.requestId.equals(callingCode)) {

      // Without a token there is nothing to submit against, so the request is treated as not
      // running.
      if (currentVerification.authorizationToken == null) {
        CommonLog.errorTagged(TAG, "No authorizationToken");
        return M800VerificationError.NoVerificationIsProcessing;
      }

      // isAllowedToSubmitCode is set by startWaitingVerificationCode and onVerifyingWithCodeFailed. Clearing it here means a second
      // submission for the same request is rejected until a new code is requested.
      if (!currentVerification.isAllowedToSubmitCode) {
        return M800VerificationError.NoVerificationIsProcessing;
      }

      currentVerification.isAllowedToSubmitCode = false;
      currentVerification.isAllowedToResendCode = true;
      // The pin goes to the controller. A null return only means it was accepted for checking; the
      // outcome comes later through onVerificationFinished or onVerifyingWithCodeFailed.
      controller.submitVerificationCode(pin);
      return null;
    }

    // Reached when no verification is held or its requestId differs from the given value.
    return M800VerificationError.NoVerificationIsProcessing;
  }

  private M800VerificationError startVerification(M800FlowMode flowMode,
                                                  Application application,
                                                  String countryCode,
                                                  String callingCode,
                                                  String phoneNumber,
                                                  M800VerificationProgressCallback callback) {
    // The input checks come before any side effect, so a rejected call leaves no receiver,
    // controller or timer behind.
    if (!initialized) {
      return M800VerificationError.NotInitialized;
    }

    // A null phoneNumber skips the length check. "12345" passes, while "1234" or a 16-character
    // value returns PhoneNumberLengthInvalid.
    if (phoneNumber != null) {
      int length = phoneNumber.length();
      // Accept 5 to 15 characters
      if (length < 5 || length > 15) {
        return M800VerificationError.PhoneNumberLengthInvalid;
      }
    }

    if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(callingCode)) {
      return M800VerificationError.InvalidCountryCodeCallCode;
    }

    // callingCode must be digits only, so "852" passes and "+852" fails. countryCode must be
    // letters only, such as "HK".
    if (!callingCode.matches("\\d+") || !countryCode.matches("[a-zA-Z]+")) {
      return M800VerificationError.InvalidCountryCodeCallCode;
    }

    CommonLog.debug(TAG, "Call code & Country code format OK");

    if (flowIndex >= flowModes.length) {
      flowIndex = 0;
    }

    // An explicit mode always wins; the rotation through flowModes is used only for a null
    // argument.
    M800FlowMode mode = flowMode;
    if (mode == null) {
      mode = flowModes[flowIndex];
    }

    // Returns the error of the first missing permission needed by the resolved mode.
    M800VerificationError e = checkPermissions(application, mode);
    if (e != null) {
      return e;
    }

    // The static connection config is set up once per process, from the values init stored.
    if (!M800VerificationConfig.isInitialized()) {
      M800VerificationConfig.initialize(application,
          config.getApplicationKey(), config.getDeveloperKey(), config.getAppSecret(), config.getDevSecret());
    }

    // These device values are read once. Later starts reuse them without reading them again, and
    // they are set even if a check below then rejects this start.
    if (callReceiver == null) {
      callReceiver = createCallReceiver(application);

      subscriberId = callReceiver.getLine1Number();
      config.setSubscriberId(subscriberId);
      config.setHomeMnc(callReceiver.getSimMnc());
      config.setHomeMcc(callReceiver.getSimMcc());
      config.setCurrentMnc(callReceiver.getNetworkMnc());
      config.setCurrentMcc(callReceiver.getNetworkMcc());
      config.setDeviceId(callReceiver.getDeviceId());
      config.setSdkVersion(getSdkVersion(application));
      // Deleting call-log entries in finishVerification needs both read and write permission.
      boolean callLogEditable = false;
      if (M800PermissionHelper.isGranted(application, Permissions.ReadCallLog) &&
          M800PermissionHelper.isGranted(application, Permissions.WriteCallLog)) {
        callLogEditable = true;
      }
      config.setCallLogEditable(callLogEditable);
    }

    // See isNetworkAvailable; only an active Wi-Fi or mobile connection counts.
    if (!isNetworkAvailable(application)) {
      CommonLog.errorTagged(TAG, M800VerificationError.NoNetwork.getDescription());
      return M800VerificationError.NoNetwork;
    }

    if (flowMode == M800FlowMode.MobileOriginated || flowMode == M800FlowMode.MobileTerminated) {
      if (!callReceiver.hasAnySimInfo(application)) {
        CommonLog.errorTagged(TAG, M800VerificationError.NoSIMCard.getDescription());
        return M800VerificationError.NoSIMCard;
      }
      if (!callReceiver.hasNetworkOperator()) {
        CommonLog.errorTagged(TAG, M800VerificationError.NoMobileNetwork.getDescription());
        return M800VerificationError.NoMobileNetwork;
      }
    }

    // Only one verification at a time. This check comes after receiver setup, so a refused start
    // can still create the receiver.
    if (currentVerification != null) {
      CommonLog.errorTagged(TAG, M800VerificationError.VerificationInProgress.getDescription());
      return M800VerificationError.VerificationInProgress;
    }

    CommonLog.debug(TAG, flowIndex + " : " + mode.name());
    Long timestamp = new Date().getTime();
    // Advanced before the holder is built, so the holder receives the new index. The MO check
    // below runs after this, so a refused MO attempt still moves the rotation on.
    flowIndex++;

    // MO is refused with DualSIMCardIsNotAvailableForMO whenever isTelephonyReady returns true. At
    // this point currentVerification is still null, so nothing needs undoing.
    if (mode == M800FlowMode.MobileOriginated && callReceiver.isTelephonyReady(application)) {
      CommonLog.debug(TAG, M800VerificationError.DualSIMCardIsNotAvailableForMO.getDescription());
      return M800VerificationError.DualSIMCardIsNotAvailableForMO;
    }

    // The calling code is stored with a leading plus, so "852" becomes "+852"; verifyCode later
    // compares its callingCode argument with this holder's requestId.
    currentVerification = new M800VerificationHolder(mode, String.valueOf(timestamp),
        application.getPackageName(), countryCode, "+" + callingCode,
        phoneNumber, flowIndex, callback);
    // The controller starts before the overall timer. startVerificationTimer returns at once for
    // SMS and IVR, so those flows have no manager-level timeout.
    createController();
    startVerificationTimer();
    return null;
  }

  private void createController() {
    if (currentVerification == null) {
      return;
    }

    // Each controller gets the same holder, the same config and the single shared listener.
    switch (currentVerification.m800FlowMode) {
      case MobileOriginated:
        controller = new MOVerificationController(
            currentVerification,
            config,
            createListener()
        );
        break;
      case MobileTerminated:
        controller = new MTVerificationController(
            currentVerification,
            config,
            createListener()
        );
        break;
      case SMS:
        controller = new SMSVerificationController(
            currentVerification,
            config,
            createListener()
        );
        break;
      case IVR:
        controller = new IVRVerificationController(
            currentVerification, config, createListener()
        );
        break;
    }
    if (controller != null) {
      controller.start();
    } else {
      CommonLog.errorTagged(TAG, "Cannot create verification controller?!");
    }
  }

  private M800VerificationError checkPermissions(Context context, M800FlowMode flowMode) {
    // Checks run in a fixed order and stop at the first missing permission. Internet, network
    // state and phone state are needed by every mode; IVR needs nothing more.
    if (!M800PermissionHelper.isGranted(context, Permissions.Internet)) {
      return Permissions.Internet.error;
    }

    if (!M800PermissionHelper.isGranted(context, Permissions.AccessNetworkState)) {
      return Permissions.AccessNetworkState.error;
    }

    if (!M800PermissionHelper.isGranted(context, Permissions.ReadPhoneState)) {
      return Permissions.ReadPhoneState.error;
    }

    // Not allowed to receive SMS
    if (flowMode == M800FlowMode.SMS) {
      if (!M800PermissionHelper.isGranted(context, Permissions.ReceiveSMS)) {
        return Permissions.ReceiveSMS.error;
      }
    }
    // Not allowed to make call
    else if (flowMode == M800FlowMode.MobileOriginated || flowMode == M800FlowMode.MobileTerminated) {
      if (!M800PermissionHelper.isGranted(context, Permissions.CallPhone)) {
        return Permissions.CallPhone.error;
      }
    }

    return null;
  }

  private boolean isNetworkAvailable(Context context) {
    // A null active network, or any type other than Wi-Fi or mobile, reports no network.
    ConnectivityManager cm = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    if (info != null) {
      if (info.getType() == ConnectivityManager.TYPE_WIFI) {
        return true;
      } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
        return true;
      }
    }

    return false;
  }


  /**
   * Silencing saves the current ringer mode and sets silent; un-silencing restores the saved mode.
   * Both toggle the receiver's phone-state listening too, so silencing and call-state listening
   * switch on and off together.
   */
  private void setRingerSilenced(boolean silence) {
    if (audioManager != null) {
      if (silence) {
        savedRingerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
      } else {
        audioManager.setRingerMode(savedRingerMode);
      }
    }
    if (callReceiver != null) {
      callReceiver.setPhoneStateListening(silence);
    }
  }

  /**
   * Turns the receiver's SMS listening on or off; onSmsReceived and resetState both turn it off.
   */
  private void setReceiverEnabled(boolean enable) {
    if (callReceiver != null) {
      callReceiver.setSmsListening(enable);
    }
  }


  private void notifyVerificationFinished(M800VerificationRecord record) {
    CommonLog.debug(TAG, "onVerificationFinished");
    finishVerification(record);
  }

  private void finishVerification(M800VerificationRecord record) {
    if (currentVerification != null) {
      // For MO the dialled access number is removed from the call log; for MT, the caller's
      // number. SMS and IVR have no number, so nothing is deleted.
      if (config.isCallLogEditable()) {
        String callNumber = null;
        if (currentVerification.m800FlowMode == M800FlowMode.MobileOriginated) {
          callNumber = currentVerification.accessNumber;
        } else if (currentVerification.m800FlowMode == M800FlowMode.MobileTerminated) {
          callNumber = currentVerification.incomingNumber;
        }

        if (callNumber != null && !callNumber.isEmpty()) {
          final String phoneNumber = callNumber;
          // A one-shot Timer: the task cancels its own timer after deleting, which ends the
          // timer's background thread.
          final Timer timer = new Timer();
          TimerTask task = new TimerTask() {
            @Override
            public void run() {
              callReceiver.deleteCallLog(phoneNumber);
              timer.cancel();
            }
          };
          timer.schedule(task, callLogDeleteDelay);
        }
      } else {
        CommonLog.debug(TAG, "Will not delete call since !CallLogEditable");
      }

      // The user is notified only if the stored reference still yields a callback.
      M800VerificationProgressCallback callback = currentVerification.progressCallbackRef.get();
      if (callback != null) {
        callback.onVerificationFinished(
            record);
      }
    }

    // Runs even when no verification is held, so timers, ringer and receivers are always returned
    // to idle.
    resetState();
  }

  private void onIncomingCall(String number, long timestamp) {
    // Stored even when null; onMTCallEnded forwards the end only if a number was recorded.
    currentVerification.incomingNumber = number;
    // A call arrived, so the MT wait timeout is no longer needed.
    stopMTCallTimer();
    if (number != null) {
      CommonLog.debug(TAG, "onUserReceiveIncomingCall " + number);
      controller.onUserReceiveIncomingCall(number, timestamp);
    } else {
      CommonLog.errorTagged(TAG, "onUserReceiveIncomingCall but we cannot get the call number");
    }
  }

  public void onMTCallEnded(final long timestamp) {
    CommonLog.debug(TAG, "onMTCallEnded");
    // The ringer is restored at once, but the controller hears of the end only after callEndDelay.
    // With the default that is 2000 ms later, on a separate Timer thread.
    setRingerSilenced(false);
    if (currentVerification != null) {
      if (currentVerification.incomingNumber != null) {
        final Timer endTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
          @Override
          public void run() {
            // Checked again when the task runs, because the verification may have been reset
            // during the delay.
            if (controller != null) {
              controller.onMTCallEnded(timestamp);
            }
            endTimer.cancel();
          }
        };
        endTimer.schedule(timerTask, callEndDelay);
      }
    }
  }

  public void onMOCallEnded(long timestamp) {
    CommonLog.debug(TAG, "onMOCallEnded");
    // Stops the MO call timeout, then forwards the end with the dialled access number if one was
    // recorded.
    stopMOCallTimer();
    setRingerSilenced(false);
    if (currentVerification != null) {
      if (currentVerification.accessNumber != null) {
        controller.onMOCallEnded(
            currentVerification.accessNumber, timestamp);
      }
    }
  }

  private void onMakingOutgoingCall() {
    CommonLog.debug(TAG, "onMakingOutgoingCall");
    // The outgoing call's connection starts the moCallTimeout countdown, 20000 ms by default.
    startMOCallTimer();
  }

  private void onSmsReceived(String content) {
    // The receiver is turned off once an SMS containing a code arrives.
    if (currentVerification != null) {
      // Only a code found in the message turns SMS listening off and reaches the callback; a
      // message without one is ignored and listening stays on.
      String code = extractCode(content);
      if (code != null) {
        setReceiverEnabled(false);
      }
      M800VerificationProgressCallback callback = currentVerification.progressCallbackRef.get();
      if (callback != null) {
        if (code != null) {
          callback.onSmsReceived(code);
        }
      }
    }
  }

  private void startMOCallTimer() {
    try {
      moCallTimer = new Timer("EndOutgoingCallTimer");
      // The requestId is captured now, so a timer left from an earlier verification acts only if
      // the same request is still running.
      final String myPhoneNumber = currentVerification.requestId;
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          if (callReceiver.isInCall()) {
            if (currentVerification != null &&
                myPhoneNumber.equals(currentVerification.requestId)) {
              CommonLog.info(TAG, M800VerificationError.MOCallTimeout.getDescription());

              // If the call cannot be ended, an idle state is fed to the receiver, so its end
              // handling runs as if the call had ended.
              if (!callReceiver.endCall()) {
                CommonLog.error("Call cannot be killed, pretend to kill it");
                callReceiver.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
              }
            }
          }
        }
      };
      // An IllegalStateException from scheduling is caught and the MO timeout is then skipped.
      moCallTimer.schedule(task, moCallTimeout);
    } catch (IllegalStateException e) {

    }
  }

  private void stopMOCallTimer() {
    if (moCallTimer != null) {
      CommonLog.debug(TAG, "stopMOCallTimer");
      moCallTimer.cancel();
      // Set to null so that a repeated stop does nothing.
      moCallTimer = null;
    }
  }

  /**
   * After mtCallTimeout ms (30000 by default) with no incoming call, the controller may handle the
   * timeout itself. If it reports false, the manager finishes with MTCallTimeout.
   */
  private void startMTCallTimer() {
    try {
      mtCallTimer = new Timer("WaitIncomingCallTimer");
      final String myPhoneNumber = currentVerification.requestId;
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          // The phone-number match keeps a timer from an earlier verification from acting on a new
          // one with a different number. An incomingCallTimestamp above 0 also suppresses the timeout.
          M800VerificationHolder verification = currentVerification;
          // Copied into locals so that the check and the calls below use the same objects, even if
          // resetState clears the fields from another thread meanwhile.
          M800VerificationControllerBase currentController = controller;
          if (verification != null && currentController != null &&
              myPhoneNumber.equals(verification.requestId) &&
              verification.incomingCallTimestamp <= 0) {
            CommonLog.info(TAG, M800VerificationError.MTCallTimeout.getDescription());
            if (!currentController.abortVerificationsByTimeout(true)) {
              M800VerificationRecord record = createRecord();
              record.setError(M800VerificationError.MTCallTimeout);
              record.setSuccess(false);
              notifyVerificationFinished(record);
            }
          }
        }
      };
      mtCallTimer.schedule(task, mtCallTimeout);
    } catch (IllegalStateException e) {
      CommonLog.errorWithThrowable(TAG, "startMTCallTimer", e);
    }
  }

  private void stopMTCallTimer() {
    if (mtCallTimer != null) {
      CommonLog.debug(TAG, "stopMTCallTimer");
      mtCallTimer.cancel();
      mtCallTimer = null;
    }
  }

  /**
   * Caps the whole MO/MT process at verificationTimeout, 60000 ms by default. It calls
   * abortVerificationsByTimeout(false), where the MT wait timer passes true.
   */
  private void startVerificationTimer() {
    if (currentVerification.m800FlowMode == M800FlowMode.SMS ||
        currentVerification.m800FlowMode == M800FlowMode.IVR) {
      return;
    }

    try {
      verificationTimer = new Timer("Verification Timer");
      final String myPhoneNumber = currentVerification.requestId;
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          M800VerificationHolder verification = currentVerification;
          M800VerificationControllerBase currentController = controller;
          if (verification != null && currentController != null &&
              myPhoneNumber.equals(verification.requestId)) {
            CommonLog.info(TAG, M800VerificationError.VerificationTimeout.getDescription());

            if (!currentController.abortVerificationsByTimeout(false)) {
              M800VerificationRecord record = createRecord();
              record.setError(M800VerificationError.VerificationTimeout);
              record.setSuccess(false);
              notifyVerificationFinished(record);
            }
          }
        }
      };
      verificationTimer.schedule(task, verificationTimeout);
    } catch (IllegalStateException e) {
      CommonLog.errorWithThrowable(TAG, "startVerificationTimer", e);
    }
  }

  /**
   * With no verification held it returns an empty record; the end time is always the moment of
   * creation.
   */
  private M800VerificationRecord createRecord() {
    M800VerificationRecord record = new M800VerificationRecord();
    if (currentVerification != null) {
      record.setRequestId(currentVerification.requestId);
      record.setStartTime(currentVerification.startTime);
      record.setEndTime(System.currentTimeMillis());
      record.setM800FlowMode(currentVerification.m800FlowMode);
    }
    return record;
  }

  private CallStateMonitor createCallReceiver(Application application) {
    // Monitor events map as follows: ringing to onIncomingCall, a missed call to the MT end, an
    // ended call to the MO end, a connected call to the MO timeout start, and an incoming SMS to
    // code extraction.
    return new CallStateMonitor(application) {
      @Override
      public void onCallRinging(String phoneNumber, long systemTime) {
        onIncomingCall(phoneNumber, systemTime);
      }

      @Override
      public void onMissedCall(String phoneNumber, long systemTime) {
        onMTCallEnded(systemTime);
      }

      @Override
      public void onCallEnded(String phoneNumber, long systemTime) {
        onMOCallEnded(systemTime);
      }

      @Override
      public void onCallConnected(String phoneNumber, long systemTime) {
        onMakingOutgoingCall();
      }

      @Override
      protected void onIncomingSms(String content) {
        M800VerificationManagerImpl.this.onSmsReceived(content);
      }
    };
  }

  private void resetState() {
    // Timers are cancelled before the state they check is cleared. Clearing currentVerification is
    // what lets the next startVerification proceed.
    stopMTCallTimer();
    stopMOCallTimer();
    if (verificationTimer != null) {
      verificationTimer.cancel();
      verificationTimer = null;
    }

    listener = null;
    controller = null;
    currentVerification = null;
    setRingerSilenced(false);
    setReceiverEnabled(false);
  }

  private String extractCode(String content) {
    // Builds a pattern of exactly codeLength digits and returns the first match, or null. With
    // codeLength 4, "code 1234 ok" gives "1234", and "123456" gives "1234" because the pattern
    // does not check digit boundaries.
    String regex = String.format("\\d{%d}", currentVerification.codeLength);
    Pattern p = Pattern.compile(regex);
    Matcher m = p.matcher(content);
    while (m.find()) {
      return m.group(0);
    }
    return null;
  }

  private M800ControllerCallback createListener() {
    // Built once and reused until resetState clears it.
    if (listener == null) {
      listener = new M800ControllerCallback() {
        @Override
        public void onVerificationFinished(M800VerificationRecord record) {
          notifyVerificationFinished(record);
        }

        @Override
        public void onMTFlowStarted() {
          // Starts the wait for the incoming call, then silences the ringer and switches on
          // call-state listening.
          startMTCallTimer();
          setRingerSilenced(true);
        }

        @Override
        public boolean isRoaming() {
          // Reports not roaming when no receiver exists yet.
          return callReceiver != null ? callReceiver.isNetworkRoaming() : false;
        }

        @Override
        public void setCallStateListenerEnable(boolean silence) {
          setRingerSilenced(silence);
        }

        @Override
        public long getMOCallDelay() {
          return listenerDelay;
        }

        @Override
        public void startWaitingVerificationCode(int attempt) {
          // Opens code submission for verifyCode. The attempt value becomes codeLength, which
          // extractCode uses to find the code and onProgress passes to the app.
          currentVerification.isAllowedToSubmitCode = true;
          currentVerification.codeLength = attempt;
          M800VerificationProgressCallback callback = currentVerification.progressCallbackRef.get();
          if (callback != null) {
            callback.onProgress(currentVerification.m800FlowMode, currentVerification.requestId, attempt);
          }
        }

        @Override
        public void onVerifyingWithCodeFailed() {
          // After a rejected code, both submitting and resending are allowed again, and the app
          // gets codeLength through onError.
          currentVerification.isAllowedToSubmitCode = true;
          currentVerification.isAllowedToResendCode = true;
          M800VerificationProgressCallback callback = currentVerification.progressCallbackRef.get();
          if (callback != null) {
            callback.onError(currentVerification.requestId, currentVerification.codeLength);
          }
        }

        @Override
        public void setSMSListenerEnable(boolean enable) {
          // Lets the controller switch SMS listening on or off.
          setReceiverEnabled(enable);
        }
      };
    }
    return listener;
  }

}
