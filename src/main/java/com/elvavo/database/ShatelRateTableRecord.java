/*
 * Defines a SQLite table holding the etags of the charging-rate and exchange-rate data together
 * with an origin country code, plus a record that reads and writes them through readValue and
 * setValue.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;

public class ShatelRateTableRecord extends DatabaseRecord {

	static final public ElvavoTable table = ElvavoTable.ShatelRateTable;
	static final protected String tableName = table.getTableName();

	protected ShatelRateTableRecord()
	{
	}

	protected static void createTable(SQLiteDatabase db) {
		// All three data columns are NOT NULL, so each setter must be called before a row is
		// saved.
		final String sql = "CREATE TABLE IF NOT EXISTS "
				+ tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "chargingRateEtag VARCHAR NOT NULL,"
				+ "exchangeRateEtag VARCHAR NOT NULL,"
				+ "originCountryCode VARCHAR NOT NULL"
				+ ");";

		try {
			db.execSQL(sql);
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Error on create DBShatelRateTable", ex);
		}
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	public String getChargingRateEtag() {
		String result = readValue("chargingRateEtag");
		// Null, empty or the literal "null" in any case becomes "", so callers can compare the
		// etag without a null check; getOriginCountryCode applies no such mapping and may return
		// null.
		if(TextUtils.isEmpty(result) || result.equalsIgnoreCase("null"))
		{
			result = "";
		}
		return result;
	}

	public void setChargingRateEtag(String rateEtag) {
		setValue("chargingRateEtag", rateEtag);
	}

	public String getExchangeRateEtag() {
		String result =  readValue("exchangeRateEtag");
		if(TextUtils.isEmpty(result) || result.equalsIgnoreCase("null"))
		{
			result = "";
		}
		return result;
	}

	public void setExchangeRateEtag(String exchangeRateEtag) {
		setValue("exchangeRateEtag", exchangeRateEtag);
	}

	public String getOriginCountryCode() {
		return readValue("originCountryCode");
	}

	public void setOriginCountryCode(String originCountryCode) {
		setValue("originCountryCode", originCountryCode);
	}

}
