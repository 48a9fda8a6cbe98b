/*
 * Keeps a local copy of carrier charging rates and currency exchange rates, and answers rate, cost
 * and price-formatting queries from it. An update goes through startUpdate, which submits a
 * RateUpdateTask to a single-thread executor. The task sends a GetRatesQueryPacket and waits until
 * its ResponseListener reports back. On success, handleResponse replaces the stored rows, records
 * the etags and origin country, reloads the static table records through refreshCache(true), and
 * refills rateCache for every country before broadcasting a local notification. Read paths such as
 * getRatesFor, getRateInfo and formatPrices first call refreshCache(false) so the cached table
 * records exist. They then query the per-row rate info through ObjectContext.
 */
package com.elvavo.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.CountryRecord;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.ShatelChargingRateInfoRecord;
import com.elvavo.database.ShatelChargingRateRecord;
import com.elvavo.database.ShatelExchangeRateInfoRecord;
import com.elvavo.database.ShatelExchangeRateRecord;
import com.elvavo.database.ShatelRateTableRecord;
import com.elvavo.management.messages.ChargingRates;
import com.elvavo.management.messages.ChargingRatesInfo;
import com.elvavo.management.messages.ExchangeRates;
import com.elvavo.management.messages.ExchangeRatesInfo;
import com.elvavo.management.messages.GetRatesQueryPacket;
import com.elvavo.management.messages.GetRatesRequest;
import com.elvavo.management.messages.GetRatesResponse;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static, so readers and the update task share the three cached table records,
 * rateCache and the updating flag.
 */
public class RateTableManager {

    /*******************/
    /*  Enum & Static  */
    /*******************/

    private static final String TAG = RateTableManager.class.getSimpleName();

    public static enum Error {
        INTERNAL_SERVER_ERROR, CARRIER_NOT_FOUND, PREV_ORIGIN_COUNTRY_EXPECTED, ORIGIN_COUNTRY_EXPECTED, FROM_CURRENCY_COUNTRY_EXPECTED, NOT_MODIFIED;
    }

    /**
     * Attribute names that getResourceCountry looks for among the attributes of the SBC
     * allocations.
     */
    public static enum AttributeKey {
        RESOURCE_COUNTRY("com.elvavo.resource.country");

        private String attributeName;

        private AttributeKey(String attributeName) {
            this.attributeName = attributeName;
        }

        public String getName() {
            return this.attributeName;
        }
    }

    public static enum ChargingRateType {
        OFFNET_CALL, SMS;
    }

    /**
     * Display rules per currency: a normal format and an optional cents format, each taking the
     * ISO name and the formatted amount as its two %s arguments, plus the country code sent as the
     * source-currency country in the update request.
     */
    public static enum Currency {
        US(840, "US", "%s$ %s", "%s %s ¢"),
        EUR(978, "US", "%s € %s", "%s %s ¢"),
        GBP(826, "US", "%s £ %s", "%s %s ¢ p"),
        CA(124, "US", "%s$ %s", "%s %s ¢"),
        HK(344, "US", "%s$ %s", "%s %s ¢"),
        IRR(364, "US", "%s ﷼ %s", null),
        AED(784, "US", "%s د.إ %s", "%s %s فلس"),
        TRY(949, "US", "%s ₺ %s", "%s %s Kr"),
        SAR(682, "US", "%s ﷼ %s", null),
        MYR(458, "US", "%s RM %s", "%s %s sen"),
        CNY(156, "CN", "%s ¥ %s", "%s %s 角"),
        ;

        protected String countryCode;
        protected String currencyISO;
        protected String displayFormatInNormal;
        protected String displayFormatInFractional;

        /**
         * Numeric code that fromCurrencyCode matches against the currency codes stored in settings
         * and exchange rows.
         */
        int currencyCode;

        Currency(int currencyCode, String countryCode, String displayFormatInNormal, String displayFormatInFractional) {
            this.currencyCode = currencyCode;
            this.countryCode = countryCode;
            this.displayFormatInNormal = displayFormatInNormal;
            this.displayFormatInFractional = displayFormatInFractional;
            this.currencyISO = name();
        }

        public String getCountryCode() {
            return this.countryCode;
        }

        /**
         * Linear search over the constants; an unmatched code, including the -1 default used by
         * RateUpdateTask, yields US, so callers never get null.
         */
        public static Currency fromCurrencyCode(int code) {
            for (Currency currency : values()) {
                if (currency.currencyCode == code) {
                    return currency;
                }
            }
            return US;
        }
    }

    /**
     * Sub-regions that share a calling code with a root country and are told apart by a regex on
     * the full E.164 number; callCodeLength is how many leading characters, including "+", form
     * the region's own prefix.
     */
    private static enum Country {
        /**
         * Matches "+1" followed by one of the listed area codes; for "+14165551234" the regex
         * matches, and callCodeLength 5 yields the prefix "+1416".
         */
        CANADA("US", "CA", "^(\\+1)(905|902|867|819|807|780|778|709|705|647|613|604|600|587|581|579|519|514|506|450|438|418|416|403|343|306|289|250|249|236|226|204).*$", 5),

        ;

        private String rootCountryCode;
        private String countryCode;
        private String phoneNumberRegex;
        private int callCodeLength;

        private Country(String rootCountryCode, String countryCode, String regEx, int callCodeLength) {
            this.rootCountryCode = rootCountryCode;
            this.countryCode = countryCode;
            this.phoneNumberRegex = regEx;
            this.callCodeLength = callCodeLength;
        }

        public String getCountryCode() {
            return this.countryCode;
        }

        public String getRootCountryCode() {
            // Falls back to the entry's own code when no root is set, so the result is non-empty
            // for any entry that has a country code.
            return !TextUtils.isEmpty(this.rootCountryCode) ? this.rootCountryCode : this.countryCode;
        }

        public String getPhoneNumberRegex() {
            return phoneNumberRegex;
        }

        public int getCallCodeLength() {
            return callCodeLength;
        }

        public static Country fromCountryCode(String countryCode) {
            if (!TextUtils.isEmpty(countryCode)) {
                for (Country country : values()) {
                    if (country.getCountryCode().equalsIgnoreCase(countryCode)) {
                        return country;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the first entry whose regex matches, or null for empty input, numbers without a
         * leading "+", or numbers no entry claims.
         */
        public static Country fromPhoneNumber(String phoneNumber) {
            if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+")) {
                for (Country country : values()) {
                    if (country.isMatched(phoneNumber)) {
                        return country;
                    }
                }
            }
            return null;
        }

        public boolean isMatched(String phoneNumber) {
            return !TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+") && Pattern.compile(getPhoneNumberRegex()).matcher(phoneNumber).matches();
        }
    }

    /**
     * One display row for a rate list: the name, the formatted price strings and the raw rate
     * values copied from the stored record.
     */
    public static class RateEntry {
        private String name;
        private String[] formattedRates;
        private float rate = 0;
        private float connectionFee = 0;
        private boolean blocked = false;
        private String region;
        private ChargingRateType type;

        /**
         * With a null rateInfo the numeric fields keep their defaults (rate 0, fee 0, not blocked)
         * and region stays null.
         */
        public RateEntry(String name, String[] rates, ChargingRateType type, ShatelChargingRateInfoRecord rateInfo) {
            this.name = name;
            this.formattedRates = rates;
            this.type = type;

            if (rateInfo != null) {
                this.rate = rateInfo.getRate();
                this.connectionFee = rateInfo.getConnectionFee();
                this.blocked = rateInfo.isBlocked();
                this.region = rateInfo.getDestinationCountryCode();
            }
        }

        public String getName() {
            return this.name;
        }

        public String[] getFormattedRates() {
            return this.formattedRates;
        }

        public float getRate() {
            return this.rate;
        }

        public float getConnectionFee() {
            return this.connectionFee;
        }

        public boolean isBlocked() {
            return this.blocked;
        }

        public String getRegion() {
            return this.region;
        }
    }

    /******************/
    /*  Cache Holder  */
    /******************/

    private static ShatelChargingRateRecord offnetCallRate = null;
    /**
     * Table records for the two charging types and the exchange table, loaded lazily by
     * refreshCache and reloaded with force after each committed update; their server ids select
     * the info rows that read queries use.
     */
    private static ShatelChargingRateRecord smsRate = null;
    private static ShatelExchangeRateRecord exchangeRate = null;
    /**
     * Rate lists keyed "<region>_<type>", e.g. "CA_SMS"; cleared and refilled by handleResponse
     * after a commit.
     */
    private static Hashtable<String, List<RateEntry>> rateCache = new Hashtable<>();
    private static ExecutorService updateExecutor = null;
    /**
     * True while a RateUpdateTask is between its start log and end log; isUpdating exposes it.
     */
    private static boolean updating = false;

    /**
     * Compared with the value stored in settings by isSameCodeVersion; changing it makes
     * needsUpdate report true and makes handleResponse rewrite both tables on the next update.
     */
    private static String codeVersion = "1";


    /*****************************/
    /*  Load Data from Caching  */
    /****************************/

    public static List<RateEntry> getRates(ChargingRateType type) {
        // A null region skips the cache, so this returns the full list for the type's table,
        // ordered by destination country then name.
        return getRatesFor(null, type, false);
    }

    /**
     * Returns an empty list for a null type or when the type's table record is missing; otherwise
     * it builds one RateEntry per stored row for the region, or for all regions when regionCode is
     * empty.
     */
    public static List<RateEntry> getRatesFor(String regionCode, ChargingRateType type, boolean refresh) {
        List<RateEntry> rates = new ArrayList<>();

        if (type != null) {
            refreshCache(false);
            // Without a region there is no key, so the list is rebuilt on every call and never
            // stored.
            String region = !TextUtils.isEmpty(regionCode) ? regionCode + "_" + type.name() : null;
            // refresh bypasses the cache; handleResponse uses it to overwrite entries with data
            // from the new tables.
            if (refresh || region == null || !rateCache.containsKey(region)) {
                String rateTable = null;
                switch (type) {
                    case OFFNET_CALL:
                        if (offnetCallRate != null) {
                            rateTable = offnetCallRate.getServerId();
                        }
                        break;

                    case SMS:
                        if (smsRate != null) {
                            rateTable = smsRate.getServerId();
                        }
                        break;
                }

                // When the table has no server id, nothing is cached and the empty list is
                // returned, so a later call retries the lookup.
                if (!TextUtils.isEmpty(rateTable)) {
                    List<ShatelChargingRateInfoRecord> rateInfos = findRateInfosByCountry(rateTable, regionCode);
                    if (rateInfos != null && rateInfos.size() > 0) {
                        for (ShatelChargingRateInfoRecord rateInfo : rateInfos) {
                            String[] formattedRates = null;

                            // Blocked rows get an empty formatted array, while their raw rate
                            // fields are still copied into the entry.
                            if (!rateInfo.isBlocked()) {
                                formattedRates = getDisplayRates(rateInfo, type);
                            }

                            if (formattedRates == null) {
                                formattedRates = new String[0];
                            }

                            rates.add(new RateEntry(rateInfo.getName(), formattedRates, type, rateInfo));
                        }
                    }

                    // An empty result is cached as well, so a region with no rows is not queried
                    // again until the cache is cleared or refreshed.
                    if (!TextUtils.isEmpty(region)) {
                        rateCache.put(region, rates);
                    }
                }
            } else {
                rates = rateCache.get(region);
            }
        }

        return rates;
    }

    /**
     * Returns {region, callCode}. A number matched by a Country entry wins; otherwise a given
     * region that is a sub-region but does not match the number is replaced by its root.
     */
    public static String[] resolveCountry(String phoneNumber, String regionCode) {
        String region = regionCode;
        String callCode = null;

        Country country = Country.fromPhoneNumber(phoneNumber);
        if (country != null) {
            region = country.getCountryCode();
            // The prefix here keeps the "+", e.g. "+1416", whereas the libphonenumber branch below
            // returns digits only, e.g. "1".
            callCode = phoneNumber.substring(0, country.getCallCodeLength());
        } else if (!TextUtils.isEmpty(regionCode)) {
            // Example: region "CA" with "+12125551234" does not match the Canadian area-code
            // regex, so the region becomes "US".
            for (Country ct : Country.values()) {
                if (regionCode.equalsIgnoreCase(ct.getCountryCode())) {
                    if (!ct.isMatched(phoneNumber)) {
                        region = ct.getRootCountryCode();
                    }
                    break;
                }
            }

            // Looks up the calling code for the final region. With neither a matching number nor a
            // region, both results stay as given: region is regionCode and callCode is null.
            callCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region));
        }

        return new String[]{region, callCode};
    }

    /**
     * Maps a Country sub-region to its root; any other code, including null, is returned
     * unchanged.
     */
    public static String getRootCountryCode(String regionCode) {
        String rootCode = regionCode;

        Country country = Country.fromCountryCode(regionCode);
        if (country != null) {
            rootCode = country.getRootCountryCode();
        }

        return rootCode;
    }

    /**
     * Returns {rate, connectionFee, unitScale} for the best-matching stored row, which is the
     * first element of findMatchingRates' longest-prefix-first list.
     */
    public static float[] getRateInfo(String phoneNumber, ChargingRateType type) {
        String defaultUnit = null;
        float connectionFee = 0;
        // -1 marks "no rate found"; computeCost treats any rate not above zero as a zero charge.
        float rate = -1;
        float unitScale = 1;

        List<ShatelChargingRateInfoRecord> rateInfos = findMatchingRates(phoneNumber, null, type);
        if (rateInfos != null && rateInfos.size() > 0) {
            ShatelChargingRateInfoRecord rateInfo = rateInfos.get(0);
            switch (type) {
                case OFFNET_CALL:
                    defaultUnit = "min";
                    break;

                case SMS:
                    defaultUnit = "sms";
                    break;
            }

            String rateUnit = rateInfo.getRateUnit();
            rateUnit = !TextUtils.isEmpty(rateUnit) ? rateUnit : defaultUnit;

            connectionFee = rateInfo.getConnectionFee();
            rate = rateInfo.getRate();

            // Per-minute call rates get scale 60, so computeCost bills whole minutes from a
            // duration counted in 60ths of a minute; every other case bills one unit per duration
            // step.
            if (type == ChargingRateType.OFFNET_CALL && "min".equalsIgnoreCase(rateUnit)) {
                unitScale = 60f;
            }
        }

        return new float[]{rate, connectionFee, unitScale};
    }

    /**
     * Accepts the array from getRateInfo; missing trailing entries keep defaults (rate 0, fee 0,
     * scale 1), and a null array gives a zero charge.
     */
    public static float computeCharge(float[] rateInfo, long duration) {
        float rate = 0;
        float connectionFee = 0;
        float unitScale = 1;

        if (rateInfo != null) {
            if (rateInfo.length >= 1) {
                rate = rateInfo[0];
            }

            if (rateInfo.length >= 2) {
                connectionFee = rateInfo[1];
            }

            if (rateInfo.length >= 3) {
                unitScale = rateInfo[2];
            }
        }

        return computeCost(rate, connectionFee, unitScale, duration);
    }

    /**
     * Rounds the units up and adds the fee once. Example: rate 0.05, fee 0.02, scale 60, duration
     * 61 gives ceil(61/60) = 2 units, so 2 × 0.05 + 0.02 = 0.12.
     */
    public static float computeCost(float rate, float connectionFee, float unitScale, long duration) {
        float charge = 0;

        if (rate > 0 && duration > 0) {
            long units = duration;
            if (unitScale > 0) {
                // A scale of zero or below bills the raw duration as units.
                units = (int) Math.ceil(duration / unitScale);
            }

            charge = units * rate + connectionFee;
        }

        return charge;
    }

    /**
     * An update is due when the code constant, either etag, or the origin country (the resource
     * country the update task asks for) differs from what is stored. With no rate table row, both
     * comparisons return false, so an update is always due.
     */
    public static boolean needsUpdate() {
        boolean updateTable;

        String chargingRateVersion = ElvavoDatabase.ShatelRateSettings.chargingRateEtag.getString();
        String exchangeRateVersion = ElvavoDatabase.ShatelRateSettings.exchangeRateEtag.getString();
        // The same resource-country lookup that RateUpdateTask sends as the origin country, so a
        // changed SBC allocation forces a refresh.
        String originCountryCode = getResourceCountry(ElvavoDatabase.ServerSettings.getProvisionInfo());

        boolean isSameVersion = isSameVersion(chargingRateVersion, exchangeRateVersion);
        boolean isSameCountry = isSameCountry(originCountryCode);

        updateTable = !isSameCodeVersion() || !isSameVersion || !isSameCountry;

        return updateTable;
    }

    /**
     * A null origin is compared as "", and the result is false when no rate table row exists.
     */
    public static boolean isSameCountry(String originCountryCode) {
        boolean result = false;

        if (originCountryCode == null) {
            originCountryCode = "";
        }

        ShatelRateTableRecord rateTable = findRateTable();
        if (rateTable != null) {
            result = originCountryCode.equals(rateTable.getOriginCountryCode());
        }

        return result;
    }

    /**
     * Both etags must match the stored row; null inputs are compared as "", and a missing row
     * yields false.
     */
    public static boolean isSameVersion(String chargingRateVersion, String exchangeRateVerions) {
        boolean result = false;

        if (chargingRateVersion == null) {
            chargingRateVersion = "";
        }

        if (exchangeRateVerions == null) {
            exchangeRateVerions = "";
        }

        ShatelRateTableRecord rateTable = findRateTable();
        if (rateTable != null) {
            result = (chargingRateVersion.equals(rateTable.getChargingRateEtag()) && exchangeRateVerions.equals(rateTable.getExchangeRateEtag()));
        }

        return result;
    }

    /**
     * False when settings hold no code version or a different one, which is the case before the
     * first committed update.
     */
    public static boolean isSameCodeVersion() {
        boolean result = false;

        String codeVersion = ElvavoDatabase.ShatelRateSettings.codeVersion.getString();
        result = RateTableManager.codeVersion.equals(codeVersion);

        return result;
    }

    public static boolean isUpdating() {
        return updating;
    }

    /*************/
    /*  Utility  */
    /*************/

    public static String getResourceCountry(MUMSApplicationProvisionalInformation provisionalInfo) {
        // Reads allocations from ServerSettings rather than from provisionalInfo, which only gates
        // the lookup; the result is null when nothing is found.
        String country = null;

        if (provisionalInfo != null) {
            List<MUMSInstanceAllocation> allocations = ElvavoDatabase.ServerSettings.getAllocations(MUMSInstanceAllocation.Type.SBC);
            if (allocations.size() > 0) {
                // Only the attribute loop stops on a non-empty value; the allocation loop keeps
                // going, so a later allocation carrying the attribute replaces the value found
                // earlier.
                for (MUMSInstanceAllocation allocation : allocations) {
                    Collection<MUMSAttribute> attributes = allocation.getAttributes();

                    for (MUMSAttribute attribute : attributes) {
                        if (AttributeKey.RESOURCE_COUNTRY.getName().equals(attribute.getName())) {
                            country = attribute.getValue();
                            if (!TextUtils.isEmpty(country)) {
                                break;
                            }
                        }

                        if (!TextUtils.isEmpty(country)) {
                            break;
                        }
                    }
                }
            } else {
                ElvavoLog.info(TAG, "SBC Info not found");
            }
        } else {
            ElvavoLog.info(TAG, "provisionalInfo not found");
        }

        return country;
    }

    /**
     * Returns the origin country saved with the last committed update, or null before any update
     * has been stored.
     */
    public static String getLocalCountry() {
        String localCountry = null;

        ShatelRateTableRecord rateTable = findRateTable();
        if (rateTable != null) {
            localCountry = rateTable.getOriginCountryCode();
        }

        return localCountry;
    }

    /**
     * Formats an amount in the currency's own symbol format, switching to the cents format for
     * values strictly between 0 and 1 when the setting allows and the currency has one.
     */
    public static String formatPrice(float price, int currencyCode, boolean dropTrailingZero, int fractionDigits) {
        if (fractionDigits < 0) {
            fractionDigits = 0;
        }

        // Builds the DecimalFormat pattern: 4 digits with dropTrailingZero gives "0.####", without
        // it "0.0000", and 0 digits gives "0".
        String format = "0";
        if (fractionDigits > 0) {
            format += ".";

            for (int i = 0; i < fractionDigits; i++) {
                format += dropTrailingZero ? "#" : "0";
            }
        }

        DecimalFormat formater = new DecimalFormat(format);
        // FLOOR truncates instead of rounding, so a displayed price never exceeds the stored one;
        // 1.23456 with 4 digits shows 1.2345.
        formater.setRoundingMode(RoundingMode.FLOOR);

        // Unknown codes fall back to US formats through fromCurrencyCode.
        Currency currency = Currency.fromCurrencyCode(currencyCode);
        String currencyISO = currency.currencyISO;
        String displayFormatInNormal = currency.displayFormatInNormal;
        String displayFormatInFractional = currency.displayFormatInFractional;

        // Converting through Float.toString keeps the float's shortest decimal form; widening 0.1f
        // directly would give 0.10000000149011612.
        double value = Double.parseDouble(Float.toString(price));
        String displayFormat;

        // Example with US and cents allowed: 0.5 becomes 50 and shows "US 50 ¢", while 2.5 shows
        // "US$ 2.5". IRR and SAR have no cents format, so they always use the normal one.
        if (ElvavoDatabase.AppConfigSettings.allowCentsCurrencyFormat.getBoolean(true) && !TextUtils.isEmpty(displayFormatInFractional) && value > 0 && value < 1) {
            value *= 100;
            displayFormat = String.format(displayFormatInFractional, currencyISO, formater.format(value));
        } else {
            displayFormat = String.format(displayFormatInNormal, currencyISO, formater.format(value));
        }

        return displayFormat;
    }

    /**
     * Loads the exchange rows for the source currency from the cached exchange table; without that
     * table, only the source-currency string is returned.
     */
    public static String[] formatPrices(float price, int fromCurrencyCode, boolean dropTrailingZero, int fractionDigits) {
        refreshCache(false);

        List<ShatelExchangeRateInfoRecord> rateInfos = null;

        if (exchangeRate != null) {
            rateInfos = findExchangeRateInfos(exchangeRate.getServerId(), fromCurrencyCode);
        }

        return formatAllPrices(price, fromCurrencyCode, rateInfos, dropTrailingZero, fractionDigits);
    }

    /**
     * Element 0 is the price in its own currency; each exchange row then adds at most one
     * converted string, in query order. Negative prices are shown as 0.
     */
    public static String[] formatAllPrices(float price, int fromCurrencyCode, List<ShatelExchangeRateInfoRecord> rateInfos, boolean dropTrailingZero, int fractionDigits) {
        List<String> displayFormats = new ArrayList<>();

        if (price < 0) {
            price = 0;
        }

        displayFormats.add(formatPrice(price, fromCurrencyCode, dropTrailingZero, fractionDigits));

        if (rateInfos != null) {
            boolean allowCent = ElvavoDatabase.AppConfigSettings.allowCentsCurrencyFormat.getBoolean(true);

            for (ShatelExchangeRateInfoRecord rateInfo : rateInfos) {
                String displayFormat;
                String metricFormat;
                // Converted value is price times the row's rate, e.g. 2 × 0.5 = 1.0, before any
                // cents scaling.
                float value = price * rateInfo.getRate();

                // Server-supplied formats are used with String.format and the float value, so they
                // are expected to carry a float conversion such as %.2f.
                if (allowCent && !TextUtils.isEmpty(rateInfo.getDisplayFormatInCent()) && value > 0 && value < 1) {
                    value *= 100;
                    metricFormat = rateInfo.getDisplayFormatInCent();
                } else if (!TextUtils.isEmpty(rateInfo.getDisplayFormatInDollar())) {
                    metricFormat = rateInfo.getDisplayFormatInDollar();
                } else {
                    metricFormat = null;
                }

                displayFormat = null;
                try {
                    if (!TextUtils.isEmpty(metricFormat)) {
                        displayFormat = String.format(metricFormat, value);
                    }
                } catch (Exception e) {
                    displayFormat = null;
                }

                // When no row format applies or the format throws, the built-in currency format
                // for the target code is used on the unscaled converted amount; formatPrice then
                // picks the cents form itself.
                if (displayFormat == null) {
                    displayFormat = formatPrice(price * rateInfo.getRate(), rateInfo.getToCurrency(), dropTrailingZero, fractionDigits);
                }

                if (!TextUtils.isEmpty(displayFormat)) {
                    displayFormats.add(displayFormat);
                }
            }
        }

        return displayFormats.toArray(new String[displayFormats.size()]);
    }

    /**
     * Formats a row's rate in the user's credit currency and any converted currencies, with up to
     * 4 digits, then appends "/unit", e.g. "US 50 ¢/min" for rate 0.5 per minute with US formats
     * and cents allowed.
     */
    private static String[] getDisplayRates(ShatelChargingRateInfoRecord rateInfo, ChargingRateType type) {
        String defaultUnit = null;
        switch (type) {
            case OFFNET_CALL:
                defaultUnit = "min";
                break;

            case SMS:
                defaultUnit = "sms";
                break;
        }

        String[] displayRates = null;
        if (rateInfo != null) {
            String rateUnit = defaultUnit;
            if (!TextUtils.isEmpty(rateInfo.getRateUnit())) {
                rateUnit = rateInfo.getRateUnit();
            }

            // The credit currency from settings decides both the base format and which exchange
            // rows apply.
            int currencyCode = ElvavoDatabase.CreditSettings.creditCurrencyCode.getInt();
            displayRates = formatPrices(rateInfo.getRate(), currencyCode, true, 4);

            if (displayRates != null) {
                for (int i = 0; i < displayRates.length; i++) {
                    if (!TextUtils.isEmpty(displayRates[i])) {
                        displayRates[i] = String.format("%s/%s", displayRates[i], rateUnit);
                    }
                }
            }
        }

        return displayRates != null ? displayRates : new String[0];
    }

    /***************************/
    /*  Start Rate Table Update */
    /**************************/

    public static void updateRates(Context context) {
        startUpdate(context, false);
    }

    /**
     * Does nothing without a current user. Tasks share one single-thread executor, so they run one
     * at a time in submission order; force skips the needsUpdate check and also dumps the raw
     * response to a file.
     */
    public static void startUpdate(Context context, boolean force) {
        String jid = ElvavoDatabase.UserSettings.currentUser.getString();

        if (!TextUtils.isEmpty(jid)) {
            // The executor is created on first use and kept for the life of the process.
            if (updateExecutor == null) {
                updateExecutor = Executors.newSingleThreadExecutor();
            }

            RateUpdateTask updateTask = new RateUpdateTask(context, force);
            updateExecutor.submit(updateTask);
        }
    }

    /**
     * Synchronized on the class so concurrent readers and the updater do not interleave loads.
     * Without force, it only fills fields that are still null, so a missing table is looked up
     * again on every call until it exists.
     */
    private synchronized static void refreshCache(boolean force) {
        if (force || offnetCallRate == null) {
            offnetCallRate = findChargingRate(ChargingRateType.OFFNET_CALL);
        }

        if (force || smsRate == null) {
            smsRate = findChargingRate(ChargingRateType.SMS);
        }

        if (force || exchangeRate == null) {
            exchangeRate = findExchangeRate();
        }
    }


    /**************************/
    /*  Database Operation  */
    /*************************/

    /* ShatelChargingRate */

    private static ShatelChargingRateRecord findChargingRate(ChargingRateType rateType) {
        // Returns the first row whose tableType equals the enum name, or null for a null type or
        // no row.
        ShatelChargingRateRecord rateTable = null;
        if (rateType != null) {
            ObjectContext objectContext = new ObjectContext();
            List<ShatelChargingRateRecord> results = objectContext.queryWhere(ElvavoTable.ShatelChargingRate, "tableType=?", new String[]{rateType.name()});
            if (results.size() > 0) {
                rateTable = results.get(0);
            }
        }

        return rateTable;
    }

    /* ShatelExchangeRate */

    private static void clearExchangeRates(ObjectContext objectContext) {
        // Removes each exchange table row together with the info rows that share its server id.
        if (objectContext != null) {
            List<ShatelExchangeRateRecord> rates = objectContext.queryLimited(ElvavoTable.ShatelExchangeRate, null, -1, -1);
            if (rates.size() > 0) {
                for (ShatelExchangeRateRecord rate : rates) {
                    deleteExchangeRateInfos(objectContext, rate.getServerId());
                    objectContext.deleteById(ElvavoTable.ShatelExchangeRate, rate.getId());
                }
            }
        }
    }

    /**
     * Returns whichever exchange table row the query yields first; handleResponse keeps at most
     * one by clearing before saving.
     */
    private static ShatelExchangeRateRecord findExchangeRate() {
        ObjectContext objectContext = new ObjectContext();
        List<ShatelExchangeRateRecord> results = objectContext.queryLimited(ElvavoTable.ShatelExchangeRate, null, -1, -1);
        return results.size() > 0 ? results.get(0) : null;
    }

    /* ShatelChargingRateInfo */

    private static void deleteChargingRateInfos(ObjectContext objectContext, String serverId) {
        if (objectContext != null) {
            List<ShatelChargingRateInfoRecord> infoRecords;
            // A null server id deletes every charging info row regardless of table.
            if (serverId == null) {
                infoRecords = objectContext.queryLimited(ElvavoTable.ShatelChargingRateInfo, null, -1, -1);
            } else {
                infoRecords = objectContext.queryWhere(ElvavoTable.ShatelChargingRateInfo, "serverId=?", new String[]{serverId});
            }

            if (infoRecords.size() > 0) {
                for (ShatelChargingRateInfoRecord infoRecord : infoRecords) {
                    objectContext.deleteById(ElvavoTable.ShatelChargingRateInfo, infoRecord.getId());
                }
            }
        }
    }

    /**
     * LIKE with "%prefix%" matches the text anywhere in the comma-joined prefix list, so results
     * are only candidates; findMatchingRates confirms them with buildPrefixPattern. An empty
     * prefix returns every row of the table.
     */
    private static List<ShatelChargingRateInfoRecord> findRateInfosByPrefix(String serverId, String prefix) {
        List<ShatelChargingRateInfoRecord> results = null;

        if (!TextUtils.isEmpty(serverId)) {
            if (!TextUtils.isEmpty(prefix)) {
                ObjectContext objectContext = new ObjectContext();
                results = objectContext.queryOrdered(ElvavoTable.ShatelChargingRateInfo, "serverId=? AND destinationPrefixs like ?", new String[]{serverId, "%" + prefix + "%"}, "name ASC");
            } else {
                results = findRateInfosByServer(serverId);
            }
        }

        return results;
    }

    /**
     * Ordered by destination country and then name, which is the order getRatesFor shows when no
     * region is given.
     */
    private static List<ShatelChargingRateInfoRecord> findRateInfosByServer(String serverId) {
        List<ShatelChargingRateInfoRecord> results = null;

        if (!TextUtils.isEmpty(serverId)) {
            ObjectContext objectContext = new ObjectContext();
            results = objectContext.queryOrdered(ElvavoTable.ShatelChargingRateInfo, "serverId=?", new String[]{serverId}, "destinationCountryCode ASC, name ASC");
        }

        return results;
    }

    /**
     * An empty region returns the whole table through findRateInfosByServer.
     */
    private static List<ShatelChargingRateInfoRecord> findRateInfosByCountry(String serverId, String regionCode) {
        List<ShatelChargingRateInfoRecord> results = null;

        if (!TextUtils.isEmpty(serverId)) {
            if (!TextUtils.isEmpty(regionCode)) {
                // Stored destination codes are compared in upper case; Locale.US avoids
                // locale-specific case rules such as the Turkish dotless i.
                regionCode = regionCode.toUpperCase(Locale.US);
                ObjectContext objectContext = new ObjectContext();
                results = objectContext.queryOrdered(ElvavoTable.ShatelChargingRateInfo, "serverId=? AND destinationCountryCode=?", new String[]{serverId, regionCode}, "name ASC");
            } else {
                results = findRateInfosByServer(serverId);
            }
        }

        return results;
    }

    /**
     * Normalizes the number to "+<calling code><digits>", picks candidate rows by destination
     * country (or by "*" for star codes), and returns the rows whose prefixes match, ordered by
     * match length with the longest first. Returns an empty list for a null type.
     */
    private static List<ShatelChargingRateInfoRecord> findMatchingRates(String phoneNumber, String userCountryCode, ChargingRateType type) {
        List<ShatelChargingRateInfoRecord> rateInfos = new ArrayList<>();

        if (type != null) {
            List<Integer> matches = new ArrayList<>();

            refreshCache(false);

            // With no number, the user's region supplies a bare calling code, e.g. "US" gives
            // "+1", so the match returns that country's rows with prefix "1".
            if (TextUtils.isEmpty(phoneNumber)) {
                if (TextUtils.isEmpty(userCountryCode)) {
                    userCountryCode = ElvavoDatabase.UserSettings.getRegionCode();
                }
                phoneNumber = "+" + String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(userCountryCode));
            } else {
                String regionCode = null;
                String callCode = null;
                if (!TextUtils.isEmpty(userCountryCode)) {
                    regionCode = userCountryCode;
                }

                String originalPhoneNumber = phoneNumber;
                // A null result is handled below by prefixing the raw input with the calling code.
                Phonenumber.PhoneNumber phoneNumberPojo = PhoneNumberParser.parsePhoneNumber(originalPhoneNumber);

                // Star codes are excluded from region detection; they are matched only against
                // rows whose prefixes contain "*".
                if (phoneNumberPojo != null && !phoneNumber.contains("*") && TextUtils.isEmpty(regionCode)) {
                    regionCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumberPojo);
                }

                if (phoneNumber.startsWith("+") && !phoneNumber.contains("*")) {
                    if (TextUtils.isEmpty(regionCode)) {
                        // Fallback when neither the caller nor libphonenumber gave a region: the
                        // leading digits are matched against known calling codes.
                        String[] regionInfo = resolveCountryCode(phoneNumber);
                        if (regionInfo != null && !TextUtils.isEmpty(regionInfo[0])) {
                            regionCode = regionInfo[0];
                            callCode = regionInfo[1];
                        }
                    }

                    // A Country sub-region found by area code replaces the broader region, e.g.
                    // "+14165551234" moves from "US" to "CA".
                    String[] regionInfo = resolveCountry(phoneNumber, regionCode);
                    if (!TextUtils.isEmpty(regionInfo[0]) && !regionInfo[0].equals(regionCode)) {
                        regionCode = regionInfo[0];
                        callCode = regionInfo[1];
                    }
                }

                // A detected region becomes the country used for the row lookup; otherwise the
                // user's region is used, except for star codes, which keep no country.
                if (TextUtils.isEmpty(regionCode)) {
                    if (TextUtils.isEmpty(userCountryCode) && !phoneNumber.contains("*")) {
                        userCountryCode = ElvavoDatabase.UserSettings.getRegionCode();
                    }
                } else {
                    userCountryCode = regionCode;
                }

                // Calling code for numbers dialed without "+", taken from the chosen country; with
                // no country it is "", which leaves the number only prefixed by "+".
                if (TextUtils.isEmpty(callCode)) {
                    callCode = !TextUtils.isEmpty(userCountryCode) ? String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(userCountryCode)) : "";
                }

                // Example: a local "5551234" that the parser rejects, with user region "US",
                // becomes "+15551234".
                if (!phoneNumber.startsWith("+")) {
                    if (phoneNumberPojo != null) {
                        phoneNumber = "+" + callCode + String.valueOf(phoneNumberPojo.getNationalNumber());
                    } else {
                        phoneNumber = "+" + callCode + phoneNumber;
                    }
                }
            }

            String rateTable = null;
            switch (type) {
                case OFFNET_CALL:
                    if (offnetCallRate != null) {
                        rateTable = offnetCallRate.getServerId();
                    }
                    break;

                case SMS:
                    if (smsRate != null) {
                        rateTable = smsRate.getServerId();
                    }
                    break;
            }

            if (!TextUtils.isEmpty(rateTable)) {
                List<ShatelChargingRateInfoRecord> records = null;

                if (phoneNumber.contains("*")) {
                    records = findRateInfosByPrefix(rateTable, "*");
                } else if (!TextUtils.isEmpty(userCountryCode)) {
                    // fall back to the root country while no rates exist for the current one
                    while (records == null || records.size() <= 0) {
                        records = findRateInfosByCountry(rateTable, userCountryCode);
                        if (records == null || records.size() <= 0) {
                            String rootCountryCode = getRootCountryCode(userCountryCode);
                            if (!TextUtils.isEmpty(rootCountryCode) && !rootCountryCode.equals(userCountryCode)) {
                                userCountryCode = rootCountryCode;
                            } else {
                                break;
                            }
                        }
                    }
                }

                if (records != null && records.size() > 0) {
                    for (ShatelChargingRateInfoRecord record : records) {
                        String destinationPrefixs = record.getDestinationPrefixs();

                        // Blocked rows and rows without prefixes are never returned, so a blocked
                        // destination yields no rate rather than a blocked one.
                        if (record.isBlocked() || TextUtils.isEmpty(destinationPrefixs)) {
                            continue;
                        }

                        // Rows whose prefix list does not compile to a pattern are skipped.
                        Pattern pattern = buildPrefixPattern(record);
                        if (pattern != null) {
                            Matcher matcher = pattern.matcher(phoneNumber);
                            if (matcher.find()) {
                                // Length includes the "+". Alternatives are tried in listed order,
                                // so a row with "1,1416" reports 2 for "+14165551234", while a row
                                // listing only "1416" reports 5 and ranks first.
                                int matched = matcher.end() - matcher.start();

                                if (matches.size() == 0) {
                                    matches.add(matched);
                                    rateInfos.add(record);
                                } else {
                                    // matches and rateInfos are parallel lists, so both must be
                                    // inserted at the same index. position ends at the first
                                    // existing index whose length is shorter than matched. If no
                                    // existing entry is shorter, the record is appended. Callers
                                    // read only element 0.
                                    int position = -1;
                                    for (int i = 0; i < matches.size(); i++) {
                                        int lastMatch = matches.get(i);
                                        if (matched > lastMatch) {
                                            position = i;
                                            break;
                                        }
                                    }

                                    if (position != -1) {
                                        matches.add(position, matched);
                                        rateInfos.add(position, record);
                                    } else {
                                        matches.add(matched);
                                        rateInfos.add(record);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return rateInfos;
    }

    /* ShatelExchangeRateInfo */

    private static void deleteExchangeRateInfos(ObjectContext objectContext, String serverId) {
        if (objectContext != null) {
            List<ShatelExchangeRateInfoRecord> rateInfos;
            // A null server id deletes every exchange info row.
            if (serverId == null) {
                rateInfos = objectContext.queryLimited(ElvavoTable.ShatelExchangeRateInfo, null, -1, -1);
            } else {
                rateInfos = objectContext.queryWhere(ElvavoTable.ShatelExchangeRateInfo, "serverId=?", new String[]{serverId});
            }

            if (rateInfos.size() > 0) {
                for (ShatelExchangeRateInfoRecord rateInfo : rateInfos) {
                    objectContext.deleteById(ElvavoTable.ShatelExchangeRateInfo, rateInfo.getId());
                }
            }
        }
    }

    /**
     * Returns null when there is no server id; the currency is compared as its decimal string.
     */
    private static List<ShatelExchangeRateInfoRecord> findExchangeRateInfos(String serverId, int fromCurrency) {
        List<ShatelExchangeRateInfoRecord> rateInfos = null;

        if (!TextUtils.isEmpty(serverId)) {
            ObjectContext objectContext = new ObjectContext();
            rateInfos = objectContext.queryWhere(ElvavoTable.ShatelExchangeRateInfo, "serverId=? AND fromCurrency=?", new String[]{serverId, String.valueOf(fromCurrency)});
        }

        return rateInfos;
    }

    /* ShatelRateTable */

    private static ShatelRateTableRecord findRateTable() {
        // The rate table holds one bookkeeping row (origin country and etags); saveEtags reuses it
        // instead of adding more.
        ObjectContext objectContext = new ObjectContext();
        List<ShatelRateTableRecord> rateTables = objectContext.queryLimited(ElvavoTable.ShatelRateTable, null, -1, -1);
        return rateTables.size() > 0 ? rateTables.get(0) : null;
    }


    /*******************/
    /*  Core Function  */
    /*******************/

    public static String[] resolveCountryCode(String phoneNumber) {
        // Returns {countryCode, callPrefix}. For star codes the country comes from the
        // best-matching OFFNET_CALL row and the prefix is "".
        String countryCode = null;
        String callPrefix = null;

        if (!TextUtils.isEmpty(phoneNumber)) {
            if (phoneNumber.contains("*")) {
                List<ShatelChargingRateInfoRecord> matches = findMatchingRates(phoneNumber, null, ChargingRateType.OFFNET_CALL);
                if (matches != null && matches.size() > 0) {
                    ShatelChargingRateInfoRecord record = matches.get(0);
                    countryCode = record.getDestinationCountryCode();
                    callPrefix = "";
                }
            } else {
                if (phoneNumber.startsWith("+")) {
                    phoneNumber = phoneNumber.substring(1);
                }

                // Calling codes have at most 3 digits, so 4 leading digits are enough to start the
                // search from.
                if (phoneNumber.length() > 4) {
                    phoneNumber = phoneNumber.substring(0, 4);
                }

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // shorten the prefix until it is a known country calling code
                while (!TextUtils.isEmpty(phoneNumber)) {
                    try {
                        int code = Integer.parseInt(phoneNumber);
                        String regionCode = phoneUtil.getRegionCodeForCountryCode(code);

                        // "ZZ" is libphonenumber's unknown-region value. Example: "+442071234567"
                        // tries 4420, then 442, then 44, which maps to "GB", giving {"GB", "44"}.
                        if (regionCode != null && !regionCode.equalsIgnoreCase("ZZ")) {
                            countryCode = regionCode;
                            break;
                        }
                    } catch (Exception ex) {
                    }

                    // Non-digit input makes parseInt throw, which is caught above, so the string
                    // is simply shortened; if nothing matches it ends empty and both results are
                    // null.
                    phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
                }

                // The prefix is returned without "+", unlike resolveCountry's Country branch.
                callPrefix = !TextUtils.isEmpty(phoneNumber) ? phoneNumber : null;
            }
        }

        return new String[]{countryCode, callPrefix};
    }


    /************/
    /*  Helper  */
    /***********/

    private static Pattern buildPrefixPattern(ShatelChargingRateInfoRecord rateInfo) {
        Pattern pattern = null;

        if (rateInfo != null) {
            // The stored text is the comma-joined list written by joinList, e.g. "+1416,+1905".
            String regEx = rateInfo.getDestinationPrefixs();
            regEx = regEx.replaceAll(",", "|");
            regEx = regEx.replaceAll("\\+", "");

            // The example becomes "\A(\+)(1416|1905)": anchored at the start of the number, with
            // the "+" as group 1 and literal "*" for star codes.
            regEx = "\\A(\\+)(" + regEx.replaceAll("\\*", "\\\\\\*") + ")";

            try {
                // A pattern that fails to compile is logged and null is returned, so the caller
                // skips that row.
                pattern = Pattern.compile(regEx);
            } catch (Exception ex) {
                ElvavoLog.infoWithThrowable(TAG, ex.toString(), ex);
            }
        }

        return pattern;
    }

    /**
     * Accepts "T"-separated timestamps with a trailing "Z" by dropping the "Z" and replacing "T"
     * with a space before parsing; returns -1 when the input is empty or parsing fails.
     */
    private static long parseDate(String value, String format) {
        long date = -1;

        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(format)) {
            try {
                if (value.endsWith("Z")) {
                    value = value.substring(0, value.length() - 1);
                }
                value = value.replace("T", " ");
                date = new SimpleDateFormat(format, Locale.US).parse(value).getTime();
            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(TAG, "Fail read date from " + value, ex);
            }
        }

        return date;
    }

    /**
     * Parses through BigDecimal and returns defaultValue for empty or unparseable text, logging
     * the failure.
     */
    private static float parseFloat(String value, float defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                defaultValue = new BigDecimal(value).floatValue();
            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable(TAG, "Fail read Float from " + value, ex);
            }
        }

        return defaultValue;
    }

    /**
     * Joins with commas and returns "" for a null list; buildPrefixPattern relies on the commas to
     * split alternatives.
     */
    private static String joinList(List<String> list) {
        StringBuilder joinedString = new StringBuilder();

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    joinedString.append(",");
                }

                joinedString.append(list.get(i));

            }
        }

        return joinedString.toString();
    }


    /*****************/
    /*  Update Task */
    /****************/

    private static class RateUpdateTask implements Runnable {
        /**
         * Used only to send the local broadcast after a committed update.
         */
        private Context context;
        /**
         * Set in run before the request is sent; handleResponse compares against it and saveEtags
         * stores it.
         */
        private String originCountryCode;
        private boolean forceUpdate;

        /**
         * Written by the callback and polled by the executor thread; volatile makes the write
         * visible to the poll loop.
         */
        private volatile boolean done = false;

        public RateUpdateTask(Context context, boolean force) {
            this.context = context;
            this.forceUpdate = force;
        }

        /**
         * Sends one rate request and blocks until the callback finishes. It needs a currency
         * country and a resource country from the SBC allocation; without either, or when no
         * update is due and force is off, nothing is sent.
         */
        @Override
        public void run() {
            // -1 is the fallback when the setting is unset, and fromCurrencyCode turns it into US.
            Currency currency = Currency.fromCurrencyCode(ElvavoDatabase.CreditSettings.creditCurrencyCode.getInt(-1));

            ElvavoLog.debug(RateTableManager.TAG,  "fromCurrencyCountryCode "+ currency.name() + ":" + currency.getCountryCode());

            String fromCurrencyCountryCode = currency.getCountryCode();
            String localCountry = ElvavoDatabase.UserSettings.getRegionCode();
            String originCountryCode = getResourceCountry(ElvavoDatabase.ServerSettings.getProvisionInfo());
            // Read before any update so the server learns which origin the stored tables were
            // built for.
            String prevOriginCountryCode = getLocalCountry();

            if (!TextUtils.isEmpty(fromCurrencyCountryCode) && !TextUtils.isEmpty(originCountryCode)) {
                if (forceUpdate || needsUpdate()) {
                    ElvavoLog.info(TAG, "UpdateRateTableTask Start");

                    this.originCountryCode = originCountryCode;
                    // Set before the connection checks and cleared after them on every path inside
                    // this block, so it also covers attempts that never send a request.
                    updating = true;

                    ConnectionManager connectionManager = null;
                    try {
                        connectionManager = ConnectionManager.getInstance();
                    } catch (Exception ex) {
                    }

                    if (connectionManager != null) {
                        if (connectionManager.isConnected()) {
                            String jid = ElvavoDatabase.UserSettings.currentUser.getString();
                            String carrier = ElvavoStringUtils.parseCarrier(jid);

                            if (jid != null && carrier != null) {
                                GetRatesRequest request = new GetRatesRequest();
                                request.setCarrierName(carrier);

                                if (!TextUtils.isEmpty(localCountry)) {
                                    request.setHomeCountryCode(localCountry);
                                }

                                // On the first update there is no stored origin, so the current
                                // origin is sent as the previous one as well.
                                if (!TextUtils.isEmpty(prevOriginCountryCode)) {
                                    request.setPrevOriginCountryCode(prevOriginCountryCode);
                                } else {
                                    request.setPrevOriginCountryCode(originCountryCode);
                                }

                                request.setOriginCountryCode(originCountryCode);
                                request.setFromCurrencyCountryCode(fromCurrencyCountryCode);

                                ElvavoLog.info(TAG, "originCountryCode:" + originCountryCode);
                                ElvavoLog.info(TAG, "prevOriginCountryCode:" + prevOriginCountryCode);
                                ElvavoLog.info(TAG, "homeCountryCode:" + localCountry);

                                Channel mChannel = connectionManager.getChannel();
                                if (mChannel != null) {
                                    mChannel.sendIQ(new GetRatesQueryPacket(request), new ResponseListener());
                                    ElvavoLog.info(TAG, "Update Request Sent");

                                    // The executor thread stays here until a ResponseListener
                                    // callback sets done. Both onSuccess and onError set it.
                                    // Because the executor has one thread, a later update task
                                    // cannot start before this one returns.
                                    while (!done) {
                                        try {
                                            // Polls every 100 ms; an interrupt is logged and
                                            // polling continues, so only the done flag ends the
                                            // wait.
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            ElvavoLog.errorWithThrowable(TAG, e.toString(), e);
                                        }
                                    }
                                } else {
                                    ElvavoLog.info(TAG, "ElvavoChannel is null");
                                }
                            } else {
                                ElvavoLog.info(TAG, "jid/carrier is null?");
                            }
                        } else {
                            ElvavoLog.info(TAG, "elvavoConnect is not connected");
                        }
                    } else {
                        ElvavoLog.info(TAG, "elvavoConnect is null");
                    }

                    updating = false;
                    ElvavoLog.info(TAG, "UpdateRateTableTask End");
                }
            }
        }

        /**
         * Runs on the callback thread. It replaces charging and exchange data when the table row,
         * code version, origin country or the matching etag differ, then commits everything cached
         * in one ObjectContext.
         */
        private void handleResponse(GetRatesResponse response) {
            if (response != null) {
                // Both checks read the stored state before anything in this response is written.
                boolean isSameCountryVersion = RateTableManager.isSameCountry(originCountryCode);
                boolean isSameCodeVersion = RateTableManager.isSameCodeVersion();

                ElvavoLog.info(TAG, "isSameCountryVersion:" + isSameCountryVersion);
                ElvavoLog.info(TAG, "isSameCodeVersion:" + isSameCodeVersion);

                boolean commit = false;
                ObjectContext objectContext = new ObjectContext();
                ShatelRateTableRecord rateTable = findRateTable();

                if (rateTable != null) {
                    ElvavoLog.info(TAG, "Local ChargingRateEtag():" + rateTable.getChargingRateEtag());
                } else {
                    ElvavoLog.info(TAG, "Local ChargingRateEtag():x");
                }

                ElvavoLog.info(TAG, "Server ChargingRateEtag():" + response.getChargingRateEtag());

                // A forced update writes the raw response text to a timestamped file on external
                // storage; failures are only logged.
                if (forceUpdate) {
                    ElvavoLog.info(TAG, "Save Response");

                    BufferedWriter writer = null;
                    File file;

                    try {
                        file = new File(Environment.getExternalStorageDirectory(), "Rate_Table_" + System.currentTimeMillis() + ".txt");
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                        writer.write(response.getResponseText());
                        ElvavoLog.info(TAG, "Save Response Success " + file.getPath());
                    } catch (Exception ex) {
                        ElvavoLog.info(TAG, "Save Response Failure " + ex.toString());
                    }

                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception ex) {
                            ElvavoLog.errorWithThrowable(TAG, ex.toString(), ex);
                        }
                    }
                }

                // The charging tables are replaced only when the response carries charging rates;
                // without them nothing is deleted and commit stays false for this part.
                if (rateTable == null || !isSameCodeVersion || !isSameCountryVersion || !response.getChargingRateEtag().equals(rateTable.getChargingRateEtag())) {
                    if (response.getChargingRates() != null) {
                        // Old info rows of both types are removed by their table's server id
                        // before new ones are cached, so stale rows from a previous server id do
                        // not linger.
                        ShatelChargingRateRecord tableRecord = findChargingRate(ChargingRateType.OFFNET_CALL);
                        if (tableRecord != null) {
                            deleteChargingRateInfos(objectContext, tableRecord.getServerId());
                        }

                        tableRecord = findChargingRate(ChargingRateType.SMS);
                        if (tableRecord != null) {
                            deleteChargingRateInfos(objectContext, tableRecord.getServerId());
                        }

                        for (ChargingRates rates : response.getChargingRates()) {
                            try {
                                // valueOf throws on an unknown type name; the catch logs it and
                                // the remaining rate sets are still saved.
                                ChargingRateType rateType = ChargingRateType.valueOf(rates.getType());
                                if (rateType != null) {
                                    saveChargingRate(objectContext, rates, rateType);
                                }
                            } catch (Exception ex) {
                                ElvavoLog.errorWithThrowable(TAG, "Error on ChargingRateType " + rates.getType(), ex);
                            }
                        }

                        ElvavoLog.info(TAG, "ChargingRate update success");
                        commit = true;
                    } else {
                        ElvavoLog.info(TAG, "ChargingRates missing");
                    }
                } else {
                    ElvavoLog.info(TAG, "ChargingRate is up-to-date");
                }

                if (rateTable != null) {
                    ElvavoLog.info(TAG, "Local ExchangeRateEtag():" + rateTable.getExchangeRateEtag());
                } else {
                    ElvavoLog.info(TAG, "Local ExchangeRateEtag():x");
                }

                ElvavoLog.info(TAG, "Server ExchangeRateEtag():" + response.getExchangeRateEtag());

                // The exchange tables are cleared whenever they are out of date, even if the
                // response carries no exchange rates.
                if (rateTable == null || !isSameCodeVersion || !isSameCountryVersion || !response.getExchangeRateEtag().equals(rateTable.getExchangeRateEtag())) {
                    clearExchangeRates(objectContext);

                    if (response.getExchangeRates() != null) {
                        // Only the first exchange-rate set is stored, matching findExchangeRate,
                        // which reads a single table row.
                        if (response.getExchangeRates().size() > 0) {
                            saveExchangeRate(objectContext, response.getExchangeRates().get(0));
                        }
                        ElvavoLog.info(TAG, "ExchangeRates update success");
                        commit = true;
                    } else {
                        ElvavoLog.info(TAG, "ExchangeRates missing");
                        commit = true;
                    }
                } else {
                    ElvavoLog.info(TAG, "ExchangeRates is up-to-date");
                }

                // Stores the code version first and caches the etag row, so the save writes the
                // table data and bookkeeping together.
                if (commit) {
                    ElvavoDatabase.ShatelRateSettings.codeVersion.setString(RateTableManager.codeVersion);
                    saveEtags(objectContext, response.getChargingRateEtag(), response.getExchangeRateEtag());

                    // The in-memory caches are reset only when the save succeeds; on failure they
                    // keep serving the old data.
                    if (objectContext.saveAllReplacing(true)) {
                        synchronized (rateCache) {
                            rateCache.clear();
                        }

                        // Must follow the cache clear and precede the refill, because getRatesFor
                        // reads the table records this reload sets.
                        refreshCache(true);
                        ElvavoLog.info(TAG, "Update success");

                        long startTime = System.currentTimeMillis();
                        ElvavoLog.info(TAG, "Start Update Cache " + startTime);

                        try {
                            // Refills rateCache for every known country and both types, so later
                            // reads hit the cache; an exception stops the refill and is logged.
                            List<CountryRecord> countries = DatabaseObjectFactory.CountryDao.getCountries(Locale.getDefault().toString());
                            for (CountryRecord country : countries) {
                                getRatesFor(country.getCountryCode(), ChargingRateType.OFFNET_CALL, true);
                                getRatesFor(country.getCountryCode(), ChargingRateType.SMS, true);
                            }
                        } catch (Exception ex) {
                            ElvavoLog.errorWithThrowable(TAG, ex.toString(), ex);
                        }

                        long endTime = System.currentTimeMillis();
                        ElvavoLog.info(TAG, "Finish Update Cache " + endTime);
                        ElvavoLog.info(TAG, "Time Spent:" + (endTime - startTime));

                        if (context != null) {
                            Intent intent = new Intent("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    } else {
                        ElvavoLog.info(TAG, "Update failure");
                    }
                }
            }
        }

        /**
         * Reuses the single rate table row or creates one, and writes this task's origin country
         * with both etags; null or empty etags are stored as "".
         */
        private void saveEtags(ObjectContext objectContext, String chargingRateVersion, String exchangeRateVerions) {
            if (objectContext != null) {
                if (TextUtils.isEmpty(chargingRateVersion)) {
                    chargingRateVersion = "";
                }

                if (TextUtils.isEmpty(exchangeRateVerions)) {
                    exchangeRateVerions = "";
                }

                ShatelRateTableRecord rateTableRecord = findRateTable();
                if (rateTableRecord == null) {
                    rateTableRecord = DatabaseObjectFactory.newShatelRateTable();
                }

                rateTableRecord.setOriginCountryCode(originCountryCode);
                rateTableRecord.setChargingRateEtag(chargingRateVersion);
                rateTableRecord.setExchangeRateEtag(exchangeRateVerions);

                objectContext.cacheObject(rateTableRecord);
            }
        }

        /**
         * Keeps the existing table row of this type, so its id is preserved, and overwrites its
         * fields; a fresh info row is created for every rate in the set.
         */
        private void saveChargingRate(ObjectContext objectContext, ChargingRates chargingRates, ChargingRateType rateType) {
            if (objectContext != null && chargingRates != null && rateType != null) {
                // Looked up before the new rows are saved, so this finds the row from the previous
                // commit.
                ShatelChargingRateRecord tableRecord = findChargingRate(rateType);
                if (tableRecord == null) {
                    tableRecord = DatabaseObjectFactory.newShatelChargingRate();
                }

                String serverId = chargingRates.getId();
                String carrier = chargingRates.getCarrier();
                // parseDate rewrites the "T" separator to a space, which is why the pattern uses a
                // space.
                long startDate = RateTableManager.parseDate(chargingRates.getStartDate(), "yyyy-MM-dd HH:mm:ss");
                long endDate = RateTableManager.parseDate(chargingRates.getEndDate(), "yyyy-MM-dd HH:mm:ss");
                int currency = chargingRates.getCurrency();

                tableRecord.setServerId(serverId);
                tableRecord.setCarrier(carrier);
                tableRecord.setStartDate(startDate);
                tableRecord.setEndDate(endDate);
                tableRecord.setCurrency(currency);
                tableRecord.setTableType(rateType.name());

                objectContext.cacheObject(tableRecord);
                List<ChargingRatesInfo> rateInfos = chargingRates.getRates();

                if (rateInfos != null) {
                    for (ChargingRatesInfo rateInfo : rateInfos) {
                        ShatelChargingRateInfoRecord tableInfoRecord = DatabaseObjectFactory.newShatelChargingRateInfo();

                        String destinationCountryCode = rateInfo.getDestinationCountryCode();
                        String name = rateInfo.getName();
                        String packageId = rateInfo.getPackageId();
                        String homeArea = rateInfo.getHomeArea();
                        String originArea = rateInfo.getOriginArea();
                        // Stored comma-joined for the LIKE search and buildPrefixPattern.
                        String destinationPrefixs = RateTableManager.joinList(rateInfo.getDestinationPrefixs());
                        float connectionFee = RateTableManager.parseFloat(rateInfo.getConnectionFee(), 0);
                        float rate = RateTableManager.parseFloat(rateInfo.getRate(), 0);
                        String rateUnit = rateInfo.getRateUnit();
                        boolean blocked = rateInfo.isBlocked();

                        tableInfoRecord.setServerId(serverId);
                        tableInfoRecord.setDestinationCountryCode(destinationCountryCode);
                        tableInfoRecord.setName(name);
                        tableInfoRecord.setPackageId(packageId);
                        tableInfoRecord.setHomeArea(homeArea);
                        tableInfoRecord.setOriginArea(originArea);
                        tableInfoRecord.setDestinationPrefixs(destinationPrefixs);
                        tableInfoRecord.setConnectionFee(connectionFee);
                        tableInfoRecord.setRate(rate);
                        tableInfoRecord.setRateUnit(rateUnit);
                        tableInfoRecord.setBlocked(blocked);

                        objectContext.cacheObject(tableInfoRecord);
                    }
                } else {
                    ElvavoLog.info(TAG, "rates not found");
                }
            }
        }

        /**
         * Always creates a new table row; this relies on handleResponse having run
         * clearExchangeRates first, since that is the only path that calls it.
         */
        private void saveExchangeRate(ObjectContext objectContext, ExchangeRates exchangeRates) {
            if (objectContext != null && exchangeRates != null) {
                // Info rows take the set's server id, which findExchangeRateInfos later filters
                // on.
                ShatelExchangeRateRecord tableRecord = DatabaseObjectFactory.newShatelExchangeRate();

                String serverId = exchangeRates.getId();
                String carrier = exchangeRates.getCarrier();

                tableRecord.setServerId(serverId);
                tableRecord.setCarrier(carrier);

                objectContext.cacheObject(tableRecord);
                List<ExchangeRatesInfo> rateInfos = exchangeRates.getRates();

                if (rateInfos != null) {
                    for (ExchangeRatesInfo rateInfo : rateInfos) {
                        ShatelExchangeRateInfoRecord infoRecord = DatabaseObjectFactory.newShatelExchangeRateInfo();

                        int fromCurrency = rateInfo.getFromCurrency();
                        int toCurrency = rateInfo.getToCurrency();
                        float rate = RateTableManager.parseFloat(rateInfo.getRate(), 0);
                        int precision = rateInfo.getPrecision();
                        String displayFormatInDollar = rateInfo.getDisplayFormatInDollar();
                        String displayFormatInCent = rateInfo.getDisplayFormatInCent();

                        infoRecord.setServerId(serverId);
                        infoRecord.setFromCurrency(fromCurrency);
                        infoRecord.setToCurrency(toCurrency);
                        infoRecord.setRate(rate);
                        infoRecord.setPrecision(precision);
                        infoRecord.setDisplayFormatInDollar(displayFormatInDollar);
                        infoRecord.setDisplayFormatInCent(displayFormatInCent);

                        objectContext.cacheObject(infoRecord);
                    }
                } else {
                    ElvavoLog.info(TAG, "rates not found");
                }
            }
        }

        /**
         * Bridges the IQ callback to the waiting task: whatever the outcome, done ends up true,
         * which releases the executor thread.
         */
        private class ResponseListener implements ElvavoIQCallback {
            @Override
            public void onSuccess(String requestId, ElvavoIQ response) {
                GetRatesResponse ratesResponse = null;

                // A reply of another packet type fails the cast, is logged, and is treated like an
                // empty reply.
                try {
                    ratesResponse = (GetRatesResponse) response;
                } catch (Exception e) {
                    ratesResponse = null;
                    ElvavoLog.errorWithThrowable(TAG, "error on getting", e);
                }

                if (ratesResponse != null) {
                    ElvavoLog.info(TAG, "Update Response Received");
                    // Exceptions from handleResponse are caught here so that done is still set;
                    // otherwise the executor thread would keep polling.
                    try {
                        handleResponse(ratesResponse);
                    } catch (Exception e) {
                        ElvavoLog.errorWithThrowable(TAG, e.toString(), e);
                    }
                } else {
                    ElvavoLog.info(TAG, "Update Response X");
                }

                done = true;
            }

            @Override
            public void onError(ElvavoIQ response) {
                ElvavoLog.info(TAG, "error:" + response.getError());
                ElvavoLog.info(TAG, "Update Response X");
                // No data is written on error; the stored tables and etags stay as they were, so
                // needsUpdate keeps reporting the same result.
                done = true;
            }
        }
    }
}
