// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Wake-word listening. It hears the wake word that {@link Microphone} gives, once, a moment after
 * listening starts; without one it keeps listening.
 */
public class VoiceWakeuper {
    private final Map<String, String> params = new HashMap<>();
    private WakeuperListener listener;
    private Runnable pending;

    private VoiceWakeuper() {
    }

    public static VoiceWakeuper createWakeuper(Context context, final InitListener initListener) {
        if (initListener != null) {
            Microphone.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            }, 0);
        }
        return new VoiceWakeuper();
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startListening(final WakeuperListener listener) {
        if (listener == null) {
            return 20012;
        }
        stopListening();
        this.listener = listener;
        listener.onBeginOfSpeech();
        final String word = Microphone.takeWakeWord();
        if (word != null) {
            pending = new Runnable() {
                @Override
                public void run() {
                    pending = null;
                    // keep_alive=1 keeps listening after a wake-up, as the SDK does
                    if (!"1".equals(params.get("keep_alive"))) {
                        VoiceWakeuper.this.listener = null;
                    }
                    listener.onResult(new WakeuperResult("{\"sst\":\"wakeup\",\"id\":0,\"score\":100,\"bos\":0,\"eos\":0,\"keyword\":\""
                            + Microphone.escape(word) + "\"}"));
                }
            };
            Microphone.post(pending, 1000);
        }
        return 0;
    }

    public void stopListening() {
        if (pending != null) {
            Microphone.cancel(pending);
            pending = null;
        }
        listener = null;
    }

    public boolean isListening() {
        return listener != null;
    }
}
