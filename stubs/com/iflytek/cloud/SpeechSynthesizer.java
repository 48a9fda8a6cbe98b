// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Text to speech. There is no speaker here: each text goes to the log (tag "SpeechSynthesizer"),
 * and speaking takes a time that grows with its length. The listener hears the begin and the
 * completion.
 */
public class SpeechSynthesizer {
    private static final String TAG = "SpeechSynthesizer";
    private static final long MILLIS_PER_CHAR = 200;
    private final Map<String, String> params = new HashMap<>();
    private SynthesizerListener listener;
    private Runnable pending;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
        if (initListener != null) {
            Microphone.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            }, 0);
        }
        return new SpeechSynthesizer();
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        if (text == null || text.isEmpty()) {
            return 20009;
        }
        stopSpeaking();
        this.listener = listener;
        Log.i(TAG, "speaks (" + params.get("voice_name") + "): " + text);
        pending = new Runnable() {
            @Override
            public void run() {
                SynthesizerListener current = SpeechSynthesizer.this.listener;
                SpeechSynthesizer.this.listener = null;
                pending = null;
                if (current != null) {
                    current.onCompleted(null);
                }
            }
        };
        if (listener != null) {
            Microphone.post(new Runnable() {
                @Override
                public void run() {
                    if (SpeechSynthesizer.this.listener == listener) {
                        listener.onSpeakBegin();
                    }
                }
            }, 0);
        }
        // Only onSpeakBegin and onCompleted are ever called here, while the SDK also reports
        // buffer and speaking progress. Speaking time is 200 ms per character with a 500 ms
        // minimum, so a 10-character text completes after 2000 ms.
        Microphone.post(pending, Math.max(500, text.length() * MILLIS_PER_CHAR));
        return 0;
    }

    public void stopSpeaking() {
        if (pending != null) {
            Microphone.cancel(pending);
            pending = null;
        }
        listener = null;
    }

    public boolean isSpeaking() {
        return pending != null;
    }
}
