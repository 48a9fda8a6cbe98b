/*
 * Request message asking for charging and exchange rates, made of six plain string properties that
 * Jackson binds through the getter and setter pairs. The two etag fields have the same names as
 * those in MUMSGetRatesResponse. The four country-code fields are stored exactly as given, and
 * nothing here checks them, so any left unset stays null.
 */
package com.elvavo.management.messages.rate;


import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;

/**
 * Logical type name Jackson uses for this subclass when the message hierarchy is read or written
 * with type ids.
 */
@JsonTypeName("GetRatesRequest")
public class MUMSGetRatesRequest extends MUMSRequest {

	/**
	 * Accessors follow bean naming, so each field maps to a JSON property of the same name.
	 */
	private String chargingRateEtag;
	private String exchangeRateEtag;
	private String homeCountryCode;
	private String prevOriginCountryCode;
	private String originCountryCode;
	private String fromCurrencyCountryCode;
	
	
	public String getChargingRateEtag() {
		return chargingRateEtag;
	}
	public void setChargingRateEtag(String chargingRateEtag) {
		this.chargingRateEtag = chargingRateEtag;
	}
	public String getExchangeRateEtag() {
		return exchangeRateEtag;
	}
	public void setExchangeRateEtag(String exchangeRateEtag) {
		this.exchangeRateEtag = exchangeRateEtag;
	}
	public String getHomeCountryCode() {
		return homeCountryCode;
	}
	public void setHomeCountryCode(String homeCountryCode) {
		this.homeCountryCode = homeCountryCode;
	}
	public String getPrevOriginCountryCode() {
		return prevOriginCountryCode;
	}
	public void setPrevOriginCountryCode(String prevOriginCountryCode) {
		this.prevOriginCountryCode = prevOriginCountryCode;
	}
	public String getOriginCountryCode() {
		return originCountryCode;
	}
	public void setOriginCountryCode(String originCountryCode) {
		this.originCountryCode = originCountryCode;
	}
	public String getFromCurrencyCountryCode() {
		return fromCurrencyCountryCode;
	}
	public void setFromCurrencyCountryCode(String fromCurrencyCountryCode) {
		this.fromCurrencyCountryCode = fromCurrencyCountryCode;
	}
	
	
}
