/*
 * Builds and looks up the app's database records. loadEntity maps each ElvavoTable to a fresh
 * record of its class and fills it from a cursor row, while the nested Dao classes wrap
 * ObjectContext and QueryHelper queries, mostly around one table each. Lookups typically build a
 * where clause with ? placeholders, run queryWhere on a caller's or a fresh ObjectContext and take
 * the first row; create-if-missing variants create through the context, so nothing is written
 * until saveAll. Bulk deletes and updates go straight to the table through ObjectContext's static
 * methods and bypass any context. Setting records are shared through SettingTable.cache, and chat
 * message and SMS lookups first consult ElvavoMessage.messageCache.
 */
package com.elvavo.database;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.RateTable;
import com.elvavo.management.messages.dto.SingleCountryRate;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.AssetReader;
import com.elvavo.utils.ElvavoStringUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class DatabaseObjectFactory {
	private static final String TAG = DatabaseObjectFactory.class.getSimpleName();

	private DatabaseObjectFactory() {
		// no op
	}

	/**
	 * Runs COUNT (*) with the given filter and reads the single result column. A null or closed
	 * cursor, or a result with no row, gives 0. The cursor is closed here, so callers only get the
	 * number.
	 */
	private static int countRows(ElvavoTable table, String where, String[] whereArgs) {
		int count = 0;
		Cursor cursor = QueryHelper.queryTable(table, new String[]{"COUNT (*)"}, where, whereArgs, null, null, null, null);
		if (cursor != null && !cursor.isClosed()) {
			count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
			cursor.close();
		}
		return count;
	}

	/**
	 * Drops every cached setting record. As a static synchronized method it locks
	 * DatabaseObjectFactory, the same lock as loadSetting, so a clear cannot interleave with a
	 * cache lookup there; SettingDao.getSetting locks SettingDao instead.
	 */
	public static synchronized void clearCache() {
		ElvavoLog.debug("ElvavoBinder", "clear cache");
		SettingTable.cache.clear();
	}

	/**
	 * Each newX method only constructs an empty record. loadEntity chooses among them by table,
	 * and the private ones are reached only through it.
	 */
	public static DBAttribute newAttribute() {
		return new DBAttribute();
	}

	public static ChatMessageRecord newChatMessage() {
		return new ChatMessageRecord();
	}

	public static DBChatParticipant newChatParticipant() {
		return new DBChatParticipant();
	}

	public static DBChatRoom newChatRoom() {
		return new DBChatRoom();
	}

	public static ElvavoUserTable newElvavoUser() {
		return new ElvavoUserTable();
	}

	public static ElvavoUserViewRecord newElvavoUserView() {
		return new ElvavoUserViewRecord();
	}

	public static NativeContactTable newNativeContact() {
		return new NativeContactTable();
	}

	/**
	 * Setting records are shared per key through SettingTable.cache. An open cursor's "key"
	 * column replaces the name passed in. A cached instance is returned as is, and loadEntity then
	 * refreshes it from the row. A null key gives a new record that is never cached.
	 */
	private static synchronized SettingTable loadSetting(String name, Cursor cursor) {
		SettingTable setting;

		// With no cursor or a closed one, the name argument is kept; this is the path newEntity
		// takes with a specified key.
		if (cursor != null && !cursor.isClosed()) {
			// A row whose key column is null leaves name null, so the record goes to the uncached
			// branch below.
			name = cursor.getString(cursor.getColumnIndex("key"));
			if (name != null) {
				setting = SettingTable.cache.get(name);
				if (setting != null) {
					return setting;
				}
			}
		}

		setting = new SettingTable();
		if (name == null) {
			// The uncached record is still returned, so the caller gets a working object, but
			// later lookups by key cannot find it.
			ElvavoLog.wtf("Asset DB object new with null key!!!");
		} else {
			// The record is cached before the caller fills it, so a later lookup for the same key
			// returns this very instance, even if it is never saved.
			SettingTable.cache.put(name, setting);
		}
		return setting;
	}

	public static SocialContact newSocialContact() {
		return new SocialContact();
	}
	
	public static SocialContactView newSocialContactView() {
		return new SocialContactView();
	}

	public static SocialNetwork newSocialNetwork() {
		return new SocialNetwork();
	}

	public static DBRelationship newRelationship() {
		return new DBRelationship();
	}
	
	public static UserProfileTable newUserProfile() {
		return new UserProfileTable();
	}

	public static BlockedUserTable newBlockedUser() {
		return new BlockedUserTable();
	}

	public static YouTubeHistoryTable newYouTubeHistory() {
		return new YouTubeHistoryTable();
	}
	
	public static YouKuHistoryTable newYouKuHistory() {
		return new YouKuHistoryTable();
	}
	
	public static iTunesHistoryTable newITunesHistory() {
		return new iTunesHistoryTable();
	}
	
	public static SuggestedProfile newSuggestedProfile() {
		return new SuggestedProfile();
	}

	private static MediaItemRecord newMediaItem() {
		return new MediaItemRecord();
	}
	
	private static StorePackageAssetRelationship newStorePackageAssetRelationship() {
		return new StorePackageAssetRelationship();
	}
	
	private static synchronized StoreItemAsset newStoreItemAsset() {
		return new StoreItemAsset();
	}
	
	private static StoreItemPackage newStoreItemPackage() {
		return new StoreItemPackage();
	}
	
	private static synchronized DBStoreTransaction newStoreTransaction() {
		return new DBStoreTransaction();
	}
	
	private static StoreTransactionCategory newStoreTransactionCategory() {
		return new StoreTransactionCategory();
	}

	public static BroadcastOwningMessageRelationshipTable newBroadcastOwningRelationship() {
		return new BroadcastOwningMessageRelationshipTable();
	}

	public static BroadcastRecipientRelationshipTable newBroadcastRecipientRelationship() {
		return new BroadcastRecipientRelationshipTable();
	}

	public static BroadcastMessageTable newBroadcastMessage() {
		return new BroadcastMessageTable();
	}

	private static CountryRecord newCountry() {
		return new CountryRecord();
	}

	private static AdditionalIdentityRecord newAdditionalIdentity() {
		return new AdditionalIdentityRecord();
	}
	
	public static SocialAlertTable newSocialAlert() {
		return new SocialAlertTable();
	}

	private static RateTableRecord newElvavoRateTable() {
		return new RateTableRecord();
	}

	public static ShatelRateTableRecord newShatelRateTable() {
		return new ShatelRateTableRecord();
	}

	public static ShatelChargingRateRecord newShatelChargingRate() {
		return new ShatelChargingRateRecord();
	}

	public static ShatelExchangeRateRecord newShatelExchangeRate() {
		return new ShatelExchangeRateRecord();
	}

	public static ShatelChargingRateInfoRecord newShatelChargingRateInfo() {
		return new ShatelChargingRateInfoRecord();
	}

	public static ShatelExchangeRateInfoRecord newShatelExchangeRateInfo() {
		return new ShatelExchangeRateInfoRecord();
	}

	public static ProcessingPurchaseTaskTable newProcessingPurchaseTask() {
		return new ProcessingPurchaseTaskTable();
	}

	private static DBSmsMessage newSmsMessage() {
		return new DBSmsMessage();
	}

	public static DBAddFriendRequest newAddFriendRequest() {
		return new DBAddFriendRequest();
	}

	/**
	 * Creates a record with no row to load. specified is used only by the Setting case, where it
	 * is the setting key.
	 */
	protected static <T extends DatabaseRecord> T newEntity(ElvavoTable table, Object specified) {
		return loadEntity(table, null, specified);
	}

	/**
	 * Passes no specified value, so a Setting row must supply its own key column.
	 */
	protected static <T extends DatabaseRecord> T loadEntity(ElvavoTable table, Cursor row) {
		return loadEntity(table, row, null);
	}

	/**
	 * The cast to T is unchecked: T is whatever the caller assigns. Asking for the wrong record
	 * type for a table therefore fails with ClassCastException at the caller's assignment, not
	 * inside this method.
	 */
	protected static <T extends DatabaseRecord> T loadEntity(ElvavoTable table, Cursor row, Object specified) {
		T result = null;

		switch (table) {
			case Attribute:
				result = (T) newAttribute();
				break;
			case ChatMessage:
				result = (T) newChatMessage();
				break;
			case ChatParticipant:
				result = (T) newChatParticipant();
				break;
			case ChatRoom:
				result = (T) newChatRoom();
				break;
			case ElvavoUser:
				result = (T) newElvavoUser();
				break;
			case NativeContact:
				result = (T) newNativeContact();
				break;
			case Setting:
				// Setting is the only case that may return an existing instance rather than a new
				// one; see loadSetting.
				result = (T) loadSetting((String) specified, row);
				break;
			case SocialContact:
				result = (T) newSocialContact();
				break;
            case SocialContactView:
                result = (T) newSocialContactView();
                break;
			case SocialNetwork:
				result = (T) newSocialNetwork();
				break;
			case Relationship:
				result = (T) newRelationship();
				break;
			case UserProfile:
				result = (T) newUserProfile();
				break;
			case BlockedUser:
				result = (T) newBlockedUser();
				break;
			case YouTubeHistory:
				result = (T) newYouTubeHistory();
				break;
			case YouKuHistory:
				result = (T) newYouKuHistory();
				break;
			case SuggestedProfile:
				result = (T) newSuggestedProfile();
				break;
			case ElvavoUserView:
				result = (T) newElvavoUserView();
				break;
			case MediaItem:
				result = (T) newMediaItem();
				break;
			// View tables share the record class of their base table: StorePackageAssetView loads
			// into StoreItemAsset, and StoreTransactionView below loads into DBStoreTransaction.
			case StorePackageAssetView:
			case StoreItemAsset:
				result = (T) newStoreItemAsset();
				break;
			case StoreItemPackage:
				result = (T) newStoreItemPackage();
				break;
			case StorePackageAssetRelationship:
				result = (T) newStorePackageAssetRelationship();
				break;
			case StoreTransactionCategory:
				result = (T) newStoreTransactionCategory();
				break;
			case StoreTransactionView:
			case StoreTransaction:
				result = (T) newStoreTransaction();
				break;
			case iTunesHistory:
				result = (T) newITunesHistory();
				break;
			case BroadcastMessage:
				result = (T) newBroadcastMessage();
				break;
			case BroadcastOwningMessageRelationship:
				result = (T) newBroadcastOwningRelationship();
				break;
			case BroadcastRecipientRelationship:
				result = (T) newBroadcastRecipientRelationship();
				break;
			case Country:
				result = (T) newCountry();
				break;
			case ElvavoRateTable:
				result = (T) newElvavoRateTable();
				break;
			case SmsMessage:
				result = (T) newSmsMessage();
				break;
			case AdditionalIdentity:
				result = (T) newAdditionalIdentity();
				break;
            case SocialAlert:
                result = (T) newSocialAlert();
                break;
			case ShatelRateTable:
				result = (T) newShatelRateTable();
				break;
			case ShatelChargingRate:
				result = (T) newShatelChargingRate();
				break;
			case ShatelChargingRateInfo:
				result = (T) newShatelChargingRateInfo();
				break;
			case ShatelExchangeRate:
				result = (T) newShatelExchangeRate();
				break;
			case ShatelExchangeRateInfo:
				result = (T) newShatelExchangeRateInfo();
				break;
			case ProcessingPurchaseTask:
				result = (T) newProcessingPurchaseTask();
				break;
			case AddFriendRequest:
				result = (T) newAddFriendRequest();
				break;
			// Tables not listed leave result null. That null is logged below and returned to the
			// caller.
			default:
		}

		// This method never moves the cursor, so the caller must position it on the wanted row
		// before calling. A null or closed cursor leaves the record empty.
		if (row != null && !row.isClosed() && result != null) {
			result.loadFromCursor(row);
		}

		if (result == null) {
			ElvavoLog.error(TAG, "NO FOUND IN ElvavoTable:" + table.getTableName());
		}
		return result;
	}

	/**
	 * Attribute rows act as a generic key-value store: type holds a namespace, name an id and
	 * extra1 a key, with the text in value.
	 */
	public static class AttributeDao {

		/**
		 * Always creates a new record through a fresh context and saves it at once. It does not
		 * first look up an existing row for the same namespace, id and key.
		 */
		public static void setAttribute(String ns, String id, String key, String value) {
			ObjectContext context = new ObjectContext();
			DBAttribute record = context.createObject(ElvavoTable.Attribute);
			record.setType(ns);
			record.setName(id);
			record.setExtra1(key);
			// A null value is stored as the empty string, so it reads back as "" rather than null.
			record.setValue(value == null ? "" : value);
			ElvavoLog.debug("ElvavoBinder", "name:" + id + " value:" + value);

			context.saveAll();
		}

		/**
		 * Collects every row with the namespace and key into a map from name to value. If several
		 * rows share a name, the one iterated last wins.
		 */
		public static Map<String, String> getAttributes(String ns, String key) {
			ObjectContext context = new ObjectContext();
			Map<String, String> result = new HashMap<String, String>();
			String where = "type=? AND extra1=?";
			String[] whereArgs = new String[] { ns, key };
			List<DBAttribute> records = context.queryWhere(ElvavoTable.Attribute, where, whereArgs);
			for (DBAttribute r : records) {
				result.put(r.getName(), r.getValue());
			}
			return result;
		}

		/**
		 * Returns the value of the first matching row, or null when none match. When several rows
		 * share the triple, the query's row order decides which one comes first.
		 */
		public static String getAttributeValue(String ns, String id, String key) {
			ObjectContext context = new ObjectContext();
			String where = "type=? AND name=? AND extra1=?";
			String[] whereArgs = new String[] { ns, id, key };
			List<DBAttribute> records = context.queryWhere(ElvavoTable.Attribute, where, whereArgs);
			return records.isEmpty() ? null : records.get(0).getValue();
		}

	}

	public static class AddFriendRequestDao {

		/**
		 * The direction is matched by its numeric code in string form. A null direction fails with
		 * NullPointerException at direction.code().
		 */
		public static DBAddFriendRequest getAddFriendRequest(String jid, ElvavoRoster.AddFriendRequestDirection direction, ObjectContext context) {
			String where = "jid=? AND direction=?";
			String[] whereArgs = new String[] { jid, String.valueOf(direction.code()) };

			List<DBAddFriendRequest> records = context.queryWhere(ElvavoTable.AddFriendRequest, where, whereArgs);
			return records.isEmpty() ? null : records.get(0);
		}

		/**
		 * A null direction drops the filter and lists requests in both directions, newest
		 * creationDate first.
		 */
		public static List<DBAddFriendRequest> getAddFriendRequests(ElvavoRoster.AddFriendRequestDirection direction, ObjectContext context) {
			String where = null;
			String[] whereArgs = null;
			if (direction != null) {
				where = "direction=?";
				whereArgs = new String[]{String.valueOf(direction.code())};
			}
			String orderBy = "creationDate DESC ";
			return context.queryOrdered(ElvavoTable.AddFriendRequest, where, whereArgs, orderBy);
		}

		/**
		 * Counts with the same optional direction filter as getAddFriendRequests. A null or closed
		 * cursor yields 0, and the cursor is closed before returning.
		 */
		public static int countAddFriendRequests(ElvavoRoster.AddFriendRequestDirection direction) {
			int count = 0;
			String where = null;
			String[] whereArgs = null;
			if (direction != null) {
				where = "direction=?";
				whereArgs = new String[]{String.valueOf(direction.code())};
			}

			String[] columns = new String[]{
					"COUNT (*)"
			};

			Cursor cursor = QueryHelper.queryTable(ElvavoTable.AddFriendRequest, columns, where, whereArgs, null, null, null, null);

			if (cursor != null && !cursor.isClosed()) {
				count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
				cursor.close();
			}
			return count;
		}

		/**
		 * The record is built outside the context and registered with cacheObject, so saveAll
		 * writes it. The return value is whatever saveAll reports.
		 */
		public static boolean saveAddFriendRequest(String jid, ElvavoRoster.AddFriendRequestDirection direction, Date date, String greetings, ObjectContext context) {
			DBAddFriendRequest record = newAddFriendRequest();
			record.setJid(jid);
			record.setDirection(direction);
			record.setNote(greetings);
			record.setCreationDate(date);

			context.cacheObject(record);
			return context.saveAll();
		}

		/**
		 * Deletes directly in the table, bypassing any context, and returns the number of rows
		 * removed. direction must be non-null.
		 */
		public static int deleteAddFriendRequestsByJid(String jid, ElvavoRoster.AddFriendRequestDirection direction) {
			String where = "jid=? AND direction=?";
			String[] whereArgs = new String[] { jid, String.valueOf(direction.code()) };

			return ObjectContext.deleteRows(ElvavoTable.AddFriendRequest, where, whereArgs);
		}
	}

	public static class AdditionalIdentityDao {

		private static final ElvavoTable table = ElvavoTable.AdditionalIdentity;

		/**
		 * Removes every identity row for the jid straight from the table and returns how many were
		 * removed.
		 */
		public static int deleteByJid(String jid) {
			String where = "jid=?";
			String[] whereArgs = new String[] { jid };

			return ObjectContext.deleteRows(table, where, whereArgs);
		}

	}
	
	public static class CountryDao {
		
		/**
		 * Seeds the Country table from bundled JSON assets; a countryListVersion of 1 marks
		 * seeding as done. Languages that already have rows are skipped, so a partly seeded table
		 * is completed without adding a second set for those languages.
		 */
		public static synchronized void syncDefaultCountries() {
			if (ElvavoDatabase.ServerSettings.countryListVersion.getInt(0) == 1) {
				ElvavoLog.debug("DefaultCountryListVersion already the latest.");
				return;
			}
			
			ObjectContext context = new ObjectContext();
			// The language list fixes which countries_<lang>.json assets are read. A language
			// added here without its asset file is logged and skipped.
			for (String lang : new String[]{"ar", "en", "es", "fr", "id", "ja", "ko", "th", "vi", "zh", "zh_cn", "pt",
					"fa"}) {
				List<CountryRecord> countries = getCountries(lang);
				if (countries.isEmpty()) {
					String fileName = "countries_" +  lang + ".json";
					String jsonString = AssetReader.readAssetText(AppDatabase.getContext(), fileName);
					if (jsonString == null) {
						ElvavoLog.error("Cannot read JSON for country - " + lang);
						// A missing asset skips only that language; the others are still seeded
						// and saved.
						continue;
					}
					
					ElvavoLog.debug(TAG, jsonString);
					JSONArray jsonArray;
					try {
						jsonArray = new JSONArray(jsonString);
					} catch (JSONException e) {
						ElvavoLog.errorWithThrowable("Error on parsing JSON - " + lang, e);
						continue;
					}
					
					for (int i = 0; i < jsonArray.length(); ++i) {
						try {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// Records are created through the context, so the single saveAll after
							// the loop writes them all together.
							CountryRecord record = context.createObject(ElvavoTable.Country);
							record.setSectionName(jsonObject.getString("sectionName"));
							record.setName(jsonObject.getString("name"));
							record.setCountryCode(jsonObject.getString("countyCode"));
							record.setCallCode(jsonObject.getInt("callCode"));
							record.setCountryOrder(jsonObject.getInt("countryOrder"));
							record.setLanguage(lang);
						} catch (JSONException e) {
							// A bad entry is logged along with the whole array, and the loop
							// continues with the next index.
							ElvavoLog.errorWithThrowable("Error on insert JSON - " + jsonArray.toString(), e);
						}
					}
				}
				
			}
			
			// The version is recorded only after a successful save, so a failed save makes the
			// next call try again.
			if (context.saveAll()) {
				ElvavoDatabase.ServerSettings.countryListVersion.setValue(1);
			}
			
		}
		
		/**
		 * Accepts "in" as an alias of "id", so either code finds the same rows. Rows come back in
		 * countryOrder.
		 */
		public static List<CountryRecord> getCountries(String lang) {
			lang = "in".equalsIgnoreCase(lang) ? "id" : lang;

			ObjectContext context = new ObjectContext();
			String where = "language=?";
			String[] selectionArgs = new String[] { lang };
			String order = "countryOrder";
			
			Cursor cursor = QueryHelper.queryTable(ElvavoTable.Country, null, where, selectionArgs, null, null, order, null);
			List<CountryRecord> result;
			// A null or closed cursor gives an empty mutable list instead of failing.
			if (cursor != null && !cursor.isClosed()) {
				result = context.loadObjects(cursor, ElvavoTable.Country);
			} else {
				ElvavoLog.wtf(TAG, ElvavoTable.Country + " is null! or closed!");
				result = Lists.newArrayList();
			}
			
			return result;
		}
		
		/**
		 * Keys the map by country code. If two rows share a code, the one later in countryOrder
		 * replaces the earlier one.
		 */
		public static Map<String, CountryRecord> getCountryMap(String lang) {
			Map<String, CountryRecord> result = Maps.newHashMap();
			List<CountryRecord> list = getCountries(lang);
			
			for (CountryRecord record : list) {
				result.put(record.getCountryCode(), record);
			}
			
			return result;
		}
	}

	public static class RateTableDao {
		private static final ElvavoTable table = ElvavoTable.ElvavoRateTable;
		private static final ElvavoStringUtils.StringEncoding[] asciiUcs2Encodings = new ElvavoStringUtils.StringEncoding[] {
			ElvavoStringUtils.StringEncoding.ASCII,
			ElvavoStringUtils.StringEncoding.UCS2
		};
		private static final ElvavoStringUtils.StringEncoding[] asciiUcs2EncodingsCn = new ElvavoStringUtils.StringEncoding[] {
			ElvavoStringUtils.StringEncoding.ASCII,
			ElvavoStringUtils.StringEncoding.UCS2
		};

		/**
		 * Replaces the whole rate table with the server's rates. Country codes are upper-cased
		 * with Locale.US and matched against the English country list to find each call code;
		 * rates for codes not in that list are logged and dropped.
		 */
		public static void updateRateTable(RateTable rateTable) {
			ObjectContext context = new ObjectContext();
			Map<String, CountryRecord> countryRecords = CountryDao.getCountryMap("en");
			// All old rates are deleted first, outside the context. They are therefore gone even
			// when the country list is empty or the save fails.
			ObjectContext.deleteRows(table, null, null);
			if (countryRecords.isEmpty()) {
				ElvavoLog.wtf("What ?! Please check default country list!");
			} else {
				for (Map.Entry<String, SingleCountryRate> rateEntry : rateTable.getRates().entrySet()) {
					String countryCode = rateEntry.getKey().toUpperCase(java.util.Locale.US);
					SingleCountryRate rate = rateEntry.getValue();
					CountryRecord country = countryRecords.get(countryCode);
					if (country == null) {
						ElvavoLog.error("Got rate of not supported country : " + countryCode);
						continue;
					}

					RateTableRecord record = context.createObjectFrom(table, countryCode);
					record.setCallCode(country.getCallCode());
					record.setCountryCode(countryCode);
					record.setMobileRate(rate.getMobileRate());
					record.setLandRate(rate.getLandRate());
					record.setSmsRate(rate.getSmsRate());
				}

				// isClean means nothing was created, for example when every rate named an
				// unsupported country. That case is logged like a failed save, and the stored
				// version is left unchanged.
				if (context.isClean() || !context.saveAll()) {
					ElvavoLog.wtf("Error on commit DB change for rate table!!!");
				} else {
					String version = rateTable.getVersion();
					ElvavoLog.info("Updated rate table to version : " + version);
					ElvavoDatabase.UserSettings.rateTableVersion.setValue(version);
				}
			}
		}

		/**
		 * Returns the first row for the code, or null when either argument is null or no row
		 * exists. The code is matched exactly as given, while updateRateTable stores upper-case
		 * codes.
		 */
		public static RateTableRecord getRate(String countryCode, ObjectContext context) {
			RateTableRecord result = null;
			if (countryCode != null && context != null) {
				String where = "countryCode=?";
				String[] selectionArgs = new String[] { countryCode };

				List<RateTableRecord> list = context.queryWhere(table, where, selectionArgs);
				if (!list.isEmpty()) {
					result = list.get(0);
				}
			}
			return result;
		}

		/**
		 * Takes the per-part limits from SmsSettings, chosen by the message's encoding and by
		 * whether the country is CN. A message that fits the single limit is one part; otherwise
		 * its length is divided by the multipart limit, rounding up. With a single limit of 10 and
		 * a multipart limit of 8, a 10-char message gives 1 part and a 17-char message gives
		 * ceil(17 / 8) = 3.
		 */
		public static int countSmsParts(String countryCode, String message) {
			ElvavoStringUtils.StringEncoding encoding = ElvavoStringUtils.getEncodingFor(message);
			boolean cn = "CN".equalsIgnoreCase(countryCode);
			int maxLength = ElvavoDatabase.SmsSettings.getSmsCharsPerMessage(encoding, cn, false);
			int maxLengthMulti = ElvavoDatabase.SmsSettings.getSmsCharsPerMessage(encoding, cn, true);

			int count;
			if (message.length() <= maxLength) {
				count = 1;
			} else {
				count = (int)Math.ceil(message.length() * 1.0 / maxLengthMulti);
			}

			return Math.max(count, 1);
		}

		/**
		 * Returns -1.0 when the country has no rate row; otherwise it returns the per-part SMS
		 * rate times the part count. A rate of 0.05 with 3 parts gives 0.15.
		 */
		public static double getSmsCost(String countryCode, String message) {
			ObjectContext context = new ObjectContext();
			RateTableRecord rateRecord = getRate(countryCode, context);
			if (rateRecord == null) {
				ElvavoLog.warn("Not support SMS for country : " + countryCode);
				return -1.0;
			}

			int count = countSmsParts(countryCode, message);

			return rateRecord.getSmsRate() * count;
		}
	}

	public static class SocialAlertDao {
		/**
		 * Clears all alerts straight from the table and returns how many were removed.
		 */
		public static int deleteSocialAlerts() {
			return ObjectContext.deleteRows(ElvavoTable.SocialAlert, null, null);
		}
		
		/**
		 * Each alert map is read by its "name" and "value" keys, so a missing key stores null.
		 * Every alert is saved in its own context with saveAllReplacing(true), so one save does
		 * not depend on another. A null or empty list saves nothing.
		 */
		public static List<SocialAlertTable> saveSocialAlerts(ArrayList<Map<String, String>> alerts) {
			if (alerts != null && alerts.size() > 0) {
				for (Map<String, String> alert : alerts) {
					ObjectContext context = new ObjectContext();
					SocialAlertTable record = newSocialAlert();
					
					String paramName = alert.get("name");
					String paramValue = alert.get("value");
					
					record.setParamName(paramName);
					record.setParamValue(paramValue);
					
					context.cacheObject(record);
					context.saveAllReplacing(true);
				}
			}
			
			return null;
		}
	}

	/**
	 * Nicknames are Attribute rows with type "nickname" and the normalized jid as their name.
	 */
	public static class NicknameDao {

		/**
		 * Updates the existing nickname row when one is found instead of adding another. A null
		 * nickname is stored as is.
		 */
		public static void setNickname(String jid, String nickname) {
			ObjectContext context = new ObjectContext();
			DBAttribute record = getNicknameRecord(context, jid);
			if (record == null) {
				record = context.createObject(ElvavoTable.Attribute);
				record.setType("nickname");
				record.setName(ElvavoStringUtils.normalizeJid(jid));
			}
			record.setValue(nickname);
			context.saveAll();
		}

		/**
		 * A jid that normalizes to null gives null without running a query.
		 */
		public static DBAttribute getNicknameRecord(ObjectContext context, String jid) {
			DBAttribute result = null;
			String normalizedJid = ElvavoStringUtils.normalizeJid(jid);
			if (normalizedJid != null) {
				String where = "type=? AND name=?";
				String[] selectionArgs = new String[] { "nickname", normalizedJid };
				List<DBAttribute> list = context.queryWhere(ElvavoTable.Attribute, where, selectionArgs);
				if (!list.isEmpty()) {
					result = list.get(0);
				}
			}
			return result;
		}

		/**
		 * Reads through a throwaway context and returns null when no nickname row exists.
		 */
		public static String getNickname(String jid) {
			DBAttribute record = getNicknameRecord(new ObjectContext(), jid);
			return record != null ? record.getValue() : null;
		}
	}

	public static class ElvavoUserDao {

		/**
		 * Only updates users already stored: a null status is written as the empty string, and an
		 * unknown jid is ignored.
		 */
		public static void updateUserStatus(String jid, String status) {
			ObjectContext context = new ObjectContext();
			ElvavoUserTable record = getElvavoUser(jid, context);
			if (record != null) {
				if (status == null) {
					status = "";
				}
				record.setStatus(status);
				context.saveAll();
			}
		}
		
		/**
		 * Normalizes the jid and reads the first row from QueryHelper.queryUserByJid without any
		 * ObjectContext. The record is therefore not registered with a context, and no saveAll
		 * will write changes made to it.
		 */
		public static ElvavoUserTable getElvavoUser(String jid) {
			ElvavoUserTable result = null;
			jid = ElvavoStringUtils.normalizeJid(jid);
			Cursor cursor = QueryHelper.queryUserByJid(jid);
			if (cursor != null && !cursor.isClosed()) {
				if (cursor.moveToFirst()) {
					result = newElvavoUser();
					result.loadFromCursor(cursor);
				}
				cursor.close();
			}
			return result;
		}

		public static int deleteElvavoUsers() {
			return ObjectContext.deleteRows(ElvavoTable.ElvavoUser, null, null);
		}

		/**
		 * Unlike the single-argument lookup, this one does not normalize the jid, so callers must
		 * pass it already normalized.
		 */
		public static synchronized ElvavoUserTable getElvavoUser(String jid, ObjectContext context) {
			ElvavoUserTable result = null;
            String where = "jid=?";
            String[] selectionArgs = new String[]{jid};
            List<ElvavoUserTable> list = context.queryWhere(ElvavoTable.ElvavoUser, where, selectionArgs);
            if (!list.isEmpty()) {
                result = list.get(0);
            }
            return result;
		}

		/**
		 * Returns the given jids that have no row in ElvavoUserView, with one "jid=?" per jid
		 * joined by OR. Each matching row removes only one occurrence, so a jid listed twice still
		 * appears once in the result.
		 */
		public static List<String> filterUnknownJids(ArrayList<String> jids) {
			ObjectContext context = new ObjectContext();

			StringBuilder where = new StringBuilder();
			// The loop runs size - 1 times and the final append adds the last placeholder. Three
			// jids therefore give "jid=? OR jid=? OR jid=?", matching the three arguments.
			for (int i = 0; i < jids.size() - 1; i++) {
				where.append("jid=? OR ");
			}
			where.append("jid=?");

			List<ElvavoUserViewRecord> records = context.queryWhere(ElvavoTable.ElvavoUserView, where.toString(), jids.toArray(new String[jids.size()]));

			// Removes from a copy, so the caller's list is left unchanged.
			List<String> result = Lists.newArrayList(jids);
			for (ElvavoUserViewRecord record : records) {
				result.remove(record.getJid());
			}

			return result;
		}
	}

	public static class BlockedUserDao {
		/**
		 * Deletes the rows for the jid. Only if any were deleted, it builds a detached record that
		 * reports the jid changing to null and runs it through takePendingChanges and
		 * markCommitted.
		 */
		public static synchronized int deleteBlockedUser(String jid) {
			String where = "jid=?";
			String[] whereArgs = new String[] { jid };
			int effected = ObjectContext.deleteRows(ElvavoTable.BlockedUser, where, whereArgs);
			if (effected > 0) {
				BlockedUserTable record = newBlockedUser();

				// swap the values
				record.setJid(jid);
				// After the swap, the value set by setJid(jid) sits in loadedValues, so the record
				// looks as if it had been loaded with that jid.
				ContentValues values = record.changedValues;
				record.changedValues = record.loadedValues;
				record.loadedValues = values;

				// requires state change
				record.setJid(null);

				// need to call these two methods manually
				record.takePendingChanges();
				record.markCommitted();
			}
			return effected;
		}

		/**
		 * Check should target is among user's blocked list
		 * @param targetJID A JID of the target for checking
		 * @return true if target is in the blocked list, otherwise return false
		 */
		public static boolean isBlocked(String targetJID) {
			// The explicit NullPointerException makes a null jid fail here instead of being bound
			// as a query argument.
			if(targetJID == null){
				throw new NullPointerException("Check null JID if it is blocked!");
			}
			ObjectContext objectContext = new ObjectContext();
			String selection = "jid=?";
			List<BlockedUserTable> blocked = objectContext.queryWhere(
					ElvavoTable.BlockedUser, selection,
					new String[]{targetJID});
			if(blocked.size() > 0)
				return true;
			else return false;
		}
	}

	public static class SocialContactDao {
		/**
		 * Deletes every social contact directly and returns how many were removed.
		 */
		public static int deleteSocialContacts() {
			return ObjectContext.deleteRows(ElvavoTable.SocialContact, null, null);
		}
		
		/**
		 * Uses a fresh context that the caller cannot reach. To save changes to the record, use
		 * the overload that takes a context.
		 */
		public static synchronized SocialContact getSocialContact(String jid, SocialNetworkType socialType) {
			return getSocialContact(jid, socialType, new ObjectContext());
		}

		/**
		 * socialType is matched by its enum name, so a null type throws NullPointerException.
		 */
		public static synchronized SocialContact getSocialContact(String jid, SocialNetworkType socialType, ObjectContext context) {
            String where = "jid=? AND socialType=?";
            String[] selectionArgs = new String[]{jid, socialType.name()};
            List<SocialContact> list = context.queryWhere(ElvavoTable.SocialContact, where, selectionArgs);
            SocialContact contact = null;
            if (!list.isEmpty()) {
                contact = list.get(0);
			}
			return contact;
		}
	}

	public static class NativeContactDao {
		private static final ElvavoTable table = ElvavoTable.NativeContact;

		/**
		 * Looks up the device contact for a phone number and maps it to the stored NativeContact
		 * row by contact id. Returns null when there is no app context, the contacts permission is
		 * missing, the lookup finds nothing, or no local row has that id.
		 */
		public static NativeContactTable getNativeContactByPhone(String phoneNumber) {
			NativeContactTable record = null;
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

			try {
				// The number is normalized to E.164 with the user's region code; with region US,
				// "(650) 253-0000" becomes "+16502530000". On a parse error the raw string is used
				// for the lookup.
				if (!TextUtils.isEmpty(phoneNumber)) {
					Phonenumber.PhoneNumber e164Number = phoneUtil.parse(phoneNumber, ElvavoDatabase
							.UserSettings.getRegionCode());
					phoneNumber = phoneUtil.format(e164Number, PhoneNumberUtil.PhoneNumberFormat.E164);
				}
			} catch (Exception e) {
				ElvavoLog.warnWithThrowable("ManagedObjectFactory", "Cannot parse phone number", e);
			}

			Context context = AppDatabase.getContext();
			if (context != null) {
				// Runtime permissions exist only from API 23, so older releases skip the check.
				if (Build.VERSION.SDK_INT < 23 || context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
					ContentResolver cr = context.getContentResolver();
					Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(phoneNumber));
					Cursor cursor = null;
					if (uri != null) {
						// Sorting by _id ascending makes the lowest contact id win when several
						// contacts share the number.
						cursor = cr.query(uri, new String[]{"_id"}, null, null, "_id ASC");
					}

					// -1 marks "no match"; the local lookup runs only for a non-negative id.
					long cid = -1;
					if (cursor != null && !cursor.isClosed()) {
						if (cursor.moveToFirst()) {
							cid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						}

						cursor.close();
					}

					if (cid >= 0) {
						record = getNativeContact(cid);
					}
				}
			}

			return record;
		}

		public static NativeContactTable getNativeContact(long cid) {
			return getNativeContact(cid, false, new ObjectContext());
		}

		/**
		 * When no row has the contact id and create is set, a new record is made through the
		 * context with the id as its specified value. It is stored only when the caller saves the
		 * context.
		 */
		public static synchronized NativeContactTable getNativeContact(long cid, boolean create, ObjectContext context) {
			NativeContactTable result;

            String where = "contactId=?";
            String[] selectionArgs = new String[]{String.valueOf(cid)};
            Cursor cursor = QueryHelper.queryTable(table, null, where, selectionArgs, null, null, null, null);

            List<NativeContactTable> list = context.loadObjects(cursor, table);
			if (list.isEmpty()) {
				if (create) {
					result = context.createObjectFrom(table, Long.valueOf(cid));
					result.setContactId(cid);
				} else {
					result = null;
				}
			} else {
				result = list.get(0);
			}

			return result;
		}
	}

	public static class ChatRoomDao {

		/**
		 * The chat type is matched by its ordinal, so the stored value depends on the order of
		 * ElvavoChatType constants. The in-memory room map and the listeners are touched only when
		 * a row was actually deleted.
		 */
		public static int deleteChatRoom(String jid, ElvavoChatType chatType) {
			String where = "roomId=? AND type=?";
			String[] whereArgs = new String[] { jid, String.valueOf(chatType.ordinal()) };
			int effected = ObjectContext.deleteRows(ElvavoTable.ChatRoom, where, whereArgs);
			if (effected > 0) {
				ElvavoChatRoom.ROOMS_BY_ID.remove(jid);
				ElvavoChatRoom.notifyRoomListeners(jid, chatType);
			}
			return effected;
		}
		
		/**
		 * Matches on roomId alone, whatever the chat type. A new room gets only its roomId and is
		 * written when the context is saved.
		 */
		public static synchronized DBChatRoom getChatRoom(String jid, boolean create, ObjectContext context) {
			DBChatRoom result;
			
            String where = "roomId=?";
            String[] selectionArgs = new String[]{jid};
            List<DBChatRoom> list = context.queryWhere(ElvavoTable.ChatRoom, where, selectionArgs);
            if (list.isEmpty()) {
				if (create) {
					result = context.createObject(ElvavoTable.ChatRoom);
					result.setRoomId(jid);
				} else {
					result = null;
				}
            } else {
                result = list.get(0);
			}

			return result;
		}

		/**
		 * Moves the room's lastReadMsgIdLocal to the newest incoming read message that is not a
		 * control message. It writes the rows directly, so no DBChatRoom in memory is updated.
		 */
		public static void markRoomRead(String roomJID) {
			ObjectContext objectContext = new ObjectContext();
			
			// latest incoming read message in this chat
			String messageWhere = "roomId=? AND status=? AND type NOT IN "
					+ IM800Message.MessageContentType.getControlMessageSelectionString();
			// INCOMING_READ is matched by its enum name, and control message types are excluded
			// through the selection string from MessageContentType.
			String[] messageArgs = new String[]{roomJID, IM800Message.MessageStatus.INCOMING_READ.name()};
			// Ordering by _id after date picks the most recently inserted row when two messages
			// share a date.
			String orderBy = "date DESC, _id DESC";
			String limit = "1";

			List<ChatMessageRecord> list = objectContext.queryOrderedWithLimit(ElvavoTable.ChatMessage, messageWhere, messageArgs, orderBy, limit);
			// With no incoming read message, nothing is written and lastReadMsgIdLocal keeps its
			// current value.
			if (!list.isEmpty()) {
				ChatMessageRecord lastReadMsg = list.get(0);
				if (lastReadMsg != null) {
					String roomWhere = "roomId=?";
					String[] roomArgs = new String[]{roomJID};
					ContentValues values = new ContentValues();
					values.put("lastReadMsgIdLocal", lastReadMsg.getMessageId());

					ObjectContext.updateRows(DBChatRoom.table, values, roomWhere, roomArgs);
				}
			}
		}
	}

	public static class ChatParticipantDao {
		/**
		 * Defaults to the NATIVE identity type and applies no identity id filter.
		 */
		public static DBChatParticipant findParticipant(String jid, String roomJID) {
			return findParticipant(jid, roomJID, null, ElvavoChatType.NATIVE.name());
		}

		public static DBChatParticipant findParticipant(String jid, String roomJID, String identityId, String identityType) {
			DBChatParticipant result = null;
            ObjectContext context = new ObjectContext();
			StringBuilder where = new StringBuilder();
			where.append("jid=? AND ");
			where.append("roomId=?");
			ArrayList<String> whereArgs = new ArrayList<String>();
			whereArgs.add(jid);
			whereArgs.add(roomJID);
			// A null identity id or type drops that condition instead of matching NULL columns, so
			// fewer arguments give a broader match.
			if (identityId != null) {
				where.append(" AND identity_id=?");
				whereArgs.add(identityId);
			}
			if (identityType != null) {
				where.append(" AND identity_type=?");
				whereArgs.add(identityType);
			}

			List<DBChatParticipant> list = context.queryWhere(ElvavoTable.ChatParticipant, where.toString(),
                    whereArgs.toArray(new String[whereArgs.size()]));
			if (!list.isEmpty()) {
                result = list.get(0);
			}
			return result;
		}

		/**
		 * Counts every participant row of the room, whatever its role or status.
		 */
		public static int countParticipants(String roomJID) {
			return countRows(ElvavoTable.ChatParticipant, "roomId=?",
					new String[] { roomJID });
		}

		public static synchronized DBChatParticipant getOrCreateParticipant(String jid, ElvavoChatType chatType,
																			   String roomJID, boolean createIfNotExist, ObjectContext context) {
			DBChatParticipant result = null;

            // Excludes the Creator role but keeps rows whose role is NULL or the empty string. The
            // plain role!=? test alone would drop NULL rows, because a comparison with NULL is
            // never true in SQL.
            String where = "jid=? AND identity_type=? AND roomId=? AND (role!=? OR role IS NULL OR role=?)";
            String[] selectionArgs = new String[]{jid, chatType.name(), roomJID, String.valueOf(ElvavoChatMember.Role.Creator.ordinal()), ""};
            List<DBChatParticipant> list = context.queryWhere(ElvavoTable.ChatParticipant, where, selectionArgs);
            if (list.isEmpty()) {
				if (createIfNotExist) {
					// A participant created here gets no role.
					result = context.createObject(ElvavoTable.ChatParticipant);
					result.setJid(jid);
					result.setIdentityType(chatType);
					result.setRoomId(roomJID);
				} 
			} else {
                result = list.get(0);
			}

			return result;
		}

		public static synchronized DBChatParticipant getOrCreateParticipant(String jid, ElvavoChatType chatType,
																				ElvavoChatMember.Role role, String roomJID, boolean createIfNotExist, ObjectContext context) {
			DBChatParticipant result = null;

			// A null role is looked up, and created, as Member.
			if (role == null) {
				role = ElvavoChatMember.Role.Member;
			}

			StringBuilder builder = new StringBuilder();
			builder.append("jid=?");
			builder.append(" AND identity_type=?");
			builder.append(" AND roomId=?");
			builder.append(" AND role=?");

            String where = builder.toString();
            // Role is matched by its ordinal in string form. Here a NULL role never matches,
            // unlike in the overload above.
            String[] selectionArgs = new String[]{jid, chatType.name(), roomJID, String.valueOf(role.ordinal())};
            List<DBChatParticipant> list = context.queryWhere(ElvavoTable.ChatParticipant, where, selectionArgs);
            if (list.isEmpty()) {
				if (createIfNotExist) {
					result = context.createObject(ElvavoTable.ChatParticipant);
					result.setJid(jid);
					result.setIdentityType(chatType);
					result.setRoomId(roomJID);
					result.setRole(role.ordinal());
				} 
            } else {
                result = list.get(0);
			}

			return result;
		}

		/**
		 * Unlike the first getOrCreateParticipant, rows with a NULL role are not returned, because
		 * role!=? is not true for NULL.
		 */
		public static synchronized DBChatParticipant findNonCreatorParticipant(String targetJid, String roomJID) {
			ObjectContext context = new ObjectContext();

			String where = "jid=? AND roomId=? AND role!=?";
			String[] selectionArgs = new String[]{targetJid, roomJID, String.valueOf(ElvavoChatMember.Role.Creator.ordinal())};
			List<DBChatParticipant> list = context.queryWhere(ElvavoTable.ChatParticipant, where, selectionArgs);

			return list.isEmpty() ? null : list.get(0);
		}

		/**
		 * Looks up or creates and saves in one step, using its own context.
		 */
		public static synchronized DBChatParticipant getOrCreateParticipantAndCommit(String jid,
																						 ElvavoChatType chatType, String roomJID, boolean createIfNotExist) {
			ObjectContext context = new ObjectContext();
			DBChatParticipant result = null;
			try {
				result = getOrCreateParticipant(jid, chatType, roomJID, createIfNotExist, context);
			} finally {
				// Only a newly created participant triggers a save; an existing one is returned
				// unchanged. If the lookup throws, result stays null, so nothing is saved before
				// the exception propagates.
				if (createIfNotExist && result != null && result.isNew()) {
					context.saveAll();
				}
			}
			return result;
		}

		public static List<DBChatParticipant> listParticipants(String roomJID, ObjectContext context) {
			List<DBChatParticipant> result;
			String where = "roomId=?";
			String[] selectionArgs = new String[]{roomJID};
			List<DBChatParticipant> list = context.queryWhere(ElvavoTable.ChatParticipant, where, selectionArgs);
			if (list.isEmpty()) {
				// The empty result is Collections.emptyList(), which is immutable, so callers that
				// add to the returned list must copy it first.
				result = Collections.emptyList();
			} else {
				result = list;
			}
			return result;
		}

		public static List<DBChatParticipant> listActiveParticipants(String roomId, ObjectContext context) {
			List<DBChatParticipant> result;
			// Returns a new mutable empty list for a null context or an empty room id.
			if (context == null || TextUtils.isEmpty(roomId)) {
				result = new ArrayList<DBChatParticipant>();
			} else {
				StringBuilder where = new StringBuilder();

				where.append("roomId=?");
				where.append(" AND role<>?");
				where.append(" AND status=?");

				// "Active" here means status "1" and any role other than Creator.
				String[] selectionArgs = new String[]{roomId, String.valueOf(ElvavoChatMember.Role.Creator.ordinal()), "1"};
				result = context.queryWhere(ElvavoTable.ChatParticipant, where.toString(), selectionArgs);
			}
			return result;
		}

		public static List<DBChatParticipant> listParticipantsByRole(String roomId, ElvavoChatMember.Role role, ObjectContext context) {
			List<DBChatParticipant> result;
			if (context == null || TextUtils.isEmpty(roomId) || role == null) {
				result = new ArrayList<DBChatParticipant>();
			} else {
				String where = "roomId=? AND role=? AND status=?";

				String[] selectionArgs;
				// Creator rows are matched with status "0", while every other role needs status
				// "1".
				switch (role) {
					case Creator:
						selectionArgs = new String[]{roomId, String.valueOf(role.ordinal()), "0"};
						break;
					default:
						selectionArgs = new String[]{roomId, String.valueOf(role.ordinal()), "1"};
						break;
				}

				result = context.queryWhere(ElvavoTable.ChatParticipant, where, selectionArgs);
			}
			return result;
		}
	}
	
	public static class StoreTransactionDao {

		/**
		 * Deletes every transaction row and category row with this id. Returns true if either
		 * delete removed at least one row; the |= form runs both deletes even after the first one
		 * succeeds.
		 */
		public static boolean isTransactionPresent(String transactionId) {
			boolean result = false;
			if (transactionId != null) {
				String where = "transactionId=?";
				String[] whereArgs = new String[]{transactionId};

				result |= ObjectContext.deleteRows(ElvavoTable.StoreTransaction, where, whereArgs) > 0;

				whereArgs = new String[]{transactionId};
				result |= ObjectContext.deleteRows(ElvavoTable.StoreTransactionCategory, where, whereArgs) > 0;
			}
			return result;
		}

		/**
		 * Matches on transactionId; with createIfNotExist, a missing row is created through the
		 * context with the id as its specified value. Any exception during the query is logged and
		 * gives null.
		 */
		public static DBStoreTransaction getTransaction(String transactionId, ObjectContext context, boolean createIfNotExist) {
			DBStoreTransaction result = null;
			if (transactionId != null && context != null) {
				// query transaction
				ElvavoTable table = ElvavoTable.StoreTransaction;
				String where = "transactionId=?";
				String[] selectionArgs = new String[] { transactionId };

				try {
					List<DBStoreTransaction> list = context.queryWhere(table, where, selectionArgs);
					if (list.isEmpty()) {
						if (createIfNotExist) {
							result = context.createObjectFrom(table, transactionId);
							result.setTransactionId(transactionId);
						}
					} else {
						result = list.get(0);
					}
				} catch (Exception e) {
					ElvavoLog.wtfWithThrowable("ElvavoBinder", e);
					result = null;
				}
			}
			return result;
		}

		/**
		 * The cast selects the String overload, so this finds a non-consumable transaction with no
		 * beneficiary.
		 */
		public static DBStoreTransaction getTransaction(String transactionId, ObjectContext context) {
			return getTransaction(transactionId, context, (String) null);
		}

		/**
		 * The id passed here is matched against the itemId column by getConsumableTransaction,
		 * with no social type.
		 */
		public static DBStoreTransaction getTransaction(String transactionId, ObjectContext context, String userJid) {
			return getConsumableTransaction(transactionId, context, null, userJid);
		}

		/**
		 * Finds a non-consumable transaction of the given item.
		 * @param transactionId the item id to look up
		 * @param socialType beneficiary type, or null to match records without one
		 * @param userJid beneficiary id, or null to match records without one
		 */
		public static DBStoreTransaction getConsumableTransaction(String transactionId, ObjectContext context, SocialType socialType, String userJid) {
			DBStoreTransaction result = null;
			if (transactionId != null && context != null) {
				ElvavoTable table = ElvavoTable.StoreTransaction;

				List<String> args = Lists.newArrayList();

				// Builds the where clause one condition at a time, so a null jid or type becomes
				// IS NULL. For example, jid "u" with no type gives "isConsumable=0 AND itemId=?
				// AND beneficiarId=? AND beneficiaryType IS NULL" with the args [id, u].
				StringBuilder where = new StringBuilder("isConsumable=0 AND itemId=? AND ");
				args.add(transactionId);
				where.append("beneficiarId");
				if (userJid == null) {
					where.append(" IS NULL AND ");
				} else {
					where.append("=? AND ");
					args.add(userJid);
				}
				where.append("beneficiaryType");
				if (socialType == null) {
					where.append(" IS NULL");
				} else {
					where.append("=?");
					args.add(socialType.name());
				}

				List<DBStoreTransaction> list = context.queryWhere(table, where.toString(), args.toArray(new String[args.size()]));
				if (!list.isEmpty()) {
					result = list.get(0);
				}
			}
			return result;
		}

		/**
		 * Old categories are deleted from the table immediately, but new ones are only cached in
		 * the context, so they appear when the context is saved. Nothing happens if any argument
		 * is null.
		 */
		public static void saveCategories(String transactionId, Set<String> categories, ObjectContext context) {
			if (transactionId != null && categories != null && context != null) {
				// delete original categories of the same transaction id
				String where = "transactionId=?";
				String[] whereArgs = new String[] { transactionId };
				ObjectContext.deleteRows(ElvavoTable.StoreTransactionCategory, where, whereArgs);

				// update to the latest category list
				for (String categoryId : categories) {
					// Null and empty category ids are skipped, and the Set already removes
					// duplicates.
					if (!Strings.isNullOrEmpty(categoryId)) {
						StoreTransactionCategory category = newStoreTransactionCategory();
						category.setCategoryId(categoryId);
						category.setTransactionId(transactionId);
						context.cacheObject(category);
					}
				}
			}
		}

		/**
		 * Both filters are optional. State Claimed with hasBeneficiary true gives
		 * "transactionState=? AND beneficiarId IS NOT NULL" with the single argument "Claimed",
		 * because the beneficiary test has no placeholder.
		 */
		public static List<DBStoreTransaction> getTransactionsByState(DBStoreTransaction.TransactionState state, Boolean hasBeneficiary, ObjectContext context) {

			ElvavoTable table = ElvavoTable.StoreTransaction;
			StringBuilder where = new StringBuilder();
			List<String> args = Lists.newArrayList();

			if (state != null) {
				where.append("transactionState");
				where.append("=?");
				args.add(state.name());
			}

			if (hasBeneficiary != null) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append("beneficiarId");
				where.append(" IS");
				if (hasBeneficiary) {
					where.append(" NOT");
				}
				where.append(" NULL");
			}

			return context.queryWhere(table, where.toString(), args.toArray(new String[args.size()]));
		}

		/**
		 * Saves the context even when the update returns null.
		 */
		public static DBStoreTransaction updateTransaction(ServerApplying serverApplying, DBStoreTransaction.TransactionState state, boolean isCommerce) {
			ObjectContext context = new ObjectContext();
			DBStoreTransaction result = updateTransaction(serverApplying, state, context, isCommerce);
			context.saveAll();
			return result;
		}

		/**
		 * For commerce, the transaction is created if missing. Otherwise only an existing one is
		 * updated, and null is returned when none exists.
		 */
		public static DBStoreTransaction updateTransaction(ServerApplying serverApplying, DBStoreTransaction.TransactionState state, ObjectContext context, boolean isCommerce) {
			DBStoreTransaction result = null;
			String transactionId = serverApplying.getTransactionId();
			String itemId = serverApplying.getItem();
			result = getTransaction(transactionId, context, isCommerce);
			if (result == null) {
				return null;
			}

			boolean isConsumable = serverApplying.isConsumable();
			ServerItem.Product product = serverApplying.getProduct();
			Map<String, String> names = serverApplying.getName();
			String iconUrl = serverApplying.getIcon();

			// A new commerce record gets its item id, category rows and the Claimed state once; a
			// state passed in below may still replace Claimed.
			if (isCommerce && result.isNew()) {
				result.setItemId(itemId);

				// update category list
				Set<String> categories = Sets.newHashSet();
				categories.addAll(serverApplying.getCategories());
				saveCategories(transactionId, categories, context);

				result.setTransactionState(DBStoreTransaction.TransactionState.Claimed);
			}
			String purchaseTimeStr = serverApplying.getPurchaseTimestamp();
			if (purchaseTimeStr != null) {
				// A timestamp that fails to parse is logged and leaves the stored purchase time as
				// it was.
				DateFormat df = ElvavoStringUtils.getUtcDateFormat(true);
				try {
					long purchaseDate = df.parse(purchaseTimeStr).getTime();
					result.setPurchasedTime(purchaseDate);
				} catch (ParseException ignore) {
					ElvavoLog.errorWithThrowable("PurchaseTime from server response cannot be parsed!", ignore);
				}
			}

			if (state != null) {
				DBStoreTransaction.TransactionState currentState = result.getTransactionState();
				// A state with negative priority only moves to a state of equal or higher
				// priority. From priority -1, a state of priority -2 is refused and the current
				// state is kept, while a state of priority 0 is applied.
				if (currentState.getPriority() < 0 && state.getPriority() < currentState.getPriority()) {
					ElvavoLog.error("Not reasonable to update transaction [" + result.getTransactionId() + "] from " + currentState + " to " + state + ". Transaction state keep as original.");
					state = currentState;
				}
				result.setTransactionState(state);
			}
			// isConsumable is always taken from the server, unlike the optional fields below.
			result.setConsumable(isConsumable);

			// only overwrite when the server sent a value
			if (iconUrl != null) {
				result.setIconUrl(iconUrl);
			}
			if (product != null) {
				result.setProductType(product);
			}
			if (names != null) {
				result.setNames(names);
			}

			return result;
		}
	}

	public static class SuggestedProfileDao {

		/**
		 * Deletes the jid's suggestion rows directly and returns how many were removed.
		 */
		public static int deleteSuggestedProfiles(String jid) {
			String where = "jid=?";
			String[] whereArgs = new String[] { jid };
			return ObjectContext.deleteRows(ElvavoTable.SuggestedProfile, where, whereArgs);
		}
		
		/**
		 * Returns the first row for the jid, or null; it never creates a record.
		 */
		public static synchronized SuggestedProfile getSuggestedProfile(String jid, ObjectContext context) {
			SuggestedProfile result;

            String where = "jid=?";
            String[] selectionArgs = new String[]{jid};
            List<SuggestedProfile> list = context.queryWhere(ElvavoTable.SuggestedProfile, where, selectionArgs);
            if (list.isEmpty()) {
				result = null;
            } else {
                result = list.get(0);
			}

			return result;
		}
	}

	public static class UserProfileDao {

		/**
		 * Performs the same check as BlockedUserDao.isBlocked.
		 */
		public static boolean isBlocked(String targetJID) {
			if (targetJID == null) {
				throw new NullPointerException("Check null JID if it is blocked!");
			}
			List<BlockedUserTable> blocked = new ObjectContext().queryWhere(ElvavoTable.BlockedUser, "jid=?",
					new String[]{targetJID});
			return blocked.size() > 0;
		}

		/**
		 * The jid is normalized before both the query and the create, so both paths use the
		 * normalized form. A null jid gives null.
		 */
		public static synchronized UserProfileTable getUserProfile(ObjectContext context, String jid, boolean createIfNotExist) {
			UserProfileTable result = null;
			if (jid != null) {
				Preconditions.checkNotNull(jid);
				String normalizedJid = ElvavoStringUtils.normalizeJid(jid);
				ElvavoTable table = ElvavoTable.UserProfile;
				List<UserProfileTable> list = context.queryWhere(table, "jid=?", new String[]{normalizedJid});
				if (!list.isEmpty()) {
					result = list.get(0);
				} else if (createIfNotExist) {
					result = context.createObjectFrom(table, normalizedJid);
					result.setJid(normalizedJid);
				}
			}
			return result;
		}

		/**
		 * Read-only lookup in a fresh context; it never creates a profile.
		 */
		public static UserProfileTable getUserProfile(String jid) {
			ObjectContext context = new ObjectContext();
			return jid != null ? getUserProfile(context, jid, false) : null;
		}

		public static URI getFileServerUri() {
			MUMSInstanceAllocation allocation = ElvavoDatabase.ServerSettings.findAllocation(
					MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.MAIN);
			if (allocation == null) {
				allocation = ElvavoDatabase.ServerSettings.findAllocation(
						MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.FALLBACK);
			}
			URI uri;
			if (allocation == null) {
				ElvavoLog.error("ElvavoBinder", "Fail to get allocated resource from database");
				uri = null;
			} else {
				try {
					uri = new URI(allocation.getProtocol(), null, allocation.getHost(),
							Integer.parseInt(allocation.getPort()), "/", null, null);
				} catch (NumberFormatException | URISyntaxException e) {
					ElvavoLog.warnWithThrowable("ElvavoConnect", e.getMessage(), e);
					uri = null;
				}
			}
			return uri;
		}

		public static String getUserName(String jid) {
			UserProfileTable record = getUserProfile(jid);
			return record != null ? record.getName() : null;
		}

		/**
		 * Writes the profile through a fresh context, status included, and saves it.
		 */
		public static void saveUserProfile(String jid, UserProfile profile) {
			ObjectContext context = new ObjectContext();
			saveUserProfile(jid, profile, context);
			context.saveAll();
		}

		/**
		 * Uses no image source and includes status; the caller is responsible for saving the
		 * context.
		 */
		public static void saveUserProfile(String jid, UserProfile profile, ObjectContext context) {
			saveUserProfile(jid, profile, context, null, true);
		}

		/**
		 * Name, gender, birthday, email, platform and version are overwritten even with null.
		 * Image, cover and video change only when the profile has them, and status changes only
		 * when includeStatus is set.
		 */
		public static void saveUserProfile(String jid, UserProfile profile, ObjectContext context, String imageSource,
				boolean includeStatus) {
			if (jid == null) {
				ElvavoLog.warn("jid is null");
				return;
			}
			UserProfileTable record = getUserProfile(context, ElvavoStringUtils.normalizeJid(jid), true);
			// This check catches a jid that normalizes to null, for which getUserProfile returns
			// null even with create set.
			if (record == null) {
				ElvavoLog.warn("jid is null");
				return;
			}
			record.setName(profile.getName(), null);
			record.setGender(profile.getSex());
			if (profile.getImageUrl() != null) {
				record.setImage(profile.getImageUrl());
				// The thumbnail is replaced together with the image, even with null, whenever the
				// profile has an image.
				record.setImageThumb(profile.getImageThumbnailUrl());
			}
			if (profile.getCoverUrl() != null) {
				record.setCoverImage(profile.getCoverUrl());
			}
			if (profile.getVideoUrl() != null) {
				record.setVideo(profile.getVideoUrl());
				record.setVideoThumb(profile.getVideoThumbUrl());
			}
			record.setBirthday(profile.getBirthday());
			record.setEmail(profile.getEmail());
			record.setAppPlatform(profile.getPlatform());
			record.setAppVersion(profile.getApplicationVersion());
			if (includeStatus) {
				record.setStatus(profile.getStatus());
			}
			// stamp the update time only when something changed
			if (record.getChangedCount() > 0) {
				record.setLastUpdateDate(System.currentTimeMillis());
			}
		}

		/**
		 * Only an existing profile is updated. Returns false when none exists; otherwise it
		 * returns the result of saveAll.
		 */
		public static boolean updateStatus(String jid, String status) {
			boolean saved = false;
			ObjectContext context = new ObjectContext();
			UserProfileTable record = getUserProfile(context, jid, false);
			if (record != null) {
				record.setStatus(status);
				saved = context.saveAll();
			}
			return saved;
		}
	}

	public static class SmsMessageDao {
		private static final ElvavoTable table = ElvavoTable.SmsMessage;

		/**
		 * A non-SMS message gives null without any lookup.
		 */
		public static synchronized DBSmsMessage getSmsMessage(ChatMessageRecord message, boolean createIfNotExist, ObjectContext context) {
			return message.getContentType() != IM800Message.MessageContentType.sms ? null
					: getSmsMessage(message.getMessageId(), message.getRoomId(), createIfNotExist, context);
		}

		public static synchronized DBSmsMessage getSmsMessage(String messageId, String roomId, boolean createIfNotExist, ObjectContext context) {
			DBSmsMessage result;
			// The message cache is consulted only when not creating. A hit is registered with the
			// context through cacheObject, so a later saveAll covers it.
			if (!createIfNotExist) { // from cache if possible
				WeakReference<ElvavoMessage> ref = ElvavoMessage.messageCache.get(messageId);
				if (ref != null) {
					ElvavoMessage fromCache = ref.get();
					if (fromCache != null) {
						result = fromCache.getLoadedSmsMessage();
						if (result != null) {
							context.cacheObject(result);
							return result;
						}
					} else {
						// A cleared weak reference is removed, so the cache map does not keep dead
						// entries.
						ElvavoMessage.messageCache.remove(messageId);
					}
				}
			}

			String[] selectionArgs = new String[]{messageId};
			List<DBSmsMessage> list = context.queryWhere(table, "messageId=?", selectionArgs);
			if (list.isEmpty()) {
				if (createIfNotExist) {
					// roomId is used only when creating; lookups match on messageId alone.
					result = context.createObjectFrom(table, messageId);
					result.setMessageId(messageId);
					result.setRoomId(roomId);
				} else {
					result = null;
				}
			} else {
				result = list.get(0);
			}
			return result;
		}
	}

	public static class MediaItemDao {

		/**
		 * A null id or context gives null.
		 */
		public static synchronized MediaItemRecord findMediaItem(String messageId, ObjectContext context) {
			MediaItemRecord item = null;
			if (messageId != null && context != null) {
                String where = "messageId=?";
                String[] selectionArgs = new String[]{messageId};
                List<MediaItemRecord> list = context.queryWhere(ElvavoTable.MediaItem, where, selectionArgs);
                if (!list.isEmpty()) {
                    item = list.get(0);
				}
			}
			return item;
		}

		public static synchronized MediaItemRecord getMediaItem(ChatMessageRecord message, boolean createIfNotExist, ObjectContext context) {
			MediaItemRecord result = null;
			if (message != null && context != null) {
				IM800Message.MessageContentType type = message.getContentType();

				// Only media content types have a media item; any other type logs a warning and
				// returns null.
				if (type.isMediaType()) {
					String messageId = message.getMessageId();

					result = findMediaItem(messageId, context);
					if (result == null) {
						if (createIfNotExist) {
							result = context.createObject(ElvavoTable.MediaItem);
							result.setMessageId(messageId);
							result.setRoomId(message.getRoomId());
							result.setType(message.getContentType());
						}
					}
				} else {
					ElvavoLog.warn("Try to get media data from non-media message.");
				}
			}
			return result;
		}

	}
	
	public static class ChatMessageDao {

        public static String[] columnNames = {
                "senderID",
                "roomId",
                "type",
                "content",
                "date"
        };

        /**
         * Deletes the room's SMS and media rows, then its messages. Only the message count is
         * returned, and the room date is refreshed only when some messages were deleted.
         */
        public static synchronized int deleteRoomMessages(String roomID) {
			// delete all records related to media items of this room
			ObjectContext.deleteRows(ElvavoTable.SmsMessage, "roomId=?", new String[]{roomID});
			ObjectContext.deleteRows(ElvavoTable.MediaItem, "roomId=?", new String[]{roomID});

			int result = ObjectContext.deleteRows(ElvavoTable.ChatMessage, "roomId=?",
					new String[] { roomID });
			if (result > 0) {
				ElvavoChatRoom.updateRoomDate(roomID, true);
			}

			return result;
		}

		/**
		 * Removes the dependent SMS and media rows, then the message itself, and always evicts the
		 * cache entry so getChatMessage cannot serve a stale ElvavoMessage for this id.
		 */
		public static synchronized int deleteMessage(String messageId) {
			String where = "messageId=?";
			String[] whereArgs = new String[] { messageId };

			// delete all records related to media item of this message
			ObjectContext.deleteRows(ElvavoTable.SmsMessage, where, whereArgs);
			ObjectContext.deleteRows(ElvavoTable.MediaItem, where, whereArgs);

			int result = ObjectContext.deleteRows(ElvavoTable.ChatMessage, where, whereArgs);
			ElvavoMessage.messageCache.remove(messageId);

			return result;
		}

		/**
		 * Keeps the message row but sets removed to 1, after deleting its SMS and media rows.
		 * Returns the number of message rows updated.
		 */
		public static synchronized int markMessageRemoved(String messageId) {
			String where = "messageId=?";
			String[] whereArgs = new String[] { messageId };

			ObjectContext.deleteRows(ElvavoTable.SmsMessage, where, whereArgs);
			ObjectContext.deleteRows(ElvavoTable.MediaItem, where, whereArgs);

			ContentValues cv = new ContentValues();
			final int removedValue = 1;
			cv.put("removed", removedValue);
			int result = ObjectContext.updateRows(ElvavoTable.ChatMessage, cv, where, whereArgs);

			ElvavoMessage.messageCache.remove(messageId);

			return result;
		}

		/**
		 * Uses the message cache unless creating.
		 */
		public static synchronized ChatMessageRecord getChatMessage(String messageId, boolean createIfNotExist, ObjectContext context) {
			return getChatMessage(messageId, createIfNotExist, true, context);
		}

		public static synchronized ChatMessageRecord getChatMessage(String messageId, boolean createIfNotExist, boolean useCache, ObjectContext context) {
			ChatMessageRecord result = null;
			// A cache hit skips the query and is attached to the context with cacheObject; a
			// cleared weak reference is removed from the cache.
			if (useCache && !createIfNotExist) { // from cache if needed
				WeakReference<ElvavoMessage> ref = ElvavoMessage.messageCache.get(messageId);
				if (ref != null) {
					ElvavoMessage fromCache = ref.get();
					if (fromCache != null) {
						result = fromCache.getRecord();
						if (result != null) {
							context.cacheObject(result);
							return result;
						}
					} else {
						ElvavoMessage.messageCache.remove(messageId);
					}
				}
			}

            String where = "messageId=?";
            String[] selectionArgs = new String[]{messageId};
            List<ChatMessageRecord> list = context.queryWhere(ElvavoTable.ChatMessage, where, selectionArgs);
            if (list.isEmpty()) {
				if (createIfNotExist) {
					// A new message gets only its id; the caller sets the other fields before
					// saving.
					result = context.createObject(ElvavoTable.ChatMessage);
					result.setMessageId(messageId);
				}
            } else {
                result = list.get(0);
			}

			return result;
		}
	}

	public static class SettingDao {

        /**
         * Checks SettingTable.cache first and attaches a hit to the context. Otherwise it queries
         * by key and, when no row exists, creates a record with the key as its specified value and
         * sets its key. The lock here is SettingDao's class, not the lock that loadSetting and
         * clearCache share.
         */
        protected static synchronized SettingTable getSetting(String key, ObjectContext context) {
            SettingTable result = SettingTable.cache.get(key);
            if (result != null) {
                context.cacheObject(result);
            } else {
                String where = "key=?";
                String[] selectionArgs = new String[]{key};
                List<SettingTable> list = context.queryWhere(ElvavoTable.Setting, where, selectionArgs);
                if (list.isEmpty()) {
                    result = context.createObjectFrom(ElvavoTable.Setting, key);
                    result.setKey(key);
                } else {
                    result = list.get(0);
                }
            }
            return result;
        }
	}
}
