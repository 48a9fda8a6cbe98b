/*
 * Charging-rate set read from an org.json object. load copies the scalar fields and builds one
 * ChargingRatesInfo per element of the rates array, and GetRatesResponse calls it for each
 * chargingRates entry. Each key is read in its own try block, so a wrong-typed value is logged and
 * skipped without stopping the rest.
 */
package com.elvavo.management.messages;


import com.elvavo.ElvavoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargingRates implements Serializable {
    private String id;
    private String carrier;
    private String startDate;
    private String endDate;
    private String type;
    /**
     * Read with getInt; when the key is absent or rejected it keeps its previous value, 0 on a new
     * object, so 0 cannot be told apart from a real currency 0.
     */
    private int currency;

    private List<ChargingRatesInfo> rates;

    public void load(JSONObject jsonObj) {

        // A null object leaves every field unchanged. Keys absent from a non-null object also keep
        // their previous values, so load merges into an already filled object.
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

            try {
                if (jsonObj.has("startDate")) {
                    this.startDate = jsonObj.getString("startDate");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("endDate")) {
                    this.endDate = jsonObj.getString("endDate");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("type")) {
                    this.type = jsonObj.getString("type");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("currency")) {
                    this.currency = jsonObj.getInt("currency");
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

            // The list is replaced only when a rates array was read; otherwise the earlier list,
            // or null, remains.
            if (jsonArray != null) {
                this.rates = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        ChargingRatesInfo rate = new ChargingRatesInfo();
                        // An element that is not an object makes getJSONObject throw, so that
                        // element is logged and dropped while the others are still added; for
                        // example, an array holding one object and the number 5 gives a list of
                        // one.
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

    public String getStartDate() {
        return this.startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCurrency() {
        return this.currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    /**
     * Returns the stored list itself, not a copy; it is null when no rates array was ever loaded
     * or set.
     */
    public List<ChargingRatesInfo> getRates() {
        return this.rates;
    }

    public void setRates(List<ChargingRatesInfo> rates) {
        this.rates = rates;
    }
}
