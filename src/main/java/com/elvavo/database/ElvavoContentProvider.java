/*
 * Serves content URIs for the app's tables through a UriMatcher built from ElvavoTable, where each
 * table has an even code for its collection path and an odd code for a row path. query turns the
 * URI into a table name and, for a row URI, an _id condition, then runs it on the read-only
 * database. scheduleNotify batches change notifications: URIs collect in a set and one notifier
 * run on ServiceExecutor sends them. All methods except onCreate and scheduleNotify are
 * synchronized on the instance, so they run one at a time.
 */
package com.elvavo.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.utils.ServiceExecutor;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ElvavoContentProvider extends ContentProvider {

	private static final String LOG_TAG = ElvavoContentProvider.class.getSimpleName();
	/**
	 * Must match the authority in ElvavoTable.getContentUri, or URIs built there will not match
	 * here.
	 */
	private static final String AUTHORITY = "com.elvavo.database.maaiicontentprovider";
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Registers two patterns per table; for example ChatRoom (ordinal 3) becomes "ChatRoom"
		// with code 6 and "ChatRoom/#" with code 7.
		for (ElvavoTable table : ElvavoTable.values()) {
			uriMatcher.addURI(AUTHORITY, table.getPath(), table.getCode());
            uriMatcher.addURI(AUTHORITY, table.getPathForId(), table.getCodeForId());
        }		
	}

	private Set<Uri> pendingUris = Sets.newCopyOnWriteArraySet();
	private AtomicBoolean notifyScheduled = new AtomicBoolean(false);
    private final ContentResolver resolver;
	
	public ElvavoContentProvider(Context context) {
		this.resolver = context.getContentResolver();		
	}
		
	@Override
	public boolean onCreate() {
		ElvavoLog.info(LOG_TAG, "onCreate");
		return true;
	}

	@Override
	public synchronized String getType(Uri uri) {
		int code = uriMatcher.match(uri);
		try {
			ElvavoTable table = ElvavoTable.fromCode(code);
			// An even code stands for the whole table and gets the dir type, and an odd code
			// stands for one row and gets the item type.
			return ElvavoTable.isContentDirType(code) ? table.getContentType() : table.getContentItemType();
		} catch (IllegalArgumentException e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
			return null;
		}
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * For a row URI the id becomes one more bound argument, ANDed with the caller's selection. For
	 * example, "type=?" with ["x"] on ChatMessage/5 becomes "(type=?) AND _id=?" with ["x","5"]. An
	 * unknown URI is logged and rethrown.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		try {
			String table = getPathForUri(uri);
			builder.setTables(table);
			String id = getIdForUri(uri);
			if (id != null) {
				String select;
				if (selection != null) {
					select = "(" + selection + ") AND _id=?";
					// Append the id to the caller's arguments
					String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
					args[args.length - 1] = id;
					selectionArgs = args;
				} else {
					select = "_id=?";
					selectionArgs = new String[] { id };
				}
				selection = select;
			}
		} catch (IllegalArgumentException e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
			throw e;
		}
		
		// not group by
		Cursor c = builder.query(AppDatabase.getReadOnlyDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		// Positions the cursor on its first row before returning, so a caller that reads without
		// moving starts there.
		if (null != c && !c.isClosed()) {
			c.moveToFirst();
		}
		return c;
	}
	
	protected synchronized String getPathForUri(Uri uri) {
		String path = null;
		int code = uriMatcher.match(uri);
		try {
			ElvavoTable table = ElvavoTable.fromCode(code);			
			path = table.getPath();
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
		}
		
		return path;
	}
	
	
	protected synchronized String getIdForUri(Uri uri) {
		int code = uriMatcher.match(uri);

		if (UriMatcher.NO_MATCH == code) {
			throw new IllegalArgumentException("Unkown URI:" + uri);
		}
		
		// Codes come from ElvavoTable: even for a table path, which has no id, and odd for a row
		// path, whose last segment is the id; for example ChatRoom/42 gives "42".
		return (code % 2 == 0) ? null : uri.getLastPathSegment();
	}

	private final Runnable notifier = new Runnable() {
		@Override
		public void run() {
			// Cleared before draining, so a URI scheduled while this run is in progress submits a
			// new run instead of waiting on one that has already passed it.
			notifyScheduled.set(false);
			// Iterating the copy-on-write set walks a snapshot, so removing each URI inside the
			// loop is allowed.
			for (Uri uri : pendingUris) {
				pendingUris.remove(uri);
				if (resolver != null) {
					resolver.notifyChange(uri, null);
				}
				ElvavoLog.info(LOG_TAG, "notifyChange for " + uri.toString());
			}
		}
	};

	/**
	 * Queues the URI and submits the notifier once per batch. The notifier allows the next submit,
	 * then removes and sends each queued URI.
	 */
	protected void scheduleNotify(Uri uri) {
		if (!pendingUris.contains(uri)) {
			pendingUris.add(uri);
		}
		
		if (notifyScheduled.compareAndSet(false, true)) {
			ServiceExecutor.submit(notifier);
		}
	}

}
