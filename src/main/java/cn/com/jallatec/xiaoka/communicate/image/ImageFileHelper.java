package cn.com.jallatec.xiaoka.communicate.image;

import android.graphics.Bitmap;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Files for picked, photographed and cropped pictures (the avatar change).
 */
public class ImageFileHelper {

    /**
     * A new file path under the app's external pictures folder (its cache folder when there is
     * none), for a camera shot or a crop.
     */
    public static String getTempPath() {
        File dir = BaseApplication.getAppContext().getExternalFilesDir("images");
        if (dir == null) {
            dir = new File(BaseApplication.getAppContext().getCacheDir(), "images");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtils.error("[ImageFileHelper] cannot create " + dir);
        }
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /**
     * Writes bitmap to file as JPEG and returns the file; a null bitmap or a write failure leaves
     * the file as it was.
     */
    public static File saveCroppedBitmap(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return file;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            LogUtils.logError("[ImageFileHelper.saveCroppedBitmap]", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
            }
        }
        return file;
    }
}
