/*
 * Holds shared message-formatting pieces: compiled link patterns, a centred-text alignment span, a
 * link span drawn without underline, and a static listener slot that starts out null.
 */
package com.elvavo.json;

import android.text.Layout;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;

import java.util.regex.Pattern;

public class ElvavoJsonMessage {

    // ## Regular expressions ##
    // - INAPP_LINK -
    private static final Pattern inAppLinkPattern = Pattern.compile("(inapp|http[s]?)\\://[\\S]+(?<=[^\\.])", Pattern.CASE_INSENSITIVE);

    private static final AlignmentSpan centerAlignSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);

    private static final Pattern httpLinkPattern = Pattern.compile("http[s]?://.*", Pattern.CASE_INSENSITIVE);

    /**
     * Link span drawn without underline.
     */
    private static class URLSpanNoUnderline extends ElvavoURLSpan {

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            // Calling super first lets the base span apply its link colour and underline, and only
            // then is the underline switched off; in the reverse order the base call would turn it
            // back on.
            paint.setUnderlineText(false);
        }
    }

    public interface MessageListener {
    }

    private static MessageListener responder = null;

}
