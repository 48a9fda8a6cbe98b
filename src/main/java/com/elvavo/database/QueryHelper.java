/*
 * Static helpers that build selections and run queries on the app's SQLite tables and, for native
 * contact data, on the Android contacts provider. queryTableWithDatabase and rawQueryWithDatabase
 * run the queries and retry a failing one on a fresh AppDatabase connection. The table helpers
 * fill in defaults such as a null projection and "_id ASC" ordering, then delegate to them.
 * Selections are assembled in StringBuilders, with ? placeholders whose arguments are kept in the
 * same order. Each returned cursor is for the caller to close.
 */
package com.elvavo.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.elvavo.ElvavoLog;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class QueryHelper {

    /**
     * Projection for the grouped native-contact query: an aggregated _id followed by every
     * NativeContactTable column, so the array needs one extra slot.
     */
    private static final String[] PROJECTION = new String[NativeContactTable.columns.length + 1];
    
    static {
        // The first column keeps the lowest _id of each group
        PROJECTION[0] = "MIN(_id) AS _id";
        // Fills slots 1..n after the alias; with 4 columns, indexes 1 to 4.
        System.arraycopy(NativeContactTable.columns, 0, PROJECTION, 1,
                NativeContactTable.columns.length);
    }
    
    public static Cursor queryTable(ElvavoTable pTable, String[] pProjection,
            String pSelection, String[] pSelectionArgs, String pGroupBy,
            String pHaving, String pSortOrder, String pLimit) {

        return queryTableWithDatabase(AppDatabase.getDatabase(), pTable, pProjection, pSelection,
                pSelectionArgs, pGroupBy, pHaving, pSortOrder, pLimit);
    }

    /**
     * The given db is used only if it is non-null and open; otherwise the shared AppDatabase is
     * used.
     */
    public static Cursor queryTableWithDatabase(final SQLiteDatabase db, ElvavoTable pTable, String[] pProjection,
            String pSelection, String[] pSelectionArgs, String pGroupBy,
            String pHaving, String pSortOrder, String pLimit) {

        final int nMaxResetDb = 5;
		SQLiteDatabase pDb = (db != null && db.isOpen()) ? db : AppDatabase.getDatabase();

		int nResetDbCnt = 0;
		// Only IllegalStateException and SQLiteException are retried; others propagate. Trace: the
		// counter goes 0→1 … 5→6 over the first six failures, each followed by a 100 ms sleep; the
		// seventh failure sees 6 > 5 and leaves the loop. That is 7 attempts in all, after which
		// null is returned.
		do {
			try {
				return pDb.query(pTable.getTableName(), pProjection,
						pSelection, pSelectionArgs, pGroupBy, pHaving,
						pSortOrder, pLimit);
			} catch (IllegalStateException e) {
				ElvavoLog.errorWithThrowable("IllegalStateException on DB query!!!", e);
			} catch (SQLiteException e) {
				ElvavoLog.error(e.toString());
			}

			// Check retry count to avoid dead loop
			if (nResetDbCnt > nMaxResetDb) {
				ElvavoLog.wtf("Still failed to query DB. After retry : " + nResetDbCnt);
				break;
			} else {
				nResetDbCnt++;
			}

            // Wait a little and retry a new DB connect
            ElvavoLog.error("Failed to query DB. Wait for retry. Wait for retry - " + nResetDbCnt);
            try {
                // An interrupt is logged and swallowed and the retry continues; sleep clears the
                // thread's interrupted status when it throws.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                ElvavoLog.errorWithThrowable("DB data query wait interrupted!!!", e);
            }

			// Get a new DB connect
			pDb = AppDatabase.getDatabase();
			ElvavoLog.debug("Get a new DB to retry the query.");

		} while (true);

		// Reached only after the retry limit, so callers must handle a null cursor.
		return null;
	}

    public static Cursor rawQuery(String sql, String[] selectionArgs) {
        return rawQueryWithDatabase(AppDatabase.getDatabase(), sql, selectionArgs);
    }

    /**
     * Same retry loop as queryTableWithDatabase, but only IllegalStateException is retried here; a
     * SQLiteException, such as bad SQL, propagates at once.
     */
    public static Cursor rawQueryWithDatabase(SQLiteDatabase db, String sql,
            String[] selectionArgs) {
        final int nMaxResetDb = 5;
		SQLiteDatabase pDb = (db != null && db.isOpen()) ? db : AppDatabase.getDatabase();
		int nResetDbCnt = 0;
		do {
			try {
				return pDb.rawQuery(sql, selectionArgs);
			} catch (IllegalStateException e) {
				ElvavoLog.errorWithThrowable("IllegalStateException on DB query!!!", e);
			}

			// Check retry count to avoid dead loop
			if (nResetDbCnt > nMaxResetDb) {
				ElvavoLog.wtf("Still failed to query DB. After retry : " + nResetDbCnt);
				break;
			} else {
				nResetDbCnt++;
			}

            // Wait a little and retry a new DB connect
            ElvavoLog.error("Failed to query DB. Wait for retry. Wait for retry - " + nResetDbCnt);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                ElvavoLog.errorWithThrowable("DB data query wait interrupted!!!", e);
            }

			// Get a new DB connect
			pDb = AppDatabase.getDatabase();
			ElvavoLog.debug("Get a new DB to retry the query.");

		} while (true);
		return null;
	}

    /**
     * Passes db through, so an open caller-supplied connection is used.
     */
    public static Cursor queryTableWhere(SQLiteDatabase db, ElvavoTable pTable,
            String selection, String[] args) {
        return queryTableWithDatabase(db, pTable, null, selection, args, null, null,
                "_id ASC", null);
    }
    
    public static Cursor queryTableOrdered(ElvavoTable pTable, String selection,
			String[] selectionArgs) {
		return queryTable(pTable, null, selection, selectionArgs, null, null,
				"_id ASC", null);
	}

    /**
     * TextUtils.isEmpty covers both null and "", so either one falls back to "_id ASC".
     */
    public static Cursor queryTableOrderBy(ElvavoTable pTable, String pSelection,
			String[] pSelectionArgs, String pSortOrder) {
		if (TextUtils.isEmpty(pSortOrder)) {
			return queryTable(pTable, null, pSelection, pSelectionArgs, null,
					null, "_id ASC", null);
		} else {
			return queryTable(pTable, null, pSelection, pSelectionArgs, null,
					null, pSortOrder, null);
		}
	}

    public static Cursor queryTableProjection(ElvavoTable pTable,
			String[] pProjection, String selection, String[] selectionArgs) {
		return queryTable(pTable, pProjection, selection, selectionArgs, null,
				null, "_id ASC", null);
	}

    /**
     * Uses the id where-clause and its args from DatabaseRecord.
     */
    public static Cursor queryTableById(ElvavoTable pTable, long id) {
		return queryTable(pTable, null, DatabaseRecord.getIdWhereClause(),
				DatabaseRecord.getIdWhereArgs(id), null, null, "_id ASC", null);
	}

    public static Cursor queryElvavoUsers(List<Long> excludedContactIds,
            List<String> excludedJids, String filter, String domain,
            String sortOrder, String limit) {
        
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<String>();
        
        if(excludedContactIds != null && !excludedContactIds.isEmpty()) {
            for(int i=0;i<excludedContactIds.size();i++) {
                if(i==0) {
                    selection.append("contactId").append(" NOT IN (");
                } else {
                    selection.append(',');
                }
                selection.append("'").append(excludedContactIds.get(i)).append("'");
            }
            selection.append(')');
        }
        
        if(excludedJids != null && !excludedJids.isEmpty()) {
            for(int i=0;i<excludedJids.size();i++) {
                if(i==0) {
                    // Only needs " AND " when the contact-id clause was written first.
                    if (selection.length() > 0) {
                        selection.append(" AND ");
                    }
                    selection.append("jid").append(" NOT IN (");
                } else {
                    selection.append(',');
                }
                selection.append("?");
                selectionArgs.add(String.valueOf(excludedJids.get(i)));
            }
            selection.append(')');
        }
        
        if(filter != null) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append("displayName")
                .append(" like ?");
            selectionArgs.add("%" + filter + "%");
        }
        
        if(domain != null) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
        	selection.append("jid")
        		.append(" like ?");
            selectionArgs.add("%@" + domain);
        }
        
        // A null sortOrder sorts by pinYinName.
        String order = sortOrder == null ? "pinYinName ASC" : sortOrder;
        
        return queryTable(ElvavoTable.ElvavoUserView, null, selection.toString(),
                selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]), null, null, order, limit);
    }
    
    /**
     * Rows sharing displayName, phoneSetVersion and emailSetVersion collapse into one, reported
     * with their smallest _id through PROJECTION.
     */
    public static Cursor queryNativeContacts(String sortOrder, String limit, List<Long> excludedContactIds, String filter) {
        String order = sortOrder == null ? "pinYinName ASC" : sortOrder;
        
        StringBuilder selection = new StringBuilder();
        
        // This fixed first condition lets every later clause start with " AND ". Example: ids [5]
        // and filter "an" give "_id != -1 AND contactId NOT IN ('5') AND displayName like ?" with
        // ["%an%"].
        selection.append("_id" + " != -1");
        
        if(excludedContactIds != null && !excludedContactIds.isEmpty()) {
            selection.append(" AND ").append("contactId").append(" NOT IN (");
            for(int i=0;i<excludedContactIds.size();i++) {
                if(i>0) {
                    selection.append(',');
                }
                selection.append("'").append(excludedContactIds.get(i)).append("'");
            }
            selection.append(')');
        }
        
        String[] selectionArgs = null;
        
        if(filter != null) {
            selection.append(" AND ").append("displayName").append(" like ?");
            
            selectionArgs = new String[] {"%" + filter + "%"};
        }
        
        String groupBy = "displayName"
                + "," + "phoneSetVersion"
                + "," + "emailSetVersion";
        
        return queryTable(ElvavoTable.NativeContact, PROJECTION, selection.toString(), selectionArgs, groupBy, null, order, limit);
    }
    
    public static Cursor queryUserByJid(String jid) {
        final String selection = "jid" + "=?";
        // The jid is normalized before matching, so callers may pass it in any form normalizeJid
        // accepts.
        final String[] selectionArgs = {ElvavoStringUtils.normalizeJid(jid)};
        final String limit = null;

        Cursor c = queryTable(ElvavoTable.ElvavoUser, null, selection,
                selectionArgs, null, null, "contactId" + " ASC", limit);

        // Moves an open cursor to its first row, ordered by contactId, so callers can read at
        // once; on an empty result moveToFirst returns false and the cursor has no current row.
        if (null != c && !c.isClosed()) {
            c.moveToFirst();
        }

        return c;

    }
    
    public static Cursor queryContactData(String[] mimetypes) {
        // Sorts by contact id and excludes no contacts.
        return queryNativeContactData(mimetypes,
                ContactsContract.Data.CONTACT_ID, null);  
    }

    /**
     * Expects at least one mimetype, because the first MIMETYPE=? is always written. Two mimetypes
     * give "( mimetype=?  OR mimetype=?  )" with args [m1, m2]. Any excluded ids are appended
     * after them, in the same order as their placeholders.
     */
    public static Cursor queryNativeContactData(String[] mimetypes, String sortOrder,
            Set<Long> excludedContactIds) {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] { ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, "version",
                ContactsContract.RawContacts.ACCOUNT_TYPE };

        // Copies the array into a growable list so the excluded ids can be added after the
        // mimetypes.
        List<String> selectionArgs = Lists.newArrayList(mimetypes);
        StringBuilder optimumSelection = new StringBuilder("( ")
                .append(ContactsContract.Data.MIMETYPE).append("=? ");
        for (int i = 1; i < mimetypes.length; i++) {
            optimumSelection.append(" OR ").append(ContactsContract.Data.MIMETYPE).append("=? ");
        }
        optimumSelection.append(" ) ");

        if (excludedContactIds != null && !excludedContactIds.isEmpty()) {

            // The set is known to be non-empty here, so the first next() has an element.
            Iterator<Long> iterator = excludedContactIds.iterator();

            optimumSelection.append(" AND ").append("( ")
                    .append(ContactsContract.Data.CONTACT_ID).append(" NOT IN ( ");

            optimumSelection.append("? ");
            selectionArgs.add(String.valueOf(iterator.next()));
            while (iterator.hasNext()) {
                optimumSelection.append(" , ? ");
                selectionArgs.add(String.valueOf(iterator.next()));
            }
            
            optimumSelection.append(" ) ) ");
        }                
        
        //  Exclude Elvavo native account typed native contacts data
        optimumSelection.append(" AND ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" NOT LIKE 'com.elvavo.%'");  

        // -- checking additional black code list in app
        Context context = AppDatabase.getContext();
        String packageName = context.getPackageName();

        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String valueString = null;
            if (appInfo != null) {
                // The meta-data value is a comma list; the split trims whitespace around commas,
                // so "a, b ,c" gives a, b and c. Each becomes an ACCOUNT_TYPE IS NOT 'x' clause.
                valueString = appInfo.metaData.getString("com.elvavo.maaiiconnect.reject.custom.account");
            }
            List<String> rejectedTypes = TextUtils.isEmpty(valueString) ? Lists
                    .<String> newArrayList() : Arrays.asList(valueString.split("\\s*,\\s*")); 
            for (String accountType : rejectedTypes) {                
                optimumSelection.append(" AND ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" IS NOT '").append(accountType).append("'");
            }
        } catch (Exception e) {
            ElvavoLog.wtfWithThrowable("Handle account type blacklist error", e);
        }

        String selection = optimumSelection.toString();
        
        ElvavoLog.debug("nativeContactQuery : " + selection);
        
        // Runs through the ContentResolver, not AppDatabase, so there is no retry, and the
        // resolver may return null.
        return context.getContentResolver().query(uri, projection, selection, selectionArgs.toArray(new String[0]), sortOrder);

    }
    
    /**
     * Query suggested profiles but exclude all candidates which are already a ElvavoUser.
     * 
     * @param forcedSelection is for giving targeted conditions for all candidates. It is joined with an AND operation,
     * for example : "phoneNumber = ?", which phoneNumber is the column for user's profile table and ? will be replaced by the target value.
     * @param selectionArgs is just altering the question marked '?' in "forcedSelection"
     */
    public static Cursor querySuggestedProfiles(String forcedSelection, String[] selectionArgs, String sortOrder, String limit) {
    	StringBuilder sb = new StringBuilder();
    	
    	if(!Strings.isNullOrEmpty(forcedSelection)) {
    		sb.append(forcedSelection).append(" AND ");
    	}
    	
    	// The subquery drops every suggested profile whose jid already exists in the ElvavoUser
    	// table. For example, forcedSelection "phoneNumber = ?" becomes "phoneNumber = ? AND
    	// <suggested>.jid NOT IN ( SELECT jid FROM <user> )".
    	sb.append(ElvavoTable.SuggestedProfile.getTableName())
    		.append(".")
    		.append("jid")
    		.append(" NOT IN ( SELECT ")
    		.append("jid")
    		.append(" FROM ")
    		.append(ElvavoTable.ElvavoUser.getTableName())
    		.append(" )");
    	
    	// sortOrder is passed through as given, with no "_id ASC" default.
    	return queryTable(
    			ElvavoTable.SuggestedProfile, 
    			null, 
    			sb.toString(),
    			selectionArgs,
    			null,
    			null,
    			sortOrder,
    			limit);
    }
}
