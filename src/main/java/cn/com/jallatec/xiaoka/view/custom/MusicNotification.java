/*
 * Keeps the last play state and audio passed to updatePlayState and turns them into a notification
 * posted under one fixed id, so each update replaces the previous one. Every tap target is a
 * broadcast PendingIntent aimed explicitly at AudioPlayReceiver, and release cancels the
 * notification by the same id. buildNotification can also be called before any update, and then
 * shows the app name and a play button.
 */
package cn.com.jallatec.xiaoka.view.custom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.receiver.AudioPlayReceiver;
import cn.com.jallatec.xiaoka.music.view.PlaybackService;

/**
 * 音乐播放通知：显示当前音频，按钮（播放/暂停、下一首、关闭、点击）发广播给 AudioPlayReceiver
 */
public class MusicNotification implements PlaybackService {
    public static final int NOTIFICATION_ID = 10001;
    private static final String CHANNEL_ID = "music";

    private final NotificationManager notificationManager;
    private int playState;
    private AudioBean audio;

    public MusicNotification(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public void updatePlayState(int playState, PlayerConstant.PlayType playType, AudioBean audio) {
        this.playState = playState;
        this.audio = audio;
        notificationManager.notify(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public Notification buildNotification() {
        Context context = AppConfig.getInstance().getContext();
        // Channels exist only from Android O. The channel is created on the first build and reused
        // after that, because creation is skipped once getNotificationChannel finds it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "音乐", NotificationManager.IMPORTANCE_LOW));
        }
        // Play states 1 and 4 count as playing. Any other value shows the play icon and lets the
        // notification be swiped away.
        boolean playing = playState == 1 || playState == 4;
        // With no audio the title falls back to the app name and the content text is left empty.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.one_music)
                .setContentTitle(audio != null ? audio.title : context.getString(R.string.app_name))
                .setContentText(audio != null ? audio.artist : null)
                .setOngoing(playing)
                .setContentIntent(broadcast(context, "cn.com.jallatec.xiaoka.music.ACTION_NOTIFI_ONCLICK"))
                .setDeleteIntent(broadcast(context, "cn.com.jallatec.xiaoka.music.ACTION_CLOASE_NOTIFI"))
                .addAction(playing ? R.mipmap.audio_volume_pause : R.mipmap.nor_play, playing ? "暂停" : "播放",
                        broadcast(context, "cn.com.jallatec.xiaoka.music.ACTION_PLAY_BUTTON"))
                .addAction(R.mipmap.modeswitch, "下一首",
                        broadcast(context, "cn.com.jallatec.xiaoka.music.ACTION_PLAY_NEXT"))
                .addAction(R.mipmap.colse, "关闭",
                        broadcast(context, "cn.com.jallatec.xiaoka.music.ACTION_CLOASE_NOTIFI"));
        return builder.build();
    }

    private static PendingIntent broadcast(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClass(context, AudioPlayReceiver.class);
        // The request code is the action's hash, so each action gets its own PendingIntent. The
        // delete intent and the close button share an action and therefore share one
        // PendingIntent. FLAG_UPDATE_CURRENT updates an existing PendingIntent in place.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void release() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
