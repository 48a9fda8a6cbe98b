/*
 * Plays alert sounds and vibration patterns, and checks whether this app's task is on top. Each
 * sound or vibration method overwrites one shared static MediaPlayer or Vibrator. The stop methods
 * act only on that latest instance, so a player started by an earlier call can no longer be
 * reached here. Players are created from raw resources and handed to MediaPlayerManager.playRaw.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.text.TextUtils;

import java.util.List;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.manager.MediaPlayerManager;

/**
 * 震动声音工具类
 */
public class ShakeVoiceUtils {
    private static Vibrator mVibrator;
    private static MediaPlayer mMediaPlayer;
    public static void shake(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 500 milliseconds.
        mVibrator.vibrate(500);
    }

    public static void voice(Context context) {
        mMediaPlayer = MediaPlayer.create(context, R.raw.message_hint);
        MediaPlayerManager.getInstance().playRaw(mMediaPlayer);
    }

    /**
     * Compares the package of the top activity in the most recent task with this app's package. An
     * empty package name counts as not in the foreground.
     */
    public static boolean isRunningForeground (Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // no task of this app (only its services run): not in the foreground
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName cn = tasks.get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static void calling(Context context){
        mMediaPlayer = MediaPlayer.create(context, R.raw.bell_ringback);
        // Looping keeps the ringback tone playing until stopmusic stops it.
        mMediaPlayer.setLooping(true);//设置循环
        MediaPlayerManager.getInstance().playRaw(mMediaPlayer);
    }

    public static void music(Context context){
        mMediaPlayer = MediaPlayer.create(context, R.raw.bell_ringing);
        mMediaPlayer.setLooping(true);//设置循环
        MediaPlayerManager.getInstance().playRaw(mMediaPlayer);
    }

    public static void shock(Context context){
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The whole pattern plays once, then the last pair, 100 ms off and 400 ms on, cycles until
        // stopshoc cancels it.
        long[] pattern = { 100, 400, 100, 400};   // 停止 开启 停止 开启
        mVibrator.vibrate(pattern,2);           //从下标2开始循环震动
    }

    public static void stopshoc(Context context){
        if(mVibrator != null){
            mVibrator.cancel();
        }
    }

    /**
     * Stops only the player created by the most recent voice, calling or music call. The context
     * argument is not used.
     */
    public static void stopmusic(Context context){
        if(mMediaPlayer != null){
            mMediaPlayer.stop();
        }
    }
}
