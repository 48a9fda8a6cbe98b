/*
 * Holds one country entry that Gson fills from JSON, matching each field to the key named in its
 * annotation. Only the country code and call code can be read from outside, and entries sort by
 * name.
 */
package com.m800.phoneverification.api;

import com.google.gson.annotations.SerializedName;

/**
 * Verification code service country data info
 */
public class M800CountryCode implements Comparable {
  @SerializedName("countryOrder")
  private int countryOrder;

  @SerializedName("name")
  private String name;

  @SerializedName("countyCode")
  private String countyCode;

  @SerializedName("callCode")
  private int callCode;

  @SerializedName("sectionName")
  private String sectionName;

  @SerializedName("sectionIndex")
  private String sectionIndex;


  public String getCountyCode() {
    return countyCode;
  }

  public int getCallCode() {
    return callCode;
  }

  /**
   * Orders entries by String.compareTo on name, so the sort is case-sensitive; other must be an
   * M800CountryCode or the cast throws.
   */
  @Override
  public int compareTo(Object other) {
    M800CountryCode countryCode = (M800CountryCode)other;
    return name.compareTo(countryCode.name);
  }
}
