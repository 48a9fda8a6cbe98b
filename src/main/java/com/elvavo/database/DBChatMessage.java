/*
 * Maps one row of a read-only SQLite view that joins each chat message with its SMS billing data,
 * its media item and its sender and recipient participant details, and turns that row into richer
 * objects on demand. createView builds the view from ChatMessageRecord's columns plus aliased
 * columns from the SMS, media and participant tables, and recreateView drops and rebuilds it so
 * changes in those tables reach the view. Rows enter through fromCursor, and the getters build and
 * cache the message record, SMS record, embedded file element, sender identity and chat type from
 * the row's values. setMediaItem overwrites the media columns and clears the cached embedded
 * objects.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.ChatJids;
import com.elvavo.chat.EmbeddedResource;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoIdentity;
import com.elvavo.chat.MessageElementFactory;

public class DBChatMessage extends DatabaseRecord {
	public final static ElvavoTable table = ElvavoTable.ChatMessageView;
	
	private final static String viewName = table.getTableName();
	
	/**
	 * Keys that the getters pass to readValue; the sms, mediaItem_ and sender/recipient names must
	 * stay in step with the aliases produced in createView, or those values are never read.
	 */
	public final static String[] columns =
		{
			"_id",
			"content",
			"date",
			"direction",
			"messageId",
			"roomId",
			"senderID",
			"recipientID",
			"sequence",
			"status",
			"type",
			"MessageType",
			"latitude",
			"longitude",
			"tags",
			"version",
			"expectedReadCount",
			"readJidSet",
			"recipientRead",
			"removed",
			"smsCost",
			"smsCount",
			"smsErrorCode",
			"smsSuccessCount",
			"mediaItem_columnId",
			"mediaItem_thumbnail",
			"mediaItem_embeddedFile",
			"mediaItem_embeddedSource",
			"mediaItem_fileLocalPath",
			"mediaItem_aspectRatio",
			"mediaItem_ephemeralTtl",
			"senderJid",
			"senderSocialId",
			"senderSocialType",
			"senderSocialName",
			"recipientJid"
		};
		
	/**
	 * Built from this row on the first getMessage call unless setMessage supplied one first.
	 */
	private ChatMessageRecord message;

	private DBSmsMessage smsMessage;

	/**
	 * Parsed from mediaItem_embeddedFile on first use; setMediaItem resets it to null so it is
	 * parsed again.
	 */
	private MessageElementFactory.EmbeddedFileElement embeddedElement;

	private EmbeddedResource embeddedResource;

	private ElvavoIdentity senderIdentity;

	/**
	 * Worked out once by getChatType and then reused; nothing in this class resets it.
	 */
	private ElvavoChatType chatType;

	@Override
	public ElvavoTable getTable() {
		return table;
	}
	
	@Override
	public String[] getProjectionColumns() {
		return columns;
	}
	
	protected static void createView (SQLiteDatabase db) {
		
		String chatMessageTable = ChatMessageRecord.table.name();
		
		String smsMessageTable = DBSmsMessage.table.name();
		
		String mediaItemTable = MediaItemRecord.table.name();
		
		String chatParticipantTable = DBChatParticipant.table.name();
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("CREATE VIEW IF NOT EXISTS ");
		sb.append(viewName);
		sb.append(" AS ");
		sb.append("SELECT ");
		// Each message column is qualified with its table name because the joined SMS and media
		// tables also have messageId, and the media table has _id, which would make bare names
		// ambiguous.
		for (String column : ChatMessageRecord.columns) {
			sb.append(chatMessageTable + "." + column);
			sb.append(',');
		}
		sb.append(smsMessageTable + ".smsCost");
		sb.append(',');
		sb.append(smsMessageTable + ".smsCount");
		sb.append(',');
		sb.append(smsMessageTable + ".smsErrorCode");
		sb.append(',');
		sb.append(smsMessageTable + ".smsSuccessCount");
		sb.append(',');
		// Media columns get a mediaItem_ prefix so they cannot clash with the message's own _id
		// and other same-named columns.
		sb.append(mediaItemTable + "._id AS mediaItem_columnId");
		sb.append(',');
		sb.append(mediaItemTable + ".thumbnail AS mediaItem_thumbnail");
		sb.append(',');
		sb.append(mediaItemTable + ".embeddedFile AS mediaItem_embeddedFile");
		sb.append(',');
		sb.append(mediaItemTable + ".embeddedResource AS mediaItem_embeddedSource");
		sb.append(',');
		sb.append(mediaItemTable + ".fileLocalPath AS mediaItem_fileLocalPath");
		sb.append(',');
		sb.append(mediaItemTable + ".embeddedMediaAspect AS mediaItem_aspectRatio");
		sb.append(',');
		sb.append(mediaItemTable + ".ephemearlTtl AS mediaItem_ephemeralTtl");
		sb.append(',');
		sb.append("Participants.senderJid");
		sb.append(',');
		sb.append("Participants.senderSocialId");
		sb.append(',');
		sb.append("Participants.senderSocialType");
		sb.append(',');
		sb.append("Participants.senderSocialName");
		sb.append(',');
		sb.append("Participants.recipientJid");
		
		sb.append(" FROM ");
		sb.append(chatMessageTable);
		
		// LEFT JOIN keeps messages that have no SMS row; their sms columns come back null.
		sb.append(" LEFT JOIN ");
		sb.append(smsMessageTable);
		sb.append(" ON ");
		sb.append(chatMessageTable + ".messageId");
		sb.append(" = ");
		sb.append(smsMessageTable + ".messageId");
		
		// A message with no media row still appears with null mediaItem_ columns; a message with
		// several media rows appears once per media row.
		sb.append(" LEFT JOIN ");
		sb.append(mediaItemTable);
		sb.append(" ON ");
		sb.append(chatMessageTable + ".messageId");
		sb.append(" = ");
		sb.append(mediaItemTable + ".messageId");
		
		// One row per message carrying the sender's participant fields, all null when senderID
		// matches no participant.
		String senderParticipants =
				" SELECT " + chatMessageTable + "._id AS senderMessageId," +
				chatParticipantTable + ".jid AS senderJid," +
				chatParticipantTable + ".identity_id AS senderSocialId," +
				chatParticipantTable + ".identity_type AS senderSocialType," +
				chatParticipantTable + ".identity_name AS senderSocialName" +
				" FROM " + chatMessageTable +
				" LEFT JOIN " + chatParticipantTable +
				" ON " + chatMessageTable + ".senderID" +
				" = " + chatParticipantTable + "._id";
		String recipientParticipants =
				" SELECT " + chatMessageTable + "._id AS recipientMessageId," +
				chatParticipantTable + ".jid AS recipientJid" +
				" FROM " + chatMessageTable +
				" LEFT JOIN " + chatParticipantTable +
				" ON " + chatMessageTable + ".recipientID" +
				" = " + chatParticipantTable + "._id";
		// Sender and Recipient rows are paired on the same message _id and joined back on that
		// _id; for example, message 7 with senderID 3 and recipientID 5 gets senderJid from
		// participant 3 and recipientJid from participant 5.
		sb.append(" LEFT JOIN (");
			sb.append(" SELECT *");
			sb.append(" FROM (").append(senderParticipants).append(") AS Sender");
			sb.append(", (").append(recipientParticipants).append(") AS Recipient");
			sb.append(" WHERE ");
			sb.append("Sender.senderMessageId");
			sb.append(" = ");
			sb.append("Recipient.recipientMessageId");
		sb.append(" ) AS Participants");
		sb.append(" ON ");
		sb.append(chatMessageTable + "._id");
		sb.append(" = ");
		sb.append("Participants.senderMessageId");
		
		// Failure is logged and swallowed, so the caller is not told when the view is missing.
		try {
			db.execSQL(sb.toString());
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on creating DBChatMessageView", e);
		}
	}
	
	protected static void dropView (SQLiteDatabase db) {
		
		try {
			db.execSQL("DROP VIEW IF EXISTS " + viewName);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on drop DBChatMessageView", e);
		}
	}
	
	/**
	 * Dropping first matters because CREATE VIEW IF NOT EXISTS would otherwise keep an older
	 * definition in place.
	 */
	public static void recreateView (SQLiteDatabase db) {
		dropView(db);
		createView(db);
	}
	
	public static DBChatMessage fromCursor (Cursor cursor) {
		DBChatMessage dbRecord = new DBChatMessage();
		
		dbRecord.loadFromCursor(cursor);
		
		return dbRecord;
	}
	
	public void setMessage(ChatMessageRecord message) {
		this.message = message;
	}
	
	public ChatMessageRecord getMessage () {
		if (message == null) {
			message = ChatMessageRecord.fromCursorRow(this);
		}
		return message;
	}
	
	/**
	 * A null argument leaves the existing media values untouched. Embedded file and resource are
	 * copied as raw stored strings, and both caches are cleared so they are rebuilt from the new
	 * values.
	 */
	public void setMediaItem(MediaItemRecord mediaItem) {
		if (mediaItem != null) {
			setValue("mediaItem_columnId", mediaItem.getId());
			setValue("mediaItem_thumbnail", mediaItem.getThumbnail());
			setValue("mediaItem_fileLocalPath", mediaItem.getFileLocalPath());
			setValue("mediaItem_aspectRatio", mediaItem.getEmbeddedMediaAspect());
			setValue("mediaItem_ephemeralTtl", mediaItem.getEphemeralTtl());
			setValue("mediaItem_embeddedFile", mediaItem.readValue("embeddedFile"));
			setValue("mediaItem_embeddedSource", mediaItem.readValue("embeddedResource"));
			embeddedElement = null;
			embeddedResource = null;
		}
	}
	
	public String getMediaThumbnail () {
		return readValue("mediaItem_thumbnail");
	}

	public MessageElementFactory.EmbeddedFileElement getEmbeddedElement() {
		if (embeddedElement == null) {
			final String embeddedFile = readValue("mediaItem_embeddedFile");
			// Stays null when the message has no joined media row.
			embeddedElement = embeddedFile == null ? null : MessageElementFactory.EmbeddedFileElement.fromString(embeddedFile);
		}
		return embeddedElement;
	}
	
	public String getMediaFilePath () {
		return readValue("mediaItem_fileLocalPath");
	}

	public int getMediaEphemeralTtl() {
		return getInt("mediaItem_ephemeralTtl", 0);
	}
	
	/**
	 * Copies the four joined SMS values into a new DBSmsMessage, built once per instance.
	 */
	public DBSmsMessage getSmsMessage () {
		if (smsMessage == null) {
			smsMessage = new DBSmsMessage();
			smsMessage.setValue("smsCost", readValue("smsCost"));
			smsMessage.setValue("smsCount", readValue("smsCount"));
			smsMessage.setValue("smsSuccessCount", readValue("smsSuccessCount"));
			smsMessage.setValue("smsErrorCode", readValue("smsErrorCode"));
		}
		
		return smsMessage;
	}

	public String getSenderJid() {
		return readValue("senderJid");
	}
	
	public ElvavoIdentity getSenderIdentity() {
		final String senderIdentityId = readValue("senderSocialId");
		// Returns null without caching when there is no social id, so the check runs again on each
		// call.
		if (TextUtils.isEmpty(senderIdentityId)) return null;
		
		if (senderIdentity == null) {
			senderIdentity = new ElvavoIdentity();
			senderIdentity.setIdentityId(senderIdentityId);
			senderIdentity.setTypeFromName(readValue("senderSocialType"));
			senderIdentity.setValue(readValue("senderSocialName"));
		}
		
		return senderIdentity;
	}
	
	public String getRecipientJid() {
		return readValue("recipientJid");
	}
	
	/**
	 * Later checks override earlier ones: NATIVE, then SMS content, then a team jid, then group or
	 * custom message type, then a notification tag, then the sender identity's own type. For
	 * example, an SMS-content groupchat message whose sender has no identity ends as GROUP.
	 */
	public ElvavoChatType getChatType() {
		if (chatType == null) {
			// Default chat type is NATIVE
			chatType = ElvavoChatType.NATIVE;
			
			// SMS content means an SMS chat
			ChatMessageRecord message = getMessage();
			if (message.getContentType() == IM800Message.MessageContentType.sms) {
				chatType = ElvavoChatType.SMS;
			}
			
			// Check if Identifier is a team name
			final String smsIdentifier = message.getDirection() == IM800Message.MessageDirection.OUTGOING ?
					getRecipientJid() : getSenderJid();
			if (smsIdentifier != null && ChatJids.isTeamJid(smsIdentifier)) {
				chatType = ElvavoChatType.SYSTEM_TEAM;
			}
			
			// If it is group chat
			IM800Message.MessageType messageType = message.getMessageType();
			if (messageType == IM800Message.MessageType.groupchat) {
				chatType = ElvavoChatType.GROUP;
			} else if (messageType == IM800Message.MessageType.custom) {
				chatType = ElvavoChatType.CUSTOM;
			}

			if (isNotificationMessage()) {
				chatType = ElvavoChatType.SYSTEM_TEAM;
			}
			
			// Finally, get chatType from Identity
			ElvavoIdentity identity = getSenderIdentity();
			if (identity != null) {
				ElvavoChatType type = identity.getType();
				if (type != null) {
					chatType = type;
				}
			}
		}
		
		return chatType;
	}

	/**
	 * Substring match, so any tag string that contains "notification" counts.
	 */
	private boolean isNotificationMessage() {
		MessageElementFactory.TagsElement tagsElement = getMessage().getTags();
		if (tagsElement != null) {
			final String tags = tagsElement.getTags();
			if (tags != null && tags.contains("notification")) {
				return true;
			}
		}

		return false;
	}
}
