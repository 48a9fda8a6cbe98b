package cn.com.jallatec.xiaoka.communicate.custom;

/**
 * Callbacks of the voice input recorder (VoiceInputManager).
 */
public class RecordingCallbacks {

    public interface RecordStartListener {
        /** The recorder has started taking audio. */
        void onRecordStart();
    }
}
