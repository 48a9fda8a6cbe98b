package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * The invitation text sent by SMS to a new friend (Gson).
 */
public class SmsNewFriend implements Serializable {
    private String content;

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "SmsNewFriend{" +
            "content=" + content +
            '}';
    }
}
