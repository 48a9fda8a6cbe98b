/*
 * Defines the Attribute table, a store of name/value pairs qualified by type and an extra1 key,
 * and exposes each column as a string property. The unique rule on (name, type, extra1) with ON
 * CONFLICT REPLACE makes a save with an existing key overwrite the earlier row. recreateTable
 * rebuilds the table in place by copying rows into a temporary table, dropping the original,
 * renaming the copy and then restoring the indexes.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class DBAttribute extends DatabaseRecord {
	public static final ElvavoTable table = ElvavoTable.Attribute;
	private static final String tableName = table.getTableName();
	
	protected static void createTable(SQLiteDatabase db) {
		String createSql = "CREATE TABLE " + tableName + " (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
				"name VARCHAR," +
				"value BLOB," +
				"type VARCHAR," +
				"extra1 VARCHAR, " +
				"UNIQUE (name,type,extra1) ON CONFLICT REPLACE" +
				");";
		try {
			db.execSQL(createSql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBAttribute", e);
		}
	}
	
	/**
	 * Not wrapped in a try, so a failure propagates to the caller's catch; these three index
	 * definitions must match the ones dropped in dropTable.
	 */
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(AppDatabase.createIndexSql(tableName, "name"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "type"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "type", "name", "extra1"));
	}
	
	protected static void dropTable(SQLiteDatabase db) {
		// The index drops share one try, so the first failing drop skips the rest, but the table
		// drop below is still attempted.
		try {
            // Drop all index
            db.execSQL(AppDatabase.dropIndexSql(tableName, "name"));
            db.execSQL(AppDatabase.dropIndexSql(tableName, "type"));
            db.execSQL(AppDatabase.dropIndexSql(tableName, "type", "name", "extra1"));
        } catch (Exception dropIndexError) {
            ElvavoLog.errorWithThrowable("Error on drop index DBAttribute", dropIndexError);
        }

        try {
            // Drop the table
            db.execSQL(AppDatabase.dropTableSql(tableName));
        } catch (Exception dropTableError) {
            ElvavoLog.errorWithThrowable("Error on drop DBAttribute", dropTableError);
        }
    }

    protected static void recreateTable(SQLiteDatabase db){
        String tmpTableName = "attribute_tmp";
        // Mirrors the column list and order of createTable, which the SELECT * copy below depends
        // on.
        String createSql = "CREATE TABLE " + tmpTableName + " (" +
                "_id" +  " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name" + " VARCHAR," +
                "value" + " BLOB," +
                "type" + " VARCHAR," +
                "extra1" + " VARCHAR," +
                "UNIQUE (" + "name" + "," + "type" + "," + "extra1" + ") ON CONFLICT REPLACE" +
                ");";
        try {
            db.execSQL(createSql);
        }catch (Exception createTmpTableError){
            ElvavoLog.errorWithThrowable("Error on creating tmp table", createTmpTableError);
            return;
        }

        // The copy matches columns by position; under the temporary table's REPLACE rule, source
        // rows sharing name, type and extra1 collapse to the last one copied. A failed copy
        // returns before anything is dropped, so the original keeps its data.
        String insertDbSql = "INSERT INTO " + tmpTableName + " SELECT * FROM " + tableName;
        try {
            db.execSQL(insertDbSql);
        }catch (Exception insertTmpTableError){
            ElvavoLog.errorWithThrowable("Error on inserting tmp table", insertTmpTableError);
            return;
        }

        try {
            dropTable(db);
            db.execSQL("ALTER TABLE " + tmpTableName + " RENAME TO " + tableName);
            createIndexes(db);
        }catch (Exception renameTableError){
            ElvavoLog.errorWithThrowable("Error on rename tmp table", renameTableError);
        }
    }

	protected DBAttribute() {
	}

	public String getType() {
		return readValue("type");
	}

	public void setType(String type) {
		setValue("type", type);
	}

	public String getName() {
		return readValue("name");
	}

	public void setName(String name) {
		setValue("name", name);
	}

	public String getValue() {
		return readValue("value");
	}

	/**
	 * Overloads the inherited two-argument setValue; the call inside binds to that form and does
	 * not recurse.
	 */
	public void setValue(String value) {
		setValue("value", value);
	}
	
	public String getExtra1() {
		return readValue("extra1");
	}

	public void setExtra1(String extra1) {
		setValue("extra1", extra1);
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}
}
