/*
 * Creates a link table that pairs a broadcastMessageId with a messageId, both required, and
 * indexes _id and each id column. The create and index statements share one try, so any failure is
 * logged instead of thrown and the statements after it are skipped.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class BroadcastOwningMessageRelationshipTable extends DatabaseRecord {
    public static final ElvavoTable table = ElvavoTable.BroadcastOwningMessageRelationship;
    public static final String tableName = table.getTableName();

    protected static void createTable(SQLiteDatabase elvavoDatabase) {
        // The table-level UNIQUE applies to the pair, not to either id alone, so one broadcast can
        // link many messages but a repeated pair is rejected by the database.
        String create = "CREATE TABLE " + tableName + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + "," + "broadcastMessageId VARCHAR NOT NULL"
                + "," + "messageId VARCHAR NOT NULL" + ",UNIQUE(broadcastMessageId,messageId));";

        try {
            elvavoDatabase.execSQL(create);

            // create index
            createIndexes(elvavoDatabase);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBBroadcastOwningMessageRelationship", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "broadcastMessageId"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "messageId"));
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }
}
