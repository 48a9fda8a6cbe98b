/*
 * Static helpers that compare album and audio ids with the audio the playback service reports as
 * playing, map an int play type to its enum, and percent-encode a URL while keeping its slashes
 * and colons. Three of the comparison helpers read the playing AudioBean from the
 * AudioPlayServiceManager singleton and return false when it is absent; the three-argument
 * isPlaySameAlbum takes the bean from its caller instead.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.manager.AudioPlayServiceManager;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AudioUtil {

    /**
     * 是否是当前播放的音频
     */
    public static boolean isPlaySameAudio(String albumId, String aid) {
        // True when the album matches under the isPlaySameAlbum rules and either aid is blank, in
        // which case any track of that album counts, or aid equals the playing aid.
        boolean flag = false;
        if (AudioPlayServiceManager.getInstance() != null) {
            AudioBean playingAudio = AudioPlayServiceManager.getInstance().getPlayingAudioBean();
            if (AudioUtil.isPlaySameAlbum(albumId, aid, playingAudio)) {// 相同专辑
                if (StringUtil.isBlank(aid)) {
                    flag = true;
                } else if (playingAudio != null && aid.equals(playingAudio.aid)) {
                    flag = true;
                    LogUtils.debug("playingAudio.aid=" + playingAudio.aid);
                }
            }
            LogUtils.debug("AudioUtil.isPlaySameAudio flag=" + flag + ", albumId=" + albumId + ", aid=" + aid);
        }
        return flag;
    }

    /**
     * 是否是当前播放的专辑
     */
    public static boolean isPlaySameAlbum(String albumId, String aid, AudioBean playingAudio) {
        // A non-blank albumId decides the result on its own, and aid is compared only when albumId
        // is blank. So ("A1", "x") matches a playing bean whose albumId is "A1", whatever its aid.
        boolean flag = false;
        if (StringUtil.isNotBlank(albumId)) {
            if (playingAudio != null && albumId.equals(playingAudio.albumId)) {
                flag = true;
            }
        } else if (StringUtil.isNotBlank(aid) && playingAudio != null && aid.equals(playingAudio.aid)) {
            flag = true;
        }
        LogUtils.debug("AudioUtil.isPlaySameAlbum flag=" + flag + ", albumId=" + albumId + ", aid=" + aid);
        return flag;
    }

    /**
     * 是否是当前播放的专辑
     */
    public static boolean isPlaySameAlbum(String albumId, String aid) {
        // Same rules as the three-argument overload, but it reads the playing bean itself and does
        // not log.
        boolean flag = false;
        if (AudioPlayServiceManager.getInstance() != null) {
            AudioBean playingAudio = AudioPlayServiceManager.getInstance().getPlayingAudioBean();
            if (StringUtil.isNotBlank(albumId)) {
                if (playingAudio != null && albumId.equals(playingAudio.albumId)) {
                    flag = true;
                }
            } else if (StringUtil.isNotBlank(aid) && playingAudio != null && aid.equals(playingAudio.aid)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 是否是当前播放的专辑
     */
    public static boolean isPlaySameAlbum(String albumId) {
        // Compares the album id only, so a blank albumId is always false.
        boolean flag = false;
        if (AudioPlayServiceManager.getInstance() != null) {
            AudioBean playingAudio = AudioPlayServiceManager.getInstance().getPlayingAudioBean();
            if (StringUtil.isNotBlank(albumId) && playingAudio != null && albumId.equals(playingAudio.albumId)) {
                flag = true;
            }
        }
        return flag;
    }

    public static PlayerConstant.PlayType playTypeFormat(int playType) {
        // Any int matching none of the four listed types falls back to DEFAULT.
        PlayerConstant.PlayType type = PlayerConstant.PlayType.DEFAULT;
        if (playType == PlayerConstant.PlayType.RECOMMEND.getType()) {
            type = PlayerConstant.PlayType.RECOMMEND;
        } else if (playType == PlayerConstant.PlayType.SEARCH.getType()) {
            type = PlayerConstant.PlayType.SEARCH;
        } else if (playType == PlayerConstant.PlayType.COLLECT.getType()) {
            type = PlayerConstant.PlayType.COLLECT;
        } else if (playType == PlayerConstant.PlayType.RADAR.getType()) {
            type = PlayerConstant.PlayType.RADAR;
        }
        return type;
    }

    public static String urlEncode(String url) {
        // URLEncoder uses form encoding, turning spaces into '+' and '/' and ':' into %2F and %3A;
        // these are undone so that "a b/c:d" comes out as "a%20b/c:d". A literal '+' in the input
        // is already %2B by then, so the '+' replacement does not touch it.
        try {
            url = URLEncoder.encode(url, "UTF-8");
            url = url.replaceAll("%2F", "/");
            url = url.replaceAll("%3A", ":");
            url = url.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }
}
