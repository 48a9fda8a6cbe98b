/*
 * Holds the process-wide DES key used to encrypt parameters and responses, and the RSA public key
 * used to protect it.
 */
package cn.com.jallatec.xiaoka.sign;

import cn.com.jallatec.xiaoka.sign.crypto.DesCipher;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

/**
 *
 * 安全配置类
 */
public class SecurityConfig {

    private static String desKey = null;
    private static String rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDF3ygQ81LiML59SKeNS8XUTpudvG9k0fqi53MGmBNdHp/BaYn32XXOzHg/dKTAWDwNahFl+1lRO5RrUzd3yTR1YT7RBcDzRiWL/HuegmXcQnXMML+qaKMoh3Ovnt87KWM/zkXzJ6Cd2UtFkMJV62ceSthaFy5b2V0jiODnO4S60QIDAQAB";

    static {
        try {
            desKey = DesCipher.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the key made in the static block; it generates a new one only if that attempt left
     * the key null or empty, and returns null if this attempt also fails.
     */
    public static String getDesKey() {
        if (StringUtil.isEmpty(desKey)) {
            try {
                desKey = DesCipher.generateKey();
            } catch (Exception e) {
                LogUtils.logError("SecurityConfig.getDesKey初始化deskey失败", e);
            }
        }
        return desKey;
    }

    /**
     *
     * desc：获取公钥
     *
     * @return String
     */
    public static String getRsaPublicKey() {
        // A xiaoka.backend.rsaPublicKey system property, when set, overrides the built-in key.
        return System.getProperty("xiaoka.backend.rsaPublicKey", rsaPublicKey);
    }


}
