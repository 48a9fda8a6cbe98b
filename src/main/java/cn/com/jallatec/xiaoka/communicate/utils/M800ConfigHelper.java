/*
 * Builds the M800 SDK configuration from app settings: each value is read from the default
 * SharedPreferences under a key taken from a string resource, falling back to a matching default
 * resource. applyConfiguration fills the identifier, keys, version, carrier, capabilities and
 * expiration, then signs capabilities and expiration with the application secret through
 * computeSignature. getPreferenceValue reads one such setting by its key resource, using the same
 * key-to-default pairs.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.IM800Utils;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800SDKConfiguration;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class M800ConfigHelper {

    /**
     * Passing null gets a fresh configuration from the SDK; otherwise the given object is filled
     * in and that same instance returned.
     */
    public static M800SDKConfiguration applyConfiguration(M800SDKConfiguration config, Context context) {

        if (config == null) {
            config = M800SDK.newConfiguration();
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Stores the application context rather than the caller's, so the configuration holds no
        // reference to an activity or other short-lived context.
        config.setAppliationContext(context.getApplicationContext());

        config.setApplicationIdentifier(sharedPreferences.getString(context
                .getResources().getString(R.string.M800ApplicationIdentifier), context
                .getResources().getString(R.string.M800DefaultApplicationIdentifier)));

        config.setApplicationKey(sharedPreferences.getString(context
                        .getResources().getString(R.string.M800ApplicationKey),
                context.getResources().getString(R.string.M800DefaultApplicationKey)));

        config.setApplicationVersion(sharedPreferences.getString(context
                        .getResources().getString(R.string.M800ApplicationVersion),
                context.getResources().getString(R.string.M800DefaultApplicationVersion)));

        config.setDeveloperKey(sharedPreferences.getString(context
                        .getResources().getString(R.string.M800DeveloperKey),
                context.getResources().getString(R.string.M800DefaultDeveloperKey)));

        String carrier = sharedPreferences.getString(context
                        .getResources().getString(R.string.M800Carrier),
                context.getResources().getString(R.string.M800DefaultCarrier));
        config.setCarrier(carrier);

        String capabilities = sharedPreferences.getString(context
                        .getResources().getString(R.string.M800Capabilities),
                context.getResources().getString(R.string.M800DefaultCapabilities));
        config.setCapabilities(capabilities);

        String experiation = sharedPreferences.getString(context
                        .getResources().getString(R.string.M800Experation),
                context.getResources().getString(R.string.M800DefaultExperation));
        config.setExpiration(experiation);

        // The secret is used only to sign and is never set on the configuration itself.
        String applicationSecret = sharedPreferences.getString(context
                        .getResources().getString(R.string.M800ApplicationSecret),
                context.getResources().getString(R.string.M800DefaultApplicationSecret));
        // Must run after setCapabilities and setExpiration because it reads both back from the
        // configuration; a failed signature sets the empty string computeSignature falls back to.
        String signature = computeSignature(applicationSecret, config.getCapabilities(),
                config.getExpiration());
        config.setCapabilitiesSignature(signature);

        return config;
    }

    public static String getPreferenceValue(Context context, int resId) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Stays -1 for any resId not listed below; resolving -1 as a resource then throws
        // Resources.NotFoundException instead of yielding a default.
        int defResId = -1;

        switch (resId) {
            case R.string.M800ApplicationIdentifier:
                defResId = R.string.M800DefaultApplicationIdentifier;
                break;

            case R.string.M800ApplicationKey:
                defResId = R.string.M800DefaultApplicationKey;
                break;

            case R.string.M800ApplicationSecret:
                defResId = R.string.M800DefaultApplicationSecret;
                break;

            case R.string.M800ApplicationVersion:
                defResId = R.string.M800DefaultApplicationVersion;
                break;

            case R.string.M800Capabilities:
                defResId = R.string.M800DefaultCapabilities;
                break;

            case R.string.M800Carrier:
                defResId = R.string.M800DefaultCarrier;
                break;

            case R.string.M800DeveloperKey:
                defResId = R.string.M800DefaultDeveloperKey;
                break;

            // The developer secret can be read here although applyConfiguration never reads it.
            case R.string.M800DeveloperSecret:
                defResId = R.string.M800DefaultDeveloperSecret;
                break;

            case R.string.M800Experation:
                defResId = R.string.M800DefaultExperation;
                break;
        }

        // Both the key and the default string are resolved on every call, even when the preference
        // is already set.
        return sharedPreferences.getString(
                context.getResources().getString(resId),
                context.getResources().getString(defResId));
    }

    /**
     * The SDK call takes capabilities, expiration, then the secret, an order different from this
     * method's parameters. Either checked exception is logged and the initial empty string is
     * returned, so failure shows only as an empty result.
     */
    public static String computeSignature(String applicationSecret, String capabilities,
                                          String expirationDate) {
        String signature = "";

        try {

            signature =
                    IM800Utils.Security.createSignature(capabilities, expirationDate, applicationSecret);

        } catch (InvalidKeyException e) {

            LogUtils.logException(e);

        } catch (NoSuchAlgorithmException e) {

            LogUtils.logException(e);
        }

        return signature;
    }

}
