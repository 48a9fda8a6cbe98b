/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The 16-byte key is built
 * by repeating the bytes of a secret string, both directions share one fixed IV, and ciphertext is
 * carried as uppercase hex. The secret lives in a static field set by setSeed or initSeed, and
 * encrypt and decrypt read it and return null on any failure, including when no secret is set.
 * initSeed also stores the literal "CryptoSecret" encrypted under the secret, and verifySecret
 * later decrypts that to test a candidate secret.
 */
package com.elvavo.utils;

import com.elvavo.ElvavoLog;
import com.elvavo.database.SettingValue;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

	private static final String logTag = AesCrypto.class.getSimpleName();

	/**
	 * Stays null until setSeed or initSeed runs; it is only read or written inside synchronized
	 * static methods, so each access holds the class lock.
	 */
	private static String seed = null;

	/**
	 * Persistent slot for the verification token that initSeed writes and verifySecret reads.
	 */
	private final static SettingValue seedStore = new SettingValue("com.elvavo.utils.ElvavoSimpleCrypto.secret");
	/**
	 * The IV used for every encryption and decryption; it must stay unchanged, or text encrypted
	 * earlier no longer decrypts to the same clear text.
	 */
	private final static byte[] ivBytes = {
	    0x01, 0x02, 0x05, 0x07, 0x09, 0x01, 0x00, 0x01,
	    0x06, 0x09, 0x08, 0x00, 0x07, 0x04, 0x03, 0x01
	};

	private final static IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

	/**
	 * Sets the secret data to be used to generate encrypt / decrypt data 
	 * @param secret Secret data
	 */
	public static synchronized void setSeed(final String secret) {
		seed = secret;
	}

	/**
	 * Sets the secret data used to generate encrypt / decrypt data and stores a verification value encrypted with it
	 * @param secret Secret data
	 */
	public static synchronized void initSeed(final String secret) {
		seed = secret;
		
		try {
		    // If this fails, the failure is only logged: seed is already set, but the stored token
		    // stays as it was.
		    seedStore.setString(encryptWithSeed(secret, "CryptoSecret"));
		} catch (Exception ex) {
            ElvavoLog.errorWithThrowable(logTag, "Failed to initialize seed", ex);
		}
	}
	
	public static String encrypt(final String clearText) {
		String cipherText = null;
		
		try {
			// Before any secret is set, getSeed returns null, encryptWithSeed throws, and the
			// catch turns that into a null result.
			cipherText = encryptWithSeed(getSeed(), clearText);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable(logTag, "Failed to encrypt", e);
		}
		
		return cipherText;
	}

	public static String decrypt(final String cipherText) {
		String clearText = null;
		
		try {
			// Returns null for a wrong secret (normally a padding failure), for non-hex input
			// (NumberFormatException in hexToBytes) and when no secret is set.
			clearText = decryptWithSeed(getSeed(), cipherText);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable(logTag, "Failed to decrypt", e);
		}
		
		return clearText;
	}

    /**
     * Checks whether the secret can be accepted to encrypt / decrypt data
     * @param secret Secret data
     * @return {@code true} verification is success; {@code false} otherwise
     */
	static boolean verifySecret(final String secret) {
		boolean result = false;
		
        // A null secret throws here. An empty one yields false, which also keeps deriveKey from
        // dividing by a zero length.
        if (!secret.isEmpty()) {
            final String secretInfo = seedStore.getString();

            // No stored token means initSeed never stored one, so any non-empty secret passes.
            if (secretInfo == null) {
                ElvavoLog.debug(logTag, "Crypto not initialized yet. Any device ID can be used for encryption/decryption.");
                result = true;
            } else {
                try {
                    // The secret is accepted only if the stored token decrypts back to the exact
                    // literal; a wrong key normally fails padding and lands in the catch, leaving
                    // false.
                    result = "CryptoSecret".equals(decryptWithSeed(secret, secretInfo));
                } catch (Exception e) {
                    // Failed to verify secret
                }
            }
        }

        return result;
	}

	private static String encryptWithSeed(final String secret, final String clearText)
	        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
	        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
	    if (secret == null) {
	        throw new NullPointerException("Empty seed!");
	    }
	    
		// String.getBytes() uses the platform default charset for both the key and the clear text,
		// so a round trip needs the same default on both sides.
		final byte[] keyBytes = deriveKey(secret.getBytes());
        final byte[] clearBytes = clearText.getBytes();

        final byte[] encryptedBytes = encryptBytes(keyBytes, clearBytes);
        return toHex(encryptedBytes);
	}

	private static byte[] encryptBytes(final byte[] keyBytes, final byte[] clearBytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
	    // Encrypt the clearBytes using the key
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

        return cipher.doFinal(clearBytes);
	}
	
	private static String decryptWithSeed(final String secret, final String cipherText)
	        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
	        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
	    if (secret == null) {
	        throw new NullPointerException("Empty seed!");
	    }

	    final byte[] keyBytes = deriveKey(secret.getBytes());
	    final byte[] encryptedBytes = hexToBytes(cipherText);

        final byte[] decrypted = decryptBytes(keyBytes, encryptedBytes);
        // Bytes are turned back into a string with the platform default charset, matching
        // getBytes() in encryptWithSeed.
        return new String(decrypted);
	}

    private static byte[] decryptBytes(final byte[] keyBytes, final byte[] encryptedBytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Decrypt the encryptedBytes using the key
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

        return cipher.doFinal(encryptedBytes);
    }
    
	/**
	 * Builds a 16-byte AES-128 key by cycling through the secret bytes. For example, "abc" gives
	 * a,b,c,a,b,c,… up to 16 bytes, while a secret longer than 16 bytes keeps only its first 16. A
	 * zero-length secret throws ArithmeticException at i % count.
	 */
	private static byte[] deriveKey(final byte[] secret) {
		final byte[] key = new byte[16];
		final int count = secret.length;

		// Repeatedly fill the 16-bytes key with the secret data
		for (int i = 0; i < key.length; i++) {
			key[i] = secret[i % count];
		}

		return new SecretKeySpec(key, "AES").getEncoded();
	}
	
	private static byte[] hexToBytes(final String hexString) {
	    // Reads two hex digits per byte, so an odd trailing digit is ignored. For example, "0aFF"
	    // gives {10, -1}, because 255 wraps when cast to byte.
	    final int len = hexString.length() / 2;
	    final byte[] bytes = new byte[len];
	    
	    for (int i = 0; i < len; i++) {
	        int value = Integer.valueOf(hexString.substring(i * 2, (i * 2) + 2), 16);
	        bytes[i] = (byte) value;
	    }
	    
	    return bytes;
	}
	
	private static String toHex(byte[] bytes) {
	    // BigInteger(1, bytes) reads the bytes as an unsigned number, and a width of two digits
	    // per byte restores leading zeros: {0x00, 0x0A} formats 10 with "%04X", giving "000A".
	    return bytes == null ? "" : String.format("%0" + (bytes.length * 2) + "X", new BigInteger(1, bytes));
	}

	private static synchronized String getSeed() {
		return seed;
	}
}
