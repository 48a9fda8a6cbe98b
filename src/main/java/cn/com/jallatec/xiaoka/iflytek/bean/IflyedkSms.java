package cn.com.jallatec.xiaoka.iflytek.bean;

import java.io.Serializable;

/**
 * SMS reply. The nested Slots holds a contact name, a code and the message content as strings.
 */
public class IflyedkSms implements Serializable {
    public Semantic semantic;
    public String operation;
    public String service;
    public String rc;
    public String text;

    public static class Semantic implements Serializable {
        public Slots slots;
    }

    public static class Slots implements Serializable {
        public String code;
        public String name;
        public String content;
    }
}
