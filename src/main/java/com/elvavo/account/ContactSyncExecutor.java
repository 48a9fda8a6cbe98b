/*
 * Links native address-book entries to app users through the Android contacts provider, on one
 * background thread shared by every instance. Callers queue entry/user pairs with addLink and then
 * call startSync, which hands the queue to a BatchWorker and empties it. The worker splits the
 * links into groups of five. For each group it looks up raw contact ids already stored for the
 * users' jid and phone, lets each link add its provider operations, applies them in one batch and
 * reports each link's outcome from the batch results. Between groups it sleeps to pace calls to
 * the content resolver.
 */
package com.elvavo.account;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoUserTable;
import com.elvavo.database.NativeContactTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactSyncExecutor {

    private final static String LOG_TAG = ContactSyncExecutor.class.getSimpleName();

    /**
     * Created lazily by the first startSync and kept for the life of the process, so work queued
     * by any instance runs one batch worker at a time, in submission order.
     */
    private static ExecutorService executor = null;

    /**
     * Links queued by addLink since the last startSync or clearLinks.
     */
    private List<LinkOperation> pendingLinks;

    public ContactSyncExecutor() {
        pendingLinks = new ArrayList<LinkOperation>();
    }

    public void addLink(NativeContactTable contactEntry, ElvavoUserTable contact) {
        pendingLinks.add(new ContactLink(contactEntry, contact));
    }

    public void startSync(Context context) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new BatchWorker(context, pendingLinks));
        // Clearing does not touch the submitted work, because the BatchWorker constructor has
        // already copied the links into its own group lists; this instance can then queue a new
        // set.
        clearLinks();
    }

    public void clearLinks() {
        pendingLinks.clear();
    }

    /**
     * Reported per link: APPLY_BATCH_ERROR when the whole batch apply failed,
     * INCORRECT_RESULT_RECEIVED when the link's result slot is out of range or has no usable uri.
     */
    private enum ContactSyncError {
        APPLY_BATCH_ERROR,
        INCORRECT_RESULT_RECEIVED
    }

    /**
     * The worker calls these per link in this order: getContact and setRawId while matching
     * existing raw ids, apply and skip while building the batch, then getResult and either
     * onLinked or onError once the batch has been applied.
     */
    private interface LinkOperation {
        ElvavoUserTable getContact();

        void setRawId(long rawId);

        void apply(Context context, ArrayList<ContentProviderOperation> operations, Hashtable<String, Integer> mapping);

        void skip();

        int getResult();

        void onLinked(long rawIb);

        void onError(ContactSyncError error);
    }

    private class ContactLink implements LinkOperation {

        private NativeContactTable contactEntry;

        private ElvavoUserTable contact;

        /**
         * Index into the group's ContentProviderResult array for this link, or -1 when the link
         * has no result of its own to read.
         */
        private int result = -1;

        /**
         * Raw contact id found for this user's jid and phone before the batch, or -1 when none was
         * found.
         */
        private long rawId = -1;

        public ContactLink(NativeContactTable contactEntry, ElvavoUserTable contact) {
            this.contactEntry = contactEntry;
            this.contact = contact;
        }

        @Override
        public ElvavoUserTable getContact() {
            return contact;
        }

        @Override
        public void setRawId(long rawId) {
            this.rawId = rawId;
        }

        @Override
        public void apply(Context context, ArrayList<ContentProviderOperation> operations, Hashtable<String, Integer> mapping) {
            // The call gets the group's shared operations list and key-to-index mapping and
            // returns an index or a negative code: -1 and -3 both leave result at -1, -2 takes the
            // index stored in mapping under this contact's key, and any other value is kept as the
            // index.
            int index = NativeContactSync.linkToElvavoUser(
                    context, rawId,
                    contactEntry, contact,
                    operations, mapping);

            // Same jid_phone form the worker uses for raw ids, e.g. jid "a" and phone "123" give
            // "a_123"; a null part becomes "null" in the key.
            String key = contact.getJid() + "_" + contact.getPhone();

            if (index == -1) {
                result = -1;
            } else if (index == -2) {
                // Reuse the index recorded for this contact's key
                if (mapping.containsKey(key)) {
                    result = mapping.get(key);
                } else {
                    result = -1;
                }
            } else if (index == -3) {
                result = -1;
            } else {
                result = index;
            }
        }

        @Override
        public void skip() {

        }

        @Override
        public int getResult() {
            return result;
        }

        @Override
        public void onLinked(long rawId) {
            // A raw id found before the batch wins over the argument, so a link with result -1
            // that matched an existing row still stores that row's id, and one that matched
            // nothing stores -1.
            if (this.rawId != -1) {
                rawId = this.rawId;
            }
            contact.setAddressBookIntegrationRawId(rawId);
            ElvavoLog.debug(LOG_TAG, "Link contact[" + contactEntry.getContactId() + "] to " + contact.getJid() + " success. raw_id:" + rawId);
        }

        @Override
        public void onError(ContactSyncError error) {
            ElvavoLog.debug(LOG_TAG, "Link contact[" + contactEntry.getContactId() + "] to " + contact.getJid() + " failure. error:" + error);
        }
    }

    /**
     * Runs on the executor thread with its own copy of the link groups and progress counters, so
     * it never reads the outer queue after construction.
     */
    private class BatchWorker implements Runnable {

        private Context context;

        private List<List<LinkOperation>> batches;

        /**
         * total is the number of links given and done the number in groups already processed; both
         * serve progress logging and the decision to sleep after a group.
         */
        private int total = 0;

        private int done = 0;

        public BatchWorker(Context context, List<LinkOperation> contactLinks) {
            this.context = context;

            batches = new ArrayList<List<LinkOperation>>();

            List<LinkOperation> batch = null;
            // Links are split in order into groups of this size, e.g. 12 links give groups of 5, 5
            // and 2, each applied as its own batch.
            int BATCH_SIZE = 5;
            if (contactLinks != null) {
                total = contactLinks.size();
                for (int i = 0; i < total; i++) {
                    if (i % BATCH_SIZE == 0) {
                        batch = new ArrayList<LinkOperation>();
                        batches.add(batch);
                    }
                    if (batch != null) {
                        batch.add(contactLinks.get(i));
                    }
                }
            }
        }

        @Override
        public void run() {
            long start_at_exec = System.currentTimeMillis();

            ElvavoLog.debug(LOG_TAG, "execute begin");
            if (context != null) {
                ElvavoLog.debug(LOG_TAG, "(" + done + "/" + total + ")");

                String account_type = AccountNames.getAccountType(context);
                for (List<LinkOperation> currentBatch : batches) {

                    long batch_start_at = System.currentTimeMillis();

                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    Hashtable<String, Integer> mapping = new Hashtable<String, Integer>();

                    Cursor cursor = null;
                    try {
                        // Distinct non-empty jids of this group's users, matched against
                        // DISPLAY_NAME; duplicates are dropped so each is bound once.
                        List<String> usernames = new ArrayList<String>();
                        for (LinkOperation link : currentBatch) {
                            ElvavoUserTable contact = link.getContact();
                            if (contact != null) {
                                String username = contact.getJid();
                                if (!TextUtils.isEmpty(username) && !usernames.contains(username)) {
                                    usernames.add(username);
                                }
                            }
                        }
                        List<String> args = new ArrayList<String>();
                        args.add(account_type);

                        StringBuilder selectionSB = new StringBuilder();
                        // Builds "DATA5 = ? AND DISPLAY_NAME IN (?,?,...)" with one placeholder
                        // per jid, binding the account type first and then the jids in the same
                        // order.
                        selectionSB.append(ContactsContract.Data.DATA5).append(" = ? AND ");
                        selectionSB.append(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME).append(" IN (");

                        for (int i = 0; i < usernames.size(); i++) {
                            String username = usernames.get(i);
                            if (i > 0)
                                selectionSB.append(",");
                            selectionSB.append("?");
                            args.add(username);
                        }
                        selectionSB.append(")");
                        String selection = selectionSB.toString();
                        String[] selectionArgs = args.toArray(new String[args.size()]);

                        ElvavoLog.info(LOG_TAG, "Query existing RawIds, (Now, we need to wait for response, the performance will depends on android system)");
                        // Reads raw contact id, display name and DATA4 of matching data rows; a
                        // failure only logs and leaves cursor null, which skips the whole group
                        // below.
                        cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                new String[]{
                                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                        ContactsContract.Data.DATA4,
                                },
                                selection,
                                selectionArgs, null);
                        ElvavoLog.info(LOG_TAG, "Query RawIds is done");
                    } catch (Exception e) {
                        ElvavoLog.errorWithThrowable(LOG_TAG, e.toString(), e);
                    }

                    Hashtable<String, Long> rawIds = null;
                    if (cursor != null && !cursor.isClosed()) {
                        rawIds = new Hashtable<String, Long>();
                        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                            do {
                                try {
                                    Long rawId = cursor.getLong(0);
                                    String username = cursor.getString(1);
                                    String phone = cursor.getString(2);

                                    String key = username + "_" + phone;
                                    // When several rows share a jid and phone, the first row
                                    // returned keeps its raw id.
                                    if (!rawIds.containsKey(key)) {
                                        rawIds.put(key, rawId);
                                    }

                                } catch (Exception e) {
                                    ElvavoLog.errorWithThrowable(LOG_TAG, e.toString(), e);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    // rawIds is null only when the query threw or returned no cursor; such a group
                    // gets no operations and no per-link callbacks, but still counts toward done.
                    if (rawIds != null) {
                        ElvavoLog.info(LOG_TAG, "Found rawIds:" + rawIds.size());
                        for (LinkOperation link : currentBatch) {
                            ElvavoUserTable contact = link.getContact();
                            if (contact != null) {
                                String key = contact.getJid() + "_" + contact.getPhone();
                                // Keys match the ContactLink key, so the row's DISPLAY_NAME and
                                // DATA4 must equal the user's jid and phone exactly.
                                if (rawIds.containsKey(key)) {
                                    long rawId = rawIds.get(key);
                                    link.setRawId(rawId);
                                }
                            }
                            // Every link works on the same operations list and mapping, so each
                            // result index refers to a position in this group's single applyBatch
                            // call.
                            link.apply(context, operations, mapping);
                            link.skip();
                        }

                        ContentProviderResult[] result = null;
                        try {
                            ElvavoLog.info(LOG_TAG, "Apply Batch, (Now, we need to wait for response, the performance will depends on android system)");
                            result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                            ElvavoLog.info(LOG_TAG, "Apply Batch is done");
                        } catch (Exception ex) {
                            ElvavoLog.errorWithThrowable(LOG_TAG, "Exception encountered while Apply Batch", ex);
                        }

                        for (LinkOperation link : currentBatch) {
                            // A null result means applyBatch threw, and every link in the group is
                            // reported with APPLY_BATCH_ERROR.
                            if (result == null) {
                                link.onError(ContactSyncError.APPLY_BATCH_ERROR);
                            } else {
                                int index = link.getResult();
                                // A negative index means the link has no batch result to read;
                                // onLinked(-1) then stores the pre-found raw id, or -1 if there
                                // was none.
                                if (index < 0) {
                                    link.onLinked(-1);
                                } else if (index < result.length) {
                                    // The last path segment of the result uri is parsed as the raw
                                    // id, e.g. a uri ending in "/42" yields 42.
                                    Uri contactUri = result[index].uri;
                                    if (contactUri != null) {
                                        String lastPathSegment = contactUri.getLastPathSegment();
                                        if (lastPathSegment != null) {
                                            link.onLinked(Long.parseLong(lastPathSegment));
                                        } else {
                                            link.onError(ContactSyncError.INCORRECT_RESULT_RECEIVED);
                                        }
                                    } else {
                                        link.onError(ContactSyncError.INCORRECT_RESULT_RECEIVED);
                                    }
                                } else {
                                    link.onError(ContactSyncError.INCORRECT_RESULT_RECEIVED);
                                }
                            }
                        }

                    } else {
                        ElvavoLog.debug(LOG_TAG, "Query RawIds with getContentResolver failure.");
                    }

                    done += currentBatch.size();
                    long spent = System.currentTimeMillis() - batch_start_at;
                    ElvavoLog.debug(LOG_TAG, "(" + done + "/" + total + ") (" + spent + ")");

                    // No pause follows the last group. The wait is this group's duration clamped
                    // to 10 s..5 min: a 3 s group waits 10 s, a 40 s group waits 40 s, a 7 min
                    // group waits 5 min.
                    if (done < total) {
                        if (spent > 5 * 60 * 1000) {
                            spent = 5 * 60 * 1000;
                        } else if (spent < 10 * 1000) {
                            spent = 10 * 1000;
                        }
                        ElvavoLog.debug(LOG_TAG, "Avoid it request ContentResolver too frequently. Wait " + spent + " ms");
                        try {
                            Thread.sleep(spent);
                        } catch (Exception e) {
                            ElvavoLog.errorWithThrowable(LOG_TAG, e.toString(), e);
                        }
                    }
                }
            }
            long spent = System.currentTimeMillis() - start_at_exec;
            ElvavoLog.debug(LOG_TAG, "execute end (" + spent + ")");
        }
    }
}
