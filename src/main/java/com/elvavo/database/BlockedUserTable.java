/*
 * Keeps the blocked-user table, with one row per jid, where jid is required, unique and indexed,
 * and asks the server for the block list. createTable runs the CREATE statement and then the index
 * inside one try, so a failure in either is logged instead of thrown, and a failed create skips
 * the index. Records fill the jid column through setJid.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.connect.object.ElvavoIQCallback;

public class BlockedUserTable extends DatabaseRecord{
    public static final ElvavoTable table = ElvavoTable.BlockedUser;
    protected static final String tableName = table.getTableName();

    protected BlockedUserTable() {
    }

    protected static void createTable(SQLiteDatabase elvavoDatabase) {
        String create = "CREATE TABLE " + tableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," + "jid VARCHAR UNIQUE NOT NULL" + ");";
        try {
            elvavoDatabase.execSQL(create);

            //create index
            createIndexes(elvavoDatabase);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBBlockedUser", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db){
        db.execSQL(AppDatabase.createIndexSql(tableName, "jid"));
    }

    public void setJid(String jid) {
        setValue("jid", jid);
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    /**
     * Request the blocked users to the server
     */
    public static void requestBlockedUsers(Channel channel) {
        // The cast selects the sendIQ overload that takes an ElvavoIQCallback, and passing null
        // sends the block-list request with no callback attached here.
        channel.sendIQ(ElvavoBlockIQ.createBlocklist(), (ElvavoIQCallback) null);
    }
}
