/*
 * Manages the openid that the remote API needs with every request. The openid is cached under the
 * openid key in the kaola_config SharedPreferences. When it is missing, it is obtained by posting
 * to the activation endpoint and, if that yields nothing, to the init endpoint. Both posts are
 * signed with sign(), and any non-empty openid they return is saved so later lookups read it
 * locally. getOpenid is the entry point for request code, while init does the same work up front
 * without returning a value.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.sign.crypto.Md5Hasher;
import cn.com.jallatec.xiaoka.util.DeviceInfoUtil;
import cn.com.jallatec.xiaoka.util.HttpUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class KaolaUtil {
    
	public static void init() {
		// isActiveDevice only checks the stored openid, so once one is saved init makes no network
		// call.
		if(isActiveDevice()){
		    LogUtils.debug("kaola is init");
		}else{
		    // Activation is tried first, and initApp runs only when it returns no openid. Unlike
		    // getOpenid, this path does not check network availability first.
		    Context context = AppConfig.getInstance().getContext();
		    String openid = activeDevice(context);
		    if (StringUtil.isEmpty(openid)) {
		        initApp(context);
		    }
		}
	}
    
    /**
     * 是否激活设备
     */
    public static boolean isActiveDevice() {
        Context context = AppConfig.getInstance().getContext();
        LogUtils.debug("[KaolaUtil#isActiveDevice()] context=" + context);
        String openid = context.getSharedPreferences("kaola_config", Context.MODE_PRIVATE).getString("openid", null);
        LogUtils.debug("KaolaUtil.isActiveDevice openId=" + openid);
        return StringUtil.isNotEmpty(openid);
    }
    
    /**
     * 获取openid
     * @return 返回null表示当前设备未激活，或者用户没有联网
     */
    public static String getOpenid() {
        Context context = AppConfig.getInstance().getContext();
        LogUtils.debug("[KaolaUtil#getOpenid()] context=" + context);
        String openid = null;
        if (context != null) {
            openid = context.getSharedPreferences("kaola_config", Context.MODE_PRIVATE).getString("openid", null);
        }
        // Network work happens only when nothing is stored and the network is available. When
        // offline with no stored openid, the stored value (null or empty) is returned without any
        // attempt.
        if (StringUtil.isEmpty(openid) && NetworkUtil.isNetworkAvailable()) {//联网时，检测不到openid时才进行初始化
            LogUtils.info("[KaolaUtil.getOpenid] 检测到openId为空，开始进行激活、初始化");
            openid = activeDevice(context);
            if (StringUtil.isEmpty(openid)) {
                openid = initApp(context);
            }
        }
        return openid;
    }

    public static void saveOpenid(Context context, String openid) {
        SharedPreferences.Editor editor = context.getSharedPreferences("kaola_config", Context.MODE_PRIVATE).edit();
        editor.putString("openid", openid);
        // commit writes synchronously, so the openid is persisted before activeDevice or initApp
        // returns it.
        editor.commit();
    }

    public static String activeDevice(Context context) {
        String openid = null;
        if (context == null) {
            LogUtils.debug("[KaolaUtil.activeDevice] context 不能为null");
            return null;
        }
        String sign = sign("post", "http://open.kaolafm.com/v1/app/active", "YOUR_KAOLA_APP_ID", "YOUR_KAOLA_APP_SECRET");
        try {
            Map<String, String> map = new HashMap<>();
            map.put("appid", "YOUR_KAOLA_APP_ID");
            map.put("sign", sign);
            // The app id from AppConfig's app info is what gets sent as deviceid.
            map.put("deviceid", AppConfig.getInstance().getAppInfo().getAppId());
            String callback = HttpUtil.post("http://open.kaolafm.com/v1/app/active", map);
            LogUtils.info("activeDevice=" + callback);
            if (StringUtil.isNotEmpty(callback)) {
                JSONObject object = new JSONObject(callback);
                // openid is read only from result.openid. Any other reply shape is logged and
                // leaves openid null.
                if (object != null && object.has("result") && object.getJSONObject("result") != null && object.getJSONObject("result").has("openid")) {
                    openid = object.getJSONObject("result").getString("openid");
                } else {
                    LogUtils.error("KaolaUtil.activeDevice no openid " + callback);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("KaolaUtil.activeDevice异常", e);
        }
        // Only a non-empty openid is saved, so a failed activation never overwrites a stored
        // value.
        if (StringUtil.isNotEmpty(openid)) {//保存一下
            saveOpenid(context, openid);
        }
        return openid;
    }
    
    public static String initApp(Context context) {
        String openid = null;
        try {
            String method = "post";
            String url = "http://open.kaolafm.com/v1/app/init";
            String appId = "YOUR_KAOLA_APP_ID";
            String secret = "YOUR_KAOLA_APP_SECRET";
            Map<String, String> map = new HashMap<String, String>();
            map.put("sign", sign(method, url, appId, secret));
            map.put("appid", appId);
            map.put("deviceid", AppConfig.getInstance().getAppInfo().getAppId());
            // devicetype "0" and network "1" are fixed values, sent whatever the actual connection
            // is.
            map.put("devicetype", "0");
            map.put("osversion", DeviceInfoUtil.getOsVersion());
            map.put("network", "1");
            String callback = HttpUtil.post("http://open.kaolafm.com/v1/app/init", map);
            LogUtils.info("initApp=" + callback);
            // A non-JSON reply or a missing result or openid key throws, and the catch below turns
            // that into a null openid.
            JSONObject json = new JSONObject(callback);
            JSONObject result = json.getJSONObject("result");
            if (result != null) {
                openid = result.getString("openid");
            }
        } catch (Exception e) {
            LogUtils.logError("KaolaUtil.initApp异常", e);
        }
        if (StringUtil.isNotEmpty(openid)) {// 保存一下
            saveOpenid(context, openid);
        }
        return openid;
    }
    
    /**
     * 签名
     */
    public static String sign(String method, String url, String appid, String secret) {
        // The plain text is method, url, appid and secret concatenated, lowercased, URL-encoded as
        // UTF-8, lowercased again and then hashed. Because no request parameters are included,
        // "get" plus a given endpoint always yields the same sign.
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(url).append(appid).append(secret);
        String plain = sb.toString().toLowerCase();
        String sign = null;
        try {
            String strEncode = URLEncoder.encode(plain, "UTF-8").toLowerCase();
            sign = Md5Hasher.md5(strEncode, "UTF-8");
            LogUtils.debug("sign=" + sign);
            if (sign != null) { // 加密后的字符串
                sign = sign.toLowerCase();
            }
            LogUtils.debug("sign============" + sign);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sign;
    }
    
}
