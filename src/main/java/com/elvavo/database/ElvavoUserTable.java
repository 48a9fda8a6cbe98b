/*
 * Defines the user table, the upgrade steps that add columns to older databases, and a record
 * whose setters fill rows for the base record to save. Rows are written with a compiled insert
 * statement over the fixed column list, and deleted by jid through ObjectContext. The display name
 * and address-book status are worked out at read time by looking up native contacts by phone and
 * user profiles by jid through the DAOs in DatabaseObjectFactory.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elvavo.ElvavoLog;
import com.elvavo.roster.ElvavoRosterItem;

public class ElvavoUserTable extends DatabaseRecord {
    public static final ElvavoTable table = ElvavoTable.ElvavoUser;
    protected static final String tableName = table.getTableName();
    /**
     * The order here defines both the projection and the bound columns of the compiled insert
     * statement. A new column must be added here as well as in createTable.
     */
    private static final String[] columns = new String[]{"carrier", "contactId", "jid", "phone", "status", "version", "verified", "addressBookIntegrationRawId", "subscriptionStatus"};

    protected ElvavoUserTable() {

    }

    protected static void createTable(SQLiteDatabase db) {
        // UNIQUE(contactId,jid) lets one jid appear under several contacts. ElvavoUserViewRecord
        // collapses those rows by jid.
        String SQL = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "version INTEGER,"
                + "carrier VARCHAR,"
                + "contactId INTEGER NOT NULL,"
                + "jid VARCHAR NOT NULL,"
                + "phone VARCHAR,"
                + "verified VARCHAR,"
                + "status VARCHAR,"
                + "addressBookIntegrationRawId INTEGER DEFAULT -1 NOT NULL,"
                + "subscriptionStatus VARCHAR,"
                + "UNIQUE(contactId,jid));";

        try {
            db.execSQL(SQL);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBElvavoUser", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, "contactId"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "jid"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "phone"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "version"));
    }

    /**
     * Upgrade step for tables created without this column. DEFAULT -1 lets the ALTER add a NOT
     * NULL column to existing rows, which all get -1. If the column already exists, the ALTER
     * throws and the error is only logged, so running the step again does no harm.
     */
    static void addRawIdColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN addressBookIntegrationRawId INTEGER DEFAULT -1 NOT NULL");
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("exception -- updateTable104 ", e);
        }
    }

    /**
     * Upgrade step like addRawIdColumn, but the column is nullable, so existing rows get NULL.
     */
    static void addSubscriptionColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN subscriptionStatus VARCHAR");
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("exception -- updateTable134 ", e);
        }
    }

    /**
     * Removes every row for the jid, whatever its contactId. The result is whatever
     * ObjectContext.deleteRows returns.
     */
    public static int deleteByJid(String jid) {
        String whereClause = "jid=?";
        String[] whereArgs = new String[]{jid};

        return ObjectContext.deleteRows(ElvavoTable.ElvavoUser, whereClause, whereArgs);
    }

    /**
     * Removes just the row for this (contactId, jid) pair, which the UNIQUE constraint makes at
     * most one. contactId is passed as text because SQLite where arguments are strings.
     */
    public static int deleteByJidAndContactId(String jid, long contactId) {
        String whereClause = "jid=? AND contactId=?";
        String[] whereArgs = new String[]{jid, String.valueOf(contactId)};

        return ObjectContext.deleteRows(ElvavoTable.ElvavoUser, whereClause, whereArgs);
    }


    @Override
    public ElvavoTable getTable() {
        return table;
    }

    @Override
    public String[] getProjectionColumns() {
        return columns;
    }

    @Override
    public SQLiteStatement getInsertStatement() {
        return compileInsertStatement(AppDatabase.getDatabase(), tableName, columns);
    }

    /**
     * Returning true directs the base record to insert through getInsertStatement rather than
     * another path.
     */
    @Override
    public boolean supportsStatementInsert() {
        return true;
    }

    public void setCarrier(String carrier) {
        setValue("carrier", carrier);
    }

    /**
     * A missing contactId reads as 0, which isInAddressBook treats as not in the address book. A
     * stored value that is not a number makes parseLong throw.
     */
    public long getContactId() {
        String contactId = readValue("contactId");
        return contactId == null ? 0 : Long.parseLong(contactId);
    }

    public void setContactId(long contactId) {
        setValue("contactId", contactId);
    }

    /**
     * The display name is chosen in order. For a user in the address book, the native contact
     * found by phone comes first, then the profile name, then the phone itself. Otherwise the
     * roster name is used, which is null when there is no profile. For example, contactId 5 with a
     * phone found among native contacts gives that contact's display name.
     */
    public String getDisplayName() {
        String displayName;
        if (isInAddressBook()) {
            NativeContactTable nativeContact = DatabaseObjectFactory.NativeContactDao.getNativeContactByPhone(getPhone());

            if (nativeContact != null) {
                displayName = nativeContact.getDisplayName();
            } else {
                UserProfileTable userProfile = DatabaseObjectFactory.UserProfileDao.getUserProfile(getJid());
                displayName = userProfile != null ? userProfile.getName() : getPhone();
            }
        } else {
            displayName = getRosterName();
        }
        return displayName;
    }

    public String getRosterName() {
        UserProfileTable userProfile = DatabaseObjectFactory.UserProfileDao.getUserProfile(getJid());
        return userProfile == null ? null : userProfile.getName();
    }

    public String getJid() {
        return readValue("jid");
    }

    public void setJid(String jid) {
        setValue("jid", jid);
    }

    public String getPhone() {
        return readValue("phone");
    }

    public void setPhone(String phone) {
        setValue("phone", phone);
    }

    public void setStatus(String status) {
        setValue("status", status);
    }

    /**
     * The flag is stored as 1 or 0 in a VARCHAR column.
     */
    public void setVerified(boolean verified) {
        setValue("verified", verified ? 1 : 0);
    }

    public boolean isInAddressBook() {
        // In Address Book condition: saved in NativeContactTable i.e. having valid contactId
        boolean isInAddressBook = false;
        long contactId = getContactId();

        // Two conditions must hold: a positive contactId and a native contact found by phone. A
        // contactId of 0 returns false without running a query.
        if (contactId > 0) {
            isInAddressBook = DatabaseObjectFactory.NativeContactDao.getNativeContactByPhone(getPhone()) != null;
        }

        return isInAddressBook;
    }

    public void setAddressBookIntegrationRawId(long id) {
        setValue("addressBookIntegrationRawId", id);
    }

    public void setSubscriptionStatus(ElvavoRosterItem.Subscription subscription) {
        // The status is stored by enum name. ElvavoUserViewRecord reads it back with valueOf.
        setValue("subscriptionStatus", subscription == null ? null : subscription.name());
    }
}
