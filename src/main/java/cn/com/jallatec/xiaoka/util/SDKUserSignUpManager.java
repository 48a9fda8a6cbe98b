package cn.com.jallatec.xiaoka.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;

import cn.com.jallatec.xiaoka.base.BaseApplication;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SDKUserSignUpManager {
    private final static String DEBUG_TAG = SDKUserSignUpManager.class.getSimpleName();

    private static final String KEY_LAST_INPUT_NUMBER = "lastinputnumber";
    private static final String KEY_USERNAME_SUBMITTED = "usernamesubmitted";
    private static final String KEY_LAST_USERNAME = "lastusername";
    private static final String KEY_IMSI = "imsi";

    private static boolean mIsVerified = false;
    private static boolean mIsUsernameSubmitted = false;
    private static int mCurrentAttempt = 0;
    private static SDKUserSignUpManager sInstance = null;

    private IM800Management.M800ManagementCallback mSignUpCallback;
    private SharedPreferences mSharedPreferences;
    private Set<WeakReference<SignUpProgressCallback>> mProgressCallbackSet;



    /**
     * Created on the first call; every caller shares this instance and its delegate set.
     */
    public static SDKUserSignUpManager getInstance() {
        if (sInstance == null) {
            sInstance = new SDKUserSignUpManager();
        }
        return sInstance;
    }

    private SDKUserSignUpManager() {
        mProgressCallbackSet = new HashSet<>();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
    }

    /**
     * Reads the default shared preferences of the given context, and returns "" if nothing is
     * saved.
     */
    public static String getIMSI(Context context) {
        String imsi = "";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        imsi = settings.getString(KEY_IMSI, "");
        return imsi;
    }

    public static void saveIMSI(Context context, String imsi) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putString(KEY_IMSI, imsi).apply();
    }

    /**
     * Save the last valid phone number input
     * @param lastInputNumber Last valid input phone number
     */
    public void saveLastInputNumber(@Nullable String lastInputNumber) {
        // Null or empty numbers are ignored, keeping the previous value.
        if (mSharedPreferences != null && lastInputNumber != null && !lastInputNumber.isEmpty()) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(KEY_LAST_INPUT_NUMBER, lastInputNumber);
            editor.apply();
        }
    }

    public void clearLastInputNumber() {
        if (mSharedPreferences != null) {
            // Stores "" rather than removing the key, so getLastInputNumber then returns ""
            // instead of null.
            mSharedPreferences.edit().putString(KEY_LAST_INPUT_NUMBER, "").apply();
        }
    }

    /**
     * Get the last valid phone number input
     * @return Last valid input phone number, or null if none saved
     */
    public String getLastInputNumber() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(KEY_LAST_INPUT_NUMBER, null);
        }
        return null;
    }

    /**
     * Save the last valid username input
     * @param lastInputUsername Last valid input username
     */
    public void saveLastUsername(@Nullable String lastInputUsername) {
        // Null or empty usernames are ignored, keeping the previous value.
        if (mSharedPreferences != null && !TextUtils.isEmpty(lastInputUsername)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(KEY_LAST_USERNAME, lastInputUsername);
            editor.apply();
        }
    }

    /**
     * Get the last valid username input
     * @return Last valid input username, empty if none saved, or null if no preferences are available
     */
    public String getLastUsername() {
        String lastUsername = null;
        if (mSharedPreferences != null) {
            lastUsername = mSharedPreferences.getString(KEY_LAST_USERNAME, "");
        }

        // An empty name is logged as "null" even though "" is returned.
        Log.d(DEBUG_TAG, "Last verification username: " + (TextUtils.isEmpty(lastUsername) ? "null" : lastUsername));
        return lastUsername;
    }

    /**
     * Save state that user has submitted username successfully at least once
     * @param isSubmitted True if submitted successfully at least once, false otherwise
     */
    public void saveIsUsernameSubmitted(boolean isSubmitted) {
        if (isSubmitted) {
            mIsUsernameSubmitted = true;
        }
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(KEY_USERNAME_SUBMITTED, isSubmitted);
            editor.apply();
        }
    }

    /**
     * Check if user has submitted username successfully at least once before
     * @return True if username has been successfully submitted at least once, false otherwise
     */
    public boolean getIsUsernameSubmitted() {
        boolean usernameSubmitted = false;
        if (mSharedPreferences != null) {
            usernameSubmitted = mSharedPreferences.getBoolean(KEY_USERNAME_SUBMITTED, false);
        }
        return usernameSubmitted;
    }

    /**
     * Check if user has successfully submitted username during the current app lifecycle
     * @return True if username has been successfully submitted once during current app lifecycle
     */
    public boolean isUsernameSubmitted() {
        // Static, so it lasts only for the process lifetime and is not written to preferences,
        // unlike getIsUsernameSubmitted.
        return mIsUsernameSubmitted;
    }

    /**
     * Add a callback to track sign up progress
     * @param progressDelegate Callback to track sign up progress
     */
    public void addProgressDelegate(SignUpProgressCallback progressDelegate) {
        // Held weakly so a delegate is not kept alive by this set. Entries are never removed, and
        // WeakReference compares by identity, so adding the same delegate twice notifies it twice.
        mProgressCallbackSet.add(new WeakReference<SignUpProgressCallback>(progressDelegate));
    }

    public void showSignUpForm(final Application contextActivity, final boolean showAdvancedForm) {
        return;
    }

    /**
     * Check if network is connected
     * @param context The context to check network state from
     * @return True if there is network connectivity, false otherwise
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = connManager.getActiveNetworkInfo();
        // Only Wi-Fi and mobile count as connected; other network types return false.
        return (actNetInfo != null) && (actNetInfo.getType() == ConnectivityManager.TYPE_WIFI
                || actNetInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Signs up the user with the provided information
     * @param sourceNetworkId The source network id to sign up with
     * @param displayName The display name of the user
     */
    public void signUp(String sourceNetworkId, String displayName) {
        // The language is always English, whatever the device locale.
        final IM800Management.M800Language language = IM800Management.M800Language.M800LanguageEnglish;
        Log.d(DEBUG_TAG, "signUpAfterVerified sourceNetworkId = " + sourceNetworkId);
        Log.d(DEBUG_TAG, "signUpAfterVerified displayName = " + displayName);
        Log.d(DEBUG_TAG, "signUpAfterVerified language = " + language.name());

        // Reuses a pending callback; a new one is made only after complete or abortSignUp has
        // cleared it.
        if (mSignUpCallback == null) {
            mSignUpCallback = getSignUpCallback();
        }

        M800SDK.getInstance().getManagement().signup(sourceNetworkId, displayName, language, mSignUpCallback);
    }

    protected void connectAfterSignUp() {
        Log.d(DEBUG_TAG, "connectAfterSignUp");
        M800SDK.getInstance().getManagement().connect();
    }

    public void abortSignUp() {
        // Only drops the stored reference. A callback already passed to the SDK still runs
        // complete and notifies delegates.
        mSignUpCallback = null;
    }

    public IM800Management.M800ManagementCallback getSignUpCallback() {
        IM800Management.M800ManagementCallback callback = new IM800Management.M800ManagementCallback() {
            /**
             * Callback for M800SDK Signup API
             * @param success Indicate if Signup request is successful
             * @param error Any error info related to Signup request
             * @param info Additional information on Signup request
             */
            @Override
            public void complete(boolean success, M800Error error, Bundle info) {
                Log.d(DEBUG_TAG, "M800SDK signup complete, isSuccess = " + success);
                if (success) {
                    // Connect is requested before delegates hear of the success.
                    connectAfterSignUp();

                    // Loop and notify only existing callback
                    for (WeakReference<SignUpProgressCallback> progressDelegateRef : mProgressCallbackSet) {
                        SignUpProgressCallback progressDelegate = progressDelegateRef.get();
                        if (progressDelegate != null) {
                            progressDelegate.onSignUpSuccess();
                        }
                    }
                } else {
                    // Loop and notify only existing callback
                    for (WeakReference<SignUpProgressCallback> progressDelegateRef : mProgressCallbackSet) {
                        SignUpProgressCallback progressDelegate = progressDelegateRef.get();
                        if (progressDelegate != null) {
                            progressDelegate.onSignUpFailed(error.getMessage());
                        }
                    }
                }
                // Cleared after every outcome, so the next signUp builds a fresh callback.
                mSignUpCallback = null;
            }
        };

        return callback;
    }

    /**
     * Returns the modification time of classes.dex inside the installed APK, formatted as
     * yyyy/MM/dd in the device locale. Returns "" if the APK or that entry can't be read.
     */
    public String getBuildTime(Context context) {
        String time = "";
        Locale deviceLocale = context.getResources().getConfiguration().locale;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long dexTime = ze.getTime();
            time = new SimpleDateFormat("yyyy/MM/dd", deviceLocale).format(new java.util.Date(dexTime));
            zf.close();
        } catch(Exception e) {
            Log.e(DEBUG_TAG, "getBuildTime", e);
        }

        return time;
    }
}
