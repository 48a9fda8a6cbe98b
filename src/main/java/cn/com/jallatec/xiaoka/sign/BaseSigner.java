/*
 * Gives signer subclasses one helper that turns bytes into Base64 text.
 */
package cn.com.jallatec.xiaoka.sign;

import cn.com.jallatec.xiaoka.util.Base64Codec;

public abstract class BaseSigner {

	protected String encodeBytes(byte[] data) {
		return Base64Codec.encode(data);
	}

}
