/*
 * Implements every player method as a no-op. The getters return null and isMusicPlaying returns
 * false, so CallbackRegistry.pauseMusic never finds music playing through it. Callers of
 * getMusicPlayer and getMusicNotification must handle null.
 */
package cn.com.jallatec.xiaoka.callback.impl;

import cn.com.jallatec.xiaoka.callback.MusicPlayerInfo;
import cn.com.jallatec.xiaoka.music.MusicCallback;
import cn.com.jallatec.xiaoka.music.MusicListener;

/**
 * Default implementation for {@link MusicPlayerInfo}: no player. The application overrides these with
 * its music service.
 */
public class DefaultUserInfo implements MusicPlayerInfo {

	@Override
	public void startMusicService() {
	}

	@Override
	public MusicCallback getMusicPlayer() {
		return null;
	}

	@Override
	public MusicListener getMusicNotification() {
		return null;
	}

	@Override
	public boolean isMusicPlaying() {
		return false;
	}

	@Override
	public void startMusic() {
	}

	@Override
	public void pauseMusic() {
	}

	@Override
	public void resumeMusic() {
	}

	@Override
	public void toggleMusic() {
	}

	@Override
	public void nextMusic() {
	}

	@Override
	public void previousMusic() {
	}

	@Override
	public void onNotificationClick() {
	}
}
