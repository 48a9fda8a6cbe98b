/*
 * Stores roster items in the local database and removes them again. addEntry sends each contact of
 * an item to an ElvavoUser record, either for the Elvavo user or for a native contact, and may add
 * an additional-identity record; addSocialEntry stores social network contacts, and removeEntry
 * deletes the matching rows. Two in-memory caches stop duplicate records within one batch, and
 * pairs of native contact and user are queued on a ContactSyncExecutor for linking. The expected
 * order is reset before a batch, then the add and remove calls, then complete to start the
 * linking.
 */
package com.elvavo.roster;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.ElvavoLog;
import com.elvavo.account.ContactSyncExecutor;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.database.AdditionalIdentityRecord;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ElvavoUserTable;
import com.elvavo.database.NativeContactTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.SocialNetwork;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.roster.ElvavoRosterItem.ElvavoContact;
import com.elvavo.roster.ElvavoRosterItem.NativeContact;
import com.elvavo.roster.ElvavoRosterItem.SocialContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

public class RosterStorage {

	private static final String TAG = RosterStorage.class.getSimpleName();

	/** Speed up for inserting new elvavo user **/
	private Set<String> elvavoUserKeys = Sets.newHashSet();

	/** Speed up for inserting social info **/
	private Map<String, Long> socialEntryIds = Maps.newHashMap(); 

	/**
	 * When false, addNativeEntry never queues links, so complete only starts the executor with
	 * whatever it already holds.
	 */
	private final boolean syncEnabled;
	/**
	 * Collects pairs of native contact record and ElvavoUser record across a batch; reset clears
	 * the pairs and complete starts linking them.
	 */
	private final ContactSyncExecutor syncExecutor = new ContactSyncExecutor();

	public RosterStorage(boolean doNativeContactSync) {
		syncEnabled = doNativeContactSync;
	}

	/**
	 * Masks the hash to an unsigned 32-bit value and negates it, so every result lies between
	 * -4294967295 and 0. For example, a hashCode of -1 becomes 4294967295 and then -4294967295,
	 * and a hashCode of 5 becomes -5. Two jids with the same hash get the same id.
	 */
	private static long computeContactId(String jid) {
		final long hashedId = jid.hashCode() & 0xffffffffL; // convert to unsigned integer
		return -hashedId;
	}

	/**
	 * Clears both caches and the queued links so that keys from an earlier batch do not stop
	 * records of the next batch from being created.
	 */
	public void reset() {
		elvavoUserKeys.clear();
		socialEntryIds.clear();
		syncExecutor.clearLinks();
	}

	/**
	 * Starts linking the queued pairs; if the connection manager has no context yet, nothing
	 * starts and the pairs stay queued until reset clears them.
	 */
	public void complete() {
		ElvavoLog.debug(TAG, "RosterStorage.complete");
		final Context context = ConnectionManager.getInstance().getContext();
		// Link the collected native contacts with their Elvavo users
		if(context != null) {
			syncExecutor.startSync(context);
		}
	}

	/**
	 * The field is set at construction, so the null check only matters if it is set to null
	 * elsewhere; the same holds for getSocialEntryIds.
	 */
	private Set<String> getElvavoUserKeys() {
		if(elvavoUserKeys == null) {
			elvavoUserKeys = Sets.newHashSet();
		}
		return elvavoUserKeys;
	}

	private Map<String, Long> getSocialEntryIds() {
		if(socialEntryIds == null) {
			socialEntryIds = Maps.newHashMap();
		}
		return socialEntryIds;
	}

	/**
	 * First resolves the row id of the social network, from the cache or from the SocialNetwork
	 * table, and creates the row if it is missing. Then, for each contact, it finds or creates
	 * SocialContact records in the caller's objectContext under the key of social id, jid and
	 * type, and overwrites all their fields. A null socialNetwork on the item is treated as
	 * FACEBOOK. Records in objectContext are created or changed but not saved here.
	 */
	void addSocialEntry(final ElvavoRosterItem items, final String version, final ObjectContext objectContext) {
		ElvavoLog.debug(TAG, "addSocialEntry version:" + version
				+ " items.contacts:"
				+ (items.contacts == null ? 0 : items.contacts.size()));
		long socialNetworkId;
		final SocialNetworkType socialType = items.socialNetwork == null ? SocialNetworkType.FACEBOOK : items.socialNetwork;
		// Concatenates the type name and the social id, so FACEBOOK with id 123 gives FACEBOOK123.
		String key = socialType.name()+items.socialId;
		if(!getSocialEntryIds().containsKey(key)) {
			// A separate context means that the save below commits only the network row and none
			// of the caller's pending records.
			ObjectContext freshContext = new ObjectContext();

			String[] selArgs = new String[2];
			selArgs[0] = items.socialId;
			selArgs[1] = socialType.name();

			List<SocialNetwork> res = freshContext.queryWhere(ElvavoTable.SocialNetwork,
					"socialId=? AND socialType=?",
					selArgs);

			SocialNetwork socialNetwork;
			if(res.isEmpty()) {
				socialNetwork = (SocialNetwork) freshContext.createObject(ElvavoTable.SocialNetwork);
				socialNetwork.setSocialId(items.socialId);
				socialNetwork.setSocialType(socialType);
			} else {
				socialNetwork = res.get(0);
			}

			// The save happens before getId is read, so a newly created network row is cached with
			// its stored id.
			freshContext.saveAllReplacing(true);
			socialNetworkId = socialNetwork.getId();

			getSocialEntryIds().put(key, socialNetworkId);
		} else {
			socialNetworkId = getSocialEntryIds().get(key);
		}
		// handle social entry in DB_SOCIAL_CONTACT
		for(Object obj : items.contacts) {
			// Each element of contacts is cast to SocialContact; any other element type throws
			// ClassCastException.
			SocialContact contact = (SocialContact) obj;
			String socialId = contact.getSocialId();
			List<com.elvavo.database.SocialContact> res = null;

			String socialNetworkType = null;
			if(items.socialNetwork == null) {
				socialNetworkType = SocialNetworkType.FACEBOOK.name();
				ElvavoLog.error("Roster socialType is null?! Use FACEBOOK as the type.");
			} else {
				socialNetworkType = items.socialNetwork.name();
			}

			// These are the same three key columns that removeSocialEntry queries, so rows stored
			// here can be found again for removal.
			String[] selArgs = new String[]{socialId, items.jid, socialNetworkType};
			res = objectContext.queryWhere(ElvavoTable.SocialContact,
					"socialId=? AND jid=? AND socialType=?",
					selArgs);

			// When no row matches, one new record is filled; otherwise every matching row is
			// overwritten by the loop below.
			if(res.isEmpty()) {
				com.elvavo.database.SocialContact entry = (com.elvavo.database.SocialContact) objectContext.createObject(ElvavoTable.SocialContact);
				res = Lists.newArrayListWithExpectedSize(1);
				res.add(entry);
			}

			// fill the record, do we need to check necessity of updating?
			for(com.elvavo.database.SocialContact entry : res) {
				entry.setElvavoUser(true);
				entry.setJid(items.jid);
				entry.setEmail(contact.getEmail());
				entry.setName(joinNameParts(contact.getFirstName(), contact.getMiddleName(), contact.getLastName()));
				entry.setProfileUrl(contact.getProfileUrl());
				entry.setPictureUrl(contact.getPictureSquareUrl());
				entry.setCoverUrl(contact.getCoverSource());
				entry.setSex(contact.getSex());
				entry.setSocialId(socialId);
				entry.setType(items.userType);
				entry.setSocialType(socialType);
				entry.setVersion(version);
				entry.setSocialNetworkId(socialNetworkId);
			}
		}
	}

	/**
	 * Skips null or empty parts and puts one space between the rest: ("Ann", null, "Lee") gives
	 * "Ann Lee", and three empty parts give "".
	 */
	private String joinNameParts(String first, String middle, String last) {
		final StringBuilder sb = new StringBuilder();
		if(!TextUtils.isEmpty(first)) {
			sb.append(first);
		}
		if(!TextUtils.isEmpty(middle)) {
			if(sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(middle);
		}
		if(!TextUtils.isEmpty(last)) {
			if(sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(last);
		}
		return sb.toString();
	}

	/**
	 * Add jid to the DBElvavoUser.
	 * 
	 * @param items roster item to store
	 * @param version roster version
	 * @param objectContext context the records are created in
	 */
	void addEntry(final ElvavoRosterItem items, final String version, final ObjectContext objectContext) {
		ElvavoLog.debug(TAG, "addEntry version:" + version
				+ " items.contacts:"
				+ (items.contacts == null ? 0 : items.contacts.size()));

		final String jid = items.jid;
		// For a jid such as +4912345@host, the local part +4912345 is compared below with each
		// native contact's number.
		final String number = StringUtils.parseName(jid); // get number from jid

		// An item without contacts gets a single ElvavoUser record under the negative id from
		// computeContactId, and its phone is left unset.
		if(items.contacts == null || items.contacts.size() == 0) {
			// if no contacts in items, it is a Elvavo contact
			addElvavoEntry(null, items, objectContext);
		} else {

			for(final Object contact : items.contacts) {

				if(contact instanceof ElvavoContact) { // store DB record for
					// only elvavo entry
					addElvavoEntry((ElvavoContact) contact, items, objectContext);
				} else if(contact instanceof NativeContact) {
					// double check number of native, if empty, do remove this jid
					final NativeContact nativeContact = (NativeContact) contact;
					// A native contact without a normalized number deletes any existing record for
					// that contact and jid instead of being stored.
					if (TextUtils.isEmpty(nativeContact.getNormalizedPhoneNumber())) {
						removeNativeEntry(nativeContact.getUid(), items.jid);
						continue;
					}
					addNativeEntry((NativeContact) contact, items, objectContext);
					String contactNumber = nativeContact.getNormalizedPhoneNumber();
					// The plus prefix makes the comparison match the jid's local part: 4912345
					// becomes +4912345, which equals the number of +4912345@host, so no identity
					// is added; a different number adds an AdditionalIdentity record for the jid.
					if (!contactNumber.startsWith("+")) {
						contactNumber = "+" + contactNumber;
					}
					if (number != null && !number.equals(contactNumber)) {
						final AdditionalIdentityRecord additionalIdentity = (AdditionalIdentityRecord) objectContext.createObject(ElvavoTable.AdditionalIdentity);
						additionalIdentity.setJid(jid);
						additionalIdentity.setAdditionalId(contactNumber);
					}

				}
			}
		}
	}

	/**
	 * The record is keyed by jid and computed contact id. It is created only when the query finds
	 * none and the jid plus id key is not yet cached; when the query finds none but the key is
	 * cached, res stays empty and nothing is updated. The phone is set only when an ElvavoContact
	 * is passed.
	 */
	private void addElvavoEntry(final ElvavoContact elvavoContact, final ElvavoRosterItem items, final ObjectContext objectContext) {
		ElvavoLog.debug(TAG, "    addElvavoEntry");

		final String jid = items.jid;
		long contactId = computeContactId(jid);
		String[] selArgs = new String[]{jid, String.valueOf(contactId)};

		List<ElvavoUserTable> res = objectContext.queryWhere(ElvavoTable.ElvavoUser,
				"jid=? AND contactId=?",
				selArgs);

		// create item if there is no contactId for this jid
		if(res.isEmpty() && !getElvavoUserKeys().contains(jid+contactId)) {
			ElvavoUserTable entry = (ElvavoUserTable) objectContext.createObject(ElvavoTable.ElvavoUser);
			res = new ArrayList<ElvavoUserTable>(1);
			res.add(entry);
			getElvavoUserKeys().add(jid+contactId);
		}

		// fill the record in DB, do we need to check duplication?
		for(ElvavoUserTable entry : res) {
			entry.setJid(jid);
			entry.setContactId(contactId);
			entry.setCarrier(StringUtils.parseServer(jid));
			entry.setStatus(items.alias);
			entry.setVerified(items.verified);
			entry.setSubscriptionStatus(items.subscription);
			if (elvavoContact != null) {
				final String normalizedNumber = elvavoContact.getNormalizedPhoneNumber();
				entry.setPhone(normalizeNumber(elvavoContact.getPhoneNumber(), normalizedNumber));
			}
		}
	}

	/**
	 * Looks up the native contact by its uid; if it is missing, only an error is logged. Otherwise
	 * it finds or creates the ElvavoUser record keyed by jid and native contact id, fills it,
	 * marks the native record as an Elvavo user and, when sync is enabled, queues the pair for
	 * linking.
	 */
	private void addNativeEntry(final NativeContact nativeContact, final ElvavoRosterItem items, final ObjectContext objectContext) {
		ElvavoLog.debug(TAG, "    addNativeEntry");
		final long contactId = Long.parseLong(nativeContact.getUid());
		final NativeContactTable nativeContactRecord = DatabaseObjectFactory.NativeContactDao.getNativeContact(contactId, false, objectContext);

		if (nativeContactRecord == null) {
			ElvavoLog.error("No longer existed native contact id : " + contactId);
		} else {
			final String jid = items.jid;
			List<ElvavoUserTable> results;
			
			String[] selectionArgs = new String[]{jid, String.valueOf(contactId)};
			results = objectContext.queryWhere(ElvavoTable.ElvavoUser,
					"jid=? AND contactId=?",
					selectionArgs);
			
			ElvavoUserTable elvavoUser;
			if (results.isEmpty()) {
				// The record was already created in this batch, so the method returns before the
				// native record is marked and before any link is queued.
				if(getElvavoUserKeys().contains(jid+contactId)) {
					ElvavoLog.debug("Duplicated info for elvavo user : " + jid);
					return;
				}
				elvavoUser = (ElvavoUserTable) objectContext.createObject(ElvavoTable.ElvavoUser);
				getElvavoUserKeys().add(jid+contactId);
			} else {
				if(results.size() > 1)
					ElvavoLog.wtf(TAG, "More than 1 matched elvavoUser for contactId+Jid selection!!!");
				elvavoUser = results.get(0);
			}

			elvavoUser.setJid(jid);
			elvavoUser.setContactId(contactId);
			elvavoUser.setCarrier(StringUtils.parseServer(jid));
			elvavoUser.setStatus(items.alias);
			elvavoUser.setVerified(items.verified);
			elvavoUser.setSubscriptionStatus(items.subscription);
			final String normalizedNumber = nativeContact.getNormalizedPhoneNumber();
			elvavoUser.setPhone(normalizeNumber(nativeContact.getPhoneNumber(), normalizedNumber));

			nativeContactRecord.setElvavoUser(true);

			// Only link contacts whose jid starts with their phone number
			if (syncEnabled) {
				// With phone +4912345, the jid +4912345@host is linked, while +4999@host is not;
				// in both cases the record fields and the native flag set above remain.
				if(TextUtils.isEmpty(elvavoUser.getPhone()) || TextUtils.isEmpty(elvavoUser.getJid()) ||
						!elvavoUser.getJid().startsWith(elvavoUser.getPhone())) {
					ElvavoLog.debug(TAG, "Receive incorrect contact from roster, ignore.");
					ElvavoLog.debug(TAG, "" + elvavoUser.getJid() + " number:" + elvavoUser.getPhone());
					return;
				}
				syncExecutor.addLink(nativeContactRecord, elvavoUser);
			}
		}
	}

	/**
	 * Prefers the number the roster normalized, adding a plus sign if it lacks one, so 4912
	 * becomes +4912. Otherwise it parses the original number with the user's region code and
	 * formats it as E.164; for example, 030 1234567 with region DE gives +49301234567. A parse
	 * failure or two empty inputs give null.
	 */
	private String normalizeNumber(String original, String normalized) {

		String result;

		if (normalized != null && !normalized.isEmpty()) {
			// normalized number from roster is preferred over local computation
			if (!normalized.startsWith("+")) {
				normalized = "+" + normalized;
			}
			result = normalized;

		} else if (original != null && !original.isEmpty()) {

			if (normalized != null && normalized.startsWith("+")) {
				normalized = original;

				// fall back to phone number normalization
			} else {

				String formattedNumber = null;
				PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
				try {
					Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(original, ElvavoDatabase.UserSettings.getRegionCode());
					formattedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

				} catch (NumberParseException e) {
					ElvavoLog.errorWithThrowable("", e);
				}
				normalized = formattedNumber;
			}
			result =  normalized;

		} else {
			result = null;
		}

		return result;
	}


	/**
	 * A null item returns 0. An item without contacts deletes every ElvavoUser row of its jid;
	 * otherwise each contact removes rows according to its type, and the counts are summed.
	 * Several ElvavoContact entries delete by jid each time, so the later ones find nothing left.
	 * The additional identities deleted afterwards are not counted.
	 */
	int removeEntry(final ElvavoRosterItem item) {
		int removeCount = 0;

		if (item == null) {
			ElvavoLog.wtf(TAG, "<removeEntry> skip null item");
			return 0;
		} else {

			ElvavoLog.debug(TAG, "<removeEntry> contacts size is " + (item.contacts == null ? 0 : item.contacts.size()));

			if (item.contacts == null || item.contacts.size() == 0) {
				removeCount += removeElvavoEntry(item.jid);
			} else {
				for (Object contact : item.contacts) {

					if (contact instanceof ElvavoContact) { // ElvavoUser
						removeCount += removeElvavoEntry(item.jid);
					} else if (contact instanceof NativeContact) { // NativeContact
						NativeContact nativeContact = (NativeContact) contact;
						removeCount += removeNativeEntry(nativeContact.getUid(), item.jid);
					} else if (contact instanceof SocialContact) { // SocialContact
						SocialContact socialContact = (SocialContact) contact;
						removeCount += removeSocialEntry(socialContact.getSocialId(), item.jid,
								(item.socialNetwork == null ? SocialNetworkType.FACEBOOK : item.socialNetwork).name());
					}
				}	
			}

			// A null current user means the identities of any item's jid are deleted.
			final String currentUserJid = ElvavoDatabase.UserSettings.currentUser.get();
			// avoid to delete current user because of additional identities sync
			// from roster, even the currentUser is not exist in roster
			if (currentUserJid == null || !currentUserJid.equals(item.jid)) {
				ElvavoLog.debug(TAG, "<removeEntry> delete additional identity for " + item.jid);
				// remove all
				DatabaseObjectFactory.AdditionalIdentityDao.deleteByJid(item.jid);
			}
		}
		return removeCount;
	}

	/**
	 * Uses its own context and deletes each matching row by its id, returning the number of
	 * deletions.
	 */
	private int removeSocialEntry(final String socialId, final String jid,
			final String socialType) {
		ElvavoLog.debug(TAG, "removeSocialEntry");
		// The rows are found by the key addSocialEntry stores them under; a removal item need not
		// carry their user type, and the network's row id is not known here.
		final ObjectContext context = new ObjectContext();
		int deleteCount = 0;
		final List<com.elvavo.database.SocialContact> rows = context.queryWhere(ElvavoTable.SocialContact,
				"socialId=? AND jid=? AND socialType=?", new String[]{socialId, jid, socialType});
		for (com.elvavo.database.SocialContact row : rows) {
			deleteCount += context.deleteById(ElvavoTable.SocialContact, row.getId());
		}
		return deleteCount;
	}

	/**
	 * Deletes every ElvavoUser row of the jid, whatever its contact id, including the rows created
	 * for native contacts.
	 */
	private int removeElvavoEntry(String jid) {
		int deleteCount = ElvavoUserTable.deleteByJid(jid);
		ElvavoLog.debug(TAG, "<removeElvavoEntry> " + jid + ", count = " + deleteCount);
		return deleteCount;
	}

	/**
	 * remove native entry in DB
	 * @param uid native contact id
	 * @param jid jid of the elvavo user
	 * @return numbers of nativeEntries deleted
	 */
	private int removeNativeEntry(final String uid, final String jid) {

		// A uid that is not a number deletes nothing and returns 0; otherwise only the row for
		// this jid and contact id goes, and the jid's other rows stay.
		long contactID;
		try {
			contactID = Long.parseLong(uid);
		} catch (NumberFormatException e) {
			ElvavoLog.error(TAG, "<removeNativeEntry> Failed to parse contact id: " + uid);
			return 0;
		}
		ElvavoLog.debug(TAG, "<removeNativeEntry> contactID = " + contactID);

		int deleteCount = ElvavoUserTable.deleteByJidAndContactId(jid, contactID);

		ElvavoLog.debug(TAG, "<removeNativeEntry> delete DBElvavoUser, JID = " + jid + ", deleteCount = " + deleteCount);

		return deleteCount;
	}
}
