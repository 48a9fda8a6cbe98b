/*
 * Turns saved chat room, participant and room attribute records into ChatEventListener callbacks.
 * A single instance registers with ObjectContext for the three tables when the class is
 * initialised. Listeners are kept per room id, with the key "0" holding listeners for every room.
 * The changed field names of each record decide which callbacks fire.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.elvavo.chat.ElvavoChatRoom.Property;
import com.elvavo.connect.object.ChatEventListener;
import com.elvavo.database.DBAttribute;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.DatabaseRecord;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ObjectContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class RoomChangeDispatcher implements ObjectContext.ObjectListener {

	private static RoomChangeDispatcher sInstance = new RoomChangeDispatcher();

	static {
		//Listen on DB info changes
		ObjectContext.addListener(ElvavoTable.ChatRoom, sInstance);
		ObjectContext.addListener(ElvavoTable.ChatParticipant, sInstance);
		ObjectContext.addListener(ElvavoTable.Attribute, sInstance);
	}

	public static RoomChangeDispatcher getInstance() {
		return sInstance;
	}

	private RoomChangeDispatcher() {}

	/**
	 * A ConcurrentHashMap cannot hold a null key, which is why global listeners sit under "0".
	 */
	protected final Map<String, Set<ChatEventListener>> listeners = new ConcurrentHashMap<String, Set<ChatEventListener>>();

	/**
	 * Returns a new merged set, which is empty when nobody listens. Null comes back only for a
	 * null room id, and callers treat null as nothing to do.
	 */
	Set<ChatEventListener> getListeners(String roomId){
		if (roomId == null) {
			return null;
		}

		Set<ChatEventListener> ret = new HashSet<ChatEventListener>();
		Set<ChatEventListener> roomListeners = listeners.get(roomId);
		if (roomListeners!=null){
			ret.addAll(roomListeners);
		}
		Set<ChatEventListener> globalListeners = listeners.get("0");
		if (globalListeners!=null){
			ret.addAll(globalListeners);
		}
		return ret;
	}

	@Override
	public void onObjectChanged(DatabaseRecord updatedRecord) {
		// Skips all work, including the participant lookup below, when nobody has registered.
		if (listeners.isEmpty()) {
			return;
		}

		if (updatedRecord instanceof DBChatRoom) {
			DBChatRoom room = (DBChatRoom) updatedRecord;
			String roomId = room.getRecordId();
			ElvavoChatType roomType = room.getChatType();

			Set<ChatEventListener> set = getListeners(roomId);

			if (set == null) {
				return;
			}
			
			// A room counts as newly added only when roomId changed along with at least one other
			// field. Otherwise name and time changes are reported, and both may fire for one
			// record.
			if ((room.getChangedCount() > 1) && (room.hasChangedValue("roomId"))) {
				for (ChatEventListener listener : set) {
					listener.onChatRoomAdded(roomId, roomType);
				}
			} else {
				if (room.hasChangedValue("roomName")) {
					for (ChatEventListener listener : set) {
						listener.onRoomNameChanged(roomId, room.getRoomName());
					}
				}
				if (room.hasChangedValue("lastUpdate")) {
					for (ChatEventListener listener : set) {
						listener.onChatRoomTimeUpdated(roomId, roomType, room.getEndDate());
					}
				}
			}
		} else if (updatedRecord instanceof DBChatParticipant) {
			//Room member changed
			DBChatParticipant member = (DBChatParticipant) updatedRecord;
			
			if ((member.hasChangedValue("status") || member.hasChangedValue("role")) && member.getRole() != ElvavoChatMember.Role.Creator.ordinal()) {
				String roomId = member.getRoomId();
				ElvavoChatType roomType = member.getIdentityType();
				String currentUserJid = ElvavoDatabase.UserSettings.currentUser.getValue();

				Set<ChatEventListener> set = getListeners(roomId);
				if (set == null) {
					return;
				}

				// The current user's own participant row is read once per change, so every
				// listener sees the same answer.
				DBChatParticipant currentUserMember = DatabaseObjectFactory.ChatParticipantDao.findNonCreatorParticipant(currentUserJid, member.getRoomId());
				boolean currentUserMemberWasActive = currentUserMember != null && currentUserMember.isActive();

				for (ChatEventListener listener : set) {
					if (member.hasChangedValue("status")) {
						if (member.isActive()) {
							listener.onParticipantAdded(roomId, roomType, member);
						} else {
							// The member's JID is compared with the current user's JID; a match
							// is reported as onRoomDeleted instead of onParticipantRemoved.
							String memberJid = member.getJid();
							if (memberJid.equals(currentUserJid)) {
								//I am removed
								listener.onRoomDeleted(roomId);
							} else if (currentUserMemberWasActive) {
								// A removal of someone else is reported only while the current
								// user's participant row is active.
								listener.onParticipantRemoved(roomId, roomType, member);
							}
						}
					}

					// A change to both status and role gives each listener two callbacks.
					if (member.hasChangedValue("role")) {
						listener.onParticipantUpdated(member.getRoomId(), member);
					}
				}
			}
		} else if (updatedRecord instanceof DBAttribute) {
			//Check if room property changed
			DBAttribute attr = (DBAttribute) updatedRecord;
			
			// Only room_property and custom_room_property attributes whose value changed pass. The
			// room id is read from extra1 and the key from the attribute name.
			if (!("room_property".equals(attr.getType()) || "custom_room_property".equals(attr.getType())) || !attr.hasChangedValue("value")) {
				return;
			}
			
			String roomId = attr.getExtra1();
			String key = attr.getName();
			String value = attr.getValue();
			String attributeType = attr.getType();
			
			Set<ChatEventListener> set = getListeners(roomId);
			if (set == null) {
				return;
			}

			// groupImageToken and theme are announced for both attribute types. Any other key,
			// known or not, reaches listeners only for custom_room_property, so a room_property
			// change to another key is silent.
			Property property = Property.fromPropertyName(key);
			if (property != null) {
				switch (property) {
				case groupImageToken:
					for (ChatEventListener listener : set) {
						listener.onRoomUpdated(roomId);
					}
					break;
				case theme:
					for (ChatEventListener listener : set) {
						listener.onRoomStateChanged(roomId, value);
					}
					break;
				default:
					if (TextUtils.equals(attributeType, "custom_room_property")) {
						for (ChatEventListener listener : set) {
							listener.onRoomPropertyChanged(roomId, key, value);
						}
					}
					break;
				}
			} else {
				//Notify listeners of custom properties without a known property name
				if (TextUtils.equals(attributeType, "custom_room_property")) {
					for (ChatEventListener listener : set) {
						listener.onRoomPropertyChanged(roomId, key, value);
					}
				}
			}
		}
	}
}
