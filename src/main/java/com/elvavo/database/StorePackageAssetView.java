/*
 * Defines and drops a view of store item assets left-joined to their package relationships on
 * assetId and categoryId. createIndexes issues CREATE VIEW IF NOT EXISTS, and getTable returns the
 * view entry so records of this class read from the view.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

class StorePackageAssetView extends StoreItemAsset {

	public static final ElvavoTable table2 = ElvavoTable.StorePackageAssetView;
	public static final String viewName = table2.getTableName();

	@Override
	public ElvavoTable getTable() {
		return table2;
	}

	protected static void createIndexes(SQLiteDatabase db) {

		// An asset with no relationship still appears once, with null relationship columns. An
		// asset linked to several items appears once per link.
		String sql = "CREATE VIEW IF NOT EXISTS " + viewName + " AS SELECT "
				+ " * "
				+ " FROM " + StoreItemAsset.tableName + " A1 LEFT JOIN " + StorePackageAssetRelationship.tableName + " A2 USING (assetId,categoryId) ";

		try {
			db.execSQL(sql);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBStorePackageAssetView", e);
		}
	}

	protected static void dropView(SQLiteDatabase db) {

		String sql = "DROP VIEW IF EXISTS " + viewName;

		try {
			db.execSQL(sql);
		} catch (Exception e) {

			ElvavoLog.errorWithThrowable("Error on drop DBStorePackageAssetView", e);
		}
	}

}
