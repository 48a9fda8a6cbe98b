/*
 * Maps one row of the charging rate info table onto a DatabaseRecord. createTable defines the
 * schema, and each getter or setter reads or writes one column by name through readValue,
 * setValue, getFloat or getInt, so those names must match the CREATE statement exactly. The static
 * table and tableName tie the record to ElvavoTable.ShatelChargingRateInfo. Several rows can hold
 * the same serverId.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

/**
 * serverId is not unique here, so several rows can share it. blocked is NOT NULL with no default,
 * so setBlocked must be called before insert.
 */
public class ShatelChargingRateInfoRecord extends DatabaseRecord {

	static final public ElvavoTable table = ElvavoTable.ShatelChargingRateInfo;
	static final protected String tableName = table.getTableName();

	protected ShatelChargingRateInfoRecord()
	{
	}
	
	protected static void createTable(SQLiteDatabase db) {
	    // IF NOT EXISTS makes a second call a no-op on an existing table. It also means a changed
	    // schema here never reaches a device that already has the table.
	    final String sql = "CREATE TABLE IF NOT EXISTS "
			    + tableName
			    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			    + "serverId VARCHAR,"
			    + "destinationCountryCode VARCHAR,"
			    + "name VARCHAR,"
			    + "packageId VARCHAR,"
			    + "homeArea VARCHAR,"
			    + "originArea VARCHAR,"
			    + "destinationPrefixs VARCHAR,"
			    + "connectionFee REAL,"
			    + "rate REAL,"
			    + "rateUnit VARCHAR,"
			    + "blocked INTEGER NOT NULL"
			    + ");";
	
	    // Any SQL error is only logged and swallowed, so a caller gets no sign that the table was
	    // not created.
	    try {
	        db.execSQL(sql);
	    } catch (Exception ex) {
	        ElvavoLog.errorWithThrowable("Error on create ShatelChargingRateInfo", ex);
	    }
	}

	@Override
	public ElvavoTable getTable() {
		// Names the table this record belongs to; it is the same static constant that createTable
		// builds its table name from.
		return table;
	}

	public void setServerId(String serverId) {
		setValue("serverId", serverId);
	}

	public String getDestinationCountryCode() {
		return readValue("destinationCountryCode");
	}

	public void setDestinationCountryCode(String destinationCountryCode) {
		setValue("destinationCountryCode", destinationCountryCode);
	}

	public String getName() {
		return readValue("name");
	}

	public void setName(String name) {
		setValue("name", name);
	}

	public void setPackageId(String packageId) {
		setValue("packageId", packageId);
	}

	public void setHomeArea(String homeAlea) {
		setValue("homeArea", homeAlea);
	}
	
	public void setOriginArea(String originArea) {
		setValue("originArea", originArea);
	}

	public String getDestinationPrefixs() {
		return readValue("destinationPrefixs");
	}

	public void setDestinationPrefixs(String destinationPrefixs) {
		setValue("destinationPrefixs", destinationPrefixs);
	}

	/**
	 * 0 is passed as the default for an unset fee.
	 */
	public float getConnectionFee() {
		return getFloat("connectionFee", 0);
	}

	public void setConnectionFee(float connectionFee) {
		setValue("connectionFee", connectionFee);
	}

	/**
	 * 0 is passed as the default for an unset rate.
	 */
	public float getRate() {
		// The rate is stored as REAL and read back as a float, so values that a float cannot
		// represent exactly come back rounded.
		return getFloat("rate", 0);
	}

	public void setRate(float rate) {
		setValue("rate", rate);
	}

	public String getRateUnit() {
		return readValue("rateUnit");
	}

	public void setRateUnit(String rateUnit) {
		setValue("rateUnit", rateUnit);
	}

	/**
	 * Only a stored 1 counts as blocked. setBlocked writes only 1 or 0.
	 */
	public boolean isBlocked() {
		return getInt("blocked", 0) == 1;
	}

	public void setBlocked(boolean blocked) {
		// blocked is written as 1 or 0 because SQLite has no boolean type; this matches the single
		// == 1 test in isBlocked.
		setValue("blocked", blocked ? 1 : 0);
	}
}
