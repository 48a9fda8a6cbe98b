/*
 * Turns a picked image or video, or a content URI, into a local file or an in-memory bitmap and
 * reports the outcome through callbacks. Each public handle method posts to the main looper and
 * starts a background task there. The image task resolves the URI to a file path with
 * getMediaPath, downsamples it with getBitmap, and writes it as a JPEG temp file with saveBitmap.
 * The video task only resolves the path and reads the duration. The two media tasks call onBegin
 * before the work, send step messages through onProgressUpdate, and end with onEnd, which carries
 * the success flag, the file and a duration in seconds. compressVideo shares one lazily created
 * single-thread executor across calls, so submitted jobs run one after another.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectFileHelper {

    private static final String DEBUG_TAG = SelectFileHelper.class.getSimpleName();

    /**
     * Created on the first compressVideo call and never shut down here. Because it has one thread,
     * queued jobs run strictly in submit order.
     */
    private static ExecutorService sVideoCompressionExecutor;

    /**
     * The image and video tasks call onBegin first, then onProgressUpdate once per step message,
     * then onEnd once. In onEnd the file stays null when no path or saved image was obtained, and
     * the duration is -1 when none was read.
     */
    public interface HandleSelectMediaFileCallback {
        void onProgressUpdate(String progress);
        void onBegin();
        void onEnd(boolean result, File file, long duration);
    }

    /**
     * Does nothing, and calls no callback, when context or data is null. The task is created and
     * started inside a post to the main looper, so callers may invoke this from any thread.
     * sizeLimit is the pixel bound handed on to getBitmap.
     */
    public static void handleSelectImageFile(final Context context, final Intent data, final int sizeLimit, final HandleSelectMediaFileCallback callback){
        if(context != null && data != null){
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    new HandleSelectImageFileTask(context, data, sizeLimit, callback).execute();
                }
            });
        }
    }

    /**
     * Receives the reduced bitmap, or null when the URI could not be decoded. The bitmap is never
     * written to a file.
     */
    public interface HandleSelectEphemeralCallback {
        void onFinished(Bitmap bitmap);
    }

    /**
     * As with the image variant, a null context or uri means no task is started and no callback is
     * made.
     */
    public static void handleSelectEphemeralFile(final Context context, final Uri uri, final HandleSelectEphemeralCallback callback) {
        if (context != null && uri != null) {
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    new HandleSelectEphemeralTask(context, uri, callback).execute();
                }
            });
        }
    }

    /*选择视频后执行*/
    public static void handleSelectVideoFile(final Context context,
                                             final Intent data,
                                             final HandleSelectMediaFileCallback callback){
        // A null context or data skips both the task and the callback. Otherwise the task starts
        // from the main thread.
        if(context != null && data != null){
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    new HandleSelectVideoFileTask(context, data, callback).execute();
                }
            });
        }
    }

    /**
     * Looks up the file-system path of a media URI by querying its DATA column through the content
     * resolver. The same column is used for video URIs too, and only the first row is read.
     * Returns null for a null uri, a null or empty cursor, or any exception, such as a missing
     * column.
     */
    public static String getMediaPath(Context context, Uri uri){
        String result = null;
        if(uri != null){
            Cursor cursor = null;
            try{
                String[] proj = {
                        MediaStore.Images.Media.DATA
                };
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                if(cursor != null){
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(column_index);
                    }
                }
            }catch (Exception e){
                LogUtils.logException(e);
                result = null;
            }
            // Closed outside the try block, so the cursor is also closed after the catch has
            // logged an exception.
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the image at path decoded with a power-of-two sample size chosen against sizeLimit.
     * Returns null for an empty path, an undecodable file or any exception.
     */
    public static Bitmap getBitmap(String path, int sizeLimit){
        Bitmap bm = null;
        if(!TextUtils.isEmpty(path)){
            try{
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only fills outWidth and outHeight and allocates no pixels.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(path, options);
                int scale = 1;
                // Doubles the sample size while halving once more still leaves both sides at or
                // above sizeLimit. Example: 4000x3000 with sizeLimit 800. At scale 1 the halves
                // are 2000 and 1500, so scale becomes 2. At scale 2 the halves are 1000 and 750,
                // which fails, so the image decodes at 2000x1500. If the bounds read failed, both
                // sides are -1 and scale stays 1.
                while ((options.outWidth / scale / 2) >= sizeLimit &&
                        (options.outHeight / scale / 2) >= sizeLimit) {
                    scale *= 2;
                }

                options.inSampleSize = scale;
                // Must be reset; otherwise the second decode would again return no pixels.
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFile(path, options);
            }catch (Exception e){
                LogUtils.logException(e);
                bm = null;
            }
        }
        return bm;
    }

    /**
     * Copies the bytes behind a content URI into saveLocation in 1024-byte chunks, overwriting any
     * existing file. Returns false for any null argument, when the resolver gives no stream, on an
     * IOException, or when closing fails. A partly written file can remain after a failure.
     */
    public static boolean saveFile(Context context, Uri uri, File saveLocation){
        boolean result = false;
        if(context != null && uri != null && saveLocation != null){
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try{
                InputStream is = context.getContentResolver().openInputStream(uri);
                if(is != null){
                    bis = new BufferedInputStream(is);
                    bos = new BufferedOutputStream(new FileOutputStream(saveLocation, false));
                    byte[] buf = new byte[1024];
                    int c = bis.read(buf);
                    while(c != -1) {
                        bos.write(buf, 0, c);
                        c = bis.read(buf);
                    }
                    // This is set only after the whole stream is copied. A failure while closing
                    // clears it.
                    result = true;
                }
            }
            catch(IOException e) {

            }finally {
                // The input is closed first. If that close throws, the output stream is left
                // unclosed and the result becomes false.
                try {
                    if (bis != null) {
                        bis.close();
                    }

                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Encodes the bitmap as JPEG, stepping quality down from 100 by 10 until the bytes fit
     * fileSizeLimitInByte, then writes them to saveLocation. Quality 10 is the last one tried:
     * after it the counter reaches 0 and the loop ends, so an image still over the limit is
     * written at quality 10. With autoRelease the bitmap is recycled whatever the outcome, even
     * when saveLocation is null, so callers must not use it afterwards.
     */
    public static boolean saveBitmap(Bitmap bitmap, File saveLocation, int fileSizeLimitInByte, boolean autoRelease){
        boolean result = false;
        if(bitmap != null && saveLocation != null){

            int quality = 100;
            ByteArrayOutputStream bytes = null;
            // Each pass uses a fresh stream, so bytes.size() measures only the latest encoding.
            // Example with a 60000-byte limit: 95000 bytes at quality 100 and then 58000 at 90
            // stops after the second pass, and the quality-90 bytes are written.
            do{
                bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
                quality -= 10;
            }while (quality > 0 && bytes.size() > fileSizeLimitInByte);

            FileOutputStream fos = null;
            try{
                fos = new FileOutputStream(saveLocation);
                fos.write(bytes.toByteArray());
                fos.flush();
                result = true;
            }catch (Exception e){
                LogUtils.logException(e);
            }

            if(fos != null){
                try{
                    fos.close();
                }catch (Exception e){
                    LogUtils.logException(e);
                }
            }

            if(bytes != null){
                try{
                    bytes.close();
                }catch (Exception e){
                    LogUtils.logException(e);
                }
            }
        }

        if(bitmap != null && autoRelease){
            if(bitmap.isRecycled() == false){
                try{
                    bitmap.recycle();
                }catch (Exception e){
                    LogUtils.logException(e);
                }
            }
        }
        return result;
    }

    /**
     * Creates a uniquely named empty file in a temp folder under external storage and returns it,
     * or returns null when creation fails. File.createTempFile rejects prefixes shorter than three
     * characters, so a null prefix, turned into an empty one, ends in null. Both callers pass
     * longer prefixes. If the folder cannot be made, createTempFile fails and null is returned.
     */
    private static File getTempSaveLocation(String prefix, String suffix){
        prefix = (prefix == null ? "" : prefix);
        suffix = (suffix == null ? "" : suffix);

        File folder = new File(Environment.getExternalStorageDirectory(), "temp");
        if(!folder.exists()){
            folder.mkdirs();
        }

        File file = null;
        try{
            file = File.createTempFile(prefix, suffix, folder);
        }catch (Exception e){
            LogUtils.logException(e);
        }
        return file;
    }

    /**
     * Nothing is queued when callback is null. The temp .mp4 file is created on the calling thread
     * and passed to VideoCompressionTask as is, including null when it could not be created.
     */
    public static void compressVideo(final Context context,
                                     final File videoFile,
                                     final long maxDurationInSecond,
                                     final HandleSelectMediaFileCallback callback){
        if(callback != null){
            if(sVideoCompressionExecutor == null){
                sVideoCompressionExecutor = Executors.newSingleThreadExecutor();
            }

            File saveLocation = getTempSaveLocation("VIDEO", ".mp4");
            sVideoCompressionExecutor.submit(new VideoCompressionTask(context, videoFile, maxDurationInSecond, saveLocation, callback));
        }
    }

    /**
     * Decodes the full image behind a URI and reduces it to a bitmap held in memory, then hands it
     * to the callback through deliverResult.
     */
    private static class HandleSelectEphemeralTask extends BaseAsyncTask<Void, String, Void> {
        private static final int MAX_EPHEMERAL_SIZE = 768;
        /**
         * Integer math gives 768 * 9 / 16 = 432: the short side of a 16:9 frame whose long side is
         * 768.
         */
        private static final int MIN_EPHEMERAL_ZIE = MAX_EPHEMERAL_SIZE * 9 / 16; // 16:9

        private Context mContext;
        private Uri mUri;
        private HandleSelectEphemeralCallback mCallback;

        /**
         * Stays null when decoding fails, so the callback then receives null.
         */
        private Bitmap mBitmap;

        public HandleSelectEphemeralTask(Context context, Uri uri, HandleSelectEphemeralCallback callback) {
            mContext = context;
            mUri = uri;
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {

            Bitmap original = null;
            try {
                original = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), mUri);
            } catch (IOException e) {
                Log.e(DEBUG_TAG, "Failed to get bitmap from uri = " + mUri);
                return null;
            }
            if (original == null) {
                Log.e(DEBUG_TAG, "Failed to get bitmap from uri = " + mUri);
                return null;
            }

            int originalWidth = original.getWidth();
            int originalHeight = original.getHeight();
            if (originalWidth <= 0 && originalHeight <= 0) {
                Log.e(DEBUG_TAG, "Image width and height should greater than 0");
                return null;
            }

            // An image with either side over 768 is forced into a fixed frame whatever its own
            // ratio. For example, 1920x1080 and 1000x900 both become 768x432, portrait images
            // become 432x768 and squares 768x768. Smaller images keep their size.
            boolean needScaled = originalWidth > MAX_EPHEMERAL_SIZE || originalHeight > MAX_EPHEMERAL_SIZE;

            int scaledWidth = originalWidth;
            int scaledHeight = originalHeight;

            if (needScaled) {
                if (originalWidth > originalHeight) {
                    scaledWidth = MAX_EPHEMERAL_SIZE;
                    scaledHeight = MIN_EPHEMERAL_ZIE;
                } else if (originalWidth < originalHeight) {
                    scaledWidth = MIN_EPHEMERAL_ZIE;
                    scaledHeight = MAX_EPHEMERAL_SIZE;
                } else {
                    scaledWidth = scaledHeight = MAX_EPHEMERAL_SIZE;
                }
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;

            // extractThumbnail scales the image to cover the target size and center-crops the
            // rest. A 1000x900 image is scaled to 768x691, and its height is then cropped to 432.
            mBitmap = ThumbnailUtils.extractThumbnail(original, scaledWidth, scaledHeight);

            return null;
        }

        @Override
        protected void deliverResult(Void aVoid) {
            if (mCallback != null) {
                mCallback.onFinished(mBitmap);
            }
        }
    }

    /**
     * Resolves a picked video to its file and reads its duration, without copying or changing the
     * file.
     */
    private static class HandleSelectVideoFileTask extends BaseAsyncTask<Void, String, Boolean>{

        private Context mContext;
        private Intent mData;
        private HandleSelectMediaFileCallback mCallback;
        private File mediaFile = null;
        /**
         * In seconds. Stays -1 when no path is found or the metadata has no duration.
         */
        private long duration = -1;

        public HandleSelectVideoFileTask(Context context, Intent data, HandleSelectMediaFileCallback callback){
            mContext = context;
            mData = data;
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mCallback != null){
                mCallback.onBegin();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            Uri uri = mData.getData();
            publishProgress("Read Uri from Intent.");
            if(uri != null){
                publishProgress("Read file path from Uri.");
                String path = getMediaPath(mContext, uri);
                if(path != null){
                    publishProgress("File path found, " + path);
                    mediaFile = new File(path);
                    // Success depends only on the file existing. mediaFile is still kept, and the
                    // duration still read, when the file does not exist.
                    result = mediaFile.exists();
                    //读取视频时长（秒）
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    try {
                        media.setDataSource(path);
                        String durationAsString = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if(durationAsString != null){
                            // The metadata value is in milliseconds, and integer division
                            // truncates, so 65432 becomes 65.
                            duration = Long.parseLong(durationAsString) / 1000;
                        }
                    } catch (RuntimeException e) {
                        LogUtils.logException(e);
                    } finally {
                        // Release runs whether or not reading succeeded, and a failure while
                        // releasing is only logged.
                        try {
                            media.release();
                        } catch (Exception e) {
                            LogUtils.logException(e);
                        }
                    }
                }else{
                    publishProgress("File path not found.");
                }
            }else{
                publishProgress("Uri not found.");
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first string of each publishProgress call is forwarded. Every call in this
            // task passes exactly one.
            if(mCallback != null && values.length > 0){
                mCallback.onProgressUpdate(values[0]);
            }
        }

        @Override
        protected void deliverResult(Boolean aBoolean) {
            if(mCallback != null){
                // The file is passed even when the result is false, as long as a path was found.
                mCallback.onEnd(aBoolean.booleanValue(), mediaFile, duration);
            }
        }
    }

    /**
     * Copies a picked image into a new, downsampled JPEG temp file rather than returning the
     * original path.
     */
    private static class HandleSelectImageFileTask extends BaseAsyncTask<Void, String, Boolean>{
        private Context mContext;
        private Intent mData;
        private int mSizeLimit;
        private HandleSelectMediaFileCallback mCallback;

        /**
         * Set only after saveBitmap succeeds, so onEnd receives null on any failure.
         */
        private File mediaFile;

        public HandleSelectImageFileTask(Context context, Intent data, int sizeLimit, HandleSelectMediaFileCallback callback){
            mContext = context;
            mData = data;
            mSizeLimit = sizeLimit;
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mCallback != null){
                mCallback.onBegin();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            Uri uri = mData.getData();
            publishProgress("Read Uri from Intent.");
            if(uri != null){
                publishProgress("Read file path from Uri.");
                String path = getMediaPath(mContext, uri);
                if(path != null){
                    publishProgress("File path found, " + path);
                    publishProgress("Read bitmap from file path");
                    Bitmap bm = getBitmap(path, mSizeLimit);
                    if(bm != null){
                        publishProgress("Save bitmap...");
                        File saveTo = getTempSaveLocation("IMG_", ".jpg");
                        if(saveTo != null){
                            // Aims for at most 60000 bytes. autoRelease recycles bm inside
                            // saveBitmap, so bm is not touched after this call.
                            result = saveBitmap(bm, saveTo, 60000, true);
                            if(result){
                                mediaFile = saveTo;
                                publishProgress("Save bitmap success.");
                            }else{
                                publishProgress("Save bitmap failure.");
                            }
                        }else{
                            publishProgress("Cannot create new file");
                        }
                    }else{
                        publishProgress("Read bitmap failure.");
                    }
                }else{
                    publishProgress("File path not found.");
                }
            }else{
                publishProgress("Uri not found.");
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if(mCallback != null && values.length > 0){
                mCallback.onProgressUpdate(values[0]);
            }
        }

        @Override
        protected void deliverResult(Boolean aBoolean) {
            if(mCallback != null){
                // Images carry no duration, so -1 is always passed.
                mCallback.onEnd(aBoolean.booleanValue(), mediaFile, -1);
            }
        }
    }
}
