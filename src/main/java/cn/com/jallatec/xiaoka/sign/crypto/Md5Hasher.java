/*
 * Computes MD5 digests of strings in a chosen charset and formats bytes as lowercase hexadecimal.
 */
package cn.com.jallatec.xiaoka.sign.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

    public static String md5(String str, String charsetName) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(str.getBytes(charsetName));
        byte[] byteArray = md.digest();
        return toHex(byteArray);
    }

    public static String toHex(byte[] byteArray) {
        StringBuilder md5StrBuff = new StringBuilder("");
        if (byteArray != null && byteArray.length > 0) {
            for (int i = 0; i < byteArray.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving ff. Single
                // digits get a leading 0, so 0x0A becomes 0a and a 16-byte digest gives 32
                // characters.
                String aSingle = Integer.toHexString(0xFF & byteArray[i]);
                if (aSingle.length() < 2) {
                    md5StrBuff.append(0);
                }
                md5StrBuff.append(aSingle);
            }
            return md5StrBuff.toString();
        }
        // Null or empty input gives null, not an empty string.
        return null;
    }

}
