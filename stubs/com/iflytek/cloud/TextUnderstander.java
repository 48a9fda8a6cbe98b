// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud;

import android.content.Context;

/**
 * Semantic understanding is the vendor's cloud service. This stand-in answers every text as the
 * service answers a text it does not know (rc 4, the text given back), so the app's own command
 * matching decides what is done.
 */
public class TextUnderstander {
    private boolean destroyed;

    private TextUnderstander() {
    }

    public static TextUnderstander createTextUnderstander(Context context, InitListener initListener) {
        if (initListener != null) {
            initListener.onInit(0);
        }
        return new TextUnderstander();
    }

    public int understandText(final String text, final TextUnderstanderListener listener) {
        if (text == null || listener == null) {
            return 20009;
        }
        Microphone.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    listener.onResult(new UnderstanderResult("{\"rc\":4,\"text\":\"" + Microphone.escape(text) + "\"}"));
                }
            }
        }, 0);
        return 0;
    }

    public boolean destroy() {
        destroyed = true;
        return true;
    }
}
