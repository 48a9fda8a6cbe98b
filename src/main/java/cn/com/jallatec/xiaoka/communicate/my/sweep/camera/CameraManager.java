package cn.com.jallatec.xiaoka.communicate.my.sweep.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * The scanner's camera. The camera is a device this host does not have, so the preview frames
 * come from a setting a run gives: the system property {@value #FRAME_SETTING} names an image file
 * that stands for what the lens sees. openDriver reads it once into a luminance frame, and every
 * requestPreviewFrame hands that frame on, at about five frames a second, as the camera's preview
 * callback would. Without the setting, or with an unreadable file, openDriver fails as with no
 * camera.
 */
public final class CameraManager {

    public static final String FRAME_SETTING = "xiaoka.camera.frame";

    private static final long FRAME_INTERVAL_MS = 200L;
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    public static int minFrameWidth = 240;
    public static int minFrameHeight = 240;
    public static int maxFrameWidth = 480;
    public static int maxFrameHeight = 360;

    private static CameraManager cameraManager;

    private final Context context;
    private boolean open;
    private boolean previewing;
    private Rect framingRect;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * "Opens the camera": loads the frame the setting names.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (open) {
            return;
        }
        String path = System.getProperty(FRAME_SETTING);
        if (path == null || path.length() == 0) {
            throw new IOException("no camera: " + FRAME_SETTING + " is not set");
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("cannot read the camera frame " + path);
        }
        frameWidth = bitmap.getWidth();
        frameHeight = bitmap.getHeight();
        int[] pixels = new int[frameWidth * frameHeight];
        bitmap.getPixels(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        // The Y plane of a YUV frame: one luminance byte per pixel.
        frame = new byte[frameWidth * frameHeight];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            frame[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        open = true;
    }

    public void closeDriver() {
        open = false;
        previewing = false;
        frame = null;
    }

    public void startPreview() {
        if (open) {
            previewing = true;
        }
    }

    public void stopPreview() {
        previewing = false;
    }

    /**
     * Sends the next preview frame to handler as message what (arg1 width, arg2 height, obj the
     * luminance bytes).
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (open && previewing && handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(what, frameWidth, frameHeight, frame), FRAME_INTERVAL_MS);
        }
    }

    /**
     * The fixed frame is always in focus; the handler still gets its periodic focus message.
     */
    public void requestAutoFocus(Handler handler, int what) {
        if (previewing && handler != null) {
            handler.sendEmptyMessageDelayed(what, AUTO_FOCUS_INTERVAL_MS);
        }
    }

    /**
     * The scan frame on screen: centred, between the min and max sizes and at most the screen.
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            Point screen = screenSize();
            int width = clamp(screen.x * 3 / 4, minFrameWidth, maxFrameWidth);
            int height = clamp(screen.y * 3 / 4, minFrameHeight, maxFrameHeight);
            width = Math.min(width, screen.x);
            height = Math.min(height, screen.y);
            int left = (screen.x - width) / 2;
            int top = (screen.y - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }

    /**
     * The luminance source the decoder reads: the whole frame, since the stand-in frame is what
     * the scan frame shows.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    private Point screenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
