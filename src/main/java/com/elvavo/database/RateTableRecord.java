/*
 * Stores rates per country in a SQLite table, one row per unique country code, with a call code
 * and SMS, landline and mobile rates. createTable builds and indexes the table, and the accessors
 * map single columns through the base record.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class RateTableRecord extends DatabaseRecord {
    public static final ElvavoTable table = ElvavoTable.ElvavoRateTable;
    protected static final String tableName = table.getTableName();

    protected RateTableRecord() {

    }

    protected static void createTable(SQLiteDatabase db) {
        String SQL = "CREATE TABLE " + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "countryCode INTEGER UNIQUE NOT NULL,callCode INTEGER,"
                + "smsRate REAL,"
                + "landRate REAL,"
                + "mobileRate REAL"
                + ");";

        // Errors from creating the table or its indexes are only logged.
        try {
            db.execSQL(SQL);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBElvavoRatesTable", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, "countryCode"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "callCode"));
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    /**
     * The code arrives as a string but goes into an INTEGER column. SQLite's integer affinity
     * stores numeric text as an integer.
     */
    public void setCountryCode(String code){
        setValue("countryCode",code);
    }

    public void setCallCode(int callCode){
        setValue("callCode",callCode);
    }

    public float getSmsRate(){
        // The rate is read through getFloat with -1.0 as the default it passes.
        return getFloat("smsRate",-1.0f);
    }

    public void setSmsRate(float smsRate){
        setValue("smsRate",smsRate);
    }

    public void setLandRate(float landRate){
        setValue("landRate",landRate);
    }

    public void setMobileRate(float mobileRate){
        setValue("mobileRate",mobileRate);
    }
}
