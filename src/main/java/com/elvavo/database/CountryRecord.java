/*
 * Stores country entries, one row per country code and language, in a SQLite table. createTable
 * builds the table and indexes it by code, order and call code. The setters and getters read and
 * write single columns by name through the base record.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class CountryRecord extends DatabaseRecord{
    public static final ElvavoTable table = ElvavoTable.Country;
    protected static final String tableName = table.getTableName();

    protected CountryRecord(){

    }

    protected static void createTable(SQLiteDatabase db) {
        // UNIQUE(countyCode,language) allows the same country code once per language, so one
        // country can have a row for each translation of its name. A second insert with the same
        // pair breaks the constraint.
        String SQL = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "sectionName VARCHAR,"
        + "name VARCHAR,"
        + "countyCode VARCHAR NOT NULL,"
        + "countryOrder INTEGER,"
        + "callCode INTEGER,"
        + "language VARCHAR NOT NULL,"
        + "UNIQUE(countyCode,language));";

        // If creating the table or any index throws, the error is only logged and never reaches
        // the caller. An index failure after the table exists leaves the table with only the
        // indexes created before it.
        try {
            db.execSQL(SQL);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBElvavoRatesTable", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, "countyCode"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "countryOrder"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "callCode"));
    }


    @Override
    public ElvavoTable getTable() {
        return table;
    }

    public void setSectionName(String sectionName){ setValue("sectionName",sectionName);}

    public String getName() {
        return readValue("name");
    }

    public void setName(String name){ setValue("name",name);}

    public String getCountryCode() {
        return readValue("countyCode");
    }

    public void setCountryCode(String countyCode){ setValue("countyCode",countyCode);}

    public void setCallCode(int callCode){setValue("callCode", callCode);}

    public int getCallCode() {
       // The call code is read through getInt with -1 as the default it passes.
       return getInt("callCode",-1);
    }

    public void setCountryOrder(int countryOrder){setValue("countryOrder", countryOrder);}

    public void setLanguage(String language){setValue("language",language);}
}
