/*
 * Prepares request parameters and reads server replies using the DES key from
 * SecurityConfig.getDesKey, which is sent RSA-encrypted with each request. sign fills in default
 * APPID, GUID and MARK values and replaces every value in the map with its DES ciphertext. It then
 * adds rsa_desKey and DESKEY in plain form. decryptResponse parses a JSON reply and keeps status
 * and message. It also DES-decrypts the optional data field into a JSONArray or JSONObject.
 */
package cn.com.jallatec.xiaoka.sign;

import android.content.Context;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.sign.crypto.DesCipher;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.PrefsObjectHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 加签方法
 */
public class JallatecSign {

    /**
     * One shared signer; addSecurityParams reloads its public key on every call.
     */
    private static RsaSigner rsaSigner = new RsaSigner();


    /**
     * Edits the given map in place and returns nothing; a null map is left alone. Public params
     * are added first so they get encrypted too, and security params are added last so they stay
     * readable.
     */
    public static void sign(Map<String, String> parms) {
        LogUtils.debug("[JallatecSign.sign]");
        if (null != parms) {

            // 添加公共参数
            addPublicParams(parms);

            // 非加密的参数
            LogUtils.debug("加密前数据：parms=" + parms);
            // 加密全部参数
            for (Map.Entry<String, String> entry : parms.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // Null or empty values are encrypted as the empty string, so every key ends up
                // holding ciphertext; if encryption throws, the original value stays in the map.
                if (StringUtil.isNotEmpty(value)) {

                    try {
                        // 对参数进行des加密
                        parms.put(key, DesCipher.encrypt(value, SecurityConfig.getDesKey()));
                    } catch (Exception e) {
                        LogUtils.logError("加密数据" + key + "异常：", e);
                    }
                } else {
                    try {
                        parms.put(key, DesCipher.encrypt("", SecurityConfig.getDesKey()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // 添加必须的签名信息
            addSecurityParams(parms);

        }
    }


    /**
     * 解密返回的json值
     */
    public static Map<String, Object> decryptResponse(String respParamJson) {

        String dataStr = null;
        LogUtils.debug("[JallatecSign.decryptResponse]");
        String status;
        String message;
        // The result always carries status and message; data is present only when a data field
        // decrypts to text starting with [ or {. For example {"status":"0","message":"ok"} gives
        // status "0", message "ok" and no data entry.
        Map<String, Object> result = new HashMap<String, Object>();
        // jsonobject封装数据
        if (StringUtil.isNotEmpty(respParamJson)) {
            try {
                JSONObject jData = new JSONObject(respParamJson);
                // A missing status or message throws into the outer catch, which turns the whole
                // reply into status "1"; a missing data field is tolerated.
                status = jData.getString("status");
                message = jData.getString("message");
                try {
                    dataStr = jData.getString("data");
                } catch (Exception jsonEx) {
                    // do nothing
                }
                LogUtils.debug("dataStr=" + dataStr + "$log结束符");
                // 解密数据
                if (StringUtil.isNotEmpty(dataStr)) {
                    dataStr = DesCipher.decrypt(dataStr, SecurityConfig.getDesKey());
                    // Trimming strips whitespace around the decrypted JSON so the first-character
                    // test below sees [ or {.
                    dataStr = dataStr.trim();
                    LogUtils.debug("解密后dataStr=" + dataStr);
                    if (dataStr.startsWith("[")) {
                        // dataStr为json array,放入
                        JSONArray jArr = new JSONArray(dataStr);
                        result.put("data", jArr);
                    } else if (dataStr.startsWith("{")) {
                        // dataStr为json object,放入
                        JSONObject jObj = new JSONObject(dataStr);
                        result.put("data", jObj);
                    }
                }
            } catch (Exception ex) {
                // Any parse or decryption failure gives status "1" with a fixed message and no
                // data.
                status = "1";
                message = "decryptResponse异常";
                LogUtils.logError("decryptResponse异常", ex);
            }
        } else {
            // Empty or null input gives status "1", a null message and no data.
            status = "1";
            message = null;
        }

        result.put("status", status);
        result.put("message", message);
        return result;
    }


    /**
     * Each key is filled only if the caller has not supplied it, so preset values win.
     */
    private static void addPublicParams(Map<String, String> parms) {
        Context context = AppConfig.getInstance().getContext();
        LogUtils.debug("[JallatecSign.addPublicParms] context=" + context);
        if (!parms.containsKey("APPID")) {
            if (null != context) {
                // APPID comes from the app info only when a context is set; with no context it is
                // the empty string.
                parms.put("APPID", AppConfig.getInstance().getAppInfo().getAppId());
            } else {
                parms.put("APPID", "");
            }
            LogUtils.debug("appid " + AppConfig.getInstance().getAppInfo().getAppId());
        }
        if (!parms.containsKey("GUID")) {

            String jid = null;
            // A failure to read the jid is ignored; a null or empty jid becomes the empty string.
            try {
                jid = AppConfig.getInstance().getAppInfo().getJid();
            } catch (Exception e) {
                // do nothing;
            }
            LogUtils.debug("jid=" + jid);
            parms.put("GUID", StringUtil.isEmpty(jid) ? "" : jid);
        }
        if (!parms.containsKey("MARK")) {
            String mark = null;
            if (null != context) {
                // MARK is read from the login_config preferences only when a context exists;
                // otherwise it is empty.
                mark = PrefsObjectHelper.getString(context, "login_config", "mark");
            }
            LogUtils.debug("mark=" + mark);
            parms.put("MARK", StringUtil.isEmpty(mark) ? "" : mark);
        }
    }

    /**
     * Runs after encryption, so these entries are sent as plain text.
     */
    private static void addSecurityParams(Map<String, String> parms) {
        LogUtils.debug("[JallatecSign.addPublicParms]");
        if (!parms.containsKey("rsa_desKey")) {
            LogUtils.debug("rsa before");

            LogUtils.debug("rsa key=" + SecurityConfig.getRsaPublicKey());
            String rsaSign = "";
            try {
                // Reloading the public key on each call picks up any change to the system property
                // read by getRsaPublicKey.
                rsaSigner.init(SecurityConfig.getRsaPublicKey());
                // The DES key text itself is RSA-encrypted and Base64 encoded; on failure
                // rsa_desKey is sent as the empty string.
                rsaSign = rsaSigner.encrypt(SecurityConfig.getDesKey());
                LogUtils.debug("rsa sign=" + rsaSign);
            } catch (Exception e) {
                LogUtils.logError("加密密钥出错", e);
            }
            parms.put("rsa_desKey", rsaSign);
        }
        if (!parms.containsKey("DESKEY")) {
            // DESKEY is added as an empty string when the caller gave none.
            parms.put("DESKEY", "");
        }
    }

}
