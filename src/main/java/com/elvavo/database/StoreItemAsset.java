/*
 * Creates the store item asset table, where each assetId is unique within a categoryId and carries
 * optional image path, file path and file hash. createTable runs the CREATE and then builds
 * indexes on _id and assetId; an error at any point is logged, not thrown. StorePackageAssetView
 * extends this class and joins this table with StorePackageAssetRelationship.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class StoreItemAsset extends DatabaseRecord {

	public static final ElvavoTable table = ElvavoTable.StoreItemAsset;
	public static final String tableName = table.getTableName();
	private long rowId = -1;

	protected StoreItemAsset() {
		super();
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	protected static void createTable(SQLiteDatabase db) {

		String sql = "CREATE TABLE " + tableName + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"assetId VARCHAR NOT NULL," +
				"categoryId VARCHAR NOT NULL," +
				"imagePath VARCHAR," +
				"filePath VARCHAR," +
				"fileHash VARCHAR," +
				"UNIQUE(assetId,categoryId));";
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBStoreItemAsset", e);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "assetId"));
	}

}
