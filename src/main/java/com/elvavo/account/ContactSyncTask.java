/*
 * Sends the device's address-book changes to the management server, then saves native contact
 * records and refreshes the roster. performSync, also reached through call, rejects calls inside
 * the minimum interval or while another sync runs. It then gathers changed and deleted contacts
 * through NativeContactSync, waits for a connection if needed, splits the changes into requests of
 * at most 200 entries, sends them and waits up to four minutes for every reply. The running flag,
 * the minimum interval and a weak reference to the connection host are static and shared by all
 * tasks; setConnection must be called before a sync can reach the server.
 */
package com.elvavo.account;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ManagementRequestIQ;
import com.elvavo.channel.packet.ManagementResponseIQ;
import com.elvavo.connect.ConnectionHost;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.NativeContactTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.account.version.StringSetVersion;
import com.elvavo.management.messages.MUMSSyncAddressBookRequest;
import com.elvavo.management.messages.MUMSSyncAddressBookResponse;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This task is responsible for collecting all address book entries and updated entries from
 * the device address book, and creating a server request to update them in MUMS.
 */
public class ContactSyncTask implements Callable {

    /**
     * Success also covers the case where nothing changed and only the local save and roster
     * refresh ran; Error_NoResponse covers a send failure, a timeout, any error reply and
     * interruption while waiting.
     */
    public enum ContactSyncResult {Success, Error_RequestTooFrequent, Error_OtherTaskRunning, Error_NoConnection, Error_NoResponse}

    private static final String LOG_TAG = ContactSyncTask.class.getSimpleName();
    /**
     * Guards against overlapping syncs across all instances; every exit after it is set clears it
     * through the finally block.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Default 60 s, compared against the time stored by the last finishSync.
     */
    private static long minSyncIntervalMs = 60000;
    /**
     * Weak, so a released connection host makes later syncs return Error_NoConnection.
     */
    private static WeakReference<ConnectionHost> connectionRef;

    /**
     * Set from forceSync on each call and, once true, stays true for later calls on the same
     * instance; it is passed to collectAddressBookChanges and to the first request only.
     */
    private boolean clearPreviousData;
    private boolean forceSync;
    private boolean skipInterval;
    /**
     * Written from IQ callbacks on another thread, hence volatile; any error reply fails the whole
     * sync even if every reply arrives.
     */
    private volatile boolean requestFailed;

    @Override
    public Object call() {
        return performSync();
    }

    public ContactSyncTask(boolean forceSync) {
        this.forceSync = forceSync;
    }

    public ContactSyncTask(boolean forceSync, boolean skipInterval) {
        this.forceSync = forceSync;
        this.skipInterval = skipInterval;
    }

    public static synchronized void setConnection(ConnectionHost connectionHost) {
        connectionRef = new WeakReference<ConnectionHost>(connectionHost);
    }

    /**
     * Negative values are clamped to 0, so no call is rejected as too frequent unless the stored
     * time lies in the future.
     */
    public static synchronized void setMinInterval(long milleseconds) {
        if (milleseconds < 0) {
            minSyncIntervalMs = 0;
        } else {
            minSyncIntervalMs = milleseconds;
        }
    }

    public static boolean isRunning() {
        return running.get();
    }

    public ContactSyncResult performSync() {
        ElvavoLog.debug(LOG_TAG, "Start ContactSyncTask...");
        if (!skipInterval) {
            // A missing stored time reads as 0, so with the default interval the first sync always
            // passes.
            long lastSyncTime = ElvavoDatabase.ContactSyncSettings.contactSyncedUpdateTime.getLong(0L);
            if ((System.currentTimeMillis() - lastSyncTime) < minSyncIntervalMs) {
                ElvavoLog.warn(LOG_TAG, "Last update time = " + new Date(lastSyncTime) + ", can't request contact sync within " + minSyncIntervalMs + "ms again!");
                return ContactSyncResult.Error_RequestTooFrequent;
            }
        }

        // Checked after the interval test, so a too-frequent request returns without touching the
        // flag.
        if (!running.compareAndSet(false, true)) {
            ElvavoLog.error(LOG_TAG, "Another sync is already running. This shouldn't happen");
            return ContactSyncResult.Error_OtherTaskRunning;
        }

        running.set(true);
        try {
        clearPreviousData = clearPreviousData || forceSync;

        // Get all available entries into memory
        Set<Long> contactIds = new HashSet<Long>();
        Map<Long, MUMSContactInAddressBook> mapForUpdate = new HashMap<Long, MUMSContactInAddressBook>();
        // Fills contactIds, later sent as deleted entries, and mapForUpdate, sent as updated
        // entries; the returned versions feed updateNativeContacts.
        Map<Long, StringSetVersion> updatedVersionMapping = NativeContactSync.collectAddressBookChanges(contactIds, mapForUpdate, clearPreviousData);

        ObjectContext objectContext = new ObjectContext();
        // The records are only staged in objectContext and are written by finishSync, so a failed
        // or timed-out sync leaves them unsaved.
        Map<Long, NativeContactTable> addressBookMapping = NativeContactSync.updateNativeContacts(objectContext, updatedVersionMapping);

        ConnectionHost connectionHost = null;
        if (connectionRef != null) {
            connectionHost = connectionRef.get();
        }

        if (connectionHost == null) {
            ElvavoLog.info(LOG_TAG, "ElvavoConnect is null! Cannot do contact sync with server.");
            running.set(false);
            return ContactSyncResult.Error_NoConnection;
        }

        ElvavoRoster roster;
        if (!connectionHost.isConnected()) {
            // A disconnected host is reconnected only when a login token exists; otherwise the
            // sync ends with Error_NoConnection.
            if (TextUtils.isEmpty(ElvavoDatabase.UserSettings.getToken())) {
                ElvavoLog.error(LOG_TAG, "No valid user logged in. Abort sync address book");
                running.set(false);
                return ContactSyncResult.Error_NoConnection;
            }

            // Polls every 500 ms after the forced reconnect and gives up once counter passes 10000, which
            // is the 21st sleep, about 10.5 s. An interrupted sleep is not counted.
            connectionHost.forceReconnect();
            int counter = 0;
            do {
                ElvavoLog.debug(LOG_TAG, "Wait for XMPP connect to sync contact");
                try {
                    Thread.sleep(500);
                    counter += 500;
                    if (counter > 10000) {
                        ElvavoLog.info(LOG_TAG, "ElvavoConnect is null! Cannot do contact sync with server.");
                        running.set(false);
                        return ContactSyncResult.Error_NoConnection;
                    }
                } catch (InterruptedException e) {
                }
            } while (!connectionHost.isConnected());
        }
        roster = connectionHost.getRoster();
        // finishSync, or a failed sync, sets this back to false.
        connectionHost.setInBackground(true);

        // Check if there is anything to sync... if not, perform the finish sync now
        if (!clearPreviousData && mapForUpdate.values().isEmpty() && contactIds.isEmpty()) {
            ElvavoLog.debug(LOG_TAG, "Sync Complete (No Contacts need to sync). Query native roster now...");

            // Even with nothing to send, staged native records are saved, the roster refreshed and
            // the sync time stamped.
            finishSync(objectContext, roster, connectionHost);

            running.set(false);
            return ContactSyncResult.Success;
        }

        // Build the sync requests in batches and send them to the server
        List<MUMSSyncAddressBookRequest> requests = new ArrayList<MUMSSyncAddressBookRequest>();
        // Starts at offset 0 with the full lists; requests holds one request per batch, in order.
        buildRequests(requests, clearPreviousData, 0, new ArrayList<MUMSContactInAddressBook>(mapForUpdate.values()), new ArrayList<Long>(contactIds));

        // One count per request; each reply, success or error, counts down once.
        final CountDownLatch latch = new CountDownLatch(requests.size());
        int sent = sendRequests(requests, addressBookMapping, connectionHost, latch);

        boolean syncResult = false;
        // sent is checked first, so when the channel was unavailable the latch is never awaited.
        try {
            // We will wait for a max of 4 minutes
            syncResult = sent == ElvavoError.NO_ERROR.code() && latch.await(4, TimeUnit.MINUTES) && !requestFailed;
            if (syncResult) {
                finishSync(objectContext, roster, connectionHost);
            }
        } catch (InterruptedException e) {
            //ignore
        }
        // On success finishSync already reset the background flag; this covers failure, timeout
        // and interruption.
        if (!syncResult) {
            connectionHost.setInBackground(false);
        }

        running.set(false);
        return syncResult ? ContactSyncResult.Success : ContactSyncResult.Error_NoResponse;
        } finally {
            running.set(false);
        }
    }

    /**
     * Treats deletes followed by updates as one sequence indexed by offset and adds one request
     * per call, recursing while entries remain. Each request takes up to 200 entries, deletes
     * first, and only the first carries force. Example: 250 deletes and 30 updates give one
     * request with 200 deletes, then one with the last 50 deletes plus all 30 updates.
     */
    private void buildRequests(List<MUMSSyncAddressBookRequest> outgoingRequests, boolean force, int offset,
                               List<MUMSContactInAddressBook> updatedEntries, List<Long> deleteEntries) {
        int MAX_SYNC_BATCH = 200;
        // performSync always passes non-null lists, so from there this return is not taken; an
        // empty forced sync still yields one request with no entries but clearPreviousData set.
        if ((updatedEntries == null || updatedEntries.size() == 0) && (deleteEntries == null)) {
            ElvavoLog.debug(LOG_TAG, "sendSyncAddressBookRequests stop - No updatedEntries and no deletedEntries.");
            return;
        }

        boolean isLaterBatch;
        int greenQuato = MAX_SYNC_BATCH;

        // Create partition A of unsync deleted entries
        List<Long> greenPartitionA = null;
        int currentIndex = offset;
        int greenPartitionAEntries = 0;
        if (deleteEntries != null) {
            if (currentIndex >= deleteEntries.size()) {
                isLaterBatch = false;
                ElvavoLog.debug(LOG_TAG, "Synced all deleted entry already.");
            } else {
                greenPartitionAEntries = deleteEntries.size() - currentIndex;

                // True when more deletes remain than fit in one request, e.g. 250 remaining gives
                // 200 now and 50 later.
                isLaterBatch = !(MAX_SYNC_BATCH >= greenPartitionAEntries);
                if (isLaterBatch) {
                    greenPartitionAEntries = MAX_SYNC_BATCH;
                }

                greenPartitionA = deleteEntries.subList(currentIndex, currentIndex + greenPartitionAEntries);
                greenQuato -= greenPartitionAEntries;
                currentIndex += greenPartitionAEntries;
            }
        } else {
            isLaterBatch = false;
        }

        // Create partition C of unsync updated entries
        List<MUMSContactInAddressBook> greenPartitionC = null;
        int greenPartitionCEntries = 0;
        if (updatedEntries != null) {
            if (greenQuato <= 0) {
                ElvavoLog.debug(LOG_TAG, "All sync quota used by delete entries already...");
                // Updated entries still have to go out in a later batch
                isLaterBatch = isLaterBatch || updatedEntries.size() > 0;
            } else {
                // currentIndex minus the delete count is the next update position: with 250
                // deletes and offset 200, currentIndex reaches 250 after the deletes and updates
                // start at 0.
                int startCIndex = currentIndex - (deleteEntries == null ? 0 : deleteEntries.size());
                if (startCIndex < 0) {
                    ElvavoLog.wtf(LOG_TAG, "Some logic is wrong here!!!");
                } else {
                    greenPartitionCEntries = updatedEntries.size() - startCIndex;

                    // Remaining quota decides whether updates spill into another request: 450
                    // updates and no deletes give requests of 200, 200 and 50.
                    isLaterBatch = !(updatedEntries.size() <= startCIndex + greenQuato);
                    if (isLaterBatch) {
                        greenPartitionCEntries = greenQuato;
                    }
                    greenPartitionC = updatedEntries.subList(startCIndex, startCIndex + greenPartitionCEntries);
                    currentIndex += greenPartitionCEntries;
                }
            }
        }

        ElvavoLog.debug(LOG_TAG, "Updated entries count = " + greenPartitionCEntries);
        ElvavoLog.debug(LOG_TAG, "Delete entries count = " + greenPartitionAEntries);

        // Bind entry DTO to MUMSSyncAddressBookRequest
        MUMSSyncAddressBookRequest request = new MUMSSyncAddressBookRequest();
        // Username and carrier are both parsed from the stored current user string.
        String token = ElvavoDatabase.UserSettings.currentUser.getString();
        request.setUsername(ElvavoStringUtils.parseUsername(token));
        request.setCarrierName(ElvavoStringUtils.parseCarrier(token));
        request.setClearPreviousData(force);
        if (greenPartitionC != null && greenPartitionC.size() > 0) {
            request.setUpdatedEntries(greenPartitionC);
        }
        if (greenPartitionA != null && greenPartitionA.size() > 0) {
            request.setDeletedEntries(greenPartitionA);
        }
        outgoingRequests.add(request);

        if (isLaterBatch) {
            // Later calls pass false, so only the first request has clearPreviousData set.
            buildRequests(outgoingRequests, false, currentIndex, updatedEntries, deleteEntries);
        }
    }

    private int sendRequests(List<MUMSSyncAddressBookRequest> outgoingRequests, final Map<Long, NativeContactTable> currentAddressBook,
                             ConnectionHost connectionHost, final CountDownLatch latch) {
        // With a missing or disconnected channel nothing is sent and NOT_CONNECTED_SERVER is
        // returned, which performSync treats as failure.
        Channel channel = connectionHost == null ? null : connectionHost.getChannel();
        if (channel == null || !channel.isConnected()) {
            ElvavoLog.error(LOG_TAG, "Failed to sendSyncAddressBookRequests, no valid channel!");
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        final String deviceId = connectionHost.getAccount().getDeviceId();
        final String applicationKey = connectionHost.getAccount().getApplicationKey();
        boolean first = true;
        for (MUMSSyncAddressBookRequest request : outgoingRequests) {
            request.setDeviceId(deviceId);
            request.setApplicationKey(applicationKey);

            ManagementRequestIQ outgoingIq = new ManagementRequestIQ(request);

            // Requests after the first are spaced 3 s apart, and an interrupted pause is skipped;
            // sending never waits for replies.
            if (first) {
                first = false;
            } else {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                }
            }

            channel.sendIQ(outgoingIq, new ElvavoIQCallback() {
                @Override
                public void onSuccess(String packetId, ElvavoIQ responseIQ) {
                    // Only a ManagementResponseIQ reply marks contacts as synced; other success
                    // replies still count down without marking.
                    if (responseIQ instanceof ManagementResponseIQ) {
                        MUMSSyncAddressBookResponse syncAddressBookResponse = ((ManagementResponseIQ) responseIQ).readAs(MUMSSyncAddressBookResponse.class);
                        NativeContactSync.markSyncedContacts(currentAddressBook, syncAddressBookResponse);
                    }
                    latch.countDown();
                }

                @Override
                public void onError(ElvavoIQ error) {
                    ElvavoLog.error(LOG_TAG, "Error on sync contact, code = " + error.getPacketError().getCode());
                    requestFailed = true;
                    latch.countDown();
                }
            });
        }

        return ElvavoError.NO_ERROR.code();
    }

    /**
     * The finally block runs even if saving or refreshing throws, so the background flag is reset
     * and the sync time stored either way, restarting the minimum interval.
     */
    private void finishSync(ObjectContext objectContext, ElvavoRoster nativeRoster, ConnectionHost connectionHost) {

        try {
            ElvavoLog.debug(LOG_TAG, "Save native contacts into database");
            objectContext.saveAll();

            ElvavoLog.debug(LOG_TAG, "Start native roster");
            nativeRoster.refresh();
        } finally {
            if (connectionHost != null) {
                connectionHost.setInBackground(false);
            }

            ElvavoDatabase.ContactSyncSettings.contactSyncedUpdateTime.setLong(System.currentTimeMillis());

            ElvavoLog.debug(LOG_TAG, "Contact sync finished");
        }
    }
}
