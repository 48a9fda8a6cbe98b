/*
 * Computes an HMAC-SHA256 of the scope string keyed by the device secret, both taken as UTF-8
 * bytes, and returns the 32-byte result as 64 lowercase hex characters.
 */
package com.elvavo.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.elvavo.ElvavoLog;

public class HmacSigner {

	public static String sign(String scope, String deviceSecret) throws InvalidKeyException, NoSuchAlgorithmException {

		byte[] keyBytes = null;
		byte[] bytes = null;
		
		Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
		try {
			keyBytes = deviceSecret.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			ElvavoLog.error("ElvavoConnect", e.getMessage());
		}
		SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "HmacSHA256");

		hmacSHA256.init(secretKey);
		try {
			bytes = scope.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			ElvavoLog.error("ElvavoConnect", e.getMessage());
		}
		byte[] data = hmacSHA256.doFinal(bytes);

		String signature = "";

		for (byte b : data) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
			// byte keeps two digits: 0x0A becomes "10a", then "0a".
			signature += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
		}

		ElvavoLog.debug("scope:" + scope);
		ElvavoLog.debug("signature:" + signature);

		return signature;
	}
}
