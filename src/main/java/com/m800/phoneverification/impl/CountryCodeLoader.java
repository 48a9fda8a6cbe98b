/*
 * Loads the country list from a JSON asset on first use, caches it in a shared static list sorted
 * by name, and looks entries up by country code. findCountryCode goes through getCountryCodes,
 * which loads the list only while the cache is empty.
 */
package com.m800.phoneverification.impl;

import android.content.Context;

import com.google.gson.Gson;
import com.m800.phoneverification.api.M800CountryCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountryCodeLoader {

  private static final String TAG = CountryCodeLoader.class.getSimpleName();

  /**
   * Shared by every caller; it is filled once and reused after that.
   */
  private static final List<M800CountryCode> countryCodes = new ArrayList<M800CountryCode>();

  public static M800CountryCode findCountryCode(String countryIso, Context context) {
    M800CountryCode result = null;

    for (M800CountryCode code : getCountryCodes(context)) {
      // Exact, case-sensitive match; an entry whose code is null would throw here.
      if (code.getCountyCode().equals(countryIso)) {
        result = code;
        break;
      }
    }

    return result;
  }


  public static List<M800CountryCode> getCountryCodes(Context context) {
    // If loading produced no entries, the list stays empty and every later call tries to load
    // again.
    if (countryCodes.size() == 0) {
      loadCountryCodes(context);
    }

    return countryCodes;
  }

  private static void loadCountryCodes(Context context) {
    Gson gson = new Gson();

    M800CountryCode[] countryCodesResult = null;

    // Falls back to the second asset name when the first is missing or empty.
    String jsonString = readAssetText(context, "countries_en.json");
    if (jsonString == null || jsonString.isEmpty()) {
      jsonString = readAssetText(context, "verification_countries_en.json");
    }

    if (jsonString != null && !jsonString.isEmpty()) {
      countryCodesResult = gson.fromJson(jsonString, M800CountryCode[].class);
    }

    // An empty or failed parse leaves the current contents untouched rather than clearing them.
    if (countryCodesResult != null && countryCodesResult.length > 0) {
      countryCodes.clear();

      for (M800CountryCode code : countryCodesResult) {
        countryCodes.add(code);
      }
    }

    Collections.sort(countryCodes);
  }

  /**
   * Returns null when the asset cannot be opened or read, which the caller treats as missing.
   */
  private static String readAssetText(Context context, String text) {
    String jsonString = null;
    try {
      InputStream is = context.getAssets().open(text);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = is.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      is.close();
      jsonString = new String(out.toByteArray(), "UTF-8");
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return jsonString;
  }
}
