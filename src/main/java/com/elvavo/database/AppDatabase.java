/*
 * Keeps one shared SQLiteOpenHelper for "app.db" in the static `instance` field, and every static
 * accessor reads or replaces it. initialize() moves a legacy database file into place and then
 * builds the helper; getDatabase() and getReadOnlyDatabase() throw until initialize(), reset() or
 * deleteAndRecreate() has run. A missing schema is built by onCreate(). onUpgrade() walks a
 * fall-through switch, so an old schema version gets each later patch in order, and an unlisted
 * version is wiped and rebuilt. The static string builders produce CREATE INDEX, DROP INDEX and
 * DROP TABLE statements with one shared naming rule for indexes.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppDatabase extends SQLiteOpenHelper {

    private static final String LOG_TAG = "ElvavoDB";

    /**
     * Null until initialize(), reset() or deleteAndRecreate() assigns it; getContext() returns
     * null in that state.
     */
    private static AppDatabase instance = null;
    private final Context context;

    protected AppDatabase(Context context) {
        // Schema version 134: when the file's stored version is lower, SQLiteOpenHelper calls
        // onUpgrade on first open; a fresh file gets onCreate.
        super(context, "app.db", null, 134);
        this.context = context;
        ElvavoLog.info(LOG_TAG, "ElvavoDB Constructor");
        ServiceExecutor.init(context);
    }

    /**
     * Only the first call does anything. The rename runs before the helper is built, so the helper
     * opens the moved file rather than creating an empty one. The rename's result is ignored.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            renameLegacyDatabase(context);
            instance = new AppDatabase(context);
        }
    }


    /**
     * Unlike initialize(), this always builds a new helper, even when none existed, and skips the
     * legacy rename; a failed close of the old helper is swallowed.
     */
    public static synchronized void reset(Context context) {
        if (null != instance)
            try {
                instance.close();
            } catch (Exception e) {
                // ignore a failed close
            }
        instance = new AppDatabase(context);
    }

    public static synchronized SQLiteDatabase getDatabase() {
        SQLiteDatabase result;

        if (instance == null) {
            ElvavoLog.error(LOG_TAG, "DATABASE NOT OPENED");
            throw new NullPointerException("Database is null");
        } else {
            // If opening for writing throws SQLiteException, the helper is closed and asked once
            // more; a second failure propagates to the caller.
            try {
                result = instance.getWritableDatabase();
            } catch (SQLiteException e) {
                // close and retry once
                instance.close();
                result = instance.getWritableDatabase();
            }
        }

        return result;
    }

    public static synchronized SQLiteDatabase getReadOnlyDatabase() {
        if (instance == null) {
            ElvavoLog.error(LOG_TAG, "DATABASE NOT OPENED");
            throw new NullPointerException("Database is null");
        } else {
            // No close-and-retry here, unlike getDatabase().
            return instance.getReadableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Must build the full schema from empty, since the upgrade's default branch also calls it
        // after dropping everything. Each view below is created after the tables listed above it.
        SettingTable.createTable(db);
        ElvavoUserTable.createTable(db);
        NativeContactTable.createTable(db);
        SocialContact.createTable(db);
        SocialNetwork.createTable(db);

        DBChatRoom.createTable(db);
        ChatMessageRecord.createTable(db);
        DBChatParticipant.createTable(db);
        DBAttribute.createTable(db);
        DBRelationship.createTable(db);
        UserProfileTable.createTable(db);
        MediaItemRecord.createTable(db);
        BlockedUserTable.createTable(db);

        YouTubeHistoryTable.createTable(db);
        iTunesHistoryTable.createTable(db);
        YouKuHistoryTable.createTable(db);

        SuggestedProfile.createTable(db);
        StoreItemAsset.createTable(db);
        StoreItemPackage.createTable(db);
        StorePackageAssetRelationship.createTable(db);
        DBStoreTransaction.createTable(db);
        StoreTransactionCategory.createTable(db);

        ElvavoUserViewRecord.createView(db);
        SocialContactView.createIndexes(db);
        StorePackageAssetView.createIndexes(db);
        StoreTransactionView.createIndexes(db);
        BroadcastMessageTable.createTable(db);
        BroadcastOwningMessageRelationshipTable.createTable(db);
        BroadcastRecipientRelationshipTable.createTable(db);

        RateTableRecord.createTable(db);
        CountryRecord.createTable(db);
        DBSmsMessage.createTable(db);
        AdditionalIdentityRecord.createTable(db);
        SocialAlertTable.createTable(db);

        ShatelRateTableRecord.createTable(db);
        ShatelChargingRateRecord.createTable(db);
        ShatelExchangeRateRecord.createTable(db);
        ShatelChargingRateInfoRecord.createTable(db);
        ShatelExchangeRateInfoRecord.createTable(db);

        ProcessingPurchaseTaskTable.createTable(db);

        DBChatParticipantView.createView(db);
        DBChatMessage.createView(db);
        ChatRoomView.createView(db);

        DBAddFriendRequest.createTable(db);
    }

    /**
     * Returns true only if the old file existed as a regular file, any existing "app.db" was
     * deleted, and the rename succeeded.
     */
    private static boolean renameLegacyDatabase(final Context context) {

        final File newPath = context.getDatabasePath("app.db");
        final File oldPath = context.getDatabasePath("maaiiconnect.db");
        boolean result = oldPath.exists() && oldPath.isFile();

        if (result) {
            if (newPath.exists()) {
                result = newPath.delete();
            }
            // `&=` does not short-circuit, so the rename is tried even when the delete failed; the
            // result is then false either way.
            result &= oldPath.renameTo(newPath);
        }

        return result;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ElvavoLog.info(LOG_TAG, "opUpgrade " + oldVersion + " to " + newVersion);

        // Guards the walk so it only runs for a real upward step.
        if (oldVersion < newVersion) {
            upgradeFrom(db, oldVersion);
        }
    }

    // each case falls through to apply all later patches as well
    private void upgradeFrom(final SQLiteDatabase db, int oldVersion) {
        // Example: oldVersion 127 runs applyPatch127 through applyPatch133 and stops at the break.
        // Versions 116 and 117 share one patch. 118 to 125 share one method that gets oldVersion
        // so it can choose steps. A version such as 99, not listed here, takes the default branch
        // and rebuilds.
        switch (oldVersion) {
            case 100:
                applyPatch100(db);
            case 101:
                applyPatch101(db);
            case 102:
                applyPatch102(db);
            case 103:
                applyPatch103(db);
            case 104:
                applyPatch104(db);
            case 105:
                applyPatch105(db);
            case 106:
                applyPatch106(db);
            case 107:
                applyPatch107(db);
            case 108:
                applyPatch108(db);
            case 109:
                applyPatch109(db);
            case 110:
                applyPatch110(db);
            case 111:
                applyPatch111(db);
            case 112:
                applyPatch112(db);
            case 113:
                applyPatch113(db);
            case 114:
                applyPatch114(db);
            case 115:
                applyPatch115(db);
            case 116:
            case 117:
                applyPatch116And117(db);
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
                applyPatches119To125(db, oldVersion);
            case 126:
                applyPatch126(db);
            case 127:
                applyPatch127(db);
            case 128:
                applyPatch128(db);
            case 129:
                applyPatch129(db);
            case 130:
                applyPatch130(db);
            case 131:
                applyPatch131(db);
            case 132:
                applyPatch132(db);
            case 133:
                applyPatch133(db);
            {
                // Stops the fall-through before the default branch; without it, every listed
                // upgrade would end by wiping the database.
                break;
            }
            default: {
                // The default branch clears cached settings and "M800Config" preferences, drops
                // every table and view on the handle being upgraded, then builds the schema there.
                ElvavoDatabase.clearCachedValues();
                clearSharedPreferences(context);
                dropAllTablesAndViews(db);
                onCreate(db);
            }
        }
    }

    private static void dropAllTablesAndViews(final SQLiteDatabase db) {
        final List<String[]> objects = new ArrayList<>();
        // Names are collected and the cursor closed before any DROP, so sqlite_master is not
        // changed while it is being read. SQLite's internal sqlite_ tables and Android's
        // android_metadata table are left in place.
        final Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN ('table','view')"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
        try {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1)});
            }
        } finally {
            c.close();
        }
        for (String[] o : objects) {
            // Builds DROP TABLE or DROP VIEW from the stored type. Quotes in a name are doubled so
            // it stays one identifier: a name my"t becomes "my""t". Indexes and triggers go with
            // their table in SQLite.
            db.execSQL("DROP " + o[0].toUpperCase() + " IF EXISTS \"" + o[1].replace("\"", "\"\"") + "\"");
        }
    }

    private void applyPatch100(final SQLiteDatabase db) {
        SocialContact.recreateTable(db);
    }

    private void applyPatch101(final SQLiteDatabase db) {
        MediaItemRecord.createTable(db);
        BlockedUserTable.createTable(db);
        SuggestedProfile.createTable(db);
        iTunesHistoryTable.createTable(db);
        YouKuHistoryTable.createTable(db);
        YouTubeHistoryTable.createTable(db);
        // These three calls run again in applyPatch104, which the fall-through also reaches, so a
        // database at 101 gets them twice.
        UserProfileTable.upgradeToVersion102(db);
        ChatMessageRecord.upgradeTo102(db);
        SocialContact.addCoverUrlColumn(db);
        ElvavoUserViewRecord.dropView(db);
        ElvavoUserViewRecord.createView(db);
        SocialContactView.createIndexes(db);
    }

    private void applyPatch102(final SQLiteDatabase db) {
        StoreItemAsset.createTable(db);
        StoreItemPackage.createTable(db);
        StorePackageAssetRelationship.createTable(db);
        DBStoreTransaction.createTable(db);
        StoreTransactionCategory.createTable(db);

        BroadcastMessageTable.createTable(db);
        BroadcastOwningMessageRelationshipTable.createTable(db);
        BroadcastRecipientRelationshipTable.createTable(db);

        StorePackageAssetView.createIndexes(db);
        StoreTransactionView.createIndexes(db);

        SocialContactView.dropView(db);
        SocialContactView.createIndexes(db);
        ElvavoUserViewRecord.dropView(db);
        ElvavoUserViewRecord.createView(db);

        SocialAlertTable.createTable(db);
    }

    private void applyPatch103(final SQLiteDatabase db) {
        // applyPatch104 repeats both of these calls, so databases at 103 or older run them twice.
        ElvavoUserTable.addRawIdColumn(db);
        MediaItemRecord.addEmbeddedMediaAspectColumn(db);
    }

    private void applyPatch104(final SQLiteDatabase db) {
        ElvavoLog.debug("No DB patch 101");

        ElvavoLog.debug("Apply DB patch 102");
        UserProfileTable.upgradeToVersion102(db);
        ChatMessageRecord.upgradeTo102(db);
        SocialContact.addCoverUrlColumn(db);

        ElvavoLog.debug("No DB patch 103");

        ElvavoLog.debug("Apply DB patch 104");
        ElvavoUserTable.addRawIdColumn(db);
        MediaItemRecord.addEmbeddedMediaAspectColumn(db);

        ElvavoLog.debug("Recreate all DB View");
        // Each view is dropped before it is made again, so it picks up the columns that the calls
        // above added.
        ElvavoUserViewRecord.dropView(db);
        ElvavoUserViewRecord.createView(db);
        SocialContactView.dropView(db);
        SocialContactView.createIndexes(db);
        StorePackageAssetView.dropView(db);
        StorePackageAssetView.createIndexes(db);
        StoreTransactionView.dropView(db);
        StoreTransactionView.createIndexes(db);

        ElvavoLog.debug("DB version 105 patches all applied!");
    }

    private void applyPatch105(final SQLiteDatabase db) {
        // After the store tables are recreated, the GetMyApplyingSynced setting is forced to 0.
        // CONFLICT_REPLACE overwrites an existing row for that key, and the logged result is the
        // row id, or -1 on failure.
        DBStoreTransaction.recreateTable(db);
        StoreTransactionCategory.recreateTable(db);

        final ContentValues cv1 = new ContentValues();
        cv1.put("key", ElvavoDatabase.Store.getMyApplyingSynced.getKey());
        cv1.put("value", 0);
        final long result = db.insertWithOnConflict(
                SettingTable.table.getTableName(), null, cv1, SQLiteDatabase.CONFLICT_REPLACE);
        ElvavoLog.debug("Updated GetMyApplyingSynced : " + result);
    }

    private void applyPatch106(final SQLiteDatabase db) {
        RateTableRecord.createTable(db);
        CountryRecord.createTable(db);
        DBSmsMessage.createTable(db);
        MediaItemRecord.addMessageIdIndex(db);
        UserProfileTable.upgradeToVersion107(db);
        SuggestedProfile.addThumbColumns(db);
        ElvavoUserViewRecord.recreateView(db);
    }

    private void applyPatch107(final SQLiteDatabase db) {
        // mark messages that were sending or failed as invalid
        final ContentValues values = new ContentValues();
        // The status column holds enum names, so the match and the new value both use name(); rows
        // is the number of messages changed.
        values.put("status", IM800Message.MessageStatus.INVALID.name());

        int rows = db.update(ElvavoTable.ChatMessage.getTableName(), values,
                "status=? OR status=?",
                new String[]{IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED.name(),
                IM800Message.MessageStatus.OUTGOING_DELIVERING.name()});

        ElvavoLog.debug("Failed messages in <= Elvavo 2.4.0 canceled resend : " + rows);
    }

    private void applyPatch108(final SQLiteDatabase db) {
        AdditionalIdentityRecord.createTable(db);
    }

    private void applyPatch109(final SQLiteDatabase db) {
        final ContentValues cv1 = new ContentValues();
        cv1.put("key", ElvavoDatabase.Store.getMyApplyingSynced.getKey());
        cv1.put("value", 0);
        // Same setting write as applyPatch105, so databases at 105 or older write it twice.
        final long result = db.insertWithOnConflict(
                SettingTable.table.getTableName(), null, cv1, SQLiteDatabase.CONFLICT_REPLACE);
        ElvavoLog.debug("Updated GetMyApplyingSynced : " + result);

        // Dropping and recreating discards any rows, including in the table that applyPatch108 has
        // just created for databases at 108 or older.
        AdditionalIdentityRecord.dropTable(db);
        AdditionalIdentityRecord.createTable(db);
    }

    private void applyPatch110(final SQLiteDatabase db) {
        NativeContactTable.addVersion111Columns(db);
    }

    private void applyPatch111(final SQLiteDatabase db) {
        SocialAlertTable.createTable(db);

        ShatelRateTableRecord.createTable(db);
        ShatelChargingRateRecord.createTable(db);
        ShatelExchangeRateRecord.createTable(db);
        ShatelChargingRateInfoRecord.createTable(db);
        ShatelExchangeRateInfoRecord.createTable(db);
    }

    private void applyPatch112(final SQLiteDatabase db) {
        // Repeats every create call of applyPatch111, so databases at 111 or older run them a
        // second time.
        applyPatch111(db);
    }

    private void applyPatch113(final SQLiteDatabase db) {
        String sql = "ALTER TABLE " + DBChatParticipant.table.getTableName() +
                " ADD COLUMN role INTEGER";

        try {
            // SQLite rejects ADD COLUMN for a column that already exists. execSQL then throws, and
            // the two setting writes below are skipped because they sit in the same try.
            db.execSQL(sql);

            final ContentValues syncedValues = new ContentValues();
            // Membership sync is reset: the synced flag is written as false and the last sync time
            // as 0.
            syncedValues.put("key", ElvavoDatabase.UserSettings.membershipSynced.getKey());
            syncedValues.put("value", false);
            final long syncedResult = db.insertWithOnConflict(
                    SettingTable.table.getTableName(), null, syncedValues, SQLiteDatabase.CONFLICT_REPLACE);
            ElvavoLog.debug("Updated UserMembershipSynced : " + syncedResult);

            final ContentValues syncTimeValues = new ContentValues();
            syncTimeValues.put("key", ElvavoDatabase.UserSettings.membershipSyncTime.getKey());
            syncTimeValues.put("value", 0L);
            final long syncTimeResult = db.insertWithOnConflict(
                    SettingTable.table.getTableName(), null, syncTimeValues, SQLiteDatabase.CONFLICT_REPLACE);
            ElvavoLog.debug("Updated UserMembershipLastSyncTime : " + syncTimeResult);

        } catch (final Exception ex) {
            ElvavoLog.errorWithThrowable("dbUpdate114", "already has that column?", ex);
        }
    }

    private void applyPatch114(final SQLiteDatabase db) {
        String sql = "ALTER TABLE " + DBChatRoom.table.getTableName() +
                " ADD COLUMN version INTEGER";

        String smartNotificationSql = "ALTER TABLE " + DBChatRoom.table.getTableName() +
                " ADD COLUMN smartNotificationStatus INTEGER";

        try {
            // Both ALTERs share one try; if the first throws, the smartNotificationStatus column
            // is never attempted.
            db.execSQL(sql);
            db.execSQL(smartNotificationSql);

        } catch (final Exception ex) {
            ElvavoLog.errorWithThrowable("dbUpdate115", "already has that column?", ex);
        }
    }

    private void applyPatch115(final SQLiteDatabase db) {
        ProcessingPurchaseTaskTable.createTable(db);
    }

    private void applyPatch116And117(final SQLiteDatabase db) {

        String sql = "ALTER TABLE " + DBChatRoom.table.getTableName() +
                " ADD COLUMN location INTEGER";

        try {
            // Versions 116 and 117 both land here and try the same single column; an existing
            // column is logged and skipped.
            db.execSQL(sql);

        } catch (final Exception ex) {
            ElvavoLog.errorWithThrowable("dbUpdate118", "already has that column?", ex);
        }
    }

    private void applyPatches119To125(final SQLiteDatabase db, final int oldVersion) {
        // Example: 119 adds the thumbnail column, migrates owners and adds the participant version
        // column; 120 skips the thumbnail; 121 only adds the version column; 122 and 123 add
        // nothing. 118, 124 and 125 take the default branch and run all four steps, including
        // addNameColumn.
        switch (oldVersion) {
            case 119: {
                MediaItemRecord.addThumbnailColumn(db);
                DBChatRoom.migrateOwner(db);
                DBChatParticipant.addVersionColumn(db);
                break;
            }
            case 120: {
                DBChatRoom.migrateOwner(db);
                DBChatParticipant.addVersionColumn(db);
                break;
            }
            case 121: {
                DBChatParticipant.addVersionColumn(db);
                break;
            }
            case 122:
                break;
            case 123:
                break;
            default: {
                SocialContact.addNameColumn(db);
                MediaItemRecord.addThumbnailColumn(db);
                DBChatRoom.migrateOwner(db);
                DBChatParticipant.addVersionColumn(db);
                break;
            }
        }


        // Runs for every version from 118 to 125 whatever branch was taken above. The three views
        // are rebuilt last, after the table changes they depend on.
        ChatMessageRecord.upgradeTo126(db);
        DBChatRoom.addReadMessageColumns(db);
        DBAttribute.recreateTable(db);
        DBChatParticipantView.recreateView(db);
        DBChatMessage.recreateView(db);
        ChatRoomView.recreateView(db);
    }

    private void applyPatch126(final SQLiteDatabase db) {
        NativeContactTable.addVersion127Columns(db);
    }

    private void applyPatch127(final SQLiteDatabase db) {
        DBSmsMessage.upgradeTable(db);
    }

    private void applyPatch128(final SQLiteDatabase db) {
        ElvavoUserViewRecord.recreateView(db);
    }

    private void applyPatch129(final SQLiteDatabase db) {
        DBAddFriendRequest.createTable(db);
    }

    private void applyPatch130(final SQLiteDatabase db) {
        NativeContactTable.createVersionIndexes(db);
        SuggestedProfile.addStatusColumn(db);
        UserProfileTable.upgradeToVersion131(db);
        ElvavoUserViewRecord.recreateView(db);
    }

    private void applyPatch131(final SQLiteDatabase db) {
        ChatMessageRecord.upgradeTo132(db);
    }

    private void applyPatch132(final SQLiteDatabase db) {
        ChatMessageRecord.upgradeTo133(db);
    }

    private void applyPatch133(final SQLiteDatabase db) {
        ElvavoUserTable.addSubscriptionColumn(db);
        ElvavoUserViewRecord.recreateView(db);
    }

    public static String createIndexSql(String tableName, String indexedColumn) {
        // Example: ("chat", "time") gives "CREATE INDEX IDX_CHAT_TIME on chat(time)". There is no
        // IF NOT EXISTS, so creating an index that already exists makes execSQL fail.
        final String indexName = "IDX_" + tableName.toUpperCase() + "_" + indexedColumn.toUpperCase();
        final StringBuilder buff = new StringBuilder();
        buff.append("CREATE INDEX ");
        buff.append(indexName);
        buff.append(" on ");
        buff.append(tableName);
        buff.append("(");
        buff.append(indexedColumn);
        buff.append(")");
        return buff.toString();
    }

    static String createIndexSql(String tableName, String... indexedColumns) {
        // Example: ("chat", "room", "time") gives "CREATE INDEX IDX_CHAT_ROOM_TIME on
        // chat(room,time)". A call with exactly one column uses the fixed-arity overload, which
        // gives the same name.
        final String indexName =
                "IDX_" + tableName.toUpperCase() + "_" + TextUtils.join("_", indexedColumns).toUpperCase();
        final StringBuilder buff = new StringBuilder();
        buff.append("CREATE INDEX ");
        buff.append(indexName);
        buff.append(" on ");
        buff.append(tableName);
        buff.append("(");
        buff.append(TextUtils.join(",", indexedColumns));
        buff.append(")");
        return buff.toString();
    }

    public static String dropIndexSql(String tableName, String indexedColumn) {
        // Builds the same index name as createIndexSql, so a drop matches its create. ("chat",
        // "time") gives "DROP INDEX IF EXISTS IDX_CHAT_TIME".
        final String indexName = "IDX_" + tableName.toUpperCase() + "_" + indexedColumn.toUpperCase();
        final StringBuilder buff = new StringBuilder();
        buff.append("DROP INDEX IF EXISTS ");
        buff.append(indexName);
        return buff.toString();
    }

    static String dropIndexSql(String tableName, String... indexedColumns) {
        // Joins the columns with "_" just as the varargs createIndexSql does, so the names match.
        final String indexName =
                "IDX_" + tableName.toUpperCase() + "_" + TextUtils.join("_", indexedColumns).toUpperCase();
        final StringBuilder buff = new StringBuilder();
        buff.append("DROP INDEX IF EXISTS ");
        buff.append(indexName);
        return buff.toString();
    }

    public static String dropTableSql(String tableName) {
        final StringBuilder buff = new StringBuilder();
        // No IF EXISTS, so running this for a missing table makes execSQL fail.
        buff.append("DROP TABLE ");
        buff.append(tableName);
        return buff.toString();
    }

    public static void resetDatabase(final Context context) {
        // Always clears the "M800Config" preferences along with the database file.
        deleteAndRecreate(context, true);
    }

    public static void deleteAndRecreate(final Context context, final boolean clearSharedPreferences) {
        try {
            // Cached values and preferences are cleared, and the helper is closed before the file
            // is deleted so that no open connection still holds it. Any exception is logged and
            // swallowed; if it comes before the last step, `instance` keeps the old helper.
            ElvavoDatabase.clearCachedValues();

            clearSharedPreferences(context);
            if (null != instance)
                instance.close();
            context.deleteDatabase("app.db");
            instance = new AppDatabase(context);


        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("error on deleting DB", e);
        }
    }

    private static void clearSharedPreferences(final Context context) {
        if (context != null) {
            SharedPreferences.Editor editor =
                    context.getSharedPreferences("M800Config", 0).edit();
            editor.clear();
            editor.apply();
            ElvavoLog.debug(LOG_TAG, "The sharedPreferences are cleared.");
        } else {
            ElvavoLog.warn(LOG_TAG, "Cannot clear shared preferences with null context.");
        }
    }

    public static Context getContext() {
        return instance == null ? null : instance.context;
    }
}
