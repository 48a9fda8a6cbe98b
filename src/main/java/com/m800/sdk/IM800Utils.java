/*
 * Holds a nested helper that signs a capabilities-plus-expiration string with HMAC-SHA256 under a
 * developer key and returns the digest as lowercase hex.
 */
package com.m800.sdk;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public interface IM800Utils {
    static class Security {
        public static String createSignature(String capabilities, String expiration, String developerKey) throws InvalidKeyException, NoSuchAlgorithmException {
            // The two strings are joined with no separator, so capabilities must come first and
            // expiration second for the same signature.
            String message = capabilities+expiration;
            Mac sha256 = Mac.getInstance("HmacSHA256");

            byte[] hashBytes = null;
            try {
                hashBytes = developerKey.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The HMAC key is the UTF-8 bytes of the developer key string.
            SecretKeySpec secretKey = new SecretKeySpec(hashBytes, "HmacSHA256");
            sha256.init(secretKey);
            byte[] messageBytes = null;
            try {
                messageBytes = message.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] tempByteArray = sha256.doFinal(messageBytes);

            String signature = "";
            for (byte b : tempByteArray){
                // Each byte becomes two zero-padded lowercase hex digits. Adding 0x100 forces
                // three digits and substring(1) drops the leading 1, so 0x0A becomes 266, then
                // "10a", then "0a". The 32-byte digest gives 64 characters.
                signature += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
            }

            return signature;
        }
    }
}
