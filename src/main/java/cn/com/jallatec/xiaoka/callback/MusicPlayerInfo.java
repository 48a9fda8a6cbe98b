package cn.com.jallatec.xiaoka.callback;

import cn.com.jallatec.xiaoka.music.MusicCallback;
import cn.com.jallatec.xiaoka.music.MusicListener;

/**
 * The music player as the rest of the app sees it: the playing service, its notification and the
 * controls that headset keys and the notification use.
 */
public interface MusicPlayerInfo {

	void startMusicService();

	MusicCallback getMusicPlayer();

	MusicListener getMusicNotification();

	boolean isMusicPlaying();

	void startMusic();

	void pauseMusic();

	void resumeMusic();

	void toggleMusic();

	void nextMusic();

	void previousMusic();

	void onNotificationClick();
}
