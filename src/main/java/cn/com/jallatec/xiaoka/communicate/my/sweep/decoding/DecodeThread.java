/*
 * Runs a dedicated looper thread that owns the decode handler, which is built with hints listing
 * the barcode formats, an optional character set and a result point callback. Callers start the
 * thread and then call getHandler. That call waits on a one-count latch until run has created the
 * handler, so the handler is never returned before it exists.
 */
package cn.com.jallatec.xiaoka.communicate.my.sweep.decoding;

import android.os.Handler;
import android.os.Looper;

import cn.com.jallatec.xiaoka.communicate.my.SweepActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

    private final SweepActivity activity;
    private final Hashtable<DecodeHintType, Object> hints;
    private Handler handler;
    private final CountDownLatch latch;

    DecodeThread(SweepActivity activity, Vector<BarcodeFormat> decodeFormats,
                 String characterSet, ResultPointCallback resultPointCallback) {

        this.activity = activity;
        latch = new CountDownLatch(1);

        hints = new Hashtable<DecodeHintType, Object>(3);

        // A null or empty format list falls back to the primary, secondary and extra format groups
        // combined, so the decoder always has formats to try.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(DecodeFormatManager.PRIMARY_FORMATS);
            decodeFormats.addAll(DecodeFormatManager.SECONDARY_FORMATS);
            decodeFormats.addAll(DecodeFormatManager.EXTRA_FORMATS);
        }

        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }

        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                resultPointCallback);

    }

    // Blocks until the decode handler has been created on this thread.
    Handler getHandler() {
        try {
            latch.await();
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    @Override
    public void run() {
        // The looper is prepared first so the new handler binds to this thread. The latch is
        // counted down before loop because loop does not return while the thread keeps running.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        latch.countDown();
        Looper.loop();
    }

}
