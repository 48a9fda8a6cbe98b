/*
 * Schema for a table of YouTube videos keyed by a unique youtubeId, with title, views, duration,
 * thumbnail and lastViewTime. createTable builds it with indexes on youtubeId and lastViewTime,
 * and getTable ties records to ElvavoTable.YouTubeHistory.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class YouTubeHistoryTable extends DatabaseRecord {
	
	public static final ElvavoTable table = ElvavoTable.YouTubeHistory;
	private static final String tableName = table.getTableName();

	protected YouTubeHistoryTable() {
		super();
	}
	
	protected static void createTable(SQLiteDatabase pDb) {
		final String STR_SQL_CREATE_YOUTUBEHISTORY_TABLE=
			"CREATE TABLE " + tableName + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ",youtubeId VARCHAR UNIQUE"
			+ ",title VARCHAR"
			+ ",numOfViews INTEGER"
			+ ",duration INTEGER"
			+ ",thumbnailUrl VARCHAR"
			+ ",lastViewTime INTEGER"
			+ ");"
			;

		// A repeated youtubeId breaks the UNIQUE constraint. Errors from the table or its indexes
		// are logged, not thrown, so a failed index can leave the table in place without it.
		try {
			pDb.execSQL(STR_SQL_CREATE_YOUTUBEHISTORY_TABLE);
			createIndexes(pDb);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on drop DBYouTubeHistory", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase pDb) {
		pDb.execSQL(AppDatabase.createIndexSql(tableName, "youtubeId"));
		pDb.execSQL(AppDatabase.createIndexSql(tableName, "lastViewTime"));
	}

	
	@Override
	public ElvavoTable getTable() {
		return YouTubeHistoryTable.table;
	}
}
