/*
 * Tracks records for saving: rows already in the database are cached by their per-row content URI,
 * and records without an id wait in a separate set until inserted. Queries load rows through
 * DatabaseRecord.loadList and cache the results, moving unsaved edits from any cached copy onto
 * the new object. A save runs one transaction that updates or inserts each cached record and
 * inserts the new ones. It then tells each record whether its taken changes were committed or
 * failed and schedules a change notification for each committed row. Listeners are kept on the
 * table and are called through ObjectBroadcaster after commits.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ObjectContext keeps loaded and newly created objects and writes their
 * changes to the database.
 *         
 * Listeners are registered against a ElvavoTable rather than a single row.
 *         
 * Object context working model - save():
 * Insert new objects.
 * Update changed objects and mark the saved data as clean.
 */
public class ObjectContext
{
	// Use Non-weak reference cause loaded object should be managed here to save
	// database changes.
	private final Map<Uri, DatabaseRecord> cacheByUri = Maps.newConcurrentMap();
	/**
	 * Records created here or cached with id -1; a save moves each successfully inserted one into
	 * cacheByUri.
	 */
	private final Set<DatabaseRecord> newObjects = Sets.newHashSet();

	private static volatile ElvavoDatabaseProvider resolver = null;
	
	public interface ObjectListener {
		public void onObjectChanged(DatabaseRecord object);
	}
	
	/**
	 * Created on first use from the application context and reused for all later provider calls.
	 */
	private static ElvavoDatabaseProvider getResolver()
    {
        if (resolver == null)
        {
            resolver = new ElvavoDatabaseProvider(AppDatabase.getContext());
        }
        
        return resolver;
    }

	public <T extends DatabaseRecord> T createObject(ElvavoTable table)
	{
		return createObjectFrom(table, null);
	}

	public <T extends DatabaseRecord> T createObjectFrom(
			ElvavoTable table, Object values)
	{
		// The factory builds the record from values without a cursor; it has no id until a save
		// inserts it, so it is tracked in newObjects for that save.
		T object = DatabaseObjectFactory.loadEntity(table, null, values);
		
		newObjects.add(object);
		
		return object;
	}

	public <T extends DatabaseRecord> void cacheObject(T object)
	{
		// A record with an id replaces whatever is cached at its URI; one without an id goes to
		// newObjects instead.
		if (-1 != object.getId()) 
		{
			Uri uri = object.getTable().getContentUriForID(object.getId());
			cacheByUri.put(uri, object);
		}
		else
		{
			newObjects.add(object);
		}
	}

	public <T extends DatabaseRecord> void uncacheObject(T object)
	{
		if (-1 != object.getId()) 
		{
			Uri uri = object.getTable().getContentUriForID(object.getId());
			cacheByUri.remove(uri);
		}
		else
		{
			newObjects.remove(object);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends DatabaseRecord> T findById(ElvavoTable table, long id)
	{
		// Returns the cached instance when present, so its unsaved edits are visible; otherwise
		// queries the row, caches the first result and closes the cursor, returning null when no
		// row exists.
		Uri uri = table.getContentUriForID(id);

		T object = (T) cacheByUri.get(uri);

		if (object == null)
		{
			Cursor cursor = QueryHelper.queryTableById(table, id);
			List<T> list = DatabaseRecord.loadList(table, cursor);

			if (!list.isEmpty())
			{
				object = list.get(0);
				cacheByUri.put(uri, object);
			}

			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}

		return object;
	}

	public int deleteById(ElvavoTable table, long id)
	{
		String userWhere = DatabaseRecord.getIdWhereClause();
		String[] whereArgs = DatabaseRecord.getIdWhereArgs(id);

		// Deletes through the provider, then drops the cache entry whether or not a row was
		// deleted; a record held elsewhere keeps its values.
		int deleted = deleteRows(table, userWhere, whereArgs);
		Uri uri = table.getContentUriForID(id);
		
		cacheByUri.remove(uri);
		
		return deleted;
	}

	public List<String> queryColumn(ElvavoTable table, String column,
			String where, String[] args)
	{
		// Returns the column's values as strings in cursor order, without building or caching any
		// records.
		Cursor cursor = QueryHelper.queryTableProjection(table,
				new String[] { column }, where, args);
		List<String> list;

		if (cursor != null && !cursor.isClosed())
		{
			list = Lists.newArrayListWithExpectedSize(cursor.getCount());
			int columnIndex = cursor.getColumnIndex(column);

			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				list.add(cursor.getString(columnIndex));
				cursor.moveToNext();
			}
			cursor.close();
		} else
		{
			list = Collections.emptyList();
		}

		return list;
	}

    public <T extends DatabaseRecord> List<T> queryListWithDatabase(SQLiteDatabase database, ElvavoTable table, String where, String[] args) {
        return loadObjects(QueryHelper.queryTableWhere(database, table, where, args), table);
    }
    
	public <T extends DatabaseRecord> List<T> queryWhere(ElvavoTable table, String where, String[] args)
	{
		return loadObjects(QueryHelper.queryTableOrdered(table, where, args), table);
	}

	public <T extends DatabaseRecord> List<T> queryOrdered(
			ElvavoTable table, String where, String[] args,
			String sortOrder)
	{
		return loadObjects(QueryHelper.queryTableOrderBy(table, where, args, sortOrder), table);
	}

	public <T extends DatabaseRecord> List<T> queryOrderedWithLimit(
			ElvavoTable table, String where, String[] args,
			String sortOrder, String limit)
	{
		return loadObjects(QueryHelper.queryTable(table, null, where, args, null, null, sortOrder, limit), table);
	}

	public <T extends DatabaseRecord> List<T> queryLimited(ElvavoTable table, String sortOrder,
			int start, int count)
	{
		// Builds the SQL LIMIT text: start 10 with count 20 gives " 10, 20", skipping 10 rows and
		// taking 20; start -1 with count 5 gives "5"; start -1 with count 0 gives no limit at all.
		StringBuilder limit = new StringBuilder();

		if (start >= 0)
		{
			limit.append(" ").append(start);
		}

		if (count > 0)
		{
			if (limit.length() > 0)
			{
				limit.append(", ");
			}
			limit.append(count);
		}

		return loadObjects(QueryHelper.queryTable(table, null, null, null, null, null, sortOrder, limit.length() == 0 ? null : limit.toString()), table);
	}

	public <T extends DatabaseRecord> List<T> loadObjects(Cursor cursor, ElvavoTable table)
	{
		// The cursor is consumed and closed here, so callers pass ownership of it.
		List<T> list = DatabaseRecord.loadList(table, cursor);

		for (T object : list)
		{
			Uri uri = table.getContentUriForID(object.getId());
			// NOTE:
			// Existing clean object in cache MUST be replaced by
			// the new object built from DB.
			
			// Keep unsaved changes of an existing dirty object
			
			if (cacheByUri.containsKey(uri))
			{
				DatabaseRecord dirtyObject = cacheByUri.get(uri);
				ContentValues dirtyValues = dirtyObject.getChangedValues();
				
				// Only edits still in changedValues are carried over, and markSaved makes them the
				// new object's unsaved changes.
				if (dirtyValues.size() > 0)
				{
					object.markSaved(dirtyValues);
				}
				
				// Remove previous object from cache
				cacheByUri.remove(uri);
			}
			
			cacheByUri.put(uri, object);
		}

		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}

		return list;
	}

	/**
	 * Static and synchronized on the class, so these provider writes run one at a time across all
	 * contexts.
	 */
	protected static synchronized int updateRows(ElvavoTable table, ContentValues values, String where,
			String[] args)
	{
		return getResolver().update(table.getContentUri(), values, where, args);
	}

	protected static synchronized int deleteRows(ElvavoTable table, String where, String[] args)
	{
		return getResolver().delete(table.getContentUri(), where, args);
	}
	
	/**
	 * Uses the app database and replaces on insert conflicts; saveAllTo inserts into the given
	 * database without replacing.
	 */
	public boolean saveAll() {
		return saveAllInTransaction(AppDatabase.getDatabase(), true);
	}
	
	public boolean saveAllReplacing(boolean replace) {
		return saveAllInTransaction(AppDatabase.getDatabase(), replace);
	}
	
	public boolean saveAllTo(SQLiteDatabase db) {
		return saveAllInTransaction(db, false);
	}

	
	/**
	 * Runs every write in one transaction on db, or on the app database when db is null, and
	 * returns false without writing if neither exists. Returns true only when the transaction was
	 * marked successful and ended without error.
	 */
	public synchronized boolean saveAllInTransaction(SQLiteDatabase db, boolean replace)
	{
		boolean success = false;
		boolean transactionSuccess = false;
		Set<DatabaseRecord> commits = Sets.newHashSet();

		if (db == null) {
			db = AppDatabase.getDatabase();

			if (db == null) {
				return false;
			}
		}

		try {
			db.beginTransaction();

			for (DatabaseRecord record : cacheByUri.values())
			{
				if (record.isNew())
				{
					long id = insertObject(db, record);

					if (-1 != id)
					{
						record.setId(id);
						commits.add(record);
					}

				} else
				{
					// Taking the changes empties changedValues; if the update throws or matches no
					// row, the record stays out of commits and markSaveFailed below restores them.
					ContentValues newValues = record.takePendingChanges();
					int result = 0;

					if (newValues.size() > 0)
					{
						String where = DatabaseRecord.getIdWhereClause();
						String[] whereArgs = DatabaseRecord.getIdWhereArgs(record.getId());
						
						// An update exception is caught per record, so one failed row does not
						// abort the transaction.
						try {
							result = db.update(record.getTableName(), newValues, where, whereArgs);
						} catch (Exception ex) {
							ElvavoLog.errorWithThrowable("Error on update object : " + record, ex);
						}
					}

					if (result > 0)
					{
						commits.add(record);
					}
				}
			}

			// For insert only
			for (DatabaseRecord record : newObjects)
			{
				long id = insertObjectWith(db, record, replace);
				
				if (-1 != id)
				{
					record.setId(id);
					// Add to old cache
					Uri uri = record.getTable().getContentUriForID(id);
					
					// Inserted new records join the cache, so the loop over cacheByUri in finally
					// resolves them as committed.
					cacheByUri.put(uri, record);
					commits.add(record);
				}
			}
			
			// Records whose insert returned -1 stay queued for the next save.
			newObjects.removeAll(commits);
			
			db.setTransactionSuccessful();
			transactionSuccess = true;

			for (DatabaseRecord record : commits)
			{
				// Notifications are scheduled before endTransaction and only for records in
				// commits.
				getResolver().scheduleNotify(record.getContentUri());
			}
		} catch (Exception ex) {
			ElvavoLog.warnWithThrowable("ElvavoConnect", "failed to save context...below is exception:" + (ex.getMessage()), ex);
		} finally
		{
			success = transactionSuccess;

			try {
				db.endTransaction();
			} catch (Exception ex) {
				ElvavoLog.errorWithThrowable("Error on end transaction on DB commit.", ex);
				success = false;
			}
			
			// Every taken change is resolved on this same thread, matching the thread id
			// takePendingChanges used; records that had nothing taken find no pending entry and
			// stay as they were.
			if (success) {
				for (DatabaseRecord record : cacheByUri.values()) {
					if (commits.contains(record)) {
						record.markCommitted();
					} else {
						record.markSaveFailed();
					}
				}
			} else {
				for (DatabaseRecord record : cacheByUri.values()) {
					record.markSaveFailed();
				}
			}

			// New records whose insert failed are still in newObjects; marking them failed returns
			// their taken values to changedValues for the next save.
			for (DatabaseRecord record : newObjects) {
				if (!commits.contains(record)) {
					record.markSaveFailed();
				}
			}
		}

		return success;
	}
	
	private long insertObject(SQLiteDatabase db, DatabaseRecord record) {
		return insertObjectWith(db, record, false);
	}
	
	/**
	 * Inserts the record's taken changes: with insertWithOnConflict when replacing, otherwise with
	 * the record's statement insert when supported. Any negative result falls back to
	 * SQLiteDatabase.insert, which returns -1 on error. With no changes nothing is inserted and -1
	 * comes back, so the record stays new.
	 */
	private long insertObjectWith(SQLiteDatabase db, DatabaseRecord record, boolean replace) {
		long id = -1;
		ContentValues newValues = record.takePendingChanges();

		if (newValues.size() != 0) {
			if (replace) {
				id = db
						.insertWithOnConflict(record.getTableName(), null, newValues,
								SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				if (record.supportsStatementInsert()) {
					// try statement insert first, when exception, use the
					// traditional way to insert
					try {
						id = record.executeFastInsert();
					} catch (Exception ex) {
						ElvavoLog.errorWithThrowable(
								"error on running fast insert, reset the insert statement and use traditional way to insert.",
								ex);
						// After a failed fast insert the record is asked to reset its statement,
						// and id stays -1 so the plain insert below runs.
						record.resetInsertStatement();
					}
				}
			}

			if (id < 0) {
				try {
					id = db.insert(record.getTableName(),
							null, newValues);
				} catch (Exception e) {
					ElvavoLog.errorWithThrowable("error on insert obj - "
							+ record.getChangedValues(), e);
				}
			}
		}
		
		return id;
	}
	
	public static boolean addListener(ElvavoTable table, ObjectListener listener) {
		// Adds to the table's own listener collection and returns that collection's add result.
		return table.mListeners.add(listener);
	}
	
	/**
	 * Tries removal on every table, since remove runs before success is checked, and returns true
	 * if at least one table held the listener.
	 */
	public static boolean removeListener(ObjectListener listener) {
		boolean success = false;
		for (ElvavoTable table : ElvavoTable.values()) {
			if (table.mListeners.remove(listener) || success) {
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Reports only whether nothing is tracked; any cached record, changed or not, makes this
	 * false.
	 */
	public boolean isClean() {
		return newObjects.isEmpty() && cacheByUri.isEmpty();
	}
}
