/*
 * Encrypts and decrypts strings with DES and creates DES keys, carrying all ciphertext and keys as
 * Base64 text. encrypt and decrypt turn the key string into bytes and hand them to encryptBytes or
 * decryptBytes. Those build a SecretKey through DESKeySpec and run a DES Cipher in one doFinal
 * call. generateKey, or generateKeyFromSeed with a Base64 seed, produces key text in the form
 * those methods expect.
 */
package cn.com.jallatec.xiaoka.sign.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import cn.com.jallatec.xiaoka.util.Base64Codec;

public class DesCipher {

    /**
     * des加密
     *
     * @param raw
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static String encrypt(String raw, String key) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // 加密
        return Base64Codec.encode(encryptBytes(raw.getBytes(), key.getBytes()));
    }

    /**
     * des解密
     *
     * @param encrypted
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static String decrypt(String encrypted, String key) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // A null input gives null instead of an error; otherwise the Base64 text is decoded and
        // passed to decryptBytes.
        if (encrypted == null) {
            return null;
        }

        // 解密
        byte[] bs = decryptBytes(Base64Codec.decode(encrypted), key.getBytes());

        // The plaintext bytes become a String with the platform default charset, matching the
        // getBytes() call in encrypt.
        return new String(bs);
    }

    /**
     * The key bytes are the characters of the key text itself, not its Base64-decoded bytes.
     * DESKeySpec uses only the first 8 bytes, so with key text from generateKey only its first 8
     * characters act as key material. Fewer than 8 bytes throws InvalidKeyException.
     */
    private static byte[] encryptBytes(byte[] raw, byte[] key) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        // DES算法要求有一个可信任的随机数源
        SecureRandom sr = new SecureRandom();
        // 从原始密匙数据创建DESKeySpec对象
        DESKeySpec dks = new DESKeySpec(key);
        // 创建一个密匙工厂，然后用它把DESKeySpec转换成 一个SecretKey对象
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);
        // Cipher对象实际完成加密操作
        Cipher cipher = Cipher.getInstance("DES");
        // 用密匙初始化Cipher对象
        cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
        // 现在，获取数据并加密
        // 正式执行加密操作
        return cipher.doFinal(raw);
    }

    /**
     * Mirrors encryptBytes in DECRYPT_MODE, so the same key text and the same "DES" transformation
     * are needed; a wrong key or damaged input may surface as BadPaddingException.
     */
    private static byte[] decryptBytes(byte[] raw, byte[] key) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        // DES算法要求有一个可信任的随机数源
        SecureRandom sr = new SecureRandom();
        // 从原始密匙数据创建一个DESKeySpec对象
        DESKeySpec dks = new DESKeySpec(key);
        // 创建一个密匙工厂，然后用它把DESKeySpec对象转换成
        // 一个SecretKey对象
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);
        // Cipher对象实际完成解密操作
        Cipher cipher = Cipher.getInstance("DES");
        // 用密匙初始化Cipher对象
        cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
        // 现在，获取数据并解密
        // 正式执行解密操作
        return cipher.doFinal(raw);
    }

    public static String generateKey() throws NoSuchAlgorithmException {
        return generateKeyFromSeed(null);
    }

    /**
     * A non-null seed is Base64 decoded and used to seed the SecureRandom, while null uses a fresh
     * SecureRandom. The DES KeyGenerator yields 8 key bytes, returned as Base64 text.
     */
    public static String generateKeyFromSeed(String srcSeed) throws NoSuchAlgorithmException {
        SecureRandom sr;
        if (srcSeed != null) {
            sr = new SecureRandom(Base64Codec.decode(srcSeed));
        } else {
            sr = new SecureRandom();
        }
        KeyGenerator kg = KeyGenerator.getInstance("DES");
        kg.init(sr);
        byte[] rawkey = kg.generateKey().getEncoded();
        return Base64Codec.encode(rawkey);
    }
}
