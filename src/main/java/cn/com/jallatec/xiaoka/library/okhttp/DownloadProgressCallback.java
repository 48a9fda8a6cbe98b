package cn.com.jallatec.xiaoka.library.okhttp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Moves download progress from whatever thread reads the body onto the main thread. onProgress
 * packs the three values into a ProgressModel and posts it with what code 0x2; the static handler
 * unpacks it and calls the subclass's onDownloadProgressChanged.
 */
public abstract class DownloadProgressCallback implements DownloadProgressListener {
    /**
     * Bound to the main looper, so onDownloadProgressChanged runs there whichever thread reports
     * progress.
     */
    private final Handler handler = new DownloadProgressHandler(Looper.getMainLooper(), this);

    @Override
    public void onProgress(long currentBytes, long contentLength, boolean done) {
        Message message = Message.obtain();
        message.obj = new ProgressModel(currentBytes, contentLength, done);
        message.what = 0x2;
        handler.sendMessage(message);
    }

    public abstract void onDownloadProgressChanged(long currentBytes, long contentLength, boolean done);

    private static class DownloadProgressHandler extends Handler {
        /**
         * Weak, and the handler is static, so queued messages do not keep the callback from being
         * collected.
         */
        private final WeakReference<DownloadProgressCallback> listenerRef;

        public DownloadProgressHandler(Looper mainLooper, DownloadProgressCallback callback) {
            super(mainLooper);
            listenerRef = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x2:
                    DownloadProgressCallback listener = listenerRef.get();
                    // If the callback was already collected, the queued update is dropped.
                    if (listener != null) {
                        ProgressModel model = (ProgressModel) msg.obj;
                        listener.onDownloadProgressChanged(model.getCurrentBytes(), model.getContentLength(), model.isDone());
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
