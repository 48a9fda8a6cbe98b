package cn.com.jallatec.xiaoka.iflytek.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Holds a music reply: operation, service, rc and text, semantic slots naming artist and song, a
 * data list of results with source, download URL, singer and name, and a web page header and URL.
 */
public class IflyedkMusic implements Serializable {
    public Semantic semantic;
    public Data data;
    public WebPage webPage;
    public String operation;
    public String service;
    public String rc;
    public String text;

    /**
     * Not static, unlike the other nested types, so each Result needs an enclosing IflyedkMusic
     * instance and keeps a reference to it.
     */
    public class Result implements Serializable {
        public String sourceName;
        public String downloadUrl;
        public String singer;
        public String name;

    }

    public static class Data implements Serializable {
        public List<Result> result;
    }

    public static class WebPage implements Serializable{
        public String header;
        public String url;

    }

    public static class Slots implements Serializable{
        public String artist;
        public String song;
    }

    /**
     * Values of operation.
     */
    public static class Operation {
        /**
         * PLAY is the only value defined here.
         */
        public static final String PLAY = "PLAY";
    }

    public static class Semantic  implements Serializable{
        public Slots slots;
    }

}
