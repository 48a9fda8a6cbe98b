/*
 * Serves rate lists per charging type and country code. A list is built by grouping rate table
 * entries by region and naming each region from the country records for the given code, falling
 * back to English. Built lists are cached per instance in one map per charging type. The listener
 * set and receiver are static, so every instance shares them. After registerReceiver, a local
 * broadcast that the rate table was updated clears the registering instance's caches and then
 * notifies the listeners.
 */
package com.m800.sdk.rate.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.rate.RateInfo;
import com.elvavo.ElvavoLog;
import com.elvavo.database.CountryRecord;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.RateTableManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RateManagerImpl implements IM800RateManager {

    private static final String TAG = RateManagerImpl.class.getSimpleName();
    /**
     * Sorted lists keyed by the trimmed country code given to getRates; a list is stored only when
     * it has more than one entry.
     */
    private Map<String, List<RateInfo>> smsRateCache = new HashMap<>();
    private Map<String, List<RateInfo>> offnetRateCache = new HashMap<>();
    /**
     * Shared by all instances; reads and changes synchronize on the set itself.
     */
    static final Set<RateListener> listeners = new HashSet<>();
    /**
     * At most one receiver is held; it is the inner receiver of the instance that last called
     * registerReceiver, so it clears only that instance's caches.
     */
    static RateTableReceiver rateTableReceiver;

    public RateManagerImpl() {

    }


    @Override
    public List<RateInfo> getRates(ChargingRateType chargingType, String countryCode) {
        // An empty country code or a null type gives null rather than an empty list.
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }

        if (null == chargingType) {
            return null;
        }


        // Trimmed so that " US" and "US" share one cache entry. A code of only spaces passes the
        // check above but becomes empty here, so the country lookup below is skipped and English
        // names are used.
        countryCode = countryCode.trim();

        List<RateInfo> rates = null;

        if (chargingType == ChargingRateType.OFFNET_CALL) {
            rates = offnetRateCache.get(countryCode);
        } else {
            rates = smsRateCache.get(countryCode);
        }

        // An empty cached list counts as a miss and is rebuilt.
        if (rates == null || rates.isEmpty()) {
            rates = new ArrayList<>();

            // The entries depend only on the charging type; countryCode only selects which country
            // records supply the names.
            List<RateTableManager.RateEntry> retrievedRates = RateTableManager.getRates(toRateTableType(chargingType));

            Map<String, CountryRecord> resourceCountryTable = new HashMap<>();

            if (!TextUtils.isEmpty(countryCode)) {
                // Get country information based on locale
                resourceCountryTable = DatabaseObjectFactory.CountryDao.getCountryMap(countryCode);
            }

            if (resourceCountryTable.isEmpty()) {
                // Location is unknown. Use English instead
                resourceCountryTable = DatabaseObjectFactory.CountryDao.getCountryMap("en");
            }

            if (retrievedRates != null) {
                // Groups entries by region and keeps each region's entries in table order; entries
                // with an empty or null region are dropped.
                Hashtable<String, List<RateItemImpl>> rateItemMap = new Hashtable<>();

                for (RateTableManager.RateEntry rate : retrievedRates) {
                    String regionKey = rate.getRegion();

                    if (!TextUtils.isEmpty(regionKey)) {
                        List<RateItemImpl> rateItemList;

                        if (rateItemMap.containsKey(regionKey)) {
                            rateItemList = rateItemMap.get(regionKey);
                        } else {
                            rateItemList = new ArrayList<RateItemImpl>();
                            rateItemMap.put(regionKey, rateItemList);
                        }

                        rateItemList.add(new RateItemImpl(
                                rate.getName(),
                                rate.getFormattedRates(),
                                chargingType,
                                rate.getRate(),
                                rate.getConnectionFee(),
                                rate.isBlocked())
                        );
                    }

                }

                // Hashtable iteration order is not defined, which is why the finished list is
                // sorted afterwards.
                for (String regionCode : rateItemMap.keySet()) {
                    List<RateItemImpl> rateItemImplList = rateItemMap.get(regionCode);

                    CountryRecord countryTable = resourceCountryTable.get(regionCode);
                    // A region with no country record gets a null name, so getMatchingRates can
                    // match it only by its code.
                    String countryName = countryTable != null ? countryTable.getName() : null;

                    RateInfoImpl rateInfo = new RateInfoImpl(regionCode, countryName,
                            rateItemImplList.toArray(new RateItemImpl[rateItemImplList.size()]),
                            chargingType);

                    rates.add(rateInfo);
                }
            }

            // A list with zero or one entry is returned without being cached, so it is rebuilt on
            // each call.
            if (rates.size() > 1) {
                Collections.sort(rates, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByCountryCode((RateInfo) lhs, (RateInfo) rhs);
                    }

                    public int compareByCountryCode(RateInfo rateInfo1, RateInfo rateInfo2) {
                        // Natural String order of region codes, so "DE" comes before "US". Region
                        // codes are never null here because empty regions were skipped.
                        return rateInfo1.getCountryCode().compareTo(rateInfo2.getCountryCode());
                    }
                });

                if (chargingType == ChargingRateType.OFFNET_CALL) {
                    offnetRateCache.put(countryCode, rates);
                } else {
                    smsRateCache.put(countryCode, rates);
                }
            }
        }

        return rates;
    }

    @Override
    public List<RateInfo> getMatchingRates(final String str, final ChargingRateType chargingType,
                                           final String countryCode) {
        List<RateInfo> rates = new ArrayList<>();

        if (!TextUtils.isEmpty(str)
                && !TextUtils.isEmpty(countryCode)
                && null != chargingType) {
            String targetString = str.trim();
            // String.contains is case-sensitive, so the upper-cased query matches only upper-case
            // text in names and codes. For example, "us" becomes "US".
            targetString = targetString.toUpperCase();

            List<RateInfo> fullList = getRates(chargingType, countryCode.trim());
            // A blank country code yields no rate list
            if (fullList != null) {
                for (int i = 0; i < fullList.size(); i++) {
                    RateInfo rateInfo = fullList.get(i);
                    String countryName = rateInfo.getCountryName();
                    // Each entry is added at most once, even when both the name and the code
                    // match.
                    if ((countryName != null && countryName.contains(targetString)) || rateInfo.getCountryCode().contains(targetString)) {
                        ElvavoLog.debug(TAG, "Matched: " + rateInfo.getCountryName() + " " + rateInfo.getCountryCode());
                        rates.add(rateInfo);
                    }
                }
            }
        }


        return rates;

    }

    @Override
    public float getRate(final String phoneNumber, final long duration) {
        // Always looks up the off-net call table; the rate array found for the number and the
        // duration go to computeCharge, which produces the charge.
        float[] rate = RateTableManager.getRateInfo(phoneNumber,
                toRateTableType(ChargingRateType.OFFNET_CALL));
        return RateTableManager.computeCharge(rate, duration);
    }

    @Override
    public boolean isRateTableReady() {
        // Ready means the rate table manager reports that no update is needed.
        return !RateTableManager.needsUpdate();
    }

    @Override
    public boolean isRateTableExpired() {
        // Reports expired exactly while the rate table manager reports an update in progress.
        return RateTableManager.isUpdating();
    }


    @Override
    public void updateRates(Context context) {
        // Updates only while the SDK reports a connection; otherwise it just logs.
        if (M800SDK.getInstance().getManagement().isConnected()) {
            RateTableManager.updateRates(context);
        } else {
            ElvavoLog.error(TAG, "Is not connected, do not do update");
        }
    }

    @Override
    public boolean addListener(RateListener listener) {
        boolean result = false;

        try {
            synchronized (listeners) {
                result = listeners.add(listener);
            }
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable(TAG, "Add credit listener failed. ", e);
        }

        return result;
    }

    @Override
    public boolean removeListener(RateListener listener) {
        boolean result = false;

        try {
            synchronized (listeners) {
                // Returns false when the listener was not registered.
                result = listeners.remove(listener);
            }
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable(TAG, "Remove credit listener failed. ", e);
        }

        return result;
    }

    // ================================================================================
    // Extra (Specific to Android)
    // ================================================================================

    public void registerReceiver(Context context) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Drops the earlier receiver so that repeated calls do not leave two receivers handling
        // the same broadcast.
        if (rateTableReceiver != null) {
            localBroadcastManager.unregisterReceiver(rateTableReceiver);
        }

        rateTableReceiver = new RateTableReceiver();
        ElvavoLog.debug(TAG, "register RateTableBroadcastReceiver");
        localBroadcastManager.registerReceiver(
                rateTableReceiver,
                rateTableReceiver.createIntentFilter()
        );
    }

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        if (rateTableReceiver != null) {
            ElvavoLog.debug(TAG, "unregister RateTableBroadcastReceiver");
            localBroadcastManager.unregisterReceiver(rateTableReceiver);
        }

        // Set to null even when nothing was registered, so the next registerReceiver starts fresh.
        rateTableReceiver = null;
    }


    /**
     * Broadcast receiver to receive rate table update notifications.
     */
    private class RateTableReceiver extends BroadcastReceiver {
        public IntentFilter createIntentFilter() {
            // Must match the action checked in onReceive, or updates would be received but
            // ignored.
            return new IntentFilter("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification")) {
                ElvavoLog.debug(TAG, "Rate table updated.");
                // The caches are cleared before listeners run, so a listener that calls getRates
                // gets lists rebuilt from the updated table.
                offnetRateCache.clear();
                smsRateCache.clear();

                if (listeners.size() > 0) {
                    List<RateListener> snapshot;
                    synchronized (listeners) {
                        // Listeners are called on a copy taken under the lock, so a callback can
                        // add or remove listeners without a concurrent modification error and runs
                        // without holding the lock.
                        snapshot = new ArrayList<>(listeners);
                    }
                    for (RateListener listener : snapshot) {
                        listener.onRateTableUpdated(RateManagerImpl.this);
                    }
                }
            }
        }
    }

    /**
     * Re-reads the provisioned country's cached rates from the database; the in-memory lists here
     * stay until the update broadcast.
     */
    public static void clearRateTable() {
        // With no resource country in the provision info, nothing is re-read.
        String resourceCountry = RateTableManager.getResourceCountry(ElvavoDatabase.ServerSettings.getProvisionInfo());
        if (!TextUtils.isEmpty(resourceCountry)) {
            for (RateTableManager.ChargingRateType type : RateTableManager.ChargingRateType.values()) {
                // Runs once for each charging type that the rate table manager defines.
                RateTableManager.getRatesFor(resourceCountry, type, true);
            }
        }
    }

    private RateTableManager.ChargingRateType toRateTableType(ChargingRateType chargingType) {
        RateTableManager.ChargingRateType result = null;
        // Maps by enum constant name, so OFFNET_CALL maps to the manager's constant of the same
        // name; a type without a same-named constant gives null.
        for (RateTableManager.ChargingRateType candidate : RateTableManager.ChargingRateType.values()) {
            if (chargingType.name().equals(candidate.name())) {
                result = candidate;
                break;
            }
        }
        return result;
    }

}
