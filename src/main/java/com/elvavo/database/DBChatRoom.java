/*
 * Stores one row per chat room keyed by a unique roomId, with creation and last-update times in
 * milliseconds, a readonly flag, the type as an ordinal, the owner's participant row id, name,
 * draft, version, notification and location flags and last-read message ids. createTable builds
 * the schema and indexes; migrateOwner and addReadMessageColumns are upgrade steps for databases
 * created earlier. The ChatRecord methods map start and end dates, flag, record id, chat type and
 * duration onto these columns.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.ElvavoChatType;

import java.util.Date;

public class DBChatRoom extends DatabaseRecord implements ChatRecord {

    public final static ElvavoTable table = ElvavoTable.ChatRoom;
    private final static String tableName = table.getTableName();

    public final static String MEMBER_ROOMID = "roomId";
    public final static String KEY_DATE = "creationDate";
    public final static String ROOM_LAST_UPDATE = "lastUpdate";
    public final static String KEY_READONLY = "readonly";
    public final static String KEY_ROOM_TYPE = "type";
    public final static String KEY_LAST_MESSAGE = "lastMessage";
    public final static String KEY_ROOM_OWNER = "owner";
    public final static String KEY_ROOM_NAME = "roomName";
    public final static String KEY_MESSAGE_DRAFT = "messageDraft";

    private final static String KEY_SMART_NOTIFICATION = "smartNotificationStatus";
    public final static String KEY_LOCATION = "location";
    public final static String KEY_LAST_READ_MSG_ID_LOCAL = "lastReadMsgIdLocal";
    public final static String KEY_LAST_READ_MSG_ID_SERVER = "lastReadMsgIdServer";
    /**
     * Projection list; its names must match the columns created in createTable.
     */
    protected final static String[] columns = {"_id", MEMBER_ROOMID, KEY_DATE, ROOM_LAST_UPDATE, KEY_READONLY,
            KEY_ROOM_TYPE, KEY_LAST_MESSAGE, KEY_ROOM_OWNER, KEY_ROOM_NAME, KEY_MESSAGE_DRAFT, "version", KEY_SMART_NOTIFICATION,
            KEY_LOCATION, KEY_LAST_READ_MSG_ID_LOCAL, KEY_LAST_READ_MSG_ID_SERVER};

    protected DBChatRoom() {
    }

    protected static void createTable(SQLiteDatabase db) {

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(tableName)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT")
                .append(',').append(MEMBER_ROOMID).append(" INTEGER UNIQUE NOT NULL")
                .append(',').append(KEY_DATE).append(" INTEGER")
                .append(',').append(ROOM_LAST_UPDATE).append(" INTEGER")
                .append(',').append(KEY_READONLY).append(" VARCHAR")
                .append(',').append(KEY_ROOM_TYPE).append(" VARCHAR")
                .append(',').append(KEY_LAST_MESSAGE).append(" VARCHAR")
                .append(',').append(KEY_ROOM_OWNER).append(" INTEGER")
                .append(',').append(KEY_ROOM_NAME).append(" VARCHAR")
                .append(',').append(KEY_MESSAGE_DRAFT).append(" VARCHAR")
                .append(',').append("version").append(" INTEGER")
                .append(',').append(KEY_SMART_NOTIFICATION).append(" INTEGER")
                .append(',').append(KEY_LOCATION).append(" INTEGER")
                .append(',').append(KEY_LAST_READ_MSG_ID_LOCAL).append(" VARCHAR")
                .append(',').append(KEY_LAST_READ_MSG_ID_SERVER).append(" VARCHAR")
                .append(')')
                .append(';');

        // Indexes are attempted only after the CREATE succeeds; any failure, including an existing
        // table, is logged and swallowed.
        try {
            db.execSQL(sql.toString());
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBChatRoom", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, MEMBER_ROOMID));
        db.execSQL(AppDatabase.createIndexSql(tableName, KEY_DATE));
        db.execSQL(AppDatabase.createIndexSql(tableName, ROOM_LAST_UPDATE));
        db.execSQL(AppDatabase.createIndexSql(tableName, KEY_ROOM_TYPE));
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }


    /**
     * For rooms whose type is none of GROUP, INVALID or BROADCAST_INVISIBLE, sets owner to the _id
     * of a participant in the same room whose jid differs from the current user's jid held in the
     * settings table. The scalar subquery takes the first such row; with none, owner becomes NULL
     * and getOwner returns 0.
     */
    protected static void migrateOwner(SQLiteDatabase db){
        String participantTable = DBChatParticipant.table.name();

        try {
            //update owner
            db.execSQL("UPDATE " + tableName +" SET " + KEY_ROOM_OWNER +" = " +
                           "( SELECT _id FROM " + participantTable + " WHERE " + participantTable +
                           "." + MEMBER_ROOMID + " = " + tableName + "." + MEMBER_ROOMID + " AND " + participantTable +
                           ".jid != ( SELECT value FROM " + SettingTable.table.name() +
                           " WHERE key = 'com.elvavo.user.current.user" +
                           "')) WHERE " +
                           KEY_ROOM_TYPE + " != '"+ ElvavoChatType.GROUP.ordinal() + "' AND " + KEY_ROOM_TYPE + " != '" + ElvavoChatType.INVALID.ordinal()+
                           "' AND " + KEY_ROOM_TYPE + " != '"+ ElvavoChatType.BROADCAST_INVISIBLE.ordinal() + "'");

        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable121 - ", e);
        }

    }

    /**
     * The two columns are added one after the other; if the first ALTER fails, for example because
     * the column exists, the second is not attempted. The finally block closes whichever statement
     * is still open.
     */
    protected static void addReadMessageColumns(SQLiteDatabase db) {
        SQLiteStatement statement = null;
        try {
            statement = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + KEY_LAST_READ_MSG_ID_LOCAL + " VARCHAR");
            statement.execute();
            statement.close();
            statement = null;
            statement = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + KEY_LAST_READ_MSG_ID_SERVER + " VARCHAR");
            statement.execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable125 - ", e);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    @Override
    public Date getStartDate() {
        // Long.parseLong throws NumberFormatException when the creation date is unset.
        long millis = Long.parseLong(readValue(KEY_DATE));
        return new Date(millis);
    }

    public void setCreationDate(Date creationDate) {
        setValue(KEY_DATE, creationDate.getTime());
    }

    @Override
    public Date getEndDate() {
        long millis = Long.parseLong(readValue(ROOM_LAST_UPDATE));
        return new Date(millis);
    }

    @Override
    public void setDate(Date endDate) {
        setLastUpdateMillis(endDate.getTime());
    }

    public void setLastUpdateMillis(long endDate) {
        setValue(ROOM_LAST_UPDATE, endDate);
    }

    @Override
    public boolean isFlagged() {
        String val = readValue(KEY_READONLY);
        // A missing value reads as not flagged.
        return (val != null && Integer.parseInt(val) != 0);
    }

    public void setReadonly(boolean readonly) {
        setValue(KEY_READONLY, readonly);
    }

    @Override
    public String getRecordId() {
        return readValue(MEMBER_ROOMID);
    }

    public void setRoomId(String roomId) {
        setValue(MEMBER_ROOMID, roomId);
    }

    /**
     * setType stores the ordinal, so reordering ElvavoChatType constants changes the meaning of
     * stored rows.
     */
    @Override
    public ElvavoChatType getChatType() {
        // A room with no stored type makes Integer.parseInt throw NumberFormatException.
        return ElvavoChatType.valueOf(Integer.parseInt(readValue(KEY_ROOM_TYPE)));
    }

    public void setType(ElvavoChatType type) {
        setValue(KEY_ROOM_TYPE, type.ordinal());
    }

    public long getOwner() {

        String val = readValue(KEY_ROOM_OWNER);
        // 0 stands for no owner, including rooms that migrateOwner left without one.
        return val != null ? Long.parseLong(val) : 0;
    }

    public void setOwner(long recordId) {
        setValue(KEY_ROOM_OWNER, recordId);
    }

    public String getRoomName() {
        return readValue(KEY_ROOM_NAME);
    }

    public void setRoomName(String roomName) {

        // Null or empty names are logged and not stored, so the previous name stays.
        if(TextUtils.isEmpty(roomName)) {
            ElvavoLog.wtf("Who set room name to null!!!");
        } else {
            setValue(KEY_ROOM_NAME, roomName);
        }

    }

    public void setMessageDraft(String meesage) {
        setValue(KEY_MESSAGE_DRAFT, meesage);
    }

    public String getMessageDraft() {
        return readValue(KEY_MESSAGE_DRAFT);
    }

    public void setVersion(long version) {
        setValue("version", version);
    }

    /**
     * The ChatRecord duration is served from the version column, 0 when unset.
     */
    @Override
    public long getDuration() {
        Long version = getLong("version");
        return version == null ? 0 : version;
    }

    public void setSmartNotificationEnabled(boolean enabled) {
        setValue(KEY_SMART_NOTIFICATION, enabled ? 1 : 0);
    }

    public boolean isSmartNotificationEnabled() {
        // A missing value reads as enabled; any stored value other than 1 reads as disabled.
        return getInt(KEY_SMART_NOTIFICATION, 1) == 1;
    }

    public boolean isLocationEnabled() {
        // A missing value reads as disabled; only a stored 1 enables location.
        return getInt(KEY_LOCATION, 0) == 1;
    }

    public String getLastReadMsgIdLocal() {
        return readValue(KEY_LAST_READ_MSG_ID_LOCAL);
    }

    public void setLastReadMsgIdServer(String lastReadMessageId) {
        setValue(KEY_LAST_READ_MSG_ID_SERVER, lastReadMessageId);
    }

    public String getLastReadMsgIdServer() {
        return readValue(KEY_LAST_READ_MSG_ID_SERVER);
    }
}
