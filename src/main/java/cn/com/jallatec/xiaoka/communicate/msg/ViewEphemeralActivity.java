/*
 * Displays an ephemeral image message full screen with a countdown, and closes when the time runs
 * out. onCreate reads the message id and initial time-to-live from the intent, shows the starting
 * time, and binds to AppM800Service. Once the service is connected, the thumbnail is loaded off
 * the main thread and the TTL listener is registered. After the image is displayed, the service is
 * asked to start the countdown. Its updates come back through CountDownListener, which refreshes
 * the text and finishes the activity when the countdown reaches zero. onDestroy releases the
 * message through the service and unbinds.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessageManager;

import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewEphemeralActivity extends Activity {

    private static final String TAG = ViewEphemeralActivity.class.getSimpleName();
    private String messageId;
    private IM800ChatMessageManager chatMessageManager;
    private PhotoViewAttacher photoAttacher;
    private ImageView ephemeralImage;
    private TextView countDownView;
    private TtlListener ttlListener;
    private long initialTtl;
    private EphemeralService service;
    /**
     * This is the only place the service reference is set. Both the image task and the listener
     * registration depend on it being set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected");
            service = ((AppM800Service.LocalBinder) iBinder).getService();
            // The image task starts only after binding, because its final step calls
            // service.startCountDown.
            bitmapTask.execute();
            service.registerTtlListener(messageId, ttlListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            service = null;
        }
    };

    /**
     * Loads the message thumbnail in the background, decodes it into a Bitmap, and displays it on
     * the main thread.
     */
    private AsyncTask<Void, Void, Bitmap> bitmapTask = new AsyncTask<Void, Void, Bitmap>() {

        protected Bitmap doInBackground(Void... voids) {
            return this.loadBitmap(voids);
        }

        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected Bitmap loadBitmap(Void... voids) {
            // The SDK thumbnail read runs inside doInBackground, off the main thread.
            byte[] bitmapData = chatMessageManager.getThumbnail(messageId);
            Bitmap bitmap = null;
            if (bitmapData == null) {
                Log.d(TAG, "Failed to get bitmap array");
            } else {
                bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // If there is no thumbnail, or it cannot be decoded, the activity closes instead of
            // showing an empty screen.
            if (bitmap == null || bitmap.isRecycled()) {
                ViewEphemeralActivity.this.finish();
            } else {
                ephemeralImage.setImageBitmap(bitmap);
                // The zoom attacher is created on the first image; any later image only refreshes
                // it.
                if (photoAttacher == null) {
                    photoAttacher = new PhotoViewAttacher(ephemeralImage);
                } else {
                    photoAttacher.update();
                }

                // The countdown starts only after the image is visible, so the viewing time is
                // measured from when the image is shown.
                service.startCountDown(messageId, initialTtl);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ephemeral_view);
        Intent intent = this.getIntent();
        if (intent != null) {
            messageId = this.getIntent().getStringExtra("messageID");
            initialTtl = this.getIntent().getLongExtra("initialTTL", 0L);
        }

        // finish() does not end onCreate, so the code below still runs and binds the service even
        // when the extras are missing.
        if (TextUtils.isEmpty(messageId) || initialTtl == 0L) {
            finish();
        }

        this.countDownView = (TextView) findViewById(R.id.tv_count_down);
        ephemeralImage = (ImageView) findViewById(R.id.imageView);
        this.updateCountDown(initialTtl);
        chatMessageManager = M800SDK.getInstance().getChatMessageManager();
        ttlListener = new CountDownListener();
        bindService(new Intent(this, AppM800Service.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The message is released only if the service is still connected. Unbinding always happens.
     */
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (service != null) {
            service.releaseMessage(messageId);
        }

        unbindService(this.serviceConnection);
        super.onDestroy();
    }

    /**
     * Minutes are capped at 99 and seconds are taken as is. For example, 125 shows "02:05", while
     * 6030 shows "99:30".
     */
    private void updateCountDown(long initialTtl) {
        long minutes = Math.min(initialTtl / 60, 99);
        long seconds = initialTtl % 60;
        this.countDownView.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
    }

    private class CountDownListener implements TtlListener {

        private CountDownListener() {
        }

        public void onTtlChanged(long initialTtl) {
            Log.d(TAG, "onTTLUpdated ttl = " + initialTtl);
            // A time-to-live of zero or below closes the viewer; any positive value just updates
            // the displayed time.
            if (initialTtl <= 0L) {
                finish();
            } else {
                updateCountDown(initialTtl);
            }

        }
    }

    /**
     * The object returned by the bound service's binder is used through this interface. It starts
     * a message's countdown, registers the TTL listener, and releases the message.
     */
    public interface EphemeralService {

        void startCountDown(String messageId, long ttl);

        void registerTtlListener(String messageId, TtlListener listener);

        void releaseMessage(String messageId);
    }

    /**
     * Receives the remaining time-to-live in the same units updateCountDown formats.
     */
    public interface TtlListener {

        void onTtlChanged(long ttl);
    }
}
