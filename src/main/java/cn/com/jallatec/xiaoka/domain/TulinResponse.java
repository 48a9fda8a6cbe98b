package cn.com.jallatec.xiaoka.domain;

/**
 * Only code, text and url are fields. The nested classes below are not held by any field of this
 * class.
 */
public class TulinResponse {

    /**
     * code is a String, so compare it as text rather than as a number.
     */
    public String code;
    public String text;
    public String url;

    //新闻类
    public static class Article {
        public String source;    //新闻来源
        public String icon;    //新闻图标
        public String detailurl;    //新闻链接地址
    }
    //菜谱类
    public static class Menu {
        public String name;    //菜名
        public String info;    //用料
        public String icon;        //菜名图标
        public String detailurl;    //菜谱连接地址
    }

    //儿歌类
    public static class ChildrensSong {
        public String song;    //歌名
        public String singer;        //歌手
    }

    //古诗类
    public static class Poetry {
        public String name;    //诗名
        public String author;    //作者
    }
}
