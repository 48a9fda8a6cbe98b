/*
 * Stores call records in one SQLite table and serves them through the Android content provider
 * interface. onCreate builds the database helper and a URI matcher with two codes: 10 for the
 * whole table and 11 for one row by _id. query, update, delete and getType branch on that code,
 * and insert accepts only code 10. Every write that changes rows notifies observers. Query cursors
 * watch the URI they were read from, so lists built on them can refresh.
 */
package com.m800.sdk.call;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;

public class M800CallLogProvider extends ContentProvider {

    private static final String TAG = M800CallLogProvider.class.getSimpleName();

    /**
     * Owns the database file at schema version 1. The table and its indexes are created on first
     * open, and a version change only writes a debug log line, leaving the existing schema as it
     * is.
     */
    private static class CallLogDbHelper extends SQLiteOpenHelper {

        private CallLogDbHelper(Context context) {
            super(context, "M800Call.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            ElvavoLog.debug(TAG, "create call log db");
            // The UNIQUE pair lets a call_id appear once per end_time, so inserting a row that
            // repeats both values fails and insert returns null.
            String createCallLogTable = "CREATE TABLE call_log ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "call_id VARCHAR NOT NULL,"
                    + "direction INTEGER,"
                    + "type INTEGER,"
                    + "remote_user_id VARCHAR NOT NULL,"
                    + "cost REAL DEFAULT 0,"
                    + "start_time INTEGER,"
                    + "establish_time INTEGER,"
                    + "end_time INTEGER,"
                    + "duration INTEGER DEFAULT 0,"
                    + "result_code INTEGER,"
                    + "call_result INTEGER,"
                    + "contact_id VARCHAR,"
                    + "UNIQUE (call_id,end_time)"
                    + ")";
            db.execSQL(createCallLogTable);
            db.execSQL("CREATE INDEX IDX_call_log_end_time ON call_log(end_time)");
            db.execSQL("CREATE INDEX IDX_call_log_call_result ON call_log(call_result)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            ElvavoLog.debug(TAG, "upgrade call log db from " + oldVersion + " to " + newVersion);
        }
    }

    /**
     * Both fields are set in onCreate, which the platform runs before serving any request, so the
     * other methods use them without null checks.
     */
    private CallLogDbHelper dbHelper;
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        dbHelper = new CallLogDbHelper(getContext());
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Codes 10 and 11 are the values every method below switches on. The '#' wildcard matches
        // only a numeric last segment, so call_log/abc matches nothing.
        uriMatcher.addURI(getContext().getPackageName()+".com.m800.sdk", "call_log", 10);
        uriMatcher.addURI(getContext().getPackageName()+".com.m800.sdk", "call_log/#", 11);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String tableName;
        SQLiteQueryBuilder queryBuilder;
        // Both codes read the same table. Code 11 adds an _id clause that the builder ANDs with
        // any caller selection, so call_log/7 with type=? reads only row 7 and only if its type
        // matches. Any other URI throws.
        switch (uriMatcher.match(uri)) {
        case 10:
            tableName = "call_log";
            queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            break;
        case 11: // single call log
            tableName = "call_log";
            // parseId reads the last path segment as a long; the matcher has already ensured that
            // it is numeric.
            long id = ContentUris.parseId(uri);
            queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            queryBuilder.appendWhere("_id=" + id);
            break;
        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null,
                null, sortOrder);

        Context context = getContext();
        // The cursor is tied to notifyChange calls from insert, update and delete. Because the
        // registration also covers descendant URIs, a cursor on call_log hears changes sent for
        // call_log/<id>. It is skipped when no context is attached.
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Unknown URIs yield a null type here rather than an exception, unlike the other methods.
        String mimeType = null;
        switch (uriMatcher.match(uri)) {
        case 10:
            mimeType = "vnd.android.cursor.dir/vnd.com.m800.sdk.provider.call_log";
            break;
        case 11:
            mimeType = "vnd.android.cursor.item/vnd.com.m800.sdk.provider.call_log";
            break;
        default:
            break;
        }
        return mimeType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table URI is accepted; inserting at call_log/<id> throws.
        if (uriMatcher.match(uri) != 10)
            throw new IllegalArgumentException("Unknown uri: " + uri);

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long rowId = database.insert("call_log", null, values);
        Uri insertedUri = null;
        // SQLiteDatabase.insert returns -1 on failure, such as a NOT NULL or UNIQUE conflict; null
        // is then returned and no change is announced. On success the row id is appended, so row
        // 12 gives call_log/12.
        if (rowId > -1) {
            Context context = getContext();
            if (context != null) {
                insertedUri = ContentUris.withAppendedId(CallLogUris.getCallLogUri(context), rowId);
                context.getContentResolver().notifyChange(insertedUri, null);
            }
        }
        return insertedUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int count = 0;
        // Unknown URIs throw before any row is touched. With code 10, a null selection deletes
        // every row in the table.
        switch (uriMatcher.match(uri)) {
        case 10:
            count = database.delete("call_log", selection, selectionArgs);
            break;
        case 11:
            long id = ContentUris.parseId(uri);
            // The row id is always applied, and any caller selection is ANDed onto it. For
            // example, call_log/5 with "type=?" becomes "_id=5 AND (type=?)".
            String finalSelection = new StringBuilder().append(BaseColumns._ID).append('=')
                    .append(id).toString();
            if (!TextUtils.isEmpty(selection)) {
                finalSelection = new StringBuilder().append(finalSelection).append(" AND (")
                        .append(selection).append(')').toString();
            }

            count = database.delete("call_log", finalSelection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        // Observers are notified on the URI that was passed in, and only when at least one row was
        // removed.
        if (count > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
        case 10:
            // With code 10 the caller's selection applies across the whole table; a null selection
            // updates every row.
            count = database.update("call_log", values, selection, selectionArgs);
            break;
        case 11:
            long id = ContentUris.parseId(uri);
            // Row scoping works as in delete: "_id=<id>" plus " AND " and the parenthesized caller
            // selection if one was given.
            String finalSelection = new StringBuilder().append(BaseColumns._ID).append('=')
                    .append(id).toString();
            if (!TextUtils.isEmpty(selection)) {
                finalSelection = new StringBuilder().append(finalSelection).append(" AND (")
                        .append(selection).append(')').toString();
            }

            count = database.update("call_log", values, finalSelection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        if (count > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

}
