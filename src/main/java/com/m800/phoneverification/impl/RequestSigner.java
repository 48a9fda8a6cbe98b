/*
 * Produces a request signature as the uppercase hex of an HMAC-SHA256 over a newline-joined
 * canonical string built from method, path, query, body, timestamp and nonce.
 */
package com.m800.phoneverification.impl;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

  protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  public String sign(String secretKey,
                     String method,
                     String path,
                     String query,
                     String body,
                     String timestamp,
                     String nounce) {
    String key = secretKey;
    // Null or empty query and body become empty lines, so "GET", "/v1", no query, no body, "100",
    // "n1" gives "GET\n/v1\n\n\n100\nn1".
    String message = method + '\n' + path + '\n'
        + (TextUtils.isEmpty(query) ? "" : query) + '\n'
        + (TextUtils.isEmpty(body) ? "" : body) + '\n'
        + timestamp + '\n' + nounce;

    CommonLog.debug("MTMO M800RequestSigner", message);

    return hmacSha256(key, message);
  }

  private String hmacSha256(String secretKey, String message) {
    try {
      Mac hmacSha256 = Mac.getInstance("HmacSHA256");
      SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256");
      hmacSha256.init(secretKeySpec);
      return toHex(hmacSha256.doFinal(message.getBytes("UTF-8")));
    } catch (InvalidKeyException
        | UnsupportedEncodingException
        | NoSuchAlgorithmException e) {
      // The checked crypto and encoding failures are rethrown unchecked, so callers need no try
      // block.
      throw new RuntimeException("Unable to verify signature", e);
    }
  }

  /**
   * Emits two uppercase hex digits per byte, so the output is always twice the input length.
   */
  public static String toHex(byte[] bytes) {
    char[] result = new char[bytes.length * 2];
    for(int index = 0; index < bytes.length; ++index) {
      // Masking turns a signed byte such as -1 into 255, which prints as "FF" instead of indexing
      // with a negative value.
      int value = bytes[index] & 0xFF;
      result[index * 2] = HEX_DIGITS[value >>> 4];
      result[index * 2 + 1] = HEX_DIGITS[value & 0xF];
    }
    return new String(result);
  }
}
