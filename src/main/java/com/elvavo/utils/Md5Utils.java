/*
 * Computes MD5 digests as 32-character lowercase hex strings from a string, a byte array or a
 * stream. Each form wraps its input and passes it on until md5OfStream does the hashing. Null
 * input gives null, and failures are logged and also give null instead of being thrown.
 */
package com.elvavo.utils;

import com.elvavo.ElvavoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
	private final static String logTag = "MD5";
	

    /**
     * Returns a new digest on each call, or null if the MD5 algorithm is unavailable.
     */
    public static MessageDigest createMd5Digest()
    {
    	MessageDigest md5Digest;
        try {
        	//MD Algorithm
			md5Digest = MessageDigest.getInstance( "MD5");
		} catch (NoSuchAlgorithmException e) {
			ElvavoLog.errorWithThrowable(logTag,"Exception while getting digest", e);
			md5Digest = null;
		}
		return md5Digest;
    }
    
    /**
     * Calculates the MD5 of an string and returns it as a hex string
     */
    public static String md5OfString(String message)
    {
    	String result = null;
    	byte[] messageData = null;
    	if (message != null) {
    		try {
    			// If UTF-8 is reported unsupported, the platform default charset is used instead,
    			// which can change the hash of non-ASCII text.
    			messageData = message.getBytes("UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			ElvavoLog.errorWithThrowable("Device is not supported UTF-8 ?!", e);
    			messageData = message.getBytes();
    		} catch (Exception e) {
    			ElvavoLog.errorWithThrowable(logTag,"Exception while getting Byte Data", e);
    			messageData = null;
    		}
    		
    		if (messageData!=null) {
    			result = md5OfBytes(messageData);
    		}
    	}
    	
    	return result;
    }
    
    public static String md5OfBytes(byte[] messageData)
    {
    	ByteArrayInputStream messageStream = null;
    	String result = null;
    	if (messageData != null) {
    		try {
    			messageStream = new ByteArrayInputStream(messageData);
    		} catch (Exception e) {
    			ElvavoLog.errorWithThrowable(logTag, "Exception while getting ByteArrayInputStream", e);
    			messageStream = null;
    		}
    		
    		if (messageStream!=null) {
    			// The stream is closed after hashing because it was created here.
    			result = md5OfStream(messageStream, true);
    		}
    	}
    	
    	return result;
    }

    public static String md5OfStream(InputStream messageStream, boolean closeStream)
    {
    	String messageDigestStr = null;
    			
    	if (messageStream!=null) {
    		MessageDigest md5Digest  = createMd5Digest();
	        
	        if (md5Digest!=null) {
		        byte[] md5ByteData = new byte[4096];
		        int readLen = 0;
		        
		        try {
					// Reads in 4096-byte chunks until read returns 0 or less.
					while ((readLen = messageStream.read(md5ByteData)) > 0)
					{
						md5Digest.update(md5ByteData, 0, readLen);
					}
					
		            byte[] messageDigest = md5Digest.digest();
		            BigInteger number = new BigInteger(1, messageDigest);
		            // The digest is read as a positive number, so leading zero bytes drop out of
		            // the hex; a digest starting with byte 0x0f gives 31 characters, and the
		            // padding below restores the leading '0'.
		            messageDigestStr = number.toString(16);
		            
		            messageDigestStr = String.format("%32s", messageDigestStr).replace(' ', '0');
				} catch (Exception e) {
					ElvavoLog.errorWithThrowable(logTag, "Unable to process stream for MD5", e);
				}
	        }
	            // Closing follows closeStream even when no digest could be created, so callers
	            // that pass false keep ownership of their stream.
	            if (closeStream) {
		        	try {
		        		messageStream.close();
		        	} catch (IOException e) {
		        		ElvavoLog.errorWithThrowable(logTag, "Exception on closing input stream", e);
		        	}
		        }
    	}
        return messageDigestStr;
    }
}
