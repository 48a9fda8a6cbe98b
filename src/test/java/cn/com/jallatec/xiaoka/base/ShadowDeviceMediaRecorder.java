package cn.com.jallatec.xiaoka.base;

import android.media.MediaRecorder;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's MediaRecorder, for the test host: Robolectric's, except that a recording leaves in
 * the file the code named what the microphone (Microphone) heard from start() until it is stopped,
 * reset or released, at the sampling rate and channels asked for. Robolectric's writes nothing. The
 * file is a WAV whatever the output format asked for (there is no encoder here), so the host's
 * player gives it its length. Registered in robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {
    private long started;

    @Override
    @Implementation
    protected void start() {
        super.start();
        // the app times its recordings by the wall clock
        started = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        ended();
        super.stop();
    }

    @Override
    @Implementation
    protected void reset() {
        ended();
        super.reset();
    }

    @Override
    @Implementation
    protected void release() {
        ended();
        super.release();
    }

    private void ended() {
        if (getState() == STATE_RECORDING) {
            Microphone.record(new File(getOutputPath()), getAudioSamplingRate(), getAudioChannels(),
                    System.currentTimeMillis() - started);
        }
    }
}
