package cn.com.jallatec.xiaoka.communicate.my.sweep.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.jallatec.xiaoka.communicate.my.SweepActivity;
import cn.com.jallatec.xiaoka.communicate.my.sweep.camera.CameraManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.Hashtable;

/**
 * Decodes preview frames on the decode thread and reports each result to the activity's handler.
 */
final class DecodeHandler extends Handler {

    static final String BARCODE_BITMAP = "barcode_bitmap";

    private final SweepActivity activity;
    private final MultiFormatReader multiFormatReader;

    DecodeHandler(SweepActivity activity, Hashtable<DecodeHintType, Object> hints) {
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case CaptureActivityHandler.DECODE:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case CaptureActivityHandler.QUIT:
                Looper.myLooper().quit();
                break;
        }
    }

    /**
     * A found code goes back as DECODE_SUCCEEDED with the result and, in its data, a grey
     * thumbnail of the frame; otherwise DECODE_FAILED asks for the next frame.
     */
    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            multiFormatReader.reset();
        }

        Handler activityHandler = activity.getHandler();
        if (activityHandler == null) {
            return;
        }
        if (rawResult != null) {
            Message message = Message.obtain(activityHandler, CaptureActivityHandler.DECODE_SUCCEEDED, rawResult);
            Bundle bundle = new Bundle();
            int[] pixels = source.renderThumbnail();
            Bitmap thumbnail = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(),
                    Bitmap.Config.ARGB_8888);
            bundle.putParcelable(BARCODE_BITMAP, thumbnail);
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(activityHandler, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
        }
    }
}
