/*
 * Creates and opens the local audio database through SQLiteOpenHelper, which calls onCreate once,
 * when the file does not yet exist. Four tables share one audio schema built from a format
 * template, and the share table extends it with two columns. Separate tables hold search history
 * and per-station play counts.
 */
package cn.com.jallatec.xiaoka.music.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.jallatec.xiaoka.util.LogUtils;

public class DBMusicSQLiteHelper extends SQLiteOpenHelper {

	//本地数据库名
	private static final String DBNAME = "jallatec_audio.db";
	private static final int DB_VERSION = 1;
	public DBMusicSQLiteHelper(Context context) {
		super(context, DBNAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("create table search_history(_id integer primary key autoincrement, h_name text, date  varchar(15))");
		// Each %s is replaced by a table name, and the columns match those read by
		// DBFormatUti.wrapCursor.
		String baseAudioStr = "create table %s(id INTEGER PRIMARY KEY not null, aid text, album_id text,albumName text, playcateid text ,t_title text,t_singer text,t_content text,t_likes text," +
				"t_listens text,img_url text,playurl text,date  text, duration integer, current_play_time integer, " +
				"local_playurl text, audio_from text)";

		//收藏表
		db.execSQL(String.format(baseAudioStr, "collect"));

		//播放历史表
		db.execSQL(String.format(baseAudioStr, "play_history"));

		//播放列表
		db.execSQL(String.format(baseAudioStr, "play_list"));

		//本地音乐
		db.execSQL(String.format(baseAudioStr, "local_audio"));

		//电台点播次数统计
		db.execSQL("create table leach_brocast(id integer PRIMARY KEY not null,cid text unique,times integer )");

        //我的分享
		db.execSQL(String.format(baseAudioStr.substring(0, baseAudioStr.length() - 1) + ", playfrom text, shareurl text)", "share"));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.debug("oldVersion=" + oldVersion + ", newVersion=" + newVersion);
	}

}
