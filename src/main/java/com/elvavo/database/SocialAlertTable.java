/*
 * Defines a SQLite table of name/value parameter pairs for social alerts, each column indexed on
 * its own, plus a record with a setter for each.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class SocialAlertTable extends DatabaseRecord {

	static final public ElvavoTable table = ElvavoTable.SocialAlert;
	static final public String tableName = table.getTableName();

	protected SocialAlertTable()
	{
	}

	protected static void createTable(SQLiteDatabase db) {
		// Both columns are NOT NULL, so both setters must be called before saving; if the CREATE
		// statement throws, the indexes are skipped.
		final String sql = "CREATE TABLE IF NOT EXISTS "
				+ tableName
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "paramName VARCHAR NOT NULL,"
				+ "paramValue VARCHAR NOT NULL"
				+ ");";

		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Error on create DBSocialAlert", ex);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(AppDatabase.createIndexSql(tableName, "paramName"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "paramValue"));
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	public void setParamName(String paramName) {
		setValue("paramName", paramName);
	}

	public void setParamValue(String paramValue) {
		setValue("paramValue", paramValue);
	}
}
