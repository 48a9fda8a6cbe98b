/*
 * Keeps the voice overlay's chat history in one shared list and notifies IflytekOrderActivity's
 * handler after each change. An AI message that follows the AI placeholder line replaces it. An AI
 * message added after another AI message is sent for speech. Consecutive AI messages with
 * identical text are listed once. Every call ends with a refresh message, and the activity clears
 * the list directly through getMessages.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.os.Message;

import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息管理数据存储器
 * <p>
 */

public class MessageStore {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built store.
     */
    private static volatile MessageStore instance;
    private List<MaskMessage> messages;

    private MessageStore() {
        this.messages = new ArrayList<>();
    }
    public static MessageStore getInstance() {
        if (instance == null) {
            synchronized (MessageStore.class) {
                if (instance == null) {
                    instance = new MessageStore();
                }
            }
        }
        return instance;
    }
    /**
     * Example: after [USER "hi", AI placeholder], adding AI "sunny" replaces the placeholder and
     * speaks "sunny". Adding AI "sunny" again matches the last text, so nothing is added, but the
     * text is still sent for speech because the previous message is AI.
     */
    public void addMessage(MaskMessage message) {
        if (messages != null) {
            if (MaskMessage.UserType.AI == message.senderMessageType) {
                if (messages.size() > 0) {
                    if (MaskMessage.UserType.AI == messages.get(messages.size() - 1).senderMessageType) {
                        if ("正在为您处理,请稍后...".equals(messages.get(messages.size() - 1).senderMessageContent)) {
                            replaceLastMessage(message);
                        } else if (messages.size() == 0){
                            messages.add(message);
                        } else if(!message.senderMessageContent.equals(messages.get(messages
                                .size() - 1).senderMessageContent) || MaskMessage.UserType.AI != message
                                .senderMessageType) { //如果内容为相同的连续对象则不添加
                            messages.add(message);
                        }
                        // Speech happens only when the previous message is AI. An AI message after
                        // a user line is listed but not spoken, and the completion text is never
                        // spoken.
                        if (!"已为您处理完成".equals(message.senderMessageContent)) {
                            broadcastText(message.senderMessageContent);
                        }
                    } else {
                        if (messages.size() == 0){
                            messages.add(message);
                        } else if(!message.senderMessageContent.equals(messages.get(messages
                                .size() - 1).senderMessageContent) || MaskMessage.UserType.AI != message
                                .senderMessageType) { //如果内容为相同的连续对象则不添加
                            messages.add(message);
                        }
                    }
                } else {
                    if (messages.size() == 0){
                        messages.add(message);
                    } else if(!message.senderMessageContent.equals(messages.get(messages
                            .size() - 1).senderMessageContent) || MaskMessage.UserType.AI != message
                            .senderMessageType) { //如果内容为相同的连续对象则不添加
                        messages.add(message);
                    }
                }
            } else {
                if (messages.size() == 0){
                    messages.add(message);
                } else if (!message.senderMessageContent.equals(messages.get(messages
                        .size() - 1).senderMessageContent) || MaskMessage.UserType.AI != message
                        .senderMessageType) { //如果内容为相同的连续对象则不添加
                    messages.add(message);
                }
            }
        }

        notifyUpdate();
    }
    /**
     * Replaces the placeholder the same way addMessage does, but skips duplicate filtering. Speech
     * is optional here: with isSpeak false, the AI message is listed silently.
     */
    public void addMessageAndSpeak(MaskMessage message, boolean isSpeak) {
        if (messages != null) {
            if (MaskMessage.UserType.AI == message.senderMessageType) {
                if (messages.size() > 0) {
                    if (MaskMessage.UserType.AI == messages.get(messages.size() - 1).senderMessageType) {
                        if ("正在为您处理,请稍后...".equals(messages.get(messages.size() - 1).senderMessageContent)) {
                            replaceLastMessage(message);
                        } else {
                            messages.add(message);
                        }
                        if (isSpeak) {
                            broadcastText(message.senderMessageContent);
                        }
                    } else {
                        messages.add(message);
                    }
                } else {
                    messages.add(message);
                }
            } else {
                messages.add(message);
            }
        }
        notifyUpdate();
    }
    /**
     * On an empty list nothing is removed or added, but the refresh is still sent.
     */
    public void replaceLastMessage(MaskMessage message) {
        if (messages != null) {
            if (messages.size() > 0) {
                messages.remove(messages.size() - 1);
                messages.add(message);
            }
        }

        notifyUpdate();
    }
    public List<MaskMessage> getMessages() {
        return this.messages;
    }
    /**
     * 4097 makes the activity's handler refresh and scroll the list. The 4098 sent by
     * broadcastText makes it speak the text.
     */
    private void notifyUpdate() {
        IflytekOrderActivity.uiHandler.sendEmptyMessage(4097);
    }
    private void broadcastText(String text) {

        Message message = Message.obtain();
        message.what = 4098;
        message.obj = text;
        IflytekOrderActivity.uiHandler.sendMessage(message);

    }
}
