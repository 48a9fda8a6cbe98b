/*
 * Holds a recognition reply with service, text and an int rc, plus a nested semantic.slots chain
 * that carries an activity slot and an intent slot with its own text.
 */
package cn.com.jallatec.xiaoka.iflytek.bean;

import java.io.Serializable;

public class IflyedkBean implements Serializable {
    public Semantic semantic;
    public String service;
    public String text;
    public int rc;

    public static class Semantic  implements Serializable{
        public Slots slots;
    }

    public static class Slots implements Serializable {
        public ActivitySlot activity;
        public IntentCusten intent;
    }

    public static class IntentCusten implements Serializable{
        public String text;
    }

    /**
     * Declares no fields, so an activity slot carries nothing beyond whether it is present or
     * null.
     */
    public static class ActivitySlot implements Serializable {
    }
}
