/*
 * Defines the Relationship table, which links two row ids under an integer relationship kind such
 * as CHATROOM_CHATPARTICIPANT. The unique rule has no conflict clause, so SQLite's default ABORT
 * rejects inserting an existing (relastionship, rowId1, rowId2) triple.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class DBRelationship extends DatabaseRecord {
	
	public enum RelationshipType {
		INVALID,
		CHATROOM_CHATPARTICIPANT;
		
		/**
		 * Maps a stored integer to the constant at that ordinal: 1 gives CHATROOM_CHATPARTICIPANT,
		 * while 0, negatives and anything from 2 up give INVALID.
		 */
		public static RelationshipType valueOf(int val) {
			if (val < 0 || val >= RelationshipType.values().length) {
				return INVALID;
			} else {
				return RelationshipType.values()[val];
			}
		}
	}
	public static final ElvavoTable table = ElvavoTable.Relationship;
	private static final String tableName = table.getTableName();
	
	protected DBRelationship() {
	}
	
	protected static void createTable(SQLiteDatabase database) {
		String createSQL = "CREATE TABLE " + tableName + " (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"relastionship INTEGER," +
				"rowId1 INTEGER," +
				"rowId2 INTEGER," +
				"UNIQUE(relastionship,rowId1,rowId2)" +
				");";
		try {
			database.execSQL(createSQL);
			createIndexes(database);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBRelationship", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase database) {
		database.execSQL(AppDatabase.createIndexSql(tableName, "relastionship"));
		database.execSQL(AppDatabase.createIndexSql(tableName, "rowId1"));
		database.execSQL(AppDatabase.createIndexSql(tableName, "rowId2"));
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

}
