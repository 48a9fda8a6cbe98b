/*
 * Converts the current row of a cursor over one of the audio tables into an AudioBean, reading
 * each column by the name it has in the schema that DBMusicSQLiteHelper creates.
 */
package cn.com.jallatec.xiaoka.music.db;

import android.database.Cursor;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.util.LogUtils;

public class DBFormatUti {

    /**
     * The caller must first move the cursor onto a row; this method neither moves nor closes it.
     */
    public static AudioBean wrapCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        AudioBean bean = new AudioBean();
        // If a column is absent, as in search_history, getColumnIndex gives -1 and the read
        // throws. Fields set before that keep their values and the rest stay at their defaults.
        try {
            bean.id = cursor.getInt(cursor.getColumnIndex("id"));
            bean.aid = cursor.getString(cursor.getColumnIndex("aid"));
            bean.albumId = cursor.getString(cursor.getColumnIndex("album_id"));
            bean.title = cursor.getString(cursor.getColumnIndex("t_title"));
            bean.artist = cursor.getString(cursor.getColumnIndex("t_singer"));
            bean.description = cursor.getString(cursor.getColumnIndex("t_content"));
            bean.cover = cursor.getString(cursor.getColumnIndex("img_url"));
            bean.playurl = cursor.getString(cursor.getColumnIndex("playurl"));
            bean.duration = cursor.getInt(cursor.getColumnIndex("duration"));
            bean.currentPlayTime = cursor.getInt(cursor.getColumnIndex("current_play_time"));
            bean.categoryId = cursor.getString(cursor.getColumnIndex("playcateid"));
            bean.albumName = cursor.getString(cursor.getColumnIndex("albumName"));
            bean.local_playUrl = cursor.getString(cursor.getColumnIndex("local_playurl"));
            bean.from = cursor.getString(cursor.getColumnIndex("audio_from"));
        } catch (Exception e) {
            LogUtils.logError("DBFormatUti.wrapCursor异常", e);
        }

        // A failed read still returns the partly filled bean; only a null cursor yields null.
        return bean;
    }
}
