/*
 * Keeps the SDK's persistent settings as named SettingValue keys, grouped by area into static
 * nested classes, with helpers that add behaviour on top of the raw key-value store. Sensitive
 * strings (password, token, verify device secret) pass through readSetting and writeSetting, which
 * run AesCrypto on every value. Provisioning data is stored as one JSON string and cached,
 * decoded, in a volatile field. saveProvisionInfo writes that JSON, drops the cache, copies the
 * attributes into individual settings and sends a local broadcast, and updateAllocations merges
 * pushed allocations into that data before saving it again. The user profile is read from the
 * UserProfile table row of the current user when one exists, otherwise from separate profile keys.
 * clearCachedValues resets the user caches but leaves the provisioning cache alone.
 */
package com.elvavo.database;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.ElvavoLog;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation.Priority;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation.Type;
import com.elvavo.notification.ProfileUpdateNotification;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.AesCrypto;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A static-only holder: the nested classes carry the keys, and the outer class only shares the
 * encryption helpers and the cache reset.
 */
public class ElvavoDatabase {

    private static final String LOG_TAG = ElvavoDatabase.class.getSimpleName();

    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private ElvavoDatabase() {
    }

    /**
     * Resets only the weak user-profile reference, the region code and the DatabaseObjectFactory
     * cache. ServerSettings.provisionInfo is not touched, so decoded provisioning data survives
     * this call until saveProvisionInfo runs.
     */
    public static void clearCachedValues() {
        UserSettings.cachedUserProfile = null;
        UserSettings.cachedRegionCode = null;
        DatabaseObjectFactory.clearCache();
    }

    /**
     * Counterpart of writeSetting: a stored value is decrypted before it is returned. A null
     * stored string is logged with its key and returns null without calling AesCrypto. Any value
     * that was written in plain form would also be passed to decrypt here, so keys read through
     * this helper must only be written through writeSetting.
     */
    protected static String readSetting(SettingValue setting) {
        String ret = null;
        String value = setting.getString();
        if (value != null) {
            ret = AesCrypto.decrypt(value);
        } else {
            ElvavoLog.error("entry value is null!!! key: " + setting.getKey());
        }
        return ret;
    }

    /**
     * Null is stored as null, not encrypted, so a later readSetting on the same key takes its null
     * branch and logs an error. Any non-null value, including an empty string, is encrypted before
     * storage.
     */
    protected static void writeSetting(SettingValue setting, String value) {
        if (value != null) {
            value = AesCrypto.encrypt(value);
        }
        setting.setString(value);
    }

    // SdkSettings keys
    public static class SdkSettings {
        /**
         * Keys in this group share the "com.elvavo.sdk." prefix that setSdkSetting checks. Values
         * are read and written through the SettingValue accessors, or by raw key through
         * setSdkSetting.
         */
        public static final SettingValue applicationKey = new SettingValue("com.elvavo.sdk.application.key");
        public static final SettingValue applicationSecret = new SettingValue("com.elvavo.sdk.application.secret");
        public static final SettingValue applicationIdentifier = new SettingValue("com.elvavo.sdk.application.identifier");
        public static final SettingValue applicationVersion = new SettingValue("com.elvavo.sdk.application.version");
        public static final SettingValue carrier = new SettingValue("com.elvavo.sdk.carrier");
        public static final SettingValue developerKey = new SettingValue("com.elvavo.sdk.developer.key");
        public static final SettingValue developerSecret = new SettingValue("com.elvavo.sdk.developer.secret");
        public static final SettingValue signupServer = new SettingValue("com.elvavo.sdk.signup.server");
        public static final SettingValue signupServerPort = new SettingValue("com.elvavo.sdk.signup.server.port");
        public static final SettingValue signupServerBk = new SettingValue("com.elvavo.sdk.signup.server.bk");
        public static final SettingValue signupServerPortBk = new SettingValue("com.elvavo.sdk.signup.server.port.bk");
        public static final SettingValue signupServerTlsEnabled = new SettingValue("com.elvavo.sdk.signup.server.tls.enabled");
        public static final SettingValue httpsSignupServer = new SettingValue("com.elvavo.sdk.https.signup.server");
        public static final SettingValue httpsSignupServerPort = new SettingValue("com.elvavo.sdk.https.signup.server.port");
        public static final SettingValue httpsSignupServerBk = new SettingValue("com.elvavo.sdk.https.signup.server.bk");
        public static final SettingValue httpsSignupServerPortBk = new SettingValue("com.elvavo.sdk.https.signup.server.port.bk");
        public static final SettingValue sbcBk = new SettingValue("com.elvavo.sdk.sbc.bk");
        public static final SettingValue sbcPushBk = new SettingValue("com.elvavo.sdk.sbcpush.bk");
        public static final SettingValue backgroundKeepAliveSeconds = new SettingValue("com.elvavo.sdk.background.keep.alive.seconds");
        public static final SettingValue backgroundKeepOnlineSeconds = new SettingValue("com.elvavo.sdk.background.keep.online.seconds");
        public static final SettingValue debugLevel = new SettingValue("com.elvavo.sdk.debug.level");
        public static final SettingValue enableNativeContactIntegration = new SettingValue("com.elvavo.sdk.enable_native_contact_integration");
        public static final SettingValue developerCapabilities = new SettingValue("com.elvavo.sdk.developer.capabilities");
        public static final SettingValue developerExpires = new SettingValue("com.elvavo.sdk.developer.expires");
        public static final SettingValue developerCapsig = new SettingValue("com.elvavo.sdk.developer.capsig");
        public static final SettingValue developerProduction = new SettingValue("com.elvavo.sdk.developer.production");
        public static final SettingValue enableSyncAddressBook = new SettingValue("com.elvavo.sdk.developer.enable.syncaddressbook");
        public static final SettingValue developerCustomersApp = new SettingValue("com.elvavo.sdk.developer.customersapp");

        /**
         * Only keys with the "com.elvavo.sdk." prefix are accepted; anything else, including null,
         * is ignored without notice. Some ServerSettings keys share that prefix and can be written
         * here too.
         */
        public static void setSdkSetting(String key, Object value) {
            if (key == null || !key.startsWith("com.elvavo.sdk.")) {
                return;
            }

            // The value is passed untyped to SettingTable.saveValue, which decides how it is
            // stored. No SettingValue object or cache in this class is consulted or updated here.
            SettingTable.saveValue(key, value);
        }
    }

    // CreditSettings keys
    public static class CreditSettings {
        /**
         * The first five keys map one-to-one onto fields of MUMSCreditInformation.
         * preapaidUserType is not part of that round trip.
         */
        public static final SettingValue creditAccountState = new SettingValue("com.elvavo.user.credit.account.state");
        public static final SettingValue creditBalanceState = new SettingValue("com.elvavo.user.credit.balance.state");
        public static final SettingValue creditBalance = new SettingValue("com.elvavo.user.credit.balance");
        public static final SettingValue creditCurrencyCode = new SettingValue("com.elvavo.user.credit.currency.code");
        public static final SettingValue creditExpiration = new SettingValue("com.elvavo.user.credit.expiration");
        public static final SettingValue preapaidUserType = new SettingValue("com.elvavo.user.type.preapaid");

        /**
         * Builds a new object on each call from the five stored keys, so changes to the returned
         * object are not persisted unless it is passed back to saveCreditInformation. Unset keys
         * get whatever the no-argument getInt, getDouble and getLong accessors return.
         */
        public static MUMSCreditInformation getCreditInformation() {
            MUMSCreditInformation creditInformation = new MUMSCreditInformation();

            creditInformation.setAccountStatus(creditAccountState.getInt());
            creditInformation.setCreditStatus(creditBalanceState.getInt());
            creditInformation.setCurrentBalance(creditBalance.getDouble());
            creditInformation.setCurrencyCode(creditCurrencyCode.getInt());
            creditInformation.setCreditExpirationTimestamp(creditExpiration.getLong());

            return creditInformation;
        }

        /**
         * Writes the same five fields that getCreditInformation reads. A null argument throws
         * NullPointerException on the first getter, before anything is written. Each setter writes
         * one key, so a failure part way through leaves earlier keys updated.
         */
        public static void saveCreditInformation(MUMSCreditInformation creditInformation) {
            creditAccountState.setInt(creditInformation.getAccountStatus());
            creditBalanceState.setInt(creditInformation.getCreditStatus());
            creditBalance.setDouble(creditInformation.getCurrentBalance());
            creditCurrencyCode.setInt(creditInformation.getCurrencyCode());
            creditExpiration.setLong(creditInformation.getCreditExpirationTimestamp());
        }
    }

    // SurveySettings keys
    public static class SurveySettings {
        /**
         * sdkSurveyEnabled sits under the "com.elvavo.sdk." prefix and systemSurveyEnabled under
         * "com.elvavo.system."; applySurveySettings only resets the system one.
         */
        public static final SettingValue sdkSurveyEnabled = new SettingValue("com.elvavo.sdk.user.survey.enabled");
        public static final SettingValue systemSurveyEnabled = new SettingValue("com.elvavo.system.user.survey.enabled");
        public static final SettingValue surveyUrlCallOnnet = new SettingValue("com.elvavo.system.user.survey.url.call.onnet");
        public static final SettingValue surveyUrlCallOffnet = new SettingValue("com.elvavo.system.user.survey.url.call.offnet");
        public static final SettingValue surveyUrlLog = new SettingValue("com.elvavo.system.user.survey.url.log");
        public static final SettingValue surveyUrlIm = new SettingValue("com.elvavo.system.user.survey.url.im");
        public static final SettingValue surveyUrlSms = new SettingValue("com.elvavo.system.user.survey.url.sms");
        public static final SettingValue surveyImFrequency = new SettingValue("com.elvavo.system.user.survey.im.frequency");
    }

    // VerifySettings keys
    public static class VerifySettings {
        public static final SettingValue verityCapabilities = new SettingValue("com.elvavo.connect.verity.capabilities");
        public static final SettingValue verifyCapsig = new SettingValue("com.elvavo.connect.verify.capsig");
        public static final SettingValue verityExpires = new SettingValue("com.elvavo.connect.verity.expires");
        /**
         * Kept private so the secret can only be reached through the encrypting accessors below.
         */
        private static final SettingValue verifyDeviceSecret = new SettingValue("com.elvavo.connect.verify.device.secret");

        public static String getVerifyDeviceSecret() {
            return readSetting(verifyDeviceSecret);
        }

        /**
         * A null secret is stored as null rather than encrypted (see writeSetting).
         */
        public static void setVerifyDeviceSecret(String secret) {
            writeSetting(verifyDeviceSecret, secret);
        }
    }

    // FacebookSettings keys
    public static class FacebookSettings {
        public static final SettingValue facebookId = new SettingValue("com.elvavo.user.social.facebook.id");
        public static final SettingValue facebookDisplayName = new SettingValue("com.elvavo.user.soical.facebook.displayname");
        public static final SettingValue facebookToken = new SettingValue("com.elvavo.user.social.facebook.token");
        public static final SettingValue facebookExpires = new SettingValue("com.elvavo.user.social.facebook.expires");
        public static final SettingValue facebookSyncTime = new SettingValue("com.elvavo.user.social.facebook.synctime");

        /**
         * The string keys are set to empty strings, not null, and the sync time to zero. Readers
         * of these keys therefore see "" after a clear rather than an absent value.
         */
        public static void clearFacebookSettings() {
            // Facebook settings.
            facebookId.setString("");
            facebookDisplayName.setString("");
            facebookToken.setString("");
            facebookExpires.setString("");
            facebookSyncTime.setLong(0);
        }
    }

    // ContactSyncSettings keys
    public static class ContactSyncSettings {
        /**
         * These keys differ from the "com.elvavo." naming used elsewhere; they are still plain
         * SettingValue keys in the same store.
         */
        public static final SettingValue importedAddressBook = new SettingValue("Data:ImportedAddressBook");
        public static final SettingValue rosterVersion = new SettingValue("Service:RosterVersion");
        public static final SettingValue contactSyncedVersionFull = new SettingValue("com.elvavo.contact.synced.version.full");
        public static final SettingValue contactSyncedUpdateTime = new SettingValue("com.elvavo.contact.synced.updateTime");

        /**
         * Address-book sync on reconnect follows the SDK's sync switch (ConnectionConfiguration.setPushEnabled).
         */
        public static boolean isSyncEnabled() {
            // The switch is read from the SdkSettings key, not from one of this class's keys. It
            // defaults to false when the key has never been set.
            return SdkSettings.enableSyncAddressBook.getBoolean(false);
        }
    }

    // SmsSettings keys
    public static class SmsSettings {
        /**
         * Eight overridable limits: China (cn) versus rest (row), single (short) versus
         * concatenated (long), and ASCII versus Unicode.
         */
        public static final SettingValue smsCnShortAsciiCharPerMsg = new SettingValue("com.elvavo.service.sms.cn.short.ascii.charpermsg");
        public static final SettingValue smsCnShortUnicodeCharPerMsg = new SettingValue("com.elvavo.service.sms.cn.short.unicode.charpermsg");
        public static final SettingValue smsCnLongAsciiCharPerMsg = new SettingValue("com.elvavo.service.sms.cn.long.ascii.charpermsg");
        public static final SettingValue smsCnLongUnicodeCharPerMsg = new SettingValue("com.elvavo.service.sms.cn.long.unicode.charpermsg");
        public static final SettingValue smsRowShortAsciiCharPerMsg = new SettingValue("com.elvavo.service.sms.row.short.ascii.charpermsg");
        public static final SettingValue smsRowShortUnicodeCharPerMsg = new SettingValue("com.elvavo.service.sms.row.short.unicode.charpermsg");
        public static final SettingValue smsRowLongAsciiCharPerMsg = new SettingValue("com.elvavo.service.sms.row.long.ascii.charpermsg");
        public static final SettingValue smsRowLongUnicodeCharPerMsg = new SettingValue("com.elvavo.service.sms.row.long.unicode.charpermsg");

        /**
         * Picks one of the eight keys from three inputs and falls back to a built-in default when
         * that key is unset. For example, ASCII on a non-China carrier for a concatenated message
         * reads smsRowLongAsciiCharPerMsg, or 152 if unset. Any non-ASCII encoding on a China
         * carrier for a single message gives smsCnShortUnicodeCharPerMsg, or 65. A null encoding
         * throws NullPointerException at the switch.
         */
        public static int getSmsCharsPerMessage(ElvavoStringUtils.StringEncoding encoding, boolean isChinaCarrier, boolean isConcatenatedMessage) {
            int count;
            switch (encoding) {
                case ASCII: {
                    if (isChinaCarrier) {
                        if (isConcatenatedMessage) {
                            count = smsCnLongAsciiCharPerMsg.getInt(122);
                        } else {
                            count = smsCnShortAsciiCharPerMsg.getInt(130);
                        }
                    } else {
                        if (isConcatenatedMessage) {
                            count = smsRowLongAsciiCharPerMsg.getInt(152);
                        } else {
                            count = smsRowShortAsciiCharPerMsg.getInt(160);
                        }
                    }
                    break;
                }
                // Every encoding other than ASCII takes the Unicode limits.
                default: {
                    if (isChinaCarrier) {
                        if (isConcatenatedMessage) {
                            count = smsCnLongUnicodeCharPerMsg.getInt(61);
                        } else {
                            count = smsCnShortUnicodeCharPerMsg.getInt(65);
                        }
                    } else {
                        if (isConcatenatedMessage) {
                            count = smsRowLongUnicodeCharPerMsg.getInt(66);
                        } else {
                            count = smsRowShortUnicodeCharPerMsg.getInt(70);
                        }
                    }
                    break;
                }
            }
            return count;
        }
    }

    // ServerSettings keys
    public static class ServerSettings {
        public static final SettingValue mumsConnectionAbsence = new SettingValue("com.elvavo.mums.successful.management.connection.absence");
        public static final SettingValue voipEnabled = new SettingValue("com.elvavo.service.voip.enabled");
        public static final SettingValue imEnabled = new SettingValue("com.elvavo.service.im.enabled");
        public static final SettingValue groupParticipantMax = new SettingValue("com.elvavo.im.group.participant.max");
        public static final SettingValue offlineMessageBatchSize = new SettingValue("com.elvavo.im.offline.message.batch.size");
        public static final SettingValue voipDomainName = new SettingValue("com.elvavo.service.voip.domain.name");
        public static final SettingValue gcmPushToken = new SettingValue("com.elvavo.device.gcm.push.token");
        public static final SettingValue jpushPushToken = new SettingValue("com.elvavo.device.jpush.push.token");
        public static final SettingValue freshStartup = new SettingValue("com.elvavo.system.fresh.startup");
        public static final SettingValue newSignup = new SettingValue("com.elvavo.system.new_signup");
        public static final SettingValue defaultVideoUrl = new SettingValue("com.elvavo.maaiime.default.video.url");
        public static final SettingValue accDefaultVideoUrl = new SettingValue("com.elvavo.maaiime.acc.default.video.url");
        public static final SettingValue voipIceDisabled = new SettingValue("com.elvavo.service.voip.ice.disabled");
        public static final SettingValue voipPacketLossThreshold = new SettingValue("com.elvavo.service.voip.packetlossthreshold");
        public static final SettingValue voipSettingsDefault = new SettingValue("com.elvavo.voip.settings.default");
        public static final SettingValue voipSettingsIce = new SettingValue("com.elvavo.voip.settings.ice");
        public static final SettingValue countryListVersion = new SettingValue("com.elvavo.system.country_list.version");
        public static final SettingValue externalPageUrl = new SettingValue("com.elvavo.external.page.url");
        public static final SettingValue voipRoute = new SettingValue("com.elvavo.service.voip.route");
        /**
         * These four keys start with "com.elvavo.sdk.", so they can also be written through
         * SdkSettings.setSdkSetting.
         */
        public static final SettingValue xmppSlimEnabled = new SettingValue("com.elvavo.sdk.xmpp.slim.enabled");
        public static final SettingValue xmppSlimEnabledBackdoor = new SettingValue("com.elvavo.sdk.xmpp.slim.enabled.backdoor");
        public static final SettingValue mssEnabledBackdoor = new SettingValue("com.elvavo.sdk.mss.enabled.backdoor");
        public static final SettingValue callSrtpEnabled = new SettingValue("com.elvavo.sdk.call.srtp.enabled");
        public static final SettingValue gcmHeartbeatIntervalSeconds = new SettingValue("com.elvavo.android.gcm.heartbeat.interval.second");
        /**
         * When true, both saveProvisionInfo and updateAllocations return without writing anything.
         */
        public static final SettingValue provisionIgnoreUpdate = new SettingValue("com.elvavo.debug.provision.ignore_update");
        public static final SettingValue connectionTimeout = new SettingValue("com.elvavo.sdk.connection.timeout");
        public static final SettingValue connectionTimeoutBackdoor = new SettingValue("com.elvavo.sdk.connection.timeout.backdoor");

        /**
         * Decoded provisioning data shared by getProvisionInfo, saveProvisionInfo and
         * updateAllocations. It is volatile, so a write is seen by other threads. The null check
         * and the fill in getProvisionInfo are not atomic, though, so two threads can both parse
         * and one result replaces the other.
         */
        private static volatile MUMSApplicationProvisionalInformation provisionInfo = null;

        /**
         * Writes every key in the notification's bundle as a setting, not only survey keys, in one
         * ObjectContext batch with replacement. If the bundle lacks systemSurveyEnabled, that key
         * is then cleared to null, so an earlier "enabled" value does not carry over from a
         * previous provisioning.
         */
        public static void applySurveySettings(ProfileUpdateNotification profileUpdate) {
            ObjectContext context = new ObjectContext();
            boolean surveyEnabled = false;

            for (String key : profileUpdate.getBundle().keySet()) {
                // Only records whether the system survey key appeared; the key's value is still
                // written by the line below like any other.
                if (!surveyEnabled && SurveySettings.systemSurveyEnabled.getKey().equals(key)) {
                    surveyEnabled = true;
                }

                String value = profileUpdate.getString(key);
                DatabaseObjectFactory.SettingDao.getSetting(key, context).setValue(value);
            }

            // All bundle values are saved together after the loop. The reset of
            // systemSurveyEnabled comes after this batch, and only when the key was not in the
            // batch, so the two writes never target the same key.
            context.saveAllReplacing(true);
            if (!surveyEnabled) {
                ElvavoLog.debug("Survey is not enabled.");
                SurveySettings.systemSurveyEnabled.setString(null);
            }
        }

        /**
         * Returns the shared cached instance, not a copy. Changes made to it by a caller are
         * visible to later callers until the cache is cleared by saveProvisionInfo.
         */
        public static MUMSApplicationProvisionalInformation getProvisionInfo() {
            // Local cache to avoid db query each time
            if (provisionInfo == null) {
                // Provision info is stored as a single JSON string under "com.elvavo.provision".
                // When that string is missing or cannot be parsed, this returns null. The query
                // and parse are then retried on every call, since only a successful parse fills
                // the cache.
                String provisionKey = SettingTable.loadString("com.elvavo.provision");
                ElvavoLog.debug(LOG_TAG, "key provision: " + provisionKey);

                if (provisionKey != null) {
                    try {
                        // Jackson reports malformed JSON as an IOException subtype, so a parse
                        // failure is logged and leaves the cache null.
                        provisionInfo = JsonMapper.getObjectMapper().readValue(provisionKey, MUMSApplicationProvisionalInformation.class);
                    } catch (IOException e) {
                        ElvavoLog.errorWithThrowable(LOG_TAG, e.getMessage(), e);
                    }
                }
            }

            return provisionInfo;
        }

        /**
         * Steps, in order: honour the ignore flag, skip null input, serialize, store the JSON,
         * drop the cache, copy attributes into settings, then broadcast. The ignore flag is
         * checked before the null check, so with the flag set even a null call logs a warning.
         */
        public static void saveProvisionInfo(MUMSApplicationProvisionalInformation information) {
            if (provisionIgnoreUpdate.getBoolean(false)) {
                ElvavoLog.warn("Provision update is ignored!");
                return;
            }

            if (information == null) {
                return;
            }

            String jsonStr;
            try {
                // If serialization fails, the cache and the previously stored JSON both stay.
                jsonStr = JsonMapper.getObjectMapper().writeValueAsString(information);
            } catch (JsonProcessingException e) {
                ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
                return;
            }

            SettingTable.saveString("com.elvavo.provision", jsonStr);
            // After this, the next getProvisionInfo decodes the stored JSON again. Callers
            // therefore get an object built from what was saved, not the instance passed in, and
            // later changes to that instance are not seen.
            provisionInfo = null; //Force to call getProvision DB query

            Collection<MUMSAttribute> attrs = information.getAttributes();
            if (attrs != null) {
                // Provisioning attributes become individual settings through applySurveySettings,
                // which also clears systemSurveyEnabled when it is not among them.
                applySurveySettings(new ProfileUpdateNotification(attrs));
            } else {
                ElvavoLog.warn("No profile update info in provisional information");
            }

            // The JSON and the settings are already saved at this point; only the broadcast is
            // skipped when there is no ConnectionManager instance.
            ConnectionManager cm = ConnectionManager.getInstance();
            if (cm == null) {
                return;
            }

            // The intent carries no extras, so receivers must call getProvisionInfo to read the
            // new data.
            Intent intent = new Intent("com.elvavo.elvavo.broadcast.provisional.information.notification");
            LocalBroadcastManager.getInstance(cm.getContext()).sendBroadcast(intent);
        }

        //Returns the number of allocations that are updated.
        public static synchronized int updateAllocations(Collection<MUMSInstanceAllocation> allocations) {
            if (provisionIgnoreUpdate.getBoolean(false)) {
                ElvavoLog.warn("AllocatedResources update is ignored!");
                return 0;
            }

            if (allocations == null) {
                return 0;
            }

            int numOfNewAllocations = 0;
            Collection<MUMSInstanceAllocation> newAllocatedResources;
            MUMSApplicationProvisionalInformation provisionInfo = getProvisionInfo();

            // With nothing stored yet, the whole collection is saved without filtering. The count
            // returned is allocations.size(), which includes any null entries.
            if (provisionInfo == null) {
                ElvavoLog.debug("Initial allocation. Create an empty provisional info to insert.");
                provisionInfo = new MUMSApplicationProvisionalInformation();
                provisionInfo.setAllocations(allocations);
                saveProvisionInfo(provisionInfo);
                return allocations.size();
            }

            // This collection belongs to the cached provisionInfo object, so the removeAll and
            // addAll below change the cached data directly. saveProvisionInfo then writes it out.
            Collection<MUMSInstanceAllocation> existingAllocations = provisionInfo.getAllocations();
            newAllocatedResources = new ArrayList<>(allocations);
            numOfNewAllocations = newAllocatedResources.size();

            if (numOfNewAllocations > 0) {
                Collection<MUMSInstanceAllocation> allocResInQuery = new ArrayList<>();
                Collection<MUMSInstanceAllocation> allocResInNew2Buffer = new ArrayList<>();

                for (MUMSInstanceAllocation newAllocRes : allocations) {
                    if (newAllocRes == null) {
                        ElvavoLog.debug("Got a null allocation.");
                        // Null entries are collected so that removeAll drops them from the copy;
                        // ArrayList.removeAll handles null elements.
                        allocResInNew2Buffer.add(null);
                        continue;
                    }

                    // Find the priority.
                    String newPriority = null;
                    // If an allocation has several priority attributes, the last one wins, because
                    // the loop does not break.
                    for (MUMSAttribute attr : newAllocRes.getAttributes()) {
                        if ("com.elvavo.resource.priority".equals(attr.getName())) {
                            newPriority = attr.getValue();
                        }
                    }
                    // Without a priority the entry cannot be matched, so it is dropped rather than
                    // appended.
                    if (newPriority == null) {
                        ElvavoLog.error("Pushed new allocatedResources hasn't set priority. " +
                                "Allocation: " + newAllocRes.toString());
                        allocResInNew2Buffer.add(newAllocRes);
                        continue;
                    }

                    boolean found = false;
                    // Matching is exact and case-sensitive on both the type string and the
                    // priority value, and the first matching stored entry ends the search.
                    for (MUMSInstanceAllocation allocRes : existingAllocations) {

                        if (allocRes.getType().equals(newAllocRes.getType())) {
                            for (MUMSAttribute attr : allocRes.getAttributes()) {
                                if ("com.elvavo.resource.priority".equals(attr.getName())) {
                                    if (newPriority.equals(attr.getValue())) {
                                        found = true;
                                        // Check if there is any difference for the ip:port.
                                        if (allocRes.getHost() != null &&
                                                allocRes.getHost().equals(newAllocRes.getHost()) &&
                                                allocRes.getPort() != null &&
                                                allocRes.getPort().equals(newAllocRes.getPort()) &&
                                                allocRes.getProtocol() != null &&
                                                allocRes.getProtocol().equals(newAllocRes.getProtocol())) {
                                            allocResInNew2Buffer.add(newAllocRes);
                                        } else {
                                            // The stored entry is queued for removal; the pushed
                                            // one stays in the copy and is appended below, which
                                            // makes this a replacement.
                                            allocResInQuery.add(allocRes);
                                        }
                                        break;
                                    }
                                }
                            }
                            if (found) {
                                // Found the matched index.
                                break;
                            }
                        }
                    }
                }

                if (allocResInQuery.size() > 0) {
                    // Remove the existings.
                    existingAllocations.removeAll(allocResInQuery);
                }
                if (allocResInNew2Buffer.size() > 0) {
                    newAllocatedResources.removeAll(allocResInNew2Buffer);
                }
                // The count is recomputed from the survivors, so entries that were dropped as
                // null, without priority or unchanged are not counted.
                numOfNewAllocations = 0;
                if (newAllocatedResources.size() > 0) {
                    // addAll returns false only when nothing was added, which leaves the count at
                    // zero and skips the save.
                    if (existingAllocations.addAll(newAllocatedResources)) {
                        // Update successfully.
                        numOfNewAllocations = newAllocatedResources.size();
                    }
                }
                // Nothing is written when no entry was appended, even if stored entries were
                // queued above. In this code, that only happens when addAll adds nothing.
                if (numOfNewAllocations > 0) {
                    // Store the local db.
                    saveProvisionInfo(provisionInfo);
                }
            }

            return numOfNewAllocations;
        }

        /**
         * Returns the first allocation of the type whose priority attribute exactly equals
         * priority.name(). Because getAllocations puts MAIN first, a MAIN request gets that entry.
         * An empty stored list for SBC or SBC_PUSH still yields the synthetic backup when MAIN is
         * asked for. Any exception in the scan, such as a null priority when there is at least one
         * allocation, is logged and gives null.
         */
        public static MUMSInstanceAllocation findAllocation(Type type, Priority priority) {
            // Only type is checked up front; a null type throws NullPointerException before the
            // try block.
            Preconditions.checkNotNull(type);

            MUMSInstanceAllocation result = null;

            try {
                for (MUMSInstanceAllocation allocation : getAllocations(type)) {
                    boolean foundPriority = false;

                    for (MUMSAttribute attribute : allocation.getAttributes()) {
                        if ("com.elvavo.resource.priority".equals(attribute.getName())) {
                            // This comparison is case-sensitive, while getAllocations recognises
                            // MAIN regardless of case.
                            if (priority.name().equals(attribute.getValue())) {
                                foundPriority = true;
                                break;
                            }
                        }
                    }

                    if (foundPriority) {
                        result = allocation;
                        break;
                    }
                }
            } catch (Exception e) {
                ElvavoLog.error(LOG_TAG, "No allocation resources!: " + e.toString());
            }

            return result;
        }

        /**
         * Returns the stored allocations of the type that have a priority attribute. The MAIN one
         * comes first and the rest follow in stored order. If several are marked MAIN, only the
         * last seen is kept. When the list would be empty, SBC and SBC_PUSH get one synthetic MAIN
         * entry from the backup settings; other types return an empty list.
         */
        public static List<MUMSInstanceAllocation> getAllocations(Type type) {
            List<MUMSInstanceAllocation> result = Lists.newArrayList();
            MUMSInstanceAllocation mainAllocation = null;

            try {
                // With no provisioning data stored, getProvisionInfo returns null and this call
                // throws. The catch below turns that into an empty result, which then takes the
                // backup path.
                for (MUMSInstanceAllocation allocation : getProvisionInfo().getAllocations()) {
                    // The stored type is a plain string, compared against the enum's getName(),
                    // not its name().
                    if (type.getName().equals(allocation.getType())) {
                        for (MUMSAttribute attribute : allocation.getAttributes()) {
                            if ("com.elvavo.resource.priority".equals(attribute.getName())) {
                                if (Priority.MAIN.name().equalsIgnoreCase(attribute.getValue())) {
                                    mainAllocation = allocation;
                                    continue;
                                }

                                // A non-MAIN entry is added once per non-MAIN priority attribute
                                // it carries.
                                result.add(allocation);
                            }
                        }
                    }
                }

                // Inserting at index 0 after the loop puts MAIN ahead of every other entry,
                // whatever its position in storage.
                if (mainAllocation != null)
                    result.add(0, mainAllocation);

            } catch (Exception e) {
                ElvavoLog.error("Cannot query allocations from database");
            }

            if (result.isEmpty()) {
                switch (type) {
                    // The synthetic entry uses the host from SdkSettings.sbcBk with fixed port
                    // "443" and protocol "sips". Its host is null if that key was never set.
                    case SBC:
                        MUMSInstanceAllocation backupSBC = new MUMSInstanceAllocation();
                        backupSBC.setType(Type.SBC.getName());
                        backupSBC.setHost(SdkSettings.sbcBk.getString());
                        backupSBC.setPort("443");
                        backupSBC.setProtocol("sips");

                        Collection<MUMSAttribute> attributes = new ArrayList<>();
                        MUMSAttribute priority = new MUMSAttribute();
                        priority.setName("com.elvavo.resource.priority");
                        priority.setValue(Priority.MAIN.name());
                        attributes.add(priority);

                        backupSBC.setAttributes(attributes);
                        result.add(backupSBC);
                        break;
                    // Same shape as the SBC backup, with its host taken from
                    // SdkSettings.sbcPushBk.
                    case SBC_PUSH:
                        MUMSInstanceAllocation backupSBCPush = new MUMSInstanceAllocation();
                        backupSBCPush.setType(Type.SBC_PUSH.getName());
                        backupSBCPush.setHost(SdkSettings.sbcPushBk.getString());
                        backupSBCPush.setPort("443");
                        backupSBCPush.setProtocol("sips");

                        Collection<MUMSAttribute> pushAttributes = new ArrayList<>();
                        MUMSAttribute pushPriority = new MUMSAttribute();
                        pushPriority.setName("com.elvavo.resource.priority");
                        pushPriority.setValue(Priority.MAIN.name());
                        pushAttributes.add(pushPriority);

                        backupSBCPush.setAttributes(pushAttributes);
                        result.add(backupSBCPush);
                        break;
                    default:
                        ElvavoLog.warn("No backup defined for allocation type: " + type.name());
                }
            }
            return result;
        }

        /**
         * True only for entries that have at least one value and a key under
         * "com.elvavo.service.voip".
         */
        public static boolean isVoipSettingStored(SettingTable entry) {
            String key = entry.getKey();

            return (entry.getSettingValue() != null &&
                    key != null &&
                    key.startsWith("com.elvavo.service.voip"));
        }
    }

    // UserSettings keys
    public static class UserSettings {

        public static final SettingValue currentUser = new SettingValue("com.elvavo.user.current.user");
        /**
         * Stored in plain form and private, reached only through getPhoneNumber and
         * setPhoneNumber.
         */
        private static final SettingValue phoneNumber = new SettingValue("com.elvavo.user.current.user.phoneNumber");
        /**
         * Password and token are private so that all access goes through readSetting and
         * writeSetting, which encrypt and decrypt them.
         */
        private static final SettingValue password = new SettingValue("com.elvavo.user.current.user.password");
        private static final SettingValue token = new SettingValue("com.elvavo.user.current.user.token");
        public static final SettingValue carrier = new SettingValue("com.elvavo.user.carrier");
        public static final SettingValue membershipSyncLastGroupId = new SettingValue("com.elvavo.user.membership.sync.lastGroupId");
        public static final SettingValue membershipSynced = new SettingValue("com.elvavo.user.membership.synced");
        public static final SettingValue membershipSyncTime = new SettingValue("com.elvavo.user.membership.sync_time");
        public static final SettingValue blockedSynced = new SettingValue("com.elvavo.user.blocked.synced");
        public static final SettingValue resetPushSettings = new SettingValue("com.elvavo.user.reset.push.settings");
        public static final SettingValue resetShowElvavoMeSettings = new SettingValue("com.elvavo.user.reset.show_elvavo_me.settings");
        public static final SettingValue verified = new SettingValue("com.elvavo.user.verified");
        public static final SettingValue isoCountryCode = new SettingValue("com.elvavo.user.iso.country.code");
        public static final SettingValue status = new SettingValue("com.elvavo.user.status");
        public static final SettingValue profileName = new SettingValue("com.elvavo.user.profile.name");
        public static final SettingValue profileSex = new SettingValue("com.elvavo.user.profile.sex");
        public static final SettingValue profileImage = new SettingValue("com.elvavo.user.profile.image");
        public static final SettingValue profileImageThumbUrl = new SettingValue("com.elvavo.user.profile.image.thumb.url");
        public static final SettingValue profileCover = new SettingValue("com.elvavo.user.profile.cover");
        public static final SettingValue profileVideo = new SettingValue("com.elvavo.user.profile.video");
        public static final SettingValue profileVideoThumbUrl = new SettingValue("com.elvavo.user.profile.video.thumb.url");
        public static final SettingValue profileBirthday = new SettingValue("com.elvavo.user.profile.birthday");
        public static final SettingValue profilePlatform = new SettingValue("com.elvavo.user.profile.platform");
        public static final SettingValue profileVersion = new SettingValue("com.elvavo.user.profile.version");
        public static final SettingValue profileEmail = new SettingValue("com.elvavo.user.profile.email");
        public static final SettingValue rateTableVersion = new SettingValue("com.elvavo.user.rate_table.version");

        /**
         * A weak reference, so the profile can be garbage-collected once no caller holds it.
         * getUserProfile then creates a new instance and caches that.
         */
        private static WeakReference<UserProfile> cachedUserProfile = null;
        /**
         * Filled only after a successful region lookup and cleared only by clearCachedValues.
         * setPhoneNumber does not reset it, so a changed number keeps the old region until the
         * caches are cleared.
         */
        private static String cachedRegionCode = null;

        /**
         * Each record is registered in a fresh ObjectContext and all of them are saved in one
         * replacing batch. The commit flag is passed through unchanged, and a null collection
         * throws before anything is saved.
         */
        public static void saveSettingEntries(Collection<AdditionalIdentityRecord> entries, boolean commit) {
            ObjectContext context = new ObjectContext();

            for (AdditionalIdentityRecord entry : entries) {
                context.cacheObject(entry);
            }

            context.saveAllReplacing(commit);
        }

        public static String getPassword() {
            return readSetting(password);
        }

        /**
         * A null password is stored as null without encryption.
         */
        public static void setPassword(String password_) {
            writeSetting(password, password_);
        }

        public static String getToken() {
            return readSetting(token);
        }

        /**
         * A null or empty token is logged and not written, so the previously stored token stays in
         * place.
         */
        public static void setToken(String token_) {
            if (!TextUtils.isEmpty(token_)) {
                writeSetting(token, token_);
            } else {
                ElvavoLog.error("User token is empty, don't save it to db!");
            }
        }

        /**
         * Derived from the currentUser setting through parseUsername, not stored under a key of
         * its own.
         */
        public static String getUserId() {
            return ElvavoStringUtils.parseUsername(currentUser.getString());
        }

        /**
         * Falls back to the user id when no number is stored or the stored value is empty, so the
         * result can be null only when both are missing.
         */
        public static String getPhoneNumber() {
            String phone = phoneNumber.getString();
            if (TextUtils.isEmpty(phone)) {
                phone = getUserId();
            }
            return phone;
        }

        public static void setPhoneNumber(String number_) {
            phoneNumber.setString(number_);
        }

        /**
         * Parsing with a null default region works only for numbers written in international form
         * with a leading "+" and country code. Anything else throws, and the exception is logged
         * and null returned. A null region from a parsed number is not cached, so the lookup is
         * repeated on the next call.
         */
        public static String getRegionCode() {
            if (cachedRegionCode != null) {
                return cachedRegionCode;
            }

            String result = null;
            String phoneNumber = getPhoneNumber();
            try {
                if (!TextUtils.isEmpty(phoneNumber)) {
                    Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phoneNumber, null);
                    result = PhoneNumberUtil.getInstance().getRegionCodeForNumber(number);
                    if (result != null) {
                        cachedRegionCode = result;
                    }
                }

            } catch (Exception ex) {
                ElvavoLog.warnWithThrowable("ElvavoDatabase", "Cannot parse user number : " + phoneNumber, ex);
            }

            return result;
        }

        /**
         * Parses with an empty default region, so again only "+"-prefixed numbers succeed. For a
         * number parsed with country code 44, this returns the string "44". Parse failures are
         * swallowed and return null, and nothing here is cached.
         */
        public static String getCountryCallingCode() {
            String result = null;

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String userNumber = getPhoneNumber();

            if (!TextUtils.isEmpty(userNumber)) {
                try {
                    Phonenumber.PhoneNumber number = phoneUtil.parse(userNumber, "");
                    result = String.valueOf(number.getCountryCode());
                } catch (NumberParseException ex) {

                }
            }
            return result;
        }

        public static MUMSCreditInformation getCreditInformation() {
            return CreditSettings.getCreditInformation();
        }

        public static String getUserStatus() {
            return status.getString();
        }

        /**
         * A null status is logged and ignored. Otherwise the status is written both to the setting
         * and to the UserProfile table row keyed by the currentUser value.
         */
        public static void setUserStatus(String status_) {
            if (status_ == null) {
                ElvavoLog.error("Set user status to null!!");
                return;
            }
            status.setString(status_);
            DatabaseObjectFactory.UserProfileDao.updateStatus(currentUser.getString(), status_);
        }

        /**
         * Returns the cached instance when it is still alive and refills it on every call. All
         * holders therefore share one object, and each call overwrites fields that callers may
         * have changed. Data comes from the current user's UserProfile table row when one exists;
         * otherwise it comes from the individual profile keys.
         */
        public static UserProfile getUserProfile() {
            UserProfile userProfile = null;
            if (cachedUserProfile == null) {
                userProfile = null;
            } else {
                userProfile = cachedUserProfile.get();
            }
            if (userProfile == null) {
                userProfile = new UserProfile();
                cachedUserProfile = new WeakReference<>(userProfile);
            }

            String userid = currentUser.getString();
            UserProfileTable userProfileTable = null;
            // With no current user, the table lookup is skipped and the profile is built from the
            // setting keys.
            if (userid != null) {
                userProfileTable = DatabaseObjectFactory.UserProfileDao.getUserProfile(userid);
            }
            if (userProfileTable == null) {
                ElvavoLog.debug(LOG_TAG, "User profile data from setting DB");
                userProfile.setName(profileName.getString());
                userProfile.setSex(profileSex.getString());
                userProfile.setBirthday(profileBirthday.getString());
                userProfile.setPlatform(profilePlatform.getString());
                userProfile.setApplicationVersion(profileVersion.getString());
                userProfile.setEmail(profileEmail.getString());
                userProfile.setStatus(status.getString());
                String imageUrl = profileImage.getString();
                // Media values without a "/" are not treated as URLs; the profile's value and
                // the matching thumbnail are cleared instead.
                if (imageUrl != null && imageUrl.contains("/")) {
                    userProfile.setImageUrl(imageUrl);
                    userProfile.setImageThumbnailUrl(profileImageThumbUrl.getString());
                } else {
                    userProfile.setImageUrl(null);
                    userProfile.setImageThumbnailUrl(null);
                }
                String videoUrl = profileVideo.getString();
                // Video follows the same rule as image: a value without "/" clears both the URL
                // and its thumbnail.
                if (videoUrl != null && videoUrl.contains("/")) {
                    userProfile.setVideoUrl(videoUrl);
                    userProfile.setVideoThumbUrl(profileVideoThumbUrl.getString());
                } else {
                    userProfile.setVideoUrl(null);
                    userProfile.setVideoThumbUrl(null);
                }
                String coverUrl = profileCover.getString();
                // Cover has no thumbnail key, so only the URL is kept or cleared.
                if (coverUrl != null && coverUrl.contains("/")) {
                    userProfile.setCoverUrl(coverUrl);
                } else {
                    userProfile.setCoverUrl(null);
                }
            } else {
                ElvavoLog.debug(LOG_TAG, "User profile data from UserProfile DB");
                userProfileTable.copyToUserProfile(userProfile);
            }
            return userProfile;
        }

        /**
         * Name, sex, birthday, platform, version and email are written only when non-null, so null
         * leaves the stored value alone. Image, video, cover and status are always written, so
         * null clears them. A null image or video also clears its thumbnail key. The settings are
         * written first; the UserProfile table row is saved only when a current user is set.
         */
        public static void saveUserProfile(UserProfile userProfile) {
            if (userProfile.getName() != null)
                profileName.setString(userProfile.getName());
            if (userProfile.getSex() != null)
                profileSex.setString(userProfile.getSex());
            if (userProfile.getBirthday() != null)
                profileBirthday.setString(userProfile.getBirthday());
            if (userProfile.getPlatform() != null)
                profilePlatform.setString(userProfile.getPlatform());
            if (userProfile.getApplicationVersion() != null) {
                profileVersion.setString(userProfile.getApplicationVersion());
            }
            if (userProfile.getEmail() != null) {
                profileEmail.setString(userProfile.getEmail());
            }
            String imageUrl = userProfile.getImageUrl();
            if (imageUrl == null) {
                profileImage.setString(null);
                profileImageThumbUrl.setString(null);
            } else {
                profileImage.setString(imageUrl);
                profileImageThumbUrl.setString(userProfile.getImageThumbnailUrl());
            }

            String coverUrl = userProfile.getCoverUrl();
            profileCover.setString(coverUrl);

            String videoUrl = userProfile.getVideoUrl();
            if (videoUrl == null) {
                profileVideo.setString(null);
                profileVideoThumbUrl.setString(null);
            } else {
                profileVideo.setString(videoUrl);
                profileVideoThumbUrl.setString(userProfile.getVideoThumbUrl());
            }
            status.setString(userProfile.getStatus());

            String userId = currentUser.getString();
            if (userId != null) {
                DatabaseObjectFactory.UserProfileDao.saveUserProfile(userId, userProfile);
            }
        }
    }

    public static class Store {
        public static final SettingValue getMyApplyingSynced = new SettingValue("com.elvavo.store.getmyapplying.synced");
        public static final SettingValue debugPurchaseFlag = new SettingValue("com.elvavo.store.debug.purchase.flag");

        /**
         * Debug modes for the purchase flow. Only the constants are declared here; how
         * debugPurchaseFlag maps to them is handled elsewhere.
         */
        public enum PurchaseFlowDebugFlag {
            Normal, FailOnCheckOut, FailOnClaim, FailOnConsumeOnGooglePlay
        }
    }

    /**
     * A single presence key for the user's availability.
     */
    public static class PresenceSettings {
        public static final SettingValue presenceUserAvailable = new SettingValue("com.elvavo.presence.userAvailable");
    }

    /**
     * App-level configuration values read through the generic SettingValue accessors; there is no
     * helper logic in this group.
     */
    public static class AppConfigSettings {
        public static final SettingValue allowCentsCurrencyFormat = new SettingValue("com.elvavo.app.config.allowCentsCurrencyFormat");
        public static final SettingValue currencyPrecision = new SettingValue("com.elvavo.app.config.currencyPrecision");
        public static final SettingValue membershipSchemaVersion = new SettingValue("com.elvavo.app.config.membershipSchemaVersion");
        public static final SettingValue pagingFetchGroupInfoEnabled = new SettingValue("com.elvavo.app.config.pagingFetchGroupInfoEnabled");
    }

    /**
     * Entity tags and versions for rate data, stored as plain settings.
     */
    public static class ShatelRateSettings {
        public static final SettingValue chargingRateEtag = new SettingValue("com.elvavo.shatel.chargingRateEtag");
        public static final SettingValue exchangeRateEtag = new SettingValue("com.elvavo.shatel.exchangeRateEtag");
        public static final SettingValue originCountryCode = new SettingValue("com.elvavo.shatel.originCountryCode");
        public static final SettingValue codeVersion = new SettingValue("com.elvavo.shatel.codeVersion");
    }
}
