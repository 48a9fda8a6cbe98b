package cn.com.jallatec.xiaoka.base;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.com.jallatec.xiaoka.util.NativesMethods;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Stand-in for the native MP3 encoder library ("ecarxlamp") behind util.NativesMethods, which
 * only a device has: a Robolectric shadow, registered for every test and the start in
 * robolectric.properties, that hands the encoding to jump3r (a pure-Java port of LAME). Its
 * static initializer replaces the class's, which loads the library. The app passes init the
 * values it gave AudioRecord (so its samples are encoded as they were recorded): the channel
 * configuration, the rate and the sample encoding (16-bit PCM, all a short[] holds); the MP3 bit
 * rate is the encoder's choice for that rate. encode takes all samples of a recording and
 * returns the whole MP3 (the app saves it as the file).
 */
@Implements(value = NativesMethods.class, isInAndroidSdk = false)
public class ShadowNativesMethods {
    private AudioFormat format;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void init(int channels, int sampleRate, int bitRate) {
        int count = channels == android.media.AudioFormat.CHANNEL_IN_STEREO
                || channels == android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO ? 2 : 1;
        format = new AudioFormat(sampleRate, 16, count, true, false);
    }

    @Implementation
    protected byte[] encode(short[] buffer, int length) {
        byte[] pcm = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            pcm[2 * i] = (byte) buffer[i];
            pcm[2 * i + 1] = (byte) (buffer[i] >> 8);
        }
        LameEncoder encoder = new LameEncoder(format, LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_AUTO,
                LameEncoder.QUALITY_MIDDLE, false);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] out = new byte[encoder.getMP3BufferSize()];
        for (int offset = 0; offset < pcm.length; offset += encoder.getPCMBufferSize()) {
            mp3.write(out, 0, encoder.encodeBuffer(pcm, offset, Math.min(encoder.getPCMBufferSize(), pcm.length - offset), out));
        }
        mp3.write(out, 0, encoder.encodeFinish(out));
        encoder.close();
        return mp3.toByteArray();
    }
}
