/*
 * Checks chat rooms and their messages against the SDK database under Robolectric, with setUp
 * fixing the current user and carrier before each test. The tests cover room ids and lookup, a
 * send with no connection, listener delivery in ObjectContext when one listener throws, the
 * rebuild of a database whose version is too old, and saving a draft cleared and set again between
 * two saves.
 */
package com.elvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.database.AppDatabase;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ServiceExecutor;
import com.m800.sdk.IM800Message;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Chat rooms and their messages in the SDK's database: a 1:1 room is opened with a member, a text
 * sent while offline is stored as failed (the resend queue picks it up), and deleting the room
 * removes it with its messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatRoomDatabaseTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceExecutor.init(app);
        AppDatabase.initialize(app);
        ElvavoDatabase.UserSettings.currentUser.setString("me@carrier.example");
        ElvavoDatabase.UserSettings.carrier.setString("carrier.example");
    }

    @Test
    public void textSentOfflineIsStoredAsFailedAndRoomDeletes() {
        ElvavoChatRoom room = ElvavoChatRoom.fromMember(new ElvavoChatMember("bob@carrier.example"));
        String roomId = room.getRoomId();
        // A room id is the member's address followed by the chat type in parentheses; fromMember
        // registers the room, so findById returns the same instance.
        assertEquals("bob@carrier.example(NATIVE)", roomId);
        assertSame(room, ElvavoChatRoom.findById(roomId));
        assertEquals(ElvavoChatType.NATIVE, room.getChatType());

        // No connection exists in this test, so the send returns NOT_CONNECTED_SERVER, yet the
        // message is still written.
        assertEquals(ElvavoError.NOT_CONNECTED_SERVER, room.sendText("hello bob"));

        List<ChatMessageRecord> messages = new ObjectContext().queryWhere(ElvavoTable.ChatMessage, "roomId=?", new String[]{roomId});
        assertEquals(1, messages.size());
        ChatMessageRecord message = messages.get(0);
        assertEquals("hello bob", message.getContent());
        assertEquals(IM800Message.MessageDirection.OUTGOING, message.getDirection());
        assertEquals(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED, message.getStatus());

        // deleteRoom returns 1 here, and the room's messages go with it.
        assertEquals(1, ElvavoChatRoom.deleteRoom(roomId, ElvavoChatType.NATIVE));
        assertNull(ElvavoChatRoom.findById(roomId));
        assertEquals(0, new ObjectContext().queryWhere(ElvavoTable.ChatMessage, "roomId=?", new String[]{roomId}).size());
    }

    @Test
    public void aListenerThatFailsDoesNotHoldBackTheChangesQueuedBehindIt() throws Exception {
        final String alice = "alice@carrier.example(NATIVE)";
        final String carol = "carol@carrier.example(NATIVE)";
        final CountDownLatch failing = new CountDownLatch(1);
        final CountDownLatch fail = new CountDownLatch(1);
        final CountDownLatch carolHeard = new CountDownLatch(1);
        // The listener blocks on the first room's change until the test releases it, then throws;
        // the second room's change is queued behind it and must still arrive.
        ObjectContext.ObjectListener listener = record -> {
            String roomId = ((DBChatRoom) record).getRecordId();
            // The count check makes only the first notice for the first room block and throw;
            // later ones pass through.
            if (alice.equals(roomId) && failing.getCount() > 0) {
                failing.countDown();
                try {
                    fail.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // fails below all the same
                }
                throw new IllegalStateException("a listener's fault");
            }
            if (carol.equals(roomId)) {
                carolHeard.countDown();
            }
        };
        ObjectContext.addListener(ElvavoTable.ChatRoom, listener);
        try {
            ElvavoChatRoom.fromMember(new ElvavoChatMember("alice@carrier.example"));
            // Waiting here makes sure the listener is busy before the second room is created.
            assertTrue(failing.await(5, TimeUnit.SECONDS));
            // carol's room is queued while the listener is still busy with alice's, then it fails
            ElvavoChatRoom.fromMember(new ElvavoChatMember("carol@carrier.example"));
            fail.countDown();
            assertTrue("carol's room was never told", carolHeard.await(5, TimeUnit.SECONDS));
        } finally {
            // Removed in finally so the throwing listener cannot reach later tests.
            ObjectContext.removeListener(listener);
        }
    }

    @Test
    public void aDatabaseFromBeforeVersion100IsRebuiltEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        // reset reopens the database; a room is created first so the old file holds data.
        AppDatabase.reset(app);
        ElvavoChatRoom.fromMember(new ElvavoChatMember("dave@carrier.example"));
        SQLiteDatabase old = AppDatabase.getDatabase();
        old.execSQL("CREATE TABLE legacy (x INTEGER)");
        // With version 99 and an extra table, the next reset must give version 134, no rooms and
        // no extra table.
        old.setVersion(99);
        AppDatabase.reset(app);

        SQLiteDatabase rebuilt = AppDatabase.getDatabase();
        assertEquals(134, rebuilt.getVersion());
        assertEquals(0, DatabaseUtils.queryNumEntries(rebuilt, "ChatRoom"));
        assertEquals(0, DatabaseUtils.queryNumEntries(rebuilt, "sqlite_master", "name='legacy'"));
    }

    @Test
    public void aDraftClearedAndTypedAgainIsSaved() {
        String[] erin = {ElvavoChatRoom.fromMember(new ElvavoChatMember("erin@carrier.example")).getRoomId()};
        ObjectContext context = new ObjectContext();
        DBChatRoom room = (DBChatRoom) context.queryWhere(ElvavoTable.ChatRoom, "roomId=?", erin).get(0);
        room.setMessageDraft("see you at six");
        context.saveAll();
        // Clearing and retyping the same text between saves must still leave that text stored.
        room.setMessageDraft(null);
        room.setMessageDraft("see you at six");
        context.saveAll();

        DBChatRoom stored = (DBChatRoom) new ObjectContext().queryWhere(ElvavoTable.ChatRoom, "roomId=?", erin).get(0);
        assertEquals("see you at six", stored.getMessageDraft());
    }
}
