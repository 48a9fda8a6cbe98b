/*
 * Exercises contact sync and roster storage in a Robolectric app whose SDK database and current
 * user are set in setUp. The main test replaces the network with an anonymous Channel whose sendIQ
 * captures the request and answers at once through the callback, plus a proxy roster that counts
 * refresh calls; both reach ContactSyncTask through a ConnectionHost set as its connection. Other
 * tests reach private RosterStorage methods and a private observer class by reflection. The last
 * test swaps out the shared connection manager and restores it in finally. FakeContacts gives the
 * same contact to every contacts query.
 */
package com.elvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.Channel;
import com.elvavo.channel.ConnectionConfig;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ManagementRequestIQ;
import com.elvavo.connect.ConnectionHost;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.impl.ConnectionConfiguration;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.AppDatabase;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.NativeContactTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.MUMSSyncAddressBookRequest;
import com.elvavo.management.messages.MUMSSyncAddressBookResponse;
import com.elvavo.management.messages.dto.MUMSABContactInAddressBook;
import com.elvavo.management.messages.dto.MUMSABEntity;
import com.elvavo.management.messages.dto.MUMSABUser;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;
import com.elvavo.roster.ElvavoRosterItem;
import com.elvavo.roster.RosterStorage;
import com.elvavo.service.ElvavoService;
import com.elvavo.utils.ServiceExecutor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Address-book sync as ContactManagerImpl runs it: the phone's contacts go to the management
 * service in a SyncAddressBookRequest over the channel, the answer marks which contacts use the
 * app, the native contacts are stored and the roster is refreshed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AddressBookSyncTest {

    /** The phone's contacts: one contact with a phone number (two rows: phone and email). */
    public static class FakeContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same two data rows for any URI, selection or sort, both of contact 7: a
         * phone row with version 3 and an email row with version 2.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection as its columns, so a non-null projection is
            // expected.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(row(projection, 1L, 7L, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Li Lei", "+86 139-0000-0001", 3));
            cursor.addRow(row(projection, 2L, 7L, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "Li Lei", "lilei@example.com", 2));
            return cursor;
        }
        /**
         * Fills each projected column by name; a column other than id, contact id, MIME type,
         * display name, DATA1 and version stays null.
         */
        private static Object[] row(String[] projection, long id, long contactId, String mime, String name, String data, int version) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                if (ContactsContract.Data._ID.equals(column)) row[i] = id;
                else if (ContactsContract.Data.CONTACT_ID.equals(column)) row[i] = contactId;
                else if (ContactsContract.Data.MIMETYPE.equals(column)) row[i] = mime;
                else if (ContactsContract.Data.DISPLAY_NAME.equals(column)) row[i] = name;
                else if (ContactsContract.Data.DATA1.equals(column)) row[i] = data;
                else if ("version".equals(column)) row[i] = version;
            }
            return row;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;
    /** ContactSyncTask holds its connection only weakly: kept here so no GC drops it mid-test. */
    private ConnectionHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceExecutor.init(app);
        AppDatabase.initialize(app);
        ElvavoDatabase.UserSettings.currentUser.setString("+8613900000009@carrier.example");
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void contactsAreSentAndTheAppUsersAmongThemMarked() throws Exception {
        // Holds the request captured inside sendIQ for the asserts made after the sync returns.
        final AtomicReference<MUMSSyncAddressBookRequest> sent = new AtomicReference<MUMSSyncAddressBookRequest>();
        // Built from an empty config and three nulls; it reports itself connected and its sendIQ
        // never touches the network.
        final Channel channel = new Channel(new ConnectionConfig(), null, null, null) {
            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public int sendIQ(ElvavoIQ packet, ElvavoIQCallback callback) {
                // The packet is cast to a management request and its payload to the address-book
                // request; any other packet would throw ClassCastException here.
                MUMSSyncAddressBookRequest request = (MUMSSyncAddressBookRequest) ((ManagementRequestIQ) packet).getPayload();
                sent.set(request);
                // the management service answers: the contact's number belongs to an app user
                MUMSABContactInAddressBook match = new MUMSABContactInAddressBook();
                // The match reuses the uid of the first entry the request sent, so the answer
                // refers to a contact the sync actually sent.
                String uid = request.getUpdatedEntries().iterator().next().getUid();
                match.setUid(uid);
                // This is the number form the request carries for the provider's "+86
                // 139-0000-0001", as asserted after the sync.
                match.setPhoneNumber("+8613900000001");
                MUMSABUser user = new MUMSABUser();
                user.setPhoneNumber("+8613900000001");
                user.setContactsInAddressBook(Collections.singletonList(match));
                MUMSSyncAddressBookResponse response = new MUMSSyncAddressBookResponse();
                response.setApplicationUsers(Collections.<MUMSABEntity>singletonList(user));
                try {
                    // The response is turned into JSON, wrapped in CDATA inside a result IQ
                    // carrying the request's packet id, and parsed into an IQ by
                    // ManagementProtocolTest.parseIq; Channel.registerProviders runs before the
                    // sync reaches this point.
                    String json = JsonMapper.getObjectMapper().writeValueAsString(response);
                    IQ reply = ManagementProtocolTest.parseIq("<iq type=\"result\" id=\"" + packet.getPacketID() + "\">"
                            + "<elvavo-response xmlns=\"jabber:iq:elvavo:management\"><![CDATA[" + json + "]]></elvavo-response></iq>");
                    // The callback runs inline, so the sync has its answer before sendIQ returns.
                    callback.onSuccess(packet.getPacketID(), (ElvavoIQ) reply);
                } catch (Exception e) {
                    // A serialization or parse failure becomes an AssertionError so it fails the
                    // test.
                    throw new AssertionError(e);
                }
                return 0;
            }
        };
        final AtomicInteger refreshes = new AtomicInteger();
        // A dynamic proxy implements the roster interface: every method returns null, and only
        // calls named refresh are counted.
        final ElvavoRoster roster = (ElvavoRoster) Proxy.newProxyInstance(ElvavoRoster.class.getClassLoader(),
                new Class<?>[]{ElvavoRoster.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if ("refresh".equals(method.getName())) {
                            refreshes.incrementAndGet();
                        }
                        return null;
                    }
                });
        // The account built from the app context is what the host's getAccount hands the sync.
        final ConnectionConfiguration account = new ConnectionConfiguration(app);
        Channel.registerProviders();
        host = connected(account, channel, roster);
        ContactSyncTask.setConnection(host);
        // a sync that an earlier class's sign-in started may still be waiting for its connection
        cn.com.jallatec.xiaoka.chatui.AppTestSupport.endAddressBookSync();

        // Runs the sync on the test thread; since sendIQ answers inline, it returns its result
        // without waiting.
        ContactSyncTask.ContactSyncResult result = new ContactSyncTask(true, true).performSync();

        assertEquals(ContactSyncTask.ContactSyncResult.Success, result);
        MUMSSyncAddressBookRequest request = sent.get();
        // The request asks the server to clear previous data and names the user by the number part
        // of the current user.
        assertTrue(request.isClearPreviousData());
        assertEquals("+8613900000009", request.getUsername());
        MUMSContactInAddressBook contact = request.getUpdatedEntries().iterator().next();
        // The uid is the contact id 7, not a data row id (1 or 2), and the first name is the
        // display name.
        assertEquals("7", contact.getUid());
        assertEquals("Li Lei", contact.getFirstName());
        assertEquals("+8613900000001", contact.getPhoneNumbers().iterator().next().getPhoneNumber());

        // The native contact is stored under id 7 and marked as an app user because the answer
        // listed its uid; the roster is refreshed exactly once.
        NativeContactTable stored = DatabaseObjectFactory.NativeContactDao.getNativeContact(7L);
        assertEquals("Li Lei", stored.getDisplayName());
        assertTrue(stored.isElvavoUser());
        assertEquals(1, refreshes.get());
    }

    /** A connection that the sync finds connected, with the given account, channel and roster. */
    private static ConnectionHost connected(final ConnectionConfiguration account, final Channel channel, final ElvavoRoster roster) {
        // Each method returns a fixed value and the background and reconnect calls do nothing, so
        // the sync sees exactly the account, channel and roster given, nulls included.
        return new ConnectionHost() {
            @Override public boolean isConnected() { return true; }
            @Override public ConnectionConfiguration getAccount() { return account; }
            @Override public Channel getChannel() { return channel; }
            @Override public ElvavoRoster getRoster() { return roster; }
            @Override public void setInBackground(boolean keepConnectedInBackground) { }
            @Override public void forceReconnect() { }
        };
    }

    /**
     * The sign-up's reconnect can drop the session between the sync's connected check and its send:
     * nothing is sent, and the sync ends at once rather than holding the one-at-a-time sync (which
     * the login's own sync then finds running) while it waits minutes for answers.
     */
    @Test
    public void aSyncWhoseSessionDropsBeforeItSendsEndsAtOnce() throws Exception {
        // All three null: the host reports connected but has no channel to send on.
        host = connected(null, null, null);
        ContactSyncTask.setConnection(host);
        cn.com.jallatec.xiaoka.chatui.AppTestSupport.endAddressBookSync();

        // The sync runs on another thread with a 20 second limit, so a sync that waited for
        // answers fails by timeout rather than hanging; it must return Error_NoResponse.
        assertEquals(ContactSyncTask.ContactSyncResult.Error_NoResponse,
                CompletableFuture.supplyAsync(() -> new ContactSyncTask(true, true).performSync()).get(20, TimeUnit.SECONDS));
    }

    /**
     * A social roster item is stored under the user's own social id, which the push carries; one
     * without a network type is stored as FACEBOOK.
     */
    @Test
    public void socialRosterContactsAreStored() throws Exception {
        // Both items are added to one context and written together by saveAll.
        ObjectContext context = new ObjectContext();
        // FACEBOOK and null are both stored, so the null case tests the default network type;
        // "fb-" + type gives contact ids fb-FACEBOOK and fb-null.
        for (SocialNetworkType type : Arrays.asList(SocialNetworkType.FACEBOOK, null)) {
            storedSocialItem("+8613900000001@carrier.example", type, "fb-" + type, context);
        }
        context.saveAll();
        // Both items end up with socialType FACEBOOK, the second by default, so the count is 2.
        assertEquals(2, new ObjectContext().queryWhere(ElvavoTable.SocialContact, "socialType=?", new String[]{"FACEBOOK"}).size());
    }

    /** A social roster item the server drops (subscription from) takes its social contacts with it. */
    @Test
    public void aRemovedSocialRosterItemsContactsAreDeleted() throws Exception {
        // removeEntry is private, so it is reached by reflection; its boxed result is compared
        // with 1.
        Method removeEntry = RosterStorage.class.getDeclaredMethod("removeEntry", ElvavoRosterItem.class);
        removeEntry.setAccessible(true);
        ObjectContext context = new ObjectContext();
        ElvavoRosterItem item = storedSocialItem("+8613900000002@carrier.example", SocialNetworkType.FACEBOOK, "fb-2", context);
        context.saveAll();

        // Only the in-memory item is changed; removeEntry is handed this item, not one reloaded
        // from the database.
        item.subscription = ElvavoRosterItem.Subscription.from;
        Object removed = removeEntry.invoke(new RosterStorage(false), item);
        // No social contact row keeps this jid after the removal.
        assertEquals(0, new ObjectContext().queryWhere(ElvavoTable.SocialContact, "jid=?", new String[]{item.jid}).size());
        assertEquals(1, removed);
    }

    /**
     * An item of a social roster push as ElvavoRosterProvider reads it, with one contact, handed to
     * RosterStorage to store in the given context.
     */
    private static ElvavoRosterItem storedSocialItem(String jid, SocialNetworkType type, String contactId,
            ObjectContext context) throws Exception {
        // addSocialEntry is private; it takes the item, a string passed here as "1", and the
        // context to store into.
        Method addSocialEntry = RosterStorage.class.getDeclaredMethod("addSocialEntry", ElvavoRosterItem.class, String.class, ObjectContext.class);
        addSocialEntry.setAccessible(true);
        ElvavoRosterItem item = new ElvavoRosterItem();
        item.jid = jid;
        item.socialNetwork = type;
        // Every item built here carries the same own social id, me-1.
        item.socialId = "me-1";
        item.userType = SocialUserType.APPLICATION_USER;
        ElvavoRosterItem.SocialContact contact = new ElvavoRosterItem.SocialContact();
        contact.contactId = contactId;
        // Each item gets exactly one social contact, so each stored item adds one social contact
        // row.
        item.contacts.add(contact);
        addSocialEntry.invoke(new RosterStorage(false), item, "1", context);
        return item;
    }

    /**
     * The service's contact observer syncs a change at once, then backs off: a contact edited again
     * within the interval is synced when the interval ends.
     */
    @Test
    public void aContactEditedAgainSoonAfterASyncIsSyncedWhenTheIntervalEnds() throws Exception {
        final AtomicInteger syncs = new AtomicInteger();
        // The previous manager returned here is put back in finally, even when an assert fails.
        ConnectionManager previous = SettingsTest.swapConnection(null); // so the SDK's own connection is not disposed
        ConnectionManager connection = new ElvavoConnectMassMarketImpl(new ConnectionConfiguration(app)) {
            // Only counts sync requests; nothing reaches the network.
            @Override public void syncAddressBook(boolean async, boolean forceSync) { syncs.incrementAndGet(); }
        };
        try {
            ElvavoService service = new ElvavoService();
            // The private connection field is set by reflection so the observer's syncs go to the
            // counting manager.
            Field field = ElvavoService.class.getDeclaredField("connection");
            field.setAccessible(true);
            field.set(service, connection);
            // The observer class is private, so its constructor is found by name and called with
            // the service and a main-looper handler.
            Constructor<?> create = Class.forName("com.elvavo.service.ElvavoService$ContactChangeObserver")
                    .getDeclaredConstructor(ElvavoService.class, Handler.class);
            create.setAccessible(true);
            ContentObserver observer = (ContentObserver) create.newInstance(service, new Handler(Looper.getMainLooper()));

            // Timeline on the main looper's clock: after two idle minutes the first change syncs
            // at once (1), a change ten seconds later falls inside the interval and is held (still
            // 1), and two more minutes let the held sync run (2).
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
            observer.onChange(false);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
            observer.onChange(false);
            assertEquals(1, syncs.get());
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
            assertEquals(2, syncs.get());
        } finally {
            connection.dispose();
            SettingsTest.swapConnection(previous);
        }
    }
}
