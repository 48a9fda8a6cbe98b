package cn.com.jallatec.xiaoka.base;

import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The device's microphone, for the test host (Robolectric's AudioRecord hands back at once as
 * many samples as asked). Each AudioRecord gets its samples at the pace of the rate and channels
 * it was made with, counted from its first read: a blocking read waits until they are recorded, a
 * non-blocking one gets what has been. It hears the WAV file that the device setting
 * {@code xiaoka.microphone} names (in the record's format) from the start of each recording, and
 * silence after it; silence without the setting. A MediaRecorder's recording (ShadowDeviceMediaRecorder)
 * hears the same, written as a WAV file when it ends.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    static final String SETTING = "xiaoka.microphone";
    private static final Map<AudioRecord, Microphone> records = Collections.synchronizedMap(new WeakHashMap<>());

    private final int samplesPerSecond;
    private final boolean eightBit;
    private final AudioInputStream heard;
    private long start = -1;
    private long given;

    /** Robolectric asks for a record's source at each read. */
    static void install() {
        ShadowAudioRecord.setSourceProvider(record -> records.computeIfAbsent(record, Microphone::new));
    }

    private Microphone(AudioRecord record) {
        samplesPerSecond = record.getSampleRate() * record.getChannelCount();
        eightBit = record.getAudioFormat() == android.media.AudioFormat.ENCODING_PCM_8BIT;
        heard = heard(new AudioFormat(record.getSampleRate(), 16, record.getChannelCount(), true, false));
    }

    /** The sound of the setting's file in the given format, or null (silence) without the setting. */
    private static AudioInputStream heard(AudioFormat format) {
        String file = System.getProperty(SETTING);
        if (file == null) {
            return null;
        }
        try {
            return AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(file)));
        } catch (Exception e) {
            throw new IllegalStateException(SETTING + ": " + file, e);
        }
    }

    /** Writes what a recording of the given length heard (16-bit, at the rate and channels given) to a WAV file. */
    static void record(File file, int rate, int channels, long millis) {
        AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
        AudioInputStream sound = heard(format);
        InputStream silence = new InputStream() {
            @Override
            public int read() {
                return 0;
            }
        };
        try {
            AudioSystem.write(new AudioInputStream(sound == null ? silence : new SequenceInputStream(sound, silence), format,
                    millis * rate / 1000), AudioFileFormat.Type.WAVE, file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many of the wanted samples are recorded by now, or, blocking, once they all are. */
    private synchronized int pace(int wanted, boolean blocking) {
        long now = System.nanoTime();
        if (start < 0) {
            start = now;
        }
        long due = start + ((given + wanted) * 1_000_000_000L + samplesPerSecond - 1) / samplesPerSecond;
        try {
            while (blocking && now < due) {
                TimeUnit.NANOSECONDS.sleep(due - now);
                now = System.nanoTime();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int recorded = (int) Math.min(wanted, (now - start) * samplesPerSecond / 1_000_000_000L - given);
        given += recorded;
        return recorded;
    }

    /** The next sample heard, 16-bit. */
    private short next() {
        byte[] sample = new byte[2];
        try {
            if (heard != null && heard.read(sample) == 2) {
                return (short) ((sample[0] & 0xff) | sample[1] << 8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        int recorded = pace(size, blocking);
        for (int i = 0; i < recorded; i++) {
            data[offset + i] = next();
        }
        return recorded;
    }

    @Override
    public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
        int recorded = pace(size, blocking);
        for (int i = 0; i < recorded; i++) {
            data[offset + i] = next() / 32768f;
        }
        return recorded;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        return readInDirectBuffer(ByteBuffer.wrap(data, offset, size), size, blocking);
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
        int bytes = eightBit ? 1 : 2;
        int recorded = pace(Math.min(size, buffer.remaining()) / bytes, blocking);
        for (int i = 0; i < recorded; i++) {
            short sample = next();
            if (eightBit) {
                buffer.put((byte) ((sample >> 8) + 128));
            } else {
                buffer.put((byte) sample).put((byte) (sample >> 8));
            }
        }
        return recorded * bytes;
    }
}
