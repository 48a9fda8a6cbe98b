/*
 * Compresses an Android Bitmap into bytes, optionally lowering quality until the output fits a
 * size limit, and Base64-encodes the result as text; encodeBitmapToString calls compressBitmap and
 * then encodes its bytes.
 */
package com.elvavo.filetransfer;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import com.elvavo.ElvavoLog;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public static byte[] compressBitmap(Bitmap object, int maxSizeKb, CompressFormat format) {
    	
		ByteArrayOutputStream stream = null;
		Bitmap bitmap = object;
        byte[] byte_arr = null;
        if(bitmap==null
        		|| format==null){
        	ElvavoLog.warn("bitmap is null");
        	return null;
        }
		
		try {
			int quality = 90;
			// With a limit, quality starts at 90 and drops by 10 per pass for at most five passes
			// (90, 80, 70, 60, 50). If the output still exceeds maxSizeKb*1024 bytes, the last
			// attempt is returned anyway. A limit of 0 means a single pass at quality 90.
			if (maxSizeKb != 0) {
				int maxSize = maxSizeKb*1024;
				int rotatedCount = 0;
				do {
					stream = new ByteArrayOutputStream();
					if (bitmap != null && format != null)
						bitmap.compress(format, quality, stream);
					quality -= 10;
					rotatedCount++;
				} while (stream.size() > maxSize && rotatedCount < 5);
			} else {
				stream = new ByteArrayOutputStream();
				if (bitmap != null && format != null)
					bitmap.compress(format, 90, stream);
			}
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("bitmapToBytes", "", e);
			return null;
		}

        // Only the last pass's output is returned, because each pass starts a new
        // ByteArrayOutputStream.
        byte_arr = stream.toByteArray();
        

        return byte_arr;
    }
    
    public static String encodeBitmapToString(Bitmap object, CompressFormat format, int maxSizeKb){
    	
    	String result = null;
    	byte[] byte_arr = null;
    	
    	try {
    		byte_arr = compressBitmap(object, maxSizeKb, format); 
    	
    		// Base64-encodes the compressed bytes. Any exception is logged and the method returns
    		// null.
    		result = org.jivesoftware.smack.util.Base64.encodeBytes(byte_arr);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("encodeBitmapToBytes", "", e);
		}
    	
    	return result;
    	
    }
}
