/*
 * Reports the current input level of a single recorder shared by the whole class. getAmplitude
 * returns the recorder's peak amplitude, or -1 when no recorder is set or the call is rejected.
 */
package cn.com.jallatec.xiaoka.communicate.msg.recording;

import android.media.MediaRecorder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceRecorder {
    private static final String tag = VoiceRecorder.class.getSimpleName();

    private static MediaRecorder recorder;

    private static final DateFormat fileNameFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss", Locale.US);

    private static final AtomicBoolean recording = new AtomicBoolean(false);

    public static int getAmplitude() {
        int value = -1;
        if (recorder != null) {
            try {
                // MediaRecorder reports the peak since the previous call, so polling it in a loop
                // gives per-interval levels. If the recorder is not in a state that allows this
                // call, the result stays -1.
                value = recorder.getMaxAmplitude();
            } catch (IllegalStateException ex) {
                // nothing to do
            }
        }
        return value;
    }

}
