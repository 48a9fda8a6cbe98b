/*
 * Looks up the current user's music player through AppConfig and returns it as an
 * AudioPlayService, or null when it is absent or of another type.
 */
package cn.com.jallatec.xiaoka.music.playback;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.music.MusicCallback;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;

public class PlayServiceHelper {

	public static AudioPlayService getAudioPlayService(){
		MusicCallback musicCallback= AppConfig.getInstance().getUserInfo().getMusicPlayer();
		if(musicCallback != null  && musicCallback instanceof AudioPlayService) {
			AudioPlayService audioPlayService= (AudioPlayService) musicCallback;
			return audioPlayService;
		}
		return null;
	}

}
