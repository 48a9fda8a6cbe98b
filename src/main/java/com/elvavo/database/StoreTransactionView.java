/*
 * Defines and drops the view that left-joins DBStoreTransaction rows to StoreTransactionCategory
 * on transactionId. createIndexes issues CREATE VIEW IF NOT EXISTS, so an existing view is kept
 * until dropView runs. Both methods log errors instead of throwing.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

class StoreTransactionView extends DBStoreTransaction {

	public static final ElvavoTable table3 = ElvavoTable.StoreTransactionView;
	public static final String viewName = table3.getTableName();

	protected static void createIndexes(SQLiteDatabase db) {
		// A transaction with no category still appears once, with null category columns. A
		// transaction in several categories appears once per category.
		String sql = "CREATE VIEW IF NOT EXISTS "
				+ viewName
				+ " AS SELECT "
				+ " * "
				+ " FROM " + DBStoreTransaction.tableName + " A2 LEFT JOIN " + StoreTransactionCategory.tableName + " A1 USING (transactionId) ";

		try {
			db.execSQL(sql);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBStoreTransactionView", e);
		}
	}

	protected static void dropView(SQLiteDatabase db) {
		String sql = "DROP VIEW IF EXISTS " + viewName;
		try {
			db.execSQL(sql);
		} catch (Exception e) {

			ElvavoLog.errorWithThrowable("Error on drop DBStoreTransactionView", e);
		}
	}

}
