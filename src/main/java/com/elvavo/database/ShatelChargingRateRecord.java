/*
 * Defines a SQLite table of charging rates, one row per server id, with carrier, start and end
 * dates, table type and currency, plus a record whose setters fill those columns and whose
 * getServerId reads the id back.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class ShatelChargingRateRecord extends DatabaseRecord {

	static final public ElvavoTable table = ElvavoTable.ShatelChargingRate;
	static final protected String tableName = table.getTableName();

	protected ShatelChargingRateRecord()
	{
	}
	
	protected static void createTable(SQLiteDatabase db) {
	    // UNIQUE (serverId) makes a second row with the same server id fail on plain insert;
	    // startDate, endDate and currency are NOT NULL, so their setters must be called before
	    // saving.
	    final String sql = "CREATE TABLE IF NOT EXISTS "
			    + tableName
			    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			    + "serverId VARCHAR,"
			    + "carrier VARCHAR,"
			    + "startDate INTEGER NOT NULL,"
			    + "endDate INTEGER NOT NULL,"
			    + "tableType VARCHAR,"
			    + "currency INTEGER NOT NULL,"
			    + "UNIQUE (serverId)"
			    + ");";
	
	    try {
	        db.execSQL(sql);
	    } catch (Exception ex) {
	        ElvavoLog.errorWithThrowable("Error on create DBShatelChargingRate", ex);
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

	public void setStartDate(long startDate) {
		setValue("startDate", startDate);
	}

	public void setEndDate(long endDate) {
		setValue("endDate", endDate);
	}

	public void setTableType(String tableType) {
		setValue("tableType", tableType);
	}

	public void setCurrency(int currency) {
		setValue("currency", currency);
	}
}
