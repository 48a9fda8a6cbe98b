/*
 * Exercises the room and chat-message managers of a configured SDK for a signed-up user while no
 * messaging server answers, so results come either from local history or from error callbacks.
 * Asynchronous callbacks fill AtomicReferences that waitFor polls, idling the main looper between
 * sleeps so callbacks posted to it run. The message tests first open a room through openRoom and
 * send to and read from the id it returns, each with a different friend. The video test plants a
 * listener in a private static field of ConnectionConfig by reflection and clears it in finally,
 * so it does not outlive that test.
 */
package com.m800.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elvavo.channel.ConnectionConfig;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.type.ElvavoError;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.M800MessageLocation;
import com.m800.sdk.chat.group.GroupRoomRegistry;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.common.StatusCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cn.com.jallatec.xiaoka.communicate.utils.M800ConfigHelper;

/**
 * Chat through the SDK as the chat screens use it, with no messaging server reachable: a room
 * with a friend is opened, a text sent to it stays in the room's history, and group operations
 * report their failure through their callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatTest {

    private M800SDK sdk;

    @Before
    public void signedUpUser() {
        M800SDKConfiguration config = M800SDK.newConfiguration();
        M800ConfigHelper.applyConfiguration(config, RuntimeEnvironment.getApplication());
        M800SDK.setConfiguration(config);
        sdk = M800SDK.getInstance();
        // Writes what a sign-up leaves, so the room and message calls below run as this user.
        ElvavoDatabase.UserSettings.currentUser.set("+8613812345678@jallatec.m800-api.com");
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("password");
    }

    /**
     * Polls up to 800 times with 25 ms sleeps, so at most about 20 seconds, and stops as soon as
     * result is non-null; on timeout it returns quietly and the caller's assertion reports the
     * null.
     */
    private static void waitFor(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 800 && result.get() == null; i++) {
            Thread.sleep(25);
            // Idling the main looper each round runs any callback posted to it, which would
            // otherwise never fire in a Robolectric test.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the 1:1 room with a friend, as MsgUtil.chat does. */
    private String openRoom(String friendJid) throws InterruptedException {
        // onFailure leaves the reference null, so a failed load ends as the assertNotNull below
        // after waitFor gives up.
        final AtomicReference<String> roomId = new AtomicReference<>();
        sdk.getSingleUserChatRoomManager().loadRoom(friendJid,
                new GroupRoomRegistry.GroupRoomCallback() {
                    public void onSuccess(String id, String jid) {
                        roomId.set(id);
                    }

                    public void onFailure(String id, M800ChatRoomError error, String description) {
                    }
                });
        waitFor(roomId);
        assertNotNull(roomId.get());
        return roomId.get();
    }

    @Test
    public void textToAFriendIsKeptInTheRoomHistory() throws Exception {
        String roomId = openRoom("+8613900000000@jallatec.m800-api.com");
        IM800ChatMessageManager messages = sdk.getChatMessageManager();
        messages.sendTextMessage(roomId, "hello", null);
        // The history holds the text even though no server received it.
        List<IM800ChatMessage> history = messages.getMessages(roomId, 10, false);
        IM800ChatMessage sent = null;
        // Each entry is read as a ContentChatMessage, and the last one whose text is "hello" is
        // kept.
        for (IM800ChatMessage message : history) {
            if ("hello".equals(((ContentChatMessage) message).getText())) {
                sent = message;
            }
        }
        assertNotNull(sent);
        assertEquals(IM800ChatMessage.Direction.Outgoing, sent.getDirection());
        assertEquals(IM800ChatMessage.ContentType.Text, sent.getContentType());
    }

    @Test
    public void aSentTextsBodyIsItsText() throws Exception {
        String roomId = openRoom("+8613922222222@jallatec.m800-api.com");
        IM800ChatMessageManager messages = sdk.getChatMessageManager();
        messages.sendTextMessage(roomId, "see you at eight", null);
        List<IM800ChatMessage> history = messages.getMessages(roomId, 10, false);
        // Exactly one message is required in this friend's room, and its body must equal the sent
        // text.
        assertEquals(1, history.size());
        assertEquals("see you at eight", history.get(0).getBody());
    }

    @Test
    public void sharedPlaceIsKeptWithItsCoordinates() throws Exception {
        String roomId = openRoom("+8613911111111@jallatec.m800-api.com");
        IM800ChatMessageManager messages = sdk.getChatMessageManager();
        // The place sent has latitude 22.5 and longitude 114.1.
        messages.sendLocationMessage(roomId, new M800MessageLocation(22.5, 114.1));

        IM800ChatMessage place = null;
        for (IM800ChatMessage message : messages.getMessages(roomId, 10, false)) {
            // The last message with a non-null location is taken as the place; both coordinates
            // must then match within 1e-9.
            if (message.getLocation() != null) {
                place = message;
            }
        }
        assertNotNull(place);
        assertEquals(IM800ChatMessage.ContentType.Location, place.getContentType());
        assertEquals(22.5, place.getLocation().getLatitude(), 1e-9);
        assertEquals(114.1, place.getLocation().getLongitude(), 1e-9);
    }

    @Test
    public void groupWithOneInviteeIsRefusedAndKickingOfflineFails() throws Exception {
        IM800MultiUserChatRoomManager groups = sdk.getMultiUserChatRoomManager();
        final AtomicReference<M800ChatRoomError> created = new AtomicReference<>();
        // With a single invitee createChatRoom reports MUC_TOO_FEW_MEMBERS through error(), not
        // complete().
        groups.createChatRoom("Trip", new String[]{"+8613900000000@jallatec.m800-api.com"},
                new IM800MultiUserChatRoomManager.CreateMultiUserChatRoomCallback() {
                    public void complete(String tempRoomId, String name, String[] userIds) {
                        created.set(M800ChatRoomError.NO_ERROR);
                    }

                    public void error(String name, String[] userIds, M800ChatRoomError error, String reason) {
                        created.set(error);
                    }
                });
        waitFor(created);
        assertEquals(M800ChatRoomError.MUC_TOO_FEW_MEMBERS, created.get());

        final AtomicReference<M800ChatRoomError> kicked = new AtomicReference<>();
        // The kick of a member from "room-1" has no server to reach and reports
        // NETWORK_NOT_AVAILABLE through its error callback.
        groups.kickMember("room-1", "+8613900000000@jallatec.m800-api.com",
                new IM800MultiUserChatRoomManager.KickMemberCallback() {
                    public void complete(String chatRoomId, String userId) {
                        kicked.set(M800ChatRoomError.NO_ERROR);
                    }

                    public void error(String chatRoomId, String userId, M800ChatRoomError error, String reason) {
                        kicked.set(error);
                    }
                });
        waitFor(kicked);
        assertEquals(M800ChatRoomError.NETWORK_NOT_AVAILABLE, kicked.get());
    }

    /**
     * An outgoing video's bubble hands itself over while the upload is underway (here, when the
     * SDK reports the unreachable server as the upload asks for its place), and hears how it ends.
     */
    @Test
    public void aVideoBubbleBoundDuringItsUploadHearsTheUploadsOutcome() throws Exception {
        final String roomId = openRoom("+8613933333333@jallatec.m800-api.com");
        final IM800ChatMessageManager messages = sdk.getChatMessageManager();
        final AtomicReference<Boolean> attached = new AtomicReference<>();
        final AtomicReference<Integer> failure = new AtomicReference<>();
        // Records only the error code of onFailure; the other callbacks are ignored.
        final StatusCallback bubble = new StatusCallback() {
            public void onFailure(int errorCode, String errorDescription) {
                failure.set(errorCode);
            }

            public void onFailureWithReason(int errorCode, String errorDescription, String subErrorCode) {
            }

            public void onProgress(long current, long total) {
            }

            public void onNamedProgress(String progressName, long current) {
            }
        };
        // The field is private and static, so it is opened by reflection and set with a null
        // target; its onError runs while the upload is underway.
        Field errorListener = ConnectionConfig.class.getDeclaredField("errorListener");
        errorListener.setAccessible(true);
        errorListener.set(null, new ConnectionConfig.ErrorListener() {
            public void onError(int errorCode) {
                // For each message in the room, cancelFileTransfer is called with the bubble; a
                // true return is what the test counts as the bubble being bound.
                for (IM800ChatMessage message : messages.getMessages(roomId, 10, false)) {
                    if (messages.cancelFileTransfer(message.getMessageId(), bubble)) {
                        attached.set(true);
                    }
                }
            }
        });
        try {
            // A freshly created, empty temporary .mp4 file is sent as the video.
            messages.sendVideoMessage(roomId, File.createTempFile("clip", ".mp4"), 1f, null, null, null);
            // Waits first for the bubble to be bound, then for the failure it should hear.
            waitFor(attached);
            assertEquals(Boolean.TRUE, attached.get());
            waitFor(failure);
        } finally {
            // Cleared in finally whatever the outcome, so later uploads do not run this listener.
            errorListener.set(null, null);
        }
        // The failure code the bubble heard must equal the code of NOT_CONNECTED_SERVER.
        assertEquals(Integer.valueOf(ElvavoError.NOT_CONNECTED_SERVER.code()), failure.get());
    }
}
