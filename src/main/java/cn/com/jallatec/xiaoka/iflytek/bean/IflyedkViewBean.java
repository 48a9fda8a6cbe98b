/*
 * Holds one chat line for display: its text and whether it came from the USER or the AI.
 */
package cn.com.jallatec.xiaoka.iflytek.bean;

import java.io.Serializable;

public class IflyedkViewBean implements Serializable {
    public UserType mUserType;
    public String text;

    public IflyedkViewBean(String text, UserType type) {
        this.text = text;
        this.mUserType = type;
    }

    public enum UserType implements Serializable {
        USER,
        AI
    }
}
