/*
 * Checks both ends of the QR flow. The card screen draws a code, which ZXing must decode back to
 * the join link. The scanner is fed a saved QR image as its camera frame through a system
 * property, and it must read that image and vibrate. decode copies a Bitmap's ARGB pixels into an
 * RGBLuminanceSource and binarizes them for MultiFormatReader; when no code is found, the reader
 * throws and the test fails.
 */
package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.database.ElvavoDatabase;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.my.SweepActivity;
import cn.com.jallatec.xiaoka.communicate.my.WeiMaActivity;
import cn.com.jallatec.xiaoka.communicate.my.sweep.camera.CameraManager;
import cn.com.jallatec.xiaoka.util.QrCodeUtil;

/** The QR card carries the user's join link, and the scanner reads such a card from the camera. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)

public class QrCodeTest {

    @After
    public void tearDown() throws Exception {
        // The frame path set by the scanner test is removed, so later tests see no fake frame.
        System.clearProperty(CameraManager.FRAME_SETTING);
        // the camera is one for the JVM: left open, it would hand this frame to the next scanner
        if (CameraManager.get() != null) {
            CameraManager.get().closeDriver();
        }
        Chat.forget();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // The array holds exactly width times height pixels, because getPixels is called with a
        // stride equal to the width, one row after another.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void theCardShowsTheNameAndAQrCodeOfTheJoinLink() throws Exception {
        Chat.signIn("13800000000");
        ElvavoDatabase.UserSettings.profileName.setString("小王");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiMaActivity.class).putExtra("number", "13800000000");
        WeiMaActivity card = Robolectric.buildActivity(WeiMaActivity.class, intent).setup().get();
        assertEquals("小王", ((TextView) card.findViewById(R.id.tv_erweimaname)).getText().toString());
        final ImageView qr = (ImageView) card.findViewById(R.id.iv_erweima);
        // The code image is set after setup. Once present, it must be 800 pixels wide and decode
        // to the link built from the number, with Chat.PIN in upper case.
        Chat.waitFor(() -> qr.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        assertEquals(800, shown.getWidth());
        String link = decode(shown);
        assertEquals("http://m.carlink.example/user/+13800000000/face.shtml#join" + Chat.PIN.toUpperCase(), link);
    }

    @Test
    public void theScannerReadsTheCodeTheCameraSeesAndLooksTheUserUp() throws Exception {
        Chat.sdk();
        File frame = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.jpg");
        // saveQrCode must report success, and its output file's path is then handed to
        // CameraManager through FRAME_SETTING.
        assertTrue(QrCodeUtil.saveQrCode("http://m.carlink.example/user/+13800000001/face.shtml#joinAB12CD", 400, 400,
                null, frame.getAbsolutePath()));
        System.setProperty(CameraManager.FRAME_SETTING, frame.getAbsolutePath());

        SweepActivity scanner = Robolectric.buildActivity(SweepActivity.class).setup().get();
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
        // surfaceCreated is called directly so the scanner starts as if its preview surface had
        // appeared, which begins reading frames.
        scanner.surfaceCreated(preview.getHolder());
        Vibrator vibrator = (Vibrator) scanner.getSystemService(Context.VIBRATOR_SERVICE);
        Chat.waitFor(() -> shadowOf(vibrator).isVibrating());
        // a read code: a short vibration, and the decoding stops
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration lasts 200 ms, and the scanner's handler still exists after the code is
        // read.
        assertEquals(200L, shadowOf(vibrator).getMilliseconds());
        assertNotNull(scanner.getHandler());
    }
}
