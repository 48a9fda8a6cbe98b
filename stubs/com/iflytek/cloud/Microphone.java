// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

/**
 * What the engines hear, since there is no microphone here. A run gives it as settings:
 * <ul>
 * <li>{@code iflytek.heard}: the utterances, separated by "|"; each listening session (or each
 * audio file given to the recognizer) takes the next one;</li>
 * <li>{@code iflytek.wakeup}: the wake word, heard once by the next wake-up listener;</li>
 * <li>{@code iflytek.heard.delay}: milliseconds from the start of listening to the end of an
 * utterance (the speaker talking and the silence after it), 3500 when not given.</li>
 * </ul>
 * The listeners are called on the main thread, as the SDK does.
 */
class Microphone {
    static final String HEARD = "iflytek.heard";
    static final String WAKEUP = "iflytek.wakeup";
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Takes the next utterance, or null when nothing more is said.
     */
    static synchronized String nextUtterance() {
        String heard = System.getProperty(HEARD);
        if (heard == null || heard.isEmpty()) {
            return null;
        }
        int split = heard.indexOf('|');
        String next = split < 0 ? heard : heard.substring(0, split);
        String rest = split < 0 ? "" : heard.substring(split + 1);
        if (rest.isEmpty()) {
            System.clearProperty(HEARD);
        } else {
            System.setProperty(HEARD, rest);
        }
        return next.trim();
    }

    static synchronized String takeWakeWord() {
        String word = System.getProperty(WAKEUP);
        if (word == null || word.isEmpty()) {
            return null;
        }
        System.clearProperty(WAKEUP);
        return word;
    }

    static long utteranceDelay() {
        return Long.getLong("iflytek.heard.delay", 3500L);
    }

    static void post(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    static void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * A dictation result in the SDK's shape: the words in "ws", each with its candidates in "cw".
     */
    static String dictationJson(String text, int sn) {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                words.append(',');
            }
            words.append("{\"bg\":0,\"cw\":[{\"sc\":0.0,\"w\":\"").append(escape(text.substring(i, i + 1))).append("\"}]}");
        }
        return "{\"sn\":" + sn + ",\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[" + words + "]}";
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
