package com.elvavo.connect.object;

import com.elvavo.chat.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;

import java.util.Date;

/**
 * Callbacks for chat room and participant changes. Every method names the room by roomId. Removal
 * and role callbacks name the participant by jid only.
 */
public interface ChatEventListener {
	void onParticipantRemoved(String roomId, String jid);

	void onRoomRemoved(String roomId);

	void onRoomAdded(String roomId, ElvavoChatType chatType);

	void onParticipantAdded(String roomId, ElvavoChatType chatType, DBChatParticipant participant);

	void onRoomUpdatedAt(String roomId, ElvavoChatType chatType, Date updatedAt);

	void onParticipantChanged(String roomId, DBChatParticipant participant);

	void onRoomAttributeChanged(String roomId, String attribute, String value);

	void onRoomLeft(String roomId);

	void onRoomStateChanged(String roomId, ElvavoChatType chatType);

	void onParticipantStateChanged(String roomId, ElvavoChatType chatType, DBChatParticipant participant);

	void onParticipantRoleChanged(String roomId, String jid);
}
