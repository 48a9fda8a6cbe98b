/*
 * Creates the link table relating package items to assets, where each row ties an itemId,
 * categoryId and assetId to an assetOrder. The three ids together are unique, so an asset appears
 * once per item and category. createTable issues the CREATE and then indexes on _id, itemId and
 * assetId, logging any failure.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class StorePackageAssetRelationship extends DatabaseRecord {

	public static final ElvavoTable table = ElvavoTable.StorePackageAssetRelationship;
	public static final String tableName = table.getTableName();

	protected static void createTable(SQLiteDatabase db) {

		// StorePackageAssetView joins this table to StoreItemAsset on both assetId and categoryId,
		// so those two columns must match the asset table's values exactly.
		String sql = "CREATE TABLE " + tableName + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"itemId VARCHAR NOT NULL," +
				"categoryId VARCHAR NOT NULL," +
				"assetId VARCHAR NOT NULL," +
				"assetOrder INTEGER," +
				"UNIQUE(itemId,categoryId,assetId));";
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBStorePackageAssetRelationship", e);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "itemId"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "assetId"));
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

}
