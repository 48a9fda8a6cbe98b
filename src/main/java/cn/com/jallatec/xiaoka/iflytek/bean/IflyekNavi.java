/*
 * Holds a navigation reply with service, text and rc, plus semantic slots carrying a home
 * activity, an intent text and a point.
 */
package cn.com.jallatec.xiaoka.iflytek.bean;

import java.io.Serializable;

public class IflyekNavi  implements Serializable{
    public Semantic semantic;
    public String service;
    public String text;
    public String rc;
    public static class Semantic  implements Serializable{
        public Slots slots;
    }
    public static class Slots  implements Serializable{
        public Activity activity;
        public Intent intent;
        public Point point;
    }
    public static class Activity  implements Serializable{
        public String home;
    }
    public static class Intent implements Serializable {
        public String text;
    }
    public static class Point implements Serializable {
        /**
         * Both coordinates are held as strings, not numbers.
         */
        public String x;
        public String y;
    }
}
