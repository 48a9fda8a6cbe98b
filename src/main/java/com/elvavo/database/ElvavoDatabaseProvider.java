/*
 * Maps content URIs onto tables of the shared AppDatabase and runs insert, bulk insert, delete and
 * update on them, scheduling a change notification for the URI after writes. insert, bulkInsert,
 * delete and update are synchronized on the provider instance, so they run one at a time. insert
 * and bulkInsert both go through insertRecord, and bulkInsert wraps its rows in a single
 * transaction. Delete and update narrow their selection by the row id carried in the URI, when
 * there is one. applyBatch wraps the superclass batch in one transaction.
 */
package com.elvavo.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import com.elvavo.ElvavoLog;

import java.util.ArrayList;
import java.util.Arrays;

class ElvavoDatabaseProvider extends ElvavoContentProvider {

	ElvavoDatabaseProvider(Context context) {
		super(context);
	}

	@Override
	synchronized public Uri insert(final Uri uri, ContentValues values) {
		Uri rc = null;

		// A row id of -1 means no row was written, from an error or an ignored constraint
		// conflict; then nothing is notified and null is returned.
		long rowId = insertRecord(uri, values);
		if (-1 != rowId) {
			scheduleNotify(uri);
			// The result is the table URI with the new row id appended, e.g. id 7 gives ".../7".
			rc = ContentUris.withAppendedId(uri, rowId);
		}

		return rc;
	}

	/**
	 * Resolves the table from the URI, logging and rethrowing the IllegalArgumentException for a
	 * URI it cannot map. It never notifies, so callers choose when to notify: insert notifies per
	 * row, bulkInsert once per batch.
	 */
	synchronized public long insertRecord(Uri uri, ContentValues values) {
		String pTableName = null;
		try {
			pTableName = getPathForUri(uri);
		} catch (IllegalArgumentException e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
			throw e;
		}

		SQLiteDatabase db = AppDatabase.getDatabase();

		// With CONFLICT_IGNORE, a row that clashes with a unique column keeps the stored row, and
		// this row is dropped.
		return db.insertWithOnConflict(pTableName, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	@Override
	synchronized public int bulkInsert(final Uri pUri, ContentValues[] pValues) {

		int rowCnt = 0;
		SQLiteDatabase db = AppDatabase.getDatabase();

		// The listener sends one notification for the whole batch, and only when the transaction
		// commits.
		db.beginTransactionWithListener(new SQLiteTransactionListener() {

			@Override
			public void onBegin() {

			}

			@Override
			public void onCommit() {
				scheduleNotify(pUri);
			}

			@Override
			public void onRollback() {

			}
		});

		try {

			// pValues must not be null; an empty array commits nothing and returns 0. Rows that
			// return -1 are not counted, so 3 values with one duplicate give 2. If insertRecord
			// throws, setTransactionSuccessful is skipped and endTransaction rolls back every row.
			for (int i = 0; i < pValues.length; i++) {
				long rowId = insertRecord(pUri, pValues[i]);
				if (-1 != rowId) {
					rowCnt++;
				}
			}

			db.setTransactionSuccessful();
		} finally {
			// For bulkinsert , it should call endTransaction after the
			// setTransactionSuccessful is called
			db.endTransaction();
		}

		return rowCnt;

	}

	@Override
	synchronized public int delete(Uri pUri, String pSelection,
			String[] pSelectionArgs) {
		String pTableName = null;
		String pRowId = null;
		try {
			pTableName = getPathForUri(pUri);
			pRowId = getIdForUri(pUri);
		} catch (IllegalArgumentException e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
			throw e;
		}

		// A row id in the URI is ANDed onto the selection: "jid=?" with args ["a"] and id 5
		// becomes "(jid=?) AND _id=?" with ["a","5"]. If either the selection or its args is null,
		// only "_id=?" is used.
		String pNewWhere = pSelection;
		String[] pNewWhereArgs = pSelectionArgs;
		if (null != pRowId) {
			if (pSelection != null && pSelectionArgs != null) {
				pNewWhere = "(" + pSelection + ") AND _id=?";
				pNewWhereArgs = Arrays.copyOf(pSelectionArgs, pSelectionArgs.length + 1);
				pNewWhereArgs[pSelectionArgs.length] = pRowId;
			} else {
				pNewWhere = "_id=?";
				pNewWhereArgs = new String[] { pRowId };
			}
		}

		SQLiteDatabase db = AppDatabase.getDatabase();

		int nDel = 0;
		try {
			nDel = db.delete(pTableName, pNewWhere, pNewWhereArgs);
			// The notification is scheduled even when no row matched.
			scheduleNotify(pUri);
		} catch (SQLiteException e) {
			ElvavoLog.error(e.toString());
			nDel = 0;
		}

		return nDel;
	}

	@Override
	synchronized public int update(Uri pUri, ContentValues pValues,
			String pSelection, String[] pSelectionArgs) {
		String pTableName = null;
		String pRowId = null;
		try {
			pTableName = getPathForUri(pUri);
			pRowId = getIdForUri(pUri);
		} catch (IllegalArgumentException e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
			throw e;
		}

		// The row id is merged into the selection the same way as in delete.
		String pNewWhere = pSelection;
		String[] pNewWhereArgs = pSelectionArgs;
		if (null != pRowId) {
			if (pSelection != null && pSelectionArgs != null) {
				pNewWhere = "(" + pSelection + ") AND _id=?";
				pNewWhereArgs = Arrays.copyOf(pSelectionArgs, pSelectionArgs.length + 1);
				pNewWhereArgs[pSelectionArgs.length] = pRowId;
			} else {
				pNewWhere = "_id=?";
				pNewWhereArgs = new String[] { pRowId };
			}
		}

		SQLiteDatabase db = AppDatabase.getDatabase();
		// CONFLICT_REPLACE lets the update go ahead when the new values clash with a unique
		// column: the conflicting rows are removed. Unlike delete, a SQLiteException here is not
		// caught.
		int nUpdated = db.updateWithOnConflict(pTableName, pValues, pNewWhere,
				pNewWhereArgs, SQLiteDatabase.CONFLICT_REPLACE);

		// Notifies whatever the count, including 0.
		scheduleNotify(pUri);

		return nUpdated;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		// super.applyBatch applies each operation through this provider's insert, update and
		// delete. The outer transaction commits only if every operation completes; any exception
		// makes endTransaction roll all of them back and then propagates.
		ContentProviderResult[] results = null;
		SQLiteDatabase db = AppDatabase.getDatabase();
		db.beginTransaction();
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return results;
	}

}
