/*
 * Checks whether a requested album id or audio id matches what the playback service is currently
 * holding, so callers can decide whether a click should start something new. Each check reads the
 * current AudioBean from PlayServiceHelper's service, and the public checks that do so return
 * false when that service is absent. An album id takes priority over an audio id. An audio id
 * narrows an album match only when it is non-empty.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

public class AudioPlayCheck {

    // 比较当前播放和点击播放的是否是同一个
    public static boolean isPlaySameAudio(String albumId, String aid){
        boolean flag = false;
        if (PlayServiceHelper.getAudioPlayService() != null) {
            AudioBean playingAudio = PlayServiceHelper.getAudioPlayService().getCurrentAudio();
            // isPlaySameAlbum settles the album (or the audio id when no album id is given). A
            // non-empty aid must then also equal the playing aid: album A with aid x against
            // playing A with aid y gives false, while album A with an empty aid gives true.
            if (isPlaySameAlbum(albumId, aid, playingAudio)) {
				flag = true;
				if (!StringUtil.isEmpty(aid)) {
					if (playingAudio == null || !aid.equals(playingAudio.aid)) {
						flag = false;
					} else {
						LogUtils.debug("playingAudio.aid=" + playingAudio.aid);
					}
				}
            }
            LogUtils.debug("AudioUtil.isPlaySameAudio flag=" + flag + ", albumId=" + albumId + ", aid=" + aid);
        }
        return flag;
    }

    // 比较当前专辑和点击专辑的是否一样
    public static boolean isPlaySameAlbum(String albumId, String aid, AudioBean playingAudio) {
        boolean flag = false;

        // albumId wins whenever it is non-empty, and aid is consulted only when albumId is empty.
        // Both empty, or a null playingAudio, gives false.
        if (StringUtil.isNotEmpty(albumId)) {
            if (playingAudio != null && albumId.equals(playingAudio.albumId)) {
                flag = true;
            }
        } else if (StringUtil.isNotEmpty(aid)) {
            if (playingAudio != null && aid.equals(playingAudio.aid)) {
                flag = true;
            }
        }

        LogUtils.debug("AudioUtil.isPlaySameAlbum flag=" + flag + ", albumId=" + albumId + ", aid=" + aid);
        return flag;
    }

    // 当前是否在播放该音频
    public static boolean isCurrentPlaying(String albumId, String aid) {
        if (PlayServiceHelper.getAudioPlayService() != null) {
            AudioBean playingAudio = PlayServiceHelper.getAudioPlayService().getCurrentAudio();

            if (StringUtil.isNotEmpty(albumId)) {
                // Same rule as isPlaySameAudio but without logging. The album must match, and an
                // empty aid means any track of that album counts as playing.
                if (playingAudio != null && albumId.equals(playingAudio.albumId)
                        && (StringUtil.isEmpty(aid) || aid.equals(playingAudio.aid))) {
                    return true;
                }
            } else if (StringUtil.isNotEmpty(aid)) {
                if (playingAudio != null && aid.equals(playingAudio.aid)) {
                    return true;
                }
            }
        }
        return false;
    }
	// 当前是否在播放该专辑
	public static boolean isPlayingAlbum(String albumId) {
        boolean flag = false;
        if (PlayServiceHelper.getAudioPlayService() != null) {
            AudioBean playingAudio = PlayServiceHelper.getAudioPlayService().getCurrentAudio();
            // Matches on album alone. An empty albumId is never considered playing, even if the
            // current audio also has no album id.
            if (StringUtil.isNotEmpty(albumId) && (playingAudio != null) && (albumId.equals(playingAudio.albumId))) {
                flag = true;
            }
        }
        return flag;
	}
}
