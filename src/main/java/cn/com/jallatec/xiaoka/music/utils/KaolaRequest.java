/*
 * Builds signed GET requests to the remote content API for category listings, search, album audio
 * lists, radio playlists, audio details, recommendations and top lists. Every request carries a
 * sign from KaolaUtil.sign over the method, endpoint, app id and secret, along with the app id and
 * the openid from KaolaUtil.getOpenid. Optional paging and rate parameters are added only when
 * non-empty. Some methods return the raw response string for the caller to parse; others parse it
 * with GsonUtil into beans or AudioBean lists.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.content.Context;

import cn.com.jallatec.xiaoka.domain.CategoryContents;
import cn.com.jallatec.xiaoka.domain.KaolaBrocast;
import cn.com.jallatec.xiaoka.domain.SearchResultBean;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.TopList;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.HttpUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KaolaRequest {
    public static int defaultPage = 1;
    public static int defaultPageSize = 10;

    /**
     *  获取指定分类下内容
     * @param cid       必须  分类id
     * @param pag       可选
     * @param size      可选  每页列表内容个数
     */
    public static KaolaBrocast getCategoryContent(String cid, String pag, String size) {
        KaolaBrocast resultList = null;
        // A missing category id returns null before any network work or openid lookup.
        if (StringUtil.isEmpty(cid)) {
            LogUtils.info("SearchActivity.getCategoryContent， 分类cid不能为空");
            return null;
        }
        String response;
        Map<String, String> params = new HashMap<>();
        // The sign covers only method, endpoint, app id and secret, not the query parameters. It
        // is therefore identical for every call to the same endpoint.
        params.put("sign", KaolaUtil.sign("get", "http://open.kaolafm.com/v1/content/list", "YOUR_KAOLA_APP_ID", "YOUR_KAOLA_APP_SECRET"));
        params.put("appid", "YOUR_KAOLA_APP_ID");
        // getOpenid may itself make network calls to activate the device when no openid is stored
        // yet, so this line can be slow on the first request.
        params.put("openid", KaolaUtil.getOpenid());
        params.put("cid", cid);
        if(StringUtil.isNotEmpty(pag)) {
            params.put("page", pag);
        }
        if(StringUtil.isNotEmpty(size)) {
            params.put("size", size);
        }
        response = HttpUtil.get("http://open.kaolafm.com/v1/content/list", params);
        LogUtils.debug("获取指定分类下内容-response--"+response+"----cid---"+cid);
        // There is no try/catch in this method, so any exception from HttpUtil or GsonUtil reaches
        // the caller, unlike getRecommendList and getTopList.
        resultList = GsonUtil.fromJson(response, KaolaBrocast.class);

        return resultList;
    }

    /**
     * 搜索音频
     */
    public static List<AudioBean> searchAudios(Context context, String keywords, String types, String page, String size) {
        List<AudioBean> resultList = new ArrayList<>();
        // Empty keywords return null, while a search that finds nothing returns an empty list, so
        // callers must handle both results.
        if (StringUtil.isEmpty(keywords)) {
            LogUtils.debug("iiisearchAllKeywords，分类keywords不能为空");
            return null;
        }
        // Page size falls back to "10" when not given. Types and page are passed through
        // unchanged, and requestSearch drops them if they are empty.
        String response = requestSearch(context, keywords, types, page, StringUtil.isNotEmpty(size) ? size : "10");
        LogUtils.debug("response = " + response);
        if (StringUtil.isNotEmpty(response)) {
            SearchResultBean temp = GsonUtil.fromJson(response, SearchResultBean.class);
            LogUtils.debug("result KaolaReq temp = " + temp);
            // Items are mapped only when every level of the parsed result is present and the list
            // has at least one entry; otherwise resultList stays empty.
            if (temp != null && temp.getResult() != null && temp.getResult().getList() != null && temp.getResult().getList().size() > 0) {

                List<CategoryContents> contents = temp.getResult().getList();
                LogUtils.debug("list1  " + contents.get(0));
                for (int i=0; i<contents.size(); i++) {
                    CategoryContents item = contents.get(i);
                    AudioBean audio = new AudioBean();
                    audio.cover = item.img;
                    // The item's cid becomes the AudioBean's aid, the id that AudioPlayCheck
                    // compares against the playing audio.
                    audio.aid = item.cid;
                    audio.artist = item.artist;
                    audio.title = item.name;
                    audio.albumName = item.albumName;
                    audio.duration = item.duration;
                    audio.playurl = item.playUrl;
                    audio.from = "0";
                    audio.description = item.description;
                    audio.albumId = item.albumId;
                    audio.categoryId = item.categoryId;
                    // normalizeBean runs after all fields are copied, so it sees the complete bean
                    // before it is added to the result.
                    AudioBeanFormat.normalizeBean(audio);
                    resultList.add(audio);
                }
            }
        }
        return resultList;
    }

    /**
     * Returns the raw search response string, or whatever HttpUtil.get returns. The parameter
     * named all is sent under the types key.
     */
    public static String requestSearch(Context context, String keywords, String all, String pag, String size) {
        String response;
        Map<String, String> params = new HashMap<>();
        params.put("sign", KaolaUtil.sign("get", "http://open.kaolafm.com/v1/content/search", "YOUR_KAOLA_APP_ID", "YOUR_KAOLA_APP_SECRET"));
        params.put("appid", "YOUR_KAOLA_APP_ID");
        params.put("openid", KaolaUtil.getOpenid());
        params.put("q", keywords);
        if(StringUtil.isNotEmpty(all)) {
            params.put("types", all);
        }
        if(StringUtil.isNotEmpty(pag)) {
            params.put("page", pag);
        }
        if(StringUtil.isNotEmpty(size)) {
            params.put("size", size);
        }
        response = HttpUtil.get("http://open.kaolafm.com/v1/content/search", params);

        return response;
    }

    /**
     * 获取专辑音频列表
     * @param aid 音频专辑id号
     * @param page  页码
     * @param size  每页显示
     * @param rate  音频码率
     */
    public static String requestAudioList(String aid,String page,String size,String rate){

        Map<String, String> params = new HashMap<>();

        params.put("sign", KaolaUtil.sign("get", "http://open.kaolafm.com/v1/audio/list", "YOUR_KAOLA_APP_ID", "YOUR_KAOLA_APP_SECRET"));
        params.put("appid", "YOUR_KAOLA_APP_ID");
        params.put("openid", KaolaUtil.getOpenid());
        // aid is put unconditionally, while page, size and rate are added only when non-empty.
        params.put("aid", aid);
        if(StringUtil.isNotEmpty(page)) {
            params.put("page", page);
        }
        if(StringUtil.isNotEmpty(size)) {
            params.put("size", size);
        }
        if(StringUtil.isNotEmpty(rate)) {
            params.put("rate", rate);
        }

        // The raw response is returned unparsed; decoding it is left to the caller.
        return HttpUtil.get("http://open.kaolafm.com/v1/audio/list", params);
    }
    

    /**
     * 获取广播放送单
     * @param discid 必须
     * @param clockid 可选，时钟ID
     * @param rate 可选，广播的码率
     */
    public static String requestRadioPlaylist(Context context,String discid,String clockid,String rate){

        Map<String, String> params = new HashMap<>();

        params.put("sign", KaolaUtil.sign("get", "http://open.kaolafm.com/v1/radio/playlist", "YOUR_KAOLA_APP_ID", "YOUR_KAOLA_APP_SECRET"));
        params.put("appid", "YOUR_KAOLA_APP_ID");
        params.put("openid", KaolaUtil.getOpenid());
        // The discid argument is sent under the rid key, and clockid and rate are optional.
        params.put("rid", discid);
        if(StringUtil.isNotEmpty(clockid)) {
            params.put("clockid", clockid);
        }
        if(StringUtil.isNotEmpty(rate)) {
            params.put("rate", rate);
        }

        return HttpUtil.get("http://open.kaolafm.com/v1/radio/playlist", params);

    }

    /**
     * 获取音频详情
     * @param aid 必须  音频id号
     * @param rate 可选  码率
     */
    public static String requestAudioDetail(Context context,String aid,String rate){

        Map<String, String> params = new HashMap<>();

        params.put("sign", KaolaUtil.sign("get", "http://open.kaolafm.com/v1/audio/get", "YOUR_KAOLA_APP_ID", "YOUR_KAOLA_APP_SECRET"));
        params.put("appid", "YOUR_KAOLA_APP_ID");
        params.put("openid", KaolaUtil.getOpenid());
        // aid is required and put unconditionally, and rate is sent only when non-empty.
        params.put("aid", aid);
        if(StringUtil.isNotEmpty(rate)) {
            params.put("rate", rate);
        }

        return HttpUtil.get("http://open.kaolafm.com/v1/audio/get", params);

    }

    /**
     * Recommend and top use pagenum and pagesize as paging keys, unlike the page and size keys
     * used by the list and search calls.
     */
    public static List<AudioBean> getRecommendList(String pagenum, String pagesize) {
        // Any exception is logged and turns into null. A parse result missing result or dataList
        // also gives null, while an empty dataList is returned as is.
        try {
            Map<String, String> params = new HashMap<>();
            params.put("sign", KaolaUtil.sign("get", "http://open.kaolafm.com/v1/content/recommend", "YOUR_KAOLA_APP_ID", "YOUR_KAOLA_APP_SECRET"));
            params.put("appid", "YOUR_KAOLA_APP_ID");
            params.put("openid", KaolaUtil.getOpenid());
            if (StringUtil.isNotEmpty(pagenum)) {
                params.put("pagenum", pagenum);
            }
            if (StringUtil.isNotEmpty(pagesize)) {
                params.put("pagesize", pagesize);
            }

            String str = HttpUtil.get("http://open.kaolafm.com/v1/content/recommend", params);
            LogUtils.debug("[KaolaReq.getRecommend] str=" + str);
            TopList recommend = GsonUtil.fromJson(str, TopList.class);
            if (recommend != null && recommend.getResult() != null && recommend.getResult().getDataList() != null) {
                return recommend.getResult().getDataList();
            }
        } catch (Exception e) {
            LogUtils.logError("KaolaReq.getRecommendList 请求出错", e);
        }
        return null;
    }

    public static List<AudioBean> getTopList(String pagenum, String pagesize) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("sign", KaolaUtil.sign("get", "http://open.kaolafm.com/v1/content/top", "YOUR_KAOLA_APP_ID", "YOUR_KAOLA_APP_SECRET"));
            params.put("appid", "YOUR_KAOLA_APP_ID");
            params.put("openid", KaolaUtil.getOpenid());
            if (StringUtil.isNotEmpty(pagenum)) {
                params.put("pagenum", pagenum);
            }
            if (StringUtil.isNotEmpty(pagesize)) {
                params.put("pagesize", pagesize);
            }

            // Same shape as getRecommendList, but against the top endpoint. Both parse into
            // TopList and return its dataList.
            String url = "http://open.kaolafm.com/v1/content/top";
            LogUtils.debug("KaolaConstant.URL_TOP_LIST---" + url);
            LogUtils.debug("map--" + params);
            String str = HttpUtil.get(url, params);
            TopList top = GsonUtil.fromJson(str, TopList.class);
            if (top != null && top.getResult() != null && top.getResult().getDataList() != null) {
                return top.getResult().getDataList();
            }

        } catch (Exception e) {
            LogUtils.logError("KaolaReq.getTopList 请求出错", e);
        }
        return null;
    }

}
