package cn.com.jallatec.xiaoka.communicate.custom;

/**
 * Recording stages reported by the microphone readers (PcmUtils, AudioSourceMic).
 */
public class AudioManager {

    public interface AudioStageListener {
        /** The microphone is open and recording has begun. */
        void wellPrepared();
    }
}
