/*
 * Wraps each account and profile call to the server in a static method that returns only after the
 * reply arrives. Parameters go into a string map, JallatecSign.encryptReqParms is applied to that
 * map, and OkHttpUtil.postForm sends it. JallatecSign.decryptResponse then turns the reply into a
 * map whose status, message and data entries are read. Most methods fold the outcome into a small
 * map of "status" and "message" strings, replacing any exception with FAIL_OPT and a fixed local
 * message, so callers check the status instead of catching. The methods share no state. The last
 * three use fixed addresses, and two of them return the raw reply text without decrypting it.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;

import cn.com.jallatec.xiaoka.constant.URLConstant;
import cn.com.jallatec.xiaoka.domain.UserInfoDetails;
import cn.com.jallatec.xiaoka.interfaces.JallatecManager;
import cn.com.jallatec.xiaoka.sign.JallatecSign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发送给服务器请求
 * 
 * @title ServerReq.java
 *
 */
public class ServerReq {
	/** 请求成功状态“0” */
	public static final String SUCCESS_OPT = "0";
	/** 请求失败状态“1” */
	public static final String FAIL_OPT = "1";
	/** 请求超时状态“2” */
	public static final String NO_SERVICE_OPT = "2";
	/** 服务端请求返回状态key */
	public static final String KEY_STATUS = "status";
	/** 服务端请求返回提示信息key */
	public static final String KEY_MESSAGE = "message";
	/** 服务端请求返回数据含info的key */
	public static final String KEY_DATA = "data";
	/**
	 * 模仿用户打电话时的拨号操作
	 */
	public static final String SELECT_INSTENT="slect_instent";
	/**
	 * 播放默认音乐
	 */
	public static final String SELECT_MUSIC="slect_music";
	/**
	 * 发送指定的短信
	 */
	public static final String SELECT_BROCAST="slect_brocast";
	
	/**
	 * 注册
	 * @param phoneNum
	 * @param pwd
	 * @return
	 */
	public static Map<String, String> registerJallatec(Context context, String phoneNum, String pwd, String name){
		// The local status changes only in the catch block, so a failing status from the server is
		// passed through as received. If the decrypted reply is null or lacks a status key, the
		// result has no "status" entry at all.
		LogUtils.debug("[ServerReq.registerJallatec]");
		String status = SUCCESS_OPT;  // 失败“1”，成功“0”, 登录异常“2”
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("USERNAME", name); // 用户名
			map.put("PASSWORD", pwd);
			map.put("ACCOUNT", phoneNum);
			// Registration sends the version code here, while login sends the version name.
			map.put("APPVERSION", DeviceUtil.getVersionCode(context)); // 终端APP版本号
			map.put("OSVERSION", DeviceUtil.getBuildVersion()); // 系统版本号
			map.put("PLATFORM", "2"); // 终端平台 1-iphone，2-android
			map.put("SETTYPE", DeviceUtil.getPhoneBrand()); // 手机品牌
			// Sent as width*height in pixels, for example "1080*1920". The width comes from
			// display metrics and the height from ScreenUtil.
			map.put("SCREENSIZE",JallatecManager.getInstance().getApplicationContext().getResources().getDisplayMetrics().widthPixels+ "*" + ScreenUtil.getScreenHeight(JallatecManager.getInstance().getApplicationContext())); // 手机分辨率
			map.put("IP", DeviceUtil.getWirelseeIp());
			// The same map object is posted right after this call, so whatever the map holds once
			// encryptReqParms returns is what the server receives.
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_REGISTER, map);
			LogUtils.debug("服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("resTemp=" + resTemp);
			if (resTemp != null && resTemp.containsKey(KEY_STATUS)) {
				rtnMap.put("status", (String) resTemp.get(KEY_STATUS));
			}
			if (resTemp != null && resTemp.containsKey(KEY_MESSAGE)) {
				rtnMap.put("message", (String) resTemp.get(KEY_MESSAGE));
			} 
		} catch (Exception e) {
			status = FAIL_OPT;
			message = "请求注册出错";
			LogUtils.logError(message, e);
		}
		// This is only reached with a non-zero status after an exception. It then overwrites any
		// status or message already copied from the server.
		if (!SUCCESS_OPT.equals(status)) {
			rtnMap.put("status", status);
			rtnMap.put("message", message);
		}
		LogUtils.debug("rtnMap=" + rtnMap);
		return rtnMap;
	}

	/**
	 * 登录
	 * @param phoneNum
	 * @param pwd
	 * @return
	 */
	public static Map<String, String> loginJallatec(Context context, String phoneNum, String pwd){
		LogUtils.debug("[ServerReq.loginJallatec]");
		String status = SUCCESS_OPT; // 成功“0”，登录异常“1”，需要注册“2”;
		String message = "";
		String mark = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("ACCOUNT", phoneNum);
			map.put("PASSWORD", pwd);
			map.put("APPVERSION", DeviceUtil.getVersionName(context)); // 终端APP版本号
			map.put("OSVERSION", DeviceUtil.getBuildVersion()); // 系统版本号
			map.put("PLATFORM", "2"); // 终端平台 1-iphone，2-android
			map.put("SETTYPE", DeviceUtil.getPhoneBrand()); // 手机品牌
			map.put("SCREENSIZE",JallatecManager.getInstance().getApplicationContext().getResources().getDisplayMetrics().widthPixels+ "*" + ScreenUtil.getScreenHeight(JallatecManager.getInstance().getApplicationContext())); // 手机分辨率
			map.put("IP", DeviceUtil.getWirelseeIp());
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_LOGGIN, map);
			LogUtils.debug("服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("resTemp=" + resTemp);
			// A null decrypted reply throws here and is reported as FAIL_OPT. A status value that
			// is not a String fails the cast and ends the same way.
			status = (String) resTemp.get(KEY_STATUS);
			message = (String) resTemp.get(KEY_MESSAGE);
			if (SUCCESS_OPT.equals(status)) {
				JSONObject jsonObject = (JSONObject) resTemp.get(KEY_DATA);				
				if (jsonObject != null) {
					// getString throws if the data object has no "mark", which turns an otherwise
					// successful login into FAIL_OPT with the generic error message.
					mark = jsonObject.getString("mark");
				}
			}
		} catch (Exception e) {
			status = FAIL_OPT;
			message = "请求登录出错";
			LogUtils.logError("[ServerReq.loginJallatec]登录错误：", e);
		}
		// The message is added only when the status is not "0". Status and mark are always
		// present, with mark empty unless a successful reply carried one. A reply without a status
		// key yields a null "status" entry.
		if (!SUCCESS_OPT.equals(status)) {
			rtnMap.put("status", status);
			rtnMap.put("message", message);
		}
		rtnMap.put("status", status);
		rtnMap.put("mark", mark);
		LogUtils.debug("rtnMap=" + rtnMap);
		return rtnMap;
	}
	
	/**
	 * 登出
	 * @param jid
	 * @return
	 */
	public static Map<String, String> logoutJallatec(String jid){
		LogUtils.debug("[ServerReq.logoutJallatec] jid=" + jid);
		String status = SUCCESS_OPT;// 成功“0”，登录异常“1”，需要注册“2”;
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			// GUID is left out for a blank jid or one beginning with "null", such as "null/abc",
			// and the request is still sent without it.
			if (StringUtil.isNotBlank(jid) && !jid.startsWith("null")) {
				map.put("GUID", jid);
			}
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_LOGOUT, map);
			LogUtils.debug("服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("resTemp=" + resTemp);
			status = (String) resTemp.get(KEY_STATUS);
			if (SUCCESS_OPT.equals(status)) {
				JSONObject str = (JSONObject) resTemp.get(KEY_DATA);
			}
		} catch (Exception e) {
			status = FAIL_OPT;
			message = "logout出错";
			LogUtils.logError(message, e);
		}
		// The result always carries status, and carries message only when status is not "0".
		if (!SUCCESS_OPT.equals(status)) {
			rtnMap.put("status", status);
			rtnMap.put("message", message);
		}
		rtnMap.put("status", status);
		LogUtils.debug("rtnMap=" + rtnMap);
		return rtnMap;
	}
	
	/**
	 * 上传车型信息
	 * @param brand  轿车品牌
	 * @param model  轿车型号
	 * @param context
	 * @return 状态
	 */
	public static Map<String, String> upUserCar(Context context, int brand,int model){
		LogUtils.debug("[ServerReq.upUserCar]");
		String status = SUCCESS_OPT;
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			// brand goes under CARMODEL and model under CARTRIM, the same keys and address that
			// uploadUserInfo uses for these fields.
			map.put("CARMODEL", String.valueOf(brand));  
			map.put("CARTRIM", String.valueOf(model));

			JallatecSign.encryptReqParms(map);
			LogUtils.debug("请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_UPLOAD_INFO, map);
			LogUtils.debug("服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("resTemp=" + resTemp);
			status = (String) resTemp.get(KEY_STATUS);
			message = (String) resTemp.get(KEY_MESSAGE);
		} catch (Exception e) {
			status = FAIL_OPT;
			message = "上传车型异常";
			LogUtils.logError(message, e);
		}
		// Both entries are always set. When the reply lacks them they hold null rather than the
		// defaults above.
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}
	
	/**
	 * 上传用户吐槽
	 * @param tu  吐槽内容
	 * @param context
	 * @return 状态
	 */
	public static Map<String, String> UserUp(Context context, String tu){
		LogUtils.debug("[ServerReq.UserUp]");
		String status = SUCCESS_OPT;// 失败“1”，成功“0”
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			// The text is posted as CONTENT, and the result is handled exactly as in upUserCar.
			map.put("CONTENT", tu);
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_UPLOAD_TEASE, map);
			LogUtils.debug("服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("resTemp=" + resTemp);
			status = (String) resTemp.get(KEY_STATUS);
			message = (String) resTemp.get(KEY_MESSAGE);
		} catch (Exception e) {
			status = FAIL_OPT;
			message = "上传用户吐槽异常";
			LogUtils.logError(message, e);
		}
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}
	
	
	/**
	 * 获取用户信息内容
	 * 手机型号
	 * 获取城市名称
	 * 获取地址
	 * @return 用户信息
	 */
	public static UserInfoDetails getUserInfoAll(){
		// Returns null on any exception, on a status other than "0", or when the reply has no data
		// object. The status only decides whether the data is parsed.
		LogUtils.debug("[ServerReq.getUserInfo]");
		String status = SUCCESS_OPT;// 成功“0”，登录异常“1”，需要注册“2”
		String message = "";
		UserInfoDetails userInfoDetails = null;
		try {
			Map<String, String> map = new HashMap<String, String>();
			// The request carries no fields of its own before encryptReqParms is applied.
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_GET_MORE_INFO, map);
			LogUtils.debug("服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("resTemp=" + resTemp);
			status = (String) resTemp.get(KEY_STATUS);
			message = (String) resTemp.get(KEY_MESSAGE);
			if (SUCCESS_OPT.equals(status)) {
				JSONObject userJson = (JSONObject) resTemp.get(KEY_DATA);
				LogUtils.debug("getUserInfo.str=" + userJson);

				if (userJson != null) {
					if (userJson != null) {
						// The object is assigned before the fields are read. If a later getString
						// throws for a missing key, the catch below leaves a partly filled object
						// to be returned rather than null.
						userInfoDetails = new UserInfoDetails();
						userInfoDetails.setUSERID(userJson.getString("USERID"));					
						userInfoDetails.setGENDER(userJson.getString("GENDER"));					
						userInfoDetails.setCOUNTRY(userJson.getString("COUNTRY"));					
						userInfoDetails.setPROVINE(userJson.getString("PROVINE"));				
						userInfoDetails.setPROVINENAME(userJson.getString("PROVINENAME"));				
						userInfoDetails.setCITY(userJson.getString("CITY"));				
						userInfoDetails.setCITYNAME(userJson.getString("CITYNAME"));				
						userInfoDetails.setADDRESS(userJson.getString("ADDRESS"));				
						userInfoDetails.setBIRTHDAY(userJson.getString("BIRTHDAY"));				
						userInfoDetails.setBRANDID(userJson.getString("BRANDID"));				
						userInfoDetails.setBRANDNAME(userJson.getString("BRANDNAME"));				
						userInfoDetails.setMODELID(userJson.getString("MODELID"));				
						userInfoDetails.setIMGURL(userJson.getString("IMGURL"));				
						userInfoDetails.setUSERNAME(userJson.getString("USERNAME"));			
						userInfoDetails.setACCOUNT(userJson.getString("ACCOUNT"));				
						userInfoDetails.setMODELNAME(userJson.getString("MODELNAME"));				
						userInfoDetails.setTRIMID(userJson.getString("TRIMID"));
						userInfoDetails.setCROWD(userJson.getString("CROWD"));
						userInfoDetails.setAPPID(userJson.getString("APPID"));
					}
				}
			}				

		} catch (Exception e) {
			LogUtils.logError("获取用户信息异常", e);
		}
		return userInfoDetails;
	}
	
	
	/**
	 * 获取用户信息内容
	 * 手机型号
	 * 获取城市名称
	 * 获取地址
	 * @param context
	 * @return 用户信息
	 */
	public static UserInfoDetails getUserInfo(Context context){
		LogUtils.debug("[ServerReq.getUserInfo]");
		String status = SUCCESS_OPT;// 成功“0”，登录异常“1”，需要注册“2”
		String message = "";
		UserInfoDetails userInfoDetails = null;
		try {
			Map<String, String> map = new HashMap<String, String>();
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_GET_INFO, map);
			LogUtils.debug("服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("resTemp=" + resTemp);
			status = (String) resTemp.get(KEY_STATUS);
			message = (String) resTemp.get(KEY_MESSAGE);
			// toString throws when the reply has no data entry. That failure, like any other in
			// this method, is only logged.
			String str = resTemp.get(KEY_DATA).toString();
			LogUtils.debug("[getUserInfo]=" + str);
		} catch (Exception e) {
			LogUtils.logError("获取用户信息异常", e);
		}
		return userInfoDetails;
	}
	
	/**
	 * 上传用户信息
	 * @param userInfoMap
	 * @return
	 */
	public static Map<String, String> uploadUserInfo(Map<String, String> userInfoMap){
		LogUtils.debug("uploadUserInfo");
		// Returns null, not a status map, when offline or when the input map is null or empty, so
		// callers must check for null before reading the status.
		if(!NetworkUtil.isNetworkConnected() || null == userInfoMap || userInfoMap.isEmpty()){
			LogUtils.error("无网络，或者用户信息参数为空");
			return null;
		}
		Map<String, String> rtnMap = new HashMap<String, String>();
		String status = SUCCESS_OPT;// 成功“0”，登录异常“1”，需要注册“2”
		String message = "";
		try {
			Map<String, String> map = new HashMap<String, String>();
			// Only these nine keys are copied and any other key is dropped. A key present with a
			// null value is copied as null, and input holding only other keys leads to an empty
			// map being posted.
			if (userInfoMap.containsKey("GENDER")) {
				map.put("GENDER", userInfoMap.get("GENDER")); // 性别（0-男,1-女）
			}
			if (userInfoMap.containsKey("COUNTRY")) {
				map.put("COUNTRY", userInfoMap.get("COUNTRY")); // 国家代码
			}
			if (userInfoMap.containsKey("PROVINE")) {
				map.put("PROVINE", userInfoMap.get("PROVINE")); // 省份代码
			}
			if (userInfoMap.containsKey("CITY")) {
				map.put("CITY", userInfoMap.get("CITY")); // 城市ID
			}
			if (userInfoMap.containsKey("ADDRESS")) {
				map.put("ADDRESS", userInfoMap.get("ADDRESS")); // 地址
			}
			if (userInfoMap.containsKey("CARMODEL")) {
				map.put("CARMODEL", userInfoMap.get("CARMODEL")); // 轿车品牌
			}
			if (userInfoMap.containsKey("CARTRIM")) {
				map.put("CARTRIM", userInfoMap.get("CARTRIM")); // 轿车型号
			}
			if (userInfoMap.containsKey("BIRTHDAY")) {
				map.put("BIRTHDAY", userInfoMap.get("BIRTHDAY")); // 出生日期
			}
			if (userInfoMap.containsKey("IMGURL")) {
				map.put("IMGURL", userInfoMap.get("IMGURL")); // 图片文件URL
			}
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_UPLOAD_INFO, map);
			LogUtils.debug("服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("resTemp=" + resTemp);
			// A reply missing either key leaves null in the returned map, while any exception
			// replaces both with FAIL_OPT and the fixed message.
			status = (String) resTemp.get(KEY_STATUS);
			message = (String) resTemp.get(KEY_MESSAGE);
		} catch (Exception e) {
			status = FAIL_OPT;
			message = "上传用户信息搜集异常";
			LogUtils.logError("[ServerReq.uploadUserInfo]:", e);
		}
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}
	
	/**
	 * Posts the city and province to the same upload address as uploadUserInfo, and returns status
	 * and message under the same rules as upUserCar.
	 */
	public static Map<String, String> UpUserCity(Context context, String city, String provine) {
		LogUtils.debug("[ServerReq.UpUserCity]");
		String status = SUCCESS_OPT;// 失败“1”，成功“0”, 登录异常“2”
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("CITY", city);
			map.put("PROVINE", provine);
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("UserCity.请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_UPLOAD_INFO, map);
			LogUtils.debug("UserCity.服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("UserCity.resTemp=" + resTemp);
			status = (String) resTemp.get(KEY_STATUS);
			message = (String) resTemp.get(KEY_MESSAGE);

		} catch (Exception e) {
			status = FAIL_OPT;
			message = "上传城市异常";
			LogUtils.logError(message, e);
		}
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}
	
	/**
	 * Sends only USERNAME to the shared profile upload address. Result handling matches
	 * UpUserCity.
	 */
	public static Map<String, String> SetName(Context context, String name) {
		LogUtils.debug("[ServerReq.UpUserCity]");
		String status = SUCCESS_OPT;// 失败“1”，成功“0”, 登录异常“2”
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("USERNAME", name);
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("UserCity.请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_UPLOAD_INFO, map);
			LogUtils.debug("UserCity.服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("UserCity.resTemp=" + resTemp);
			status = (String) resTemp.get(KEY_STATUS);
			message = (String) resTemp.get(KEY_MESSAGE);

		} catch (Exception e) {
			status = FAIL_OPT;
			message = "上传用户名异常";
			LogUtils.logError(message, e);
		}
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}
	
	/**
	 * Asks about a single ACCOUNT. The answer is carried only by the returned status string, and
	 * any failure maps to FAIL_OPT.
	 */
	public static Map<String, String> isRegister(Context context, String phonenumber) {
		String status = SUCCESS_OPT; // 成功“0”，失败“1”,已经注册“2”;
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("ACCOUNT", phonenumber);
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_CHECK_IS_REGISTER, map);
			LogUtils.debug("服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("resTemp=" + resTemp);
			status = (String) resTemp.get(KEY_STATUS);
			message = (String) resTemp.get(KEY_MESSAGE);

		} catch (Exception e) {
			status = FAIL_OPT;
			message = "获取是否注册过异常";
			LogUtils.logError(message, e);
		}
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		return rtnMap;
	}
	
	/**
	 * 修改密码
	 * @param context
	 * @param phonenumber
	 * @param pwd
	 */
	public static Map<String, String> forgetPassword(Context context, String phonenumber, String pwd){
		// Both the try and the catch reassign this before it is read, so the FAIL_OPT start value
		// never reaches the result.
		String status = FAIL_OPT;// 失败“1”，成功“0”
		String message = "";
		Map<String, String> rtnMap = new HashMap<String, String>();
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("ACCOUNT", phonenumber);
			map.put("NEWPASSWORD", pwd);
			
			JallatecSign.encryptReqParms(map);
			LogUtils.debug("请求参数map=" + map);
			String responseStr = OkHttpUtil.postForm(URLConstant.URL_USER_ALTER_PWD, map);
			LogUtils.debug("服务器=" + responseStr);
			Map<String, Object> resTemp = JallatecSign.decryptResponse(responseStr);
			LogUtils.debug("resTemp=" + resTemp);
			status = (String) resTemp.get(KEY_STATUS);
			message = (String) resTemp.get(KEY_MESSAGE);
		} catch (Exception e) {
			status = FAIL_OPT;
			message = "请求修改密码出错";
			LogUtils.logError(message, e);
		}
		rtnMap.put("status", status);
		rtnMap.put("message", message);
		LogUtils.debug("rtnMap=" + rtnMap);
		return rtnMap;
	}
	
	/**
	 * 获取第三方短信文本内容
	 * @return
	 */
	public static String SmsFriend(){
		String responseStr = null;
		try {
			// A GET with no parameters to a fixed address. The reply text is returned without
			// decryption, or null if the request throws.
			responseStr = OkHttpUtil.getForm("http://res5.vendor.example/static/smscontent_android.json", null);
			LogUtils.debug("服务器=" + responseStr);
		} catch (Exception e) {
			LogUtils.logException(e);
		}
		return responseStr;
	}
	
	/**
	 * 实时获取定位手机号
	 * @return
	 */
	public static String positionPhone(){
		String responseStr = null;
		try {
			// Same pattern as SmsFriend: the raw reply text, or null when the request throws.
			responseStr = OkHttpUtil.getForm("http://res5.vendor.example/static/getpasswd.json", null);
			LogUtils.debug("服务器=" + responseStr);
		} catch (Exception e) {
			LogUtils.logException(e);
		}
		return responseStr;
	}
	
	/**
	 * 版本升级检查
	 * @return
	 */
	public static Map<String,Object> updateVersion(String currVersion, String appType){
		String responseStr = null;
		Map<String, Object> map = null;
		try {
			// The offline check sits inside the try, so both an offline device and any later
			// exception yield null.
			if(!NetworkUtil.isNetworkConnected() ){
				return null;
			}
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("currVersion", currVersion);
			paramMap.put("appType", appType);
			JallatecSign.encryptReqParms(paramMap);
			responseStr = OkHttpUtil.postForm("http://upgrade.vendor.example/encrypt/appversion/check.json", paramMap);
			// The whole decrypted map is returned as is, unlike the status methods above, which
			// reduce it to status and message strings.
			map = JallatecSign.decryptResponse(responseStr);
			HttpPrintLog.iResp(map);
		} catch (Exception e) {
			LogUtils.logException(e);
			map = null;
		}
		return map;
	}
	
	
}
