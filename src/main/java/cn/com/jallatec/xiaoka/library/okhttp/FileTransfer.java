/*
 * Uploads a file as a multipart form and downloads a URL into a file, both asynchronously through
 * the shared HttpClientHolder client. Each call stores its listener in a field, wraps the body
 * with a progress counter and enqueues the call. Results from OkHttp's worker threads, and
 * progress from the main-thread progress callbacks, are packed into Object arrays and posted to
 * one Handler, which switches on the message code and calls the stored listener. getInstance
 * returns a new instance each time, so separate transfers need not share listeners.
 */
package cn.com.jallatec.xiaoka.library.okhttp;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 *
 * [文件上传和下载]
 *
 */
public class FileTransfer {

    /**
     * Set by uploadFile and downloadFile and read by the handler when a message arrives; a later
     * call on the same instance replaces the listener, and messages still queued from an earlier
     * transfer go to the new one.
     */
    private UploadListener uploadListener;
    private DownloadListener downloadListener;
    /**
     * Message codes that route results through the single handler: downloads use 4097 to 0x1003
     * (0x1001 to 0x1003) and uploads 0x2001 to 0x2003, so the two kinds never collide.
     */
    private final int MSG_DOWNLOAD_SUCCESS = 4097;
    private final int MSG_DOWNLOAD_FAILURE = 4098;
    private final int MSG_DOWNLOAD_PROGRESS = 0X1003;
    private final int MSG_UPLOAD_SUCCESS = 0X2001;
    private final int MSG_UPLOAD_FAILURE = 0X2002;
    private final int MSG_UPLOAD_PROGRESS = 0X2003;

    /**
     * Private, so instances come only from getInstance.
     */
    private FileTransfer(){

    }

    /**
     *
     * [初始化]
     * @return 新的 FileTransfer 实例
     */
    public static FileTransfer getInstance(){
        return new FileTransfer();
    }
    /**
     * 文件上传调用方法，异步回调
     */
    public void uploadFile(final String url, final Map<String, String> params, final String key, final String fileName, MediaType type, final File files, final UploadListener uploadListener) {

        LogUtils.debug("[FileDownUp.uploadFile)] url=" + url + "\nparms=" + params);
        this.uploadListener = uploadListener;
        MultipartBuilder builder = new MultipartBuilder();
        builder.type(MultipartBuilder.FORM);
        // Each entry of params becomes a text form field ahead of the file part; params must not
        // be null.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // With no media type, the file part is sent as image/png.
        if (type == null) {
            builder.addFormDataPart(key, fileName, RequestBody.create(MediaType.parse("image/png"), files));
        } else {
            builder.addFormDataPart(key, fileName, RequestBody.create(type, files));
        }
        RequestBody requestBody = builder.build();

        UploadProgressCallback progressCallback = new UploadProgressCallback() {
            @Override
            public void onUploadProgressChanged(long currentBytes, long contentLength, boolean done) {
                // Percent written, by integer division: 51200 of 204800 bytes gives 25.
                long currentProgress = 100 * currentBytes / contentLength;
                // Logs only once the upload reaches 100 percent with a known length; every update
                // is still posted below.
                if (contentLength != -1 && currentProgress == 100) {
                    LogUtils.debug("[文件上传]文件总大小:" + (contentLength / 1000) + "k,已经上传:" + (currentBytes / 1000) + "k");
                    LogUtils.debug("[文件上传]" + url + "上传进度:" + (100 * currentBytes / contentLength) + "%");
                }
                // This callback already runs on the main thread, so this post adds a second hop
                // through the instance handler to reach uploadListener.
                Message message = Message.obtain();
                message.obj = new Object[]{currentProgress, currentBytes, contentLength};
                message.what = MSG_UPLOAD_PROGRESS;
                handler.sendMessage(message);
            }
        };
        // Tagged with this instance; the form body is wrapped in UploadProgressBody so the bytes
        // written drive the callback above.
        Request request = new Request.Builder()
                .url(url)
                .post(new UploadProgressBody(requestBody, progressCallback))
                .tag(this)
                .build();
        // enqueue returns at once; onFailure and onResponse run on OkHttp's worker thread, so they
        // only post messages.
        HttpClientHolder.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.logError("[文件上传]" + url + "上传异常:", e);
                Message message = Message.obtain();
                message.obj = new Object[]{e};
                message.what = MSG_UPLOAD_FAILURE;
                handler.sendMessage(message);

            }

            // A successful response is posted as MSG_UPLOAD_SUCCESS with the string taken from
            // it; an error status is posted as MSG_UPLOAD_FAILURE.
            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read in full before the status is checked, which also consumes it on
                // the error path.
                String respones = response.body().string();
                Message message = Message.obtain();
                if (!response.isSuccessful()) {
                    message.obj = new Object[]{new IOException("Unexpected code " + response.code())};
                    message.what = MSG_UPLOAD_FAILURE;
                    handler.sendMessage(message);
                    return;
                }
                message.obj = new Object[]{respones};
                message.what = MSG_UPLOAD_SUCCESS;
                handler.sendMessage(message);

            }
        });
    }


    /**
     * [下载文件]异步请求
     */
    public void downloadFile(final String url, final File filePath, final String fileName, final DownloadListener downloadListener) {
        // Saves to <external storage>/jallatec/file/<fileName>, or under filePath when no storage is
        // mounted. An existing file with that name is overwritten.
        this.downloadListener = downloadListener;
        final String fileDirPath;
        String PATH_EXTERNAL = getExternalStoragePath();
        File file = new File(PATH_EXTERNAL,"/jallatec/file/");
        if ("".equals(PATH_EXTERNAL)) {
            // filePath is read only on this branch, so it may be null when external storage is
            // mounted.
            file = new File(filePath.getAbsolutePath(), "/jallatec/file/");
        }
        // Directories are made before the request; if mkdirs fails, creating the file later throws
        // and the listener gets a download failure.
        if (!file.exists()) {
            file.mkdirs();
        }
        fileDirPath = file.getAbsolutePath();

        DownloadProgressCallback progressCallback = new DownloadProgressCallback() {
            @Override
            public void onDownloadProgressChanged(long currentBytes, long contentLength, boolean done) {
                LogUtils.info("[文件下载]文件总大小:" + (contentLength / 1000) + "k,已经下载:" + (currentBytes / 1000) + "k");
                // Percent read, kept at 0 when the length is unknown (-1) or zero: 2048 of 8192
                // bytes gives 25.
                long currentProgress = contentLength > 0 ? currentBytes * 100 / contentLength : 0;
                if (contentLength > 0) {
                    LogUtils.info("[文件下载]" + url + "下载进度:" + (100 * currentBytes / contentLength) + "%");
                }
                // As with uploads, this is posted again through the instance handler to reach
                // downloadListener.
                Message message = Message.obtain();
                message.obj = new Object[]{currentProgress, currentBytes, contentLength};
                message.what = MSG_DOWNLOAD_PROGRESS;
                handler.sendMessage(message);

            }
        };
        Request request = new Request.Builder().url(url).build();
        // Runs on a clone of the shared client that carries the progress interceptor, so the
        // shared client stays without it.
        DownloadProgressClient.withDownloadProgress(HttpClientHolder.client, progressCallback).newCall(request).enqueue(
                new Callback() {
                    // Set to the target file once a response arrives, and cleared on any
                    // exception.
                    private File files;
                    @Override
                    public void onFailure(Request request, IOException e) {
                        LogUtils.logError("[文件下载]" + url + "下载异常:", e);
                        Message message = Message.obtain();
                        message.obj = new Object[]{e};
                        message.what = MSG_DOWNLOAD_FAILURE;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        InputStream inputStream = null;
                        FileOutputStream fos = null;
                        try {
                            inputStream = response.body().byteStream();
                            // A failed status is thrown into the catch below, which posts
                            // MSG_DOWNLOAD_FAILURE; the stream opened above is still closed in
                            // finally.
                            if (!response.isSuccessful()) {
                                throw new IOException("Unexpected code " + response.code());
                            }
                            files = new File(fileDirPath + "/" + fileName);
                            if(!files.exists()){
                                files.createNewFile();
                            }
                            fos = new FileOutputStream(files);
                            // Copies in 4096-byte chunks until read returns -1; the progress body
                            // counts each chunk as it is read.
                            byte[] buf = new byte[4096];
                            int ch = -1;
                            while ((ch = inputStream.read(buf)) != -1) {
                                fos.write(buf, 0, ch);
                            }
                            Message message = Message.obtain();
                            message.obj = new Object[]{files};
                            message.what = MSG_DOWNLOAD_SUCCESS;
                            handler.sendMessage(message);


                            fos.flush();
                        } catch (Exception e) {
                            // Any failure here, whether from status, file creation or copying,
                            // goes to the listener as the exception itself.
                            files=null;
                            LogUtils.logException(e);
                            Message message = Message.obtain();
                            message.obj = new Object[]{e};
                            message.what = MSG_DOWNLOAD_FAILURE;
                            handler.sendMessage(message);


                        } finally {
                            // Both streams are closed whether the copy succeeded or not; an
                            // IOException from close leaves onResponse, which declares it.
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }

                        }

                    }
                });


    }


    /**
     * Created with no explicit Looper, so it binds to the looper of the thread that constructs
     * FileTransfer; getInstance must run on a thread with a Looper, and every listener call runs
     * on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Object[] obj;
            switch (msg.what) {
                case MSG_DOWNLOAD_PROGRESS:
                    // Without a listener, the message is dropped.
                    if (downloadListener != null) {
                        obj = (Object[]) msg.obj;
                        // Slots follow the posting order of percent, bytes and length, each a
                        // boxed Long unboxed by the cast.
                        long currentProgress = (long) obj[0];
                        long currentBytes = (long) obj[1];
                        long contentLength = (long) obj[2];
                        downloadListener.onProgress(currentProgress, currentBytes, contentLength);
                    }
                    break;
                case MSG_DOWNLOAD_SUCCESS:
                    if (downloadListener != null) {
                        obj = (Object[]) msg.obj;
                        File files = (File) obj[0];
                        downloadListener.onSuccess(files);
                    }
                    break;
                case MSG_DOWNLOAD_FAILURE:
                    if (downloadListener != null) {
                        obj = (Object[]) msg.obj;
                        Exception exception = (Exception) obj[0];
                        downloadListener.onFailure(exception);

                    }
                    break;
                case MSG_UPLOAD_SUCCESS:
                    if (uploadListener != null) {
                        obj = (Object[]) msg.obj;
                        String respones = (String) obj[0];
                        uploadListener.onSuccess(respones);
                    }
                    break;

                case MSG_UPLOAD_FAILURE:
                    if (uploadListener != null) {
                        obj = (Object[]) msg.obj;
                        Exception exception = (Exception) obj[0];
                        uploadListener.onFailure(exception);
                    }
                    break;

                case MSG_UPLOAD_PROGRESS:
                    if (uploadListener != null) {

                        obj = (Object[]) msg.obj;
                        long currentProgress = (long) obj[0];
                        long currentBytes = (long) obj[1];
                        long contentLength = (long) obj[2];
                        uploadListener.onProgress(currentProgress, currentBytes, contentLength);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 获得SD卡的路径，SD卡不可用时返回空字符串
     */
    public String getExternalStoragePath() {

        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        }

        // Returns an empty string rather than null, which downloadFile compares against to pick
        // the fallback directory.
        return sdDir == null ? "" : sdDir.toString();
    }


    /**
     * Download results, all delivered on the handler's thread; onProgress gives the percent first,
     * then bytes read and the total length (-1 when unknown).
     */
    public interface DownloadListener {
        void onProgress(long currentProgress, long currentBytes, long contentLength);

        void onSuccess(File files);

        void onFailure(Exception exception);
    }

    /**
     * Upload results on the handler's thread; onSuccess gets the response body text.
     */
    public interface UploadListener {
        void onProgress(long currentProgress, long currentBytes, long contentLength);

        void onFailure(Exception exception);

        void onSuccess(String response);

    }
}
