/*
 * One currency-conversion entry filled by load from a JSON object; ExchangeRates calls it for each
 * rates element. Currency codes and precision are read as ints, while the rate and both display
 * formats stay as text. Each key has its own try block, so a bad value is logged and the others
 * still load.
 */
package com.elvavo.management.messages;


import com.elvavo.ElvavoLog;

import java.io.Serializable;

import org.json.JSONObject;

public class ExchangeRatesInfo implements Serializable {
    /**
     * fromCurrency, toCurrency and precision keep the int default 0 when their keys are missing or
     * rejected by getInt, so 0 cannot be told apart from an explicit 0.
     */
    private int fromCurrency;
    private int toCurrency;
    /**
     * Kept as the string getString returns; no numeric parsing happens in this class.
     */
    private String rate;
    private int precision;
    private String displayFormatInDollar;
    private String displayFormatInCent;

    public void load(JSONObject jsonObj) {
        // A null object leaves every field as it was. Keys absent from a non-null object also keep
        // their previous values, so repeated loads merge rather than reset.
        if(jsonObj != null) {
            try {
                if (jsonObj.has("fromCurrency")) {
                    this.fromCurrency = jsonObj.getInt("fromCurrency");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("toCurrency")) {
                    this.toCurrency = jsonObj.getInt("toCurrency");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("rate")) {
                    this.rate = jsonObj.getString("rate");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("precision")) {
                    this.precision = jsonObj.getInt("precision");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("displayFormatInDollar")) {
                    this.displayFormatInDollar = jsonObj.getString("displayFormatInDollar");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("displayFormatInCent")) {
                    this.displayFormatInCent = jsonObj.getString("displayFormatInCent");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }
        }
    }

    /**
     * Returns the stored code without any check; whatever int the JSON held, negative values
     * included, is passed through.
     */
    public int getFromCurrency() {
        return this.fromCurrency;
    }

    public void setFromCurrency(int fromCurrency) {
        this.fromCurrency = fromCurrency;
    }

    public int getToCurrency() {
        return this.toCurrency;
    }

    public void setToCurrency(int toCurrency) {
        this.toCurrency = toCurrency;
    }
    
    public String getRate() {
        return this.rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public int getPrecision() {
        return this.precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getDisplayFormatInDollar() {
        return this.displayFormatInDollar;
    }

    public void setDisplayFormatInDollar(String displayFormatInDollar) {
        this.displayFormatInDollar = displayFormatInDollar;
    }

    public String getDisplayFormatInCent() {
        return this.displayFormatInCent;
    }

    public void setDisplayFormatInCent(String displayFormatInCent) {
        this.displayFormatInCent = displayFormatInCent;
    }
}
