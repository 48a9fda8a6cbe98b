/*
 * Sends the user's quick addresses and on/off settings to the server and reads them back. Each
 * method checks the network first, builds a string map of parameters, passes it to
 * JallatecSign.sign, posts it with HttpUtil to a UrlConstants URL, and hands the reply to
 * JallatecSign.decryptResponse. Failure is reported differently per method: setQuickAddress gives
 * null, getQuickAddress and setUserSetting give a map with status and message, and getUserSetting
 * gives an empty list. No state is kept between calls.
 */
package cn.com.jallatec.xiaoka.util;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.constant.UrlConstants;
import cn.com.jallatec.xiaoka.domain.SettingBean;
import cn.com.jallatec.xiaoka.sign.JallatecSign;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingRequest {

	/**
	 * 根据类型 设置快捷地址
	 * 
	 * @param type
	 *            类型
	 * @param addr
	 *            地址
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度;
	 * @return status
	 **/
	public static String setQuickAddress(String type, String addr,
			String latitude, String longitude) {
		String status = null;
		// With no network this returns the same null as a failed call, so the caller gets no
		// reason.
		if(!NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())){
			return null;
		}
		LogUtils.info("[ServerReqSetting.setQuickAddress] "
				+ "type=" + type
				+ ", address=" + addr);
		// Only the literal types 家 and 公司 pass; an empty or other type, e.g. "学校", returns null
		// before any request is built.
		if (StringUtil.isEmpty(type)
				|| (!"家".equals(type) && !"公司".equals(type))) {
			LogUtils.error("参数不合法");
			return null;
		}
		try {
			Map<String, String> addrMap = new HashMap<String, String>();
			addrMap.put("type", type);
			addrMap.put("addr", addr);
			addrMap.put("latitude", latitude);
			addrMap.put("longitude", longitude);
			LogUtils.debug("setQuickAddress.reqMap=" + addrMap);

			// sign's return value is ignored and the same map is then posted, so it works on the
			// map itself and must run after every put.
			JallatecSign.sign(addrMap);
			LogUtils.debug("请求参数map=" + addrMap);
			// 请求URL
			String resp = HttpUtil.post(UrlConstants.userAddrAddUrl, addrMap);
			LogUtils.debug("setQuickAddress.服务器=" + resp);
			// 返回结果参数解密
			Map<String, Object> resTemp = JallatecSign.decryptResponse(resp);
			// A reply without status gives null; a non-String status throws ClassCastException,
			// which the catch also turns into null.
			status = (String) resTemp.get("status");
		} catch (Exception e) {
			status = null;
			LogUtils.logError("设置快捷地址异常", e);
		}

		return status;
	}

	/**
	 * 获取快捷地址
	 */
	public static Map<String, Object> getQuickAddress() {
		String status = null;
		Map<String, Object> resTemp = null;
		String message = null;
		if(!NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())){
			return null;
		}
		LogUtils.info("[ServerReqSetting.getQuickAddress]");
		try {
			Map<String, String> addrMap = new HashMap<String, String>();
			LogUtils.debug("getQuickAddress.reqMap=" + addrMap);

			// The map is empty, so the request carries only what sign adds to it.
			JallatecSign.sign(addrMap);
			LogUtils.debug("请求参数map=" + addrMap);
			String resp = HttpUtil
					.post(UrlConstants.userAddrGetUrl, addrMap);
			LogUtils.debug("getQuickAddress.服务器=" + resp);

			resTemp = JallatecSign.decryptResponse(resp);
			LogUtils.debug("resTemp=" + resTemp);
			// status becomes "0" whenever decryption returns without throwing, whatever the
			// server's own status says, and then resTemp goes back untouched with the server's
			// fields.
			status = "0";
			message = "";
		} catch (Exception e) {
			status = "1";
			message = "获取快捷地址异常";
			LogUtils.logError(message, e);
		}
		// Ensures a non-null result once the network check passes: if post throws, resTemp is
		// still null and the caller gets {status=1, message=获取快捷地址异常}.
		if (resTemp == null) {
			resTemp = new HashMap<String, Object>();
		}
		if (!"0".equals(status)) {
			resTemp.put("status", status);
			resTemp.put("message", message);
		}
		LogUtils.debug("rtnMap=" + resTemp);
		return resTemp;
	}

	public static Map<String, String> setUserSetting(String key, boolean value) {
		Map<String, String> resultMap = null;
		// Both login and network are required; if either is missing the result is null, not a
		// status map.
		if(!LoginUtil.isLoggedIn() || !NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())){
			return null;
		}
		LogUtils.debug("[ServerReq.UserUp]");
		String status = "0";
		String message = "";
		resultMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("settingName", key);
			// The boolean travels as the text "true" or "false".
			map.put("settingValue", String.valueOf(value));

			JallatecSign.sign(map);
			LogUtils.debug("请求参数map=" + map);
			String rtnStr = HttpUtil.post(
					UrlConstants.settingSetUrl, map);
			LogUtils.debug("服务器=" + rtnStr);

			Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("resTemp=" + resTemp);

			// Server status and message pass through as is, and are null if the reply lacks them.
			status = (String) resTemp.get("status");
			message = (String) resTemp.get("message");
		} catch (Exception e) {
			message = "上传用户设置失败";
			status = "1";// 失败
			LogUtils.logError(message, e);
		}

		resultMap.put("status", status);
		resultMap.put("message", message);

		return resultMap;
	}

	public static List<SettingBean> getUserSetting(String key) {
		if(!NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())){
			return null;
		}
		// Starting with an empty list means every failure below returns an empty list; null comes
		// only from the network check or from Gson.
		List<SettingBean> list = new ArrayList<SettingBean>();
		String jsonStr = null;
		try {
			LogUtils.debug("[ServerReqActivities.getUserSetting]");
			Map<String, String> reqMap = new HashMap<String, String>();
			// A null or empty key leaves settingName out of the request entirely.
			if (StringUtil.isNotEmpty(key)) {
				reqMap.put("settingName", key);
			}
			LogUtils.debug("getUserSetting.reqMap=" + reqMap);

			JallatecSign.sign(reqMap);
			LogUtils.debug("getUserSetting.请求参数map=" + reqMap);

			String rtnStr = HttpUtil.post(UrlConstants.settingGetUrl,
					reqMap);
			LogUtils.debug("getUserSetting.服务器=" + rtnStr);

			Map<String, Object> rtnMap = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("getUserSetting.rtnMap=" + rtnMap);

			String status = (String) rtnMap.get("status");
			if ("0".equals(status)) {
				Object object = rtnMap.get("data");
				if (object != null) {
					// data can be a JSONObject or a JSONArray and either is turned back into JSON
					// text for Gson; any other type leaves jsonStr null and the list empty. A
					// single object read as a List makes Gson throw, and the catch keeps the empty
					// list because the assignment never happens.
					if (object instanceof JSONObject) {
						jsonStr = ((JSONObject) object).toString();
					} else if (object instanceof JSONArray) {
						jsonStr = ((JSONArray) object).toString();
					}
					if (StringUtil.isNotEmpty(jsonStr)) {
						LogUtils.debug("[ServerReqActivities.getUserSetting]"
								+ jsonStr);
						Gson g = new Gson();
						list = g.fromJson(jsonStr,
								new TypeToken<List<SettingBean>>() {
								}.getType());
					}
				}
			}
		} catch (Exception e) {
			LogUtils.logError("查询用户设置异常", e);
		}
		// Gson can return null, hence the check before logging the size.
		if (list != null)
			LogUtils.debug("list.size=" + list.size());
		return list;
	}
	
}
