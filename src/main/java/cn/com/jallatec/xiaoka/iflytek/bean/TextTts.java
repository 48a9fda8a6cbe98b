/*
 * Bundles content with whether it goes out as TEXT or AUDIO and an IflytekManager.TtsCallback
 * carried along with it; the constructor sets all three public fields.
 */
package cn.com.jallatec.xiaoka.iflytek.bean;

import cn.com.jallatec.xiaoka.iflytek.IflytekManager;

import java.io.Serializable;

public class TextTts implements Serializable {
    public TextTts(BrocdcastType mBrocdcastType, String mContent, IflytekManager.TtsCallback mTtsCallBack) {
        this.mBrocdcastType = mBrocdcastType;
        this.mContent = mContent;
        this.mTtsCallBack = mTtsCallBack;
    }

    public BrocdcastType mBrocdcastType;
    public String mContent;
    public IflytekManager.TtsCallback mTtsCallBack;

    public enum BrocdcastType implements Serializable {
        TEXT,
        AUDIO
    }
}
