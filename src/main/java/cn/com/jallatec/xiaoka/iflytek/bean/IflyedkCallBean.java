/*
 * Holds a call reply: service and text plus a semantic.slots.call chain whose num field carries
 * the number as a string.
 */
package cn.com.jallatec.xiaoka.iflytek.bean;

import java.io.Serializable;

public class IflyedkCallBean  implements Serializable{
    public Semantic semantic;
    public String service;
    public String text;
    public static class Semantic  implements Serializable{
        public Slots slots;
    }
    public static class Slots  implements Serializable{
        public Call call;
    }
    public static class Call  implements Serializable{
        public String num;
    }
}
