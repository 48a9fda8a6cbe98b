/*
 * Serializable holder for a playback flag and an integer progress value, both public and
 * unchecked; toString prints them as, for example, AudioPlayerState{isPlayer=true, seek=30}.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * 音频播放状态
 */
public class AudioPlayerState implements Serializable {
    /** 是否正在播放 */
    public boolean isPlayer;
    /** 播放进度 */
    public int seek;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AudioPlayerState{");
        sb.append("isPlayer=").append(isPlayer);
        sb.append(", seek=").append(seek);
        sb.append('}');
        return sb.toString();
    }
}
