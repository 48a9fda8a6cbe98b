/*
 * Creates the broadcast-message table, whose rows hold a date, a broadcastMessageId that must be
 * unique and a templateMessageId, and indexes _id, date and broadcastMessageId. Index creation
 * runs only after the CREATE succeeds, inside the same try. So an existing table or any failed
 * statement is logged rather than thrown, and the statements after it are skipped.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class BroadcastMessageTable extends DatabaseRecord {
    public static final ElvavoTable table = ElvavoTable.BroadcastMessage;
	private static final String tableName = table.getTableName();

    protected BroadcastMessageTable() {
        super();
    }

    protected static void createTable(SQLiteDatabase elvavoDatabase) {
        String create = "CREATE TABLE " + tableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," + "date INTEGER" + ","
                + "broadcastMessageId VARCHAR UNIQUE" + "," + "templateMessageId VARCHAR" + ");";
        try {
            elvavoDatabase.execSQL(create);

            //create index
            createIndexes(elvavoDatabase);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBBroadcastMessage", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "date"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "broadcastMessageId"));
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }
}
