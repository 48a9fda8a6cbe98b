/*
 * Tracks the single system-team room, whose id is built from a domain when the instance is
 * created. The instance registers with ElvavoChatRoom for that id and forwards room-added and
 * time-updated events to RoomStateListeners on the main thread. Listeners sit in a concurrent
 * queue, so they can be added or removed from any thread while the main thread iterates.
 * getChatRoom reads the database on each call.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.roommanager.RoomManager;
import com.m800.sdk.chat.roommanager.RoomStateListener;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.connect.object.ChatEventListener;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ObjectContext;
import com.elvavo.utils.ServiceExecutor;

import java.util.Date;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * {@link RoomManager} implementation
 */
public class SystemTeamChatManager implements RoomManager, ChatEventListener {

    private static RoomManager instance;
    private String teamId;
    /**
     * The queue keeps duplicates. A listener added twice is called twice per event, and one
     * removeListener call drops only one occurrence.
     */
    private Queue<RoomStateListener> listeners = new ConcurrentLinkedQueue<>();

    public static RoomManager getInstance(String domain) {
        if (instance == null) {
            instance = new SystemTeamChatManager(domain);
        }
        return instance;
    }

    private SystemTeamChatManager(String domain) {
        this.teamId = ElvavoChatMember.formatJid("team@" + domain, ElvavoChatType.SYSTEM_TEAM);

        ElvavoChatRoom.addRoomListener(teamId, this);
    }


    @Override
    public void addListener(RoomStateListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        listeners.add(listener);
    }

    @Override
    public void removeListener(RoomStateListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        listeners.remove(listener);
    }

    @Override
    public IM800ChatRoom getChatRoom() {
        // Returns null when no row exists for teamId or the stored type is not SYSTEM_TEAM.
        // Otherwise a new ChatRoomImpl wraps the row.
        DBChatRoom dbChatRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(teamId, false, new ObjectContext());
        //Only load room of system team type
        if (dbChatRoom != null
                && dbChatRoom.getChatType() == ElvavoChatType.SYSTEM_TEAM) {

            return new ChatRoomImpl(dbChatRoom);
        }

        return null;
    }

    @Override
    public void onChatRoomAdded(final String roomId, ElvavoChatType type) {
        // No chat-type check is made here; every added event this instance receives is forwarded
        // with its own roomId. Iteration over the queue is weakly consistent, so a listener added
        // during the loop may or may not be called.
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                Iterator<RoomStateListener> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    RoomStateListener listener = iterator.next();
                    listener.onRoomJoined(roomId);
                }
            }
        });
    }

    @Override
    public void onChatRoomTimeUpdated(final String roomId, ElvavoChatType type, final Date time) {
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                Iterator<RoomStateListener> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    RoomStateListener listener = iterator.next();
                    listener.onRoomTimeUpdated(roomId, time);
                }
            }
        });
    }

    /**
     * Removal and the other callbacks below are not forwarded. RoomStateListeners only hear about
     * joins and time updates.
     */
    @Override
    public void onChatRoomRemoved(String roomChatId, ElvavoChatType type) { }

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

    @Override
    public String getRoomId() {
        // This is the formatted team id built in the constructor, the same id getChatRoom looks
        // up.
        return teamId;
    }
}
