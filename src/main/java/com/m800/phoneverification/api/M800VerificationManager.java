package com.m800.phoneverification.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.m800.phoneverification.impl.M800VerificationManagerImpl;

/**
 * Verification APIs, this class is used for phone verification.
 */
public abstract class M800VerificationManager {

  /**
   * One shared instance, created on first use by either getInstance overload and never replaced
   * after that.
   */
  private static M800VerificationManager sInstance;

  /**
   * Only the call that creates the instance logs the version and build time and runs initLogging.
   * Later calls return the existing instance and ignore the context.
   */
  public static M800VerificationManager getInstance(Context context) {
    if (sInstance == null) {
      M800VerificationManagerImpl manager = new M800VerificationManagerImpl();

      //Print version
      String version = manager.getSdkVersion(context);
      String buildTime = manager.getSdkBuildTime(context);

      Log.i("M800VerificationManager",
          "Version: " + version + "\n"
              + "Build Time: " + buildTime);

      manager.initLogging(context);
      sInstance = manager;
    }

    return sInstance;
  }

  /**
   * Creates the instance without a context. If this runs first, the version log and initLogging
   * are skipped, and a later getInstance(Context) will not run them either.
   */
  public static M800VerificationManager getInstance() {
    if (sInstance == null) {
      sInstance = new M800VerificationManagerImpl();
    }

    return sInstance;
  }

  /**
   * configure verification
   *
   * @param token
   * @param deviceId
   * @param phoneNumber
   * @param countryCode
   * @param sender
   * @param verificationCode
   * @param flowModes
   */
  public void init(String token, String deviceId, String phoneNumber, String countryCode,
                 String[] sender, String verificationCode, M800FlowMode[] flowModes) {

  }

  /**
   * Get SDK version
   * @param context android application context
   * @return sdk version
   */
  public String getSdkVersion(Context context) {
    // The base version returns null. The object getInstance hands out is always an
    // M800VerificationManagerImpl.
    return null;
  }

  /**
   * Get SDK build time
   * @param context android application context
   * @return sdk build time
   */
  public String getSdkBuildTime(Context context) {
    return null;
  }

  /**
   * Checks whether the verification manager has been configured.
   *
   * @return true if configuration is valid
   */
  public boolean isInitialized() {
    // The base version always reports true, even when configure was never called.
    return true;
  }

  /**
   * API used to notify verification manager that incoming phone call has started.
   *
   * @param startTime
   */
  public void onMTCallStarted(long startTime) {

  }

  /**
   * API used to notify verification manager that incoming phone call has ended.
   *
   * @param endTime time when phone call ended
   */
  public void onMTCallEnded(long endTime) {

  }

  /**
   * API used to notify verification manager that OUTGOING phone call has ended.
   *
   * @param endTime time when phone call ended
   */
  public void onMOCallEnded(long endTime) {

  }

  /**
   * Finds the country code data for the given ISO country code.
   * @param countryIso
   * @param context
   * @return M800CountryCode for the specified country
   */
  public M800CountryCode getCountryCode(String countryIso, Context context) {
    return null;
  }

  /**
   * Starts a new verification process
   *
   * @param context
   * @param countryCode
   * @param phoneNumber
   * @param message
   * @param callback
   * @return null if verification sequence started successfully,
   * M800VerificationError in case of configuration error
   */
  public M800VerificationError startSMSVerification(Application context,
                                                 String countryCode,
                                                 String phoneNumber,
                                                 String message,
                                                 M800VerificationProgressCallback callback) {
    // A null return means the sequence started. A non-null value is the error, so check for that
    // rather than for a success flag.
    return null;
  }

  /**
   * Starts a new verification process
   *
   * @param context
   * @param countryCode
   * @param phoneNumber
   * @param message
   * @param callback
   * @return null if retry verification sequence started successfully,
   * M800VerificationError in case of configuration error
   */
  public M800VerificationError startIVRVerification(Application context,
                                                      String countryCode,
                                                      String phoneNumber,
                                                      String message,
                                                      M800VerificationProgressCallback callback) {
    return null;
  }


  /**
   * Resume a verification process
   *
   * @param verificationCode
   * @return null if verification sequence successfully resumes,
   * M800VerificationError in case of error
   */
  public M800VerificationError verifyCode(String message, String verificationCode) {
    return null;
  }

  public abstract boolean abortVerification();

  public abstract void setVerificationTimeout(long timeout);

  public abstract void setMOCallTimeout(long timeout);

  public abstract void setMTCallTimeout(long timeout);

}
