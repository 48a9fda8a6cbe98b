/*
 * Room registry for SMS chats that reads rooms and participants from the local database and wraps
 * them in SDK objects. The constructor registers the singleton as a room-event listener, and add,
 * remove and time-update events for SMS rooms are passed to registered RoomEventListener objects.
 * Listener collections are changed and copied only under the shared lock. Each event is delivered
 * on the main thread from a copy taken when it arrives.
 */
package com.m800.sdk.chat.impl;

import android.text.TextUtils;

import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.roomregistry.RoomEventListener;
import com.m800.sdk.chat.roomregistry.RoomMember;
import com.m800.sdk.chat.roomregistry.RoomRegistry;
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
import java.util.regex.Pattern;

public class SmsChatManager implements RoomRegistry, ChatEventListener {
    private final static Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^\\+?[0-9]+$");

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static SmsChatManager instance;

    /**
     * Per-room listener sets, guarded by lock; removeListener clears listeners from them but
     * leaves empty sets in the map.
     */
    private Map<String, Set<RoomEventListener>> listenersByChatId = new HashMap<>();
    private Set<RoomEventListener> globalListeners = new HashSet<>();
    private final Object lock = new Object();

    public static SmsChatManager getInstance() {
        if (instance == null) {
            instance = new SmsChatManager();
        }

        return instance;
    }

    private SmsChatManager() {
        // Registering here means creating the singleton is what starts event delivery.
        ElvavoChatRoom.addRoomListener(null, this);
    }

    @Override
    public void addListener(RoomEventListener roomEventListener) {
        // Null is rejected before taking the lock, so neither collection ever holds null.
        if (roomEventListener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // A set, so adding the same listener twice still leads to one global entry.
            globalListeners.add(roomEventListener);
        }
    }

    @Override
    public void removeListener(RoomEventListener roomEventListener) {
        if (roomEventListener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // The listener is removed from every per-room set as well as the global set, so it
            // stops receiving events for all rooms.
            for (Set<RoomEventListener> value : listenersByChatId.values()) {
                value.remove(roomEventListener);
            }

            globalListeners.remove(roomEventListener);
        }
    }

    @Override
    public IM800ChatRoom getRoom(String roomId) {
        ChatRoomImpl chatRoom = null;
        // A null or empty id returns null without a database lookup, and so does a room of any
        // type other than SMS.
        if (!TextUtils.isEmpty(roomId)) {
            // Each lookup uses a new ObjectContext.
            DBChatRoom dbChatRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, new ObjectContext());
            if (dbChatRoom != null && dbChatRoom.getChatType() == ElvavoChatType.SMS) {
                chatRoom = new ChatRoomImpl(dbChatRoom);
            }
        }

        return chatRoom;
    }

    @Override
    public List<IM800ChatRoom> getAllRooms() {
        List<IM800ChatRoom> result = new ArrayList<>();

        // Builds a new list on every call, with one fresh wrapper per stored SMS room.
        List<DBChatRoom> listChatRooms = ChatHelper.listChatRooms(ElvavoChatType.SMS);
        for (DBChatRoom dbChatRoom : listChatRooms) {
            result.add(new ChatRoomImpl(dbChatRoom));
        }

        return result;
    }

    @Override
    public List<RoomMember> getParticipants(String roomId) {
        List<RoomMember> result = new ArrayList<>();

        List<DBChatParticipant> participants = DatabaseObjectFactory.ChatParticipantDao.listParticipants(roomId, new ObjectContext());
        for (DBChatParticipant dbParticipant : participants) {
            // Participants whose jid contains "@sms" anywhere are left out; the rest are wrapped
            // as SmsContact.
            if (!dbParticipant.getJid().contains("@sms")) {
                result.add(new SmsContact(dbParticipant));
            }
        }

        return result;
    }

    @Override
    public void onRoomNameChanged(String chatId, String name) {
    }

    @Override
    public void onRoomUpdated(String chatId) {
    }

    @Override
    public void onChatRoomAdded(final String chatId, final ElvavoChatType type) {
        if (type == ElvavoChatType.SMS) {
            // The copy is taken before posting, so later listener changes do not affect this
            // delivery.
            final List<RoomEventListener> listeners = getListenersFor(chatId);

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (RoomEventListener listener : listeners) {
                        listener.onRoomJoined(chatId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomRemoved(final String chatId, final ElvavoChatType type) {
        if (type == ElvavoChatType.SMS) {
            final List<RoomEventListener> listeners = getListenersFor(chatId);

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (RoomEventListener listener : listeners) {
                        listener.onRoomLeft(chatId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomTimeUpdated(final String chatId, ElvavoChatType type, final Date date) {
        if (type == ElvavoChatType.SMS) {
            final List<RoomEventListener> listeners = getListenersFor(chatId);

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (RoomEventListener listener : listeners) {
                        listener.onRoomTimeUpdated(chatId, date);
                    }
                }
            });
        }
    }

    /**
     * Participant, state, property and deletion events are accepted and ignored.
     */
    @Override
    public void onParticipantRemoved(String chatId, ElvavoChatType elvavoChatType, DBChatParticipant dbParticipant) {
    }

    @Override
    public void onRoomStateChanged(String chatId, String state) {
    }

    @Override
    public void onParticipantAdded(String chatId, ElvavoChatType elvavoChatType, DBChatParticipant dbParticipant) {
    }

    @Override
    public void onParticipantUpdated(String chatId, DBChatParticipant dbChatParticipant) {
    }

    @Override
    public void onRoomPropertyChanged(String chatId, String key, String value) {
    }

    @Override
    public void onRoomDeleted(String chatId) {
    }

    /**
     * Returns room-specific listeners first, then global ones, in a new list; a listener
     * registered both for the room and globally is called twice.
     */
    private List<RoomEventListener> getListenersFor(String roomId) {
        List<RoomEventListener> result = new ArrayList<>();

        synchronized (lock) {
            Set<RoomEventListener> listeners = listenersByChatId.get(roomId);
            if (listeners != null) {
                result.addAll(listeners);
            }

            result.addAll(globalListeners);
        }

        return result;
    }
}
