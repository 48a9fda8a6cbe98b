/*
 * Sends account, profile, feedback and version-check requests to the server and hands the results
 * back as plain maps, strings or a UserInfoDetails bean. Most methods share one path: build a
 * string map, pass it to JallatecSign.sign, post it with HttpUtil, decrypt the reply with
 * JallatecSign.decryptResponse, then copy status and message out, with any exception becoming
 * status "1" and a local message. getSmsContent and getPasswordContent fetch a static resource
 * with a plain GET, with no signing and no decryption. The class has no fields, so calls share no
 * state and can be made in any order.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.constant.UrlConstants;
import cn.com.jallatec.xiaoka.domain.UserInfoDetails;
import cn.com.jallatec.xiaoka.sign.JallatecSign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 当前类 UserRequest 提供用户相关的服务器请求，包括用户注册，用户登录，用户登出等服务
public class UserRequest {

	
	/**
	 * 调用修改密码接口
	 */
	public static Map<String, String> changePassword(Context ctx,
			String account, String newpass) {
		// status starts at "1" here, but either the server's value or the catch's "1" always
		// replaces it.
		String status = "1";
		String message = "";
		String rtnStr = null;
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("ACCOUNT", account);
			map.put("NEWPASSWORD", newpass);
			
			JallatecSign.sign(map);
			// Only the keys are logged, so the new password does not reach the log; most other
			// methods log the whole map.
			LogUtils.debug("请求参数map=" + map.keySet());
			rtnStr = HttpUtil.post(
					UrlConstants.alterPasswordUrl, map);
			
			LogUtils.debug("服务器=" + rtnStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("resTemp=" + resTemp);
			
			status = (String) resTemp.get("status");
			// A reply without message yields null; the caller still receives both keys.
			message = (String) resTemp.get("message");
		} catch (Exception e) {
			message = "请求修改密码出错";
			status = "1";// 失败
			LogUtils.logError(message,e);
		}
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		LogUtils.debug("rtnMap=" + rtnMap);
		return rtnMap;
	}

	
	/**
	 * 调用注册接口
	 */
	public static Map<String, String> registerUser(Context ctx,
			String account, String password, String username) {
		// status here tracks only a local exception; the server's status goes straight into
		// rtnMap.
		String status = "0";
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {

			LogUtils.debug("[ServerReq.registerJallatec]");
			Map<String, String> map = new HashMap<String, String>();

			map.put("USERNAME", username);
			
			map.put("PASSWORD", password);
			map.put("ACCOUNT", account);

			// APPVERSION holds the version name here, while loginUser sends the version code under
			// the same key.
			map.put("APPVERSION", DeviceInfoUtil.getAppVersionName(ctx));
			map.put("OSVERSION", DeviceInfoUtil.getOsVersion());
			map.put("PLATFORM", "2");
			map.put("SETTYPE", DeviceInfoUtil.getModel());
			// SCREENSIZE is width*height, e.g. 1080*1920; the width comes from DisplayUtil and the
			// height directly from the display metrics of the AppConfig context.
			map.put("SCREENSIZE",
					DisplayUtil.getScreenWidth(AppConfig
							.getInstance().getContext())
							+ "*"
							+ AppConfig.getInstance().getContext()
									.getResources().getDisplayMetrics().heightPixels);
			map.put("IP", DeviceInfoUtil.getWifiIpAddress());

			
			JallatecSign.sign(map);
			// Keys only, keeping the password out of the log.
			LogUtils.debug("请求参数map=" + map.keySet());
			String rtnStr = HttpUtil.post(
					UrlConstants.registerUrl, map);
			

			LogUtils.debug("服务器=" + rtnStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("resTemp=" + resTemp);

			// A key is copied only when present, so a reply with no status yields a map with no
			// status key, not a null entry.
			if (resTemp != null && resTemp.containsKey("status"))
				rtnMap.put("status", (String) resTemp.get("status"));

			if (resTemp != null && resTemp.containsKey("message"))
				rtnMap.put("message", (String) resTemp.get("message"));

		} catch (Exception e) {
			message = "请求注册出错";
			status = "1";// 失败
			LogUtils.logError(message,e);
		}

		// Only a thrown exception makes status non-"0"; its values then overwrite anything the
		// reply had put in.
		if (!"0".equals(status)) {
			rtnMap.put("status", status);
			rtnMap.put("message", message);
		}
		LogUtils.debug("rtnMap=" + rtnMap);
		return rtnMap;
	}

	/**
	 * 登录
	 * 
	 * @param ctx
	 * @param account
	 * @param password
	 */
	public static Map<String, String> loginUser(Context ctx,
			String account, String password) {
		String status = "0";
		String message = "";
		String jid = "";
		String rtnStr = null;
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			LogUtils.debug("[ServerReq.loginJallatec]");
			Map<String, String> map = new HashMap<String, String>();
			map.put("ACCOUNT", account);
			map.put("PASSWORD", password);
			map.put("APPVERSION", DeviceInfoUtil.getAppVersionCode(ctx));
			map.put("OSVERSION", DeviceInfoUtil.getOsVersion());
			map.put("PLATFORM", "2");
			map.put("SETTYPE", DeviceInfoUtil.getModel());
			map.put("SCREENSIZE",
					DisplayUtil.getScreenWidth(AppConfig
							.getInstance().getContext())
							+ "*"
							+ AppConfig.getInstance().getContext()
									.getResources().getDisplayMetrics().heightPixels);
			map.put("IP", DeviceInfoUtil.getWifiIpAddress());
			
			
			JallatecSign.sign(map);
			LogUtils.debug("请求参数map=" + map.keySet());
			rtnStr = HttpUtil.post(
					UrlConstants.loginUrl, map);
			LogUtils.debug("服务器=" + rtnStr);

			Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("resTemp=" + resTemp);
			// status and message are read before the success check, so a rejected login passes the
			// server's own message through.
			status = (String) resTemp.get("status");
			message = (String) resTemp.get("message");
			if ("0".equals(status)) {
				// A data value of another type makes this cast throw, and a data object without
				// mark makes getString throw; both end in the catch with status "1".
				JSONObject data = (JSONObject) resTemp.get("data");
				if (data != null) {
					jid = data.getString("mark");
				}
			}

		} catch (Exception e) {
			message = "请求登录出错";
			status = "1";
			LogUtils.logError("[ServerReq.loginJallatec]登录错误：",e);
		}
		// On failure the message comes from the response, or from the catch block when the call
		// throws.
		if (!"0".equals(status)) {
			rtnMap.put("status", status);
			rtnMap.put("message", message);
		}
		// status is written again unconditionally, so it is always present; message appears only
		// on failure, and mark always appears, empty unless a successful reply carried one.
		rtnMap.put("status", status);
		rtnMap.put("mark", jid);
		LogUtils.debug("rtnMap=" + rtnMap);
		return rtnMap;
	}

	/**
	 * 登出
	 * 
	 * @param jid
	 */
	public static Map<String, String> logoutUser(String jid) {
		LogUtils.debug("[ServerReq.logoutJallatec] jid="+jid);
		Map<String, String> rtnMap = new HashMap<String, String>();
		String status = "0";
		String message = "";
		try {
			Map<String, String> params = new HashMap<String, String>();
			// GUID is sent only if jid is non-empty and does not start with the text "null", e.g.
			// "null123" is left out; otherwise the request carries only what sign adds.
			if (StringUtil.isNotEmpty(jid) && !jid.startsWith("null")) {
				params.put("GUID", jid);
			}
			
			
			JallatecSign.sign(params);
			LogUtils.debug("请求参数map=" + params);
			String rtnStr = HttpUtil.post(UrlConstants.logoutUrl, params);
			LogUtils.debug("服务器=" + rtnStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("resTemp=" + resTemp);

			status = (String) resTemp.get("status");
			if ("0".equals(status)) {
				JSONObject jsonObject = (JSONObject) resTemp.get("data");
				
			}

		} catch (Exception e) {
			message = "logout出错";
			status = "1";// 失败
			LogUtils.logError(message,e);
		}
		// On success the map holds only status; on failure it also holds message.
		if (!"0".equals(status)) {
			rtnMap.put("status", status);
			rtnMap.put("message", message);
		}
		rtnMap.put("status", status);
		LogUtils.debug("rtnMap=" + rtnMap);
		return rtnMap;
	}
	
	/**
	 * 
	 * 上传用户车型信息
	 */
	public static Map<String, String> uploadUserCar(Context ctx,
			int MODELID, int TRIMID) {
		LogUtils.debug("[ServerReq.upUserCar]");
		String status = "0";
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			// Ids go as decimal text, e.g. 25 becomes "25"; this uses the same userInfoSetUrl as
			// uploadUserInfo, uploadUserCity and uploadUserName.
			map.put("CARMODEL", String.valueOf(MODELID));
			map.put("CARTRIM", String.valueOf(TRIMID));
			
			JallatecSign.sign(map);
			LogUtils.debug("请求参数map=" + map);
			String rtnStr = HttpUtil.post(UrlConstants.userInfoSetUrl,
					map);
			LogUtils.debug("服务器=" + rtnStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("resTemp=" + resTemp);

			status = (String) resTemp.get("status");
			message = (String) resTemp.get("message");
		} catch (Exception e) {
			message = "上传车型异常";
			status = "1";// 失败
			LogUtils.logError(message,e);
		}
		// Both keys are always present; after a reply they may be null if the server left them
		// out.
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}

	
	/**
	 * 
	 * 上传用户吐槽信息
	 */
	public static Map<String, String> uploadUserComplaint(Context ctx,
			String CONTENT) {
		LogUtils.debug("[ServerReq.UserUp]");
		String status = "0";
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			// The text is sent as given, with no length or emptiness check.
			map.put("CONTENT", CONTENT);
			
			
			JallatecSign.sign(map);
			LogUtils.debug("请求参数map=" + map);
			String rtnStr = HttpUtil.post(UrlConstants.userTeaseAddUrl,
					map);
			LogUtils.debug("服务器=" + rtnStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("resTemp=" + resTemp);

			status = (String) resTemp.get("status");
			message = (String) resTemp.get("message");
		} catch (Exception e) {
			message = "上传用户吐槽异常";
			status = "1";// 失败
			LogUtils.logError(message, e);
		}

		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}
	
	/**
	 * 获取用户信息
	 */
	public static UserInfoDetails getUserInfo(){
		LogUtils.debug("[ServerReq.getUserInfo]");
        // Returns null when the status is not "0", when data is missing, or when the call throws.
        UserInfoDetails bean = null;
        try {
            Map<String,String> userMap = new HashMap<String,String>();
            // The map starts empty, so the request carries only what sign adds to it.
            JallatecSign.sign(userMap);
            LogUtils.debug("请求参数map=" + userMap);
            String rtnStr = HttpUtil.post(UrlConstants.userInfoGetUrl,userMap);

            LogUtils.debug("服务器=" + rtnStr);
            
            Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
            LogUtils.debug("resTemp=" + resTemp);
            String status = (String) resTemp.get("status");
            String message = (String) resTemp.get("message");
            // A non-"0" status returns null without reading data, and message is read but not
            // returned.
            if("0".equals(status)){
            	 // A data value of another type makes this cast throw, which ends in the catch
            	 // with null.
            	 JSONObject userJson =  (JSONObject) resTemp.get("data");
                 LogUtils.debug("getUserInfo.str="+userJson);
                 if(userJson!=null && userJson != null){
                     // The bean exists before any field is read, and JSONObject.getString throws
                     // on an absent key, so a response missing CITY ends in the catch block,
                     // which discards the bean.
                     bean = new UserInfoDetails();
                     bean.setUSERID(userJson.getString("USERID"));
                     bean.setGENDER(userJson.getString("GENDER"));
                     bean.setCOUNTRY(userJson.getString("COUNTRY"));
                     bean.setPROVINE(userJson.getString("PROVINE"));
                     bean.setPROVINENAME(userJson.getString("PROVINENAME"));
                     bean.setCITY(userJson.getString("CITY"));
                     bean.setCITYNAME(userJson.getString("CITYNAME"));
                     bean.setADDRESS(userJson.getString("ADDRESS"));
                     bean.setBIRTHDAY(userJson.getString("BIRTHDAY"));

                     bean.setBRANDID(userJson.getString("BRANDID"));
                     bean.setBRANDNAME(userJson.getString("BRANDNAME"));
                     bean.setMODELID(userJson.getString("MODELID"));
                     bean.setIMGURL(userJson.getString("IMGURL"));

                     bean.setUSERNAME(userJson.getString("USERNAME"));
                     bean.setACCOUNT(userJson.getString("ACCOUNT"));

                     bean.setMODELNAME(userJson.getString("MODELNAME"));
                     bean.setTRIMID(userJson.getString("TRIMID"));
                     bean.setCROWD(userJson.getString("CROWD"));
                     bean.setAPPID(userJson.getString("APPID"));
                 }else{
                     bean = null;
                 }
            }else {
                bean = null;
            }
        } catch (Exception e) {
            LogUtils.logError("获取用户信息异常", e);
            bean = null;
        }
        return bean;
	}
	
	/**
	 * 
	 * <p>
	 * 用户信息上传
	 * </p>
	 */
	public static Map<String, String> uploadUserInfo(Map<String, String> map) {
		LogUtils.debug("uploadUserInfo");

		Map<String, String> resultMap = null;
		// Returns null without sending anything when there is no network or map is null or empty;
		// otherwise the result always holds status and message.
		if (NetworkUtil.isNetworkAvailable() && map != null && !map.isEmpty()) {
			resultMap = new HashMap<String, String>();
			String status = "0";
			String message = "";
			String rtnStr = null;
			try {

				Map<String, String> reqMap = new HashMap<String, String>();
				
				// Only these nine keys are copied; any other entry, e.g. USERNAME, is dropped, so
				// a map holding only such keys still posts a request with just what sign adds.
				if(map.containsKey("GENDER")){
					reqMap.put("GENDER", map.get("GENDER"));
				}
				if(map.containsKey("COUNTRY")){
					reqMap.put("COUNTRY", map.get("COUNTRY"));
				}
				if(map.containsKey("PROVINE")){
					reqMap.put("PROVINE", map.get("PROVINE"));
				}
				if(map.containsKey("CITY")){
					reqMap.put("CITY", map.get("CITY"));
				}
				if(map.containsKey("ADDRESS")){
					reqMap.put("ADDRESS", map.get("ADDRESS"));
				}
				if(map.containsKey("CARMODEL")){
					reqMap.put("CARMODEL", map.get("CARMODEL"));
				}
				if(map.containsKey("CARTRIM")){
					reqMap.put("CARTRIM", map.get("CARTRIM"));
				}
				if(map.containsKey("BIRTHDAY")){
					reqMap.put("BIRTHDAY", map.get("BIRTHDAY"));
				}
				if(map.containsKey("IMGURL")){
					reqMap.put("IMGURL", map.get("IMGURL"));
				}
				
				JallatecSign.sign(reqMap);
				LogUtils.debug("请求参数map=" + reqMap);
				rtnStr = HttpUtil.post(
						UrlConstants.userInfoSetUrl, reqMap);
				LogUtils.debug("服务器=" + rtnStr);
				// status and message come from the server's answer unless the call throws.
				Map<String, Object> resTemp = JallatecSign
						.decryptResponse(rtnStr);
				LogUtils.debug("resTemp=" + resTemp);
				status = (String) resTemp.get("status");
				message = (String) resTemp.get("message");
			} catch (Exception e) {
				status = "1";
				message = "上传用户信息搜集异常";
				LogUtils.logError("[ServerReq.uploadUserInfo]:",e);
			}

			// In this branch both keys are always set, either from the reply or from the catch.
			resultMap.put("status", status);
			resultMap.put("message", message);
		} else {
			LogUtils.error("无网络，或者用户信息参数为空");
		}
		return resultMap;
	}

	
	/**
	 * 上传城市信息
	 * 
	 * @param ctx
	 * @param PROVINCE
	 * @param CITY
	 */
	public static Map<String, String> uploadUserCity(Context ctx,
			String PROVINCE, String CITY) {
		LogUtils.debug("[ServerReq.UpUserCity]");
		String status = "0";
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();

			// The province goes under the key PROVINE, the same spelling uploadUserInfo and
			// getUserInfo use.
			map.put("CITY", CITY);
			map.put("PROVINE", PROVINCE);
			
			JallatecSign.sign(map);
			LogUtils.debug("UserCity.请求参数map=" + map);
			String rtnStr = HttpUtil.post(UrlConstants.userInfoSetUrl, map);
			LogUtils.debug("UserCity.服务器=" + rtnStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("UserCity.resTemp=" + resTemp);

			status = (String) resTemp.get("status");
			message = (String) resTemp.get("message");
		} catch (Exception e) {
			message = "上传城市异常";
			status = "1";// 失败
			LogUtils.logError(message,e);
		}
		// Both keys are always present; a failed call gives status "1" and the local message.
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}

	/**
	 * 上传用户名
	 * 
	 * @param ctx
	 * @param username
	 */
	public static Map<String, String> uploadUserName(Context ctx, String username) {
		LogUtils.debug("[ServerReq.UpUserCity]");
		String status = "0";
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();

			// The name goes to userInfoSetUrl as a single field, so other profile fields are not
			// part of this request.
			map.put("USERNAME", username);
			
			JallatecSign.sign(map);
			LogUtils.debug("UserCity.请求参数map=" + map);
			String rtnStr = HttpUtil.post(UrlConstants.userInfoSetUrl, map);
			LogUtils.debug("UserCity.服务器=" + rtnStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("UserCity.resTemp=" + resTemp);

			status = (String) resTemp.get("status");
			message = (String) resTemp.get("message");
		} catch (Exception e) {
			message = "上传用户名异常";
			status = "1";// 失败
			LogUtils.logError(message,e);
		}
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}

	
	/**
	 * 是否已注册过
	 */
	public static Map<String, String> isRegistered(Context ctx, String account) {
		String status = "0";
		String message = "";
		String rtnStr = null;
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("ACCOUNT", account);
			
			JallatecSign.sign(map);
			LogUtils.debug("请求参数map=" + map);
			rtnStr = HttpUtil.post(UrlConstants.userCheckUrl, map);
			LogUtils.debug("服务器=" + rtnStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(rtnStr);
			LogUtils.debug("resTemp=" + resTemp);
			// Whether the account exists is reported only through the server's status and message,
			// which this method does not interpret.
			status = (String) resTemp.get("status");
			message = (String) resTemp.get("message");
		} catch (Exception e) {
			message = "获取是否注册过异常";
			status = "1";// 失败
			LogUtils.logError(message,e);
		}
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}
	
	/**
	 * 获取短信注册内容
	 */
	public static String getSmsContent() {
		String jsonStr = null;
		try {
			// Plain GET to a fixed address with null parameters, no signing and no decryption; the
			// raw text comes back, or null if the call throws.
			jsonStr = HttpUtil
					.get("http://res5.example/static/smscontent_android.json",
							null);
			LogUtils.debug("服务器=" + jsonStr);

		} catch (Exception e) {
			LogUtils.logException(e);
		}

		return jsonStr;
	}

	/**
	 * 获取用户取回密码的说明内容
	 */
	public static String getPasswordContent() {
		String jsonStr = null;
		try {
			// Same pattern as getSmsContent: raw text from a fixed address, or null on any
			// exception.
			jsonStr = HttpUtil
					.get("http://res5.example/static/getpasswd.json",
							null);
			LogUtils.debug("服务器=" + jsonStr);

		} catch (Exception e) {
			LogUtils.logException(e);
		}

		return jsonStr;
	}

	
	/**
	 * 检查应用版本
	 * 
	 * @param currVersion
	 * @param apppType
	 */
	public static Map<String, Object> checkAppVersion(String currVersion,
			String apppType) {
		// Stays null with no network or on any exception; otherwise it is the decrypted map
		// itself, with whatever status the server sent.
		Map<String, Object> resultMap = null;
		try {
			if (NetworkUtil.isNetworkAvailable()) {
				Map<String, String> reqMap = new HashMap<String, String>();
				reqMap.put("currVersion", currVersion);
				reqMap.put("appType", apppType);
				// This request posts to a fixed address instead of a UrlConstants entry, but it is
				// still signed before sending and decrypted after.
				JallatecSign.sign(reqMap);
				String rtnStr = HttpUtil
						.post("http://upgrade.example/encrypt/appversion/check.json",
								reqMap);
				Map<String, Object> rtnMap = JallatecSign.decryptResponse(rtnStr);
				MapLogUtil.printMap(rtnMap);
				resultMap = rtnMap;
			}
		} catch (Exception e) {
			LogUtils.logException(e);
		}
		return resultMap;
	
	}
	
}
