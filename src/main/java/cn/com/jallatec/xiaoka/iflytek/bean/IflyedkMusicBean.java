package cn.com.jallatec.xiaoka.iflytek.bean;

import java.io.Serializable;

/**
 * Play-by-name reply. The name of the music asked for is in semantic.slots.music.name.
 */
public class IflyedkMusicBean implements Serializable {
    public Semantic semantic;
    public String operation;
    public String service;
    public String text;

    public static class Semantic implements Serializable {
        public Slots slots;
    }

    public static class Slots implements Serializable {
        public Music music;
    }

    public static class Music implements Serializable {
        public String name;
    }
}
