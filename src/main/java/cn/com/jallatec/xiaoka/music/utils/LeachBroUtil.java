/*
 * Keeps per-table countdown rows of cid and times in SQLite through one shared
 * DBMusicSQLiteHelper. insertBroadcast adds an id with a count of 10, updateTimes counts every row
 * down and prunes the finished ones, queryTimes reads a table into a map and deleteFilter removes
 * one cid. Every method is static synchronized, so calls are serialized on the class, and each one
 * opens and closes its own database handle. The table name is concatenated into the SQL, so
 * callers must pass a table that has cid and times columns and whose first column accepts null.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.music.db.DBMusicSQLiteHelper;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 广播时间 记录管理
 */
public class LeachBroUtil {
    /**
     * Created once when the class loads, so AppConfig must already hold a context before any
     * method is first used.
     */
    private static DBMusicSQLiteHelper dbHelper;

    static {
        dbHelper = new DBMusicSQLiteHelper(AppConfig.getInstance().getContext());
    }

    /**
     * Adds the trimmed aid with a count of 10 only if no row for it exists; an existing row keeps
     * its current count. aid must be non-null.
     */
    public static synchronized void insertBroadcast(AudioBean audioBean, String tableName) {
        Map<String, Integer> stringIntegerMap = queryTimes(tableName);
        LogUtils.debug("[LeachBroUtil.insertBrocast] stringIntegerMap=" + stringIntegerMap);
        if (!stringIntegerMap.containsKey(audioBean.aid.trim())) {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            // Positional insert: null for the first column, then cid, then the starting count of
            // 10.
            sqLiteDatabase.execSQL("insert into " + tableName + " values(?,?,?)", new Object[]{null, audioBean.aid.trim(), 10});
            LogUtils.info("数据库表" + tableName + "插入数据成功");
            sqLiteDatabase.close();
        }
    }

    /**
     * Deletes the rows of tableName whose cid matches; does nothing if either argument is empty.
     */
    public synchronized static void deleteFilter(String cid, String tableName) {
        if(StringUtil.isEmpty(cid) || StringUtil.isEmpty(tableName)) return;
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("delete from ").append(tableName);
        if (StringUtil.isNotEmpty(cid)) {
            sql.append(" where ");
            if (StringUtil.isNotEmpty(cid)) {
                sql.append("cid=?");
            }
        }
        LogUtils.info("删除过滤列表sql=" + sql.toString());
        sqLiteDatabase.execSQL(sql.toString(), new Object[]{cid});
        sqLiteDatabase.close();
    }

    /**
     * Decrements every row, then deletes rows at 0 or below from tableName. A row inserted at
     * 10 disappears on the tenth call. Always returns false.
     */
    public static synchronized boolean updateTimes(String tableName) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        String sql = "update " + tableName + " set times = times -1";
        sqLiteDatabase.execSQL(sql);
        // Closed before queryTimes, which opens its own handle; calling the synchronized
        // queryTimes and deleteFilter from here works because Java monitors are reentrant.
        sqLiteDatabase.close();
        LogUtils.debug("修改成功");
        Map<String, Integer> filterIntegerMap = queryTimes(tableName);
        LogUtils.debug("[LeachBroUtil.updateBrocast] filterIntegerMap=" + filterIntegerMap);
        for (Map.Entry<String, Integer> entry : filterIntegerMap.entrySet()) {
            String keyword = entry.getKey();
            Integer times = entry.getValue();
            // Rows at 0 or below are removed one at a time by cid.
            if (times <= 0) {
                deleteFilter(keyword,tableName);
            }
        }
        return false;
    }

    /**
     * Reads every row into a cid-to-times map; if several rows share a cid, the last one read
     * wins.
     */
    public synchronized static Map<String, Integer> queryTimes(String tableName) {
        Map<String, Integer> filterMap = new HashMap<String, Integer>();
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        String sql = "select * from " + tableName;
        LogUtils.debug("[LeachBroUtil.queryBrocast] sql=" + sql);
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        LogUtils.debug("count=" + cursor.getCount());
        while (cursor.moveToNext()) {
            String tempCid = cursor.getString(cursor.getColumnIndex("cid"));
            int times = cursor.getInt(cursor.getColumnIndex("times"));
            filterMap.put(tempCid, times);
        }
        cursor.close();
        sqLiteDatabase.close();
        return filterMap;
    }

}
