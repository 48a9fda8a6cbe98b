package cn.com.jallatec.xiaoka.communicate.Bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database (the CallLog table of calls made through the messaging SDK and of
 * system calls). BaseApplication opens it at start; LogoutTask deletes it at logout.
 */
public class AppDB extends SQLiteOpenHelper {

    private static final String DB_NAME = "xiaoka.db";
    private static final int DB_VERSION = 1;

    public enum DataBaseType {
        READABLE
    }

    private static AppDB instance;
    private static Context context;

    private AppDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized void initiate(Context ctx) {
        context = ctx.getApplicationContext();
        if (instance == null) {
            instance = new AppDB(context);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized SQLiteDatabase getDatabase(DataBaseType type) {
        if (instance == null) {
            instance = new AppDB(context);
        }
        return instance.getReadableDatabase();
    }

    public static Cursor rawQuery(String sql, String[] selectionArgs) {
        return getDatabase(DataBaseType.READABLE).rawQuery(sql, selectionArgs);
    }

    /**
     * Deletes the database file; the next getDatabase opens a new empty one.
     */
    public static synchronized void deleteDB(Context ctx) {
        if (instance != null) {
            instance.close();
            instance = null;
        }
        ctx.deleteDatabase(DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBObject.createTableSql("CallLog", DBCallLogTable.COLUMNS, DBCallLogTable.DATA_TYPES));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
