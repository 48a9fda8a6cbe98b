/*
 * Static helpers that exchange user data with a backend: interest scores and choices, play
 * history, favourites, search history, shares and hot words. Almost every call follows one
 * pattern. It builds a String map of upper-case parameters, passes it to JallatecSign.sign, posts
 * it with HttpUtil.post to an endpoint, and turns the reply into a map with
 * JallatecSign.decryptResponse. In that map a "status" of "0" marks success and "data" holds a
 * JSONArray. Readers turn each array element into an AudioBean, UserInterestScore, Search or
 * String, while writers return a status and message map taken from the reply or set locally on
 * failure. No state is kept between calls; several methods first check isLoggedIn and, when it is
 * false, return null or do nothing.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.content.Context;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.constant.UrlConstants;
import cn.com.jallatec.xiaoka.domain.HotKeyWords;
import cn.com.jallatec.xiaoka.domain.Search;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.UserInterestScore;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.HttpUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 和服务器交互的类
 */
public class ServerReqMusic {

    /**
     * 获取用户兴趣积分
     */
    public static List<UserInterestScore> getUserInterestScores(Context context) {
        // Asks the server for per-category interest scores and returns them; the list is never
        // null. Only a status of "0" with a "data" array fills it: each element's CATEID and SCORE
        // become one UserInterestScore, which is passed to CategoryUtil.markCategoryFrom before
        // being added. The context argument is not read.
        List<UserInterestScore> list = new ArrayList<UserInterestScore>();
        try {
            LogUtils.debug("[ServerReqMusic.getUserInsSoce]");
            Map<String, String> map = new HashMap<String, String>();
            // The map is empty before signing, so the request carries no business parameters of
            // its own.
            JallatecSign.sign(map);
            LogUtils.debug("请求参数map=" + map);
            String json = HttpUtil.post(UrlConstants.userInterestScoreUrl, map);
            LogUtils.debug("服务器=" + json);
            Map<String, Object> rtnMap = JallatecSign.decryptResponse(json);
            LogUtils.debug("rtnMap=" + rtnMap);
            // A reply without status skips parsing and returns the empty list; a null rtnMap
            // throws here and ends in the catch, which also returns the empty list.
            if ("0".equals((String) rtnMap.get("status"))) {
                JSONArray jsonArray = (JSONArray) rtnMap.get("data");
                if (jsonArray != null) {
                    LogUtils.debug("data process");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        UserInterestScore userInterestScore = new UserInterestScore();
                        userInterestScore.cateId = itemObject.getString("CATEID");
                        // SCORE arrives as a string and is parsed, so "12" becomes 12; a
                        // non-numeric value throws NumberFormatException, the catch logs it, and
                        // the result keeps only the items added before that element.
                        userInterestScore.score = Integer.parseInt(itemObject.getString("SCORE"));
                        CategoryUtil.markCategoryFrom(userInterestScore);
                        list.add(userInterestScore);
                    }
                }
            }
        } catch (Exception e) {
            // Network, signing, decoding and parsing failures are all logged and swallowed, so
            // callers cannot tell an error from an empty score list.
            LogUtils.logError("获取用户兴趣积分接口错误", e);
        }
        return list;
    }

    /**
     * Sends the locally saved interest choices to the server. It reads two stored strings from the
     * "sp" store, joins them with the broadcast part first, and hands the result to
     * chooseInterest; the status map that call returns is dropped. There is no isLoggedIn check
     * here, but chooseInterest itself skips the request when no network is available.
     */
    public static void uploadInterests() {
        Context context = AppConfig.getInstance().getContext();
        String musictStr = SpHelper.getString2(context, "sp", "slect_music");// 获取喜好的分类
        String brocastStr = SpHelper.getString2(context, "sp", "slect_brocast");
        LogUtils.debug("上传兴趣，musictStr=" + musictStr + ", brocastStr=" + brocastStr);
        StringBuilder stringBuilder = new StringBuilder();
        // Join rules: broadcast "x" with music "y" gives "x,y", broadcast only gives "x", music
        // only gives "y", and both empty gives "".
        if (StringUtil.isNotEmpty(brocastStr)){
            stringBuilder.append(brocastStr);
            if (StringUtil.isNotEmpty(musictStr)) {
                stringBuilder.append(",").append(musictStr);
            }
        }else if (StringUtil.isNotEmpty(musictStr)){
            stringBuilder.append(musictStr);
        }
        String interestStr = stringBuilder.toString();
        LogUtils.debug("上传兴趣interestStr=" + interestStr);
        // An empty combined string means nothing was chosen, so no request is sent at all.
        if (StringUtil.isNotEmpty(interestStr)){
            chooseInterest(context,interestStr);
        }
    }

    /**
     * @param context
     * @param interest 选择口味多个以逗号分割
     * @return 状态
     */
    public static Map<String, Object> chooseInterest(Context context, String interest) {
        // Posts the interest string under INTEREST and returns the decoded reply. Without a
        // network it logs and returns null without trying; on the network path the returned map is
        // never null.
        Map<String, Object> rtnMap = null;
        Map<String, String> params;
        if (!NetworkUtil.isNetworkAvailable(context)) {
            LogUtils.error("[ServerReqMusic.chooseInteres] 当前无网络");
        } else {
            // status and errorMessage keep "0" and "" unless the request throws, and they are
            // written into the result only on failure, so a successful call returns the server's
            // own status and message untouched.
            String status = "0";
            String errorMessage = "";
            try {
                LogUtils.debug("[ServerReqMusic.chooseInterest]");
                params = new HashMap<String, String>();
                params.put("INTEREST", interest);
                LogUtils.debug("INTEREST---" + interest);
                JallatecSign.sign(params);
                LogUtils.debug("请求参数map=" + params);
                String json = HttpUtil.post(UrlConstants.userInterestSetUrl, params);
                LogUtils.debug("服务器=" + json);
                // Signing happens after INTEREST is put, so the signed map already holds every
                // business parameter.
                rtnMap = JallatecSign.decryptResponse(json);
                LogUtils.debug("rtnMap=" + rtnMap);
            } catch (Exception e) {
                LogUtils.logError("请求上传兴趣出错", e);
                errorMessage = "请求上传兴趣出错";
                status = "1";
            }
            // rtnMap is still null when an exception came before decryptResponse assigned it; the
            // fresh map keeps the return value non-null on this path.
            if (rtnMap == null) {
                rtnMap = new HashMap<String, Object>();
            }
            // On failure the map gets status "1" and a fixed local message, overwriting any
            // same-named keys that decoding had already put there.
            if (!"0".equals(status)) {
                rtnMap.put("status", status);
                rtnMap.put("message", errorMessage);
            }
            LogUtils.debug("rtnMap=" + rtnMap);
        }
        return rtnMap;
    }

    /**
     * 清空播放历史
     */
    public static Map<String, Object> clearPlayHistory() {
        // Asks the server to delete the whole play history. It returns null with no request when
        // isLoggedIn is false; otherwise it returns the decoded reply, or a map with status "1"
        // and a message when the request throws, following the same fallback steps as
        // chooseInterest.
        Map<String, Object> rtnMap = null;
        if (isLoggedIn()) {
            String status = "0";
            String errorMessage = "";
            try {
                LogUtils.debug("[ServerReqMusic.delAllPlayhistory]");
                Map<String, String> params = new HashMap<String, String>();
                JallatecSign.sign(params);
                LogUtils.debug("请求参数map=" + params);
                String json = HttpUtil.post(UrlConstants.playHistoryDelAllUrl, params);
                LogUtils.debug("服务器=" + json);
                // The decoded reply is returned as it is on success, so its keys are whatever
                // decryptResponse produced.
                rtnMap = JallatecSign.decryptResponse(json);
                LogUtils.debug("rtnMap=" + rtnMap);
            } catch (Exception e) {
                LogUtils.logError("清空播放历史出错", e);
                errorMessage = "清空播放历史出错";
                status = "1";
            }
            if (rtnMap == null) {
                rtnMap = new HashMap<String, Object>();
            }
            if (!"0".equals(status)) {
                rtnMap.put("status", status);
                rtnMap.put("message", errorMessage);
            }
            LogUtils.debug("rtnMap=" + rtnMap);
        }
        return rtnMap;
    }

    /**
     * 删除播放历史中的按个项目
     *
     * @param aid
     */
    public static Map<String, Object> deletePlayHistoryItem(String aid) {
        // Removes one play-history entry, sent as PLAYID; the null result when isLoggedIn is false
        // and the status "1" result on failure both follow clearPlayHistory.
        Map<String, Object> rtnMap = null;
        if (isLoggedIn()) {
            String status = "0";
            String errorMessage = "";
            try {
                LogUtils.debug("[ServerReqMusic.chooseInterest]");
                Map<String, String> params = new HashMap<String, String>();
                // The aid is put unchecked; HashMap accepts a null value, so an empty or null aid
                // still reaches sign and post.
                params.put("PLAYID", aid);
                JallatecSign.sign(params);
                LogUtils.debug("请求参数map=" + params);
                String json = HttpUtil.post(UrlConstants.playHistoryRemoveUrl, params);
                LogUtils.debug("服务器=" + json);
                rtnMap = JallatecSign.decryptResponse(json);
                LogUtils.debug("rtnMap=" + rtnMap);
            } catch (Exception e) {
                LogUtils.logError("请求上传兴趣出错", e);
                errorMessage = "请求上传兴趣出错";
                status = "1";
            }
            if (rtnMap == null) {
                rtnMap = new HashMap<String, Object>();
            }
            if (!"0".equals(status)) {
                rtnMap.put("status", status);
                rtnMap.put("message", errorMessage);
            }
            LogUtils.debug("rtnMap=" + rtnMap);
        }
        return rtnMap;
    }

    /**
     * Removes one favourite, identified by PLAYID, through the collection-remove endpoint. It
     * returns null when isLoggedIn is false; otherwise it returns a non-null map, with status "1"
     * and a local message added when the request throws.
     */
    public static Map<String, Object> deleteCollectItem(String aid) {
        Map<String, Object> rtnMap = null;
        if (isLoggedIn()) {
            String status = "0";
            String errorMessage = "";
            try {
                LogUtils.debug("[ServerReqMusic.chooseInterest]");
                Map<String, String> params = new HashMap<String, String>();
                params.put("PLAYID", aid);
                JallatecSign.sign(params);
                LogUtils.debug("请求参数map=" + params);
                String json = HttpUtil.post(UrlConstants.playCollectionRemoveUrl, params);
                LogUtils.debug("服务器=" + json);
                // A successful call returns the server's map as decoded, including its own status
                // and message.
                rtnMap = JallatecSign.decryptResponse(json);
                LogUtils.debug("rtnMap=" + rtnMap);
            } catch (Exception e) {
                LogUtils.logError("请求上传兴趣出错", e);
                errorMessage = "请求上传兴趣出错";
                status = "1";
            }
            if (rtnMap == null) {
                rtnMap = new HashMap<String, Object>();
            }
            if (!"0".equals(status)) {
                rtnMap.put("status", status);
                rtnMap.put("message", errorMessage);
            }
            LogUtils.debug("rtnMap=" + rtnMap);
        }
        return rtnMap;
    }

    /**
     * 上传播放历史
     *
     * @param audioBean
     * @return 包 括status 和 errorMessage
     */
    public static Map<String, String> uploadPlayHistory(AudioBean audioBean) {
        // Sends one played track to the play-history endpoint and always returns a map with
        // "status" and "message". Eleven AudioBean fields are copied under the server's upper-case
        // keys. No isLoggedIn check is made, so the request is attempted whenever the method is
        // called.
        LogUtils.debug("[ServerReqMusic.uploadPlayHistory]");
        Map<String, String> rtnMap = new HashMap<String, String>();
        String status;
        String errorMessage;
        try {
            Map<String, String> params = new HashMap<String, String>();
            // A null audioBean throws here and is reported as status "1" with the local message.
            params.put("PLAYID", audioBean.aid);
            params.put("TITLE", audioBean.title);
            params.put("PLAYURL", audioBean.playurl);
            params.put("ANCHOR", audioBean.artist);
            params.put("ALBUMNAME", audioBean.albumName);
            params.put("ICONURL", audioBean.cover);
            // PLAYTIME carries currentPlayTime and AUDIOTIME carries duration, both turned into
            // strings with String.valueOf.
            params.put("PLAYTIME", String.valueOf(audioBean.currentPlayTime));
            params.put("DESCRIPTIONS", audioBean.description);
            params.put("AUDIO_FROM", audioBean.from);
            params.put("PLAYCATEID", audioBean.categoryId);
            params.put("AUDIOTIME", String.valueOf(audioBean.duration));
            JallatecSign.sign(params);
            LogUtils.debug("请求参数map=" + params);
            String json = HttpUtil.post(UrlConstants.playHistoryAddUrl, params);
            LogUtils.debug("服务器=" + json);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(json);
            LogUtils.debug("上传播放历史 resTemp=" + resTemp);
            // These casts take the server's values as they are; if the reply lacks them, status
            // and message are null in the result. A null resTemp throws and falls into the catch.
            status = (String) resTemp.get("status");
            errorMessage = (String) resTemp.get("message");
        } catch (Exception e) {
            status = "1";
            errorMessage = "发送播放历史失败";
            LogUtils.logError("发送播放历史失败", e);
        }
        // Both keys are present in the result whichever branch set them, though their values may
        // be null.
        rtnMap.put("status", status);
        rtnMap.put("message", errorMessage);
        return rtnMap;
    }

    /**
     * Shorthand for the first form with ten rows and the broadcast flag off.
     */
    public static List<AudioBean> getPlayHistory(int page) {
        return getPlayHistory(page, 10);
    }

    /**
     * 获取播放历史
     *
     * @param page
     * @param rows
     * @return
     */
    public static List<AudioBean> getPlayHistory(int page, int rows) {
        // Delegates with the broadcast flag off, so SOURCEFROM is left out of the request.
        return getPlayHistory(page, rows, false);
    }

    /**
     * Fetches one page of the server-side play history and returns it as AudioBeans. The list is
     * never null and is empty on failure or on any status other than "0". Nine fields are read
     * from each element; the time values that uploadPlayHistory sends are not read back, so
     * currentPlayTime and duration are not set here.
     */
    public static List<AudioBean> getPlayHistory(int page, int rows, boolean isIncloudBoradCast) {
        List<AudioBean> list = new ArrayList<AudioBean>();
        try {
            LogUtils.debug("进入播放历史");
            Map<String, String> params = new HashMap<String, String>();
            params.put("PAGE", String.valueOf(page));
            // Rows at or below zero fall back to ten: rows 0 or -5 send "10", while rows 20 sends
            // "20". There is no upper cap, unlike getCollect, and page is sent unchecked.
            if (rows > 0) {
                params.put("ROWS", String.valueOf(rows));
            } else {
                params.put("ROWS", "10");
            }
            // The flag only adds SOURCEFROM with a fixed list of three source values; without it
            // the parameter is absent.
            if (isIncloudBoradCast) {
                params.put("SOURCEFROM", "0,1,2");
            }
            JallatecSign.sign(params);
            LogUtils.debug("请求参数map=" + params);
            String json = HttpUtil.post(UrlConstants.playHistoryGetUrl, params);
            LogUtils.debug("服务器=" + json);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(json);
            LogUtils.debug("getPlayHistory resTemp=" + resTemp);
            // The status is cast to String, so a non-string status would throw ClassCastException
            // and end in the catch with an empty list.
            if ("0".equals((String) resTemp.get("status"))) {
                JSONArray jsonArray = (JSONArray) resTemp.get("data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        LogUtils.debug("iii" + i);
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        AudioBean audioBean = new AudioBean();
                        // JSONObject.getString throws JSONException when a key is missing, so one
                        // incomplete element stops the loop and the list keeps only the elements
                        // before it.
                        audioBean.from = jsonObject.getString("AUDIO_FROM");
                        audioBean.playurl = jsonObject.getString("PLAYURL");
                        audioBean.albumName = jsonObject.getString("ALBUMNAME");// 专辑名
                        audioBean.cover = jsonObject.getString("ICONURL");// 图片
                        audioBean.title = jsonObject.getString("TITLE");
                        audioBean.description = jsonObject.getString("DESCRIPTIONS");// 详情
                        audioBean.artist = jsonObject.getString("ANCHOR");
                        audioBean.categoryId = jsonObject.getString("PLAYCATEID");
                        audioBean.aid = jsonObject.getString("PLAYID");
                        list.add(audioBean);
                    }
                    LogUtils.debug("list.size" + list.size());
                }
            }
        } catch (Exception e) {
            LogUtils.logError("获取播放历史出错", e);
        }
        return list;
    }

    /**
     * 上传搜索历史
     *
     * @param searchKey
     */
    public static void uploadSearchHistory(String searchKey) {
        // Records a search term on the server when isLoggedIn is true. The reply is decoded only
        // for logging and errors are only logged, so the caller learns nothing about the outcome.
        if (isLoggedIn()) {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("SEARCHKEY", searchKey);
                JallatecSign.sign(params);
                LogUtils.debug("请求参数map=" + params);
                String json = HttpUtil.post(UrlConstants.userSearchAddUrl, params);
                LogUtils.debug("服务器=" + json);
                Map<String, Object> rtnMap = JallatecSign.decryptResponse(json);
                LogUtils.debug("resTemp=" + rtnMap);
            } catch (Exception e) {
                LogUtils.logError("[ServerReqMusic.uploadSearchHistory]：", e);
            }
        }
    }

    /**
     * 清空搜索历史
     */
    public static void clearSearchHistory() {
        // Clears the whole search history on the server, with the same guard and silent error
        // handling as uploadSearchHistory; its error log uses that method's tag.
        if (isLoggedIn()) {
            try {
                Map<String, String> params = new HashMap<String, String>();
                JallatecSign.sign(params);
                LogUtils.debug("请求参数map=" + params);
                String json = HttpUtil.post(UrlConstants.userSearchRemoveUrl, params);
                LogUtils.debug("服务器=" + json);
                Map<String, Object> rtnMap = JallatecSign.decryptResponse(json);
                LogUtils.debug("resTemp=" + rtnMap);
            } catch (Exception e) {
                LogUtils.logError("[ServerReqMusic.uploadSearchHistory]：", e);
            }
        }
    }

    /**
     * 删除搜索历史
     */
    public static void deleteSearchHistory(String searchKey) {
        // Deletes one search term, sent under the key searchKey, with the same guard and silent
        // error handling as uploadSearchHistory.
        if (isLoggedIn()) {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("searchKey", searchKey);
                JallatecSign.sign(params);
                LogUtils.debug("请求参数map=" + params);
                String json = HttpUtil.post(UrlConstants.userSearchRemoveOneUrl, params);
                LogUtils.debug("服务器=" + json);
                Map<String, Object> rtnMap = JallatecSign.decryptResponse(json);
                LogUtils.debug("resTemp=" + rtnMap);
            } catch (Exception e) {
                LogUtils.logError("[ServerReqMusic.uploadSearchHistory]：", e);
            }
        }
    }

    /**
     * 获取兴趣
     *
     * @return
     */
    public static List<String> getInterests() {
        // Fetches the user's chosen interests as plain strings, one per element's INTEREST value,
        // in the server's order. No isLoggedIn check is made; a failure leaves the list empty, or
        // partly filled if an element throws midway.
        LogUtils.debug("[ServerReqMusic.getIntents]");
        List<String> mList = new ArrayList<String>();

        try {
            Map<String, String> params = new HashMap<String, String>();
            JallatecSign.sign(params);
            LogUtils.debug("请求参数map=" + params);
            String json = HttpUtil.post(UrlConstants.userInterestGetUrl, params);
            LogUtils.debug("服务器=" + json);
            Map<String, Object> rtnMap = JallatecSign.decryptResponse(json);
            LogUtils.debug("my---=" + rtnMap);
            // Only status "0" with a non-null "data" array adds anything; other replies return the
            // empty list.
            if ("0".equals((String) rtnMap.get("status"))) {
                JSONArray jsonArray = (JSONArray) rtnMap.get("data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        LogUtils.debug("jsonObject1---" + itemObject);
                        String cateid = itemObject.getString("INTEREST");

                        mList.add(cateid);
                        LogUtils.debug("mList---" + mList);
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.logError("[ServerReqMusic.getIntents]：", e);
        }
        return mList;
    }

    /**
     * 从服务器端获取历史搜索记录
     *
     * @return 历史记录列表
     */
    public static List<Search> getSearchHistory() {
        // Reads the search history into Search objects, one per array element; the list is never
        // null.
        LogUtils.debug("[ServerReqMusic.getSearchHistory]");
        List<Search> searches = new ArrayList<Search>();
        try {
            Map<String, String> params = new HashMap<String, String>();
            JallatecSign.sign(params);
            LogUtils.debug("请求参数map=" + params);
            // Unlike most calls here, the endpoint is written as a literal string instead of a
            // UrlConstants field, so a server change has to be made here too.
            String json = HttpUtil.post("http://api.musicapp.example/api/interface/user/getUserHistorySearch", params);
            LogUtils.debug("服务器=" + json);
            Map<String, Object> rtnMap = JallatecSign.decryptResponse(json);
            LogUtils.debug("resTemp=" + rtnMap);
            if ("0".equals((String) rtnMap.get("status"))) {
                JSONArray jsonArray = (JSONArray) rtnMap.get("data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Search search = new Search();
                        // Only SEARCHKEY is copied; each Search gets its key through setKey and
                        // nothing else.
                        search.setKey(jsonObject.getString("SEARCHKEY"));
                        searches.add(search);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("[ServerReqMusic.getSearchHistory]：", e);
        }
        return searches;
    }

    // 批量上传分享
    public static Map<String, String> uploadShareHistoryAll(List<AudioBean> audioBeans) {
        // Uploads a batch of shared tracks in one request. Each AudioBean becomes a map of twelve
        // string fields, GsonUtil serialises the list of maps, and the result is sent as the
        // single "query" parameter; the returned map always holds status and message.
        LogUtils.debug("[ServerReqMusic.uploadPlayHistoryAll]");
        // map holds the request parameters, while rtnMap is the status and message result handed
        // back to the caller.
        Map<String, String> map = new HashMap<String, String>();
        Map<String, String> rtnMap = new HashMap<String, String>();
        String status;
        String errorMessage;
        try {
            List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

            // An empty list still sends a request whose query holds the serialised empty list; a
            // null list throws and is reported as status "1".
            for (int i = 0; i < audioBeans.size(); i++) {
                AudioBean audioBean = audioBeans.get(i);
                Map<String, String> audioMap = new HashMap<String, String>();
                audioMap.put("SHAREURL", audioBean.shareurl);
                audioMap.put("PLAYID", audioBean.aid);
                audioMap.put("TITLE", audioBean.title);
                audioMap.put("PLAYURL", audioBean.playurl);
                audioMap.put("ANCHOR", audioBean.artist);
                audioMap.put("ALBUMNAME", audioBean.albumName);
                audioMap.put("ICONURL", audioBean.cover);
                audioMap.put("DESCRIPTIONS", audioBean.description);
                audioMap.put("AUDIO_FROM", audioBean.from);
                audioMap.put("PLAYCATEID", audioBean.categoryId);
                // In this batch AUDIOTIME carries currentPlayTime and there is no PLAYTIME key.
                audioMap.put("AUDIOTIME", String.valueOf(audioBean.currentPlayTime));
                // 播放媒体
                audioMap.put("PLATFORM", audioBean.playfrom);
                mList.add(audioMap);
            }
            LogUtils.debug("mList.size=" + mList.size());
            // The whole batch is serialised before signing, so sign sees a single query value
            // however many tracks are sent.
            String query = GsonUtil.toJson(mList);
            LogUtils.debug("sssss---" + query);
            map.put("query", query);
            JallatecSign.sign(map);
            LogUtils.debug("请求参数map=" + map);
            // The endpoint is a literal string here as well, not a UrlConstants field.
            String json = HttpUtil.post("http://api.musicapp.example/api/interface/user/addUserShareBatch", map);
            LogUtils.debug("服务器=" + json);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(json);
            LogUtils.debug("resTemp=" + resTemp);
            // As in uploadPlayHistory, a reply without status or message leaves nulls in the
            // result, and a null resTemp falls into the catch.
            status = (String) resTemp.get("status");
            errorMessage = (String) resTemp.get("message");
        } catch (Exception e) {
            status = "1";
            errorMessage = "批量上传播放历史失败";
            LogUtils.logError("批量上传播放历史失败", e);
        }
        rtnMap.put("status", status);
        rtnMap.put("message", errorMessage);
        return rtnMap;
    }

    // 批量上传播放历史
    public static Map<String, String> uploadPlayHistoryAll(List<AudioBean> audioBeans) {
        // Uploads many play-history entries in one request, built like uploadShareHistoryAll: one
        // map per track, serialised into "query" and posted to the batch endpoint from
        // UrlConstants. Each entry has eleven keys, without SHAREURL or PLATFORM. No isLoggedIn
        // check is made.
        LogUtils.debug("[ServerReqMusic.uploadPlayHistoryAll]");
        Map<String, String> map = new HashMap<String, String>();
        Map<String, String> rtnMap = new HashMap<String, String>();
        String status;
        String errorMessage;
        try {
            List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

            for (int i = 0; i < audioBeans.size(); i++) {
                AudioBean audioBean = audioBeans.get(i);
                Map<String, String> audioMap = new HashMap<String, String>();
                audioMap.put("PLAYID", audioBean.aid);
                audioMap.put("TITLE", audioBean.title);
                audioMap.put("PLAYURL", audioBean.playurl);
                audioMap.put("ANCHOR", audioBean.artist);
                audioMap.put("ALBUMNAME", audioBean.albumName);
                audioMap.put("ICONURL", audioBean.cover);
                audioMap.put("PLAYTIME", String.valueOf(audioBean.duration));
                audioMap.put("DESCRIPTIONS", audioBean.description);
                audioMap.put("AUDIO_FROM", audioBean.from);
                audioMap.put("PLAYCATEID", audioBean.categoryId);
                audioMap.put("AUDIOTIME", String.valueOf(audioBean.currentPlayTime));
                mList.add(audioMap);
            }
            LogUtils.debug("mList.size=" + mList.size());
            String query = GsonUtil.toJson(mList);
            LogUtils.debug("sssss---" + query);
            map.put("query", query);
            JallatecSign.sign(map);
            LogUtils.debug("请求参数map=" + map);
            // The server receives one request for the whole batch.
            String json = HttpUtil.post(UrlConstants.playHistoryAddBatchUrl, map);
            LogUtils.debug("服务器=" + json);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(json);
            LogUtils.debug("resTemp=" + resTemp);
            status = (String) resTemp.get("status");
            errorMessage = (String) resTemp.get("message");
        } catch (Exception e) {
            status = "1";
            errorMessage = "批量上传播放历史失败";
            LogUtils.logError("批量上传播放历史失败", e);
        }
        rtnMap.put("status", status);
        rtnMap.put("message", errorMessage);
        return rtnMap;
    }

    /**
     * Adds one track to the favourites. It returns null with no request when isLoggedIn is false.
     * Otherwise it returns a map with status and message, taken from the reply or set to "1" and a
     * local message on failure. The eleven fields match uploadPlayHistory's key for key.
     */
    public static Map<String, String> uploadCollect(AudioBean audioBean) {
        Map<String, String> rtnMap = null;
        if (!isLoggedIn()) {
            return rtnMap;
        }
        rtnMap = new HashMap<String, String>();
        String status;
        String errorMessage;
        try {
            // Reading playurl for the log makes a null audioBean throw inside the try, so it is
            // reported as status "1".
            LogUtils.debug("收藏 audioBean " + audioBean.playurl);
            Map<String, String> params = new HashMap<String, String>();
            params.put("PLAYID", audioBean.aid);
            params.put("TITLE", audioBean.title);
            params.put("PLAYURL", audioBean.playurl);
            params.put("ANCHOR", audioBean.artist);
            params.put("ALBUMNAME", audioBean.albumName);
            params.put("ICONURL", audioBean.cover);
            params.put("PLAYTIME", String.valueOf(audioBean.currentPlayTime));
            params.put("DESCRIPTIONS", audioBean.description);
            params.put("AUDIO_FROM", audioBean.from);
            params.put("PLAYCATEID", audioBean.categoryId);
            params.put("AUDIOTIME", String.valueOf(audioBean.duration));
            JallatecSign.sign(params);
            LogUtils.debug("请求参数map=" + params);
            String json = HttpUtil.post(UrlConstants.playCollectionAddUrl, params);
            LogUtils.debug("服务器=" + json);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(json);
            LogUtils.debug("resTemp=" + resTemp);
            // The server's status and message are passed through unchanged, so success is whatever
            // status the server reports.
            status = (String) resTemp.get("status");
            errorMessage = (String) resTemp.get("message");
        } catch (Exception e) {
            status = "1";
            errorMessage = "发送收藏失败";
            LogUtils.logError("[ServerReqMusic.uploadCollectHistory]:", e);
        }
        rtnMap.put("status", status);
        rtnMap.put("message", errorMessage);
        return rtnMap;
    }

    // 批量添加收藏
    public static Map<String, String> uploadCollectAll(List<AudioBean> audioBeans) {
        // Adds a batch of favourites in one request, using the same "query" JSON scheme as the
        // other batch uploads. Each entry has ten keys, without PLAYTIME. No isLoggedIn check is
        // made, unlike uploadCollect.
        LogUtils.debug("[ServerReqMusic.uploadPlayHistoryAll]");
        Map<String, String> map = new HashMap<String, String>();
        Map<String, String> rtnMap = new HashMap<String, String>();
        String status;
        String errorMessage;
        try {
            List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

            for (int i = 0; i < audioBeans.size(); i++) {
                AudioBean audioBean = audioBeans.get(i);
                Map<String, String> audioMap = new HashMap<String, String>();
                audioMap.put("PLAYID", audioBean.aid);
                audioMap.put("TITLE", audioBean.title);
                audioMap.put("PLAYURL", audioBean.playurl);
                audioMap.put("ANCHOR", audioBean.artist);
                audioMap.put("ALBUMNAME", audioBean.albumName);
                audioMap.put("ICONURL", audioBean.cover);
                audioMap.put("DESCRIPTIONS", audioBean.description);
                audioMap.put("AUDIO_FROM", audioBean.from);
                audioMap.put("PLAYCATEID", audioBean.categoryId);
                audioMap.put("AUDIOTIME", String.valueOf(audioBean.currentPlayTime));
                mList.add(audioMap);
            }
            // With an empty list the request still goes out, carrying the serialised empty list.
            String query = GsonUtil.toJson(mList);
            LogUtils.debug("sssss---" + query);
            map.put("query", query);
            JallatecSign.sign(map);
            LogUtils.debug("请求参数map=" + map);
            String json = HttpUtil.post(UrlConstants.playCollectionAddBatchUrl, map);
            LogUtils.debug("服务器=" + json);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(json);
            LogUtils.debug("resTemp=" + resTemp);
            status = (String) resTemp.get("status");
            errorMessage = (String) resTemp.get("message");
        } catch (Exception e) {
            status = "1";
            errorMessage = "批量上传播放历史失败";
            LogUtils.logError("批量上传播放历史失败", e);
        }
        rtnMap.put("status", status);
        rtnMap.put("message", errorMessage);
        return rtnMap;
    }

    /**
     * 检测是否收藏
     *
     * @param aid
     * @return
     */
    public static boolean checkIsCollect(String aid) {
        // Asks the server whether a track is among the favourites. Here a status of "1" means it
        // is, the reverse of the "0" success check used elsewhere. Any other status, an aid that
        // StringUtil.isEmpty accepts, or a failed request gives false, and an empty aid sends no
        // request.
        LogUtils.debug("[ServerReqMusic.checkIsCollect] aid=" + aid);
        boolean rt = false;
        if (!StringUtil.isEmpty(aid)) {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("PLAYID", aid);
                JallatecSign.sign(map);
                LogUtils.debug("请求参数map=" + map);
                String json = HttpUtil.post(UrlConstants.playCollectionCheckUrl, map);
                LogUtils.debug("服务器=" + json);
                Map<String, Object> resTemp = JallatecSign.decryptResponse(json);
                LogUtils.debug(" isCllect resTemp=" + resTemp);
                // For example, status "1" gives true, while "0" or a missing status gives false.
                if ("1".equals((String) resTemp.get("status"))) {
                    rt = true;
                } else {
                    rt = false;
                }
            } catch (Exception e) {
                LogUtils.logError("checkIsCollect出错", e);
                rt = false;
            }
            LogUtils.debug("checkIsCollect=" + rt);
        }
        return rt;
    }

    /**
     * 获取收藏
     *
     * @return
     */
    public static List<AudioBean> getCollect(String phone, int page, int rows) {
        // Fetches one page of favourites as AudioBeans, parsed field for field like
        // getPlayHistory; the list is never null. When phone is non-null it is sent as
        // friendPhone, and when it is null that parameter is left out.
        List<AudioBean> list = new ArrayList<AudioBean>();
        try {
            LogUtils.debug("[getCollect] userId=" + phone + ", page=" + page + ", rows=" + rows);
            Map<String, String> params = new HashMap<String, String>();
            if (phone != null) {
                params.put("friendPhone", phone);
            }
            params.put("PAGE", String.valueOf(page));
            // ROWS is kept only from 1 to 999; any other value, such as 0, -1 or 1000, is replaced
            // by 10, while 50 is sent as "50".
            if (rows < 1000 && rows > 0) {
                params.put("ROWS", String.valueOf(rows));
            } else {
                params.put("ROWS", "10");
            }
            JallatecSign.sign(params);
            LogUtils.debug("请求参数map=" + params);
            String json = HttpUtil.post(UrlConstants.playCollectionGetUrl, params);
            LogUtils.debug("收藏 服务器=" + json);
            Map<String, Object> resTemp = JallatecSign.decryptResponse(json);
            LogUtils.debug("收藏 resTemp=" + resTemp);

            // Any status other than "0", or a missing data array, returns the empty list.
            if ("0".equals((String) resTemp.get("status"))) {
                JSONArray jsonArray = (JSONArray) resTemp.get("data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        LogUtils.debug("iii" + i);
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        AudioBean audioBean = new AudioBean();
                        audioBean.from = jsonObject.getString("AUDIO_FROM");
                        audioBean.playurl = jsonObject.getString("PLAYURL");
                        audioBean.albumName = jsonObject.getString("ALBUMNAME");// 专辑名
                        // ICONURL is read once for the log and again for the bean, so a missing
                        // key already throws at the log line and stops the loop there.
                        LogUtils.debug("ICONURL" + jsonObject.getString("ICONURL"));
                        audioBean.cover = jsonObject.getString("ICONURL");
                        audioBean.title = jsonObject.getString("TITLE");
                        audioBean.description = jsonObject.getString("DESCRIPTIONS");
                        audioBean.artist = jsonObject.getString("ANCHOR");
                        audioBean.categoryId = jsonObject.getString("PLAYCATEID");
                        audioBean.aid = jsonObject.getString("PLAYID");
                        LogUtils.debug("音频aid==========" + audioBean.aid);
                        list.add(audioBean);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("[ServerReqMusic.getCollect]:", e);
        }
        LogUtils.debug("list--" + list);
        return list;
    }

    /**
     * 获取热词
     *
     * @return 热词列表
     */
    public static List<String> getHotWords() {
        // Downloads the hot-word list as plain JSON with HttpUtil.get; unlike the other calls it
        // is neither signed nor decoded by JallatecSign. Gson maps the body straight onto
        // HotKeyWords, and the list holds each entry's word in order. The list is empty when there
        // is no network, the body is empty, the hotword list is missing or empty, or any step
        // throws.
        List<String> mList = new ArrayList<String>();
        // The network check uses the application Context from AppConfig, since this method takes
        // none.
        if (!NetworkUtil.isNetworkAvailable(AppConfig.getInstance().getContext())) {
            return mList;
        }
        try {
            String json = HttpUtil.get("http://res5.musicapp.example/dy/hotword.json", null);
            LogUtils.debug("服务器=" + json);
            if (StringUtil.isNotEmpty(json)) {
                HotKeyWords hotKeyWords = new Gson().fromJson(json, HotKeyWords.class);
                // These checks cover a body that parses to null and a hotword list that is missing
                // or empty before the loop reads it.
                if (hotKeyWords != null && hotKeyWords.getHotword() != null && hotKeyWords.getHotword().size() > 0) {
                    for (int i = 0; i < hotKeyWords.getHotword().size(); i++) {
                        mList.add(hotKeyWords.getHotword().get(i).getWord());
                    }
                    LogUtils.debug("mList = " + mList);
                }
            }

        } catch (Exception e) {
            // Errors are logged through logException, and the words added before the failure are
            // still returned.
            LogUtils.logException(e);
        }
        return mList;
    }

    /**
     * Returns whether AppConfig's current network info reports a connection; the methods that call
     * it go ahead only when it is true, and no account state is read. getNetworkInfo() is
     * dereferenced directly, and the callers invoke this outside their try blocks, so a null
     * network info would throw straight to their callers.
     */
    private static boolean isLoggedIn() {
        boolean isLoggin = AppConfig.getInstance().getNetworkInfo().isConnected();
        LogUtils.debug("isLogin=" + isLoggin);
        return isLoggin;
    }

}
