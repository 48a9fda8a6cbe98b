/*
 * Exposes locally stored native chat rooms to GroupRoomListener clients and relays room events to
 * them. The single instance registers itself with ElvavoChatRoom when built; after that, added,
 * removed and time-updated events for NATIVE rooms are copied to a listener list under the lock
 * and delivered on the main thread. Listeners live in a global set and in per-room sets, and both
 * are guarded by the same lock. getRoom, getAllRooms and getParticipants read the database on the
 * calling thread. loadRoom resolves the room on a ServiceExecutor worker and posts its callback to
 * the main thread.
 */
package com.m800.sdk.chat.impl;

import android.text.TextUtils;

import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.group.GroupMember;
import com.m800.sdk.chat.group.GroupRoom;
import com.m800.sdk.chat.group.GroupRoomListener;
import com.m800.sdk.chat.group.GroupRoomRegistry;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.connect.object.ChatEventListener;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ObjectContext;
import com.elvavo.utils.ServiceExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link GroupRoomRegistry} implementation
 */
public class ChatRoomManager implements GroupRoomRegistry, ChatEventListener {

    private static final String TAG = ChatRoomManager.class.getSimpleName();
    private static ChatRoomManager instance;

    /**
     * Per-room listener sets keyed by room id. removeListener clears a listener from every set,
     * and getListenersFor merges the set for one room with globalListeners.
     */
    private Map<String, Set<GroupRoomListener>> listenersByRoom = new HashMap<>();
    private Set<GroupRoomListener> globalListeners = new HashSet<>();

    private final Object lock = new Object();

    /**
     * Only the first call constructs the instance, and construction registers it with
     * ElvavoChatRoom.
     */
    public static GroupRoomRegistry getInstance() {
        if (instance == null) {
            instance = new ChatRoomManager();
        }
        return instance;
    }

    private ChatRoomManager() {
        ElvavoChatRoom.addRoomListener(null, this);
    }

    @Override
    public void addListener(final GroupRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        // The lock is shared with getListenersFor, which runs on whichever thread delivers room
        // events, so both collections are only touched while holding it.
        synchronized (lock) {
            globalListeners.add(listener);
        }
    }

    @Override
    public void removeListener(GroupRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        synchronized (lock) {
            // A listener is dropped from every room's set as well as the global set. Removing a
            // listener that was never added changes nothing.
            for (Set<GroupRoomListener> listeners : listenersByRoom.values()) {
                listeners.remove(listener);
            }

            globalListeners.remove(listener);
        }
    }

    @Override
    public void loadRoom(final String memberJid, final GroupRoomCallback callback) {
        // Null or empty input never reaches the worker. The caller gets INVALID_PARAMETER with a
        // null room id on the main thread, or nothing if callback is null.
        if (TextUtils.isEmpty(memberJid)) {
            final M800ChatRoomError error = M800ChatRoomError.INVALID_PARAMETER;
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(null, error, error.getDescription());
                    }
                });
            }
        } else {
            // On this branch onFailure is never called. The room id from ElvavoChatRoom.fromMember
            // is posted to onSuccess together with the original memberJid.
            ServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    final ElvavoChatMember memberToChat = new ElvavoChatMember(memberJid);
                    final ElvavoChatRoom room = ElvavoChatRoom.fromMember(memberToChat);
                    final String roomId = room.getRoomId();
                    if (callback != null) {
                        ServiceExecutor.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(roomId, memberJid);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public GroupRoom getRoom(String roomId) {
        // Stays null for an empty id, a missing row, or a room whose chat type is not NATIVE.
        GroupRoom room = null;
        if (!TextUtils.isEmpty(roomId)) {
            DBChatRoom dbChatRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, new ObjectContext());
            //Only load native chat rooms
            if (dbChatRoom != null
                    && dbChatRoom.getChatType() == ElvavoChatType.NATIVE) {
                room = new ArchivableChatRoom(dbChatRoom);
            }
        }
        return room;
    }

    @Override
    public List<GroupRoom> getAllRooms() {
        List<GroupRoom> chatRooms = new ArrayList<>();

        // Only NATIVE rooms are listed, and each is wrapped in a new ArchivableChatRoom. If there
        // are none, the result is an empty list.
        for (DBChatRoom room : ChatHelper.listChatRooms(ElvavoChatType.NATIVE)) {
            ArchivableChatRoom chatRoom = new ArchivableChatRoom(room);

            chatRooms.add(chatRoom);
        }

        return chatRooms;
    }

    @Override
    public List<GroupMember> getParticipants(String roomId) {
        List<GroupMember> participants = new ArrayList<>();

        // Unlike getRoom, roomId is not checked for emptiness and goes straight to the DAO. Each
        // participant row becomes a ChatRoomSummary.
        final List<DBChatParticipant> dbChatParticipants = DatabaseObjectFactory.ChatParticipantDao.listParticipants(roomId, new ObjectContext());
        for (DBChatParticipant p: dbChatParticipants) {
            participants.add(new ChatRoomSummary(p));
        }

        return participants;
    }

    @Override
    public void onChatRoomAdded(final String roomId, ElvavoChatType type) {
        // Events for other chat types are ignored here.
        if (type == ElvavoChatType.NATIVE) {
            // The listener list is copied before posting, so listeners added or removed after the
            // event do not change this delivery. The main-thread loop also never touches the
            // shared sets.
            final List<GroupRoomListener> listeners = getListenersFor(roomId);
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (GroupRoomListener listener : listeners) {
                        listener.onRoomJoined(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomRemoved(final String roomId, ElvavoChatType type) {
        if (type == ElvavoChatType.NATIVE) {
            // Same delivery path as onChatRoomAdded, but listeners receive onRoomLeft.
            final List<GroupRoomListener> listeners = getListenersFor(roomId);
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (GroupRoomListener listener : listeners) {
                        listener.onRoomLeft(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomTimeUpdated(final String roomId, ElvavoChatType type, final Date time) {
        if (type == ElvavoChatType.NATIVE) {
            // The event time is handed to onRoomTimeUpdated unchanged.
            final List<GroupRoomListener> listeners = getListenersFor(roomId);
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (GroupRoomListener listener : listeners) {
                        listener.onRoomTimeUpdated(roomId, time);
                    }
                }
            });
        }
    }

    private List<GroupRoomListener> getListenersFor(String roomId) {
        // Room listeners come first, then global ones. A listener registered both globally and for
        // room "r1" appears twice, e.g. [L, L], so it is notified twice for an event on "r1".
        List<GroupRoomListener> listeners = new ArrayList<>();
        synchronized (lock) {
            Set<GroupRoomListener> roomListeners = listenersByRoom.get(roomId);
            if (roomListeners != null) {
                listeners.addAll(roomListeners);
            }

            listeners.addAll(globalListeners);
        }
        return listeners;
    }

    /**
     * The remaining ChatEventListener callbacks are empty, so these events are not relayed to
     * GroupRoomListeners.
     */
    @Override
    public void onRoomNameChanged(String roomId, String name) { }

    @Override
    public void onRoomUpdated(String roomId) { }

    @Override
    public void onRoomStateChanged(String roomId, String state) { }

    @Override
    public void onParticipantAdded(String roomId, ElvavoChatType chatType, DBChatParticipant chatParticipant) { }

    @Override
    public void onParticipantRemoved(String roomId, ElvavoChatType chatType, DBChatParticipant chatParticipant) { }

    @Override
    public void onParticipantUpdated(String roomId, DBChatParticipant chatParticipant) { }

    @Override
    public void onRoomDeleted(String roomId) { }

    @Override
    public void onRoomPropertyChanged(String roomId, String key, String value) { }
}
