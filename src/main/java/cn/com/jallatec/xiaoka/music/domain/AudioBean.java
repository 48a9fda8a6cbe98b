/*
 * Carries one audio item between server JSON, the local database and the player. Every field is
 * public and most are text, parsed as Gson finds them.
 */
package cn.com.jallatec.xiaoka.music.domain;

import java.io.Serializable;

/**
 * 一条音频（考拉节目、酷我歌曲或广播节目），Gson 按字段名解析
 */
public class AudioBean implements Serializable {
    /**
     * A fixed value, so serialized copies still read back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /** 本地数据库的行 id */
    public int id;
    /** 音频 id */
    public String aid;
    public String albumId;
    public String albumName;
    public String title;
    public String artist;
    public String description;
    public String cover;
    public String playurl;
    /** 本地缓存文件 */
    public String local_playUrl;
    /** 时长（毫秒） */
    public int duration;
    /** 播放到的时间（毫秒） */
    public int currentPlayTime;
    public String categoryId;
    /** 来源："0" 考拉，"1" 酷我，"2" 广播 */
    public String from;
    public String type;
    public String broadcastId;
    public String beginTime;
    public String endTime;
    public long startTime;
    public long finishTime;
    public String listenNum;
    public String number;
    public String shareurl;
    public String playfrom;
    public String downloadstate;

    @Override
    public String toString() {
        // Prints only the identity, source, address and duration. Cover, description and playback
        // position are left out.
        return "AudioBean{id=" + id + ", aid='" + aid + "', albumId='" + albumId + "', title='" + title
                + "', artist='" + artist + "', from='" + from + "', playurl='" + playurl
                + "', duration=" + duration + '}';
    }
}
