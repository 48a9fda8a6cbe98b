/*
 * Reconciles the device address book with the app's stored native-contact rows, and builds the
 * contact data sent to the server and written back to the contacts provider.
 * collectAddressBookChanges pairs the device rows from queryAddressBookContacts with the stored
 * rows from loadExistingNativeContacts. It fills the caller's contact map and deleted-id set,
 * deletes stored rows that no longer exist on the device, and returns the device data to keep.
 * updateNativeContacts turns such a map into entities with phone, email, name and version fields
 * replaced, and markSyncedContacts then flags entities the server response reports as app users.
 * linkToElvavoUser separately appends raw-contact and data operations to a caller-owned
 * ContentProviderOperation batch.
 */
package com.elvavo.account;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ElvavoUserTable;
import com.elvavo.database.NativeContactTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.QueryHelper;
import cn.com.jallatec.xiaoka.R;
import com.elvavo.management.messages.MUMSSyncAddressBookResponse;
import com.elvavo.management.messages.dto.MUMSABContactInAddressBook;
import com.elvavo.management.messages.dto.MUMSABEntity;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.management.messages.dto.MUMSPhoneInAddressBook;
import com.elvavo.pinyin.PinyinConverter;
import com.elvavo.account.version.StringSetVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NativeContactSync {

    private static final String TAG = NativeContactSync.class.getSimpleName();

    /**
     * Private constructor keeps the class from being instantiated; every member is static.
     */
    private NativeContactSync() {
    }

    /**
     * Normalize name for sorting.
     *
     * @param name Input name to be normalized
     * @return Normalized result, null if the input is null
     */
    private static String normalizeName(String name) {
        // A null name passes straight through as null and never reaches the converter.
        return null == name ? null : PinyinConverter.convert(name);
    }

    /**
     * Builds a lowercase key from the normalized name, prefixing '~' when the key would not start
     * with a-z. Since '~' sorts after 'z' in ASCII, such names sort after lettered names. Example:
     * a normalized "Zhang" gives "zhang", "3com" gives "~3com", and a null or empty result gives
     * just "~".
     */
    public static String getSortKey(String name) {
        String sortKey;

        // normalize the name
        final String normalizedName = normalizeName(name);

        // TextUtils.isEmpty treats null and "" alike, so a null name from normalizeName lands here
        // too.
        if (TextUtils.isEmpty(normalizedName)) {
            sortKey = "~";
        } else {
            // A fixed Locale.ENGLISH keeps the lowercasing the same on every device locale, which
            // keeps the 'a'..'z' check below meaningful.
            sortKey = normalizedName.toLowerCase(Locale.ENGLISH);
            final char sortedChar = sortKey.charAt(0);
            if (sortedChar < 'a' || sortedChar > 'z') sortKey = "~" + sortKey;
        }

        return sortKey;
    }

    /**
     * Returns, keyed by contact id, the entities for each snapshot entry with version, phone-set
     * version, email-set version, display name, phone numbers and emails replaced by the
     * snapshot's values. Entries whose lookup returns null are logged and left out of the result,
     * so it can be smaller than the input.
     */
    protected static Map<Long, NativeContactTable> updateNativeContacts(ObjectContext objectContext,
                                                                        Map<Long, StringSetVersion> nativeAddressBooks) {
        final long t0 = SystemClock.elapsedRealtime();
        ElvavoLog.debug(TAG, "<editNativeContacts> start...");
        // The map is sized to the input because at most one entity is added per entry.
        final Map<Long, NativeContactTable> editingNativeContacts = new ConcurrentHashMap<Long, NativeContactTable>(nativeAddressBooks.size());
        for (Map.Entry<Long, StringSetVersion> entry : nativeAddressBooks.entrySet()) {
            final Long contactId = entry.getKey();
            final StringSetVersion data = entry.getValue();
            final NativeContactTable entity = DatabaseObjectFactory.NativeContactDao.getNativeContact(contactId, true, objectContext);

            if (null != entity) {
                entity.setVersion(data.level);
                entity.setPhoneSetVersion(data.getPrimaryVersion());
                entity.setEmailSetVersion(data.getSecondaryVersion());
                entity.setDisplayName(data.getLabel());

                //make sure the starting elvavoUser is false
                entity.setElvavoUser(false);

                //force to set new NativeContact.PhoneNumberEntry
                Set<NativeContactTable.PhoneNumberEntry> entries = new HashSet<>();
                for (String phoneString : data.getPrimaryStrings()) {
                    entries.add(new NativeContactTable.PhoneNumberEntry(phoneString, false));
                }
                entity.setPhoneNumbers(entries);
                entity.setEmails(data.getSecondaryStrings());

                editingNativeContacts.put(contactId, entity);
            } else {
                ElvavoLog.wtf(TAG, "How come cannot insert a native contact?!");
            }
        }
        ElvavoLog.debug(TAG, "<editNativeContacts> done, time used = " + (SystemClock.elapsedRealtime() - t0));

        return editingNativeContacts;
    }

    /**
     * Walks each application user in the response and each of their address-book contacts, whose
     * uid is parsed as a contact id. In the matching entity, the first phone entry equal to the
     * reported number is marked primary and the contact is flagged as an app user. Entities are
     * changed in place, and the same map is returned. A null response, user list or contact list
     * is skipped.
     */
    protected static Map<Long, NativeContactTable> markSyncedContacts(Map<Long, NativeContactTable> editingContacts, MUMSSyncAddressBookResponse rsp) {
        if (null != rsp) {
            Collection<MUMSABEntity> users = rsp.getApplicationUsers();
            if (null != users) {
                for (MUMSABEntity user : users) {
                    final Collection<MUMSABContactInAddressBook> contacts = user.getContactsInAddressBook();

                    if (null != contacts) {
                        for (MUMSABContactInAddressBook contact : contacts) {
                            try {
                                // A uid that is not a number throws here; the catch below logs it
                                // and moves on, so one bad entry does not stop the rest.
                                final long uid = Long.parseLong(contact.getUid());
                                final NativeContactTable entity = editingContacts.get(uid);

                                if (null != entity) {
                                    final Set<NativeContactTable.PhoneNumberEntry> oldPhones = entity.getPhoneNumbers();

                                    for (NativeContactTable.PhoneNumberEntry number : oldPhones) {
                                        if (TextUtils.equals(number.number, contact.getPhoneNumber())) {
                                            number.isPrimary = true;
                                            entity.setPhoneNumbers(oldPhones);
                                            entity.setElvavoUser(true);
                                            // Only the first equal number is marked; later entries
                                            // are not checked once a match is found.
                                            break;
                                        }
                                    }
                                } else {
                                    ElvavoLog.error(TAG, "Cannot find editing native contact, id = " + uid);
                                }
                            } catch (Exception e) {
                                ElvavoLog.errorWithThrowable(TAG, "Failed to process MUMSABContactInAddressBook", e);
                            }
                        }
                    }
                }
            }
        }

        return editingContacts;
    }

    /**
     * Compares every device contact with the stored rows and decides what happens to it. With
     * resetAllContacts, each contact is sent. Otherwise, a new contact id is sent, and a changed
     * version with a changed phone-set version is sent too. A changed version where only the email
     * or name differs is kept but not sent. An unchanged version does nothing. Contacts to send go
     * into the caller's contacts map. Returned entries are the ones whose data should be stored.
     */
    protected static Map<Long, StringSetVersion> collectAddressBookChanges(Set<Long> deletedContactIds,
                                                                           Map<Long, MUMSContactInAddressBook> contacts,
                                                                           boolean resetAllContacts) {
        long t0 = SystemClock.elapsedRealtime();
        SyncSnapshot snapshot = new SyncSnapshot();
        snapshot.contacts = queryAddressBookContacts();
        snapshot.nativeContacts = loadExistingNativeContacts();
        ElvavoLog.debug(TAG, "Time used in collecting info: " + (SystemClock.elapsedRealtime() - t0));

        // When nothing is stored yet, every device contact will be returned, so the map is sized
        // for all of them; otherwise few changes are expected, and it starts small and grows as
        // needed.
        int savedContactSize = snapshot.nativeContacts.isEmpty() ? snapshot.contacts.size() : 10;
        Map<Long, StringSetVersion> savedNativeContacts = new HashMap<Long, StringSetVersion>(savedContactSize);
        int updateCount = 0, insertCount = 0, deleteCount = 0;

        for (StringSetVersion data : snapshot.contacts) {
            boolean sync = false;
            // getTimestamp supplies the key used both for the stored-row lookup and for the result
            // maps.
            final long contactId = data.getTimestamp();

            // A reset skips all comparisons and counts every device contact as an insert.
            if (resetAllContacts) {
                ++insertCount;
                sync = true;
            } else {
                final NativeContactTable nativeContact = snapshot.nativeContacts.get(contactId);
                if (nativeContact == null) {
                    ElvavoLog.debug(TAG, "<loadNativeAddressBookChanges> New entry ID: " + contactId);
                    ++insertCount;
                    sync = true;
                } else if (nativeContact.getVersion() != data.level) {
                    final boolean phoneUpdated = !TextUtils.equals(data.getPrimaryVersion(), nativeContact.getPhoneSetVersion());
                    final boolean emailUpdated = !TextUtils.equals(data.getSecondaryVersion(), nativeContact.getEmailSetVersion());
                    final boolean nameUpdated = !TextUtils.equals(data.getLabel(), nativeContact.getDisplayName());

                    // Only phone changes are sent, since the server response handled in
                    // markSyncedContacts matches contacts by phone number. Name or email changes
                    // are only stored locally.
                    if (phoneUpdated) {
                        ElvavoLog.debug(TAG, "<loadNativeAddressBookChanges> Modified entry ID: " + contactId);
                        ++updateCount;
                        sync = true;
                    } else {
                        if (emailUpdated || nameUpdated) {
                            savedNativeContacts.put(contactId, data);
                        }
                    }
                }
            }

            if (sync) {
                MUMSContactInAddressBook contactInAddressBook = new MUMSContactInAddressBook();

                contactInAddressBook.setUid(String.valueOf(contactId));
                contactInAddressBook.setFirstName(data.getLabel());

                // A number stripped to nothing in queryAddressBookContacts arrives as an empty
                // string and is skipped. Because the list is created lazily, a contact with only
                // empty numbers is sent with a null phone list.
                for (String phone : data.getPrimaryStrings()) {
                    if (!TextUtils.isEmpty(phone)) {
                        if (null == contactInAddressBook.getPhoneNumbers()) {
                            contactInAddressBook.setPhoneNumbers(new ArrayList<MUMSPhoneInAddressBook>());
                        }

                        MUMSPhoneInAddressBook numberObj = new MUMSPhoneInAddressBook();
                        numberObj.setPhoneNumber(phone);
                        contactInAddressBook.getPhoneNumbers().add(numberObj);
                    } else {
                        ElvavoLog.debug(TAG, "This contact has empty number : " + contactId);
                    }
                }

                // Emails are added without an emptiness check, again into a lazily created list.
                for (String email : data.getSecondaryStrings()) {
                    if (null == contactInAddressBook.getEmailAddresses()) {
                        contactInAddressBook.setEmailAddresses(new ArrayList<String>());
                    }

                    contactInAddressBook.getEmailAddresses().add(email);
                }

                contacts.put(contactId, contactInAddressBook);
                savedNativeContacts.put(contactId, data);
            }

            // Every device contact is removed from the stored-row map, whether sent or not, so
            // only stored rows with no device match remain after the loop.
            snapshot.nativeContacts.remove(contactId);
        }

        deleteCount = snapshot.nativeContacts.size();

        // Leftover stored rows belong to contacts gone from the device; they are deleted here,
        // before the caller sees the results.
        for (NativeContactTable entity : snapshot.nativeContacts.values()) {
            entity.deleteContactRows();
        }

        // Ids are added to the caller's set, so ids already present stay.
        deletedContactIds.addAll(snapshot.nativeContacts.keySet());

        ElvavoLog.debug(TAG, "clearPreviousData: " + resetAllContacts);
        ElvavoLog.debug(TAG, "updated size: " + updateCount);
        ElvavoLog.debug(TAG, "inserted size: " + insertCount);
        // This counts the whole caller map, which may hold entries from before this call.
        ElvavoLog.debug(TAG, "sync size: " + contacts.size());
        ElvavoLog.debug(TAG, "deleted size: " + deleteCount);
        ElvavoLog.debug(TAG, "finished import, time used" + (SystemClock.elapsedRealtime() - t0));

        return savedNativeContacts;
    }

    /**
     * Reads the phone and email data rows of the device contacts and groups them by contact id,
     * summing row versions into level. It strips numbers, leaves out the user's own number, and
     * drops contacts left without numbers. A null or closed cursor, or one with no rows, yields an
     * empty list. Being static synchronized, only one thread runs it at a time.
     */
    protected synchronized static Collection<StringSetVersion> queryAddressBookContacts() {
        ElvavoLog.debug(TAG, "<getAddressBookContacts> start...");
        final Cursor cursor = QueryHelper.queryContactData(new String[]{Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE});
        final Collection<StringSetVersion> addressBookData;

        // Put native contact into a map
        if (null != cursor && !cursor.isClosed()) {
            if (!cursor.moveToFirst()) {
                ElvavoLog.debug(TAG, "<getAddressBookContacts> Empty native contact");
                cursor.close();
                addressBookData = Collections.<StringSetVersion>emptyList();
            } else {
                try {
                // The row count is at least the contact count, so capacity never needs to be below
                // it; 1000 is the floor.
                final Map<Long, StringSetVersion> contactMap = new HashMap<Long, StringSetVersion>(Math.max(1000, cursor.getCount()));
                final int idColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                final int mimeTypeColumn = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                final int nameColumn = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                final int valueColumn = cursor.getColumnIndex(ContactsContract.Data.DATA1);
                final int versionColumn = cursor.getColumnIndex("version");
                // The user's own number and calling code are read once, before the loop, to filter
                // out the user's own entry.
                final String phoneNumber = ElvavoDatabase.UserSettings.getPhoneNumber();
                final String countryCallingCode = ElvavoDatabase.UserSettings.getCountryCallingCode();

                while (!cursor.isAfterLast()) {
                    final long contactId = cursor.getLong(idColumn);
                    final String mimeType = cursor.getString(mimeTypeColumn);
                    final String displayName = cursor.getString(nameColumn);
                    final String value = cursor.getString(valueColumn);
                    final int version = cursor.getInt(versionColumn);
                    StringSetVersion data = contactMap.get(contactId);

                    if (null == data) {
                        // The first row seen for a contact fixes its display name and starting
                        // version; later rows only add their versions.
                        data = new StringSetVersion(contactId, displayName, version);
                        contactMap.put(contactId, data);
                    } else {
                        // Example: a phone row at version 2 followed by an email row at version 4
                        // leaves level at 6.
                        data.level += version;
                    }

                    switch (mimeType) {
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: {
                            // Everything except '+' and digits is removed, so "+1 (555) 010-2000"
                            // becomes "+15550102000".
                            final String number = value.replaceAll("[^+\\d]+", "");

                            // The user's own number is matched both as stored and with '+' and the
                            // calling code prepended. Example: own number "+8613800000000", code
                            // "86", and row "138 0000 0000" strip to "13800000000"; "+86" plus
                            // that equals the own number, so it is skipped.
                            if (!number.equals(phoneNumber) &&
                                    !TextUtils.equals("+" + countryCallingCode + number, phoneNumber)) {
                                data.addPrimaryString(number);
                            } else {
                                ElvavoLog.info(TAG, "<getAddressBookContacts> Found current user's phone number, id = " + contactId);
                            }
                        }
                        break;
                        case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE: {
                            data.addSecondaryString(value);
                        }
                        break;
                    }

                    cursor.moveToNext();
                }

                // Remove contacts without phone numbers
                Iterator<Map.Entry<Long, StringSetVersion>> it = contactMap.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<Long, StringSetVersion> entry = it.next();

                    if (entry.getValue().getPrimaryStrings().isEmpty()) {
                        it.remove();
                    }
                }

                ElvavoLog.debug(TAG, "<getAddressBookContacts> done");
                // The returned collection is the values view of a map nothing else references, so
                // it outlives the closed cursor.
                addressBookData = contactMap.values();
                } finally {
                    // The cursor is closed even when a column read throws; the empty-cursor branch
                    // closes it separately.
                    cursor.close();
                }
            }
        } else {
            ElvavoLog.error(TAG, "<getAddressBookContacts> Failed to query native contact");
            addressBookData = Collections.<StringSetVersion>emptyList();
        }

        return addressBookData;
    }

    /**
     * Loads every stored native-contact row (no selection) into a map keyed by contact id through
     * a new ObjectContext. If two rows share an id, the later one wins. collectAddressBookChanges
     * removes entries from the returned mutable map.
     */
    protected static Map<Long, NativeContactTable> loadExistingNativeContacts() {
        final ObjectContext objectContext = new ObjectContext();
        final List<NativeContactTable> entities = objectContext.queryWhere(ElvavoTable.NativeContact, null, null);
        final Map<Long, NativeContactTable> addressBookData = new HashMap<Long, NativeContactTable>(entities.size());

        for (NativeContactTable entity : entities) {
            addressBookData.put(entity.getContactId(), entity);
        }

        return addressBookData;
    }

    /**
     * Add operations to link existing native contacts to user.
     *
     * @return The index in the operation list for further back reference when a new raw contact is inserted,
     * -1 if nativeContactId is null, -2 if the raw contact is already queued, -3 if it already exists
     */
    public static int linkToElvavoUser(Context context,
                                       Long nativeContactId,
                                       NativeContactTable nativeContactPhone,
                                       ElvavoUserTable elvavoUser,
                                       ArrayList<ContentProviderOperation> operationList,
                                       Hashtable<String, Integer> rawContactIds) {
        int backRef = -1;

        // A null id queues nothing; this is the only case that returns -1, since a new insert
        // returns an index of zero or more.
        if (nativeContactId == null) return backRef;
        // The contact id from the table row is used only in the log lines below.
        final long contactId = nativeContactPhone.getContactId();
        String jid = elvavoUser.getJid();
        String phone = elvavoUser.getPhone();
        String accountType = AccountNames.getAccountType(context);
        // jid and phone joined by '_' identify the raw contact; rawContactIds maps this key to the
        // batch index of its insert.
        String sourceId = jid + "_" + phone;
        // The account name is the user's own phone number.
        String accountName = ElvavoDatabase.UserSettings.getPhoneNumber();
        // The app name is used as the type of the free call and free chat rows.
        String appName = context.getString(R.string.conf_app_name);

        String name = nativeContactPhone.getDisplayName();

        // If the display name is empty, the fallback is the phone for address-book users,
        // otherwise the roster name. If that is also empty, the user's jid is used.
        if (TextUtils.isEmpty(name)) {
            if (elvavoUser.isInAddressBook()) {
                name = phone;
            } else {
                name = elvavoUser.getRosterName();
            }

            if (TextUtils.isEmpty(name)) {
                name = jid;
            }
        }

        boolean isNewContact;

        // An entry already queued in this batch gives -2, then any id other than -1 gives -3; only
        // -1 leads to a new raw contact insert.
        if (rawContactIds.containsKey(sourceId)) {
            backRef = -2;
            isNewContact = false;
        } else if (nativeContactId.longValue() != -1) {
            backRef = -3;
            isNewContact = false;
        } else {
            backRef = -1;
            isNewContact = true;
        }

        if (isNewContact) {
            ElvavoLog.debug(TAG, "linkToElvavoUser(): jid:" + jid + " phone:" + phone + " contactId:" + contactId + " (new)");
            // The raw contact insert's index is recorded before it is added, so later inserts can
            // back-reference it for RAW_CONTACT_ID. Example: with 14 queued operations, the insert
            // lands at 14, its data rows reference 14, and rawContactIds maps sourceId to 14.
            backRef = operationList.size();
            rawContactIds.put(sourceId, backRef);
            // Under the sync-adapter flag, the provider does not mark the row dirty on its own;
            // DIRTY is set here explicitly.
            operationList.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
                    .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                    .withValue(RawContacts.ACCOUNT_NAME, accountName)
                    .withValue(RawContacts.SOURCE_ID, sourceId)
                    .withValue(RawContacts.DIRTY, 1)
                    .build());
            // A settings row for the same account type and name makes that account's ungrouped
            // contacts visible.
            operationList.add(ContentProviderOperation.newInsert(
                    asSyncAdapter(ContactsContract.Settings.CONTENT_URI))
                    .withValue(ContactsContract.Settings.ACCOUNT_TYPE, accountType)
                    .withValue(ContactsContract.Settings.ACCOUNT_NAME, accountName)
                    .withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
                    .build());

            operationList.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(StructuredName.RAW_CONTACT_ID, backRef)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .build());
            // The free call row stores jid, phone and account type in NUMBER, DATA4 and DATA5, the
            // same values the update branch selects on.
            operationList.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Phone.RAW_CONTACT_ID, backRef)
                    .withValue(Data.MIMETYPE, MimeTypes.freeCallMimeType(context))
                    .withValue(Phone.NUMBER, jid)
                    .withValue(Phone.TYPE, appName)
                    .withValue(Phone.LABEL, context.getString(R.string.ss_free_call) + " : " + phone)
                    .withValue(Phone.DATA4, phone)
                    .withValue(Phone.DATA5, accountType)
                    .build());
            operationList.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Phone.RAW_CONTACT_ID, backRef)
                    .withValue(Data.MIMETYPE, MimeTypes.freeChatMimeType(context))
                    .withValue(Phone.NUMBER, jid)
                    .withValue(Phone.TYPE, appName)
                    .withValue(Phone.LABEL, context.getString(R.string.ss_freechat) + " : " + phone)
                    .withValue(Phone.DATA4, phone)
                    .withValue(Phone.DATA5, accountType)
                    .build());

            // This name row carries jid, phone and account type in DATA11 to DATA13, which the
            // update branch uses to find it. withYieldAllowed lets the provider yield at this
            // point in a long batch.
            operationList.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(StructuredName.RAW_CONTACT_ID, backRef)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .withYieldAllowed(true)
                    .withValue(StructuredName.DATA11, jid)
                    .withValue(StructuredName.DATA12, phone)
                    .withValue(StructuredName.DATA13, accountType)
                    .build());
            // The app's own mime-type row holds the jid in DATA1.
            operationList.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Phone.RAW_CONTACT_ID, backRef)
                    .withValue(Data.MIMETYPE, MimeTypes.elvavoMimeType(context))
                    .withValue(Data.DATA1, jid)
                    .build());
        } else {
            // Nothing is inserted here. The free call, free chat and name rows are updated
            // wherever their mime type, jid, phone and account type match, changing only type,
            // label and display name.
            ElvavoLog.debug(TAG, "linkToElvavoUser(): jid:" + jid + " phone:" + phone + " contactId:" + contactId + " (update)");

            operationList.add(ContentProviderOperation.newUpdate(asSyncAdapter(Data.CONTENT_URI))
                    .withSelection(Data.MIMETYPE + " = ? AND " + Phone.NUMBER + " = ? AND " + Phone.DATA4 + " = ? AND " + Phone.DATA5 + " = ? ",
                            new String[]{MimeTypes.freeCallMimeType(context), jid, phone, accountType})
                    .withValue(Phone.TYPE, appName)
                    .withValue(Phone.LABEL, context.getString(R.string.ss_free_call) + " : " + phone)
                    .build());
            operationList.add(ContentProviderOperation.newUpdate(asSyncAdapter(Data.CONTENT_URI))
                    .withSelection(Data.MIMETYPE + " = ? AND " + Phone.NUMBER + " = ? AND " + Phone.DATA4 + " = ? AND " + Phone.DATA5 + " = ? ",
                            new String[]{MimeTypes.freeChatMimeType(context), jid, phone, accountType})
                    .withValue(Phone.TYPE, appName)
                    .withValue(Phone.LABEL, context.getString(R.string.ss_freechat) + " : " + phone)
                    .build());
            operationList.add(ContentProviderOperation.newUpdate(asSyncAdapter(Data.CONTENT_URI))
                    .withSelection(Data.MIMETYPE + " = ? AND " + StructuredName.DATA11 + " = ? AND " + StructuredName.DATA12 + " = ? AND " + StructuredName.DATA13 + " = ? ",
                            new String[]{StructuredName.CONTENT_ITEM_TYPE, jid, phone, accountType})
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .withYieldAllowed(true)
                    .build());

        }

        return backRef;
    }

    /**
     * Appends caller_is_syncadapter=true, so the provider treats each operation as coming from the
     * account's sync adapter.
     */
    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }

    /**
     * Holds the device contacts and stored rows read together in one collectAddressBookChanges
     * call; both fields are null until filled there.
     */
    private static class SyncSnapshot {
        Collection<StringSetVersion> contacts = null;
        Map<Long, NativeContactTable> nativeContacts = null;
    }
}
