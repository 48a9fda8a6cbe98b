/*
 * Wraps the client's requests to the server for location upload, radar search, eggs, red packets,
 * navigation search history and file upload as static methods. Most methods follow one path:
 * return null or nothing when offline, fill a String map of parameters, pass it through
 * encryptReqParms, post it with OkHttpUtil.postForm, turn the reply into a map with
 * decryptResponse, then return that map or parse its data into beans. Methods that return a map
 * report local exceptions by writing status "1" and a message into it, while a server reply keeps
 * its own status. uploadLocation can chain into receiveRedPacket, which chains into
 * getRedPacketDetails, or into getPositionEgg; those two can open dialogs from the calling thread.
 * postForm returns the reply text, so each request blocks the calling thread until it is done.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.communicate.msg.CallActivity;
import cn.com.jallatec.xiaoka.constant.URLConstant;
import cn.com.jallatec.xiaoka.constant.UrlConstants;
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
import cn.com.jallatec.xiaoka.interfaces.JallatecActivityManager;
import cn.com.jallatec.xiaoka.library.okhttp.FileDownUp;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.map.service.LocationServiceManager;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.RadarList;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.view.SplashActivity;

import com.amap.api.location.AMapLocation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器请求，彩蛋/雷达/红包/导航等客户端与服务器交互的方法封装
 */
public class ServerReqActivities
{

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ServerReqActivities()
    {
    }

    /**
     * 上传地理位置{@value URLConstant.URL_MAP_UPLOAD_RECORD}
     *
     * @param longitude
     *            经度
     * @param latitude
     *            纬度
     * @param cityname
     *            城市名称
     * @param fulladdress
     *            详细地址
     */
    public static Map<String, Object> uploadLocation(String longitude, String latitude, String cityname, String fulladdress)
    {
        // Stays null only when the device is offline, so callers get null rather than an empty map
        // in that case; once the network check passes, the method returns a non-null map.
        Map<String, Object> rtnMap = null;

        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return rtnMap;
        }

        // Local failure flag, not the server's status: it stays "0" unless the outer catch runs,
        // and a server-side error stays in the decrypted map's own status and message.
        String status = "0", message = "";
        try
        {
            LogUtils.debug("[ServerReqActivities.uploadLocation]");
            Map<String, String> reqMap = new HashMap<String, String>();
            // The key is spelled longtitude, as in every request in this class that sends a
            // longitude; changing the spelling changes the field name the server receives.
            reqMap.put("longtitude", longitude);
            reqMap.put("latitude", latitude);
            reqMap.put("cityname", cityname);
            reqMap.put("fulladdress", fulladdress);
            LogUtils.debug("reqMap=" + reqMap);
            // encryptReqParms works on this map in place (its return value is not used), and the
            // same map is then posted, so every parameter has to be put in before this call.
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_MAP_UPLOAD_RECORD, reqMap);
            LogUtils.debug("uploadLocation服务器=" + resStr);
            rtnMap = JallatecSign.decryptResponse(resStr);
            // Only a reply whose status is "0" is parsed further; "0".equals also copes with a
            // reply that has no status at all. The data is turned back into text and read by
            // GsonUtil as an UploadLocationResult.
            if ("0".equals(rtnMap.get("status")))
            {
                // Inner try: a failure in parsing or in the follow-up requests is only logged, so
                // the returned map keeps the server's status "0" instead of being marked as a
                // local failure.
                try
                {
                    String jsonResult = rtnMap.get("data").toString();
                    GsonUtil gsonUtil = new GsonUtil();
                    UploadLocationResult uploadLocationResult = gsonUtil.fromJson(jsonResult, UploadLocationResult.class);

                    // Only the first entry of userMsgList is looked at, and its type picks the
                    // follow-up: "2" claims a red packet, "1" checks for nearby eggs at the
                    // current fix, "3" does the same with isvirtual "1". For example, a first
                    // entry of type "1" with hit_egg left at its default leads to exactly one
                    // getPositionEgg call.
                    if (null != uploadLocationResult.userMsgList && uploadLocationResult.userMsgList.size() > 0)
                    {
                        // The hit_red_packet switch in the set_config preferences defaults to
                        // true, so a device that never saved the setting still claims the packet.
                        if ("2".equals(uploadLocationResult.userMsgList.get(0).type)
                                && SpUtil.readBoolean(BaseApplication.getContext(), "set_config", "hit_red_packet", true))
                        {
                            // messageid is passed on as the red packet id; receiveRedPacket then
                            // fetches details and may show a dialog, all on this thread before
                            // uploadLocation returns.
                            ServerReqActivities.receiveRedPacket(uploadLocationResult.userMsgList.get(0).messageid + "");
                        }
                    }
                    if (null != uploadLocationResult.userMsgList && uploadLocationResult.userMsgList.size() > 0)
                    {
                        if ("1".equals(uploadLocationResult.userMsgList.get(0).type)
                                && SpUtil.readBoolean(BaseApplication.getContext(), "set_config", "hit_egg", true))
                        {
                            // 周边检测彩蛋
                            if (null != LocationServiceManager.getInstance() && null != LocationServiceManager.getInstance().getLocationInfo())
                            {
                                AMapLocation aMapLocation = LocationServiceManager.getInstance().getLocationInfo();
                                // Requests page 1 with page size 10. The address is plain
                                // concatenation of city, district, street and street number, so
                                // city A, district B, street C and number 5 give "ABC5". The last
                                // argument "0" means getPositionEgg does not send isvirtual.
                                ServerReqActivities.getPositionEgg(uploadLocationResult.userMsgList.get(0).messageid + "", aMapLocation.getLongitude() + "",
                                        aMapLocation.getLatitude() + "", "10", "1", aMapLocation.getCity(), aMapLocation.getCity() + aMapLocation.getDistrict()
                                                + aMapLocation.getStreet() + aMapLocation.getStreetNum(), "0");
                            }
                        }
                    }
                    if (null != uploadLocationResult.userMsgList && uploadLocationResult.userMsgList.size() > 0)
                    {
                        // Type "3" is gated by the same hit_egg switch as type "1"; the only
                        // difference in the call below is the final "1", which makes
                        // getPositionEgg add isvirtual to the request.
                        if ("3".equals(uploadLocationResult.userMsgList.get(0).type)
                                && SpUtil.readBoolean(BaseApplication.getContext(), "set_config", "hit_egg", true))
                        {
                            // 周边检测彩蛋（虚拟定位）
                            if (null != LocationServiceManager.getInstance() && null != LocationServiceManager.getInstance().getLocationInfo())
                            {
                                AMapLocation aMapLocation = LocationServiceManager.getInstance().getLocationInfo();
                                ServerReqActivities.getPositionEgg(uploadLocationResult.userMsgList.get(0).messageid + "", aMapLocation.getLongitude() + "",
                                        aMapLocation.getLatitude() + "", "10", "1", aMapLocation.getCity(), aMapLocation.getCity() + aMapLocation.getDistrict()
                                                + aMapLocation.getStreet() + aMapLocation.getStreetNum(), "1");
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    LogUtils.logError("上传地理位置出错", e);
                }
            }
        }
        catch (Exception e)
        {
            // Reached when building, posting or decrypting throws; the map then gets status "1"
            // and this message below.
            status = "1";
            message = "上传地理位置出错";
            LogUtils.logError(message, e);
        }
        // Keeps the result non-null once the network check passed, for example when postForm threw
        // before rtnMap was set; the failure status and message are then the map's only entries.
        if (null == rtnMap)
        {
            rtnMap = new HashMap<String, Object>();
        }
        if (!"0".equals(status))
        {
            rtnMap.put("status", status);
            rtnMap.put("message", message);
        }
        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;
    }

    /**
     * 搜索雷达 {@value URLConstant#URL_AUDIO_GET_RADAR_RECOMMEND}
     *
     * @param longitude
     *            经度
     * @param latitude
     *            纬度
     * @param randomPeople
     *            随机推荐人数
     */
    public static RadarList searchRadar(String longitude, String latitude, int randomPeople)
    {
        // Stays null when offline, when the reply's status is not "0", when data is absent, or
        // when an exception happens before the RadarList is created.
        RadarList rtnRadarList = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return rtnRadarList;
        }
        try
        {
            // The same string is sent as both Radius and seconds.
            String int_max = "100000000";
            LogUtils.debug("[ServerReqActivities.searchRadar] randomPeople=" + randomPeople + ", longitude=" + longitude + ", latitude=" + latitude);
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("longtitude", longitude);
            reqMap.put("latitude", latitude);
            reqMap.put("Radius", int_max);
            // Only 1 to 10 is passed through; any other count falls back to 5. For example
            // randomPeople 3 sends "3", while 0 or 11 sends "5".
            if ((0 < randomPeople) && (10 >= randomPeople))
            {
                reqMap.put("selectedcount", String.valueOf(randomPeople));
            }
            else
            {
                reqMap.put("selectedcount", "5");
            }
            reqMap.put("seconds", int_max);
            // Always asks for the first page of 10 results; the method has no paging arguments.
            reqMap.put("pagesize", "10");
            reqMap.put("pagenum", "1");
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_AUDIO_GET_RADAR_RECOMMEND, reqMap);
            LogUtils.debug("searchRadar.服务器=" + resStr);
            Map<String, Object> rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("searchRadar. 解密后 =" + rtnMap);
            String status = (String) rtnMap.get("status");
            if ("0".equals(status))
            {
                // data must be a JSONObject for this cast; another type throws, and since
                // rtnRadarList is still null at that point the method returns null.
                JSONObject json = (JSONObject) rtnMap.get("data");
                if (json != null)
                {
                    // The RadarList is created before any field is parsed, so if parsing fails
                    // later (getString and getJSONObject throw on a missing key) the method
                    // returns a RadarList with status and message but without datas.
                    rtnRadarList = new RadarList();
                    rtnRadarList.setStatus(status);
                    rtnRadarList.setMessage((String) rtnMap.get("message"));

                    RadarList.MDatas mDatas = new RadarList.MDatas();
                    // 推荐用户
                    JSONObject RecomenduserBean = json.getJSONObject("recomenduser");
                    if (null != RecomenduserBean)
                    {
                        LogUtils.debug("json recomenduser=" + RecomenduserBean.toString());
                        RadarList.RecomenduserBean mRecomenduserBean = new RadarList.RecomenduserBean();
                        // The nested userInfoDTO holds the profile; note that the image key here
                        // is imgUrl with a capital U, unlike the imgurl key read from the egg
                        // replies.
                        JSONObject mRecomenduserinfo = RecomenduserBean.getJSONObject("userInfoDTO");

                        RadarList.UserInfoDTO mUserInfoDTO = new RadarList.UserInfoDTO();
                        mUserInfoDTO.setAccount(mRecomenduserinfo.getString("account"));
                        mUserInfoDTO.setImgurl(mRecomenduserinfo.getString("imgUrl"));
                        mUserInfoDTO.setUserid(mRecomenduserinfo.getString("userid"));
                        mUserInfoDTO.setGender(mRecomenduserinfo.getString("gender"));
                        mUserInfoDTO.setCrwod(mRecomenduserinfo.getString("crwod"));
                        mUserInfoDTO.setCountry(mRecomenduserinfo.getString("country"));
                        mUserInfoDTO.setProvine(mRecomenduserinfo.getString("provine"));
                        mUserInfoDTO.setProvineName(mRecomenduserinfo.getString("provineName"));
                        mUserInfoDTO.setCity(mRecomenduserinfo.getString("city"));
                        mUserInfoDTO.setCityName(mRecomenduserinfo.getString("cityName"));
                        mUserInfoDTO.setAddress(mRecomenduserinfo.getString("address"));
                        mUserInfoDTO.setBirthday(mRecomenduserinfo.getString("birthday"));
                        mUserInfoDTO.setBrandid(mRecomenduserinfo.getString("brandid"));
                        mUserInfoDTO.setBrandName(mRecomenduserinfo.getString("brandName"));
                        mUserInfoDTO.setModelid(mRecomenduserinfo.getString("modelid"));
                        mUserInfoDTO.setModelName(mRecomenduserinfo.getString("modelName"));
                        mUserInfoDTO.setTrimid(mRecomenduserinfo.getString("trimid"));
                        mUserInfoDTO.setAppid(mRecomenduserinfo.getString("appid"));
                        mRecomenduserBean.setUserInfoDTO(mUserInfoDTO);

                        // displaycount and distance sit on the wrapper object, not on userInfoDTO,
                        // and are kept as strings.
                        mRecomenduserBean.setDisplaycount(RecomenduserBean.getString("displaycount"));
                        mRecomenduserBean.setDistance(RecomenduserBean.getString("distance"));


                        JSONArray playlist = RecomenduserBean.getJSONArray("playlist");
                        if (null != playlist)
                        {
                            List<AudioBean> mAudioList = new ArrayList<AudioBean>();
                            // Each playlist entry becomes an AudioBean; AUDIOTIME and PLAYTIME
                            // arrive as strings and are parsed to int, so a non-numeric value
                            // throws NumberFormatException and stops the whole radar parse.
                            for (int i = 0; i < playlist.length(); i++)
                            {
                                AudioBean audioBean = new AudioBean();
                                JSONObject audioJson = playlist.getJSONObject(i);
                                audioBean.albumName = audioJson.getString("ALBUMNAME");
                                audioBean.artist = audioJson.getString("ANCHOR");
                                audioBean.from = audioJson.getString("AUDIOFROM");
                                audioBean.duration = Integer.parseInt(audioJson.getString("AUDIOTIME"));

                                audioBean.description = audioJson.getString("DESCRIPTIONS");
                                audioBean.cover = audioJson.getString("ICONURL");
                                audioBean.categoryId = audioJson.getString("PLAYCATEID");
                                audioBean.aid = audioJson.getString("PLAYID");
                                audioBean.currentPlayTime = Integer.parseInt(audioJson.getString("PLAYTIME"));
                                audioBean.playurl = audioJson.getString("PLAYURL");
                                audioBean.title = audioJson.getString("TITLE");

                                mAudioList.add(audioBean);
                            }
                            // The list is set on the recommended user only after every entry
                            // parsed, so a failing entry leaves the recommendation without a
                            // playlist.
                            mRecomenduserBean.setPlaylist(mAudioList);

                        }
                        mDatas.setRecomenduser(mRecomenduserBean);
                    }

                    JSONArray searchuserlistarray = json.getJSONArray("searchuserlist");
                    // Created before the array is checked, so searchuserlist is set to a non-null
                    // list, empty when the array has no entries.
                    List<RadarList.MyUserInfoDTO> mUser = new ArrayList<RadarList.MyUserInfoDTO>();
                    if (null != searchuserlistarray)
                    {
                        for (int i = 0; i < searchuserlistarray.length(); i++)
                        {
                            RadarList.MyUserInfoDTO mUserBean = new RadarList.MyUserInfoDTO();
                            RadarList.UserInfoDTO mUserinfo = new RadarList.UserInfoDTO();
                            // Each search result is split the same way as the recommendation:
                            // profile fields from its nested userInfoDTO, displaycount and
                            // distance from the wrapper itself.
                            JSONObject mUserAll = searchuserlistarray.getJSONObject(i);
                            JSONObject mUserInfoDTO = mUserAll.getJSONObject("userInfoDTO");
                            mUserinfo.setUserid(mUserInfoDTO.getString("userid"));
                            mUserinfo.setAccount(mUserInfoDTO.getString("account"));
                            mUserinfo.setGender(mUserInfoDTO.getString("gender"));
                            mUserinfo.setCrwod(mUserInfoDTO.getString("crwod"));
                            mUserinfo.setCountry(mUserInfoDTO.getString("country"));
                            mUserinfo.setProvine(mUserInfoDTO.getString("provine"));
                            mUserinfo.setProvineName(mUserInfoDTO.getString("provineName"));

                            mUserinfo.setCity(mUserInfoDTO.getString("city"));
                            mUserinfo.setCityName(mUserInfoDTO.getString("cityName"));
                            mUserinfo.setAddress(mUserInfoDTO.getString("address"));
                            mUserinfo.setBirthday(mUserInfoDTO.getString("birthday"));
                            mUserinfo.setBrandid(mUserInfoDTO.getString("brandid"));
                            mUserinfo.setBrandName(mUserInfoDTO.getString("brandName"));
                            mUserinfo.setModelid(mUserInfoDTO.getString("modelid"));
                            mUserinfo.setModelName(mUserInfoDTO.getString("modelName"));
                            mUserinfo.setImgurl(mUserInfoDTO.getString("imgUrl"));
                            mUserinfo.setTrimid(mUserInfoDTO.getString("trimid"));
                            mUserinfo.setAppid(mUserInfoDTO.getString("appid"));
                            String displaycount = mUserAll.getString("displaycount");
                            String distance = mUserAll.getString("distance");

                            mUserBean.setUserInfoDTO(mUserinfo);
                            mUserBean.setDistance(distance);
                            mUserBean.setDisplaycount(displaycount);
                            mUser.add(mUserBean);
                        }
                    }
                    mDatas.setSearchuserlist(mUser);

                    rtnRadarList.setDatas(mDatas);


                }
            }
        }
        catch (Exception e)
        {
            // The error is only logged; the caller sees it as a null or partly filled result.
            String message = "雷达搜索异常";
            LogUtils.logError(message, e);
        }
        return rtnRadarList;
    }

    /**
     * 分页获取我的雷达记录
     * {@value URLConstant#URL_AUDIO_GET_MY_RADAR_RECOMMEND}
     */
    public static List<RadarBean> getMyRadarList(int pageNum, int pagesize)
    {
        // null only when offline; otherwise a list is returned, empty when the request or parsing
        // fails before any record is added.
        List<RadarBean> list = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return list;
        }
        // Created before the request so that a failure inside the try still returns an empty list,
        // and the size log below cannot hit null.
        list = new ArrayList<RadarBean>();
        try
        {
            LogUtils.debug("[ServerReqActivities.getMyRadarList]");
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("pagesize", String.valueOf(pagesize));
            reqMap.put("pagenum", String.valueOf(pageNum));
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_AUDIO_GET_MY_RADAR_RECOMMEND, reqMap);
            LogUtils.debug("getMyRadarList.服务器=" + resStr);
            Map<String, Object> rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("getMyRadarList.解密=" + rtnMap);
            // status.equals is called on the server value, so a reply without status throws here
            // and the catch leaves the list empty; data must also be a JSONArray for the cast to
            // succeed.
            String status = (String) rtnMap.get("status");
            JSONArray recordList = (JSONArray) rtnMap.get("data");
            if (status.equals("0") && recordList != null)
            {
                // Records are added one at a time, so if the third record lacks a key, getString
                // throws and the first two are still returned.
                for (int i = 0; i < recordList.length(); i++)
                {
                    JSONObject tempJSONObject = recordList.getJSONObject(i);
                    RadarBean rb = new RadarBean();
                    rb.setAppid(tempJSONObject.getString("appid"));
                    rb.setFormattime(tempJSONObject.getString("formattime"));
                    rb.setId(tempJSONObject.getString("id"));
                    // 时间
                    Optime optime = rb.getOptime();
                    // optime arrives as a nested object whose date parts are each copied over as
                    // strings.
                    JSONObject opjject = tempJSONObject.getJSONObject("optime");
                    optime.setDate(opjject.getString("date"));
                    optime.setDay(opjject.getString("day"));
                    optime.setHours(opjject.getString("hours"));
                    optime.setMinutes(opjject.getString("minutes"));
                    optime.setMonth(opjject.getString("month"));
                    optime.setNanos(opjject.getString("nanos"));
                    optime.setSeconds(opjject.getString("seconds"));
                    optime.setTime(opjject.getString("time"));
                    optime.setTimezoneOffset(opjject.getString("timezoneOffset"));
                    optime.setYear(opjject.getString("year"));
                    rb.setPhone(tempJSONObject.getString("phone"));
                    rb.setRecommendusergender(tempJSONObject.getString("recommendusergender"));
                    rb.setRecommenduserid(tempJSONObject.getString("recommenduserid"));
                    rb.setRecommendusername(tempJSONObject.getString("recommendusername"));
                    rb.setRecommenduserurl(tempJSONObject.getString("recommenduserurl"));
                    rb.setStatus(tempJSONObject.getString("status"));
                    rb.setUsergender(tempJSONObject.getString("usergender"));
                    rb.setUserid(tempJSONObject.getString("userid"));
                    rb.setUsername(tempJSONObject.getString("username"));
                    list.add(rb);
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.logError("获取我的雷达记录异常", e);
        }
        LogUtils.debug("list.size=" + list.size());
        return list;
    }

    /**
     * 提交彩蛋 {@value URLConstant#URL_EGGS_COMMIT}
     */
    public static Map<String, Object> commitEggs(String status, String longtitude, String latitude, String playid, String playtype, String cateid, String useraudiourl,
            String count, String cityname, String useraudiostatus, String fulladdress)
    {
        // Each argument is sent unchanged under its own key and nothing in data is parsed, so the
        // caller reads status, message and data from the returned map.
        Map<String, Object> rtnMap = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return rtnMap;
        }
        // Local failure flag as in uploadLocation; it turns "1" only when the catch runs.
        String stat = "0";
        String msg = "";
        try
        {
            LogUtils.debug("[ServerReqActivities.commitEggs]");
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("status", status);
            reqMap.put("longtitude", longtitude);
            reqMap.put("latitude", latitude);
            reqMap.put("playid", playid);
            reqMap.put("playtype", playtype);
            reqMap.put("cateid", cateid);
            reqMap.put("useraudiourl", useraudiourl);
            reqMap.put("count", count);

            reqMap.put("cityname", cityname);
            reqMap.put("useraudiostatus", useraudiostatus);
            reqMap.put("fulladdress", fulladdress);
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_EGGS_COMMIT, reqMap);
            LogUtils.debug("commitEggs.服务器=" + resStr);
            rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("commitEggs.rtnMap=" + rtnMap);
        }
        catch (Exception e)
        {
            stat = "1";
            msg = "埋彩蛋出错";
            LogUtils.logError(msg, e);
        }
        // Non-null result once the network check passed; on a local failure the map holds only the
        // status "1" and message.
        if (null == rtnMap)
        {
            rtnMap = new HashMap<String, Object>();
        }
        if (!"0".equals(stat))
        {
            rtnMap.put("status", stat);
            rtnMap.put("message", msg);
        }
        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;
    }

    /**
     * 根据状态查询彩蛋列表
     */
    public static Map<String, Object> queryEggs(String status, String useraudiostatus, String pagesize, String pagenum)
    {
        // Returns the decrypted reply as it is; data is not turned into beans here, unlike the
        // other egg queries.
        Map<String, Object> rtnMap = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return rtnMap;
        }
        String stat = "0";
        String msg = "";
        try
        {
            LogUtils.debug("[ServerReqActivities.queryEggs]");
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("status", status);
            reqMap.put("useraudiostatus", useraudiostatus);
            reqMap.put("pagesize", pagesize);
            reqMap.put("pagenum", pagenum);
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            // Posts to a fixed address written here rather than a URLConstant entry, so changing
            // the server address needs an edit in this line.
            String resStr = OkHttpUtil.postForm("https://map.example/eggs/eggsapp/queryEggs.do", reqMap);
            LogUtils.debug("服务器=" + resStr);
            rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("rtnMap=" + rtnMap);
        }
        catch (Exception e)
        {
            stat = "1";
            msg = "根据状态参数查询彩蛋出错";
            LogUtils.logError(msg, e);
        }
        if (null == rtnMap)
        {
            rtnMap = new HashMap<String, Object>();
        }
        if (!"0".equals(stat))
        {
            rtnMap.put("status", stat);
            rtnMap.put("message", msg);
        }

        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;

    }

    /**
     * 查询单个彩蛋详情
     * {@value URLConstant#URL_EGGS_GET_DETAIL_INFO}
     * 结果中 egginfo 为彩蛋埋藏信息(EggInfo)，UserInfoDTO 为发表用户信息(UserInfoDTO)，eggplayinfo 为彩蛋音频信息(AudioBean)
     * 
     * @param eggid
     *            彩蛋id
     * @param eggtype
     *            彩蛋类型
     */
    public static Map<String, Object> EggInfo(String eggid, String eggtype)
    {
        // Adds parsed beans into the decrypted map next to the raw data: eggplayinfo as AudioBean,
        // egginfo as Egginfo, and UserInfoDTO as UserInfoDTO when present.
        Map<String, Object> rtnMap = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return rtnMap;
        }
        String stat = "0";
        String msg = "";
        try
        {
            LogUtils.debug("[ServerReqActivities.queryMyCommitEggs]");
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("eggid", eggid);
            reqMap.put("eggtype", eggtype);
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_EGGS_GET_DETAIL_INFO, reqMap);
            LogUtils.debug("服务器=" + resStr);
            rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("queryMyCommitEggs.rtnMap=" + rtnMap);
            String status = (String) rtnMap.get("status");
            // Beans are added only for status "0"; any other reply is returned as the server sent
            // it.
            if ("0".equals(status))
            {
                JSONObject recordList = (JSONObject) rtnMap.get("data");
                if (recordList != null)
                {
                    LogUtils.debug("data process");
                    // eggplayinfo is required: getJSONObject throws when it is missing, and the
                    // outer catch then marks the result with status "1".
                    JSONObject playinfoobject = recordList.getJSONObject("eggplayinfo");
                    if (null != playinfoobject && StringUtil.isNotBlank(playinfoobject.toString().trim()))
                    {
                        AudioBean mAudioBean = new AudioBean();
                        mAudioBean.artist = playinfoobject.getString("ANCHOR");
                        mAudioBean.cover = playinfoobject.getString("ICONURL");
                        mAudioBean.description = playinfoobject.getString("DESCRIPTION");
                        mAudioBean.from = playinfoobject.getString("AUDIOFROM");
                        mAudioBean.albumName = playinfoobject.getString("ALBUMNAME");
                        mAudioBean.title = playinfoobject.getString("TITLE");
                        mAudioBean.aid = playinfoobject.getString("ID");
                        mAudioBean.playurl = playinfoobject.getString("PLAYURL");
                        mAudioBean.aid = playinfoobject.getString("PLAYID");
                        rtnMap.put("eggplayinfo", mAudioBean);
                    }
                    // egginfo is required too; if it fails after eggplayinfo was stored, the
                    // returned map holds the AudioBean together with status "1" and the error
                    // message.
                    JSONObject egginfoobject = recordList.getJSONObject("egginfo");
                    Egginfo eggInfo = new Egginfo();
                    eggInfo.setFulladdress(egginfoobject.getString("fulladdress"));
                    eggInfo.setSubtime(egginfoobject.getString("subtime"));
                    eggInfo.setPlaytype(egginfoobject.getString("playtype"));
                    eggInfo.setOptime(egginfoobject.getString("optime"));
                    eggInfo.setLatitude(egginfoobject.getString("latitude"));
                    eggInfo.setCityname(egginfoobject.getString("cityname"));
                    eggInfo.setIp(egginfoobject.getString("ip"));
                    eggInfo.setOpuser(egginfoobject.getString("opuser"));
                    eggInfo.setLongtitude(egginfoobject.getString("longtitude"));
                    eggInfo.setCount(egginfoobject.getString("count"));
                    eggInfo.setUserid(egginfoobject.getString("userid"));
                    eggInfo.setUseraudiourl(egginfoobject.getString("useraudiourl"));
                    eggInfo.setPlayid(egginfoobject.getString("playid"));
                    eggInfo.setCateid(egginfoobject.getString("cateid"));
                    eggInfo.setAppid(egginfoobject.getString("appid"));
                    eggInfo.setUseraudiostatus(egginfoobject.getString("useraudiostatus"));
                    eggInfo.setId(egginfoobject.getString("id"));
                    eggInfo.setStatus(egginfoobject.getString("status"));
                    rtnMap.put("egginfo", eggInfo);
                    // optJSONObject returns null for a missing key, so absent user info is skipped
                    // and the map simply has no UserInfoDTO entry.
                    JSONObject UserInfoDTOs = recordList.optJSONObject("UserInfoDTO");
                    if (null != UserInfoDTOs && StringUtil.isNotBlank(UserInfoDTOs.toString().trim()))
                    {
                        UserInfoDTO mDTO = new UserInfoDTO();
                        mDTO.setImgurl(UserInfoDTOs.getString("imgurl"));
                        mDTO.setGender(UserInfoDTOs.getString("gender"));
                        mDTO.setUserid(UserInfoDTOs.getString("userid"));
                        mDTO.setAccount(UserInfoDTOs.getString("account"));
                        mDTO.setUsername(UserInfoDTOs.getString("username"));
                        rtnMap.put("UserInfoDTO", mDTO);
                    }
                }
            }
        }
        catch (Exception e)
        {
            stat = "1";
            msg = "查询彩蛋详情出错";
            LogUtils.logError(msg, e);
        }
        if (null == rtnMap)
        {
            rtnMap = new HashMap<String, Object>();
        }
        if (!"0".equals(stat))
        {
            rtnMap.put("status", stat);
            rtnMap.put("message", msg);
        }
        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;
    }

    /**
     * 查询我提交的彩蛋列表 {@value URLConstant#URL_EGGS_GET_MY_COMMIT_LIST}
     */
    public static List<EggList> queryMyCommitEggs(int pagenum, int pagesize)
    {
        // null only when offline; otherwise a list, empty when the request fails or no record
        // qualifies.
        List<EggList> list = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return list;
        }
        list = new ArrayList<EggList>();
        try
        {
            LogUtils.debug("[ServerReqActivities.queryMyCommitEggs]");
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("pagesize", String.valueOf(pagesize));
            reqMap.put("pagenum", String.valueOf(pagenum));
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_EGGS_GET_MY_COMMIT_LIST, reqMap);
            LogUtils.debug("服务器=" + resStr);
            Map<String, Object> rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("queryMyCommitEggs.rtnMap=" + rtnMap);
            String statuss = (String) rtnMap.get("status");
            if ("0".equals(statuss))
            {
                JSONArray dataarray = (JSONArray) rtnMap.get("data");
                if (dataarray != null)
                {
                    for (int i = 0; i < dataarray.length(); i++)
                    {
                        EggList eggList = new EggList();
                        JSONObject dataobject = dataarray.getJSONObject(i);

                        // eggplayinfo is optional per record: when it is missing or blank, the
                        // EggList keeps whatever playinfo fields it started with.
                        JSONObject eggplayinfo = dataobject.optJSONObject("eggplayinfo");
                        if (null != eggplayinfo && StringUtil.isNotBlank(eggplayinfo.toString().trim()))
                        {

                            eggList.eggplayinfo.ID = eggplayinfo.getString("ID");
                            LogUtils.debug("eggList.eggplayinfo.ID=" + eggList.eggplayinfo.ID);
                            eggList.eggplayinfo.OPUSER = eggplayinfo.getString("OPUSER");
                            eggList.eggplayinfo.OPTIME = eggplayinfo.getString("OPTIME");
                            eggList.eggplayinfo.PLAYID = eggplayinfo.getString("PLAYID");
                            eggList.eggplayinfo.TITLE = eggplayinfo.getString("TITLE");
                            eggList.eggplayinfo.PLAYURL = eggplayinfo.getString("PLAYURL");
                            eggList.eggplayinfo.ANCHOR = eggplayinfo.getString("ANCHOR");
                            eggList.eggplayinfo.ALBUMNAME = eggplayinfo.getString("ALBUMNAME");
                            eggList.eggplayinfo.ICONURL = eggplayinfo.getString("ICONURL");
                            eggList.eggplayinfo.AUDIOTIME = eggplayinfo.getString("AUDIOTIME");
                            eggList.eggplayinfo.DESCRIPTION = eggplayinfo.getString("DESCRIPTION");
                            eggList.eggplayinfo.AUDIOFROM = eggplayinfo.getString("AUDIOFROM");
                            eggList.eggplayinfo.PLAYCATEID = eggplayinfo.getString("PLAYCATEID");
                            eggList.eggplayinfo.PLAYCOUNT = eggplayinfo.getString("PLAYCOUNT");
                            eggList.eggplayinfo.COLLECTCOUNT = eggplayinfo.getString("COLLECTCOUNT");
                            eggList.eggplayinfo.SHARECOUNT = eggplayinfo.getString("SHARECOUNT");
                        }
                        // EggListInfo
                        JSONObject egginfo = dataobject.getJSONObject("egginfo");
                        eggList.egginfo.appid = egginfo.getString("appid");
                        eggList.egginfo.cateid = egginfo.getString("cateid");
                        eggList.egginfo.cityname = egginfo.getString("cityname");
                        eggList.egginfo.count = egginfo.getString("count");
                        eggList.egginfo.fulladdress = egginfo.getString("fulladdress");
                        eggList.egginfo.id = egginfo.getString("id");
                        eggList.egginfo.ip = egginfo.getString("ip");
                        eggList.egginfo.latitude = egginfo.getString("latitude");
                        eggList.egginfo.longtitude = egginfo.getString("longtitude");
                        eggList.egginfo.optime = egginfo.getString("optime");
                        eggList.egginfo.opuser = egginfo.getString("opuser");
                        eggList.egginfo.playid = egginfo.getString("playid");
                        eggList.egginfo.playtype = egginfo.getString("playtype");
                        eggList.egginfo.status = egginfo.getString("status");
                        eggList.egginfo.subtime = egginfo.getString("subtime");
                        eggList.egginfo.useraudiostatus = egginfo.getString("useraudiostatus");
                        eggList.egginfo.useraudiourl = egginfo.getString("useraudiourl");
                        eggList.egginfo.userid = egginfo.getString("userid");

                        // A record reaches the list only when it has a non-blank UserInfoDTO. For
                        // example, of three records where the second lacks UserInfoDTO, the list
                        // holds the first and third.
                        JSONObject UserInfoDTO = dataobject.optJSONObject("UserInfoDTO");
                        if (null != UserInfoDTO && StringUtil.isNotBlank(UserInfoDTO.toString().trim()))
                        {
                            eggList.UserInfoDTO.account = UserInfoDTO.getString("account");
                            eggList.UserInfoDTO.gender = UserInfoDTO.getString("gender");
                            eggList.UserInfoDTO.imgurl = UserInfoDTO.getString("imgurl");
                            eggList.UserInfoDTO.userid = UserInfoDTO.getString("userid");
                            eggList.UserInfoDTO.username = UserInfoDTO.getString("username");
                            list.add(eggList);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.logError("查询我提交的彩蛋列表出错", e);
        }
        return list;
    }

    /**
     * 查询我命中的彩蛋列表 {@value URLConstant#URL_EGGS_GET_MY_HIT_LIST}
     */
    public static List<EggList> queryMyGettedEggs(int pagenum, int pagesize)
    {
        // Same parsing as queryMyCommitEggs against the hit-list address; only the log level (info
        // instead of debug) differs.
        List<EggList> list = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return list;
        }
        list = new ArrayList<EggList>();
        try
        {
            LogUtils.info("[ServerReqActivities.queryMyGettedEggs]");
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("pagesize", String.valueOf(pagesize));
            reqMap.put("pagenum", String.valueOf(pagenum));
            LogUtils.info("reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.info("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_EGGS_GET_MY_HIT_LIST, reqMap);
            LogUtils.info("服务器=" + resStr);
            Map<String, Object> rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.info("queryMyGettedEggs.rtnMap=" + rtnMap);
            String statuss = (String) rtnMap.get("status");
            if ("0".equals(statuss))
            {
                JSONArray dataarray = (JSONArray) rtnMap.get("data");
                if (dataarray != null)
                {
                    for (int i = 0; i < dataarray.length(); i++)
                    {
                        EggList eggList = new EggList();
                        JSONObject dataobject = dataarray.getJSONObject(i);
                        // Optional per record, as in queryMyCommitEggs.
                        JSONObject eggplayinfo = dataobject.optJSONObject("eggplayinfo");
                        if (null != eggplayinfo && StringUtil.isNotBlank(eggplayinfo.toString().trim()))
                        {
                            eggList.eggplayinfo.ID = eggplayinfo.getString("ID");
                            eggList.eggplayinfo.OPUSER = eggplayinfo.getString("OPUSER");
                            eggList.eggplayinfo.OPTIME = eggplayinfo.getString("OPTIME");
                            eggList.eggplayinfo.PLAYID = eggplayinfo.getString("PLAYID");
                            eggList.eggplayinfo.TITLE = eggplayinfo.getString("TITLE");
                            eggList.eggplayinfo.PLAYURL = eggplayinfo.getString("PLAYURL");
                            eggList.eggplayinfo.ANCHOR = eggplayinfo.getString("ANCHOR");
                            eggList.eggplayinfo.ALBUMNAME = eggplayinfo.getString("ALBUMNAME");
                            eggList.eggplayinfo.ICONURL = eggplayinfo.getString("ICONURL");
                            eggList.eggplayinfo.AUDIOTIME = eggplayinfo.getString("AUDIOTIME");
                            eggList.eggplayinfo.DESCRIPTION = eggplayinfo.getString("DESCRIPTION");
                            eggList.eggplayinfo.AUDIOFROM = eggplayinfo.getString("AUDIOFROM");
                            eggList.eggplayinfo.PLAYCATEID = eggplayinfo.getString("PLAYCATEID");
                            eggList.eggplayinfo.PLAYCOUNT = eggplayinfo.getString("PLAYCOUNT");
                            eggList.eggplayinfo.COLLECTCOUNT = eggplayinfo.getString("COLLECTCOUNT");
                            eggList.eggplayinfo.SHARECOUNT = eggplayinfo.getString("SHARECOUNT");
                        }
                        // EggListInfo
                        JSONObject egginfo = dataobject.getJSONObject("egginfo");
                        eggList.egginfo.appid = egginfo.getString("appid");
                        eggList.egginfo.cateid = egginfo.getString("cateid");
                        eggList.egginfo.cityname = egginfo.getString("cityname");
                        eggList.egginfo.count = egginfo.getString("count");
                        eggList.egginfo.fulladdress = egginfo.getString("fulladdress");
                        eggList.egginfo.id = egginfo.getString("id");
                        eggList.egginfo.ip = egginfo.getString("ip");
                        eggList.egginfo.latitude = egginfo.getString("latitude");
                        eggList.egginfo.longtitude = egginfo.getString("longtitude");
                        eggList.egginfo.optime = egginfo.getString("optime");
                        eggList.egginfo.opuser = egginfo.getString("opuser");
                        eggList.egginfo.playid = egginfo.getString("playid");
                        eggList.egginfo.playtype = egginfo.getString("playtype");
                        eggList.egginfo.status = egginfo.getString("status");
                        eggList.egginfo.subtime = egginfo.getString("subtime");
                        eggList.egginfo.useraudiostatus = egginfo.getString("useraudiostatus");
                        eggList.egginfo.useraudiourl = egginfo.getString("useraudiourl");
                        eggList.egginfo.userid = egginfo.getString("userid");

                        // As above, a record is kept only when UserInfoDTO is present and not
                        // blank.
                        JSONObject UserInfoDTO = dataobject.optJSONObject("UserInfoDTO");
                        if (null != UserInfoDTO && StringUtil.isNotBlank(UserInfoDTO.toString().trim()))
                        {
                            eggList.UserInfoDTO.account = UserInfoDTO.getString("account");
                            eggList.UserInfoDTO.gender = UserInfoDTO.getString("gender");
                            eggList.UserInfoDTO.imgurl = UserInfoDTO.getString("imgurl");
                            eggList.UserInfoDTO.userid = UserInfoDTO.getString("userid");
                            eggList.UserInfoDTO.username = UserInfoDTO.getString("username");
                            list.add(eggList);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.logError("查询我命中的彩蛋列表出错", e);
        }
        return list;
    }

    /**
     * 周边检测彩蛋
     * {@value URLConstant#URL_EGGS_HIT}
     * 
     * @param isvirtual
     *            为"1"时才随请求提交，表示虚拟定位
     */
    public static Map<String, Object> getPositionEgg(String eggid, String longtitude, String latitude, String pagesize, String pagenum, String cityname,
            String fulladdress, String isvirtual)
    {
        // null when offline; otherwise a non-null map that carries the beans eggplayinfo and
        // egginfo on success.
        Map<String, Object> rtnMap = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return rtnMap;
        }
        String stat = "0";
        String msg = "";
        try
        {
            LogUtils.debug("[ServerReqActivities.getPositionEgg]");
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("eggid", eggid);
            reqMap.put("longtitude", longtitude);
            reqMap.put("latitude", latitude);
            reqMap.put("pagesize", pagesize);
            reqMap.put("pagenum", pagenum);
            reqMap.put("cityname", cityname);
            reqMap.put("fulladdress", fulladdress);
            // isvirtual is sent only for the value "1"; "0", null or anything else leaves the key
            // out of the request.
            if ("1".equals(isvirtual))
            {
                reqMap.put("isvirtual", isvirtual);
            }
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_EGGS_HIT, reqMap);
            LogUtils.debug("服务器=" + resStr);
            rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("rtnMap=" + rtnMap);
            String status = (String) rtnMap.get("status");
            if ("0".equals(status))
            {
                JSONObject recordList = (JSONObject) rtnMap.get("data");
                if (recordList != null)
                {
                    LogUtils.debug("data process");
                    // Here eggplayinfo is required with no blank check, unlike EggInfo: a missing
                    // object throws and the result gets status "1".
                    JSONObject playinfoobject = recordList.getJSONObject("eggplayinfo");
                    AudioBean mAudioBean = new AudioBean();
                    mAudioBean.artist = playinfoobject.getString("ANCHOR");
                    mAudioBean.cover = playinfoobject.getString("ICONURL");
                    mAudioBean.description = playinfoobject.getString("DESCRIPTION");
                    mAudioBean.from = playinfoobject.getString("AUDIOFROM");
                    mAudioBean.albumName = playinfoobject.getString("ALBUMNAME");
                    mAudioBean.title = playinfoobject.getString("TITLE");
                    mAudioBean.aid = playinfoobject.getString("ID");
                    mAudioBean.playurl = playinfoobject.getString("PLAYURL");
                    mAudioBean.aid = playinfoobject.getString("PLAYID");
                    rtnMap.put("eggplayinfo", mAudioBean);

                    JSONObject egginfoobject = recordList.getJSONObject("egginfo");
                    Egginfo eggInfo = new Egginfo();
                    // fulladdress is read with optString, so a missing address does not stop
                    // parsing, whereas every other egginfo field is read with getString and is
                    // required.
                    eggInfo.setFulladdress(egginfoobject.optString("fulladdress"));
                    eggInfo.setSubtime(egginfoobject.getString("subtime"));
                    eggInfo.setPlaytype(egginfoobject.getString("playtype"));
                    eggInfo.setOptime(egginfoobject.getString("optime"));
                    eggInfo.setLatitude(egginfoobject.getString("latitude"));
                    eggInfo.setCityname(egginfoobject.getString("cityname"));
                    eggInfo.setIp(egginfoobject.getString("ip"));
                    eggInfo.setOpuser(egginfoobject.getString("opuser"));
                    eggInfo.setLongtitude(egginfoobject.getString("longtitude"));
                    eggInfo.setCount(egginfoobject.getString("count"));
                    eggInfo.setUserid(egginfoobject.getString("userid"));
                    eggInfo.setUseraudiourl(egginfoobject.getString("useraudiourl"));
                    eggInfo.setPlayid(egginfoobject.getString("playid"));
                    eggInfo.setCateid(egginfoobject.getString("cateid"));
                    eggInfo.setAppid(egginfoobject.getString("appid"));
                    eggInfo.setUseraudiostatus(egginfoobject.getString("useraudiostatus"));
                    eggInfo.setId(egginfoobject.getString("id"));
                    eggInfo.setStatus(egginfoobject.getString("status"));
                    rtnMap.put("egginfo", eggInfo);
                    LogUtils.debug("rtn============" + rtnMap);
                    // 弹框
                    try
                    {
                        // The dialog opens only while the app is in the foreground and the current
                        // screen is not the splash, call or navigation activity.
                        if (JallatecActivityManager.getInstance().isAppRunForeground()
                                && !(JallatecActivityManager.getInstance().getCurrentShowingActivity() instanceof SplashActivity)
                                && !(JallatecActivityManager.getInstance().getCurrentShowingActivity() instanceof CallActivity)
                                && !(JallatecActivityManager.getInstance().getCurrentShowingActivity() instanceof NaviActivity))
                        {
                            // The audio needs a non-blank aid, artist and title; otherwise the egg
                            // is still returned in the map but no dialog is shown.
                            if (null != mAudioBean && !StringUtil.isBlank(mAudioBean.aid) && !StringUtil.isBlank(mAudioBean.artist)
                                    && !StringUtil.isBlank(mAudioBean.title))
                            {
                                LogUtils.debug("rtn开启弹窗-----==========---");
                                Intent intent = new Intent(BaseApplication.getContext(), HitEggDialog.class);
                                Bundle mBundle = new Bundle();
                                // Both beans travel as Serializable extras under the keys
                                // audioBean and eggInfo.
                                mBundle.putSerializable("audioBean", mAudioBean);
                                mBundle.putSerializable("eggInfo", eggInfo);
                                intent.putExtras(mBundle);
                                // Needed because startActivity is called on the application
                                // context rather than on an Activity; Android requires a new task
                                // in that case.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                BaseApplication.getContext().startActivity(intent);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError("碰到彩蛋开启弹窗失败", e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            stat = "1";
            msg = "获取彩蛋出错";
            LogUtils.logError(msg, e);
        }
        if (null == rtnMap)
        {
            rtnMap = new HashMap<String, Object>();
        }
        if (!"0".equals(stat))
        {
            rtnMap.put("status", stat);
            rtnMap.put("message", msg);
        }
        return rtnMap;

    }

    /**
     * 领取红包，成功后查询红包详情
     * {@value URLConstant#URL_REDPACKET_RECEIVE}
     */
    public static Map<String, Object> receiveRedPacket(String messageid)
    {
        // null when offline; otherwise a non-null map holding the claim reply, or status "1" on a
        // local failure.
        Map<String, Object> rtnMap = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return rtnMap;
        }
        String stat = "0";
        String msg = "";
        try
        {
            LogUtils.debug("[ServerReqActivities.getRedPacketDetails]");
            Map<String, String> reqMap = new HashMap<String, String>();
            // messageid is sent under the key redpacketId; the id used for the details request
            // comes from the reply's data.id, not from this argument.
            reqMap.put("redpacketId", messageid);
            LogUtils.debug("receiveRedPacket.reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_REDPACKET_RECEIVE, reqMap);
            LogUtils.debug("receiveRedPacket.服务器=" + resStr);
            rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("receiveRedPacket.rtnMap=" + rtnMap);
            if ("0".equals(rtnMap.get("status")))
            {
                // Inner try: a failure to read the id or fetch details is only logged and leaves
                // the claim result's status as the server sent it.
                try
                {
                    JSONObject jsonObject = (JSONObject) rtnMap.get("data");
                    String redpacketId = jsonObject.getString("id");
                    // Runs on this thread and may not return soon: getRedPacketDetails can enter
                    // Looper.loop, which keeps this call, and any uploadLocation that led to it,
                    // waiting.
                    ServerReqActivities.getRedPacketDetails(redpacketId);
                }
                catch (Exception e)
                {
                    LogUtils.error("领取红包异常" + e);
                }
            }
        }
        catch (Exception e)
        {
            stat = "1";
            msg = "领取红包异常";
            LogUtils.logError(msg, e);
        }
        if (null == rtnMap)
        {
            rtnMap = new HashMap<String, Object>();
        }
        if (!"0".equals(stat))
        {
            rtnMap.put("status", stat);
            rtnMap.put("message", msg);
        }
        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;

    }

    /**
     * 删除红包
     * {@value URLConstant#URL_REDPACKET_DELETE}
     * 
     * @param redpacketId
     *            红包id
     */
    public static Map<String, String> deleteReadPacket(String redpacketId)
    {
        // No connectivity check here; the method always returns a new map with status and message
        // set.
        LogUtils.debug("[ServerReq.deleteReadPacket]");
        String status = "";
        String message = "";
        Map<String, String> rtnMap = new HashMap<String, String>();
        try
        {
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("redpacketId", redpacketId);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_REDPACKET_DELETE, reqMap);
            LogUtils.debug("服务器=" + resStr);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("resTemp=" + resTemp);
            // status and message are copied from the reply as they are, so a reply without them
            // yields null values in the map.
            status = (String) resTemp.get("status");
            message = (String) resTemp.get("message");
        }
        catch (Exception e)
        {
            status = "1";
            message = "删除投放的彩蛋异常";
            LogUtils.logError(message, e);
        }
        rtnMap.put("status", status);
        rtnMap.put("message", message);
        return rtnMap;
    }

    private void showRedPacketDetails()
    {

    }

    /**
     * 获取红包详情，程序在前台时弹出红包对话框
     * {@value UrlConstants#redPacketGetUrl}
     * 
     * @param redpacketId
     *            红包id
     */
    public static Map<String, Object> getRedPacketDetails(String redpacketId)
    {
        // null when offline; otherwise a non-null map holding the details reply, or status "1" on
        // a local failure.
        Map<String, Object> rtnMap = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return rtnMap;
        }
        String stat = "0";
        String msg = "";
        try
        {
            LogUtils.debug("[ServerReqActivities.getRedPacketDetails]");
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("redpacketId", redpacketId);
            LogUtils.debug("getRedPacketDetails.reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(UrlConstants.redPacketGetUrl, reqMap);
            LogUtils.debug("getRedPacketDetails.服务器=" + resStr);
            rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("getRedPacketDetails.rtnMap=" + rtnMap);
            if ("0".equals(rtnMap.get("status")))
            {
                try
                {
                    String jsonResult = rtnMap.get("data").toString();
                    Gson gson = new Gson();
                    // data is read as a JSON array of RedPacketDetails; the anonymous TypeToken
                    // subclass carries the generic List type, which a plain class literal cannot
                    // express.
                    List<RedPacketDetails> mRedPacketDetails = gson.fromJson(jsonResult, new TypeToken<List<RedPacketDetails>>()
                    {
                    }.getType());
                    // The dialog appears only while the app is in the foreground; in the
                    // background the details are fetched and returned but nothing is shown.
                    if (JallatecActivityManager.getInstance().isAppRunForeground())
                    {

                        // Only the first element is used; an empty array makes get(0) throw, which
                        // the inner catch logs.
                        RedPacketDetails mRedPacket = mRedPacketDetails.get(0);

                        // Looper.prepare gives this thread a message queue so the dialog can be
                        // built here; it throws on a thread that already has a Looper, such as the
                        // main thread, and the inner catch then logs it.
                        Looper.prepare();
                        RedPacketDialog mRedDialog = new RedPacketDialog();
                        // The dialog is bound to the activity currently on screen and shows the
                        // first packet's value type and value.
                        mRedDialog.setFilterText(JallatecActivityManager.getInstance().getCurrentShowingActivity(), mRedPacket.pocketValueType, mRedPacket.pocketValue);
                        // Looper.loop runs this thread's message queue and returns only after the
                        // looper is quit, so the method, and its callers on this thread, stay here
                        // until then.
                        Looper.loop();
                    }

                }
                catch (Exception e)
                {
                    LogUtils.error("命中红包弹出弹窗失败" + e.toString());
                }
            }
        }
        catch (Exception e)
        {
            stat = "1";
            msg = "红包详情查询出错";
            LogUtils.logError(msg, e);
        }
        if (null == rtnMap)
        {
            rtnMap = new HashMap<String, Object>();
        }
        if (!"0".equals(stat))
        {
            rtnMap.put("status", stat);
            rtnMap.put("message", msg);
        }
        LogUtils.debug("rtnMap=" + rtnMap);
        return rtnMap;
    }

    /**
     * 查询我领取的红包 {@value URLConstant#URL_REDPACKET_GET_MY_RECEIVE_LIST}
     */
    public static List<RedPacked> getRedPacketLList()
    {
        // null when offline; otherwise a list, empty when the request fails or the reply holds no
        // records.
        List<RedPacked> list = null;
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return list;
        }
        list = new ArrayList<RedPacked>();
        Map<String, Object> rtnMap = null;
        String msg = "", status = "";
        try
        {
            LogUtils.debug("[ServerReqActivities.getRedPacketLList]");
            Map<String, String> reqMap = new HashMap<String, String>();
            LogUtils.debug("reqMap=" + reqMap);
            // The parameter map is empty, but it still goes through encryptReqParms before
            // posting, like every other request here.
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("getRedPacketLList.请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_REDPACKET_GET_MY_RECEIVE_LIST, reqMap);
            LogUtils.debug("getRedPacketLList.服务器=" + resStr);
            rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("getRedPacketLList.rtnMap=" + rtnMap);
            status = (String) rtnMap.get("status");
            if ("0".equals(status))
            {
                JSONArray jsonArray = (JSONArray) rtnMap.get("data");
                if (jsonArray != null)
                {
                    JSONObject jsonObject = null;
                    LogUtils.debug("data process");
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        // Records are added one at a time, so a record with a missing key stops
                        // the loop and the earlier records are still returned.
                        jsonObject = jsonArray.getJSONObject(i);
                        RedPacked mRedPacked = new RedPacked();
                        // The server's id and status are stored as redid and redstatus on the
                        // bean.
                        mRedPacked.setRedid(jsonObject.getString("id"));
                        mRedPacked.setIp(jsonObject.getString("ip"));
                        mRedPacked.setPhone(jsonObject.getString("phone"));
                        mRedPacked.setPocketId(jsonObject.getString("pocketId"));
                        mRedPacked.setRedstatus(jsonObject.getString("status"));
                        mRedPacked.setUptime(jsonObject.getString("uptime"));
                        mRedPacked.setUserid(jsonObject.getString("userid"));
                        mRedPacked.setUsername(jsonObject.getString("username"));
                        list.add(mRedPacked);
                    }
                }
            }
        }
        catch (Exception e)
        {
            status = "1";
            msg = "红包列表查询";
            LogUtils.logError(msg, e);
        }
        if (null == rtnMap)
        {
            rtnMap = new HashMap<String, Object>();
        }
        if (!"0".equals(status))
        {
            rtnMap.put("status", status);
            rtnMap.put("message", msg);
        }
        LogUtils.debug("list.size()=" + list.size());
        return list;
    }

    /**
     * 上传5s音频
     * 
     * @param files
     *            是要上传的文件
     */
    public static void upload5SAudio(String fileNames, File files, String appType, FileDownUp.UploadFileCallBack mUploadFileCallBack)
    {
        // When offline the method returns at once and the callback is never called.
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return;
        }
        LogUtils.debug("[ServerReqActivities.upload5SAudio]");
        Map<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("appType", appType);
        LogUtils.debug("reqMap=" + reqMap);
        // There is no try block in the upload methods, so an exception from signing or from the
        // upload call reaches the caller directly.
        JallatecSign.encryptReqParms(reqMap);
        LogUtils.debug("请求参数map=" + reqMap);
        // The file is sent under the form field name files with the caller's file name; the result
        // comes only through mUploadFileCallBack, since this method returns nothing.
        FileDownUp.getFactory().uploadFile("https://upload.example/uploader/upload.do", reqMap, "files", fileNames, MediaType.parse("wav"), files,
                mUploadFileCallBack);
    }

    /**
     * 上传语音指令音频
     *
     * @param files
     *            是要上传的文件
     */
    public static void uploadAudioOrderToServer(String fileNames, File files, String appType, FileDownUp.UploadFileCallBack mUploadFileCallBack)
    {
        // Sends the same request as upload5SAudio: same address, field name, media type and
        // parameters; when offline the callback is never called.
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return;
        }
        LogUtils.debug("[ServerReqActivities.uploadAudioOrderToServer]");
        Map<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("appType", appType);
        JallatecSign.encryptReqParms(reqMap);
        LogUtils.debug("请求参数map=" + reqMap);
        FileDownUp.getFactory().uploadFile("https://upload.example/uploader/upload.do", reqMap, "files", fileNames, MediaType.parse("wav"), files,
                mUploadFileCallBack);
    }

    /**
     * 上传图片
     * 
     * @param imgfile
     *            要上传的图片文件
     */
    public static void uploadPic(File imgfile, FileDownUp.UploadFileCallBack callBack)
    {
        // When offline the method returns at once and the callback is never called; a null imgfile
        // throws at getName() below.
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return;
        }
        LogUtils.debug("[ServerReqActivities.uploadfile]");
        Map<String, String> reqMap = new HashMap<String, String>();
        // appType is fixed to IMAGE here, where the audio uploads take it from the caller.
        reqMap.put("appType", "IMAGE");
        LogUtils.debug("reqMap=" + reqMap);
        JallatecSign.encryptReqParms(reqMap);
        LogUtils.debug("请求参数map=" + reqMap);
        // The part's file name is taken from the file itself and the media type is image/png,
        // whatever the file's real format.
        FileDownUp.getFactory().uploadFile("https://upload.example/uploader/upload.do", reqMap, "files", imgfile.getName(), MediaType.parse("image/png"), imgfile,
                callBack);
    }

    /**
     * 上传导航搜索记录到服务器
     * {@value URLConstant#URL_MAP_UPLOAD_SEARCH_HISTORY}
     * 
     * @param search
     *            查询字符串
     */
    public static void gpsSearchAdd(String search, String latitude, String longitude)
    {
        // The outcome is only logged; the method returns nothing, so callers cannot tell whether
        // the record was stored.
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return;
        }
        Map<String, Object> rtnMap = null;
        String msg = "", status = "";
        try
        {
            Map<String, String> reqMap = new HashMap<String, String>();
            // Note the argument order: latitude comes before longitude in the method signature,
            // while the map gets longtitude first.
            reqMap.put("search", search);
            reqMap.put("longtitude", longitude);
            reqMap.put("latitude", latitude);
            LogUtils.debug("reqMap=" + reqMap);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("gpsSearchAdd.请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_MAP_UPLOAD_SEARCH_HISTORY, reqMap);
            LogUtils.debug("gpsSearchAdd.服务器=" + resStr);
            rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("gpsSearchAdd.rtnMap=" + rtnMap);
            status = (String) rtnMap.get("status");
        }
        catch (Exception e)
        {
            status = "1";
            msg = "导航搜索位置添加失败";
            LogUtils.logError(msg, e);
        }
        if (null == rtnMap)
        {
            rtnMap = new HashMap<String, Object>();
        }
        if (!"0".equals(status))
        {
            rtnMap.put("status", status);
            rtnMap.put("message", msg);
        }
    }

    /**
     * 获取导航历史搜索记录 {@value URLConstant#URL_MAP_GET_SEARCH_HISTORY}
     */
    public static void gpsSearchGet()
    {
        // Fetches the history, but the decrypted reply is only logged; nothing is returned or
        // stored by this method.
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return;
        }
        Map<String, Object> rtnMap = null;
        String msg = "", status = "";
        try
        {
            Map<String, String> reqMap = new HashMap<String, String>();
            LogUtils.debug("reqMap=" + reqMap);
            // An empty parameter map is still passed through encryptReqParms before posting.
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("gpsSearchGet.请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_MAP_GET_SEARCH_HISTORY, reqMap);
            LogUtils.debug("gpsSearchGet.服务器=" + resStr);
            rtnMap = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("gpsSearchGet.rtnMap=" + rtnMap);
            status = (String) rtnMap.get("status");
        }
        catch (Exception e)
        {
            status = "1";
            msg = "导航搜索地理位置获取失败";
            LogUtils.logError(msg, e);
        }
        if (null == rtnMap)
        {
            rtnMap = new HashMap<String, Object>();
        }
        if (!"0".equals(status))
        {
            rtnMap.put("status", status);
            rtnMap.put("message", msg);
        }
    }

    /**
     * 删除我提交的彩蛋
     * {@value URLConstant#URL_EGGS_DELETE_MYCOMMITEGGS}
     * 
     * @param eggid
     *            自己提交的彩蛋id
     */
    public static Map<String, String> deleteMyCommitEggs(String eggid)
    {
        // No connectivity check here; the method always returns a new map with status and message.
        LogUtils.debug("[ServerReq.UserUp]");
        String status = "";
        String message = "";
        Map<String, String> rtnMap = new HashMap<String, String>();
        try
        {
            Map<String, String> reqMap = new HashMap<String, String>();
            // The committed egg is identified by the key id, whereas deleteMyGetEggs sends eggid.
            reqMap.put("id", eggid);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_EGGS_DELETE_MYCOMMITEGGS, reqMap);
            LogUtils.debug("服务器=" + resStr);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("resTemp=" + resTemp);
            // Copied from the reply as they are, so a reply without status or message yields null
            // values.
            status = (String) resTemp.get("status");
            message = (String) resTemp.get("message");
        }
        catch (Exception e)
        {
            status = "1";
            message = "删除投放的彩蛋异常";
            LogUtils.logError(message, e);
        }
        rtnMap.put("status", status);
        rtnMap.put("message", message);
        return rtnMap;
    }

    /**
     * 删除碰到的彩蛋
     * {@value URLConstant#URL_EGGS_DELETE_MYGETEGGS}
     * 
     * @param eggid
     *            碰到的彩蛋id
     */
    public static Map<String, String> deleteMyGetEggs(String eggid)
    {
        // No connectivity check here; the result always carries status and message, "1" and a
        // local message when the request throws.
        LogUtils.debug("[ServerReq.UserUp]");
        String status = "";
        String message = "";
        Map<String, String> rtnMap = new HashMap<String, String>();
        try
        {
            Map<String, String> reqMap = new HashMap<String, String>();
            // The hit egg is identified by the key eggid, unlike the id key used by
            // deleteMyCommitEggs and deleteMyRadar.
            reqMap.put("eggid", eggid);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_EGGS_DELETE_MYGETEGGS, reqMap);
            LogUtils.debug("服务器=" + resStr);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("resTemp=" + resTemp);
            status = (String) resTemp.get("status");
            message = (String) resTemp.get("message");
        }
        catch (Exception e)
        {
            status = "1";
            message = "删除碰到的彩蛋异常";
            LogUtils.logError(message, e);
        }
        rtnMap.put("status", status);
        rtnMap.put("message", message);
        return rtnMap;
    }

    /**
     * 删除我的雷达记录
     * {@value URLConstant#URL_AUDIO_DELETE_MY_RADAR}
     * 
     * @param radarid
     *            自己的雷达id
     */
    public static Map<String, String> deleteMyRadar(String radarid)
    {
        // No connectivity check here; the result always carries status and message taken from the
        // reply or from the catch.
        LogUtils.debug("[ServerReq.UserUp]");
        String status = "";
        String message = "";
        Map<String, String> rtnMap = new HashMap<String, String>();
        try
        {
            Map<String, String> reqMap = new HashMap<String, String>();
            // The radar record is identified by the key id.
            reqMap.put("id", radarid);
            JallatecSign.encryptReqParms(reqMap);
            LogUtils.debug("请求参数map=" + reqMap);
            String resStr = OkHttpUtil.postForm(URLConstant.URL_AUDIO_DELETE_MY_RADAR, reqMap);
            LogUtils.debug("服务器=" + resStr);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(resStr);
            LogUtils.debug("resTemp=" + resTemp);
            status = (String) resTemp.get("status");
            message = (String) resTemp.get("message");
        }
        catch (Exception e)
        {
            status = "1";
            message = "删除雷达记录异常";
            LogUtils.logError(message, e);
        }
        rtnMap.put("status", status);
        rtnMap.put("message", message);
        return rtnMap;
    }

    /**
     * Sends one voice command record with upper-case keys; it returns nothing and only logs the
     * reply.
     */
    public static void uploadAudioInstructionToServer(String appid, String audioText, String commad, String audio_url, String state, String page, String plateform, String osversion, String appversion, String type)
    {
        if (!NetworkUtil.isNetworkConnected(BaseApplication.getContext()))
        {
            return;
        }
        String resStr = "";
        Map<String, Object> resTemp;
        try
        {
            LogUtils.debug("[ServerReqActivities.uploadAudioInstructionToServer]");
            Map<String, String> reqMap = new HashMap<String, String>();
            reqMap.put("AUDIO_TEXT", audioText);
            reqMap.put("COMMAD", commad);
            reqMap.put("AUDIO_URL", audio_url);
            reqMap.put("STATE", state);
            reqMap.put("PAGE", page);
            reqMap.put("PLATEFORM", plateform);
            reqMap.put("OSVERSION", osversion);
            reqMap.put("APPVERSION", appversion);
            reqMap.put("TYPE", type);

            // The request is logged before encryptReqParms runs on the map.
            HttpPrintLog.iReq("[上传命令词]request", reqMap);
            JallatecSign.encryptReqParms(reqMap);
            resStr = OkHttpUtil.postForm("https://im.example/cmdword/add.json", reqMap);
            resTemp = JallatecSign.decryptResponse(resStr);
            HttpPrintLog.iResp("[上传命令词]response", resTemp);
        }
        catch (Exception e)
        {
            // Any failure is only printed; the caller gets no signal that the upload did not
            // happen.
            e.printStackTrace();
        }
    }

}
