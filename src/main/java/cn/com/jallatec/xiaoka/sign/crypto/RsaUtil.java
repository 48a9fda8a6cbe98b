package cn.com.jallatec.xiaoka.sign.crypto;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import cn.com.jallatec.xiaoka.util.Base64Codec;

/**
 * RSA with PKCS#1 padding, for wrapping the session key with the server's public key.
 */
public class RsaUtil {
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * @param base64Key the X.509 public key, Base64 encoded
	 */
	public static PublicKey loadPublicKey(String base64Key) throws Exception {
		byte[] encoded = Base64Codec.decode(base64Key);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
	}

	public static byte[] encrypt(byte[] data, PublicKey publicKey) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException("RSA encryption failed", e);
		}
	}
}
