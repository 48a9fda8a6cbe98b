/*
 * Schema for a table of iTunes tracks keyed by a unique trackLink, with title, artist, thumbnail,
 * preview URL and lastViewTime. createTable builds it with indexes on artistName and lastViewTime,
 * and getTable ties records to ElvavoTable.iTunesHistory.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class iTunesHistoryTable extends DatabaseRecord {
	
	public static final ElvavoTable table = ElvavoTable.iTunesHistory;
	private static final String tableName = table.getTableName();

	protected iTunesHistoryTable() {
		super();
	}
	
	protected static void createTable(SQLiteDatabase pDb) {
		final String STR_SQL_CREATE_ITUNESHISTORY_TABLE=
			"CREATE TABLE " + tableName + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT" 
			+ ",trackLink VARCHAR UNIQUE" 
			+ ",title VARCHAR" 
			+ ",artistName VARCHAR"
			+ ",thumbnailUrl VARCHAR" 
			+ ",previewURL VARCHAR"
			+ ",lastViewTime INTEGER"
			+ ");"
			;

		// A repeated trackLink breaks the UNIQUE constraint. Errors from the table or its indexes
		// are logged, not thrown, so a failed index can leave the table in place without it.
		try {
			pDb.execSQL(STR_SQL_CREATE_ITUNESHISTORY_TABLE);
			createIndexes(pDb);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBiTunesHistory", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase pDb) {
		pDb.execSQL(AppDatabase.createIndexSql(tableName, "artistName"));
		pDb.execSQL(AppDatabase.createIndexSql(tableName, "lastViewTime"));
	}

	
	@Override
	public ElvavoTable getTable() {
		return iTunesHistoryTable.table;
	}
}
