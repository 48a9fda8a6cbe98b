/*
 * Schema for a table of YouKu videos keyed by a unique youkuId, with title, views, duration,
 * thumbnail and lastViewTime. createTable builds it with indexes on youkuId and lastViewTime, and
 * getTable ties records to ElvavoTable.YouKuHistory.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class YouKuHistoryTable extends DatabaseRecord {
	
	public static final ElvavoTable table = ElvavoTable.YouKuHistory;
	private static final String tableName = table.getTableName();

	protected YouKuHistoryTable() {
		super();
	}
	
	protected static void createTable(SQLiteDatabase pDb) {
		final String STR_SQL_CREATE_YOUKUHISTORY_TABLE=
			"CREATE TABLE " + tableName + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ",youkuId VARCHAR UNIQUE"
			+ ",title VARCHAR"
			+ ",numOfViews INTEGER"
			+ ",duration INTEGER"
			+ ",thumbnailUrl VARCHAR"
			+ ",lastViewTime INTEGER"
			+ ");"
			;

		// A repeated youkuId breaks the UNIQUE constraint. Errors from the table or its indexes
		// are logged, not thrown, so a failed index can leave the table in place without it.
		try {
			pDb.execSQL(STR_SQL_CREATE_YOUKUHISTORY_TABLE);
			createIndexes(pDb);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBYouKuHistory", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase pDb) {
		pDb.execSQL(AppDatabase.createIndexSql(tableName, "youkuId"));
		pDb.execSQL(AppDatabase.createIndexSql(tableName, "lastViewTime"));
	}

	
	@Override
	public ElvavoTable getTable() {
		return YouKuHistoryTable.table;
	}
}
