/*
 * Relays room and participant events from the chat layer to registered ChatEventListener objects,
 * for rooms of type CUSTOM and for property changes on any room. The constructor registers the
 * instance with ElvavoChatRoom, so the first getInstance call is what connects it to the event
 * source. Each handler first copies the matching listeners under the shared lock on the calling
 * thread. It then posts one Runnable to the main thread that calls every listener in that copy.
 * Several callbacks are accepted and ignored.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.event.ChatEvent;
import com.m800.sdk.chat.event.ChatEventListener;
import com.m800.sdk.chat.event.ParticipantInfo;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.utils.ServiceExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomChatEventDispatcher implements ChatEvent, com.elvavo.connect.object.ChatEventListener {
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static CustomChatEventDispatcher instance;

    /**
     * Listeners keyed by room id; read only while holding lock, together with globalListeners.
     */
    private Map<String, Set<ChatEventListener>> listenersByChatId = new HashMap<>();
    /**
     * Listeners that receive events for every room, added after the room-specific ones in each
     * snapshot.
     */
    private Set<ChatEventListener> globalListeners = new HashSet<>();
    private final Object lock = new Object();

    public static ChatEvent getInstance() {
        if (instance == null) {
            instance = new CustomChatEventDispatcher();
        }

        return instance;
    }

    private CustomChatEventDispatcher() {
        // Registration happens once, when the singleton is constructed; later events arrive
        // through the callbacks below.
        ElvavoChatRoom.addRoomListener(null, this);
    }

    @Override
    public void onChatRoomAdded(final String roomId, final ElvavoChatType type) {
        if (type == ElvavoChatType.CUSTOM) {
            // The copy is taken before posting, so listeners registered or removed after this
            // point do not change this delivery, and the main thread never iterates the
            // lock-guarded sets.
            final List<ChatEventListener> listeners = getListenersFor(roomId);

            // Listeners are called on the main thread, not on the thread that reported the event.
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (ChatEventListener listener : listeners) {
                        listener.onRoomCreated(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomRemoved(final String roomId, final ElvavoChatType type) {
        if (type == ElvavoChatType.CUSTOM) {
            final List<ChatEventListener> listeners = getListenersFor(roomId);

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (ChatEventListener listener : listeners) {
                        listener.onRoomDeleted(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomTimeUpdated(final String roomId, final ElvavoChatType type, final Date date) {
        if (type == ElvavoChatType.CUSTOM) {
            final List<ChatEventListener> listeners = getListenersFor(roomId);

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (ChatEventListener listener : listeners) {
                        listener.onRoomTimeUpdated(roomId, date);
                    }
                }
            });
        }
    }

    /**
     * Name changes, room updates, state changes, participant updates and deletions are not
     * forwarded by this dispatcher.
     */
    @Override
    public void onRoomNameChanged(String chatId, String name) {
    }

    @Override
    public void onRoomUpdated(String chatId) {
    }

    @Override
    public void onParticipantRemoved(final String chatId, final ElvavoChatType type, final DBChatParticipant dbParticipant) {
        if (type == ElvavoChatType.CUSTOM) {
            final List<ChatEventListener> listeners = getListenersFor(chatId);
            // The participant's property map is fetched here, on the reporting thread, and wrapped
            // together with the database row before the Runnable is posted.
            final ParticipantInfo participant = new CustomChatRoom(dbParticipant, ElvavoChatMember.getParticipantProperties(dbParticipant.getId()));

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (ChatEventListener listener : listeners) {
                        // The third argument is read from the database row inside the Runnable, on
                        // the main thread.
                        listener.onParticipantRemoved(chatId, participant, dbParticipant.getAttribute1());
                    }
                }
            });
        }
    }

    @Override
    public void onRoomStateChanged(String chatId, String state) {
    }

    @Override
    public void onParticipantAdded(final String chatId, final ElvavoChatType type, final DBChatParticipant dbParticipant) {
        if (type == ElvavoChatType.CUSTOM) {
            final List<ChatEventListener> listeners = getListenersFor(chatId);
            final ParticipantInfo participant = new CustomChatRoom(dbParticipant, ElvavoChatMember.getParticipantProperties(dbParticipant.getId()));

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (ChatEventListener listener : listeners) {
                        listener.onParticipantAdded(chatId, participant);
                    }
                }
            });
        }
    }

    @Override
    public void onParticipantUpdated(String chatId, DBChatParticipant dbChatParticipant) {
    }

    @Override
    public void onRoomPropertyChanged(final String roomId, final String key, final String value) {
        // Unlike the other forwarding handlers there is no type check, so a property change on a
        // room of any type reaches the listeners registered for that id and all global listeners.
        final List<ChatEventListener> listeners = getListenersFor(roomId);

        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (ChatEventListener listener : listeners) {
                    listener.onRoomUpdated(roomId, key, value);
                }
            }
        });
    }

    @Override
    public void onRoomDeleted(String chatId) {
    }

    /**
     * Returns a new list with room-specific listeners first, then global ones. Because it is a
     * list, a listener registered both for room r1 and globally appears twice, for example [L, L],
     * and is called twice.
     */
    private List<ChatEventListener> getListenersFor(String roomId) {
        List<ChatEventListener> result = new ArrayList<>();

        synchronized (lock) {
            Set<ChatEventListener> listeners = listenersByChatId.get(roomId);
            if (listeners != null) {
                result.addAll(listeners);
            }

            result.addAll(globalListeners);
        }

        return result;
    }

}
