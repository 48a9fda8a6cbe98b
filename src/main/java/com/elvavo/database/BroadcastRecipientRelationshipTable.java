/*
 * Creates a link table pairing a broadcastMessageId with a recipientId, both required, and indexes
 * _id and each id column. The create and index statements share one try, so any failure is logged
 * instead of thrown and the remaining statements are skipped.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class BroadcastRecipientRelationshipTable extends DatabaseRecord {
    public static final ElvavoTable table = ElvavoTable.BroadcastRecipientRelationship;
	public static final String tableName = table.getTableName();
	
    protected static void createTable(SQLiteDatabase elvavoDatabase) {
        // UNIQUE(broadcastMessageId,recipientId) lets a broadcast list many recipients, and a
        // recipient appear in many broadcasts, but rejects the same pair twice.
        String create = "CREATE TABLE " + tableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ","
                + "broadcastMessageId VARCHAR NOT NULL" + ","
                + "recipientId VARCHAR NOT NULL" + ",UNIQUE(broadcastMessageId,recipientId));";

        try {
            elvavoDatabase.execSQL(create);

            //create index
            createIndexes(elvavoDatabase);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBBroadcastRecipientRelationship", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "broadcastMessageId"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "recipientId"));
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }
}
