/*
 * Declares a playback-service contract that adds play-state updates, a notification builder and
 * resource release to the music-listener callbacks it inherits.
 */
package cn.com.jallatec.xiaoka.music.view;

import android.app.Notification;

import cn.com.jallatec.xiaoka.music.MusicListener;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;

public interface PlaybackService extends MusicListener
{
	void updatePlayState(int playState, PlayerConstant.PlayType play_type, AudioBean audio);

	Notification buildNotification();

	void release();
}
