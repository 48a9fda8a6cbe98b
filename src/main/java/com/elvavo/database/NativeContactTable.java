/*
 * Maps one row per native contact in a SQLite table, keyed uniquely by contactId, holding the
 * contact's version, user flag, display name with a derived sort key, and serialized phone and
 * email sets. Static methods build the table and apply later schema steps (new columns, index
 * changes), while instance getters and setters move column values through the inherited readValue
 * and setValue. Phone numbers and emails are flattened into single VARCHAR columns joined by one
 * separator string and split back on read. Inserts go through one compiled statement cached in a
 * static field and shared by every instance.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.account.NativeContactSync;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NativeContactTable extends DatabaseRecord {

	static final public ElvavoTable table = ElvavoTable.NativeContact;
	static final protected String tableName = table.getTableName();
	/**
	 * Drives both the projection returned by getProjectionColumns and the column list passed to
	 * compileInsertStatement, so a column added here changes both reads and the cached insert; _id
	 * is left out and filled by SQLite through AUTOINCREMENT.
	 */
	final static public String[] columns = new String[] {
		"version",
		"isElvavoUser",
		"contactId",
		"pinYinName",
		"displayName",
		"phoneSetVersion",
		"emailSetVersion",
		"phoneNumberSet",
		"emailSet"
	};

	/**
	 * Compiled lazily by getInsertStatement against AppDatabase.getDatabase() and kept until
	 * resetInsertStatement sets it back to null.
	 */
	protected static SQLiteStatement insertStatement = null;

	protected NativeContactTable()
	{
	}

	protected static void createTable(SQLiteDatabase db) {
		// Plain CREATE TABLE without IF NOT EXISTS: if the table already exists, execSQL throws,
		// the catch logs it and createIndexes is not reached. version defaults to -1, the same
		// value getVersion returns when it cannot read one.
		final String sql = "CREATE TABLE "
				+ tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "version INTEGER DEFAULT -1,"
				+ "isElvavoUser INTEGER,"
				+ "contactId INTEGER UNIQUE NOT NULL,"
				+ "pinYinName VARCHAR,"
				+ "displayName VARCHAR,"
				+ "phoneSetVersion VARCHAR,"
				+ "emailSetVersion VARCHAR,"
				+ "phoneNumberSet VARCHAR,"
				+ "emailSet VARCHAR"
				+ ");";

		ElvavoLog.info(tableName, "sql:" + sql);

		try {
			db.execSQL(sql);
			createIndexes(db);
		}
		catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Error on create DBNativeContact", ex);
		}
	}

	private static void createIndexes(SQLiteDatabase db)
	{
		db.execSQL(AppDatabase.createIndexSql(tableName, "contactId"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "displayName", "phoneSetVersion", "emailSetVersion"));
	}

	public static void addVersion111Columns(SQLiteDatabase db)
	{
		try {
			// Each ALTER sits in its own try, so if phoneSetVersion already exists and its ALTER
			// throws, emailSetVersion is still attempted.
			SQLiteStatement statement = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN phoneSetVersion VARCHAR");
			statement.execute();
		}
		catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Exception -- updateTable111 - ", ex);
		}

		try {
			SQLiteStatement statement = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN emailSetVersion VARCHAR");
			statement.execute();
		}
		catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Exception -- updateTable111 - ", ex);
		}
	}

	public static void addVersion127Columns(SQLiteDatabase db)
	{
		SQLiteStatement statement;
		// Both ALTERs share one try, so if adding phoneNumberSet throws, the emailSet ALTER is not
		// run.
		try {
			statement = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN phoneNumberSet VARCHAR");
			statement.execute();

			statement = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN emailSet VARCHAR");
			statement.execute();
		}
		catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Exception -- updateTable127 - ", ex);
		}
	}

	public static void createVersionIndexes(SQLiteDatabase db)
	{
		// Drops the index on version and builds the composite index over displayName,
		// phoneSetVersion and emailSetVersion, the same one createIndexes makes for a new table.
		db.execSQL(AppDatabase.dropIndexSql(tableName, "version"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "displayName", "phoneSetVersion", "emailSetVersion"));
	}

	public int deleteContactRows()
	{
		// Deletes every row with this record's contactId; with no contactId set, getContactId
		// yields -1 and the filter matches contactId=-1.
		final String[] args = new String[] { String.valueOf(getContactId()) };
		return ObjectContext.deleteRows(table, "contactId=?", args);
	}

	@Override
	public ElvavoTable getTable()
	{
		return table;
	}

	@Override
	public String[] getProjectionColumns()
	{
		return columns;
	}

	@Override
	public void resetInsertStatement()
	{
		insertStatement = null;
	}

	@Override
	public SQLiteStatement getInsertStatement()
	{
		// The statement is static, so the first instance to call this compiles it and all others
		// reuse it until resetInsertStatement runs.
		if (insertStatement == null) {
			insertStatement = compileInsertStatement(AppDatabase.getDatabase(), tableName, columns);
		}
		return insertStatement;
	}

	@Override
	public boolean supportsStatementInsert() {
		return true;
	}

	public boolean isElvavoUser() {
		String ret = readValue("isElvavoUser");
		if (ret != null) {
			// Any nonzero integer reads as true; an unset column gives false.
			return Integer.parseInt(ret) != 0;
		}
		return false;
	}

	public void setElvavoUser(boolean elvavoUser) {
		setValue("isElvavoUser", elvavoUser);
	}

	public long getContactId() {
		String ret = readValue("contactId");
		if (ret != null) {
			// -1 marks a missing value, when readValue returns null.
			return Long.parseLong(ret);
		}
		return -1;
	}

	public void setContactId(long contactId) {
		setValue("contactId", contactId);
	}

	public int getVersion() {
		int version = -1;
		String strVersion = readValue("version");
		if (strVersion != null) {
			try {
				// An unparsable stored value is logged and -1 is kept, matching the column's
				// default.
				version = Integer.parseInt(strVersion);
			} catch (NumberFormatException ex) {
				ElvavoLog.error("Failed parsing contact version with value " + strVersion);
			}
		}

		return version;
	}

	public void setVersion(int version) {
		setValue("version", version);
	}

	public String getPhoneSetVersion() {
		return readValue("phoneSetVersion");
	}

	public void setPhoneSetVersion(String phoneSetVersion) {
		setValue("phoneSetVersion", phoneSetVersion);
	}

	public String getEmailSetVersion() {
		return readValue("emailSetVersion");
	}

	public void setEmailSetVersion(String emailSetVersion) {
		setValue("emailSetVersion", emailSetVersion);
	}

	public String getPinYinName() {
		return readValue("pinYinName");
	}

	private void setPinYinName(String name) {
		setValue("pinYinName", name);
	}

	public String getDisplayName() {
		return readValue("displayName");
	}

	public void setDisplayName(String displayName) {
		setValue("displayName", displayName);
		// pinYinName is written only here, and setPinYinName is private, so callers cannot set the
		// sort key apart from the display name.
		String sortKey = NativeContactSync.getSortKey(displayName);
		setPinYinName(sortKey);
	}

	public void setPhoneNumbers(Set<PhoneNumberEntry> numbers) {
		String result;

		if (numbers != null && !numbers.isEmpty()) {
			// Each entry's toString already joins number and flag with the same separator, so two
			// entries become "555__,,,,__true__,,,,__777__,,,,__false"; a null or empty set stores
			// "".
			result = TextUtils.join("__,,,,__", numbers);
		} else {
			result = "";
		}

		setValue("phoneNumberSet", result);
	}

	public Set<PhoneNumberEntry> getPhoneNumbers() {
		final Set<PhoneNumberEntry> phoneNumbers = new HashSet<>();
		final String serialized = readValue("phoneNumberSet");
		if (!TextUtils.isEmpty(serialized)) {
			// Stored as alternating number and "true"/"false" flag entries
			final List<String> phoneNumberDetails = Arrays.asList(serialized.split("__,,,,__"));
			// Steps two tokens at a time: the example above splits into four tokens and yields
			// (555, true) and (777, false); any flag other than exactly "true" reads as false. If
			// the last number has no flag token, get(i+1) throws, the catch logs it and that
			// number is skipped.
			for (int i = 0; i < phoneNumberDetails.size(); i += 2) {
				try {
					phoneNumbers.add(new PhoneNumberEntry(phoneNumberDetails.get(i), TextUtils.equals("true", phoneNumberDetails.get(i+1))));
				} catch (Exception ex) {
					ElvavoLog.errorWithThrowable(tableName, "Failed to get phone set", ex);
				}
			}
		}
		return phoneNumbers;
	}

	public void setEmails(Set<String> emails) {
		String result;

		if (emails != null && !emails.isEmpty()) {
			// Same separator and empty-string rule as setPhoneNumbers; the set's iteration order
			// decides the stored order.
			result = TextUtils.join("__,,,,__", emails);
		} else {
			result = "";
		}

		setValue("emailSet", result);
	}

	public Set<String> getEmails() {
		final Set<String> emails = new HashSet<>();
		final String serialized = readValue("emailSet");
		if (!TextUtils.isEmpty(serialized)) {
			// Each split token becomes one address; an empty or null column gives an empty set,
			// never null.
			emails.addAll(Arrays.asList(serialized.split("__,,,,__")));
		}
		return emails;
	}

	/**
	 * Holds one phone number and whether it is the primary one; its toString is the serialized
	 * form setPhoneNumbers writes and getPhoneNumbers parses.
	 */
	public static class PhoneNumberEntry {
		public final String number;
		public boolean isPrimary;

		public PhoneNumberEntry(String number, boolean primary) {
			this.number = number;
			this.isPrimary = primary;
		}

		@Override
		public String toString() {
			return number + "__,,,,__" + (isPrimary ? "true" : "false");
		}
	}
}
