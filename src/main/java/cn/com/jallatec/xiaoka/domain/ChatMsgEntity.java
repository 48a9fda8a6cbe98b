package cn.com.jallatec.xiaoka.domain;

import com.m800.sdk.chat.IM800ChatMessage;

/**
 * One row of a chat: the message and whether its time is shown above it.
 */
public class ChatMsgEntity {
    private IM800ChatMessage chatMessage;
    private boolean showTime;

    public IM800ChatMessage getIM800ChatMessage() {
        return chatMessage;
    }

    public void setIM800ChatMessage(IM800ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }
}
