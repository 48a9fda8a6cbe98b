/*
 * Exchange-rate set for one id and carrier, built by load from an org.json object. The scalar keys
 * are copied, and each element of the rates array becomes an ExchangeRatesInfo. GetRatesResponse
 * creates one of these per exchangeRates object or array element.
 */
package com.elvavo.management.messages;


import com.elvavo.ElvavoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeRates implements Serializable {
    private String id;
    private String carrier;
    private List<ExchangeRatesInfo> rates;

    public void load(JSONObject jsonObj) {

        // Null input and absent keys leave fields unchanged. Each key sits in its own try block,
        // so a bad value is logged without aborting the rest.
        if (jsonObj != null) {
            try {
                if (jsonObj.has("id")) {
                    this.id = jsonObj.getString("id");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("carrier")) {
                    this.carrier = jsonObj.getString("carrier");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            JSONArray jsonArray = null;

            try {
                if (jsonObj.has("rates")) {
                    jsonArray = jsonObj.getJSONArray("rates");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            // A rates array replaces any earlier list with a new one. Elements that are not
            // objects are logged and skipped, so the list may hold fewer entries than the array.
            if (jsonArray != null) {
                this.rates = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        ExchangeRatesInfo rate = new ExchangeRatesInfo();
                        rate.load(jsonArray.getJSONObject(i));

                        this.rates.add(rate);

                    } catch (Exception ex) {
                        ElvavoLog.errorWithThrowable(ex.toString(), ex);
                    }
                }
            }
        }
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCarrier() {
        return this.carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public List<ExchangeRatesInfo> getRates() {
        return this.rates;
    }

    public void setRates(List<ExchangeRatesInfo> rates) {
        this.rates = rates;
    }
}
