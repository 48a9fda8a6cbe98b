/*
 * Defines a read-only view that adds display data to each chat participant row from the block
 * list, social contacts, user profiles, suggested profiles, nickname attributes, the user table
 * and native contacts, matched by the participant's jid. The column constants are the aliases the
 * view produces, and columns is the projection over them. recreateView drops the view and builds
 * it again so changes in the source tables are picked up.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elvavo.ElvavoLog;

public class DBChatParticipantView extends DatabaseRecord {

	public final static ElvavoTable table = ElvavoTable.ChatParticipantView;
	
	private final static String viewName = table.getTableName();
	
	/**
	 * These aliases are used both in the SELECT of createView and in columns, so a rename must
	 * change the constant, not the SQL.
	 */
	protected static final String COLUMN_ID = "_id";
	protected static final String COLUMN_JID = "chatParticipantId";
	protected static final String COLUMN_ROOM_ID = "chatParticipantRoomId";
	protected static final String COLUMN_ACTIVE = "chatParticipantIsActive";
	protected static final String COLUMN_ROLE = "chatParticipantRole";
	protected static final String COLUMN_TYPE = "chatParticipantType";
	protected static final String COLUMN_ELVAVO_STATUS = "elvavoStatus";
	protected static final String COLUMN_NATIVE_NAME = "nativeContactName";
	protected static final String COLUMN_SOCIAL_NAME = "socialName";					
	protected static final String COLUMN_ELVAVO_NAME = "elvavoName";
	protected static final String COLUMN_NICK_NAME = "nickName";
	protected static final String COLUMN_SOCIAL_CONTACT_ID = "socialContactId";
	protected static final String COLUMN_SOCIAL_PROFILE_URL = "socialProfileUrl";
	protected static final String COLUMN_NATIVE_CONTACT_ID = "nativeContactId";
	protected static final String COLUMN_ELVAVO_PROFILE_URL = "elvavoProfileUrl";
	protected static final String COLUMN_ELVAVO_GENDER = "elvavoGender";
	protected static final String COLUMN_BLOCK = "block";
	
	public final static String[] columns
		= {
			COLUMN_ID,
			COLUMN_JID,
			COLUMN_ROOM_ID,
			COLUMN_ACTIVE,
			COLUMN_ROLE,
			COLUMN_TYPE,
			COLUMN_BLOCK,
			COLUMN_ELVAVO_STATUS,
			COLUMN_SOCIAL_CONTACT_ID,
			COLUMN_SOCIAL_PROFILE_URL,
			COLUMN_NATIVE_CONTACT_ID,
			COLUMN_ELVAVO_PROFILE_URL,
			COLUMN_ELVAVO_GENDER,
			COLUMN_SOCIAL_NAME,
			COLUMN_NATIVE_NAME,
			COLUMN_ELVAVO_NAME,
			COLUMN_NICK_NAME
		};

	@Override
	public ElvavoTable getTable() {
		return table;
	}
	
	@Override
	public String[] getProjectionColumns() {
		return columns;
	}
	
	protected static void createView (SQLiteDatabase db) {
		
		String chatRoomMemberTable = DBChatParticipant.table.name();
		
		String userChatTable = ElvavoUserTable.table.name();
		
		String socialContactTable = SocialContact.table.name();
		
		String nativeContactTable = NativeContactTable.table.name();
		
		String userProfileTable = UserProfileTable.table.name();
		
		String suggestedProfileTable = SuggestedProfile.table.name();
		
		String attributeTable = DBAttribute.table.name();
		
		String blockTable = BlockedUserTable.table.name();
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("CREATE VIEW IF NOT EXISTS ");
		sb.append(viewName);
		sb.append(" AS ");
		sb.append("SELECT ");
		sb.append(chatRoomMemberTable + "._id AS " + COLUMN_ID);
		sb.append(",");
		sb.append(chatRoomMemberTable + ".jid AS " + COLUMN_JID);
		sb.append(",");
		sb.append(chatRoomMemberTable + ".roomId AS " + COLUMN_ROOM_ID);
		sb.append(",");
		sb.append(chatRoomMemberTable + ".identity_type AS " + COLUMN_TYPE);
		sb.append(",");
		sb.append(chatRoomMemberTable + ".status AS " + COLUMN_ACTIVE);
		sb.append(",");
		sb.append(chatRoomMemberTable + ".role AS " + COLUMN_ROLE);
		sb.append(",");
		// Yields 1 when a blocked-user row has the participant's jid and 0 otherwise, because the
		// LEFT JOIN leaves _id null when there is no match.
		sb.append("(" + blockTable + "._id IS NOT NULL) AS " + COLUMN_BLOCK); 
		sb.append(",");
		sb.append("B.status AS " + COLUMN_ELVAVO_STATUS);
		sb.append(",");
		sb.append(socialContactTable + ".name AS " + COLUMN_SOCIAL_NAME);
		sb.append(",");
		sb.append(nativeContactTable + ".displayName AS " + COLUMN_NATIVE_NAME);
		sb.append(",");
		// The user profile name wins; the suggested profile name is used only when the profile
		// name is null or no profile row matched.
		sb.append("COALESCE (" + userProfileTable + ".name," + suggestedProfileTable + ".name) AS " + COLUMN_ELVAVO_NAME);
		sb.append(",");
		// Nickname comes from an attribute row whose name is the participant's jid and whose type
		// is 'nickname'.
		sb.append(attributeTable + ".value AS " + COLUMN_NICK_NAME); 
		sb.append(",");
		sb.append(socialContactTable + ".socialId AS " + COLUMN_SOCIAL_CONTACT_ID);
		sb.append(",");
		sb.append(socialContactTable + ".pictureUrl AS " + COLUMN_SOCIAL_PROFILE_URL);
		sb.append(",");
		sb.append(nativeContactTable + ".contactId AS " + COLUMN_NATIVE_CONTACT_ID);
		sb.append(",");
		sb.append("COALESCE (" + userProfileTable + ".image," + suggestedProfileTable + ".image) AS " + COLUMN_ELVAVO_PROFILE_URL);
		sb.append(",");
		sb.append(userProfileTable + ".gender AS " + COLUMN_ELVAVO_GENDER);
		
		sb.append(" FROM ");
		sb.append(chatRoomMemberTable);
		
		// LEFT JOINs keep every participant even with no match; a jid matching several rows in one
		// joined table yields one view row per match.
		sb.append(" LEFT JOIN ");
		sb.append(blockTable);
		sb.append(" ON ");
		sb.append(chatRoomMemberTable + ".jid");
		sb.append(" = ");
		sb.append(blockTable + ".jid");
		
		sb.append(" LEFT JOIN ");
		sb.append(socialContactTable);
		sb.append(" ON ");
		sb.append(chatRoomMemberTable + ".jid");
		sb.append(" = ");
		sb.append(socialContactTable + ".jid");
		
		sb.append(" LEFT JOIN ");
		sb.append(userProfileTable);
		sb.append(" ON ");
		sb.append(chatRoomMemberTable + ".jid");
		sb.append(" = ");
		sb.append(userProfileTable + ".jid");
		
		sb.append(" LEFT JOIN ");
		sb.append(suggestedProfileTable);
		sb.append(" ON ");
		sb.append(chatRoomMemberTable + ".jid");
		sb.append(" = ");
		sb.append(suggestedProfileTable + ".jid");
		
		sb.append(" LEFT JOIN ");
		sb.append(attributeTable);
		sb.append(" ON ");
		sb.append(chatRoomMemberTable + ".jid");
		sb.append(" = ");
		sb.append(attributeTable + ".name");
		sb.append(" AND ");
		sb.append(attributeTable + ".type");
		sb.append("='");
		sb.append("nickname");
		sb.append("'");
		
		// B finds user rows whose jid or phone equals the participant jid; GROUP BY folds them to
		// one row per jid, and when several user rows match, SQLite takes the bare contactId and
		// status from one row of the group.
		sb.append(" LEFT JOIN ");
		sb.append("(");
			sb.append("SELECT ");
			sb.append(userChatTable + ".contactId AS contactId,");
			sb.append(userChatTable + ".status AS status,");
			sb.append(chatRoomMemberTable + ".jid AS jid");
			sb.append(" FROM ");
			sb.append(userChatTable + "," + chatRoomMemberTable);
			sb.append(" WHERE ");
			sb.append(userChatTable + ".jid");
			sb.append(" = ");
			sb.append(chatRoomMemberTable + ".jid");
			sb.append(" OR ");
			sb.append(userChatTable + ".phone");
			sb.append(" = ");
			sb.append(chatRoomMemberTable + ".jid");
			sb.append(" GROUP BY ");
			sb.append(chatRoomMemberTable + ".jid");
		sb.append(") AS B");
		sb.append(" ON ");
		sb.append(chatRoomMemberTable + ".jid");
		sb.append(" = B.jid");
		// The native contact is reached only through B.contactId, so it stays null unless a user
		// row matched first.
		sb.append(" LEFT JOIN ");
		sb.append(nativeContactTable);
		sb.append(" ON B.contactId = ");
		sb.append(nativeContactTable + ".contactId"); 
		
		// Failure is logged through both loggers and then swallowed.
		try {
			db.execSQL(sb.toString());
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBChatParticipantView", e);
			Log.e("db", "", e);
		}
	}
	
	protected static void dropView (SQLiteDatabase db) {
		
		try {
			db.execSQL("DROP VIEW IF EXISTS " + viewName);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on drop DBChatParticipantView", e);
		}
	}
	
	public static void recreateView (SQLiteDatabase db) {
		dropView(db);
		createView(db);
	}
}
