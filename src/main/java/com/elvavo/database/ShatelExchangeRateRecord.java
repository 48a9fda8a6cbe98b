/*
 * Maps a row of the exchange rate table onto a DatabaseRecord, and its columns are read and
 * written by name. createTable must run before any record is stored. A repeat call leaves the
 * existing table as it is, and errors are only logged.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

/**
 * One row per serverId, enforced by UNIQUE. Only serverId and carrier are kept.
 */
public class ShatelExchangeRateRecord extends DatabaseRecord {

	static final public ElvavoTable table = ElvavoTable.ShatelExchangeRate;
	static final protected String tableName = table.getTableName();

	protected ShatelExchangeRateRecord()
	{
	}
	
	protected static void createTable(SQLiteDatabase db) {
	    // Because SQLite treats each NULL as distinct, UNIQUE(serverId) still allows several rows
	    // whose serverId is null.
	    final String sql = "CREATE TABLE IF NOT EXISTS "
			    + tableName
			    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			    + "serverId VARCHAR,"
			    + "carrier VARCHAR,"
			    + "UNIQUE (serverId)"
			    + ");";
	
	    try {
	        db.execSQL(sql);
	    } catch (Exception ex) {
	        ElvavoLog.errorWithThrowable("Error on create DBShatelExchangeRate", ex);
	    }
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	public String getServerId() {
		return readValue("serverId");
	}

	public void setServerId(String serverId) {
		setValue("serverId", serverId);
	}

	public void setCarrier(String carrier) {
		setValue("carrier", carrier);
	}
}
