/*
 * Response message returning a collection of MUMSChargingRates and a collection of
 * MUMSExchangeRates, each with its own etag string. The etag field names match those in
 * MUMSGetRatesRequest. Accessors are plain bean methods in mixed order, and Jackson maps each
 * field to a property of the same name.
 */
package com.elvavo.management.messages.rate;


import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSResponse;

import java.util.Collection;

@JsonTypeName("GetRatesResponse")
public class MUMSGetRatesResponse extends MUMSResponse {

	/**
	 * Collections are stored and returned by reference, so changing the returned collection
	 * changes this message; the field is null when unset.
	 */
	private Collection<MUMSChargingRates> chargingRates;
	private String chargingRateEtag;
	private Collection<MUMSExchangeRates> exchangeRates;
	private String exchangeRateEtag;
	
	
	public Collection<MUMSChargingRates> getChargingRates() {
		return chargingRates;
	}
	public void setChargingRateEtag(String chargingRateEtag) {
		this.chargingRateEtag = chargingRateEtag;
	}
	public Collection<MUMSExchangeRates> getExchangeRates() {
		return exchangeRates;
	}
	public void setExchangeRateEtag(String exchangeRateEtag) {
		this.exchangeRateEtag = exchangeRateEtag;
	}
	public String getChargingRateEtag() {
		return chargingRateEtag;
	}
	public void setChargingRates(Collection<MUMSChargingRates> chargingRates) {
		this.chargingRates = chargingRates;
	}
	public String getExchangeRateEtag() {
		return exchangeRateEtag;
	}
	public void setExchangeRates(Collection<MUMSExchangeRates> exchangeRates) {
		this.exchangeRates = exchangeRates;
	}
	
	
}
