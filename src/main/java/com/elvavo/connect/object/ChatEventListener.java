/*
 * Callbacks a listener receives when chat rooms or their participants change: rooms added,
 * removed, retimed, renamed, updated, restated, deleted or given properties, and participants
 * added, removed or updated. Only some callbacks also carry the ElvavoChatType, so an
 * implementation cannot count on having it for every event.
 */
package com.elvavo.connect.object;

import com.elvavo.chat.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;

import java.util.Date;

/**
 * Callbacks for chat room and participant changes. Every method names the room by roomId.
 */
public interface ChatEventListener {
	void onChatRoomAdded(String roomId, ElvavoChatType chatType);

	void onChatRoomRemoved(String roomId, ElvavoChatType chatType);

	void onChatRoomTimeUpdated(String roomId, ElvavoChatType chatType, Date updatedAt);

	void onRoomNameChanged(String roomId, String name);

	void onRoomUpdated(String roomId);

	void onRoomStateChanged(String roomId, String state);

	void onParticipantAdded(String roomId, ElvavoChatType chatType, DBChatParticipant participant);

	void onParticipantRemoved(String roomId, ElvavoChatType chatType, DBChatParticipant participant);

	void onParticipantUpdated(String roomId, DBChatParticipant participant);

	void onRoomDeleted(String roomId);

	void onRoomPropertyChanged(String roomId, String key, String value);
}
