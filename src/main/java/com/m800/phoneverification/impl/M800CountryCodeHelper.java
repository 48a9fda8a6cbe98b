/*
 * Looks up country entries in a list that Gson parses from a bundled JSON asset and that is cached
 * in a static list. getDefaultCountryList loads the list through setCountryList whenever it is
 * still empty. setCountryList reads the asset bytes via loadJSONFromAsset and falls back to a
 * second asset when the first is missing or empty. The two lookups scan the list in order and
 * return the first entry that matches an uppercase ISO code or a calling code, or null if none
 * does. getDefaultCountryCode passes the network country ISO from TelephonyManager into the ISO
 * lookup.
 */
package com.m800.phoneverification.impl;

import android.content.Context;
import android.util.Log;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.m800.phoneverification.api.M800CountryCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for Country Code.
 */
public class M800CountryCodeHelper {

    private static final String DEBUG_TAG = M800CountryCodeHelper.class.getSimpleName();

    /**
     * Filled in place and returned directly by getDefaultCountryList, so every caller receives
     * this same list object rather than a copy.
     */
    private final static List<M800CountryCode> mCountryList = new ArrayList<M800CountryCode>();

    /**
     * Get Default Country
     */
    public static @Nullable
    M800CountryCode getDefaultCountryCode(@Nonnull Context context) {
        Log.d(DEBUG_TAG, "Try to get DefaultCountryCode ");
        M800CountryCode defaultCountry = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            Log.e(DEBUG_TAG, "Cannot get TelephonyManager");
        } else {
            String country = telephonyManager.getNetworkCountryIso();
            Log.d(DEBUG_TAG, "deviceCountryIso" + country);
            // A null or empty ISO skips the lookup, so the method returns null without loading or
            // scanning the list.
            if (country != null && country.length() > 0) {
                // The list codes are compared with equals, so the ISO is uppercased first, for
                // example "hk" becomes "HK". Locale.US keeps the case mapping independent of the
                // device locale.
                defaultCountry = getCountryByCountryCode(country.toUpperCase(Locale.US), context);
            }
        }
        return defaultCountry;
    }

    /**
     * Find a country by its two-letter country code.
     */
    public static M800CountryCode getCountryByCountryCode(@Nonnull String countryCode, @Nonnull Context context) {
        Iterator<M800CountryCode> iterator = getDefaultCountryList(context).iterator();
        while (iterator.hasNext()) {
            M800CountryCode country = iterator.next();
            // The first match in list order wins, so the sort applied during loading decides which
            // entry is returned when codes repeat.
            if (country.getCountyCode().equals(countryCode)) {
                return country;
            }
        }
        return null;
    }

    /**
     * Find a country by its calling code.
     */
    public static M800CountryCode getCountryByCountryCode(int callCode, @Nonnull Context context) {
        Iterator<M800CountryCode> iterator = getDefaultCountryList(context).iterator();
        while (iterator.hasNext()) {
            M800CountryCode country = iterator.next();
            if (country.getCallCode() == callCode) {
                return country;
            }
        }
        return null;
    }

    /**
     * List of all countries
     */
    public static List<M800CountryCode> getDefaultCountryList(@Nonnull Context context) {
        // An empty list doubles as the not-loaded marker, so if both assets fail the load is
        // attempted again on the next call.
        if (mCountryList.size() == 0) {
            setCountryList(context);
        }
        return mCountryList;
    }

    /**
     * Loads the country list from the bundled assets.
     */
    private static void setCountryList(@Nonnull Context context) {
        M800CountryCode[] countryArray = null;
        Gson gson = new Gson();

        String countryJson = loadJSONFromAsset(context, "countries_en.json");

        // In case the file cannot be read or is empty, read from the default file.
        if (countryJson == null || countryJson.isEmpty()) {
            countryJson = loadJSONFromAsset(context, "verification_countries_en.json");
        }

        if (countryJson != null && !countryJson.isEmpty()) {
            countryArray = gson.fromJson(countryJson, M800CountryCode[].class);
        }

        // The cached list is replaced only when parsing produced at least one entry, so a failed
        // reload keeps whatever entries were already there.
        if (countryArray != null && countryArray.length > 0) {
            mCountryList.clear();
            for (M800CountryCode country : countryArray) {
                mCountryList.add(country);
            }
        }

        // The sort relies on the natural ordering of M800CountryCode and runs even when nothing
        // was loaded.
        Collections.sort(mCountryList);
    }

    private static String loadJSONFromAsset(@Nonnull Context context, @Nonnull String json) {
        String jsonStr = null;
        try {
            InputStream is = context.getAssets().open(json);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the asset in 4096-byte chunks until read returns -1. The whole buffer is then
            // decoded as UTF-8 at once, so multi-byte characters split across chunks stay intact.
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            is.close();
            jsonStr = new String(out.toByteArray(), "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return jsonStr;
    }
}
