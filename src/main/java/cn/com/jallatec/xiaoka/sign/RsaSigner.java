/*
 * Loads an RSA public key from its string form and encrypts strings with it, returning Base64
 * text. init must run first, and a failed init keeps any earlier key.
 */
package cn.com.jallatec.xiaoka.sign;

import cn.com.jallatec.xiaoka.sign.crypto.RsaUtil;

import java.security.PublicKey;

public class RsaSigner extends BaseSigner {

    private PublicKey publicKey;

    public void init(String strPublicKey) {
        try {
            publicKey = RsaUtil.loadPublicKey(strPublicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String encrypt(String orig) {
        if (publicKey == null) {
            throw new NullPointerException("PublicKey is null, please init it first");
        }
        return encodeBytes(RsaUtil
                .encrypt(orig.getBytes(), publicKey));
    }

}
