/*
 * Maps rows of the additional identity table: it creates and drops the table with its indexes on a
 * raw SQLiteDatabase, renders a record for logs, and turns social graph entries into unsaved
 * records. Values go in as strings through the base record's setValue and are read back by column
 * name in toString, so the column names in createTable, the setters and toString must match. Each
 * schema step catches and logs its own exception rather than throwing, so callers get no signal
 * that creation or dropping failed.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;
import com.elvavo.management.messages.dto.SocialGraphEntry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One record per row; a row pairs a jid with an additional id, and the table allows that pair only
 * once.
 */
public class AdditionalIdentityRecord extends DatabaseRecord {

    /**
     * Shared by all instances and returned by getTable; TABLE_NAME is read from it once when the
     * class loads.
     */
    public static final ElvavoTable table = ElvavoTable.AdditionalIdentity;
    protected static final String TABLE_NAME = table.getTableName();

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("DBAdditionalIdentity: ");
        sb.append("id: ");
        // Each absent column prints as a dash, so a record with only jid "x" set renders as
        // "[DBAdditionalIdentity: id: -, jid: x graphId: -".
        sb.append(this.readValue("additionalId") == null ? "-" : this.readValue("additionalId"));
        sb.append(", jid: ");
        sb.append(this.readValue("jid") == null ? "-" : this.readValue("jid"));
        sb.append(" graphId: ");
        sb.append(this.readValue("graphId") == null ? "-" : this.readValue("graphId"));

        return sb.toString();

    }

    protected static void createTable(SQLiteDatabase db) {

        String sql = null;
        // createdTimestamp is a VARCHAR to match setCreatedTimestamp, which stores text.
        // UNIQUE(jid,additionalId) makes SQLite reject a second row with the same pair unless the
        // insert names a conflict rule.
        sql = "CREATE TABLE " + AdditionalIdentityRecord.TABLE_NAME + " (";
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "jid VARCHAR,";
        sql += "additionalId VARCHAR,";
        sql += "createdTimestamp VARCHAR,";
        sql += "graphId VARCHAR, ";
        sql += "UNIQUE(jid,additionalId) );";

        // Indexes are built only after the table exists; if CREATE TABLE throws, createIndexes is
        // skipped and the error is only logged.
        try {
            db.execSQL(sql);
            // add indexes
            createIndexes(db);

        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error creating DBAdditional Identity", e);

        }
    }

    /**
     * Each index has its own try, so a failure on the additionalId index does not stop the jid
     * index from being built.
     */
    private static void createIndexes(SQLiteDatabase db) {
        try {
            db.execSQL(AppDatabase.createIndexSql(TABLE_NAME, "additionalId"));
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on drop index DBAdditionalIdentity", e);
        }

        try {
            db.execSQL(AppDatabase.createIndexSql(TABLE_NAME, "jid"));
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on drop index DBAdditionalIdentity", e);
        }
    }

    /**
     * Indexes are dropped before the table, each in its own try, so an index that does not exist
     * is logged and the remaining drops still run.
     */
    protected static void dropTable(SQLiteDatabase db) {
        // drop indexes

        try {
            db.execSQL(AppDatabase.dropIndexSql(TABLE_NAME, "additionalId"));
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on drop index DBAdditionalIdentity", e);
        }

        try {
            db.execSQL(AppDatabase.dropIndexSql(TABLE_NAME, "jid"));
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on drop index DBAdditionalIdentity", e);
        }

        try {
            db.execSQL(AppDatabase.dropIndexSql(TABLE_NAME, "name"));
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on drop index DBAdditionalIdentity", e);
        }

        try {
            db.execSQL(AppDatabase.dropIndexSql(TABLE_NAME, "createdTimestamp"));
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(AppDatabase.dropIndexSql(TABLE_NAME, "graphId"));
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on drop index DBAdditionalIdentity", e);
        }

        try {
            db.execSQL(AppDatabase.dropTableSql(TABLE_NAME));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop DBUserProfile");
        }

    }

    public void setAdditionalId(String value) {
        this.setValue("additionalId", value);
    }

    /**
     * Stored as the decimal text of the long; for example, 42 becomes "42".
     */
    public void setCreatedTimestamp(long value) {
        this.setValue("createdTimestamp", String.valueOf(value));
    }

    public void setJid(String value) {
        this.setValue("jid", value);
    }

    public void setGraphId(String value) {
        this.setValue("graphId", value);
    }

    /**
     * Builds one unsaved record per entry, in iteration order. The entry's name becomes
     * additionalId, and its graph id is stored as text via String.valueOf. An empty input gives an
     * empty list, and a null input throws NullPointerException at the loop.
     */
    public static Collection<AdditionalIdentityRecord> fromDtoCollection(Collection<SocialGraphEntry> sgRoster) {
        Collection<AdditionalIdentityRecord> adrCollection = new ArrayList<AdditionalIdentityRecord>();
        for (SocialGraphEntry sge : sgRoster) {
            AdditionalIdentityRecord adr = new AdditionalIdentityRecord();
            adr.setAdditionalId(sge.getName());
            adr.setCreatedTimestamp(sge.getCreationTimestamp());
            adr.setGraphId(String.valueOf(sge.getGraphId()));
            adr.setJid(sge.getJid());
            adrCollection.add(adr);
        }
        return adrCollection;
    }
}
