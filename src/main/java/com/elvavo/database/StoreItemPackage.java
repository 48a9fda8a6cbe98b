/*
 * Creates the store item package table: one row per itemId with its category, order, type, icon
 * paths, names and asset list. createTable issues the CREATE and then indexes on _id, itemId and
 * categoryId in one try, so a failure is logged and the remaining statements are skipped.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class StoreItemPackage extends DatabaseRecord {

	public static final ElvavoTable table = ElvavoTable.StoreItemPackage;
	public static final String tableName = table.getTableName();

	protected static void createTable(SQLiteDatabase db) {

		// itemId alone is unique, so the same item cannot be stored under two categories.
		// packageOrder and type are plain integers with no constraint.
		String sql = "CREATE TABLE " + tableName + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"itemId VARCHAR NOT NULL," +
				"categoryId VARCHAR NOT NULL," +
				"packageOrder INTEGER," +
				"type INTEGER," +
				"tabIconPath VARCHAR," +
				"packageIconUri VARCHAR," +
				"names VARCHAR," +
				"assetList VARCHAR," +
				"UNIQUE(itemId));";
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBStoreItemPackage", e);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "itemId"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "categoryId"));
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

}
