/*
 * Turns saved chat message, media item and SMS records into callbacks on IMessageViewListener
 * objects registered per room id, with the null key holding listeners for every room. A single
 * instance registers itself with ObjectContext for the three tables when the class is initialised.
 * It also pushes incoming chat state elements straight to the same listeners.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.connect.object.IMessageViewListener.MessageEvent;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DatabaseRecord;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.MediaItemRecord;
import com.elvavo.database.ObjectContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to detect data update in the database
 */
class MessageChangeDispatcher implements ObjectContext.ObjectListener {

	private static final String TAG = MessageChangeDispatcher.class.getSimpleName();
	private static final MessageChangeDispatcher sInstance = new MessageChangeDispatcher();

	static {
		//Listen on DB info changes
		ObjectContext.addListener(ElvavoTable.ChatMessage, sInstance);
		ObjectContext.addListener(ElvavoTable.MediaItem, sInstance);
		ObjectContext.addListener(ElvavoTable.SmsMessage, sInstance);
	}

	public static MessageChangeDispatcher getInstance() {
		return sInstance;
	}

	private MessageChangeDispatcher() {}

	/**
	 * A HashMap, which is what lets null serve as the global key; it has no locking of its own.
	 */
	protected final Map<String, Set<IMessageViewListener>> listeners = Maps.newHashMap();

	@Override
	public void onObjectChanged(DatabaseRecord updatedRecord) {
		if (updatedRecord instanceof ChatMessageRecord) {
			ChatMessageRecord message = (ChatMessageRecord) updatedRecord;

			MessageEvent event = MessageEvent.Normal;
			// A change counts as StatusChanged only when the changed fields are exactly those
			// checked below; status plus any other field stays Normal.
			if (isStatusChanged(message) || isReadChanged(message)) {
				ElvavoLog.debug(TAG, "message status changed");
				event = MessageEvent.StatusChanged;
			}

			notifyListeners(message, null, null, event, message.getRoomId());
		} else if (updatedRecord instanceof MediaItemRecord) {
			MediaItemRecord mediaItem = (MediaItemRecord) updatedRecord;

			// Records whose messageId changed are not announced.
			if (!mediaItem.hasChangedValue("messageId")) {
				notifyListeners(null, mediaItem, null, null, mediaItem.getRoomId());
			}
		} else if (updatedRecord instanceof DBSmsMessage) {
			DBSmsMessage smsMessage = (DBSmsMessage) updatedRecord;

			if (!smsMessage.hasChangedValue("messageId")) {
				notifyListeners(null, null, smsMessage, null, smsMessage.getRoomId());
			}
		}
	}

	//Only the status value changed
	private boolean isStatusChanged(ChatMessageRecord message) {
		// Example: a record with only status changed gives a count of 1 and true, while status
		// plus date gives 2 and false.
		return (message.getChangedCount() == 1 && message.hasChangedValue("status"));
	}

	//When incoming message is marked as read.
	private boolean isReadChanged(ChatMessageRecord message) {
		// True when readJidSet changed alone, or when exactly recipientRead and readJidSet changed
		// together.
		return (message.getChangedCount() == 2 && message.hasChangedValue("recipientRead") && message.hasChangedValue("readJidSet")) ||
				(message.getChangedCount() == 1 && message.hasChangedValue("readJidSet"));
	}

	private void notifyListeners(ChatMessageRecord message, MediaItemRecord mediaItemRecord, DBSmsMessage smsMessage, final MessageEvent event, String roomId) {
		Set<IMessageViewListener> set = listeners.get(roomId);
		Set<IMessageViewListener> globalSet = listeners.get(null);

		//Merge into a copy so the registered sets stay unchanged
		if (set != null) {
			// The room set is copied before the global listeners are added, so a listener
			// registered in both sets is called only once.
			set = new HashSet<IMessageViewListener>(set);
			if (globalSet != null) {
				set.addAll(globalSet);
			}
		} else {
			set = globalSet;
		}
		
		if (set != null) {
			for (IMessageViewListener listener : set) {
				// A null event marks a media or SMS change. Otherwise the message direction
				// decides, and anything not incoming is reported as a state change.
				if (event == null) {
					listener.onSmsMessageEvent(mediaItemRecord, smsMessage);
				} else if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
					listener.onChatRoomEvent(message, event);
				} else {
					listener.onChatRoomStateChanged(message, event);
				}
			}
		}
	}

	/**
	 * Sends a message's chat state and its sender to the room and global listeners; nothing is
	 * stored.
	 */
	void notifyMessageElement(ElvavoMessage message, String roomId) {
		final MessageElementFactory.ChatStateElement chatStateElement = message.getChatState();

		if (TextUtils.isEmpty(roomId) || chatStateElement == null) {
			return;
		}

		Set<IMessageViewListener> list = listeners.get(roomId);
		Set<IMessageViewListener> globalList = listeners.get(null);

		//Merge into a copy so the registered sets stay unchanged
		if (list != null) {
			list = new HashSet<IMessageViewListener>(list);
			if (globalList != null) {
				list.addAll(globalList);
			}
		} else {
			list = globalList;
		}
		
		if (list != null) {
			for (IMessageViewListener listener : list) {
				listener.onChatStateChanged(roomId, message.getFrom(), chatStateElement);
			}
		}
	}
}
