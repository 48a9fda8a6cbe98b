package cn.com.jallatec.xiaoka.iflytek.bean;

import java.io.Serializable;

/**
 * Holds a route reply with operation, service, rc and text, plus semantic.slots carrying start and
 * end locations, each given as city, poi and type strings.
 */
public class IflyedkMapBean  implements Serializable{
    public Semantic semantic;
    public String operation;
    public String service;
    /**
     * Here rc is a String, unlike the int rc of IflyedkBean.
     */
    public String rc;
    public String text;

    public static class Semantic implements Serializable {
        public Slots slots;
    }

    public static class Slots implements Serializable {
        public EndLoc endLoc;
        public StartLocation startLoc;
    }

    public static class EndLoc implements Serializable {
        public String city;
        public String poi;
        public String type;
    }

    public static class StartLocation  implements Serializable {
        public String city;
        public String poi;
        public String type;
    }
}
