package cn.com.jallatec.xiaoka.communicate.msg.audioutils;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** 录音机 */
public class AudioRecorder
{
    // Constants.

    private static final String DEBUG_TAG = AudioRecorder.class.getSimpleName();

    /** Date format used in generating a audio file. */
    private static final DateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    /** Maximum duration of an audio recording in milliseconds. */
    public static final int MAX_AUDIO_DURATION = 180 * 1000;

    /** The maximum audio amplitude. This is the upper limit for Audio volume detection. */
    public static final int MAX_AUDIO_AMPLITUDE = 32767;

    // Static fields.

    /** The checker whether the recorder is busy. */
    private static final AtomicBoolean IS_RECORDING = new AtomicBoolean(false);

    /** The current instance of {@link MediaRecorder}. */
    private static MediaRecorder mediaRecorder;

    /** The name of the currently recording audio file. */
    private static String audioFile;

    /** The time in millis when the recording has started. */
    private static long startingTime;

    // Public methods.

    /**
     * Starts audio recorder without checking whether there is enough free space on external storage.
     * 把录音文件存在外部存储的音乐目录
     * 
     * @return True if recording has successfully started, false otherwise.
     */
    public static boolean startRecorderSynchronous()
    {
        boolean success = false;

        // Start only if no recording is active.
        if (IS_RECORDING.get() == false)
        {
            // Mark recorder as active.
            IS_RECORDING.set(true);

            // The name is the prefix, a timestamp to the second, then ".m4a". Two starts in the
            // same second give the same name, and createNewFile then fails.
            final String filename = generateAudioFileName("M800-", "m4a");
            final File musicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            final String musicDirectoryPath = musicDirectory.getAbsolutePath();

            // Create folder to store the recording, if it does not exists.
            final File musicDirectoryFile = new File(musicDirectoryPath);
            // mkdir creates only the last directory level, not missing parents.
            if (musicDirectoryFile.exists() || musicDirectoryFile.mkdir())
            {
                // Generate file path.
                audioFile = musicDirectoryPath + "/" + filename;

                // Create the audio file.
                try
                {
                    final File file = new File(audioFile);
                    if (!file.createNewFile())
                    {
                        Log.e(DEBUG_TAG, "Failed to create new audio file!");
                        // Every failure path clears the flag, or all later starts would be
                        // refused.
                        IS_RECORDING.set(false);
                        return false;
                    }
                }
                catch (IOException e)
                {
                    Log.e(DEBUG_TAG, "Failed to create new audio file!", e);
                    IS_RECORDING.set(false);
                    return false;
                }

                // Initialize recorder.
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioChannels(1);
                mediaRecorder.setAudioEncodingBitRate(16);
                mediaRecorder.setAudioSamplingRate(8000);
                // 180 * 1000 ms is three minutes. The recorder stops itself at that limit, but the
                // flag stays set until stopRecorder runs.
                mediaRecorder.setMaxDuration(MAX_AUDIO_DURATION);
                // MediaRecorder needs the audio source set before the output format, and the
                // format before the output file and encoder.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setOutputFile(audioFile);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                try
                {
                    mediaRecorder.prepare();
                }
                catch (IOException e)
                {
                    Log.e(DEBUG_TAG, "Failed to prepare media recorder!", e);
                    IS_RECORDING.set(false);
                    mediaRecorder.release();
                    mediaRecorder = null;
                    return false;
                }

                // Start recorder.
                mediaRecorder.start();
                // The start time is taken after start(), so the reported duration is wall-clock
                // time from here to stopRecorder.
                startingTime = System.currentTimeMillis();
                success = true;
            }
            else
            {
                Log.e(DEBUG_TAG, "Failed to get DIRECTORY_MUSIC folder");
                IS_RECORDING.set(false);
            }
        }

        return success;
    }

    /**
     * Generates unique file name for file recording.
     * 
     * @param prefix the prefix.
     * @param suffix the suffix.
     * @return The generated file name.
     */
    private static String generateAudioFileName(final String prefix, final String suffix)
    {
        final StringBuilder sb = new StringBuilder();

        sb.append(prefix);
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        sb.append(FILE_NAME_FORMAT.format(new Date()));
        sb.append(".");
        sb.append(suffix);

        return sb.toString();
    }

    /**
     * Gets the amplitude of current recording.
     * 
     * @return Recording maximum amplitude or -1 if an exception occurs during getting maximum amplitude.
     */
    public static int getRecorderAmplitude()
    {
        // Default value in case of error.
        int amplitude = -1;

        // getMaxAmplitude returns the peak since the previous call, so each call starts a new
        // window. -1 means there is no recorder or the read failed.
        if (mediaRecorder != null)
        {
            // getMaxAmplitude() may throw if the recorder is not in a valid state.
            try
            {
                // Get maximum amplitude for current recording.
                amplitude = mediaRecorder.getMaxAmplitude();
            }
            catch (final IllegalStateException e)
            {
            }
        }

        return amplitude;
    }

    /**
     * Stops current audio recording and releases the {@link #mediaRecorder} object.
     * 
     * @return Recording result object or null if the audio recording is not running.
     */
    public static AudioRecordResult stopRecorder()
    {
        // Stays null when nothing is recording, including a second stop call.
        AudioRecordResult result = null;

        // Stop only if it is recording.
        if (IS_RECORDING.get() == true && mediaRecorder != null)
        {
            // Stop recording.
            mediaRecorder.reset();
            // The duration is stop time minus start time, e.g. stopping 4500 ms after start gives
            // 4500.
            final long stoppingTime = System.currentTimeMillis();

            // Release media recorder.
            mediaRecorder.release();
            mediaRecorder = null;

            // Reset recorder status.
            IS_RECORDING.set(false);

            // Build the recording result.
            result = new AudioRecordResult(audioFile, stoppingTime - startingTime);
        }
        return result;
    }

    // Public classes.

    /** Helper class for storing audio recording result. */
    public static class AudioRecordResult
    {
        // Public fields.

        /** String path to recorded audio file. */
        public final String audioFilePath;

        /** Duration of the recorded audio in milliseconds. */
        public final long audioFileDuration;

        // Public methods.

        /**
         * Constructor.
         * 
         * @param audioFilePath The audio file path.
         * @param audioFileDuration The audio file duration.
         */
        public AudioRecordResult(final String audioFilePath, final long audioFileDuration)
        {
            this.audioFilePath = audioFilePath;
            this.audioFileDuration = audioFileDuration;
        }
    }
}
