/*
 * Wraps the app's server calls as static methods: location upload, nearby-user radar, dropping and
 * looking up eggs, red packets, navigation search history, deletions and file uploads. Each method
 * builds a parameter map, signs it with JallatecSign and posts it through HttpUtil. It then turns
 * the decrypted reply into a map, a list or beans. Success is read from the reply's "status" entry
 * as the string "0", with "message" and "data" alongside. Calls can chain: uploadLocation may go
 * on to receiveRedPacket, which calls getRedPacketDetails, or to getPositionEgg, and the last two
 * can open a dialog over the top activity in ActivityStack.
 */
package cn.com.jallatec.xiaoka.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.callback.ActivityStack;
import cn.com.jallatec.xiaoka.communicate.msg.CallActivity;
import cn.com.jallatec.xiaoka.constant.UrlConstants;
import cn.com.jallatec.xiaoka.dialog.EggRecordDialog;
import cn.com.jallatec.xiaoka.dialog.HitEggDialog;
import cn.com.jallatec.xiaoka.dialog.RedPacketDialog;
import cn.com.jallatec.xiaoka.domain.EggList.Egginfo;
import cn.com.jallatec.xiaoka.domain.EggList;
import cn.com.jallatec.xiaoka.domain.Optime;
import cn.com.jallatec.xiaoka.domain.RadarBean;
import cn.com.jallatec.xiaoka.domain.RedPacked;
import cn.com.jallatec.xiaoka.domain.RedPacketDetails;
import cn.com.jallatec.xiaoka.domain.UploadLocationResult;
import cn.com.jallatec.xiaoka.domain.UserInfoDTO;
import cn.com.jallatec.xiaoka.library.okhttp.FileTransfer;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.RadarList;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.view.SplashActivity;

import com.amap.api.location.AMapLocation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器请求封装类
 **/
public class ServerRequests {

    /**
     * 上传位置api
     *
     * @param longitude
     * @param latitude
     * @param city
     * @return
     */
    public static Map<String, Object> uploadLocation(String longitude, String latitude, String city, String addr) {
        // Offline, this returns null rather than a map, so callers must check for null before
        // reading status. Every path past this check ends with a non-null map.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;
        // rtnMap stays null until decryption succeeds. errCode stays "0" unless the outer catch
        // runs, and only then are status and message overwritten at the end.
        Map<String, Object> rtnMap = null;
        String errCode = "0";
        String errMsg = "";
        try {
            LogUtils.debug("[ServerReqActivities.uploadLocation]");
            Map<String, String> reqMap = new HashMap<>();
            // Keys are sent exactly as spelled, including longtitude, the same spelling every
            // request in this class uses for longitude.
            reqMap.put("longtitude", longitude);
            reqMap.put("latitude", latitude);
            reqMap.put("cityname", city);
            reqMap.put("fulladdress", addr);
            LogUtils.debug("reqMap=" + reqMap);
            // sign receives the filled map, and that same map object is then posted, so any new
            // parameter has to be put in above this call.
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.commitAppGeoUrl, reqMap);
            LogUtils.debug("uploadLocation服务器=" + res);
            // The decrypted map supplies the status, message and data entries read below. If
            // decryption or the post throws, rtnMap stays null and the outer catch produces a
            // status "1" map instead.
            rtnMap = JallatecSign.decryptResponse(res);
            // Messages are handled only when the location upload itself succeeded. Status is
            // compared as the string "0", so a numeric or missing status counts as failure.
            if ("0".equals(rtnMap.get("status"))) {
                // Errors while handling the returned messages are caught here and only logged. The
                // returned map keeps the server's own status even when a follow-up red packet or
                // egg call fails.
                try {
                    // data is turned back into JSON text and parsed with GsonUtil into
                    // UploadLocationResult. A missing data entry makes toString throw, which lands
                    // in the inner catch.
                    String data = rtnMap.get("data").toString();
                    GsonUtil gsonUtil = new GsonUtil();
                    UploadLocationResult uploadLocationResult = gsonUtil.fromJson(data, UploadLocationResult.class);
                    // 上传地理位置成功后 调用领取红包接口，再翻开红包详情
                    if (uploadLocationResult.userMsgList != null && uploadLocationResult.userMsgList.size() > 0) {
                        // Only the first entry of userMsgList is examined. Type "2" is a red
                        // packet, received at once when the hit_red_packet flag under set_config
                        // is on, which is the default. Its messageid becomes the red packet id.
                        // receiveRedPacket then fetches the details, which may show the red packet
                        // dialog.
                        if ("2".equals(uploadLocationResult.userMsgList.get(0).type) && SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "hit_red_packet", true)) {
                            receiveRedPacket("" + uploadLocationResult.userMsgList.get(0).messageid);
                        }
                    }
                    // 普通彩蛋
                    if (uploadLocationResult.userMsgList != null && uploadLocationResult.userMsgList.size() > 0) {
                        // Type "1" is an ordinary egg, handled when the hit_egg flag is on, which
                        // is the default. The three type checks test the same first entry, so at
                        // most one of the branches acts per call.
                        if ("1".equals(uploadLocationResult.userMsgList.get(0).type) && SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "hit_egg", true)) {
                            // The egg request needs a current fix. With no location service, or no
                            // last location yet, the egg is skipped without any log.
                            if (LocationServiceProvider.getLocationService() != null && LocationServiceProvider
                                    .getLocationService().getLastLocation() != null) {
                                AMapLocation aMapLocation = LocationServiceProvider.getLocationService()
                                        .getLastLocation();
                                // Page size "10" and page "1" are fixed. The address is the plain
                                // concatenation of city, district, street and street number; for
                                // example, city A, district B, street C and number 5 give "ABC5".
                                // The final "0" means getPositionEgg sends no isvirtual key.
                                getPositionEgg("" + uploadLocationResult.userMsgList.get(0).messageid, "" + aMapLocation.getLongitude(), "" + aMapLocation.getLatitude(), "" + "10", "" + "1", aMapLocation.getCity(), aMapLocation.getCity() + aMapLocation.getDistrict() + aMapLocation.getStreet() + aMapLocation.getStreetNum(), "0");
                            }
                        }
                    }
                    // 虚拟彩蛋
                    if (uploadLocationResult.userMsgList != null && uploadLocationResult.userMsgList.size() > 0) {
                        // Type "3" is a virtual egg. It shares the hit_egg switch with type "1",
                        // so turning that setting off stops both kinds.
                        if ("3".equals(uploadLocationResult.userMsgList.get(0).type) && SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "hit_egg", true)) {
                            if (LocationServiceProvider.getLocationService() != null && LocationServiceProvider
                                    .getLocationService().getLastLocation() != null) {
                                AMapLocation aMapLocation = LocationServiceProvider.getLocationService()
                                        .getLastLocation();
                                // This is the same call as for the ordinary egg except for the
                                // final "1". That value makes getPositionEgg add isvirtual=1 to
                                // its request.
                                getPositionEgg("" + uploadLocationResult.userMsgList.get(0).messageid, "" + aMapLocation.getLongitude(), "" + aMapLocation.getLatitude(), "" + "10", "" + "1", aMapLocation.getCity(), aMapLocation.getCity() + aMapLocation.getDistrict() + aMapLocation.getStreet() + aMapLocation.getStreetNum(), "1");
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logError("上传地理位置出错", e);
                }
            }
        } catch (Exception e) {
            // Reached when the post, decryption or anything outside the inner try throws. The code
            // and text set here replace whatever status the reply carried.
            errCode = "1";
            errMsg = "上传地理位置出错";
            LogUtils.logError("上传地理位置出错", e);
        }

        // Makes every online path return a non-null map. For example, an exception inside post
        // leaves rtnMap null, and the caller gets only status "1" and the error text.
        if (rtnMap == null)
            rtnMap = new HashMap<>();
        if (!"0".equals(errCode)) {
            rtnMap.put("status", errCode);
            rtnMap.put("message", errMsg);
        }
        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;
    }

    /**
     * 根据位置经纬度查找附近用户
     *
     * @param longitude
     * @param latitude
     * @param seletedCount
     * @return
     */
    public static RadarList searchRadar(String longitude, String latitude, int seletedCount) {
        // Offline gives null. The same null also comes back for a non-zero status, for a missing
        // data object, or for an exception before the result object exists, so null alone does not
        // tell the caller why.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;
        // radarList stays null until a successful reply with data is seen. Once created, it is
        // returned even if later parsing throws, and then it carries status and message but no
        // datas.
        RadarList radarList = null;
        try {
            LogUtils.debug("[ServerReqActivities.searchRadar] randomPeople=" + seletedCount + ", longitude=" + longitude + ", latitude=" + latitude);
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("longtitude", longitude);
            reqMap.put("latitude", latitude);
            // Radius and seconds are sent as fixed large values, and the request always asks for
            // the first page of 10 users.
            reqMap.put("Radius", "100000000");

            // selectedcount is kept within 1 to 10: values in that range pass through and anything
            // else becomes 5. For example, 3 sends "3", while 0, -1 or 12 send "5".
            if (seletedCount > 0 && seletedCount <= 10)
                reqMap.put("selectedcount", seletedCount + "");
            else
                reqMap.put("selectedcount", "5");

            reqMap.put("seconds", "100000000");
            reqMap.put("pagesize", "10");
            reqMap.put("pagenum", "1");
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.nearbyUsersUrl, reqMap);
            LogUtils.debug("searchRadar.服务器=" + res);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(res);
            LogUtils.debug("searchRadar. 解密后 =" + resTemp);
            // The cast expects status to be a String. Any other type throws ClassCastException,
            // which the outer catch turns into a null result.
            String retCode = (String) resTemp.get("status");
            if ("0".equals(retCode)) {
                // Here data must be a JSONObject holding recomenduser and searchuserlist, unlike
                // the list calls below, which read a JSONArray.
                JSONObject jsonRoot = (JSONObject) resTemp.get("data");
                if (jsonRoot != null) {

                    radarList = new RadarList();
                    radarList.setStatus(retCode);
                    radarList.setMessage((String) resTemp.get("message"));

                    RadarList.MDatas datas = new RadarList.MDatas();
                    // getJSONObject throws when recomenduser is absent or not an object. That ends
                    // parsing through the outer catch and leaves radarList without datas.
                    JSONObject recemenduser = jsonRoot.getJSONObject("recomenduser");
                    // 精选推荐
                    if (recemenduser != null) {
                        LogUtils.debug("json recomenduser=" + recemenduser.toString());
                        RadarList.RecomenduserBean recomenduserBean = new RadarList.RecomenduserBean();
                        JSONObject userObject = recemenduser.getJSONObject("userInfoDTO");
                        RadarList.UserInfoDTO userInfoDTO = new RadarList.UserInfoDTO();
                        // Every getString here requires its key, so one missing field aborts the
                        // whole parse. The reply key for the picture is imgUrl, stored through
                        // setImgurl.
                        userInfoDTO.setAccount(userObject.getString("account"));
                        userInfoDTO.setImgurl(userObject.getString("imgUrl"));
                        userInfoDTO.setUserid(userObject.getString("userid"));
                        userInfoDTO.setGender(userObject.getString("gender"));
                        userInfoDTO.setCrwod(userObject.getString("crwod"));
                        userInfoDTO.setCountry(userObject.getString("country"));
                        userInfoDTO.setProvine(userObject.getString("provine"));
                        userInfoDTO.setProvineName(userObject.getString("provineName"));
                        userInfoDTO.setCity(userObject.getString("city"));
                        userInfoDTO.setCityName(userObject.getString("cityName"));
                        userInfoDTO.setAddress(userObject.getString("address"));
                        userInfoDTO.setBirthday(userObject.getString("birthday"));
                        userInfoDTO.setBrandid(userObject.getString("brandid"));
                        userInfoDTO.setBrandName(userObject.getString("brandName"));
                        userInfoDTO.setModelid(userObject.getString("modelid"));
                        userInfoDTO.setModelName(userObject.getString("modelName"));
                        userInfoDTO.setTrimid(userObject.getString("trimid"));
                        userInfoDTO.setAppid(userObject.getString("appid"));

                        recomenduserBean.setUserInfoDTO(userInfoDTO);

                        recomenduserBean.setDisplaycount(recemenduser.getString("displaycount"));
                        recomenduserBean.setDistance(recemenduser.getString("distance"));

                        // The featured user's playlist becomes AudioBeans in the order the server
                        // sent them, with upper-case keys for every audio field.
                        JSONArray playlist = recemenduser.getJSONArray("playlist");
                        if (playlist != null) {
                            List<AudioBean> audioBeanList = new ArrayList<>();
                            for (int i = 0; i < playlist.length(); i++) {
                                AudioBean audioBean = new AudioBean();
                                JSONObject object = playlist.getJSONObject(i);

                                audioBean.albumName = object.getString("ALBUMNAME");
                                audioBean.artist = object.getString("ANCHOR");
                                audioBean.from = object.getString("AUDIOFROM");
                                // AUDIOTIME and PLAYTIME must be integer strings. Integer.parseInt
                                // throws on anything else, such as "12.5" or an empty string, and
                                // that aborts the whole radar parse.
                                audioBean.duration = Integer.parseInt(object.getString("AUDIOTIME"));
                                audioBean.description = object.getString("DESCRIPTIONS");
                                audioBean.cover = object.getString("ICONURL");
                                audioBean.categoryId = object.getString("PLAYCATEID");
                                audioBean.aid = object.getString("PLAYID");
                                audioBean.currentPlayTime = Integer.parseInt(object.getString("PLAYTIME"));
                                audioBean.playurl = object.getString("PLAYURL");
                                audioBean.title = object.getString("TITLE");
                                audioBeanList.add(audioBean);
                            }
                            recomenduserBean.setPlaylist(audioBeanList);
                        }
                        datas.setRecomenduser(recomenduserBean);
                    }
                    // 搜索到的用户列表
                    JSONArray array = jsonRoot.getJSONArray("searchuserlist");
                    // The list is created even when the array yields no entries, so datas gets a
                    // non-null searchuserlist whenever parsing reaches the end.
                    List<RadarList.MyUserInfoDTO> dtos = new ArrayList<>();
                    if (array != null) {
                        // Each found user pairs the nested userInfoDTO with that entry's own
                        // distance and displaycount, both kept as strings exactly as sent.
                        for (int i = 0; i < array.length(); i++) {
                            RadarList.MyUserInfoDTO myUserInfoDTO = new RadarList.MyUserInfoDTO();

                            RadarList.UserInfoDTO userInfoDTO = new RadarList.UserInfoDTO();
                            JSONObject object = array.getJSONObject(i);
                            JSONObject userObject = object.getJSONObject("userInfoDTO");
                            userInfoDTO.setUserid(userObject.getString("userid"));
                            userInfoDTO.setAccount(userObject.getString("account"));
                            userInfoDTO.setGender(userObject.getString("gender"));
                            userInfoDTO.setCrwod(userObject.getString("crwod"));
                            userInfoDTO.setCountry(userObject.getString("country"));
                            userInfoDTO.setProvine(userObject.getString("provine"));
                            userInfoDTO.setProvineName(userObject.getString("provineName"));
                            userInfoDTO.setCity(userObject.getString("city"));
                            userInfoDTO.setCityName(userObject.getString("cityName"));
                            userInfoDTO.setAddress(userObject.getString("address"));
                            userInfoDTO.setBirthday(userObject.getString("birthday"));
                            userInfoDTO.setBrandid(userObject.getString("brandid"));
                            userInfoDTO.setBrandName(userObject.getString("brandName"));
                            userInfoDTO.setModelid(userObject.getString("modelid"));
                            userInfoDTO.setModelName(userObject.getString("modelName"));
                            userInfoDTO.setImgurl(userObject.getString("imgUrl"));
                            userInfoDTO.setTrimid(userObject.getString("trimid"));
                            userInfoDTO.setAppid(userObject.getString("appid"));

                            String displaycount = object.getString("displaycount");
                            String distance = object.getString("distance");

                            myUserInfoDTO.setUserInfoDTO(userInfoDTO);
                            myUserInfoDTO.setDistance(distance);
                            myUserInfoDTO.setDisplaycount(displaycount);
                            dtos.add(myUserInfoDTO);
                        }
                    }
                    // datas is attached only after both the featured user and the search list
                    // parsed. A failure in either part leaves radarList without datas.
                    datas.setSearchuserlist(dtos);
                    radarList.setDatas(datas);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("雷达搜索异常", e);
        }
        return radarList;
    }

    /**
     * 获取自己的雷达记录列表
     *
     * @param pageNum
     * @param pageSize
     * @return
     */
    public static List<RadarBean> getMyRadarList(int pageNum, int pageSize) {
        // Offline gives null. Any other failure returns the list as built so far, often empty, so
        // callers cannot tell a server error from having no records.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;
        // Records parsed before an exception stay in the list. For example, if the third record
        // lacks a field, the first two are returned.
        List<RadarBean> list = new ArrayList<>();
        try {
            LogUtils.debug("[ServerReqActivities.getMyRadarList]");
            Map<String, String> reqMap = new HashMap<>();
            // Both paging values are sent as decimal strings without any range check.
            reqMap.put("pagesize", String.valueOf(pageSize));
            reqMap.put("pagenum", String.valueOf(pageNum));
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.myMusicRadarListUrl, reqMap);
            LogUtils.debug("getMyRadarList.服务器=" + res);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(res);
            LogUtils.debug("getMyRadarList.解密=" + resTemp);
            String retCode = (String) resTemp.get("status");
            // The cast expects data to be a JSONArray. An object or other type throws, and the
            // list stays empty.
            JSONArray jsonRoot = (JSONArray) resTemp.get("data");
            // When status is missing, retCode.equals throws; the catch below swallows it and
            // returns the empty list.
            if (retCode.equals("0") && jsonRoot != null) {
                for (int i = 0; i < jsonRoot.length(); i++) {
                    JSONObject jsonObject = jsonRoot.getJSONObject(i);
                    RadarBean bean = new RadarBean();
                    bean.setAppid(jsonObject.getString("appid"));
                    bean.setFormattime(jsonObject.getString("formattime"));
                    bean.setId(jsonObject.getString("id"));
                    // The Optime comes from the bean and is filled in place, so RadarBean must
                    // hand out a non-null Optime for this to work.
                    Optime optime = bean.getOptime();
                    JSONObject objectTime = jsonObject.getJSONObject("optime");
                    // The time parts are copied one by one as strings from the nested optime
                    // object. Each of the ten keys is required.
                    optime.setDate(objectTime.getString("date"));
                    optime.setDay(objectTime.getString("day"));
                    optime.setHours(objectTime.getString("hours"));
                    optime.setMinutes(objectTime.getString("minutes"));
                    optime.setMonth(objectTime.getString("month"));
                    optime.setNanos(objectTime.getString("nanos"));
                    optime.setSeconds(objectTime.getString("seconds"));
                    optime.setTime(objectTime.getString("time"));
                    optime.setTimezoneOffset(objectTime.getString("timezoneOffset"));
                    optime.setYear(objectTime.getString("year"));

                    bean.setPhone(jsonObject.getString("phone"));
                    bean.setRecommendusergender(jsonObject.getString("recommendusergender"));
                    bean.setRecommenduserid(jsonObject.getString("recommenduserid"));
                    bean.setRecommendusername(jsonObject.getString("recommendusername"));
                    bean.setRecommenduserurl(jsonObject.getString("recommenduserurl"));
                    bean.setStatus(jsonObject.getString("status"));
                    bean.setUsergender(jsonObject.getString("usergender"));
                    bean.setUserid(jsonObject.getString("userid"));
                    bean.setUsername(jsonObject.getString("username"));
                    list.add(bean);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("获取我的雷达记录异常", e);
        }
        LogUtils.debug("list.size=" + list.size());
        return list;
    }

    /**
     * 埋彩蛋api
     *
     * @param status          彩蛋状态
     * @param longitude       经度
     * @param latitude        纬度
     * @param playid          音频aid
     * @param playtype        音频类型
     * @param category        音频分类id
     * @param useraudiourl    用户录音url地址
     * @param count           用户点赞数量
     * @param city            城市名字
     * @param useraudiostatus 用户录音状态值
     * @param addr            详细地址
     * @return
     */
    public static Map<String, Object> commitEggs(String status, String longitude, String latitude, String
            playid, String playtype, String category, String useraudiourl, String count, String city, String
                                                         useraudiostatus, String addr) {
        // Offline gives null. Otherwise the decrypted reply is returned unchanged, or a status "1"
        // map if any step throws.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;
        Map<String, Object> rtnMap = null;
        String errMsg = "";
        String errCode = "0";
        try {
            LogUtils.debug("[ServerReqActivities.commitEggs]");
            Map<String, String> reqMap = new HashMap<>();
            // All eleven arguments are sent as given, with no checks. category goes under the
            // cateid key, city under cityname and addr under fulladdress.
            reqMap.put("status", status);
            reqMap.put("longtitude", longitude);
            reqMap.put("latitude", latitude);
            reqMap.put("playid", playid);
            reqMap.put("playtype", playtype);
            reqMap.put("cateid", category);
            reqMap.put("useraudiourl", useraudiourl);
            reqMap.put("count", count);
            reqMap.put("cityname", city);
            reqMap.put("useraudiostatus", useraudiostatus);
            reqMap.put("fulladdress", addr);
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.commitEggsUrl, reqMap);
            LogUtils.debug("commitEggs.服务器=" + res);
            // data is not parsed here; callers read status, message and data straight from the
            // returned map.
            rtnMap = JallatecSign.decryptResponse(res);
            LogUtils.debug("commitEggs.rtnMap=" + rtnMap);
        } catch (Exception e) {
            errMsg = "埋彩蛋出错";
            errCode = "1";
            LogUtils.logError("埋彩蛋出错", e);
        }

        if (rtnMap == null)
            rtnMap = new HashMap<>();
        if (!"0".equals(errCode)) {
            rtnMap.put("status", errCode);
            rtnMap.put("message", errMsg);
        }

        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;
    }

    /**
     * 查询彩蛋详情
     *
     * @param eggid   彩蛋id
     * @param eggtype 彩蛋类型
     * @return
     */
    public static Map<String, Object> queryMyCommitEggs(String eggid, String eggtype) {

        // Offline gives null. Otherwise the result holds the server's keys, plus typed entries
        // added when the query succeeds.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;

        Map<String, Object> rtnMap = null;
        String errCode = "0";
        String errMsg = "";
        try {
            LogUtils.debug("[ServerReqActivities.queryMyCommitEggs]");
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("eggid", eggid);
            reqMap.put("eggtype", eggtype);

            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);

            String res = HttpUtil.post(UrlConstants.eggDetailInfoUrl, reqMap);
            LogUtils.debug("服务器=" + res);
            rtnMap = JallatecSign.decryptResponse(res);
            LogUtils.debug("queryMyCommitEggs.rtnMap=" + rtnMap);
            // On success the raw data object stays in the map, and typed copies are added under
            // eggplayinfo, egginfo and UserInfoDTO.
            if ("0".equals(rtnMap.get("status"))) {
                JSONObject data = (JSONObject) rtnMap.get("data");
                if (data != null) {
                    LogUtils.debug("data process");
                    // getJSONObject requires eggplayinfo. Without it, the outer catch sets status
                    // "1" even though the server reported success.
                    JSONObject playInfoJson = data.getJSONObject("eggplayinfo");
                    AudioBean audioBean = null;
                    // An object whose text is blank after trimming is skipped, so the eggplayinfo
                    // entry can be absent from the returned map.
                    if (playInfoJson != null && StringUtil.isNotEmpty(playInfoJson.toString().trim())) {
                        audioBean = new AudioBean();
                        // The description key here is DESCRIPTION, not DESCRIPTIONS as in the
                        // radar reply. Duration and play time are not read.
                        audioBean.artist = playInfoJson.getString("ANCHOR");
                        audioBean.cover = playInfoJson.getString("ICONURL");
                        audioBean.description = playInfoJson.getString("DESCRIPTION");
                        audioBean.from = playInfoJson.getString("AUDIOFROM");
                        audioBean.albumName = playInfoJson.getString("ALBUMNAME");
                        audioBean.title = playInfoJson.getString("TITLE");
                        audioBean.aid = playInfoJson.getString("ID");
                        audioBean.playurl = playInfoJson.getString("PLAYURL");
                        audioBean.aid = playInfoJson.getString("PLAYID"); // aid 最终以 PLAYID 为准
                        rtnMap.put("eggplayinfo", audioBean);
                    }
                    // egginfo is required, and every field is copied as a string into an Egginfo.
                    // Any missing key sends the whole query to the status "1" path.
                    JSONObject eggInfoJson = data.getJSONObject("egginfo");
                    Egginfo eggInfo = new Egginfo();
                    eggInfo.setFulladdress(eggInfoJson.getString("fulladdress"));
                    eggInfo.setSubtime(eggInfoJson.getString("subtime"));
                    eggInfo.setPlaytype(eggInfoJson.getString("playtype"));
                    eggInfo.setOptime(eggInfoJson.getString("optime"));
                    eggInfo.setLatitude(eggInfoJson.getString("latitude"));
                    eggInfo.setCityname(eggInfoJson.getString("cityname"));
                    eggInfo.setIp(eggInfoJson.getString("ip"));
                    eggInfo.setOpuser(eggInfoJson.getString("opuser"));
                    eggInfo.setLongtitude(eggInfoJson.getString("longtitude"));
                    eggInfo.setCount(eggInfoJson.getString("count"));
                    eggInfo.setUserid(eggInfoJson.getString("userid"));
                    eggInfo.setUseraudiourl(eggInfoJson.getString("useraudiourl"));
                    eggInfo.setPlayid(eggInfoJson.getString("playid"));
                    eggInfo.setCateid(eggInfoJson.getString("cateid"));
                    eggInfo.setAppid(eggInfoJson.getString("appid"));
                    eggInfo.setUseraudiostatus(eggInfoJson.getString("useraudiostatus"));
                    eggInfo.setId(eggInfoJson.getString("id"));
                    eggInfo.setStatus(eggInfoJson.getString("status"));
                    rtnMap.put("egginfo", eggInfo);

                    // 用户信息
                    JSONObject userInfoJson = data.optJSONObject("UserInfoDTO");
                    if (userInfoJson != null && StringUtil.isNotEmpty(userInfoJson.toString().trim())) {
                        UserInfoDTO userInfoDTO = new UserInfoDTO();
                        // The picture key is lower-case imgurl here, unlike the imgUrl key in the
                        // radar reply.
                        userInfoDTO.setImgurl(userInfoJson.getString("imgurl"));
                        userInfoDTO.setGender(userInfoJson.getString("gender"));
                        userInfoDTO.setUserid(userInfoJson.getString("userid"));
                        userInfoDTO.setAccount(userInfoJson.getString("account"));
                        userInfoDTO.setUsername(userInfoJson.getString("username"));
                        rtnMap.put("UserInfoDTO", userInfoDTO);
                    }
                }
            }
        } catch (Exception e) {
            errCode = "1";
            errMsg = "查询彩蛋详情出错";
            LogUtils.logError("查询彩蛋详情出错", e);
        }

        if (rtnMap == null)
            rtnMap = new HashMap<>();
        if (!"0".equals(errCode)) {
            rtnMap.put("status", errCode);
            rtnMap.put("message", errMsg);
        }
        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;
    }

    /**
     * 查询我提交的彩蛋列表
     *
     * @param pagenum
     * @param pagesize
     * @return
     */
    public static List<EggList> queryMyCommittedEggList(int pagenum, int pagesize) {
        // Offline gives null. Server errors and parse failures return the list as built so far,
        // without any error flag.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;
        // Entries parsed before a failure are kept. For example, a malformed fourth entry still
        // returns those of the first three that passed the user-info check.
        List<EggList> list = new ArrayList<>();
        try {
            LogUtils.debug("[ServerReqActivities.queryMyCommitEggs]");
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("pagesize", String.valueOf(pagesize));
            reqMap.put("pagenum", String.valueOf(pagenum));
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.queryMyCommitEggsUrl,
                    reqMap);
            LogUtils.debug("服务器=" + res);
            Map<String, Object> rtnMap = JallatecSign.decryptResponse(res);
            LogUtils.debug("queryMyCommitEggs.rtnMap=" + rtnMap);
            if ("0".equals(rtnMap.get("status"))) {
                JSONArray dataArray = (JSONArray) rtnMap.get("data");
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        // The fields of EggList's eggplayinfo, egginfo and UserInfoDTO members are
                        // assigned directly, so EggList must already provide those objects.
                        EggList eggList = new EggList();
                        JSONObject eggJson = dataArray.getJSONObject(i);

                        // 获取彩蛋相关音频信息
                        JSONObject play = eggJson.optJSONObject("eggplayinfo");
                        if (play != null && StringUtil.isNotEmpty(play.toString().trim())) {
                            eggList.eggplayinfo.ID = play.getString("ID");
                            LogUtils.debug("eggList.eggplayinfo.ID=" + eggList.eggplayinfo.ID);
                            eggList.eggplayinfo.OPUSER = play.getString("OPUSER");
                            eggList.eggplayinfo.OPTIME = play.getString("OPTIME");
                            eggList.eggplayinfo.PLAYID = play.getString("PLAYID");
                            eggList.eggplayinfo.TITLE = play.getString("TITLE");
                            eggList.eggplayinfo.PLAYURL = play.getString("PLAYURL");
                            eggList.eggplayinfo.ANCHOR = play.getString("ANCHOR");
                            eggList.eggplayinfo.ALBUMNAME = play.getString("ALBUMNAME");
                            eggList.eggplayinfo.ICONURL = play.getString("ICONURL");
                            eggList.eggplayinfo.AUDIOTIME = play.getString("AUDIOTIME");
                            eggList.eggplayinfo.DESCRIPTION = play.getString("DESCRIPTION");
                            eggList.eggplayinfo.AUDIOFROM = play.getString("AUDIOFROM");
                            eggList.eggplayinfo.PLAYCATEID = play.getString("PLAYCATEID");
                            eggList.eggplayinfo.PLAYCOUNT = play.getString("PLAYCOUNT");
                            eggList.eggplayinfo.COLLECTCOUNT = play.getString("COLLECTCOUNT");
                            eggList.eggplayinfo.SHARECOUNT = play.getString("SHARECOUNT");
                        }

                        // egginfo is required. Without it parsing stops, and no later entries are
                        // read.
                        JSONObject eggobj = eggJson.getJSONObject("egginfo");

                        eggList.egginfo.appid = eggobj.getString("appid");
                        eggList.egginfo.cateid = eggobj.getString("cateid");
                        eggList.egginfo.cityname = eggobj.getString("cityname");
                        eggList.egginfo.count = eggobj.getString("count");
                        eggList.egginfo.fulladdress = eggobj
                                .getString("fulladdress");
                        eggList.egginfo.id = eggobj.getString("id");
                        eggList.egginfo.ip = eggobj.getString("ip");
                        eggList.egginfo.latitude = eggobj.getString("latitude");
                        eggList.egginfo.longtitude = eggobj.getString("longtitude");
                        eggList.egginfo.optime = eggobj.getString("optime");
                        eggList.egginfo.opuser = eggobj.getString("opuser");
                        eggList.egginfo.playid = eggobj.getString("playid");
                        eggList.egginfo.playtype = eggobj.getString("playtype");
                        eggList.egginfo.status = eggobj.getString("status");
                        eggList.egginfo.subtime = eggobj.getString("subtime");
                        eggList.egginfo.useraudiostatus = eggobj
                                .getString("useraudiostatus");
                        eggList.egginfo.useraudiourl = eggobj
                                .getString("useraudiourl");
                        eggList.egginfo.userid = eggobj.getString("userid");

                        // 用户信息
                        JSONObject userInfo = eggJson.optJSONObject("UserInfoDTO");
                        if (userInfo != null && StringUtil.isNotEmpty(userInfo.toString().trim())) {
                            eggList.UserInfoDTO.account = userInfo
                                    .getString("account");
                            eggList.UserInfoDTO.gender = userInfo.getString("gender");
                            eggList.UserInfoDTO.imgurl = userInfo.getString("imgurl");
                            eggList.UserInfoDTO.userid = userInfo.getString("userid");
                            eggList.UserInfoDTO.username = userInfo.getString("username");
                            list.add(eggList);
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.logError("查询我提交的彩蛋列表出错", e);
        }
        return list;
    }

    /**
     * 查询我命中的彩蛋列表
     *
     * @param pagenum
     * @param pagesize
     * @return
     */
    public static List<EggList> queryMyHitEggList(int pagenum, int pagesize) {

        // Parses the same way as queryMyCommittedEggList, against the hit-egg endpoint, and logs
        // at info level instead of debug.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;

        // The same keep-what-parsed rule applies: entries read before a failure remain, and the
        // caller sees no error flag.
        List<EggList> list = new ArrayList<>();
        try {
            LogUtils.info("[ServerReqActivities.queryMyGettedEggs]");
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("pagesize", String.valueOf(pagesize));
            reqMap.put("pagenum", String.valueOf(pagenum));

            LogUtils.info("reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.info("请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.queryMyGettedEggsUrl, reqMap);
            LogUtils.info("服务器=" + res);

            Map<String, Object> rtnMap = JallatecSign.decryptResponse(res);
            LogUtils.info("queryMyGettedEggs.rtnMap=" + rtnMap);
            if ("0".equals(rtnMap.get("status"))) {
                JSONArray dataArray = (JSONArray) rtnMap.get("data");

                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        EggList eggList = new EggList();
                        JSONObject eggJson = dataArray.getJSONObject(i);

                        // 获取彩蛋相关音频信息
                        JSONObject play = eggJson.optJSONObject("eggplayinfo");
                        if (play != null && StringUtil.isNotEmpty(play.toString().trim())) {

                            eggList.eggplayinfo.ID = play.getString("ID");
                            eggList.eggplayinfo.OPUSER = play.getString("OPUSER");
                            eggList.eggplayinfo.OPTIME = play.getString("OPTIME");
                            eggList.eggplayinfo.PLAYID = play.getString("PLAYID");
                            eggList.eggplayinfo.TITLE = play.getString("TITLE");
                            eggList.eggplayinfo.PLAYURL = play.getString("PLAYURL");
                            eggList.eggplayinfo.ANCHOR = play.getString("ANCHOR");
                            eggList.eggplayinfo.ALBUMNAME = play.getString("ALBUMNAME");
                            eggList.eggplayinfo.ICONURL = play.getString("ICONURL");
                            eggList.eggplayinfo.AUDIOTIME = play.getString("AUDIOTIME");
                            eggList.eggplayinfo.DESCRIPTION = play.getString("DESCRIPTION");
                            eggList.eggplayinfo.AUDIOFROM = play.getString("AUDIOFROM");
                            eggList.eggplayinfo.PLAYCATEID = play.getString("PLAYCATEID");
                            eggList.eggplayinfo.PLAYCOUNT = play.getString("PLAYCOUNT");
                            eggList.eggplayinfo.COLLECTCOUNT = play.getString("COLLECTCOUNT");
                            eggList.eggplayinfo.SHARECOUNT = play.getString("SHARECOUNT");
                        }

                        // egginfo is required for each entry. A missing one stops parsing and
                        // returns only the entries already added.
                        JSONObject eggobj = eggJson.getJSONObject("egginfo");
                        eggList.egginfo.appid = eggobj.getString("appid");
                        eggList.egginfo.cateid = eggobj.getString("cateid");
                        eggList.egginfo.cityname = eggobj.getString("cityname");
                        eggList.egginfo.count = eggobj.getString("count");
                        eggList.egginfo.fulladdress = eggobj
                                .getString("fulladdress");
                        eggList.egginfo.id = eggobj.getString("id");
                        eggList.egginfo.ip = eggobj.getString("ip");
                        eggList.egginfo.latitude = eggobj.getString("latitude");
                        eggList.egginfo.longtitude = eggobj.getString("longtitude");
                        eggList.egginfo.optime = eggobj.getString("optime");
                        eggList.egginfo.opuser = eggobj.getString("opuser");
                        eggList.egginfo.playid = eggobj.getString("playid");
                        eggList.egginfo.playtype = eggobj.getString("playtype");
                        eggList.egginfo.status = eggobj.getString("status");
                        eggList.egginfo.subtime = eggobj.getString("subtime");
                        eggList.egginfo.useraudiostatus = eggobj.getString("useraudiostatus");
                        eggList.egginfo.useraudiourl = eggobj.getString("useraudiourl");
                        eggList.egginfo.userid = eggobj.getString("userid");

                        // 用户信息
                        JSONObject userInfo = eggJson.optJSONObject("UserInfoDTO");
                        // Entries lacking non-blank user info are dropped here as well, even
                        // though their egg and audio fields were parsed.
                        if (userInfo != null && StringUtil.isNotEmpty(userInfo.toString().trim())) {
                            eggList.UserInfoDTO.account = userInfo.getString("account");
                            eggList.UserInfoDTO.gender = userInfo.getString("gender");
                            eggList.UserInfoDTO.imgurl = userInfo.getString("imgurl");
                            eggList.UserInfoDTO.userid = userInfo.getString("userid");
                            eggList.UserInfoDTO.username = userInfo.getString("username");
                            list.add(eggList);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("查询我命中的彩蛋列表出错", e);
        }
        return list;
    }

    /**
     * 获取当前位置的彩蛋
     *
     * @param eggid     彩蛋id
     * @param longitude 经度
     * @param latitude  纬度
     * @param pagesize  每页结果数
     * @param pagenum   请求的页码
     * @param cityname  城市名字
     * @param address   地址
     * @param isVirtual 为"1"时按虚拟彩蛋请求
     * @return
     */
    public static Map<String, Object> getPositionEgg(String eggid, String longitude, String latitude, String
            pagesize, String pagenum, String cityname, String address, String isVirtual) {

        // Offline gives null. uploadLocation does not read this result, so on that path the only
        // visible effect is the dialog opened below.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;
        // Uses the same error scheme as the other map calls: null until decrypted, and a status
        // "1" map when the outer try fails.
        Map<String, Object> rtnMap = null;
        String errCode = "0";
        String errMsg = "";
        try {
            LogUtils.debug("[ServerReqActivities.getPositionEgg]");
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("eggid", eggid);
            reqMap.put("longtitude", longitude);
            reqMap.put("latitude", latitude);
            reqMap.put("pagesize", pagesize);
            reqMap.put("pagenum", pagenum);
            reqMap.put("cityname", cityname);
            reqMap.put("fulladdress", address);
            // 当虚拟彩蛋的时候此字段为1，普通彩蛋不传
            if ("1".equals(isVirtual)) {
                reqMap.put("isvirtual", isVirtual);
            }
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.positionEggUrl, reqMap);
            LogUtils.debug("服务器=" + res);
            rtnMap = JallatecSign.decryptResponse(res);
            LogUtils.debug("rtnMap=" + rtnMap);
            // Parsing and the dialog happen only when status is "0" and data is an object.
            if ("0".equals(rtnMap.get("status"))) {
                JSONObject data = (JSONObject) rtnMap.get("data");
                if (data != null) {
                    LogUtils.debug("data process");
                    // eggplayinfo is required here and read without the blank check used in
                    // queryMyCommitEggs; a missing one yields status "1".
                    JSONObject playInfoJson = data.getJSONObject("eggplayinfo");
                    AudioBean audioBean = new AudioBean();
                    audioBean.artist = playInfoJson.getString("ANCHOR");
                    audioBean.cover = playInfoJson.getString("ICONURL");
                    audioBean.description = playInfoJson.getString("DESCRIPTION");
                    audioBean.from = playInfoJson.getString("AUDIOFROM");
                    audioBean.albumName = playInfoJson.getString("ALBUMNAME");
                    audioBean.title = playInfoJson.getString("TITLE");
                    audioBean.aid = playInfoJson.getString("ID");
                    audioBean.playurl = playInfoJson.getString("PLAYURL");
                    audioBean.aid = playInfoJson.getString("PLAYID"); // aid 最终以 PLAYID 为准
                    rtnMap.put("eggplayinfo", audioBean);

                    JSONObject eggInfoJson = data.getJSONObject("egginfo");

                    Egginfo eggInfo = new Egginfo();
                    // fulladdress uses optString, so a missing address becomes an empty string.
                    // Every other egginfo field must be present.
                    eggInfo.setFulladdress(eggInfoJson.optString("fulladdress"));
                    eggInfo.setSubtime(eggInfoJson.getString("subtime"));
                    eggInfo.setPlaytype(eggInfoJson.getString("playtype"));
                    eggInfo.setOptime(eggInfoJson.getString("optime"));
                    eggInfo.setLatitude(eggInfoJson.getString("latitude"));
                    eggInfo.setCityname(eggInfoJson.getString("cityname"));
                    eggInfo.setIp(eggInfoJson.getString("ip"));
                    eggInfo.setOpuser(eggInfoJson.getString("opuser"));
                    eggInfo.setLongtitude(eggInfoJson.getString("longtitude"));
                    eggInfo.setCount(eggInfoJson.getString("count"));
                    eggInfo.setUserid(eggInfoJson.getString("userid"));
                    eggInfo.setUseraudiourl(eggInfoJson.getString("useraudiourl"));
                    eggInfo.setPlayid(eggInfoJson.getString("playid"));
                    eggInfo.setCateid(eggInfoJson.getString("cateid"));
                    eggInfo.setAppid(eggInfoJson.getString("appid"));
                    eggInfo.setUseraudiostatus(eggInfoJson.getString("useraudiostatus"));
                    eggInfo.setId(eggInfoJson.getString("id"));
                    eggInfo.setStatus(eggInfoJson.getString("status"));
                    rtnMap.put("egginfo", eggInfo);
                    LogUtils.debug("rtn" + "============" + rtnMap);
                    // 启动彩蛋弹窗
                    try {
                        // 前台有界面且不是启动、通话、导航页面时才弹出弹窗
                        if (ActivityStack.getInstance().hasActivity() &&
                                !(ActivityStack.getInstance().getTopActivity() instanceof SplashActivity) &&
                                !(ActivityStack.getInstance().getTopActivity() instanceof CallActivity) &&
                                !(ActivityStack.getInstance().getTopActivity() instanceof NaviActivity) &&
                                !EggRecordDialog.isRecording) {
                            // Reached only when an activity is on the stack, the top one is not
                            // SplashActivity, CallActivity or NaviActivity, and no egg recording
                            // is in progress.
                            if (audioBean != null) {
                                // The dialog also needs non-empty aid, artist and title. An egg
                                // with any of these empty still fills the returned map but shows
                                // nothing.
                                if (!StringUtil.isEmpty(audioBean.aid) && !StringUtil.isEmpty(audioBean.artist)
                                        && !StringUtil.isEmpty(audioBean.title)) {
                                    LogUtils.debug("rtn" + "开启弹窗-----==========---");
                                    // The dialog is started from the application context, which
                                    // has no task of its own, so FLAG_ACTIVITY_NEW_TASK is added
                                    // before starting it.
                                    Intent intent = new Intent(BaseApplication.getAppContext(), HitEggDialog.class);
                                    Bundle bundle = new Bundle();
                                    // Both beans travel as Serializable extras under the keys
                                    // audioBean and eggInfo, so the dialog has to read them under
                                    // those keys.
                                    bundle.putSerializable("audioBean", audioBean);
                                    bundle.putSerializable("eggInfo", eggInfo);
                                    intent.putExtras(bundle);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    BaseApplication.getAppContext().startActivity(intent);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure to open the dialog is only logged. The returned map keeps the
                        // server status and the parsed beans.
                        LogUtils.logError("碰到彩蛋开启弹窗失败", e);
                    }
                }
            }

        } catch (Exception e) {
            // Parsing failures such as a missing eggplayinfo land here, so the whole result
            // becomes status "1" even after a successful reply.
            errCode = "1";
            errMsg = "获取彩蛋出错";
            LogUtils.logError("获取彩蛋出错", e);
        }

        if (rtnMap == null)
            rtnMap = new HashMap<>();
        if (!"0".equals(errCode)) {
            rtnMap.put("status", errCode);
            rtnMap.put("message", errMsg);
        }
        return rtnMap;
    }

    /**
     * 领取红包接口
     *
     * @param redPacketId
     * @return
     */
    public static Map<String, Object> receiveRedPacket(String redPacketId) {

        // Offline gives null. Otherwise the result is the decrypted reply to the receive request,
        // or a status "1" map on failure.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;

        Map<String, Object> rtnMap = null;
        String errCode = "0";
        String errMsg = "";
        try {
            LogUtils.debug("[ServerReqActivities.getRedPacketDetails]");
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("redpacketId", redPacketId);
            LogUtils.debug("receiveRedPacket.reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.redPacketAcceptUrl, reqMap);
            LogUtils.debug("receiveRedPacket.服务器=" + res);
            rtnMap = JallatecSign.decryptResponse(res);
            LogUtils.debug("receiveRedPacket.rtnMap=" + rtnMap);

            // After a successful receive, the details are fetched with the id found in the reply's
            // data, not with the redPacketId passed in.
            if ("0".equals(rtnMap.get("status"))) {
                try {
                    JSONObject jsonRoot = (JSONObject) rtnMap.get("data");
                    getRedPacketDetails(jsonRoot.getString("id"));
                } catch (Exception e) {
                    // A failure here, such as data without an id, is only logged and leaves the
                    // returned status as the server sent it.
                    LogUtils.error("领取红包异常" + e);
                }
            }
        } catch (Exception e) {
            errCode = "1";
            errMsg = "领取红包异常";
            LogUtils.logError("领取红包异常", e);
        }

        if (rtnMap == null)
            rtnMap = new HashMap<>();
        if (!"0".equals(errCode)) {
            rtnMap.put("status", errCode);
            rtnMap.put("message", errMsg);
        }
        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;
    }

    /**
     * 删除红包
     *
     * @param id
     */
    public static Map<String, String> deleteRedPacket(String id) {
        // There is no connectivity check here, unlike most calls above, so the request is always
        // attempted.
        LogUtils.debug("[ServerReq.deleteReadPacket]");
        String errCode = "0";
        String errMsg = "";
        // The result always holds exactly status and message. They come from the server reply, or
        // are "1" and a fixed text when anything throws.
        Map<String, String> result = new HashMap<>();
        try {
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("redpacketId", id);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String response = HttpUtil.post(UrlConstants.redPacketRemoveUrl,
                    reqMap);
            LogUtils.debug("服务器=" + response);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(response);
            LogUtils.debug("resTemp=" + resTemp);
            // A reply without status or message stores null under that key instead of failing.
            errCode = (String) resTemp.get("status");
            errMsg = (String) resTemp.get("message");
        } catch (Exception e) {
            errCode = "1";
            errMsg = "删除投放的彩蛋异常";
            LogUtils.logError("删除投放的彩蛋异常", e);
        }
        result.put("status", errCode);
        result.put("message", errMsg);
        return result;
    }

    /**
     * 获取红包详情，成功时在前台界面弹出红包弹窗
     *
     * @param redPacketId
     * @return
     */
    public static Map<String, Object> getRedPacketDetails(String redPacketId) {

        // Offline gives null. This also runs when receiveRedPacket calls it, on whatever thread
        // that call is on, so the dialog is posted to the UI thread below.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;

        Map<String, Object> rtnMap = null;
        String errCode = "0";
        String errMsg = "";
        try {
            LogUtils.debug("[ServerReqActivities.getRedPacketDetails]");
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("redpacketId", redPacketId);

            LogUtils.debug("getRedPacketDetails.reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.redPacketGetUrl, reqMap);
            LogUtils.debug("getRedPacketDetails.服务器=" + res);
            rtnMap = JallatecSign.decryptResponse(res);
            LogUtils.debug("getRedPacketDetails.rtnMap=" + rtnMap);
            // 红包弹窗
            if ("0".equals(rtnMap.get("status"))) {
                try {
                    // data is turned back into JSON text and parsed by Gson as a list of
                    // RedPacketDetails.
                    String data = rtnMap.get("data").toString();
                    Gson gson = new Gson();
                    Type typeOfT = new TypeToken<List<RedPacketDetails>>() {
                    }.getType();
                    List<RedPacketDetails> packedDetailsList = gson.fromJson(data, typeOfT);
                    // With no activity on the stack, the details are still fetched and returned,
                    // but nothing is shown.
                    if (ActivityStack.getInstance().hasActivity()) {
                        // Only the first packet is shown. An empty list makes get(0) throw, which
                        // the inner catch logs.
                        final RedPacketDetails packedDetails = packedDetailsList.get(0);
                        // top is captured before posting, so the dialog targets the activity that
                        // was on top when the reply arrived.
                        final Activity top = ActivityStack.getInstance().getTopActivity();
                        // runOnUiThread lets the dialog be built on the main thread even when this
                        // method runs on a worker thread.
                        top.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new RedPacketDialog().showRedPacket(top, packedDetails.pocketValueType, packedDetails.pocketValue);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Display failures are only logged; the returned map still reflects the server
                    // reply.
                    LogUtils.error("命中红包弹出弹窗失败" + e.toString());
                }

            }
        } catch (Exception e) {
            errCode = "1";
            errMsg = "红包详情查询出错";
            LogUtils.logError("红包详情查询出错", e);
        }

        if (rtnMap == null)
            rtnMap = new HashMap<>();
        if (!"0".equals(errCode)) {
            rtnMap.put("status", errCode);
            rtnMap.put("message", errMsg);
        }
        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;
    }

    /**
     * 红包列表查询
     *
     * @return
     */
    public static List<RedPacked> getRedPacketList() {

        // Offline gives null. Otherwise a list is always returned: it is empty both when there are
        // no packets and when the call fails.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return null;

        List<RedPacked> list = new ArrayList<>();
        Map<String, Object> rtnMap = null;
        String errCode = "0";
        String errMsg = "";
        try {
            LogUtils.debug("[ServerReqActivities.getRedPacketLList]");
            // The request carries no parameters of its own, and signing still runs on the empty
            // map.
            Map<String, String> reqMap = new HashMap<>();
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.debug("getRedPacketLList.请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.redPacketGetAllUrl, reqMap);
            LogUtils.debug("getRedPacketLList.服务器=" + res);
            rtnMap = JallatecSign.decryptResponse(res);
            LogUtils.debug("getRedPacketLList.rtnMap=" + rtnMap);
            errCode = (String) rtnMap.get("status");
            if ("0".equals(errCode)) {
                // The cast expects data to be a JSONArray. Packets parsed before an exception stay
                // in the returned list.
                JSONArray jsonArray = (JSONArray) rtnMap.get("data");
                if (jsonArray != null) {
                    LogUtils.debug("data process");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        RedPacked redPacked = new RedPacked();
                        // The server's id and status are stored on the bean as redid and
                        // redstatus.
                        redPacked.setRedid(object.getString("id"));
                        redPacked.setIp(object.getString("ip"));
                        redPacked.setPhone(object.getString("phone"));
                        redPacked.setPocketId(object.getString("pocketId"));
                        redPacked.setRedstatus(object.getString("status"));
                        redPacked.setUptime(object.getString("uptime"));
                        redPacked.setUserid(object.getString("userid"));
                        redPacked.setUsername(object.getString("username"));
                        list.add(redPacked);
                    }
                }
            }
        } catch (Exception e) {
            errCode = "1";
            errMsg = "红包列表查询";
            LogUtils.logError("红包列表查询", e);
        }

        if (rtnMap == null)
            rtnMap = new HashMap<>();
        if (!"0".equals(errCode)) {
            rtnMap.put("status", errCode);
            rtnMap.put("message", errMsg);
        }

        LogUtils.debug("list.size()=" + list.size());
        return list;
    }


    /**
     * 上传5S的音频
     *
     * @param fileName wav文件名
     * @param file     wav文件
     * @param appType  服务器区分上传类型
     * @param callback 回调
     */
    public static void upload5SAudio(String fileName, File file, String appType, FileTransfer.UploadListener callback) {
        // Offline, this returns without calling the callback, so a caller waiting on it gets no
        // signal at all.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return;
        // Uploads go to a fixed upload endpoint written here, not to a UrlConstants entry.
        String requestUrl = "https://upload.example/uploader/upload.do";
        LogUtils.debug("[ServerReqActivities.upload5SAudio]");
        Map<String, String> reqMap = new HashMap<>();
        reqMap.put("appType", appType);
        LogUtils.debug("reqMap=" + reqMap);
        // Only appType is signed and sent as form data; the file itself goes as a separate part.
        JallatecSign.sign(reqMap);
        LogUtils.debug("请求参数map=" + reqMap);

        // The file goes in the multipart field files under the given name. The outcome arrives
        // only through the callback, and exceptions thrown here reach the caller.
        FileTransfer.getInstance().uploadFile(requestUrl, reqMap, "files", fileName, MediaType.parse("wav"), file, callback);
    }

    /**
     * 上传语音指令到服务器
     *
     * @param fileName wav文件名
     * @param wavFile  wav文件
     * @param appType  服务器区分上传类型
     * @param callback 回调
     */
    public static void uploadAudioOrderToServer(String fileName, File wavFile, String appType, FileTransfer.UploadListener callback) {
        // Follows the same flow as upload5SAudio with its own log label; offline again skips the
        // callback.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext()))
            return;
        String requestUrl = "https://upload.example/uploader/upload.do";
        LogUtils.debug("[ServerReqActivities.uploadAudioOrderToServer]");
        Map<String, String> reqMap = new HashMap<>();
        reqMap.put("appType", appType);
        JallatecSign.sign(reqMap);
        LogUtils.debug("请求参数map=" + reqMap);
        FileTransfer.getInstance().uploadFile(requestUrl, reqMap, "files", fileName, MediaType.parse("wav"), wavFile,
                callback);
    }


    /**
     * 上传图片文件
     *
     * @param file     图片文件
     * @param callback 回调
     */
    public static void uploadFile(File file, FileTransfer.UploadListener callback) {
        // Offline, this returns without calling the callback.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext())) return;
        LogUtils.debug("[ServerReqActivities.uploadfile]");
        String requestUrl = "https://upload.example/uploader/upload.do";
        Map<String, String> reqMap = new HashMap<>();
        // appType is fixed to IMAGE, and the part is sent as image/png under the file's own name.
        reqMap.put("appType", "IMAGE");
        LogUtils.debug("reqMap=" + reqMap);
        JallatecSign.sign(reqMap);
        LogUtils.debug("请求参数map=" + reqMap);
        FileTransfer.getInstance().uploadFile(requestUrl, reqMap, "files", file.getName(), MediaType.parse("image/png"), file, callback);
    }


    /**
     * 功能描述：导航中搜索历史记录上传服务器
     *
     * @param search 搜索
     * @param latitude 纬度
     * @param longitude 经度
     */
    public static void gpsSearchAdd(String search, String latitude, String longitude) {
        // Offline, this returns at once. Online, the outcome is only logged, because the method
        // returns nothing.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext())) return;
        Map<String, Object> rtnMap = null;
        String errCode = "0";
        String errMsg = "";

        try {
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("search", search);
            // latitude comes before longitude in the signature. Each value is still put under its
            // own key, so the order matters only to callers.
            reqMap.put("longtitude", longitude);
            reqMap.put("latitude", latitude);
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.sign(reqMap);
            LogUtils.debug("gpsSearchAdd.请求参数map=" + reqMap);
            String res = HttpUtil.post(UrlConstants.gpsSearchAddUrl, reqMap);
            LogUtils.debug("gpsSearchAdd.服务器=" + res);
            rtnMap = JallatecSign.decryptResponse(res);
            LogUtils.debug("gpsSearchAdd.rtnMap=" + rtnMap);

            // A missing status leaves errCode null, which the later check treats as a failure.
            errCode = (String) rtnMap.get("status");
            if ("0".equals(errCode)) {
                // gpsSearchAdd 搜索地址添加成功
            }
        } catch (Exception e) {
            errCode = "1";
            errMsg = "导航搜索位置添加失败";
            LogUtils.logError("导航搜索位置添加失败", e);
        }

        if (rtnMap == null)
            rtnMap = new HashMap<>();
        if (!"0".equals(errCode)) {
            rtnMap.put("status", errCode);
            rtnMap.put("message", errMsg);
        }
    }

    /**
     * 删除投放的彩蛋
     *
     * @param id
     */
    public static Map<String, String> deleteDroppedEgg(String id) {
        // There is no connectivity check. The result map always carries status and message, from
        // the reply or from the catch.
        LogUtils.debug("[ServerReq.UserUp]");
        String errCode = "0";
        String errMsg = "";
        Map<String, String> result = new HashMap<>();
        try {
            Map<String, String> reqMap = new HashMap<>();
            // The dropped egg is identified under the key id, while deleteMetEgg sends eggid.
            reqMap.put("id", id);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String response = HttpUtil.post(UrlConstants.delCommittedEggUrl,
                    reqMap);
            LogUtils.debug("服务器=" + response);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(response);
            LogUtils.debug("resTemp=" + resTemp);
            // Status and message are copied as sent, so callers should test status against "0"
            // themselves.
            errCode = (String) resTemp.get("status");
            errMsg = (String) resTemp.get("message");
        } catch (Exception e) {
            errCode = "1";
            errMsg = "删除投放的彩蛋异常";
            LogUtils.logError("删除投放的彩蛋异常", e);
        }
        result.put("status", errCode);
        result.put("message", errMsg);
        return result;
    }


    /**
     * 删除碰到的彩蛋
     *
     * @return
     */
    public static Map<String, String> deleteMetEgg(String eggId) {
        // Follows the same scheme as deleteDroppedEgg: always attempted, and always returns a map
        // with status and message.
        LogUtils.debug("[ServerReq.UserUp]");
        String errCode = "0";
        String errMsg = "";
        Map<String, String> result = new HashMap<>();
        try {
            Map<String, String> reqMap = new HashMap<>();
            // A met egg is identified by eggid and removed through delGettedEggUrl.
            reqMap.put("eggid", eggId);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String response = HttpUtil.post(UrlConstants.delGettedEggUrl,
                    reqMap);
            LogUtils.debug("服务器=" + response);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(response);
            LogUtils.debug("resTemp=" + resTemp);
            errCode = (String) resTemp.get("status");
            errMsg = (String) resTemp.get("message");
        } catch (Exception e) {
            errCode = "1";
            errMsg = "删除碰到的彩蛋异常";
            LogUtils.logError("删除碰到的彩蛋异常", e);
        }
        result.put("status", errCode);
        result.put("message", errMsg);
        return result;
    }

    /**
     * 删除雷达记录
     *
     * @param id
     * @return
     */
    public static Map<String, String> deleteRadarRecord(String id) {
        // Follows the same scheme again for a radar record, sending the record id under the key
        // id.
        LogUtils.debug("[ServerReq.UserUp]");
        String errCode = "0";
        String errMsg = "";
        Map<String, String> result = new HashMap<>();
        try {
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("id", id);
            JallatecSign.sign(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String response = HttpUtil.post(UrlConstants.deleteMyRadarUrl,
                    reqMap);
            LogUtils.debug("服务器=" + response);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(response);
            LogUtils.debug("resTemp=" + resTemp);
            // Status and message come straight from the reply; on an exception they become "1" and
            // a fixed text.
            errCode = (String) resTemp.get("status");
            errMsg = (String) resTemp.get("message");
        } catch (Exception e) {
            errCode = "1";
            errMsg = "删除雷达记录异常";
            LogUtils.logError("删除雷达记录异常", e);
        }
        result.put("status", errCode);
        result.put("message", errMsg);
        return result;
    }


    /**
     * 上传语音指令
     *
     * @param reserved   未使用
     * @param AUDIO_TEXT 翻译后的文字
     * @param COMMAD     命令词
     * @param AUDIO_URL  语音录制的url
     * @param STATE      语音内容
     * @param PAGE       操作页面
     * @param PLATFORM   操作平台
     * @param OSVERSION  系统版本
     * @param APPVERSION App版本
     * @param TYPE       语音指令类型
     */
    public static void uploadAudioInstruction(String reserved, String AUDIO_TEXT, String COMMAD, String AUDIO_URL, String STATE,
                                              String PAGE, String PLATFORM, String OSVERSION, String APPVERSION, String TYPE) {
        // Offline, this returns at once. Failures are printed and swallowed, so the caller never
        // learns the outcome.
        if (!NetworkUtil.isConnected(BaseApplication.getAppContext())) return;
        try {
            // Posts to a fixed command-word endpoint written here, not to a UrlConstants entry.
            String requestUrl = "https://im.example/cmdword/add.json";
            LogUtils.debug("[ServerReqActivities.uploadAudioInstructionToServer]");
            // The first argument is not sent; the other nine go out under upper-case keys.
            Map<String, String> map = new HashMap<>();
            map.put("AUDIO_TEXT", AUDIO_TEXT);
            map.put("COMMAD", COMMAD);
            map.put("AUDIO_URL", AUDIO_URL);
            map.put("STATE", STATE);
            map.put("PAGE", PAGE);
            // PLATFORM is sent under the key PLATEFORM, and that key text is what the request
            // carries.
            map.put("PLATEFORM", PLATFORM);
            map.put("OSVERSION", OSVERSION);
            map.put("APPVERSION", APPVERSION);
            map.put("TYPE", TYPE);
            // The request is logged before signing, so the log shows only the caller's fields.
            MapLogUtil.logRequest("[上传命令词]request", map);
            JallatecSign.sign(map);
            String response = HttpUtil.post(requestUrl, map);
            // The decrypted reply is only logged and not returned.
            Map<String, Object> resTemp = JallatecSign.decryptResponse(response);
            MapLogUtil.logResponse("[上传命令词]response", resTemp);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
