/*
 * Keeps one shared, ordered list of conversation messages and tells the order screen's handler to
 * redraw after every change. The single instance comes from getInstant, and the add methods decide
 * whether an incoming message replaces the last entry, is appended or is dropped as a repeat. AI
 * messages may also be posted to the same handler with their text, for speaking. Callers read the
 * live list through getMaskMessages.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.os.Message;

import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage.UserType;

import java.util.ArrayList;
import java.util.List;

public class AudioMaskMessageManager {
    /**
     * Oldest message first, so index size()-1 is always the message the add rules compare against.
     */
    private List<MaskMessage> mMaskMessages = new ArrayList<MaskMessage>();
    /**
     * Volatile so that the double-checked locking in getInstant never hands out a partly built
     * instance.
     */
    private static volatile AudioMaskMessageManager mAudioMaskMessageManager;

    private AudioMaskMessageManager() {
    }

    public static AudioMaskMessageManager getInstant() {
        if (mAudioMaskMessageManager == null) {
            synchronized (AudioMaskMessageManager.class) {
                if (mAudioMaskMessageManager == null) {
                    mAudioMaskMessageManager = new AudioMaskMessageManager();
                }
            }
        }
        return mAudioMaskMessageManager;
    }

    /**
     * An AI message that follows an AI message replaces the last entry when that entry is the
     * placeholder text. Otherwise it is appended unless its text equals the last entry's text. An
     * AI message that follows a user message is likewise appended unless the text repeats. A user
     * message is always appended. Every call ends with a redraw, even when nothing changed.
     */
    public void addMaskMessage(MaskMessage mMaskMessage) {
        if (mMaskMessages != null) {
            if (UserType.AI == mMaskMessage.senderMessageType) {
                if (mMaskMessages.size() > 0) {
                    if (UserType.AI == mMaskMessages.get(mMaskMessages.size() - 1).senderMessageType) {
                        if ("正在为您处理,请稍后...".equals(mMaskMessages.get(mMaskMessages.size() - 1).senderMessageContent)) {//如果最后一条是优化信息，无论什么信息，都是覆盖原来的
                            // updateLastMessage sends its own redraw, so on this path the handler
                            // gets the redraw code twice.
                            updateLastMessage(mMaskMessage);
                        } else if (mMaskMessages.size() == 0) {
                            mMaskMessages.add(mMaskMessage);
                        } else if (!(mMaskMessage.senderMessageContent.equals(mMaskMessages.get(mMaskMessages.size() - 1).senderMessageContent) && UserType.AI == mMaskMessage.senderMessageType)) {
                            mMaskMessages.add(mMaskMessage);
                        }
                        // This runs whether the message replaced the last entry, was appended or
                        // was dropped as a repeat, so a repeated AI line is still spoken. Only the
                        // AI-after-AI case speaks at all.
                        if (!"已为您处理完成".equals(mMaskMessage.senderMessageContent)) {
                            broadcastAIMessage(mMaskMessage.senderMessageContent);
                        }
                    } else {
                        if (mMaskMessages.size() == 0) {
                            mMaskMessages.add(mMaskMessage);
                        } else if (!(mMaskMessage.senderMessageContent.equals(mMaskMessages.get(mMaskMessages.size() - 1).senderMessageContent) && UserType.AI == mMaskMessage.senderMessageType)) { //如果AI说的，而且内容一样，我们就抛弃掉，不然用户也是看到重复的信息
                            mMaskMessages.add(mMaskMessage);
                        }
                    }
                } else {
                    // This is reached only with an empty list, so the message is always appended.
                    if (mMaskMessages.size() == 0) {
                        mMaskMessages.add(mMaskMessage);
                    } else if (!(mMaskMessage.senderMessageContent.equals(mMaskMessages.get(mMaskMessages.size() - 1).senderMessageContent) && UserType.AI == mMaskMessage.senderMessageType)) {
                        mMaskMessages.add(mMaskMessage);
                    }
                }
            } else {//User

                // Here the sender is not AI, so the repeat test can never drop the message: a user
                // message whose text repeats is still appended.
                if (mMaskMessages.size() == 0) {
                    mMaskMessages.add(mMaskMessage);
                } else if (!(mMaskMessage.senderMessageContent.equals(mMaskMessages.get(mMaskMessages.size() - 1).senderMessageContent) && UserType.AI == mMaskMessage.senderMessageType)) {//User 的信息直接添加
                    mMaskMessages.add(mMaskMessage);
                }
            }
        }
        updateAudioMaskUI();
    }



    /**
     * Has no repeat filter. Speech happens only when both the new message and the last entry are
     * AI and isBroadcast is true.
     */
    public void addMaskMessage(MaskMessage mMaskMessage,boolean isBroadcast) {
        if (mMaskMessages != null) {
            if (UserType.AI == mMaskMessage.senderMessageType) {
                if (mMaskMessages.size() > 0) {
                    if(UserType.AI == mMaskMessages.get(mMaskMessages.size() - 1).senderMessageType){

                        if("正在为您处理,请稍后...".equals(mMaskMessages.get(mMaskMessages.size() - 1).senderMessageContent)){//如果最后一条是优化信息，无论什么信息，都是覆盖原来的
                            updateLastMessage(mMaskMessage);
                        }else {
                            mMaskMessages.add(mMaskMessage);
                        }
                        if(isBroadcast) {
                            broadcastAIMessage(mMaskMessage.senderMessageContent);
                        }
                    }else{
                        mMaskMessages.add(mMaskMessage);
                    }

                 }else{
                    mMaskMessages.add(mMaskMessage);
                }
            } else {//User
                mMaskMessages.add(mMaskMessage);
            }
        }
        updateAudioMaskUI();
    }


    /**
     * On an empty list nothing is replaced, but the redraw is still sent.
     */
    public void updateLastMessage(MaskMessage mMaskMessage) {
        if (mMaskMessages != null && mMaskMessages.size() > 0) {
            mMaskMessages.remove(mMaskMessages.size() - 1);
            mMaskMessages.add(mMaskMessage);
        }
        updateAudioMaskUI();
    }

    /**
     * Returns the list itself, not a copy, so callers see later additions and replacements.
     */
    public List<MaskMessage> getMaskMessages() {
        return mMaskMessages;
    }

    /**
     * 通知语音状态窗更新
     */
    private void updateAudioMaskUI() {
        IflytekOrderActivity.mHander.sendEmptyMessage(4097);
    }


    /**
     * 语音播报AI信息
     *
     * @param aiMessage
     */
    private void broadcastAIMessage(String aiMessage) {
        // Message.obtain takes a pooled Message. The text rides in obj under code 4098, next to
        // the redraw code 4097.
        Message m = Message.obtain();
        m.what = 4098;
        m.obj = aiMessage;
        IflytekOrderActivity.mHander.sendMessage(m);
    }
}
