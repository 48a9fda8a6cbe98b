/*
 * Holds the static settings that the verification requests share: keys, device details, the server
 * base URL and the endpoint paths. initialize fills every field below except sdkVersion and must
 * run before requests are built; until then those fields stay null. HttpRequestTask reads
 * applicationKey for the Authorization header and secretKey for signing.
 */
package com.m800.phoneverification.impl.connect;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

public class M800VerificationConfig {

    protected static String invokePath;
    protected static String resultPath;
    protected static String invokeLegacyPath;
    protected static String notifyPath;
    protected static String notify2Path;
    protected static String notifyOutPath;
    protected static String accessNumberPath;
    protected static String flowResultPath;
    protected static String invokeV2Path;
    protected static String confirmPath;
    protected static String invokeV3Path;
    protected static String confirmV2Path;

    /**
     * The device's API level as text, fixed when the class loads.
     */
    protected static final String sdkVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
    /**
     * Set by initialize and never reset.
     */
    private static boolean initialized = false;

    /**
     * Application key, sent as the key of the Authorization header.
     */
    protected static String applicationKey = null;
    /**
     * Developer key.
     */
    protected static String developerKey = null;
    /**
     * Secret key used to sign the requests.
     */
    protected static String secretKey = null;

    /**
     * Hardware identifier of the device.
     */
    protected static String hardwareIdentifier = null;

    /**
     * Device name.
     */
    protected static String deviceName = null;

    private static String serviceIp = null;
    private static String ivsServerScheme = null;
    /**
     * Keeps insertion order and drops duplicates, so calling initialize again with the same
     * resources leaves a single entry.
     */
    public static Set<String> baseUrls = new LinkedHashSet<String>();

    /**
     * Starts as a format pattern and is overwritten with its result. On a second initialize the
     * stored value has no %s left, so String.format returns it unchanged and the first scheme and
     * host stay.
     */
    protected static String baseUrl = "%s://%s";
    protected static enum INVOKE_PARAMS {
        requestId,
        countryCode,
        phoneNumber,
        method,
        flowType,
        mobileOSType,
        mobileOSVersion,
        timestamp,
        deviceId,
        callerIdentity,
        incomingTimestamp,
        callAction,
        applicationKey,
        developerKey,
        verificationSdkVersion,
        roaming,
        homeMnc,
        homeMcc,
        currentMnc,
        currentMcc,
        cellularSubscriberId,
        authorizationToken,
        code,
        language,
        bundleIdentifier,
        hardwareIdentifier
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Stores the keys used to sign the requests and sets up the base URL
     * from the application's string resources.
     *
     * @param context The Android Context.
     * @param applicationKey The application key.
     * @param developerKey The developer key.
     * @param secretKey The secret key used to sign the requests.
     * @param hardwareIdentifier The hardware identifier of the device.
     */
    public static void initialize(Context context, String applicationKey, String developerKey, String secretKey, String hardwareIdentifier) {
        initialized = true;

        // Resources are looked up by name in the app's own package, so the host app must define
        // the string resources m800_sdk_service_ip and m800_sdk_ivs_server_scheme. getIdentifier
        // returns 0 for a missing name, and getString then throws Resources.NotFoundException.
        int serviceIpID = context.getResources().getIdentifier("m800_sdk_service_ip", "string", getPackageName(context));
        serviceIp = context.getResources().getString(serviceIpID);

        int ivsServerSchemeID = context.getResources().getIdentifier("m800_sdk_ivs_server_scheme", "string", getPackageName(context));
        ivsServerScheme = context.getResources().getString(ivsServerSchemeID);

        baseUrl = String.format(baseUrl, ivsServerScheme, serviceIp);
        baseUrls.add(baseUrl);

        M800VerificationConfig.applicationKey = applicationKey;
        M800VerificationConfig.developerKey = developerKey;
        M800VerificationConfig.secretKey = secretKey;
        M800VerificationConfig.hardwareIdentifier = hardwareIdentifier;
        M800VerificationConfig.deviceName = getDeviceName();
        // The core paths carry a version prefix and the others are bare; the three invoke variants
        // all equal /invoke and both confirm variants equal /confirm.
        invokePath = String.format("/v1.0/verification-core/%s", "invoke");
        resultPath = String.format("/v1.0/verification-core/%s", "result");

        invokeLegacyPath = String.format("/%s", "invoke");
        notifyPath = String.format("/%s", "notify");
        notify2Path = String.format("/%s", "notify2");
        notifyOutPath = String.format("/%s", "notifyOut");
        accessNumberPath = String.format("/%s", "access-number");
        flowResultPath = String.format("/%s", "flow-result");
        invokeV2Path = String.format("/%s", "invoke");
        confirmPath = String.format("/%s", "confirm");
        invokeV3Path = String.format("/%s", "invoke");
        confirmV2Path = String.format("/%s", "confirm");
    }
    
    private static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * startsWith is case sensitive. With maker Foo, model Foo 5 gives Foo 5, model Bar 2 gives Foo
     * Bar 2, and model foo 5 gives Foo foo 5.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
}
