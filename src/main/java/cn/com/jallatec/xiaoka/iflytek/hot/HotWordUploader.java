/*
 * Sends a hot-word lexicon to the speech recognizer held by IflytekManager and logs the outcome.
 * uploadHotWords passes straight to uploadLexicon, which sets the cloud engine and UTF-8 text,
 * then calls updateLexicon with the type as lexicon name; the asynchronous result arrives through
 * LexiconUpdateListener.
 */
package cn.com.jallatec.xiaoka.iflytek.hot;

import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

public class HotWordUploader {

    public void uploadHotWords(String hotString, String hotType) {
        uploadLexicon(hotString, hotType);
    }

    /**
     * 上传热词词表。
     */
    private void uploadLexicon(String hotString, String hotType) {
        LogUtils.info("[热词上传]hotString:"+hotString+",hotType"+hotType);
        SpeechRecognizer mSpeechReco= IflytekManager.getInstance().getAudioRecognizer();
        // With no recognizer the upload is skipped, and only the first log line records the
        // attempt.
        if (mSpeechReco!=null){
            mSpeechReco.setParameter("engine_type", "cloud");
            mSpeechReco.setParameter("text_encoding","utf-8");
            int ret = mSpeechReco.updateLexicon(hotType,
                    hotString, new LexiconUpdateListener(hotType));
            // The immediate return code is checked apart from the listener; any nonzero value is
            // logged with the lexicon type.
            if (ret != 0)
                LogUtils.info("[热词上传]"+hotType+"失败,错误码:"+ret);
        }

    }
    private class LexiconUpdateListener implements LexiconListener {
        /**
         * Keeps the lexicon type so the asynchronous log lines can name which upload finished.
         */
        private String hotWord;

        public LexiconUpdateListener(String key) {
            hotWord=key;
        }

        @Override
        public void onLexiconUpdated(String lexiconId, SpeechError error) {
            if (error == null) {
                LogUtils.info("[讯飞上传热词]" + hotWord + "成功");
            } else {
                LogUtils.info("[讯飞上传热词]" + hotWord + "失败" + ",错误:" + error.toString());
            }

        }

    }
}
