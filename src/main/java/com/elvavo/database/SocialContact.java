/*
 * Maps the social contact table: static helpers create, drop, recreate and migrate the table and
 * its indexes, while instance setters write column values through DatabaseRecord's setValue and
 * readValue. createTable builds the table and then seven single-column indexes. dropTable removes
 * those indexes before the table, in separate try blocks, so an index failure still lets the table
 * drop run. addNameColumn adds the name column, fills it from the separate name parts row by row,
 * and then drops and rebuilds SocialContactView so the view matches the table again.
 * deleteByIdentity removes rows through ObjectContext by the full four-column identity.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

public class SocialContact extends DatabaseRecord {

	/**
	 * getTable returns this enum entry, and its name is used in every SQL string built by the
	 * static helpers.
	 */
	public static final ElvavoTable table = ElvavoTable.SocialContact;
	public static final String tableName = table.getTableName();

	protected SocialContact() {
		super();
	}

	/**
	 * Records are writable through the no-argument constructor; SocialContactView passes true here
	 * to build view-backed records.
	 */
	protected SocialContact(boolean readOnly) {
		super(readOnly);
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	protected static void createTable(SQLiteDatabase db) {
		// The UNIQUE constraint spans socialId, socialNetworkId and jid, so one social id may
		// appear once per network and jid pair. type and socialId must be non-null, and
		// socialNetworkId refers to a SocialNetwork row.
		String sql = "CREATE TABLE " + tableName + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +

				"version VARCHAR," +
				"isElvavoUser INTEGER," +
				"jid VARCHAR," +
				"type VARCHAR NOT NULL," +
				"email VARCHAR," +
                "name VARCHAR," +
				"pictureUrl VARCHAR," +
				"profileUrl VARCHAR," +
				"coverUrl VARCHAR," +
				"sex VARCHAR," +
				"socialId VARCHAR NOT NULL," +
				"socialType VARCHAR," +
				"socialName VARCHAR," +
				"socialNetworkId INTEGER REFERENCES " + SocialNetwork.tableName + "(_id)," +

				"UNIQUE(socialId"
				+ ",socialNetworkId"
				+ ",jid"
				+ ")"
				+ ");";

		// Any exception from the CREATE or from index creation is logged and swallowed, so callers
		// get no signal. If the table already exists, CREATE TABLE fails and no indexes are built.
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBSocialContact!", e);
		}
	}

	/**
	 * A failure on any index stops the remaining ones and propagates to createTable's catch.
	 */
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(AppDatabase.createIndexSql(tableName, "socialId"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "jid"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "type"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "socialNetworkId"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "isElvavoUser"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "version"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "socialType"));
	}

	protected static void dropTable(SQLiteDatabase db) {
		try {
			db.execSQL(AppDatabase.dropIndexSql(tableName, "socialId"));
			db.execSQL(AppDatabase.dropIndexSql(tableName, "jid"));
			db.execSQL(AppDatabase.dropIndexSql(tableName, "type"));
			db.execSQL(AppDatabase.dropIndexSql(tableName, "socialNetworkId"));
			db.execSQL(AppDatabase.dropIndexSql(tableName, "isElvavoUser"));
			db.execSQL(AppDatabase.dropIndexSql(tableName, "version"));
			db.execSQL(AppDatabase.dropIndexSql(tableName, "socialType"));
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Failed to drop DB table index SocialContact.", ex);
		}
		// Runs in its own try, so the table is dropped even when an index drop above failed.
		try {
			db.execSQL(AppDatabase.dropTableSql(tableName));
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Failed to drop DB table SocialContact.", ex);
		}
	}

	/**
	 * All rows are lost, and the create step runs even if the drop only logged an error.
	 */
	protected static void recreateTable(SQLiteDatabase db) {
		dropTable(db);
		createTable(db);
	}

    /**
     * Adds coverUrl with a NULL default to tables built before that column existed. If the ALTER
     * fails, for example because the column is already there, the error is only logged.
     */
    protected static void addCoverUrlColumn(SQLiteDatabase db) {
        try {
            String sql = "ALTER TABLE " + tableName + " ADD COLUMN coverUrl VARCHAR DEFAULT NULL";
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.error("DBSocialContact", "cannot alter table for coverUrl");
        }
    }

    protected static void addNameColumn(SQLiteDatabase db) {
        // If any step fails, the single catch logs it and the remaining steps are skipped,
        // including the view rebuild.
        try {
            String sql = "ALTER TABLE " + tableName + " ADD COLUMN name VARCHAR";
            db.execSQL(sql);
            // Fill the new column from the separate name parts
            final String[] columns = {"_id", "firstNameOrFullName", "middleName", "lastName"};
            // Reads every row, fetching only the id and the three name parts; each column index is
            // looked up by name on each row.
            final Cursor cursor = db.query(tableName, columns, null, null, null, null, null, null);
            // A null or closed cursor skips the backfill, but the view below is still rebuilt.
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        // Example: the parts "Ana", "" and "Lee" give "Ana Lee", because empty
                        // parts are skipped together with their separator.
                        final String name = buildFullName(cursor.getString(cursor.getColumnIndex("firstNameOrFullName")), cursor.getString(cursor.getColumnIndex("middleName")), cursor.getString(cursor.getColumnIndex("lastName")));
                        final int key = cursor.getInt(cursor.getColumnIndex("_id"));
                        final ContentValues values = new ContentValues();
                        values.put("name", name);
                        // Updates one row at a time by _id, with no transaction opened here.
                        db.update(tableName, values, "_id=?", new String[]{String.valueOf(key)});
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // The view lists its columns explicitly, so it is dropped and recreated after the
            // table gains name. SocialContactView.createIndexes is the method that issues the
            // CREATE VIEW.
            SocialContactView.dropView(db);
            SocialContactView.createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.error("DBSocialContact", "cannot alter table for name");
        }
    }

    /**
     * Joins the non-empty parts in first, middle, last order, with single spaces between them. A
     * space is added only when text already precedes, so "", "" and "Lee" give "Lee". Null or
     * empty parts in every position give an empty string.
     */
    private static String buildFullName(final String firstName, final String middleName, final String lastName) {
        final StringBuilder nameSb = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            nameSb.append(firstName);
        }

        if (!TextUtils.isEmpty(middleName)) {
            if (nameSb.length() > 0)
                nameSb.append(" ");
            nameSb.append(middleName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            if (nameSb.length() > 0)
                nameSb.append(" ");
            nameSb.append(lastName);
        }
        return nameSb.toString();
    }

	/**
	 * Matches all four identity columns at once. socialNetworkId is bound as its decimal string,
	 * and the method returns whatever ObjectContext.deleteRows returns.
	 */
	public static int deleteByIdentity(final String jid, final String type, final String socialId, final int socialNetworkId) {
		final String[] args = new String[] { jid, type, socialId, String.valueOf(socialNetworkId) };
		return ObjectContext.deleteRows(table, "jid=? AND type=? AND socialId=? AND socialNetworkId=?", args);
	}

    /**
     * Passes the boolean straight to setValue, whereas SuggestedProfile maps its booleans to 1 or
     * 0 before storing them.
     */
    public void setElvavoUser(boolean isUser) {
        setValue("isElvavoUser", isUser);
    }

    public void setJid(String jid) {
        setValue("jid", jid);
    }

    /**
     * Stores the enum constant's name; a null type throws NullPointerException.
     */
    public void setType(SocialUserType type) {
        setValue("type", type.name());
    }

    public void setEmail(String email) {
        setValue("email", email);
    }

    public String getName() {
        return readValue("name");
    }

    public void setName(String name) {
        setValue("name", name);
    }

    public void setPictureUrl(String url) {
        setValue("pictureUrl", url);
    }

    public void setProfileUrl(String url) {
        setValue("profileUrl", url);
    }

    public void setCoverUrl(String url) {
        setValue("coverUrl", url);
    }

    public void setSex(String sex) {
        setValue("sex", sex);
    }

    public String getSocialId() {
        return readValue("socialId");
    }

    public void setSocialId(String socialId) {
        setValue("socialId", socialId);
    }

    /**
     * Stores the enum constant's name; a null value throws NullPointerException.
     */
    public void setSocialType(SocialNetworkType socialType) {
        setValue("socialType", socialType.name());
    }

    public void setSocialNetworkId(long id) {
        setValue("socialNetworkId", id);
    }

    public void setVersion(String version) {
        setValue("version", version);
    }
}
