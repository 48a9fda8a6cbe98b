/*
 * Defines the read-only view that joins each social contact to its user status and blocked flag.
 * createIndexes issues CREATE VIEW IF NOT EXISTS and dropView drops the view.
 * SocialContact.addNameColumn calls dropView and then createIndexes, so the view's explicit column
 * list picks up new table columns. Records of this class pass true to the readOnly constructor and
 * report the view as their table.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class SocialContactView extends SocialContact {

	public static final ElvavoTable view = ElvavoTable.SocialContactView;

	public static final String viewName = view.getTableName();

	protected SocialContactView() {
		super(true);
	}

	@Override
	public ElvavoTable getTable() {
		return view;
	}

	// Creates the view: each social contact with its user status and blocked flag, one row per jid
	protected static void createIndexes(SQLiteDatabase db) {
		// A2 holds every known user, marked blocked when a BlockedUserTable row shares its jid.
		// UNION ALL adds every blocked jid that has no user row, with an empty status and blocked
		// set to 1. Contacts with no match get a null status and, through COALESCE, blocked 0.
		// GROUP BY jid collapses contacts that share a jid into one row.
		String sql = "CREATE VIEW IF NOT EXISTS "
				+ viewName
				+ " AS SELECT "
				+ "A1._id _id,"
				+ "A1.version version,"
				+ "A1.isElvavoUser isElvavoUser,"
				+ "A1.jid jid,"
				+ "A1.type type,"
				+ "A1.email email,"
                + "A1.name name,"
				+ "A1.pictureUrl pictureUrl,"
				+ "A1.profileUrl profileUrl,"
				+ "A1.coverUrl coverUrl,"
				+ "A1.sex sex,"
				+ "A1.socialId socialId,"
				+ "A1.socialType socialType,"
				+ "A1.socialName socialName,"
				+ "A1.socialNetworkId socialNetworkId,"
				+ "A2.status status,"
				+ "COALESCE( A2.blocked , 0 ) blocked"
				+ " FROM " + tableName + " A1"
				+ " LEFT JOIN"
				+ " ( SELECT " + ElvavoUserTable.tableName + ".jid,"
				+ ElvavoUserTable.tableName + ".status,"
				+ "(" + BlockedUserTable.tableName + "._id IS NOT NULL) blocked"
				+ " FROM " + ElvavoUserTable.tableName + " LEFT JOIN " + BlockedUserTable.tableName + " USING (jid)"
				+ " UNION ALL"
				+ " SELECT " + BlockedUserTable.tableName + ".jid jid,"
				+ " '' status,"
				+ " 1 blocked"
				+ " FROM " + BlockedUserTable.tableName + " LEFT JOIN " + ElvavoUserTable.tableName + " USING (jid)"
				+ " WHERE " + ElvavoUserTable.tableName + ".jid IS NULL"
				+ " ) A2 USING ( jid )"
				+ "  GROUP BY jid";

		// Errors are only logged. Because of IF NOT EXISTS, an existing view is left unchanged, so
		// a changed definition needs dropView to run first.
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBSocialContactView", e);
		}
	}

	protected static void dropView(SQLiteDatabase db) {
		String sql = "DROP VIEW IF EXISTS " + viewName;
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Small problem on drop DBSocialContactView", e);
		}
	}
}
