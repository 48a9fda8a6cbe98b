/*
 * Runs on whatever thread executes it and reports only through the callback: onBegin first, then
 * onEnd with the success flag, the file and the duration, with an onProgressUpdate message before
 * onEnd on the missing-input and success paths. The length is read before the inputs are checked,
 * so even a failed run reports a duration.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares a recorded video for sending (SelectFileHelper.compressVideo runs it on its executor).
 * There is no video encoder on this host, so the clip is not re-encoded: it is written unchanged
 * to the save location, and the callback gets that file with the clip's length in seconds
 * (maxDurationInSecond when the length cannot be read).
 */
class VideoCompressionTask implements Runnable {

    private final Context context;
    private final File videoFile;
    /**
     * Fallback length in seconds, reported when the clip's metadata cannot give one.
     */
    private final long maxDurationInSecond;
    private final File saveLocation;
    private final SelectFileHelper.HandleSelectMediaFileCallback callback;

    VideoCompressionTask(Context context, File videoFile, long maxDurationInSecond, File saveLocation,
                         SelectFileHelper.HandleSelectMediaFileCallback callback) {
        this.context = context;
        this.videoFile = videoFile;
        this.maxDurationInSecond = maxDurationInSecond;
        this.saveLocation = saveLocation;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onBegin();
        long duration = readDuration();
        // A missing source or target ends the run as a failure with a null file.
        if (videoFile == null || !videoFile.exists() || saveLocation == null) {
            callback.onProgressUpdate("Video file or save location missing.");
            callback.onEnd(false, null, duration);
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(videoFile);
            out = new FileOutputStream(saveLocation);
            // Copies in 8 KiB chunks until read returns -1 at end of file; FileOutputStream
            // replaces any existing file at saveLocation.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            callback.onProgressUpdate("Video written to " + saveLocation.getAbsolutePath());
            callback.onEnd(true, saveLocation, duration);
        } catch (Exception e) {
            LogUtils.logError("[VideoCompressionTask]", e);
            callback.onEnd(false, null, duration);
        } finally {
            // Both streams are closed on every path; close skips a stream left null by a failed
            // open.
            close(in);
            close(out);
        }
    }

    private long readDuration() {
        if (videoFile == null || !videoFile.exists()) {
            return maxDurationInSecond;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata value is in milliseconds and integer division truncates, so "65400"
            // becomes 65 seconds.
            return value == null ? maxDurationInSecond : Long.parseLong(value) / 1000;
        } catch (Exception e) {
            return maxDurationInSecond;
        } finally {
            try {
                // Sitting in finally, the release also runs after the returns inside the try
                // block.
                retriever.release();
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
    }

    /**
     * Close errors are only logged, so they never change the result already sent to the callback.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
    }
}
