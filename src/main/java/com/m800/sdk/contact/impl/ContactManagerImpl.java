/*
 * Connects the SDK's contact API to the local database, the roster and the messaging connection.
 * Queries read user-view, native-contact and friend-request records through QueryHelper and the
 * DAOs and wrap each row in an API object. Contact actions first check their input and a local
 * record, then send a presence packet through the connection's mass-market interface and map the
 * send code to an M800PacketError. One shared instance listens for address-book changes, table
 * changes, roster events and presence, and hands each event to its registered listeners on the
 * main thread. Within this class, only attachConnection registers it with a roster and a presence
 * store, and a sync reports to listeners only when it fails.
 */
package com.m800.sdk.contact.impl;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800NativeContact;
import com.m800.sdk.contact.M800AddContactRequest;
import com.elvavo.ElvavoLog;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.ElvavoRoster.AddFriendRequestDirection;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.listener.ElvavoPresenceListener;
import com.elvavo.connect.listener.RosterListener;
import com.elvavo.database.BlockedUserTable;
import com.elvavo.database.DBAddFriendRequest;
import com.elvavo.database.DatabaseRecord;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ElvavoUserViewRecord;
import com.elvavo.database.NativeContactTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.QueryHelper;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.roster.RosterPresenceManager;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Listens to several sources at once: the address-book observer, ObjectContext table changes,
 * roster callbacks and presence. Each callback copies what it needs into final locals before
 * posting to the main thread, so the listeners get values read on the calling thread.
 */
public class ContactManagerImpl implements IM800ContactManager,
        ElvavoPresenceListener, RosterListener, ObjectContext.ObjectListener {

    private static final String logTag = ContactManagerImpl.class.getSimpleName();
    /**
     * Set lazily by getInstance. ContactContentObserver reads it to start a sync, so a change only
     * triggers a sync once an instance exists.
     */
    private static ContactManagerImpl instance;

    private ElvavoRoster roster;
    private RosterPresenceManager rosterNotifier;

    /**
     * A ConcurrentLinkedQueue lets listeners be added or removed while a posted Runnable is
     * iterating, without a ConcurrentModificationException. It also keeps duplicates, so a
     * listener added twice is called twice for each event.
     */
    private Queue<IM800ContactManager.RequestListener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Every presence callback from notifyPresence iterates this queue on the main thread.
     */
    private Queue<IM800ContactManager.PresenceListener> presenceListeners = new ConcurrentLinkedQueue<>();

    /**
     * Only the first call's Context is used, to register the content observer. Later calls return
     * the same object and ignore their argument.
     */
    public static IM800ContactManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactManagerImpl(context);
        }

        return instance;
    }

    private ContactManagerImpl(Context context) {
        // Because the observer is given the main handler, its onChange runs through that handler
        // and not on the thread that changed the provider.
        ContentObserver observer = new ContactContentObserver(ServiceExecutor.getMainHandler());
        // notifyForDescendants is false, so only notifications for
        // ContactsContract.Data.CONTENT_URI itself reach the observer.
        context.getContentResolver().registerContentObserver(
                ContactsContract.Data.CONTENT_URI, false, observer);
        // Registers for changes to the blocked-user and friend-request tables. onObjectChanged
        // tells the two apart by the record's type.
        ObjectContext.addListener(BlockedUserTable.table, this);
        ObjectContext.addListener(DBAddFriendRequest.table, this);
    }

    /**
     * A null connection is ignored and leaves any earlier roster and presence storage in place.
     * Otherwise this object is added as a listener to the connection's roster and presence
     * storage, which is what makes the roster and presence callbacks below fire.
     */
    public void attachConnection(ConnectionManager connection) {
        if (connection != null) {
            this.roster = connection.getRoster();
            this.roster.addRosterListener(this);
            this.rosterNotifier = connection.getPresenceStorage();
            this.rosterNotifier.addListener(this);
        }
    }

    @Override
    public void setAutoAcceptRequests(boolean autoAccept) {
        // The autoAccept flag is passed on as ContactSyncTask's forceSync argument, and previous
        // data is never cleared from this path.
        startSync(autoAccept, false);
    }

    /**
     * Runs the sync through ServiceExecutor.submit, so the caller does not wait for performSync. A
     * Success result produces no callback at all. Any other result goes through toError, and any
     * exception becomes Error.Unknown. Both failure paths post to the main thread and call onError
     * on each registered listener.
     */
    private void startSync(final boolean forceSync, final boolean clearPreviousData) {
        ServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ContactSyncTask task = new ContactSyncTask(forceSync, clearPreviousData);

                try {
                    final ContactSyncTask.ContactSyncResult result = task.performSync();

                    if (result != ContactSyncTask.ContactSyncResult.Success) {
                        ServiceExecutor.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                for (RequestListener listener : listeners) {
                                    listener.onError(toError(result));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    ElvavoLog.debugWithThrowable(logTag, "Error on starting native address book!", e);
                    ServiceExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (RequestListener listener : listeners) {
                                listener.onError(Error.Unknown);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setRequestListener(RequestListener listener) {
        // A null listener is rejected at once rather than being queued, because a null in the
        // queue would fail later inside a posted loop.
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        listeners.add(listener);
    }

    @Override
    public void removeRequestListener(RequestListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        // Queue.remove removes just one occurrence, so a listener added twice needs two calls to
        // be fully removed.
        listeners.remove(listener);
    }

    @Override
    public void setSyncInterval(long interval) {
        ContactSyncTask.setMinInterval(interval);
    }

    @Override
    public List<IM800Contact> getContacts() {
        List<IM800Contact> contacts = new ArrayList<>();

        // Only a sort order on the pinyin name column is given, so contacts come back in that
        // order. The other arguments are left null.
        Cursor cursor = QueryHelper.queryElvavoUsers(
                null,
                null,
                null,
                null,
                "elvavoPinYinName ASC",
                null);

        // A null cursor or an empty result gives an empty list, never null.
        if (cursor != null) {
            ElvavoUserViewRecord userView;
            // Load the fileServerUri setting just once
            final URI fileServerUri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();

            // One M800ContactImpl is built per row, and each shares the single fileServerUri read
            // above.
            if (cursor.moveToFirst()) {
                do {
                    userView = DatabaseObjectFactory.newElvavoUserView();
                    userView.loadFromCursor(cursor);

                    contacts.add(new M800ContactImpl(userView, fileServerUri));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return contacts;
    }

    @Override
    public List<IM800NativeContact> getNativeContacts() {
        List<IM800NativeContact> contacts = new ArrayList<>();

        // Native address-book rows are sorted by pinyin name. Each row is loaded into a fresh
        // NativeContactTable record before it is wrapped.
        Cursor cursor = QueryHelper.queryNativeContacts(
                "pinYinName ASC ",
                null,
                null,
                null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    NativeContactTable record = DatabaseObjectFactory.newNativeContact();
                    record.loadFromCursor(cursor);
                    contacts.add(new M800NativeContactImpl(record));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return contacts;
    }

    @Override
    public IM800Contact getContact(String phoneNumber) {
        M800ContactImpl contact = null;

        // Null or empty input skips the query and returns null.
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Phone number must be full format, i.e. prefixed with "+" and the country calling code
            if (!phoneNumber.startsWith("+")) {
                // Adds the user's stored country calling code to a local number. For example,
                // "21234567" with a stored code of "852" becomes "+85221234567" before it is
                // matched against the phone column.
                final String countryCode = ElvavoDatabase.UserSettings.getCountryCallingCode();
                phoneNumber = "+" + countryCode + phoneNumber;
            }

            final Cursor cursor = QueryHelper.queryTable(
                    ElvavoTable.ElvavoUserView,
                    
                    null,
                    "phone=?",
                    new String[]{
                            phoneNumber
                    },
                    null,
                    null,
                    null,
                    null);

            if (cursor != null) {
                // Only the first matching row is used. With no match, contact stays null, and the
                // cursor is closed either way.
                if (cursor.moveToFirst()) {
                    ElvavoUserViewRecord dbObj = DatabaseObjectFactory.newElvavoUserView();
                    dbObj.loadFromCursor(cursor);
                    
                    final URI fileServerUri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
                    contact = new M800ContactImpl(dbObj, fileServerUri);
                }
                cursor.close();
            }
        }

        return contact;
    }

    @Override
    public IM800Contact getContactByPhoneNumber(String jid) {
        M800ContactImpl contact = null;

        if (!TextUtils.isEmpty(jid)) {
            final Cursor cursor = QueryHelper.queryTable(
                    ElvavoTable.ElvavoUserView,
                    
                    null,
                    "jid=?",
                    new String[]{
                            jid
                    },
                    null,
                    null,
                    null,
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ElvavoUserViewRecord dbObj = DatabaseObjectFactory.newElvavoUserView();
                    dbObj.loadFromCursor(cursor);
                    
                    final URI fileServerUri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
                    contact = new M800ContactImpl(dbObj, fileServerUri);
                }
                cursor.close();
            }
        }

        return contact;
    }

    @Override
    public M800PacketError addContactRequest(M800AddContactRequest request) {
        // Rejects a null request, an empty JID, a JID equal to the current user's own, and any
        // direction other than Outgoing. Only requests this user sends can be made here.
        if (request == null
                || TextUtils.isEmpty(request.getJID())
                || TextUtils.equals(request.getJID(), ElvavoDatabase.UserSettings.currentUser.getString())
                || request.getDirection() != M800AddContactRequest.Direction.Outgoing) {

            throw new IllegalArgumentException("Invalid add-contact request!");
        }

        M800PacketError error;
        ConnectionManager connection = ConnectionManager.getInstance();
        final ElvavoConnectMassMarketImpl imp = connection.asMassMarket();

        // A null mass-market interface means there is no usable connection, so nothing is sent.
        if (imp == null) {
            error = M800PacketError.NOT_CONNECTED_SERVER;
        } else {
            // The reason text goes out with a presence packet to the target JID. Any code other
            // than NO_ERROR is reported as NOT_CONNECTED_SERVER, so the result only reflects
            // whether sending worked, not whether the other side accepted.
            int sendResult = imp.sendPresence(request.getJID(), request.getReason());

            if (sendResult == ElvavoError.NO_ERROR.code()) {
                error = M800PacketError.NO_ERROR;
            } else {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            }
        }

        return error;
    }

    @Override
    public M800PacketError deleteContact(String jid) {
        if (TextUtils.isEmpty(jid)) {
            throw new IllegalArgumentException("Empty JID!");
        }

        M800PacketError error;

        // A JID with no local ElvavoUser record is rejected before anything is sent.
        if (DatabaseObjectFactory.ElvavoUserDao.getElvavoUser(jid) == null) {
            // This JID is not a contact
            error = M800PacketError.BAD_REQUEST;
        } else {
            ConnectionManager connection = ConnectionManager.getInstance();
            final ElvavoConnectMassMarketImpl imp = connection.asMassMarket();

            if (imp == null) {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            } else {
                // The contact is removed by sending an unsubscribe packet. As in
                // addContactRequest, a failed send code is reported as NOT_CONNECTED_SERVER.
                final int sendResult = imp.sendUnsubscribe(jid);

                if (sendResult == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketError.NOT_CONNECTED_SERVER;
                }
            }
        }

        return error;
    }

    @Override
    public M800PacketError blockContact(String jid) {
        if (TextUtils.isEmpty(jid)) {
            throw new IllegalArgumentException("Empty JID!");
        }

        M800PacketError error;
        ObjectContext ctx = new ObjectContext();
        // Blocking needs a stored Incoming friend request from this JID. Without one, BAD_REQUEST
        // is returned and nothing is sent.
        DBAddFriendRequest friendRequest =
                DatabaseObjectFactory.AddFriendRequestDao.getAddFriendRequest(jid, AddFriendRequestDirection.Incoming, ctx);

        if (friendRequest == null) {
            // This JID has never sent friend request
            error = M800PacketError.BAD_REQUEST;
        } else {
            ConnectionManager connection = ConnectionManager.getInstance();
            final ElvavoConnectMassMarketImpl imp = connection.asMassMarket();

            if (imp == null) {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            } else {
                // Here the blocking action is carried by a subscribe packet to the JID. The send
                // code is mapped exactly as in the other contact actions.
                final int sendResult = imp.sendSubscribe(jid);

                if (sendResult == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketError.NOT_CONNECTED_SERVER;
                }
            }
        }

        return error;
    }

    @Override
    public M800PacketError unblockContact(String jid) {
        if (TextUtils.isEmpty(jid)) {
            throw new IllegalArgumentException("Empty JID!");
        }

        M800PacketError error;
        ObjectContext ctx = new ObjectContext();
        // Unlike blockContact, this checks for an Outgoing request to the JID.
        DBAddFriendRequest friendRequest =
                DatabaseObjectFactory.AddFriendRequestDao.getAddFriendRequest(jid, AddFriendRequestDirection.Outgoing, ctx);

        if (friendRequest == null) {
            // No friend request has been sent to this JID
            error = M800PacketError.BAD_REQUEST;
        } else {
            ConnectionManager connection = ConnectionManager.getInstance();
            final ElvavoConnectMassMarketImpl imp = connection.asMassMarket();

            if (imp == null) {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            } else {
                // Calls unsubscribePresence on the JID, and the result is mapped like every other
                // send in this class.
                final int sendResult = imp.unsubscribePresence(jid);

                if (sendResult == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketError.NOT_CONNECTED_SERVER;
                }
            }
        }

        return error;
    }

    @Override
    public M800PacketError inviteContact(String jid) {
        if (TextUtils.isEmpty(jid)) {
            throw new IllegalArgumentException("Empty JID!");
        }

        M800PacketError error;
        ObjectContext ctx = new ObjectContext();
        // Like blockContact, this needs a stored Incoming request from the JID before anything is
        // sent.
        DBAddFriendRequest friendRequest =
                DatabaseObjectFactory.AddFriendRequestDao.getAddFriendRequest(jid, AddFriendRequestDirection.Incoming, ctx);

        if (friendRequest == null) {
            // This JID has never sent friend request
            error = M800PacketError.BAD_REQUEST;
        } else {
            ConnectionManager connection = ConnectionManager.getInstance();
            final ElvavoConnectMassMarketImpl imp = connection.asMassMarket();

            if (imp == null) {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            } else {
                // Sends an unsubscribed packet to the JID. A non-zero send result becomes
                // NOT_CONNECTED_SERVER.
                final int sendResult = imp.sendUnsubscribed(jid);

                if (sendResult == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketError.NOT_CONNECTED_SERVER;
                }
            }
        }

        return error;
    }

    @Override
    public List<M800AddContactRequest> getContactRequests(M800AddContactRequest.Direction direction) {
        // A null direction stays null here and is passed on to the DAO unchanged.
        final AddFriendRequestDirection requestDirection = toRosterDirection(direction);
        final List<M800AddContactRequest> requests = new ArrayList<>();
        final List<DBAddFriendRequest> requestList = DatabaseObjectFactory.AddFriendRequestDao.getAddFriendRequests(requestDirection, new ObjectContext());

        // Each stored record becomes an API request carrying its JID, note, converted direction
        // and creation date.
        for (DBAddFriendRequest friendRequest : requestList) {
            requests.add(new M800AddContactRequest(
                    friendRequest.getJid(),
                    friendRequest.getNote(),
                    toApiDirection(friendRequest.getDirection()),
                    friendRequest.getCreationDate()
            ));
        }

        return requests;
    }

    @Override
    public M800AddContactRequest getContactRequest(String jid, M800AddContactRequest.Direction direction) {
        if (TextUtils.isEmpty(jid)) {
            throw new IllegalArgumentException("Empty JID!");
        }

        final AddFriendRequestDirection internalDirection = toRosterDirection(direction);

        // A direction that toRosterDirection cannot map, including null, is rejected instead of
        // being queried.
        if (internalDirection == null) {
            throw new IllegalArgumentException("Invalid direction!");
        }

        final DBAddFriendRequest friendRequest = DatabaseObjectFactory.AddFriendRequestDao
                .getAddFriendRequest(jid, internalDirection, new ObjectContext());
        final M800AddContactRequest request;

        // A missing record returns null rather than throwing.
        if (friendRequest != null) {
            request = new M800AddContactRequest(
                    friendRequest.getJid(),
                    friendRequest.getNote(),
                    toApiDirection(friendRequest.getDirection()),
                    friendRequest.getCreationDate()
            );
        } else {
            request = null;
        }

        return request;
    }

    @Override
    public int countContactRequests(M800AddContactRequest.Direction direction) {
        final AddFriendRequestDirection requestDirection = toRosterDirection(direction);
        // Passes the mapped direction straight to the DAO's count, so a null direction reaches it
        // as null.
        return DatabaseObjectFactory.AddFriendRequestDao.countAddFriendRequests(requestDirection);
    }

    /**
     * Turns the roster's direction into the API's. Null, and any constant other than Incoming or
     * Outgoing, map to null, so callers can receive a request with a null direction.
     */
    private M800AddContactRequest.Direction toApiDirection(AddFriendRequestDirection direction) {
        M800AddContactRequest.Direction result;

        if (direction == null) {
            result = null;
        } else {
            switch (direction) {
                case Incoming:
                    result = M800AddContactRequest.Direction.Incoming;
                    break;

                case Outgoing:
                    result = M800AddContactRequest.Direction.Outgoing;
                    break;

                default:
                    result = null;
                    break;
            }
        }

        return result;
    }

    /**
     * The reverse of toApiDirection, with the same null rules. getContactRequest depends on the
     * null result to reject bad input.
     */
    private AddFriendRequestDirection toRosterDirection(M800AddContactRequest.Direction direction) {
        AddFriendRequestDirection result;

        if (direction == null) {
            result = null;
        } else {
            switch (direction) {
                case Incoming:
                    result = AddFriendRequestDirection.Incoming;
                    break;

                case Outgoing:
                    result = AddFriendRequestDirection.Outgoing;
                    break;

                default:
                    result = null;
                    break;
            }
        }

        return result;
    }

    /**
     * Turns a failed sync result into an API error. Null, and any constant not listed, including
     * Success, become Unknown. startSync only calls this for results other than Success.
     */
    private IM800ContactManager.Error toError(ContactSyncTask.ContactSyncResult result) {
        final IM800ContactManager.Error error;

        if (result == null) {
            error = IM800ContactManager.Error.Unknown;
        } else {
            switch (result) {
                case Error_RequestTooFrequent:
                    error = IM800ContactManager.Error.RequestTooFrequent;
                    break;

                case Error_OtherTaskRunning:
                    error = IM800ContactManager.Error.OtherTaskRunning;
                    break;

                case Error_NoConnection:
                    error = IM800ContactManager.Error.NoConnection;
                    break;

                case Error_NoResponse:
                    error = IM800ContactManager.Error.NoResponse;
                    break;

                default:
                    error = IM800ContactManager.Error.Unknown;
                    break;
            }
        }

        return error;
    }

    @Override
    public void onPresence(ElvavoPresence presence) {
        // The sender's JID is normalized first, so listeners get the same form of JID whatever
        // resource the packet came from.
        String jid = ElvavoStringUtils.normalizeJid(presence.getFrom());
        ElvavoPresence.Type type = presence.getPresenceType();

        // Maps available to Online, unavailable to Offline and error to Hidden. Other presence
        // types match no case and notify no one.
        switch (type) {
            case available:
                notifyPresence(jid, IM800ContactManager.UserPresence.Online);
                break;

            case unavailable:
                notifyPresence(jid, IM800ContactManager.UserPresence.Offline);
                break;

            case error:
                notifyPresence(jid, IM800ContactManager.UserPresence.Hidden);
                break;
        }
    }

    /**
     * The JID and presence are final so the posted Runnable can capture them. Each presence
     * listener is called on the main thread, in queue order.
     */
    private void notifyPresence(final String jid, final IM800ContactManager.UserPresence presence) {
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800ContactManager.PresenceListener listener : presenceListeners) {
                    listener.onPresenceChanged(jid, presence);
                }
            }
        });
    }

    @Override
    public void onObjectChanged(final DatabaseRecord record) {
        // Any change to a blocked-user record, whatever its content, is reported as
        // onAutoAcceptChanged(true).
        if (record instanceof BlockedUserTable) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (RequestListener listener : listeners) {
                        listener.onAutoAcceptChanged(true);
                    }
                }
            });

        } else if (record instanceof DBAddFriendRequest) {
            // A friend-request change is reported only when its jid value changed, which the
            // existing comment treats as a new request. Edits to other fields of an existing
            // request produce no callback.
            if (record.hasChangedValue("jid")) {
                // New friend request JID set
                DBAddFriendRequest request = (DBAddFriendRequest) record;

                // The API request is built here, before posting, so listeners see the record's
                // values as they were when the change was reported.
                final M800AddContactRequest addRequest = new M800AddContactRequest(
                        request.getJid(),
                        request.getNote(),
                        toApiDirection(request.getDirection()),
                        request.getCreationDate());

                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (RequestListener listener : listeners) {
                            listener.onRequestReceived(addRequest);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onRosterLoaded(ElvavoRosterSource source) {
        // The log text names a query start, but the listeners are told onRosterUpdated.
        ElvavoLog.info(logTag, "onQueryRosterStart, source = " + source);
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (RequestListener listener : listeners) {
                    listener.onRosterUpdated();
                }
            }
        });
    }

    @Override
    public void onRosterEntryChanged(ElvavoRosterSource source, final String newVersion, final String oldVersion) {
        // Logs both roster versions before telling the listeners.
        ElvavoLog.debug(logTag, "onQueryRosterCompleted, source = " + source + ", newVersion = " + newVersion + " oldVersion = " + oldVersion);
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (RequestListener listener : listeners) {
                    // TextUtils.equals treats two nulls as equal. So versions "5" and "6" give
                    // true, while two identical or two null versions give false.
                    listener.onAutoAcceptChanged(!TextUtils.equals(newVersion, oldVersion));
                }
            }
        });
    }

    @Override
    public void onRosterChanged(ElvavoRosterSource source, final int code) {
        // The code is only logged. Every listener gets Error.RosterFailed whatever its value.
        ElvavoLog.debug(logTag, "onQueryRosterFailed, source = " + source + ", code = " + code);
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (RequestListener listener : listeners) {
                    listener.onError(Error.RosterFailed);
                }
            }
        });
    }

    @Override
    public void onFriendRequest(final String jid, AddFriendRequestDirection direction, final boolean isAccepted) {
        ElvavoLog.debug(logTag, "onAddFriendRequestCompleted, jid = " + jid + ", direction = " + direction + " isAccepted = " + isAccepted);
        // The direction is converted before posting. A direction with no API equivalent reaches
        // onRequestResult as null.
        final M800AddContactRequest.Direction apiDirection = toApiDirection(direction);
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (RequestListener listener : listeners) {
                    listener.onRequestResult(jid, apiDirection, isAccepted);
                }
            }
        });
    }

    /**
     * Watches the system contacts data so that address-book edits start a background sync.
     */
    private class ContactContentObserver extends ContentObserver {

        public ContactContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Logs every notification, including ones that do not go on to start a sync.
            ElvavoLog.info(logTag, "ContactContentObserver.onChange, selfChange = " + selfChange);
            // Check if there's a valid current user
            if (!selfChange && !TextUtils.isEmpty(ElvavoDatabase.UserSettings.currentUser.getString())) {
                if (instance != null) {
                    // Asks for a normal sync without clearing data. The ContactSyncTask minimum
                    // interval set by setSyncInterval can still turn it into a RequestTooFrequent
                    // error.
                    ContactManagerImpl.instance.startSync(false, false);
                }
            }
        }
    }
}
