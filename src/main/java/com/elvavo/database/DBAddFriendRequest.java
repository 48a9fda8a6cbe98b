/*
 * Maps one friend request, stored as a row of the AddFriendRequest table, to typed getters and
 * setters over the inherited value store. The table keeps at most one row per jid and direction,
 * so saving another request for the same pair replaces the old row. Dates are kept as epoch
 * milliseconds and directions as their integer code.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;
import com.elvavo.connect.ElvavoRoster;

import java.util.Date;

public class DBAddFriendRequest  extends DatabaseRecord {

    public static final ElvavoTable table = ElvavoTable.AddFriendRequest;
    public static final String tableName = table.name();

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    /**
     * Table creation and indexing each catch their own failure and log it instead of throwing; a
     * failed index leaves the table usable, while a failed CREATE skips indexing.
     */
    protected static void createTable(SQLiteDatabase database) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ");
        sql.append(tableName).append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("jid").append(" VARCHAR,");
        sql.append("creationDate").append(" INTEGER,");
        sql.append("direction").append(" INTEGER,");
        sql.append("note").append(" VARCHAR,");
        sql.append("UNIQUE (").append("jid").append(",").append("direction").append(") ON CONFLICT REPLACE");
        sql.append(");");

        try {
            database.compileStatement(sql.toString()).execute();
            createIndexes(database);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error creating DBAdditional Identity", e);
        }
    }

    private static void createIndexes(SQLiteDatabase database) {
        try {
            database.compileStatement(AppDatabase.createIndexSql(tableName, "jid", "direction")).execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on drop index DBAdditionalIdentity", e);
        }
    }

    public void setJid(String jid) {
        setValue("jid", jid);
    }

    public String getJid() {
        return readValue("jid");
    }

    /**
     * Stores milliseconds since the epoch, or null to clear the column; getCreationDate rebuilds
     * the Date from the same number.
     */
    public void setCreationDate(Date date) {
        if (date == null)
            setValue("creationDate", null);
        else
            setValue("creationDate", date.getTime());
    }

    public Date getCreationDate() {
        Long ts = getLong("creationDate");
        return ts == null ? null : new Date(ts);
    }

    public void setDirection(ElvavoRoster.AddFriendRequestDirection direction) {
        if (direction == null)
            setValue("direction", null);
        else
            setValue("direction", direction.code());
    }

    public ElvavoRoster.AddFriendRequestDirection getDirection() {
        // Passes -1 as the fallback for an unset column, so a row without a direction reaches
        // fromCode as -1.
        return ElvavoRoster.AddFriendRequestDirection.fromCode(getInt("direction", -1));
    }

    public void setNote(String note) {
        setValue("note", note);
    }

    public String getNote() {
        return readValue("note");
    }

}
