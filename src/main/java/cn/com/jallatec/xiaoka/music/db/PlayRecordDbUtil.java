/*
 * Stores and reads play history, favourites and the last play list in SQLite. Every public method
 * except deleteRecord is synchronized on the class, and deleteRecord hands off to a synchronized
 * method. An insert first looks up an existing row by aid and album. It then either writes a full
 * row built by toContentValues or only refreshes the timestamp and position. Filtered queries and
 * deletes build their where clause from whichever ids are non-empty. Recording a play list wipes
 * play_list and bulk-inserts on one shared handle, which the inner calls leave open.
 */
package cn.com.jallatec.xiaoka.music.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.utils.AudioBeanFormat;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayRecordDbUtil {
    /**
     * One helper is built from the application context when the class loads. Every method gets its
     * database from it and, unless a caller passes one in, closes it before returning.
     */
    private static DBMusicSQLiteHelper dbHelper = new DBMusicSQLiteHelper(AppConfig.getInstance().getContext());

    /**
     * A row already matching the bean's aid (and album, if set) only gets its date and position
     * refreshed; otherwise a full row is inserted. Beans lacking aid or playurl are logged and
     * dropped.
     */
    public static synchronized void insertPlayHistoryOrCollect(AudioBean audioBean, String tableName, String from) {

        LogUtils.debug("[insertPlayHistoryOrCollect] bean=" + audioBean);
        if (audioBean == null || StringUtil.isEmpty(audioBean.aid) || StringUtil.isEmpty(audioBean.playurl)) {
            LogUtils.error("记录播放历史，数据不合法");
            return;
        }
        // A missing album id is stored as an empty string, and the lookup below then filters on
        // aid alone.
        if (StringUtil.isEmpty(audioBean.albumId)) {
            audioBean.albumId = "";
        }
        //check是否已记录,如果已记录就获取原纪录
        AudioBean oldBean = queryPlayHistoryOrCollectBean(audioBean.aid,audioBean.albumId,tableName);
        if (oldBean == null) {
            LogUtils.debug("没有历史记录，insert");
            //insert
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            // Normalization happens only on the insert path; the update below takes
            // currentPlayTime as given.
            AudioBeanFormat.normalizeBean(audioBean);
            ContentValues contentValues = toContentValues(audioBean, from);
            sqLiteDatabase.insert(tableName, null, contentValues);
            LogUtils.info("数据库表" + tableName + "插入数据成功");
            sqLiteDatabase.close();

        } else {
            //update
            LogUtils.debug("已有历史记录，update old=" + oldBean);

            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // A repeat changes only the timestamp and play position, so the existing row keeps its
            // original title, urls and cover. The new date moves it to the top of the date-ordered
            // lists.
            contentValues.put("date", String.valueOf(System.currentTimeMillis()));
            contentValues.put("current_play_time", audioBean.currentPlayTime);
            // Matches on the id read back from the looked-up row rather than on aid again.
            sqLiteDatabase.update(tableName, contentValues, "id=?", new String[]{String.valueOf(oldBean.id)});
            LogUtils.info(" 插入成功 数据库表" + tableName + "更新数据成功");
            sqLiteDatabase.close();
        }
    }

    /**
     * Returns the first row matching the non-empty filters, or null when nothing matches. Example:
     * aid "a1" with albumId "" builds "select * from T where 1=1  and aid=?" with args ["a1"].
     * With both ids empty it reads the whole table and returns its first row.
     */
    public static synchronized AudioBean queryPlayHistoryOrCollectBean(String aid,String albumId, String tableName) {
        AudioBean audioBean = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder sqlBuilder = new StringBuilder();
        List<String> args = new ArrayList<>();
        sqlBuilder.append("select * from ").append(tableName);
        if(StringUtil.isNotEmpty(aid) || StringUtil.isNotEmpty(albumId)){
            // "1=1" lets each optional condition start with " and", whether or not the other
            // condition was added.
            sqlBuilder.append(" where 1=1 ");
            if(StringUtil.isNotEmpty(aid)){
                sqlBuilder.append(" and aid=?");
                args.add(aid);
            }
            if(StringUtil.isNotEmpty(albumId)){
                sqlBuilder.append(" and album_id=?");
                args.add(albumId);
            }
        }
        String sql = sqlBuilder.toString();
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        // Only the first match is read, and the query has no order by, so SQLite decides which row
        // that is.
        if (cursor.moveToNext()) {
            audioBean = DBFormatUti.wrapCursor(cursor);
        }

        cursor.close();
        db.close();
        return audioBean;
    }

    /**
     * 是否已有收藏/播放记录
     */
    public static synchronized boolean isCollectedOrPlayed(String aid, String albumId,
            String tableName) {
        boolean isExist = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder sqlBuilder = new StringBuilder();
        List<String> args = new ArrayList<>();
        sqlBuilder.append("select * from ").append(tableName);
        if(StringUtil.isNotEmpty(aid) || StringUtil.isNotEmpty(albumId)){
            sqlBuilder.append(" where 1=1 ");
            if(StringUtil.isNotEmpty(aid)){
                sqlBuilder.append(" and aid=?");
                args.add(aid);
            }
            if(StringUtil.isNotEmpty(albumId)){
                sqlBuilder.append(" and album_id=?");
                args.add(albumId);
            }
        }
        String sql = sqlBuilder.toString();
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        // Uses the same filter rules as the single-row lookup but counts all matches. With both
        // ids empty this only asks whether the table has any row at all.
        int total = cursor.getCount();
        LogUtils.info("查询是否收藏/播放历史，sql=" + sql + ", total=" + total);
        if (total > 0) {
            isExist = true;
        }
        cursor.close();
        db.close();
        return isExist;
    }

    /**
     * 删除播放记录|收藏
     */
    public static synchronized void deleteRecordWithDb(SQLiteDatabase sqLiteDatabase, String aid, String albumId,
            String tableName) {
        if (StringUtil.isEmpty(tableName)) {
            return;
        }
        // A database handle passed in by the caller is left open, as recordPlayList needs during
        // its rebuild; only a handle opened here is closed.
        boolean needClose = false;
        if (sqLiteDatabase == null) {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            needClose = true;
        }

        StringBuilder sqlBuilder = new StringBuilder();
        List<String> args = new ArrayList<>();
        sqlBuilder.append("delete from ").append(tableName);
        // With both ids empty no where clause is added and the whole table is emptied;
        // recordPlayList relies on this to wipe play_list.
        if(StringUtil.isNotEmpty(aid) || StringUtil.isNotEmpty(albumId)){
            sqlBuilder.append(" where 1=1 ");
            if(StringUtil.isNotEmpty(aid)){
                sqlBuilder.append(" and aid=?");
                args.add(aid);
            }
            if(StringUtil.isNotEmpty(albumId)){
                sqlBuilder.append(" and album_id=?");
                args.add(albumId);
            }
        }
        String sql = sqlBuilder.toString();

        LogUtils.info("删除table=" + tableName + "记录 sql=" + sql);

        // Bind values go as an Object array, one for each "?" in the order they were appended: aid
        // first, then album_id.
        sqLiteDatabase.execSQL(sql, args.toArray());
        if (needClose) {
            sqLiteDatabase.close();
        }

    }

    /**
     * Not synchronized itself; passing null makes the locked method open and close its own handle.
     */
    public static void deleteRecord(String aid, String albumId, String tableName) {
        deleteRecordWithDb(null, aid, albumId, tableName);
    }

    /**
     * Lists every row, highest date stamp first, and skips rows the cursor mapper returns as null.
     * An empty table gives an empty list, never null.
     */
    public static synchronized List<AudioBean> queryPlayHistoryOrCollect(String tableName) {
        List<AudioBean> audioBeans = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "select * from " + tableName + " order by date desc";

        LogUtils.debug("[PlayRecordDbUtil.queryPlayHistoryOrCollect] sql=" + sql);
        Cursor cursor = db.rawQuery(sql, null);
        LogUtils.debug( "count=" + cursor.getCount());
        while (cursor.moveToNext()) {
            AudioBean audioBean = DBFormatUti.wrapCursor(cursor);
            if (audioBean != null) {
                audioBeans.add(audioBean);
            }
        }
        cursor.close();
        db.close();
        LogUtils.debug( tableName + " list.size=" + audioBeans.size());
        return audioBeans;
    }

    /**
     * 获取播放记录,包括shareurl和playfrom
     */
    public static synchronized List<AudioBean> queryPlayHistoryWithShare(String tableName) {
        // Like the other queries, this method is synchronized.
        List<AudioBean> audioBeans = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from " + tableName + " order by date desc";
        LogUtils.debug("[PlayRecordDbUtil.queryPlayHistoryOrCollect] sql=" + sql);
        Cursor cursor = db.rawQuery(sql, null);
        LogUtils.debug( "count=" + cursor.getCount());
        while (cursor.moveToNext()) {
            AudioBean audioBean = DBFormatUti.wrapCursor(cursor);
            // Adds shareurl and playfrom from the same row, so the table needs both columns;
            // getColumnIndex gives -1 for a missing one.
            audioBean.shareurl = cursor.getString(cursor.getColumnIndex("shareurl"));
            audioBean.playfrom = cursor.getString(cursor.getColumnIndex("playfrom"));
            if (audioBean != null) {
                audioBeans.add(audioBean);
            }
        }
        cursor.close();
        db.close();
        LogUtils.debug( tableName + " list.size=" + audioBeans.size());
        return audioBeans;
    }

    /**
     * Deletes every row but keeps the table; the name is put into the statement exactly as given.
     */
    public static synchronized void clearTable(String tableName) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        sqLiteDatabase.execSQL("delete from " + tableName);
        sqLiteDatabase.close();
        LogUtils.debug("删除成功");

    }

    /**
     * Follows the same where-clause rules as deleteRecordWithDb but always opens and closes its
     * own handle. Both ids empty deletes every row.
     */
    public static synchronized void deleteHistoryOrCollect(String aid,String albumId, String tableName) {
        if (StringUtil.isEmpty(tableName)) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        StringBuilder sqlBuilder = new StringBuilder();
        List<String> args = new ArrayList<>();
        sqlBuilder.append("delete from ").append(tableName);
        if(StringUtil.isNotEmpty(aid) || StringUtil.isNotEmpty(albumId)){
            sqlBuilder.append(" where 1=1 ");
            if(StringUtil.isNotEmpty(aid)){
                sqlBuilder.append(" and aid=?");
                args.add(aid);
            }
            if(StringUtil.isNotEmpty(albumId)){
                sqlBuilder.append(" and album_id=?");
                args.add(albumId);
            }
        }
        String sql = sqlBuilder.toString();
        LogUtils.info("删除已收藏/历史播放sql=" + sql);

        sqLiteDatabase.execSQL(sql, args.toArray());

        sqLiteDatabase.close();

    }

    /**
     * Replaces the saved play list by wiping play_list and then inserting the new items on one
     * handle, which is closed in finally. A null or empty list leaves the old list untouched, and
     * exceptions are logged, not thrown.
     */
    public static synchronized void recordPlayList(List<AudioBean> playlist, PlayerConstant.PlayType playType) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        LogUtils.info("记录播放列表start[PlayRecordDbUtil.recordPlayList] playListSize=" + playlist.size());
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            //删除个记录
            deleteRecordWithDb(sqLiteDatabase, null, null, "play_list");
            //insert many
            insertPlayList(sqLiteDatabase, playlist, playType);
        } catch (Exception e) {
            LogUtils.logError("recordPlayList异常", e);
        } finally {
            if(sqLiteDatabase != null){
                sqLiteDatabase.close();
            }
        }

        LogUtils.info("记录播放列表end");
    }

    /**
     * Inserts the items into play_list inside one transaction and saves the play type to
     * preferences. When given a null database it opens and closes its own.
     */
    public static synchronized void insertPlayList(SQLiteDatabase sqLiteDatabase, List<AudioBean> playlist
            , PlayerConstant.PlayType playType) {
        LogUtils.debug("[PlayRecordDbUtil.insertPlayList] start playType=" + playType);
        // RADIO lists are never stored, and the saved play type is left unchanged.
        if (playlist == null || playlist.size() == 0 || playType == PlayerConstant.PlayType.RADIO) {
            return;
        }
        boolean needClose = false;
        try {

            if (sqLiteDatabase == null) {
                needClose = true;
                sqLiteDatabase = dbHelper.getWritableDatabase();
            }
            // endTransaction in finally commits only if setTransactionSuccessful was reached, so
            // an exception mid-loop rolls back every insert of the batch.
            sqLiteDatabase.beginTransaction();//手动设置开始事务
            //data loop
            for (AudioBean item : playlist) {
                // Items with a null aid are skipped; an empty aid is still inserted.
                if (item == null || item.aid == null) {
                    continue;
                }
                ContentValues contentValues = toContentValues(item, "0");
                sqLiteDatabase.insert("play_list", null, contentValues);
            }

            // The play type is written only after the loop finishes, so a failed batch keeps the
            // previously saved type.
            sqLiteDatabase.setTransactionSuccessful();
            //记录当前播放类型

            SpHelper.putInt(AppConfig.getInstance().getContext(),"play_list_config", "current_play_type", playType.getType());

        } catch (Exception e) {
            LogUtils.logError("insertPlayList异常", e);
        } finally {
            if (sqLiteDatabase != null) {
                // endTransaction runs for borrowed and own handles alike, but only a handle opened
                // here is closed.
                sqLiteDatabase.endTransaction();//处理完成
                if (needClose) {
                    sqLiteDatabase.close();
                }

            }
        }

        LogUtils.debug("[PlayRecordDbUtil.insertPlayList] end");

    }

    /**
     * 最后播放列表
     */
    public static synchronized List<AudioBean> queryPlayList() {
        // Reads every play_list row in the order the database returns them and skips null
        // mappings. On any failure it logs the error and returns whatever was collected so far.
        List<AudioBean> audioBeans = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            String sql = "select * from play_list";
            LogUtils.debug("[queryPlayList] sql=" + sql);
            Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
            LogUtils.debug( "count=" + cursor.getCount());
            while (cursor.moveToNext()) {
                AudioBean audioBean = DBFormatUti.wrapCursor(cursor);
                if (audioBean != null) {
                    audioBeans.add(audioBean);
                }
            }
            cursor.close();
        } catch (Exception e) {
            LogUtils.logError("queryPlayList异常", e);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        LogUtils.debug("list.size=" + audioBeans.size());
        return audioBeans;
    }

    /**
     * Maps a bean to columns and stamps date with the current time. No table has a downloadstate
     * column, so it is not written.
     */
    private static ContentValues toContentValues(AudioBean audioBean, String from) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("aid", audioBean.aid);
        contentValues.put("album_id", audioBean.albumId);
        contentValues.put("albumName", audioBean.albumName);
        contentValues.put("playcateid", audioBean.categoryId);
        contentValues.put("t_title", audioBean.title);
        contentValues.put("t_singer", audioBean.artist);
        contentValues.put("t_content", audioBean.description);
        contentValues.put("t_likes", audioBean.listenNum + "");
        contentValues.put("t_listens", audioBean.listenNum + "");
        contentValues.put("img_url", audioBean.cover);
        contentValues.put("playurl", audioBean.playurl);
        contentValues.put("date", System.currentTimeMillis() + "");
        contentValues.put("duration", audioBean.duration);
        contentValues.put("current_play_time", audioBean.currentPlayTime);
        contentValues.put("local_playurl", audioBean.local_playUrl);
        contentValues.put("audio_from", audioBean.from);

        LogUtils.debug("downloadstate insert = " + audioBean.downloadstate);

        return contentValues;
    }


}
