/*
 * Defines a SQLite table of currency exchange rates, each with a source and target currency, a
 * REAL rate, a precision and two display formats, plus a record with setters for each column and
 * getters for the target currency, rate and formats.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;

public class ShatelExchangeRateInfoRecord extends DatabaseRecord {

	static final public ElvavoTable table = ElvavoTable.ShatelExchangeRateInfo;
	static final protected String tableName = table.getTableName();

	protected ShatelExchangeRateInfoRecord()
	{
	}
	
	protected static void createTable(SQLiteDatabase db) {
	    // fromCurrency, toCurrency and precision are NOT NULL, so those three setters must run
	    // before a row is saved; rate and the display formats may stay null.
	    final String sql = "CREATE TABLE IF NOT EXISTS "
			    + tableName
			    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			    + "serverId VARCHAR,"
			    + "fromCurrency INTEGER NOT NULL,"
			    + "toCurrency INTEGER NOT NULL,"
			    + "rate REAL,"
			    + "precision INTEGER NOT NULL,"
			    + "displayFormatInDollar VARCHAR,"
			    + "displayFormatInCent VARCHAR"
			    + ");";
	
	    try {
	        db.execSQL(sql);
	    } catch (Exception ex) {
	        ElvavoLog.errorWithThrowable("Error on create DBShatelExchangeRateInfo", ex);
	    }
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	public void setServerId(String serverId) {
		setValue("serverId", serverId);
	}

	public void setFromCurrency(int fromCurrency) {
		setValue("fromCurrency", fromCurrency);
	}

	public int getToCurrency() {
		// Passes 0 as the value to use when the column is unset; getRate does the same for the
		// rate.
		return getInt("toCurrency", 0);
	}

	public void setToCurrency(int toCurrency) {
		setValue("toCurrency", toCurrency);
	}

	public float getRate() {
		return getFloat("rate", 0);
	}

	public void setRate(float rate) {
		setValue("rate", rate);
	}

	public void setPrecision(int precision) {
		setValue("precision", precision);
	}

	public String getDisplayFormatInDollar() {
		String result = readValue("displayFormatInDollar");
		// An unset or empty column, or the literal text "null" in any case such as "NULL", comes
		// back as "", so callers never get null; getDisplayFormatInCent follows the same rule.
		if(TextUtils.isEmpty(result) || result.equalsIgnoreCase("null"))
		{
			return "";
		}
		return result;
	}

	public void setDisplayFormatInDollar(String displayFormatInDollar) {
		setValue("displayFormatInDollar", displayFormatInDollar);
	}

	public String getDisplayFormatInCent() {
		String result = readValue("displayFormatInCent");
		if(TextUtils.isEmpty(result) || result.equalsIgnoreCase("null"))
		{
			return "";
		}
		return result;
	}

	public void setDisplayFormatInCent(String displayFormatInCent) {
		setValue("displayFormatInCent", displayFormatInCent);
	}
}
