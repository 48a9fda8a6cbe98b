/*
 * Maps the social network table whose rows SocialContact.socialNetworkId references. createTable
 * runs the CREATE and then two single-column indexes inside one try, so any failure is only
 * logged. The setters write the social id and the network type through DatabaseRecord.setValue.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;
import com.elvavo.management.messages.enums.SocialNetworkType;

public class SocialNetwork extends DatabaseRecord {

	public static final ElvavoTable table = ElvavoTable.SocialNetwork;
	public static final String tableName = table.getTableName();

	protected SocialNetwork() {
		super();
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	protected static void createTable(SQLiteDatabase db) {

		// A given pair of socialId and socialType may occur only once, and neither column may be
		// null.
		String sql = "CREATE TABLE " + tableName + "("
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ "socialId VARCHAR NOT NULL,"
		+ "socialType INTEGER NOT NULL,"
		+ "UNIQUE(socialId,"
		+ "socialType)"
		+ ");";
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBSocialNetwork", e);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(AppDatabase.createIndexSql(tableName, "socialType"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "socialId"));
	}

	////////////////////////////////////////////////////////
	// Table Column setters
	////////////////////////////////////////////////////////

	public void setSocialId(String socialId) {
		setValue("socialId", socialId);
	}

	/**
	 * Stores the enum constant's name, so renaming a constant changes what is written; a null
	 * value throws NullPointerException.
	 */
	public void setSocialType(SocialNetworkType socialType) {
		setValue("socialType", socialType.name());
	}

}
