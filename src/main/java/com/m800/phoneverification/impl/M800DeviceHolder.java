/*
 * Mutable bean of device, network, key and secret values, each with a plain getter and setter that
 * does no validation; every field starts null except mIsCallLogEditable, which starts false.
 */
package com.m800.phoneverification.impl;

public class M800DeviceHolder {

	private String mHomeMnc;
	private String mHomeMcc;
	private String mCurrentMnc;
	private String mCurrentMcc;
	private String mSubscriberId;
	private String mDeviceId;
	private String mDeveloperKey;
	private String mLanguage;
	private String mApplicationKey;
	private String mSdkVersion;
	/**
	 * Defaults to false until setCallLogEditable is called, so a holder built without that call
	 * reports the call log as not editable.
	 */
	private boolean mIsCallLogEditable = false;
	private String mAppSecret;
	private String mDevSecret;

	/**
	 * Each getter returns exactly the value last passed to its setter, or null if that setter has
	 * never run, so callers must handle null for every string field.
	 */
	public String getHomeMnc() {
		return mHomeMnc;
	}

	/**
	 * Setters accept null and empty strings alike, and a later call simply overwrites the earlier
	 * value.
	 */
	public void setHomeMnc(String mHomeMnc) {
		this.mHomeMnc = mHomeMnc;
	}

	public String getHomeMcc() {
		return mHomeMcc;
	}

	public void setHomeMcc(String mHomeMcc) {
		this.mHomeMcc = mHomeMcc;
	}

	public String getCurrentMnc() {
		return mCurrentMnc;
	}

	public void setCurrentMnc(String mCurrentMnc) {
		this.mCurrentMnc = mCurrentMnc;
	}

	public String getCurrentMcc() {
		return mCurrentMcc;
	}

	public void setCurrentMcc(String mCurrentMcc) {
		this.mCurrentMcc = mCurrentMcc;
	}

	public String getSubscriberId() {
		return mSubscriberId;
	}

	public void setSubscriberId(String mSubscriberId) {
		this.mSubscriberId = mSubscriberId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String mDeviceId) {
		this.mDeviceId = mDeviceId;
	}

	public String getDeveloperKey() {
		return mDeveloperKey;
	}

	public void setDeveloperKey(String mDeveloperKey) {
		this.mDeveloperKey = mDeveloperKey;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String mLanguage) {
		this.mLanguage = mLanguage;
	}

	public String getApplicationKey() {
		return mApplicationKey;
	}

	public void setApplicationKey(String mApplicationKey) {
		this.mApplicationKey = mApplicationKey;
	}

	public String getSdkVersion() {
		return mSdkVersion;
	}

	public void setSdkVersion(String mSdkVersion) {
		this.mSdkVersion = mSdkVersion;
	}

	public boolean isCallLogEditable() {
		return mIsCallLogEditable;
	}

	public void setCallLogEditable(boolean mIsCallLogEditable) {
		this.mIsCallLogEditable = mIsCallLogEditable;
	}

	public String getAppSecret() {
		return mAppSecret;
	}

	/**
	 * setAppSecret and setDevSecret write to two separate fields even though both parameters share
	 * the name mSecret.
	 */
	public void setAppSecret(String mSecret) {
		this.mAppSecret = mSecret;
	}

	public String getDevSecret() {
		return mDevSecret;
	}

	public void setDevSecret(String mSecret) {
		this.mDevSecret = mSecret;
	}
}
