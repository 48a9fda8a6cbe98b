/*
 * Maps the table linking store transactions to categories, holding each categoryId and
 * transactionId pair at most once. createTable builds the table and indexes on _id, transactionId
 * and categoryId. dropTable removes those indexes and then the table in separate try blocks, and
 * the public recreateTable chains the two. The setters write both ids through
 * DatabaseRecord.setValue, and StoreTransactionView joins DBStoreTransaction to this table on
 * transactionId.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class StoreTransactionCategory extends DatabaseRecord {

	public static final ElvavoTable table = ElvavoTable.StoreTransactionCategory;
	public static final String tableName = table.getTableName();

	protected static void createTable(SQLiteDatabase db) {

		String sql = "CREATE TABLE " + tableName + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"categoryId VARCHAR NOT NULL," +
				"transactionId VARCHAR NOT NULL," +
				"UNIQUE(categoryId,transactionId));";
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBStoreTransactionCategory", e);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "transactionId"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "categoryId"));
	}

	/**
	 * The index drops share one try, so one failure skips the rest of them, but the table drop
	 * below still runs.
	 */
	protected static void dropTable(SQLiteDatabase db) {
		try {

			db.execSQL(AppDatabase.dropIndexSql(tableName, "_id"));
			db.execSQL(AppDatabase.dropIndexSql(tableName, "transactionId"));
			db.execSQL(AppDatabase.dropIndexSql(tableName, "categoryId"));
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Error on drop index DBStoreTransactionCategory", ex);
		}

		try {

			db.execSQL(AppDatabase.dropTableSql(tableName));
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on drop DBStoreTransactionCategory", e);
		}
	}

	/**
	 * Public, unlike SocialContact's protected recreateTable. All rows are lost, and creation runs
	 * even if the drop only logged an error.
	 */
	public static void recreateTable(SQLiteDatabase db) {
		dropTable(db);
		createTable(db);
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	public void setTransactionId(String transactionId) {
		setValue("transactionId", transactionId);
	}

	public void setCategoryId(String categoryId) {
		setValue("categoryId", categoryId);
	}

}
