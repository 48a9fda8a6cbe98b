// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Dictation and command recognition. It hears what {@link Microphone} gives: listening ends with
 * the next utterance as one result, or with error 10118 when nothing is said. With the parameter
 * audio_source=-1 the audio comes through writeAudio instead, and the result comes on
 * stopListening.
 */
public class SpeechRecognizer {
    private final Map<String, String> params = new HashMap<>();
    private RecognizerListener listener;
    private Runnable pending;
    private int written;
    private int sessions;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) {
            Microphone.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            }, 0);
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        if (listener == null) {
            return 20012;
        }
        cancel();
        this.listener = listener;
        written = 0;
        listener.onBeginOfSpeech();
        if (!"-1".equals(params.get("audio_source"))) {
            final String heard = Microphone.nextUtterance();
            long delay = heard != null ? Microphone.utteranceDelay() : parseLong(params.get("vad_bos"), 5000);
            pending = new Runnable() {
                @Override
                public void run() {
                    finish(heard);
                }
            };
            Microphone.post(pending, delay);
        }
        return 0;
    }

    /**
     * writeAudio only adds the length to a byte count and never looks at the data, unlike the SDK,
     * which recognizes the audio written to it. With audio_source=-1, any nonzero total makes
     * stopListening take the next Microphone utterance as the result; a total of zero gives error
     * 10118.
     */
    public int writeAudio(byte[] data, int offset, int length) {
        if (listener == null) {
            return 21004;
        }
        written += length;
        return 0;
    }

    /**
     * Ends the input. For written audio the result follows.
     */
    public void stopListening() {
        if (listener != null && "-1".equals(params.get("audio_source"))) {
            final String heard = written > 0 ? Microphone.nextUtterance() : null;
            pending = new Runnable() {
                @Override
                public void run() {
                    finish(heard);
                }
            };
            Microphone.post(pending, 0);
        }
    }

    public void cancel() {
        if (pending != null) {
            Microphone.cancel(pending);
            pending = null;
        }
        listener = null;
    }

    public boolean isListening() {
        return listener != null;
    }

    public int buildGrammar(String grammarType, String grammarContent, GrammarListener grammarListener) {
        if (grammarContent == null || grammarContent.isEmpty()) {
            return 20009;
        }
        if (grammarListener != null) {
            grammarListener.onBuildFinish(grammarType + "_" + Integer.toHexString(grammarContent.hashCode()), null);
        }
        return 0;
    }

    public int updateLexicon(final String lexiconName, String lexiconContent, final LexiconListener lexiconListener) {
        if (lexiconContent == null) {
            return 20009;
        }
        if (lexiconListener != null) {
            Microphone.post(new Runnable() {
                @Override
                public void run() {
                    lexiconListener.onLexiconUpdated(lexiconName, null);
                }
            }, 0);
        }
        return 0;
    }

    private void finish(String heard) {
        RecognizerListener current = listener;
        listener = null;
        pending = null;
        if (current == null) {
            return;
        }
        current.onEndOfSpeech();
        if (heard == null || heard.isEmpty()) {
            current.onError(new SpeechError(10118, "您好像没有说话哦"));
        } else {
            current.onResult(new RecognizerResult(Microphone.dictationJson(heard, ++sessions)), true);
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return value != null ? Long.parseLong(value) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
