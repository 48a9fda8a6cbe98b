package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;

/**
 * Read-only SQL view that adds to each chat room row its unread count, its theme and icon
 * properties, and participant fields for non-group rooms.
 */
public class ChatRoomView extends DatabaseRecord {
    public static final ElvavoTable table = ElvavoTable.ChatRoomView;
    private static final String tableName = table.getTableName();
    
    @Override
    public ElvavoTable getTable() {
        return table;
    }

    /**
     * Every join is a LEFT JOIN, so a room with no unread messages, properties or participant
     * still appears, with NULL in the joined columns.
     */
    protected static void createView(SQLiteDatabase db) {
        String roomTableName = DBChatRoom.table.name();
        String messageTableName = ChatMessageRecord.table.name();
        String attributeTableName = DBAttribute.table.name();
        String participantTableName = DBChatParticipantView.table.name();
        
        StringBuilder builder = new StringBuilder();
        //Step 1: Select fields of DBChatRoom
        builder.append("CREATE VIEW IF NOT EXISTS ").append(tableName).append(" AS SELECT ");
        // Each room column ends with a comma because the unread count column always follows it.
        for (String columnName:DBChatRoom.columns) {
            builder.append(roomTableName).append('.').append(columnName).append(',');
        }
        
        //Step 2: Add unreadCount field
        builder.append("UnreadCount.count AS ").append("unreadCount").append(',');

        //Step 3: multiChatThemeId
        builder.append("MultiChatThemeId.themeId AS ").append("attribute_multiChatThemeId").append(',');
        
        //Step 4: multiChatIconToken
        builder.append("MultiChatIconToken.iconToken AS ").append("attribute_multiChatIconToken").append(',');
        
        //Step 5: ChatParticipantView related fields
        String SINGLE = "SingleChatAttribute";
        builder.append(SINGLE + ".block AS ").append("attribute_singleChatBlock").append(',');
        builder.append(SINGLE + ".participantId AS ").append("attribute_singleChatParticipantId").append(',');
        builder.append(SINGLE + ".participantType AS ").append("attribute_singleChatParticipantType").append(',');
        builder.append(SINGLE + ".socialId AS ").append("attribute_singleChatSocialId").append(',');
        builder.append(SINGLE + ".socialUrl AS ").append("attribute_singleChatSocialUrl").append(',');
        builder.append(SINGLE + ".nativeId AS ").append("attribute_singleChatNativeContactId").append(',');
        builder.append(SINGLE + ".elvavoUrl AS ").append("attribute_singleChatElvavoUrl").append(',');
        builder.append(SINGLE + ".elvavoGender AS ").append("attribute_singleChatElvavoGender").append(',');
        
        builder.append(SINGLE + ".socialName AS ").append("attribute_singleChatSocialName").append(',');
        builder.append(SINGLE + ".nativeName AS ").append("attribute_singleChatNativeName").append(',');
        builder.append(SINGLE + ".elvavoName AS ").append("attribute_singleChatElvavoName").append(',');
        // The last selected column takes no comma because FROM comes right after it.
        builder.append(SINGLE + ".nickName AS ").append("attribute_singleChatNickName");
        
        //Step 6: Add all views
        builder.append(" FROM ").append(roomTableName);
        
        //Add UnreadCount view
        {
            // Only messages whose status equals the INCOMING_UNREAD name are counted. A room with
            // none gets NULL for unreadCount, not 0.
            String unreadCountView = "SELECT roomId AS roomId, COUNT(_id) AS count FROM " + messageTableName + " WHERE status = '" + IM800Message.MessageStatus.INCOMING_UNREAD.name() + "' GROUP BY roomId";

            builder.append(" LEFT JOIN (").append(unreadCountView).append(") AS UnreadCount ON ")
                    .append(roomTableName).append('.').append("roomId").append(" = UnreadCount.roomId");
        }
        
        //Add multiChatThemeId view
        {
            // Room property rows keep the room id in extra1 and the property value in value.
            String multiChatThemeIdView = "SELECT " + attributeTableName + ".value AS themeId," + attributeTableName + ".extra1 AS roomId FROM " + attributeTableName + " WHERE " + attributeTableName + ".type = 'room_property' AND " + attributeTableName + ".name = '" + ElvavoChatRoom.Property.theme.getPropertyName() + "'";

            builder.append(" LEFT JOIN (").append(multiChatThemeIdView).append(") AS MultiChatThemeId ON ")
                    .append(roomTableName).append('.').append("roomId").append(" = MultiChatThemeId.roomId");
        }

        //Add multiChatIconToken view
        {
            String multiChatIconTokenView = "SELECT " + attributeTableName + ".value AS iconToken," + attributeTableName + ".extra1 AS roomId FROM " + attributeTableName + " WHERE " + attributeTableName + ".type = 'room_property' AND " + attributeTableName + ".name = '" + ElvavoChatRoom.Property.groupImageToken.getPropertyName() + "'";
            builder.append(" LEFT JOIN (").append(multiChatIconTokenView).append(") AS MultiChatIconToken ON ")
                    .append(roomTableName).append('.').append("roomId").append(" = MultiChatIconToken.roomId");
        }

        //Add ChatParticipantView related fields
        {
            String singleChatParticipantView = "SELECT " + participantTableName + "._id AS _id," + participantTableName + ".block AS block," + participantTableName + ".chatParticipantId AS participantId," + participantTableName + ".chatParticipantType AS participantType," + participantTableName + ".socialContactId AS socialId," + participantTableName + ".socialProfileUrl AS socialUrl," + participantTableName + ".nativeContactId AS nativeId," + participantTableName + ".elvavoProfileUrl AS elvavoUrl," + participantTableName + ".elvavoGender AS elvavoGender," + participantTableName + ".socialName AS socialName," + participantTableName + ".nativeContactName AS nativeName," + participantTableName + ".elvavoName AS elvavoName," + participantTableName + ".nickName AS nickName FROM " + participantTableName;
            // The participant is joined on owner = participant _id only when the room type is not
            // the GROUP ordinal, so group rooms get NULL in every singleChat column. Reordering
            // ElvavoChatType changes which stored type counts as a group.
            builder.append(" LEFT JOIN (").append(singleChatParticipantView).append(") AS ").append(SINGLE).append(" ON ")
                    .append(roomTableName).append('.').append("owner").append(" = " + SINGLE + "._id AND ")
                    .append(roomTableName).append('.').append("type").append(" != ").append(ElvavoChatType.GROUP.ordinal());
        }

        // A failure is only logged, so the caller cannot tell whether the view exists.
        try {
            db.execSQL(builder.toString());
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on creating DBChatMessageView", e);
        }
    }

    protected static void dropView(SQLiteDatabase db) {
        try {
            db.execSQL("DROP VIEW IF EXISTS " + tableName);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on drop DBChatMessageView", e);
        }
    }
    
    /**
     * Dropping first is needed because CREATE VIEW IF NOT EXISTS would keep an older definition.
     */
    public static void recreateView(SQLiteDatabase db) {
        dropView(db);
        createView(db);
    }
}
