/*
 * Gets and caches the device openid for the remote radio API and builds the signed common
 * parameters sent with each request. getPublicParams goes through buildPublicParams, which fetches
 * the openid through getOpenid; getOpenid reads the "kaola_config_v12" preferences and, when the
 * value is empty and the network is up, registers through activeDevice and then initApp. Both
 * registration calls build their parameters without an openid. Each stores a non-empty openid with
 * saveOpenid, so later calls read it locally. Every request parameter is signed by getKaolaSign
 * over the map's insertion order, and "sign" is added last.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.sign.crypto.Md5Hasher;
import cn.com.jallatec.xiaoka.util.HttpUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KaolaUtil2 {


	/**
	 * Returns the stored openid, otherwise one fetched from the network, otherwise null: for
	 * example with nothing stored and no network, or when both registration requests fail.
	 */
	private static String getOpenid(){
		Context context = AppConfig.getInstance().getContext();
		LogUtils.debug("[KaolaUtil_V12#getOpenid()] context="+context);
		String openid =null;
		if(context!=null){
			openid = context.getSharedPreferences("kaola_config_v12", Context.MODE_PRIVATE).getString("openid", null);
		}
		// Registration runs only when nothing is stored, so a saved openid is never refreshed
		// here.
		if(StringUtil.isEmpty(openid)&&NetworkUtil.isNetworkAvailable(context)){
			LogUtils.info("[KaolaUtil_V12.getOpenid] 检测到openId为空，开始进行激活、初始化");
			// 激活失败时再进行初始化
			openid = activeDevice();
			if(StringUtil.isEmpty(openid)){
				openid = initApp(context);
			}
		}
		return openid;
	}

	/**
	 * 保存OpenId
	 * @param context Context
	 * @param openId openId
	 */
	private static void saveOpenid(Context context,String openId) {
		// Uses the same preferences file and key that getOpenid reads; commit writes synchronously
		// before returning.
		SharedPreferences preference = context.getSharedPreferences("kaola_config_v12", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("openid", openId);
		editor.commit();
	}


	/**
	 * Requests an openid by POSTing the signed parameters, reading it from result.openid and
	 * saving it; returns null on any failure.
	 */
	private static String activeDevice() {
		Context context = AppConfig.getInstance().getContext();
		if(context==null){
			LogUtils.debug("[KaolaUtil_V12.activeDevice] context 不能为null");
			return null;
		}

		String openid=null;
		try{
			
			String url="http://open.kaolafm.com/v2/app/active";
			// Passing true keeps openid out of the params. Fetching it here would re-enter
			// getOpenid while no openid is stored yet.
			Map<String, String> params = buildPublicParams(true);
			String response = HttpUtil.post(url, params);
			LogUtils.info("activeDevice="+response);
			// A null or malformed response throws here and is caught, leaving openid null.
			JSONObject jsonObject = new JSONObject(response);
			if(jsonObject == null || !jsonObject.has("result") || jsonObject.getJSONObject("result") == null || !jsonObject.getJSONObject("result").has("openid")){
				LogUtils.error("KaolaUtil_V12.activeDevice no openid "+response);
			}else{
				openid = jsonObject.getJSONObject("result").getString("openid");
			}
			
		}catch (Exception e) {
			LogUtils.logError("KaolaUtil_V12.activeDevice异常", e);
		}
		
		// Only a non-empty openid is persisted, so a failure leaves the store empty and the next
		// getOpenid tries again.
		if(StringUtil.isNotEmpty(openid)){
			saveOpenid(context,openid);
		}
		return openid;
	}

	/**
	 * 初始化
	 * 
	 */
	public static String initApp(Context context) {
		String openid=null;
		try{
			
			String url="http://open.kaolafm.com/v2/app/init";
			Map<String, String> publicParams = buildPublicParams(true);
			String response = HttpUtil.get(url, publicParams);
			LogUtils.info("KaolaUtil_V12.initApp="+response);
			JSONObject jsonObject = new JSONObject(response);
			if(jsonObject == null || !jsonObject.has("result") || jsonObject.getJSONObject("result") == null || !jsonObject.getJSONObject("result").has("openid")){
				LogUtils.error("KaolaUtil_V12.initApp no openid "+response);
			}else{
				openid = jsonObject.getJSONObject("result").getString("openid");
			}
			
		}catch (Exception e) {
			LogUtils.logError("KaolaUtil_V12.initApp异常", e);
		}
		LogUtils.debug("KaolaUtil_V12.initApp openid="+openid);
		if(StringUtil.isNotEmpty(openid)){
			saveOpenid(context,openid);
		}

		return openid;
	}

	/**
	 * Signs by concatenating key, then "<index><name>=<value>" per entry in map order, then key
	 * again, and returning the lowercase UTF-8 MD5 of that text; for {appid=A, os=android} the
	 * hashed text is key0appid=A1os=androidkey.
	 */
	private static String getKaolaSign(Map<String, String> params) {
		String key = "YOUR_KAOLA_SIGN_KEY";
		String sign = null;
		try{
			// A null or empty map yields a null signature.
			if(params==null||params.isEmpty()){
				return sign;
			}
			//在参数串的前面和结尾加上签名算法需要的key
			StringBuilder paramsString= new StringBuilder();
			paramsString.append(key);
			//循环将参数按“序号+参数名=参数值”的形式连接成参数串
			Set<Map.Entry<String, String>> entrySet = params.entrySet();
			if(entrySet!=null&&entrySet.iterator()!=null){
				Iterator<Map.Entry<String, String>> it = entrySet.iterator();

				int index=0;
				while(it.hasNext()){
					Map.Entry<String, String> next = it.next();
					// Entries with an empty key are left out and do not use up an index, so
					// indexes stay consecutive.
					if(next==null||StringUtil.isEmpty(next.getKey())){
						continue;
					}
					String name = next.getKey();
					String value = next.getValue();
					// A null value is appended as the text "null", so an openid that could not be
					// obtained is still signed.
					paramsString.append(index).append(name).append("=").append(value);
					index++;
				}
			}
			paramsString.append(key);

			String plainText = paramsString.toString();
			//对参数串做MD5生成签名串
			sign = Md5Hasher.md5(plainText,"UTF-8");
			LogUtils.debug("KaolaUtil_V12.sign="+sign);
			// Lowercasing makes the result the same whatever hex case the hasher returns.
			if(sign!=null){
				sign = sign.toLowerCase();
			}
		}catch (Exception e) {
			LogUtils.logError("KaolaUtil_V12.getKaolaSign异常", e);
		}finally{
			LogUtils.debug("KaolaUtil_V12.getKaolaSign sign="+sign);
			return sign;
		}
	}

	/**
	 * 构建公共参数（含MD5签名）
	 */
	private static Map<String, String> buildPublicParams(boolean isExcludeOpenId) {
		// LinkedHashMap keeps insertion order, which is the order getKaolaSign hashes: appid,
		// deviceid, openid when included, os, packagename.
		Map<String, String> map = new LinkedHashMap<String, String>();
		try{
			map.put("appid", "YOUR_KAOLA_APP_ID");
			map.put("deviceid", AppConfig.getInstance().getAppInfo().getAppId());
			if(!isExcludeOpenId){
				// May block on the network requests of getOpenid on the first call.
				String openid = getOpenid();
				map.put("openid", openid);
			}
			map.put("os", "android");
			map.put("packagename", "com.edog.car.apiyikatong");

			String sign = getKaolaSign(map);

			// Added after signing, so the signature never covers itself and "sign" is always the
			// last entry.
			map.put("sign", sign);
		}catch (Exception e) {
			LogUtils.logError("getKaolaV12PublicParams异常", e);
		}
		LogUtils.debug("map="+map);
		return map;
	}

	/**
	 * Parameters including openid for regular API calls; the first call may trigger device
	 * registration.
	 */
	public static Map<String, String> getPublicParams(){
		return buildPublicParams(false);
	}

}
