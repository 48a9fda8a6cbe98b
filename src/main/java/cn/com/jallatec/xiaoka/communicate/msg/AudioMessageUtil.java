package cn.com.jallatec.xiaoka.communicate.msg;

import cn.com.jallatec.xiaoka.communicate.msg.audioutils.AudioRecorder;

/**
 * Voice-message helpers for the assistant screens.
 */
public class AudioMessageUtil {

    /**
     * Peak amplitude (0..32767) of the voice recording in progress since the previous call, or -1
     * when nothing is recording.
     */
    public static int getAmplitude() {
        return AudioRecorder.getRecorderAmplitude();
    }
}
