/*
 * Holds one table row as column values in three layers: loadedValues from the database,
 * changedValues edited through setValue, and pendingValues taken for a save by the thread doing
 * it. Reads look in changed, then pending, then loaded values, so an edit stays visible before and
 * during its write. A save calls takePendingChanges to move the edits into pendingValues under the
 * current thread id and writes them. It then calls markCommitted, which folds them into
 * loadedValues and broadcasts a read-only clone to the table's listeners, or markSaveFailed, which
 * puts them back into changedValues. One fair semaphore guards all three maps.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

/**
 * Abstract base class for ObjectContext-managed database records.
 */

// Beware of threading if running anything from here, use lock
public abstract class DatabaseRecord implements Cloneable
{
	private static final String TAG = DatabaseRecord.class.getSimpleName();

	public static final ElvavoTable defaultTable = null;
	
	/**
	 * One permit with fair ordering; every read and write of the value maps takes it, an
	 * interrupted acquire is retried once, and if both attempts are interrupted the operation is
	 * skipped with only a log entry.
	 */
	private Semaphore accessLock = new Semaphore(1, true);

	// Values taken for a commit, keyed by the id of the committing thread
	private final ConcurrentMap<Long, ContentValues> pendingValues = Maps
			.newConcurrentMap();

	/**
	 * Set by the constructor or by clone; when true, setValue, markSaved, markCommitted and
	 * markSaveFailed throw UnsupportedOperationException.
	 */
	private boolean readOnly = false;
	/**
	 * Column values as read from a cursor or confirmed by markCommitted; setId writes _id here
	 * directly, so an id is never an unsaved change.
	 */
	protected ContentValues loadedValues = new ContentValues();
	/**
	 * Edits not yet taken for a save; a key present with a null value means the column was
	 * explicitly set to null, and it hides any pending or loaded value.
	 */
	protected ContentValues changedValues = new ContentValues();

	public abstract ElvavoTable getTable();

	protected DatabaseRecord(boolean readOnly)
	{
		super();
		this.readOnly = readOnly;
	}

	protected DatabaseRecord()
	{
		this(false);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException 
	{
		// Object.clone copies fields shallowly, so the copy shares accessLock and the
		// pendingValues map with this record, while both value maps are copied so later edits on
		// either side stay apart; the copy is always read-only.
		DatabaseRecord object = (DatabaseRecord) super.clone();
		object.readOnly = true;
		object.loadedValues = new ContentValues(this.loadedValues);
		object.changedValues = new ContentValues(this.changedValues);
		
		return object;
	}
	
    public Uri getContentUri() {
        return getTable().getContentUri();
    }

    /**
     * Returns null here, but executeFastInsert reads its length, so a subclass returning true from
     * supportsStatementInsert must override this with columns in the same order as its insert
     * statement.
     */
    public String[] getProjectionColumns() {
        return null;
    }
    
    public String getTableName() {
        return getTable().getTableName();
    }

    /**
     * Parses the _id that readValue finds; with no _id, or after a read skipped because of
     * interrupts, the result is -1, which isNew treats as not yet inserted. Example: a stored _id
     * of 42 reads back as "42" and returns 42.
     */
    public long getId() {
        String id = readValue("_id");

        if (id != null)
        {
        	return Long.parseLong(id);
        }
               
        return -1;
    }
    
    protected void setId(long id) {
        loadedValues.put("_id", id);
    }
    
	public boolean isNew()
	{
		return getId() == -1;
	}


	/**
	 * Used with getIdWhereArgs to target one row; for id 42 the pair is "_id=?" and {"42"}.
	 */
	protected static String getIdWhereClause() 
	{
		return "_id=?";
	}
	
	protected static String[] getIdWhereArgs(long id) 
	{
		return new String[] { String.valueOf(id) };
	}
	
	/**
	 * Covers only edits still in changedValues; values taken by takePendingChanges and not yet
	 * resolved are not in this set.
	 */
	public Set<Map.Entry<String, Object>> getChangeSet()
	{
		return Collections.unmodifiableSet(changedValues.valueSet());
	}

	// Handle both values and pending - maybe exposing this is not perfect. 
	protected String readValue(String column)
	{
		boolean interrupted = true;
		String value = null;

		// Take the lock, retrying once if interrupted
		for (int attempt = 0; attempt < 2 && interrupted; attempt++)
		{
			try
			{
				accessLock.acquire();
				interrupted = false;
			} catch (InterruptedException e)
			{
				interrupted = true;
			}
		}

		// After two interrupted acquires the read returns null, the same result as a missing
		// column.
		if (interrupted)
		{
			ElvavoLog
					.wtf("Interrupting read! Nothing will be read.");
			value = null;
		} else
		{
			value = null;

			try
			{
				// Lookup order: a key in changedValues wins even when its value is null; otherwise
				// the first pending map holding the key, in the map's iteration order;
				// loadedValues only when no pending map holds it. Example: loaded age 30, pending
				// age 31 from an unfinished save, no new edit, gives "31".
				if (!changedValues.containsKey(column))
				{
					boolean allchecked = true;
					for (ContentValues pendingValue : pendingValues.values())
					{
						if (pendingValue.containsKey(column))
						{
							value = pendingValue.getAsString(column);
							allchecked = false;
							break;
						}
					}

					if (allchecked)
					{
						value = loadedValues.getAsString(column);
					}
				} else
				{
					value = changedValues.getAsString(column);
				}
			} finally
			{
				accessLock.release();
			}
		}

		return value;
	}

	/**
	 * Falls back to defaultValue whenever getInteger yields null, so getInt("count", 0) on a
	 * missing or unparsable column returns 0.
	 */
	protected int getInt(String column, int defaultValue)
	{
		Integer value = getInteger(column);

		return value != null ? value.intValue() : defaultValue;
	}

	protected Integer getInteger(String column)
	{
		Integer value = null;
		String str = readValue(column);

		// An empty string is treated like a missing value and yields null without parsing; the
		// getters below have no such check, so for them an empty string fails to parse and is
		// logged.
		if (!Strings.isNullOrEmpty(str) && str != null)
		{
			try
			{
				// A non-integer string such as "3.5" throws NumberFormatException, which is logged
				// and leaves the result null.
				value = Integer.valueOf(str);
			} catch (Exception ex)
			{
				ElvavoLog.errorWithThrowable("What are you reading?", ex);
			}
		}

		return value;
	}

	protected Long getLong(String column)
	{
		Long value = null;
		String str = readValue(column);

		if (str != null)
		{
			try
			{
				value = Long.valueOf(str);
			} catch (Exception ex)
			{
				ElvavoLog.errorWithThrowable("What are you reading?",
						ex);
			}
		}

		return value;
	}

	protected float getFloat(String column, float defaultValue)
	{
		Float value = getFloatOrNull(column);

		return value != null ? value.floatValue() : defaultValue;
	}

	protected Float getFloatOrNull(String column)
	{
		Float value = null;
		// Float.valueOf accepts integer text too, so "1" reads as 1.0; anything unparsable is
		// logged and returned as null.
		String str = readValue(column);

		if (str != null)
		{
			try
			{
				value = Float.valueOf(str);
			} catch (Exception ex)
			{
				ElvavoLog.errorWithThrowable("What are you reading?",
						ex);
			}
		}

		return value;
	}

	protected double getDouble(String column, double defaultValue)
	{
		Double value = getDoubleOrNull(column);

		return value != null ? value.doubleValue() : defaultValue;
	}

	protected Double getDoubleOrNull(String column)
	{
		Double value = null;
		String str = readValue(column);

		if (str != null)
		{
			try
			{
				value = Double.valueOf(str);
			} catch (Exception ex)
			{
				ElvavoLog.errorWithThrowable("What are you reading?",
						ex);
			}
		}

		return value;
	}

	/**
	 * Records an edit under both this object's monitor and the semaphore; writing _id is refused
	 * because ids only arrive through setId after an insert.
	 */
	protected final synchronized void setValue(String column, Object value)
	{
		if (readOnly) {
			throw new UnsupportedOperationException("This object is read-only!");
		}
		
		if ("_id".equals(column)) {
			throw new UnsupportedOperationException("Manually set DB object ID is not allowed!");
		}
		
		boolean interrupted = true;

		// Take the lock, retrying once if interrupted
		for (int attempt = 0; attempt < 2 && interrupted; attempt++)
		{
			try
			{
				accessLock.acquire();
				interrupted = false;
			} catch (InterruptedException e)
			{
				interrupted = true;
			}
		}

		if (interrupted)
		{
			ElvavoLog
					.wtf("Interrupting write! Nothing will be written.");
		} else
		{
			Object source = null;
			
			try
			{
				// As in readValue, a column explicitly set to null in changedValues stops the
				// search into pending and loaded values.
				source = changedValues.getAsString(column);
				
				if (source == null && !changedValues.containsKey(column))
				{
					for (ContentValues pending : pendingValues.values())
					{
						source = pending.getAsString(column);

						if (source != null)
						{
							break;
						}
					}
				}
								
				if (source == null && !changedValues.containsKey(column)) {
					source = loadedValues.getAsString(column);
				}
				
				// An edit equal to the current effective value is dropped so it does not count as
				// a change, and the return still passes through finally, releasing the permit.
				// Strings compare as text, Booleans against the stored value read as an int ("1"
				// equals true), Numbers as doubles ("3" equals Integer 3).
				if (source != null && value != null)
				{
					if (value instanceof String) {
						if (((String)value).equals(source)) {
							return;
						}
					}
					
					else if (value instanceof Boolean) {
						boolean boolValue = Integer.parseInt((String) source) != 0;
						if (value.equals(boolValue)) {
							return;
						}
					}
					
					else if (value instanceof Number) {
						Number sourceValue = Double.parseDouble((String) source);
						Number compareValue = ((Number) value).doubleValue();
						if (compareValue.doubleValue() == sourceValue.doubleValue()) {
							return;
						}
					}
				}
				
				// No previous value found that can be updated
				else if (source == null && value == null) {
					return;
				}

				// Booleans are stored as 1 or 0, matching how the comparison above reads them
				// back; the other supported types keep their own ContentValues type.
				if (value == null)
				{
					changedValues.putNull(column);
				}

				else if (value instanceof Boolean)
				{
					boolean bValue = (Boolean) value;
					changedValues.put(column, bValue ? 1 : 0);
				}

				else if (value instanceof Long)
				{
					changedValues.put(column, (Long) value);
				}

				else if (value instanceof Integer)
				{
					changedValues.put(column, (Integer) value);
				}

				else if (value instanceof Double)
				{
					changedValues.put(column, (Double) value);
				}

				else if (value instanceof Float)
				{
					changedValues.put(column, (Float) value);
				}

				else if (value instanceof Short)
				{
					changedValues.put(column, (Short) value);
				}

				else if (value instanceof Byte)
				{
					changedValues.put(column, (Byte) value);
				}

				else if (value instanceof String)
				{
					changedValues.put(column, (String) value);
				}

				else if (value instanceof byte[])
				{
					changedValues.put(column, (byte[]) value);
				}

				else
				{
					// Any other type is only logged and not recorded, so the edit is dropped
					// without an exception.
					ElvavoLog.error(TAG, "NOT FOUND CORRECT TYPE:"
							+ value.getClass().getName());
				}
			} finally
			{
				accessLock.release();
			}
		}
	}

	/**
	 * Replaces all unsaved edits with the given values, leaving loaded and pending values alone;
	 * loadObjects uses it to carry a cached record's edits onto a freshly loaded copy, and putAll
	 * copies the entries so the caller's map is not shared.
	 */
	protected synchronized void markSaved(ContentValues values)
	{
		if (readOnly) {
			throw new UnsupportedOperationException("This object is read-only!");
		}
		
		boolean interrupted = true;

		// Take the lock, retrying once if interrupted
		for (int attempt = 0; attempt < 2 && interrupted; attempt++)
		{
			try
			{
				accessLock.acquire();
				interrupted = false;
			} catch (InterruptedException e)
			{
				interrupted = true;
			}
		}

		if (interrupted)
		{
			ElvavoLog
					.wtf("Interrupting markSaved! Nothing will be marked as saved.");
		} else
		{
			try
			{
				changedValues.clear();
				changedValues.putAll(values);
			} finally
			{
				accessLock.release();
			}
		}
	}

	/**
	 * Load cursor record to here.
	 */
	public final synchronized void loadFromCursor(Cursor cursor)
	{
		// Copies only the row the cursor is on, and nothing when it is past the end; loaded keys
		// the cursor does not return keep their old values.
		if (!cursor.isAfterLast())
		{
			DatabaseUtils.cursorRowToContentValues(cursor, loadedValues);
		}
	}
		
	/**
	 * A subclass returning true must also supply getInsertStatement and getProjectionColumns;
	 * otherwise inserts go through SQLiteDatabase.
	 */
	public boolean supportsStatementInsert()
	{
		return false;
	}
	
	public void resetInsertStatement() {
		
	}
	
	public SQLiteStatement getInsertStatement()
	{
		return null;
	}

	/**
	 * Binds each projection column as a string at 1-based index i + 1, or as null when readValue
	 * finds nothing, and returns the row id from executeInsert, or -1 without executing when there
	 * is no statement.
	 */
	protected long executeFastInsert()
	{
		long id = -1;

		// All Fields
		SQLiteStatement insert = getInsertStatement();

		if (insert == null)
		{
			ElvavoLog.error("insert statement is null");
			return id;
		}

		// The statement is reused across inserts, so bindings from the previous record are cleared
		// first.
		insert.clearBindings();

		String[] columns = getProjectionColumns();
		int insertColumnSize = columns.length;

		for (int i = 0; i < insertColumnSize; i++)
		{
			// By this point takePendingChanges has moved the changes into pendingValues, and
			// readValue still finds them there.
			String value = readValue(columns[i]);

			if (value != null)
			{
				insert.bindString(i + 1, value);
			} else
			{
				insert.bindNull(i + 1);
			}

		}

		id = insert.executeInsert();

		return id;
	}

	protected final ContentValues getChangedValues()
	{
		return changedValues;
	}

	/**
	 * Moves every current edit into a fresh map stored under the calling thread's id and returns
	 * it; the same thread must later call markCommitted or markSaveFailed to resolve it. With no
	 * edits nothing is stored and an empty map is returned, and a second take on one thread before
	 * resolution replaces the earlier entry.
	 */
	protected final ContentValues takePendingChanges()
	{
		boolean interrupted = true;
		ContentValues values = new ContentValues();

		// Take the lock, retrying once if interrupted
		for (int attempt = 0; attempt < 2 && interrupted; attempt++)
		{
			try
			{
				accessLock.acquire();
				interrupted = false;
			} catch (InterruptedException e)
			{
				interrupted = true;
			}
		}

		if (interrupted)
		{
			ElvavoLog.wtf("Interrupting getChangedContentValuesForDbCommit!");
		} else
		{
			try
			{
				Long tid = Thread.currentThread().getId();

				values.putAll(changedValues);

				if (values.size() > 0)
				{
					pendingValues.put(tid, values);
					for (Map.Entry<String, Object> entry : values.valueSet())
					{
						// values is a separate copy, so removing these keys from changedValues
						// leaves what was taken intact.
						changedValues.remove(entry.getKey());
					}
				}
			} finally
			{

				accessLock.release();
			}
		}

		return values;
	}

	/**
	 * Resolves the calling thread's taken values as written by merging them into loadedValues, so
	 * reads keep returning them once the pending entry is gone; with no pending entry for this
	 * thread it does nothing.
	 */
	public final void markCommitted()
	{
		if (readOnly) {
			throw new UnsupportedOperationException("This object is read-only!");
		}
		
		boolean interrupted = true;

		// Take the lock, retrying once if interrupted
		for (int attempt = 0; attempt < 2 && interrupted; attempt++)
		{
			try
			{
				accessLock.acquire();
				interrupted = false;
			} catch (InterruptedException e)
			{
				interrupted = true;
			}
		}

		if (interrupted)
		{
			ElvavoLog
					.wtf("Interrupting markSaved! Nothing will be marked as saved.");
		} else
		{
			try
			{
				Long tid = Thread.currentThread().getId();
				ContentValues commits = pendingValues.remove(tid);

				if (commits != null && commits.size() > 0)
				{
					// Listeners get a read-only clone whose changedValues hold exactly the
					// committed columns; it is queued on ObjectBroadcaster, whose worker task
					// calls each listener of the table.
					if (hasListeners())
					{
						DatabaseRecord shallowClone = null;

						try
						{
							shallowClone = (DatabaseRecord) this.clone();
							shallowClone.changedValues.clear();
							shallowClone.changedValues.putAll(commits);
						} catch (CloneNotSupportedException e)
						{
							ElvavoLog
									.wtf("Not possible that the object cannot be clone!!!");
						}

                        ObjectBroadcaster.getInstance().enqueue(shallowClone);
                    }

					// The clone received its own copy of the entries, so clearing commits
					// afterwards does not empty what listeners receive.
					loadedValues.putAll(commits);
					commits.clear();
				}
			} finally
			{
				accessLock.release();
			}
		}
	}

	/**
	 * Puts the calling thread's taken values back into changedValues so the next save retries
	 * them, while an edit made after the take wins. Example: taken name=A, later edit name=B;
	 * changedValues keeps B.
	 */
	public final void markSaveFailed()
	{
		if (readOnly) {
			throw new UnsupportedOperationException("This object is read-only!");
		}
		
		boolean interrupted = true;

		// Take the lock, retrying once if interrupted
		for (int attempt = 0; attempt < 2 && interrupted; attempt++)
		{
			try
			{
				accessLock.acquire();
				interrupted = false;
			} catch (InterruptedException e)
			{
				interrupted = true;
			}
		}

		if (interrupted)
		{
			ElvavoLog
					.wtf("Interrupting markSaveFailed! Cannot mark save failed!");
		} else
		{
			try
			{
				Long tid = Thread.currentThread().getId();
				ContentValues commits = pendingValues.remove(tid);

				if (commits != null)
				{
					ContentValues merged = new ContentValues(commits);
					merged.putAll(changedValues);
					changedValues.putAll(merged);
				}
			} finally
			{
				accessLock.release();
			}
		}
	}

	/**
	 * Looks only at changedValues, so a column taken for a save in progress reports false.
	 */
	public boolean hasChangedValue(String column)
	{
		return changedValues.containsKey(column);
	}

	public int getChangedCount()
	{
		return changedValues.size();
	}

	private boolean hasListeners() {
		// Listeners are held per table, so any listener on this record's table counts, whatever
		// the row.
		return !getTable().mListeners.isEmpty();
    }

    /**
     * Builds one record per cursor row through DatabaseObjectFactory, starting from the first row;
     * any exception discards the rows built so far and yields an empty list. The cursor is left
     * open for the caller to close.
     */
    public static <T extends DatabaseRecord> List<T> loadList(ElvavoTable table, Cursor cursor) {
        Preconditions.checkNotNull(table);

        List<T> list;

        if (cursor != null && !cursor.isClosed()) {
            try {
                list = Lists.newArrayListWithExpectedSize(cursor.getCount());
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                	list.add(DatabaseObjectFactory.loadEntity(table, cursor));
                }
            } catch (Exception ex) {
                ElvavoLog.errorWithThrowable("loadList failed", ex);
                list = Collections.emptyList();
            }
        } else {
            list = Collections.emptyList();
        }

        return list;
    }
    
    /**
     * Builds a positional insert from the projection, e.g. table t with {"a", "b"} gives insert
     * into t (a,b) values (?,?); a compile failure is logged and null is returned.
     */
    protected static SQLiteStatement compileInsertStatement(SQLiteDatabase database, String tableName, String[] projection) {
		
		String columnStr = "";
        String bindStr = "";
        
		for(int i = 0; i < projection.length; i++)
		{
			if(i + 1 == projection.length)
			{
				columnStr += projection[i];
				bindStr += "?";
				
			}
			else
			{
				columnStr += projection[i] + ",";
				bindStr += "?,";
			}
			
		}

        String insertSql = String.format("insert into %1$s (%2$s) values (%3$s)", tableName, columnStr, bindStr);
		
        SQLiteStatement statement = null;
        
		try
		{
			statement = (database).compileStatement(insertSql);
		} catch (Exception e)
		{
			ElvavoLog.errorWithThrowable("compile statement failed:" + insertSql , e);
		}
		return statement;
		
	}
}
