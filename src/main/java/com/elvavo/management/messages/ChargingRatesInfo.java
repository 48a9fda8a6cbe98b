/*
 * One charging-rate entry filled from a JSON object by load, which ChargingRates calls for each
 * element of its rates array. Every value except the prefix list and the blocked flag is kept as
 * text. Each value is read in its own try block, so one malformed key is logged without stopping
 * the others. Keys absent from the object leave the previous value in place, and a null object
 * changes nothing.
 */
package com.elvavo.management.messages;


import com.elvavo.ElvavoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargingRatesInfo implements Serializable {
    private String destinationCountryCode;
    private String name;
    private String packageId;
    private String homeArea;
    private String originArea;
    /**
     * Null until a prefix array is loaded or set; load builds a fresh list each time it finds an
     * array.
     */
    private List<String> destinationPrefixs;
    private String connectionFee;
    private String rate;
    private String rateUnit;
    /**
     * Changes only when a blocked key holds a value that getBoolean accepts; an absent key leaves
     * it unchanged.
     */
    private boolean blocked;

    public void load(JSONObject jsonObj){
        if(jsonObj != null) {

            try {
                if (jsonObj.has("destinationCountryCode")) {
                    this.destinationCountryCode = jsonObj.getString("destinationCountryCode");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("name")) {
                    this.name = jsonObj.getString("name");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("packageId")) {
                    this.packageId = jsonObj.getString("packageId");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("homeArea")) {
                    this.homeArea = jsonObj.getString("homeArea");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("originArea")) {
                    this.originArea = jsonObj.getString("originArea");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            JSONArray jsonArray = null;

            try {
                // Both spellings are accepted, and destinationPrefixes takes precedence. When both
                // keys exist, only that one is read. If it is not an array, the exception jumps
                // past the else-if, so the other spelling is never tried and the list stays as it
                // was.
                if (jsonObj.has("destinationPrefixes")) {
                    jsonArray = jsonObj.getJSONArray("destinationPrefixes");

                } else if (jsonObj.has("destinationPrefixs")) {
                    jsonArray = jsonObj.getJSONArray("destinationPrefixs");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            if (jsonArray != null) {
                this.destinationPrefixs = new ArrayList<>();

                // Each element is read separately; one that getString rejects is logged and left
                // out, so the list can be shorter than the array. An empty array yields an empty
                // list, not null.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        this.destinationPrefixs.add(jsonArray.getString(i));

                    } catch (Exception ex) {
                        ElvavoLog.errorWithThrowable(ex.toString(), ex);
                    }
                }
            }

            try {
                // connectionFee, rate and rateUnit are kept as the text getString returns; no
                // numeric parsing happens in this class.
                if (jsonObj.has("connectionFee")) {
                    this.connectionFee = jsonObj.getString("connectionFee");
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
                if (jsonObj.has("rateUnit")) {
                    this.rateUnit = jsonObj.getString("rateUnit");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            try {
                if (jsonObj.has("blocked")) {
                    // With the key absent or rejected, a fresh object keeps the primitive default
                    // false, which looks the same as an explicit false.
                    this.blocked = jsonObj.getBoolean("blocked");
                }

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }
        }
    }

    public String getDestinationCountryCode() {
        return this.destinationCountryCode;
    }

    public void setDestinationCountryCode(String destinationCountryCode) {
        this.destinationCountryCode = destinationCountryCode;
    }

    public String getName() {
        return this.name;
    }

    public void setName (String name) {
        this.name = name;
    }

    public String getPackageId() {
        return this.packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getHomeArea() {
        return this.homeArea;
    }

    public void setHomeArea(String homeArea) {
        this.homeArea = homeArea;
    }

    public String getOriginArea() {
        return this.originArea;
    }

    public void setOriginArea(String originArea) {
        this.originArea = originArea;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this object; it may
     * be null.
     */
    public List<String> getDestinationPrefixs() {
        return this.destinationPrefixs;
    }

    public void setDestinationPrefixs(List<String> destinationPrefixs) {
        this.destinationPrefixs = destinationPrefixs;
    }

    public String getConnectionFee() {
        return this.connectionFee;
    }

    public void setConnectionFee(String connectionFee) {
        this.connectionFee = connectionFee;
    }

    public String getRate() {
        return this.rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getRateUnit() {
        return this.rateUnit;
    }

    public void setRateUnit(String rateUnit) {
        this.rateUnit = rateUnit;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
