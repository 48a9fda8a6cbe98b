/*
 * Response for the rates query. register installs a Smack IQ provider that gathers the text inside
 * a query element in the urn:elvavo:rpc namespace and passes it to load. load parses that text
 * with org.json into two etags, a list of ChargingRates and a list of ExchangeRates, and keeps the
 * raw text for getResponseText. Each key is parsed in its own try block, so a malformed part is
 * logged while the remaining parts still load. register must run before matching packets arrive,
 * or Smack will not build this class for them.
 */
package com.elvavo.management.messages;


import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoIQ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonTypeName("GetRatesResponse")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public class GetRatesResponse extends ElvavoIQ implements Serializable {
    private String chargingRateEtag;
    private String exchangeRateEtag;
    private List<ChargingRates> chargingRates;
    private List<ExchangeRates> exchangeRates;

    /**
     * Raw JSON of the last non-empty load, stored before parsing, so it is kept even when the text
     * is not valid JSON.
     */
    private String mJsonData = null;

    public void load(String json) {
        // Null or empty input returns at once, leaving every field and mJsonData unchanged.
        if (!TextUtils.isEmpty(json)) {
            mJsonData = json;

            JSONObject obj = null;

            try {
                obj = new JSONObject(json);

            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(ex.toString(), ex);
            }

            // If the constructor threw, obj stays null and only mJsonData is updated; the etags
            // and lists keep their previous values.
            if (obj != null) {
                try {
                    if (obj.has("chargingRateEtag")) {
                        this.chargingRateEtag = obj.getString("chargingRateEtag");
                    }

                } catch (Exception ex) {
                    ElvavoLog.errorWithThrowable(ex.toString(), ex);
                }

                try {
                    if (obj.has("exchangeRateEtag")) {
                        this.exchangeRateEtag = obj.getString("exchangeRateEtag");
                    }

                } catch (Exception ex) {
                    ElvavoLog.errorWithThrowable(ex.toString(), ex);
                }

                JSONArray jsonArray = null;

                try {
                    if (obj.has("chargingRates")) {
                        jsonArray = obj.getJSONArray("chargingRates");
                    }

                } catch (Exception ex) {
                    ElvavoLog.errorWithThrowable(ex.toString(), ex);
                }

                // chargingRates must be an array; a single object here makes getJSONArray throw,
                // so no charging rates are loaded.
                if (jsonArray != null) {
                    this.chargingRates = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            ChargingRates rate = new ChargingRates();
                            rate.load(jsonArray.getJSONObject(i));

                            this.chargingRates.add(rate);

                        } catch (Exception ex) {
                            ElvavoLog.errorWithThrowable(ex.toString(), ex);
                        }
                    }
                }

                try {
                    if (obj.has("exchangeRates")) {
                        // The list is created as soon as the key exists, so a value that is
                        // neither object nor array, such as a string, leaves an empty list rather
                        // than null.
                        this.exchangeRates = new ArrayList<>();
                        Object objectExchangeRates = obj.get("exchangeRates");

                        // A single object is accepted as a one-element list; for example,
                        // {"exchangeRates":{"id":"a"}} yields one ExchangeRates with id a.
                        if (objectExchangeRates instanceof JSONObject) {
                            JSONObject exchangeRatesObj = (JSONObject) objectExchangeRates;

                            ExchangeRates rate = new ExchangeRates();
                            rate.load(exchangeRatesObj);

                            this.exchangeRates.add(rate);

                        } else if (objectExchangeRates instanceof JSONArray) {
                            JSONArray exchangeRatesArray = (JSONArray) objectExchangeRates;

                            for (int j = 0; j < exchangeRatesArray.length(); j++) {
                                try {
                                    ExchangeRates rate = new ExchangeRates();

                                    // Null array entries are skipped before load. A non-object
                                    // entry throws inside the inner try, and only that entry is
                                    // lost.
                                    if (!exchangeRatesArray.isNull(j)) {
                                        rate.load(exchangeRatesArray.getJSONObject(j));
                                        this.exchangeRates.add(rate);
                                    }

                                } catch (Exception ex) {
                                    ElvavoLog.errorWithThrowable(ex.toString(), ex);
                                }
                            }
                        } else {
                            ElvavoLog.error("exchangeRates not found");
                        }
                    }

                } catch (Exception ex) {
                    ElvavoLog.errorWithThrowable(ex.toString(), ex);
                }
            }
        }
    }

    public String getChargingRateEtag() {
        // Both etag getters return an empty string in place of null or empty, so callers get a
        // non-null value.
        return !TextUtils.isEmpty(this.chargingRateEtag) ? this.chargingRateEtag : "";
    }

    public void setChargingRateEtag(String etag) {
        this.chargingRateEtag = etag;
    }

    public String getExchangeRateEtag() {
        return !TextUtils.isEmpty(this.exchangeRateEtag) ? this.exchangeRateEtag : "";
    }

    public void setExchangeRateEtag(String etag) {
        this.exchangeRateEtag = etag;
    }

    public List<ChargingRates> getChargingRates() {
        return this.chargingRates;
    }

    public void setChargingRates(List<ChargingRates> rates) {
        this.chargingRates = rates;
    }

    public List<ExchangeRates> getExchangeRates() {
        return this.exchangeRates;
    }

    public void setExchangeRates(List<ExchangeRates> rates) {
        this.exchangeRates = rates;
    }

    public String getResponseText() {
        return TextUtils.isEmpty(mJsonData) ? "" : mJsonData;
    }

    /**
     * The rate service answers in &lt;query xmlns="urn:elvavo:rpc" node="rate"&gt; with the JSON
     * as text.
     */
    public static void register() {
        // Registered for every query element in this namespace. The node attribute is not read, so
        // any such query reply is parsed as a GetRatesResponse.
        org.jivesoftware.smack.provider.ProviderManager.addIQProvider("query", "urn:elvavo:rpc",
                new org.jivesoftware.smack.provider.IQProvider() {
                    @Override
                    public org.jivesoftware.smack.packet.IQ parseIQ(org.xmlpull.v1.XmlPullParser parser) throws Exception {
                        StringBuilder json = new StringBuilder();
                        while (true) {
                            int eventType = parser.next();
                            // Text events are appended in order, including text inside nested
                            // elements, so content split across several events is joined before
                            // parsing.
                            if (eventType == org.xmlpull.v1.XmlPullParser.TEXT) {
                                json.append(parser.getText());
                            } else if (eventType == org.xmlpull.v1.XmlPullParser.END_TAG && "query".equals(parser.getName())) {
                                break;
                            } else if (eventType == org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                                break;
                            }
                        }
                        GetRatesResponse response = new GetRatesResponse();
                        // An empty body makes load return at once, leaving the etags and lists
                        // null and getResponseText returning an empty string.
                        response.load(json.toString());
                        return response;
                    }
                });
    }
}
