/*
 * Callbacks for message views: chat and room-state messages come with a MessageEvent (Normal,
 * StatusChanged or ChatStateChanged), and SMS events pair a media item with its SMS record.
 */
package com.elvavo.connect.object;

import com.elvavo.chat.MessageElementFactory;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.MediaItemRecord;

public interface IMessageViewListener {

	enum MessageEvent {
		Normal, StatusChanged, ChatStateChanged
	}

	void onChatRoomEvent(ChatMessageRecord msg, MessageEvent event);

	void onSmsMessageEvent(MediaItemRecord item, DBSmsMessage msg);

	void onChatStateChanged(String roomId, String from, MessageElementFactory.ChatStateElement state);

	void onChatRoomStateChanged(ChatMessageRecord msg, MessageEvent event);
}
