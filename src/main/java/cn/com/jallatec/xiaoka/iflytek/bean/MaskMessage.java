/*
 * Pairs one message's content with whether the USER or the AI sent it; the constructor sets both
 * fields.
 */
package cn.com.jallatec.xiaoka.iflytek.bean;

import java.io.Serializable;

public class MaskMessage implements Serializable {
    public String senderMessageContent;
    public UserType senderMessageType;

    public MaskMessage(String content, UserType userType) {
        this.senderMessageContent = content;
        this.senderMessageType = userType;
    }

    public enum UserType implements Serializable {
        USER,
        AI
    }
}
