package cn.com.jallatec.xiaoka.util;

import android.graphics.Bitmap;

/**
 * Shrinks pictures before they are sent.
 */
public class BitmapUtil {
	private static final int MAX_SIDE = 1280;

	/**
	 * Scales the bitmap down so that its longer side is at most 1280 pixels; a smaller one comes
	 * back as it is.
	 */
	public static Bitmap compressBitmap(Bitmap bitmap) {
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= MAX_SIDE) {
			return bitmap;
		}
		float scale = (float) MAX_SIDE / longer;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
