/*
 * Keeps media objects in three groups (navigation, TTS and online music), keyed by AudioType, and
 * pauses or resumes each group as a unit. Pausing saves each playing MediaPlayer's play flag and
 * position into playerStates and then pauses it. Resuming looks up a saved state, checking
 * actualPlayStates first and then playerStates, seeks to the saved position and restarts. Music
 * held by the callback registry is handled separately: it is paused by tag and resumed by the
 * returned pauseId, so each pauseAppAllAudio call needs a matching resumeAppAllAudio call with
 * that id. All state lives in one process-wide instance, and its maps are plain HashMaps.
 */
package cn.com.jallatec.xiaoka.music.service;

import android.media.MediaPlayer;

import cn.com.jallatec.xiaoka.callback.CallbackRegistry;
import cn.com.jallatec.xiaoka.domain.AudioPlayerState;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 多任务语音播放管理类： 把所有音频播放及播放状态进行管理处理
 * 
 */
public class AppAudioManager {
	
	/**
	 * Created on first use inside getInstance, under a lock on the class.
	 */
	private static AppAudioManager instance = null;
	/**
	 * Each group map holds at most one object per AudioType, and a later put replaces the earlier
	 * object. When pausing and resuming, only MediaPlayer values and the TTS manager type are
	 * acted on.
	 */
	private Map<AudioType, Object> navigationMediaMap = new HashMap<>();
	private Map<AudioType, Object> ttsMediaMap = new HashMap<>();
	private Map<AudioType, Object> musicMediaMap = new HashMap<>();
	
	/**
	 * 记录音频类型及播放状态
	 */
	private Map<AudioType, AudioPlayerState> playerStates = new HashMap<>();
	
	/**
	 * 记录音频类型及播放状态,关联的是音频播放器
	 */
	private Map<AudioType, AudioPlayerState> actualPlayStates = new HashMap<>();
	
	private AppAudioManager() {
		//构造单例
	}
	
	public static AppAudioManager getInstance() {
		synchronized (AppAudioManager.class) {
			if (instance == null) {
				instance = new AppAudioManager();
			}
		}
		return instance;
	}
	
	/**
	 * A null type or a null media object is silently ignored by putMedia, so the map keeps its
	 * previous entry.
	 */
	public void setNavigationMedia(final AudioType audioType, final Object mediaPlayer) {
		putMedia(navigationMediaMap, audioType, mediaPlayer);
	}
	
	public void setTtsMedia(final AudioType audioType, final Object mediaPlayer) {
		putMedia(ttsMediaMap, audioType, mediaPlayer);
	}
	
	public void setMusicMedia(final AudioType audioType, final Object mediaPlayer) {
		putMedia(musicMediaMap, audioType, mediaPlayer);
	}
	
	/**
	 * 暂停音乐音频，返回pauseId
	 * 
	 */
	public int pauseMusicAudio(String tag) {
		// The returned id is the only handle for undoing this pause, and it must be passed to
		// resumeMusicAudio.
		return CallbackRegistry.getInstance().pauseMusic(tag);
	}
	
	/**
	 * 暂停TTS播放
	 */
	public void pauseTtsMedia() {
		pauseAudioInMap(ttsMediaMap);
	}
	
	/**
	 * 暂停导航播放
	 */
	public void pauseNavigationMedia() {
		pauseAudioInMap(navigationMediaMap);
	}
	
	/**
	 * 暂停在线音乐播放
	 */
	public void pauseMusicMedia() {
		pauseAudioInMap(musicMediaMap);
		
	}
	
	/**
	 * 恢复音乐音频播放
	 * 
	 * @param pauseId
	 */
	public void resumeMusicAudio(int pauseId) {
		LogUtils.debug("[resumeMusicAudio] pauseId=" + pauseId);
		CallbackRegistry.getInstance().resumeMusic(pauseId);
	}
	
	/**
	 * 恢复导航播放
	 */
	public void resumeNavigationMedia() {
		resumeAudioInMap(navigationMediaMap);
	}
	
	/**
	 * 恢复TTS播放
	 */
	public void resumeTtsMedia() {
		resumeAudioInMap(ttsMediaMap);
	}
	
	/**
	 * 恢复在线音乐播放
	 */
	public void resumeMusicMedia() {
		resumeAudioInMap(musicMediaMap);
	}
	
	/**
	 * Removes the type from both state maps and from all three group maps, so a later resume will
	 * neither find nor restart it.
	 */
	public void clearMediaState(final AudioType audioType) {
		actualPlayStates.remove(audioType);
		playerStates.remove(audioType);
		navigationMediaMap.remove(audioType);
		ttsMediaMap.remove(audioType);
		musicMediaMap.remove(audioType);
	}
	
	/**
	 * 暂停按照优先级音频播放
	 */
	public int pauseAppAllAudio(String mTasg) {
		LogUtils.info("[AppAudioManager.pauseAppAllAudio] start mAudioPlayerStates=" + playerStates	+ ", mActualAudioPlayStates=" + actualPlayStates);
		// Pause order: registry music first, then navigation, TTS and online music. The registry
		// id is returned so the caller can pass it to resumeAppAllAudio.
		int pauseId = pauseMusicAudio(mTasg);
		pauseNavigationMedia();
		pauseTtsMedia();
		pauseMusicMedia();
		LogUtils.info("[AppAudioManager.pauseAppAllAudio] end pauseId=" + pauseId + ", " + " mAudioPlayerStates=" + playerStates
				+ ", mActualAudioPlayStates=" + actualPlayStates);
		return pauseId;
	}
	
	public void resumeAppAllAudio(int pauseId){
		LogUtils.info("[AppAudioManager.resumeAppAllAudio] start mAudioPlayerStates=" + playerStates + ", mActualAudioPlayStates=" + actualPlayStates);
		// Resume order is TTS, navigation, registry music (by pauseId), then online music. This is
		// not the reverse of the pause order.
		resumeTtsMedia();
		LogUtils.debug("resumeTTsAudio end");
		resumeNavigationMedia();
		LogUtils.debug("resumeNavigationAudio end");
		resumeMusicAudio(pauseId);
		LogUtils.debug("resumeMusicAudio end");
		resumeMusicMedia();
		LogUtils.info("[AppAudioManager.resumeAppAllAudio] end mAudioPlayerStates=" + playerStates + ", mActualAudioPlayStates=" + actualPlayStates);
		
	}
	
	/**
	 * 记录音频播放状态
	 * 
	 * @param audioType
	 * @param mediaPlayer
	 */
	private void savePlayerState(final AudioType audioType,	final MediaPlayer mediaPlayer) {
		// Only called for a player that is currently playing, so isPlayer is saved as true. For
		// example, a player at 42000 ms saves seek=42000, and resume later seeks back to 42000. If
		// reading the state throws, the pause is skipped and the exception is logged.
		try {
			AudioPlayerState audioPlayerState = new AudioPlayerState();
			audioPlayerState.isPlayer = mediaPlayer.isPlaying();
			audioPlayerState.seek = mediaPlayer.getCurrentPosition();
			playerStates.put(audioType, audioPlayerState);
			mediaPlayer.pause();
		} catch (Exception e) {
			LogUtils.logException(e);
		}
	}
	
	/**
	 * 恢复指定的MediaPlayer
	 * 
	 * @param audioListMap
	 * @param audioType
	 */
	private void resumeMediaPlayer(final Map<AudioType, Object> audioListMap,	final AudioType audioType) {
		try {
			Object obj = audioListMap.get(audioType);
			LogUtils.debug("[AppAudioManager.runResumeAudio] mAudioType=" + audioType + ", mediaObject=" + obj + ", mAudioPlayerStates=" 
					+ playerStates + ", mActualAudioPlayStates=" + actualPlayStates);
			if (obj == null || !(obj instanceof MediaPlayer)) {
				return;
			}
			MediaPlayer mediaPlayer = (MediaPlayer) obj;
			// A state in actualPlayStates takes precedence, and the playerStates entry is then
			// discarded even when that state says not to play. If neither map has a state, the
			// player is left as it is.
			AudioPlayerState audioPlayerState = actualPlayStates.get(audioType);
			if (audioPlayerState != null && mediaPlayer != null) {
				if (audioPlayerState.isPlayer) {
					LogUtils.debug("mActualAudioPlayStates准备恢复播放mAudioType=" + audioType + ", mediaPlayer=" + mediaPlayer);
					// A player that is already running is not seeked, so its current position is
					// kept.
					if (mediaPlayer.isPlaying()) {
						LogUtils.error("mAudioType=" + audioType + " 已经在播放了，不需要恢复");
					} else {
						mediaPlayer.seekTo(audioPlayerState.seek);
						mediaPlayer.start();
					}
				}
				// Removing the saved state means a second resume will not restart a player that
				// was paused again by other code.
				playerStates.remove(audioType);
			} else {
				audioPlayerState = playerStates.get(audioType);
				if (audioPlayerState != null && mediaPlayer != null) {
					if (audioPlayerState.isPlayer) {
						LogUtils.debug("mAudioPlayerStates准备恢复播放mAudioType=" + audioType + ", mediaPlayer=" + mediaPlayer);
						if (mediaPlayer.isPlaying()) {
							LogUtils.error("mAudioType=" + audioType + " 已经在播放了，不需要恢复");
						} else {
							mediaPlayer.seekTo(audioPlayerState.seek);
							mediaPlayer.start();
						}
					}
					playerStates.remove(audioType);
				}
			}
			

		} catch (Exception e) {
			LogUtils.logException(e);
		}
	}
	
	/**
	 * 恢复Map中所有的MediaPlayer
	 * 
	 * @param audioListMap
	 */
	private void resumeAudioInMap(final Map<AudioType, Object> audioListMap) {
		try {
			// resumeMediaPlayer only removes entries from the state maps, never from the map being
			// iterated here, so the iteration stays valid.
			for (Map.Entry<AudioType, Object> entry:audioListMap.entrySet()) {
				resumeMediaPlayer(audioListMap, entry.getKey());
			}
		} catch (Exception e) {
			LogUtils.logException(e);
		}
		
	}
	
	/**
	 * 添加对应的mediaplay
	 * 
	 * @param audioListMap
	 * @param audioType
	 * @param mediaObject
	 */
	private void putMedia(final Map<AudioType, Object> audioListMap, final AudioType audioType,
			final Object mediaObject) {
		if (audioType == null || mediaObject == null) {
			return;
		}
		try {
			audioListMap.put(audioType, mediaObject);
		} catch (Exception e) {
			LogUtils.logException(e);
		}
	}
	
	/**
	 * 暂停指定ListAudio的Media
	 * 
	 * @param audioListMap
	 */
	private void pauseAudioInMap(final Map<AudioType, Object> audioListMap) {
		try {
			LogUtils.debug("[AppAudioManager.pauseAudioToMap] Map=" + audioListMap);
			MediaPlayer mMediaPlayer;
			for (Map.Entry entry : audioListMap.entrySet()) {
				LogUtils.debug(entry.getKey() + "=" + entry.getValue());
				// Only a MediaPlayer that is playing gets a saved state. A stopped player has
				// none, so resume will not start it.
				if (entry.getValue() instanceof MediaPlayer) {
					mMediaPlayer = (MediaPlayer) entry.getValue();
					LogUtils.debug("instanceof mMediaPlayer");
					if (null != mMediaPlayer) {
						try {
							if (mMediaPlayer.isPlaying()) {
								savePlayerState((AudioType) entry.getKey(), mMediaPlayer);
							}
						} catch (Exception e) {
							LogUtils.logError("AppAudioManager.pauseAudioToMap异常" + entry.getKey() + "="+ entry.getValue(), e);
						}
					}
				} else if (entry.getValue() instanceof IflytekManager) {
					IflytekManager iflytekManager = (IflytekManager) entry.getValue();
					LogUtils.debug("instanceof mIflytekManager");
					// The TTS manager is stopped rather than paused, and no state is saved, so
					// resuming does not continue the interrupted speech.
					iflytekManager.stopTts();
				}
				
			}
		} catch (Exception e) {
			LogUtils.logException(e);
		}
	}
	
	/******* 音频类型 **********/
	public enum AudioType {
		MUISC,
		HIT_EGG,
		BROADCAST,
		MASK_BROADCAST,
		CHAT_AUDIO,
		NAVIGATION,
		AICHAT_AUDIO
	}
	
}
