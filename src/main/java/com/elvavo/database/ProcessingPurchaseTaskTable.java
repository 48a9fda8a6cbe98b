/*
 * Defines a SQLite table of pending purchase tasks, each holding a server item id and data,
 * beneficiary identifiers, a store type and a creation time, plus a write-only record whose
 * setters fill those columns through the inherited setValue. The table is created with IF NOT
 * EXISTS, so createTable can run again on an existing database without error.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class ProcessingPurchaseTaskTable extends DatabaseRecord {

	static final public ElvavoTable table = ElvavoTable.ProcessingPurchaseTask;
	static final protected String tableName = table.getTableName();

	protected ProcessingPurchaseTaskTable()
	{
	}

	protected static void createTable(SQLiteDatabase db) {
		// createTime is the only NOT NULL column besides _id, so setCreateTime must be called
		// before a row is saved.
		final String sql = "CREATE TABLE IF NOT EXISTS "
				+ tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "serverItemId VARCHAR,"
				+ "serverItemData VARCHAR,"
				+ "beneficiaryJid VARCHAR,"
				+ "beneficiarySocialId VARCHAR,"
				+ "beneficiarySocialName VARCHAR,"
				+ "beneficiarySocialType VARCHAR,"
				+ "storeType VARCHAR,"
				+ "createTime INTEGER NOT NULL"
				+ ");";
		try {
			db.execSQL(sql);
		}
		catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Error on create DBProcessingPurchaseTask", ex);
		}
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	public void setServerItemId(String session) {
		setValue("serverItemId", session);
	}

	public void setServerItemData(String data) {
		setValue("serverItemData", data);
	}

	public void setBeneficiaryJid(String jid) {
		setValue("beneficiaryJid", jid);
	}

	public void setBeneficiarySocialId(String socialId) {
		setValue("beneficiarySocialId", socialId);
	}

	public void setBeneficiarySocialName(String socialName) {
		setValue("beneficiarySocialName", socialName);
	}

	public void setBeneficiarySocialType(String socialType) {
		setValue("beneficiarySocialType", socialType);
	}

	public void setStoreType(String storeType) {
		setValue("storeType", storeType);
	}

	public void setCreateTime(long createTime) {
		setValue("createTime", createTime);
	}
}
