package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.base.ResultCallback;

/**
 * Makes the blurred copy of the user's avatar that the profile screens show behind the header.
 * The copy is a file in the app's files folder; the avatar's address is kept so that a start
 * without one (after a reconnect) makes it again from the last avatar.
 */
public class HeadImageFastBlur {
	private static final String SP_FILE = "head_blur";
	private static final String KEY_URL = "url";
	private static final String FILE_NAME = "head_blur.png";
	private static final int SCALE = 8;
	private static final int RADIUS = 4;

	public static String getFastBlurFilePath() {
		File file = blurFile();
		return file != null && file.exists() ? file.getAbsolutePath() : null;
	}

	public static void clearFastBlurImgFile() {
		File file = blurFile();
		if (file != null && file.exists()) {
			file.delete();
		}
		Context context = AppConfig.getInstance().getContext();
		if (context != null) {
			SpHelper.clearPrefs(context, SP_FILE);
		}
	}

	/**
	 * Downloads the image at url, blurs it and saves it; the callback gets the file's path, or null
	 * when it failed. A null url uses the last avatar.
	 */
	public static void startProduce(final String url, final ResultCallback<String> callback) {
		final Context context = AppConfig.getInstance().getContext();
		if (context == null) {
			if (callback != null) {
				callback.onResult(null);
			}
			return;
		}
		final String source = url != null ? url : SpHelper.getString2(context, SP_FILE, KEY_URL);
		if (StringUtil.isEmpty(source)) {
			if (callback != null) {
				callback.onResult(null);
			}
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = null;
				try {
					InputStream in = new URL(source).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null) {
						Bitmap small = Bitmap.createScaledBitmap(bitmap,
								Math.max(1, bitmap.getWidth() / SCALE), Math.max(1, bitmap.getHeight() / SCALE), true);
						Bitmap blurred = blur(small);
						File file = blurFile();
						FileOutputStream out = new FileOutputStream(file);
						blurred.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						SpHelper.putString(context, SP_FILE, KEY_URL, source);
						path = file.getAbsolutePath();
					}
				} catch (Exception e) {
					LogUtils.error("HeadImageFastBlur " + source + ": " + e);
				}
				if (callback != null) {
					callback.onResult(path);
				}
			}
		}).start();
	}

	private static File blurFile() {
		Context context = AppConfig.getInstance().getContext();
		return context != null ? new File(context.getFilesDir(), FILE_NAME) : null;
	}

	/**
	 * A box blur, across the rows and then down the columns.
	 */
	private static Bitmap blur(Bitmap source) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] temp = new int[w * h];
		boxPass(pixels, temp, w, h, 1, w);
		boxPass(temp, pixels, h, w, w, 1);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Averages each pixel with its RADIUS neighbours along one direction: len pixels a line, step
	 * between neighbours, lineStep between lines.
	 */
	private static void boxPass(int[] in, int[] out, int len, int lines, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
					int p = in[base + k * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
