/*
 * Request bean for the rates query, serialized by Jackson under the type name GetRatesRequest. It
 * adds two etags and four country codes to the fields of MUMSRequest, and each of these six starts
 * as null.
 */
package com.elvavo.management.messages;


import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("GetRatesRequest")
public class GetRatesRequest extends MUMSRequest {
    /**
     * Carries the same etag kinds that GetRatesResponse exposes as chargingRateEtag and
     * exchangeRateEtag; each stays null until its setter is called.
     */
    protected String chargingRateEtag = null;
    protected String exchangeRateEtag = null;
    protected String homeCountryCode = null;
    protected String prevOriginCountryCode = null;
    /**
     * prevOriginCountryCode and originCountryCode are separate fields set independently; nothing
     * here derives one from the other.
     */
    protected String originCountryCode = null;
    protected String fromCurrencyCountryCode = null;

    public String getChargingRateEtag() {
        return this.chargingRateEtag;
    }

    public void setChargingRateEtag(String chargingRateEtag) {
        this.chargingRateEtag = chargingRateEtag;
    }

    public String getExchangeRateEtag() {
        return this.exchangeRateEtag;
    }

    public void setExchangeRateEtag(String exchangeRateEtag) {
        this.exchangeRateEtag = exchangeRateEtag;
    }

    public String getHomeCountryCode() {
        return this.homeCountryCode;
    }

    public void setHomeCountryCode(String code) {
        this.homeCountryCode = code;
    }

    public String getPrevOriginCountryCode() {
        return this.prevOriginCountryCode;
    }

    public void setPrevOriginCountryCode(String code) {
        this.prevOriginCountryCode = code;
    }

    public String getOriginCountryCode() {
        return this.originCountryCode;
    }

    public void setOriginCountryCode(String code) {
        this.originCountryCode = code;
    }

    public String getFromCurrencyCountryCode() {
        return this.fromCurrencyCountryCode;
    }

    public void setFromCurrencyCountryCode(String code) {
        this.fromCurrencyCountryCode = code;
    }
}
