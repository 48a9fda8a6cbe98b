/*
 * Reads a whole file from the app's assets into a UTF-8 string, and returns null after logging if
 * opening, reading or decoding fails.
 */
package com.elvavo.utils;

import android.content.Context;

import com.elvavo.ElvavoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {
	
	public static String readAssetText(Context context, String name) {
		InputStream is = null;
		try {
			is = context.getAssets().open(name);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			String str = new String(out.toByteArray(), "UTF-8");  // convert to string

			return str;
		}catch(Exception ex) {
			ElvavoLog.errorWithThrowable("Error on opening country list JSON file - " + name, ex);
		}finally {
			// The stream is closed on success and on failure, and a close error is only logged
			// without changing the result.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioex) {
					ElvavoLog.errorWithThrowable("Error on close JSON file - " + name, ioex);
				}
			}
		}
		return null;
	}
}
