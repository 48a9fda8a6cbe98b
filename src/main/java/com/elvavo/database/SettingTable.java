/*
 * Stores application settings as key/value string rows with a unique key, and offers static save
 * and load helpers that turn numbers and booleans into strings and back. Each save fetches or
 * builds the record for a key through DatabaseObjectFactory.SettingDao in a fresh ObjectContext,
 * sets its value and saves that context.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;

import java.util.Map;

public class SettingTable extends DatabaseRecord {

	static final public ElvavoTable table = ElvavoTable.Setting;
	static final protected Map<String, SettingTable> cache = Maps.newConcurrentMap();
	static final private String tableName = table.getTableName();

	protected SettingTable()
	{
	}
	
	protected static void createTable(SQLiteDatabase db) {
	    // Without IF NOT EXISTS, a second call throws on the existing table; the exception is
	    // logged and createKeyIndex is skipped.
	    final String sql = "CREATE TABLE " + tableName
			    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			    + "key VARCHAR UNIQUE,"
			    + "value VARCHAR)";
	
	    try {
	        db.execSQL(sql);
	        createKeyIndex(db);
	    } catch (Exception ex) {
	        ElvavoLog.errorWithThrowable("Error on create DBSetting", ex);
	    }
	}

	private static void createKeyIndex(SQLiteDatabase db)
	{
		db.execSQL(AppDatabase.createIndexSql(tableName, "key"));
	}

	public void setValue(String value) {
		setValue("value", value);
	}

	public String getSettingValue() {
		return readValue("value");
	}

	public void setKey(String key) {
		setValue("key", key);
	}

	public String getKey() {
		return readValue("key");
	}
	
	/**
	 * Synchronized on the class, so a getSetting-then-save sequence finishes before another
	 * starts. Returns the record's getId after saving.
	 */
	public static synchronized long saveString(final String key, final String value) {
		ObjectContext context = new ObjectContext();
        SettingTable setting = DatabaseObjectFactory.SettingDao.getSetting(key, context);
        setting.setValue(value);
        context.saveAllReplacing(true);
        return setting.getId();
	}

	public static long saveInt(final String key, final int value) {
		return saveString(key, String.valueOf(value));
	}

	public static long saveLong(final String key, final long value) {
		return saveString(key, String.valueOf(value));
	}
	
	public static long saveDouble(final String key, final double value) {
		return saveString(key, String.valueOf(value));
	}
	
	public static long saveBoolean(final String key, final boolean value) {
		// Booleans are stored as "1" or "0", the form loadBoolean parses first.
		return saveInt(key, value ? 1 : 0);
	}

	/**
	 * Picks the typed saver by runtime type; values of any other type, including null, are not
	 * stored.
	 */
	public static long saveValue(final String key, final Object value) {
		if (value instanceof String) {
			saveString(key, (String) value);
		} else if (value instanceof Boolean) {
			saveBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			saveInt(key, (Integer) value);
		} else if (value instanceof Long) {
			saveLong(key, (Long) value);
		} else if (value instanceof Double) {
			saveDouble(key, (Double) value);
		}
		return 0;
	}
	
	public static String loadString(final String key) {
		return DatabaseObjectFactory.SettingDao.getSetting(key, new ObjectContext()).getSettingValue();
	}

	public static boolean loadBoolean(final String key, boolean defaultValue) {
		boolean value = defaultValue;
		String stringValue = null;
		try {
			stringValue = SettingTable.loadString(key);
			if (stringValue != null) {
				// Any nonzero integer string reads as true; a null value keeps defaultValue.
				value = Integer.parseInt(stringValue) != 0;
			}
		} catch (NumberFormatException ex){
			// Text that is not an integer falls back to Boolean.parseBoolean, so "true" in any
			// case gives true and "yes" gives false.
			value = Boolean.parseBoolean(stringValue);
		} catch (Exception ex) {
			// Other failures, such as one thrown by loadString, are logged and defaultValue is
			// returned.
			ElvavoLog.errorWithThrowable("ElvavoConnect", ex.getMessage(), ex);
		}
		
		return value;
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

}
