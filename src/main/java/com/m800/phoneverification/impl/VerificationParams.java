/*
 * Mutable bean carrying the identifying, signing and session values for one verification request.
 * Each value is a String with a plain getter and setter, none validated or derived, so any value
 * that was never set reads back as null. The retry flag is the only non-String field. Nothing here
 * computes a signature: signature, timestamp and nonce are stored exactly as given.
 */
package com.m800.phoneverification.impl;

public class VerificationParams {

  private String appId;
  private String phoneNumber;
  private String countryCode;
  private String verificationCode;
  private String deviceId;
  /**
   * Stored as text, with no parsing or formatting applied.
   */
  private String timestamp;
  private String signature;
  private String nonce;
  private String locale;
  private String carrier;
  private String sessionId;
  private String token;


  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  public String getVerificationCode() {
    return verificationCode;
  }

  public void setVerificationCode(String verificationCode) {
    this.verificationCode = verificationCode;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getNonce() {
    return nonce;
  }

  public void setNonce(String nonce) {
    this.nonce = nonce;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public String getCarrier() {
    return carrier;
  }

  public void setCarrier(String carrier) {
    this.carrier = carrier;
  }

  /**
   * Starts false, so retry stays off unless setRetryEnabled(true) is called.
   */
  private boolean retryEnabled = false;

  public boolean isRetryEnabled() {
    return retryEnabled;
  }

  public void setRetryEnabled(boolean retryEnabled) {
    this.retryEnabled = retryEnabled;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
