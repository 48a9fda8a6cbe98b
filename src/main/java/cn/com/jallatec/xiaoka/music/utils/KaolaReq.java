/*
 * Static helpers that call HTTP GET endpoints of the Kaola open API and return either the raw JSON
 * or beans parsed from it. Each request builds a parameter map holding a sign from
 * KaolaUtil.getKaolaSign, computed over the same method and URL the request goes to, plus appid
 * and openid. Optional paging or filter values are added only when non-blank or in range, and the
 * map is sent through OkHttpUtil.getForm. The parsing methods convert the JSON with GsonUtil and
 * then either return null, an empty list or a normalized bean when data is missing, so each caller
 * has to handle its own method's empty case.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.content.Context;

import cn.com.jallatec.xiaoka.domain.CategoryContents;
import cn.com.jallatec.xiaoka.domain.KaolaBroadcastArea;
import cn.com.jallatec.xiaoka.domain.KaolaBroadcastDetail;
import cn.com.jallatec.xiaoka.domain.KaolaBroadcastList;
import cn.com.jallatec.xiaoka.domain.KaolaBrocast;
import cn.com.jallatec.xiaoka.domain.PlayList;
import cn.com.jallatec.xiaoka.domain.SearchResultBean;
import cn.com.jallatec.xiaoka.interfaces.JallatecManager;
import cn.com.jallatec.xiaoka.music.domain.AlbumIssue;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.TopList;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.OkHttpUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * KaolaRequestUtils
 */
public class KaolaReq {

    /**
     * 搜索内容
     * @param context 上下文---保证获取openid是正确的
     * @param keywords 搜索关键词
     * @param types 类型列表，逗号分割
     * @param page 第几页
     * @param size 每页返回数量
     * @return String format json
     */
    public static String searchKeywords(Context context, String keywords, String types, String page, String size) {
        // Only q is sent unconditionally; types, page and size are left out of the query when
        // blank.
        Map<String, String> kMap = new HashMap<>();
        kMap.put("sign", KaolaUtil.getKaolaSign("get", "http://open.kaolafm.com/v1/content/search", "YOUR_KAOLA_APP_ID",
                "YOUR_KAOLA_APP_SECRET"));
        kMap.put("appid", "YOUR_KAOLA_APP_ID");
        kMap.put("openid", KaolaUtil.getOpenid(context));
        kMap.put("q", keywords);
        if (StringUtil.isNotBlank(types)) kMap.put("types", types);
        if (StringUtil.isNotBlank(page)) kMap.put("page", page);
        if (StringUtil.isNotBlank(size)) kMap.put("size", size);
        return OkHttpUtil.getForm("http://open.kaolafm.com/v1/content/search", kMap);
    }

    /**
     * 获取询指定分类下内容-例如专辑
     * @param cid 分类名-例如专辑
     * @param size 每页返回数量
     */

    public static KaolaBrocast getCategoryContent(String cid, String page, String size) {

        KaolaBrocast brocast = null;

        // A blank cid returns null without making a network call.
        if (StringUtil.isBlank(cid)) {
            LogUtils.info("SearchActivity.getCategoryContent， 分类cid不能为空");
            return null;
        }

        Map<String, String> kMap = new HashMap<>();

        kMap.put("sign", KaolaUtil.getKaolaSign("get", "http://open.kaolafm.com/v1/content/list",
                "YOUR_KAOLA_APP_ID", "YOUR_KAOLA_APP_SECRET"));
        kMap.put("appid", "YOUR_KAOLA_APP_ID");
        // Uses the no-argument getOpenid, while searchKeywords passes a Context to it.
        kMap.put("openid", KaolaUtil.getOpenid());
        kMap.put("cid", cid);
        if (StringUtil.isNotBlank(page)) {
            kMap.put("page", page);
        }
        if (StringUtil.isNotBlank(size)) {
            kMap.put("size", size);
        }

        String response = OkHttpUtil.getForm("http://open.kaolafm.com/v1/content/list", kMap);

        LogUtils.debug("获取指定分类下内容-response--" + response + "----cid---" + cid);

        // Unlike the broadcast methods, the response is parsed without first checking that it is
        // non-blank.
        brocast = GsonUtil.fromJson(response, KaolaBrocast.class);

        return brocast;
    }

    /**
     * Returns null only for blank keywords; otherwise it returns a list, which is empty when the
     * response is blank or has no results.
     */
    public static List<AudioBean> searchAllKeywords(Context context, String keywords, String types, String page, String pageSize) {

        List<AudioBean> list = new ArrayList<>();
        if (StringUtil.isBlank(keywords)) {
            LogUtils.debug("iiisearchAllKeywords，分类keywords不能为空");
            return null;
        }

        // A blank page size becomes "10", the same value as PAGE_SIZE10_DEFAULT, while a blank
        // page is still left out of the request.
        if(StringUtil.isBlank(pageSize)){
            pageSize = "10";
        }

        String response = searchKeywords(context, keywords, types, page, pageSize);

        LogUtils.debug("response = " + response);

        if (StringUtil.isNotBlank(response)) {
            SearchResultBean temp = GsonUtil.fromJson(response, SearchResultBean.class);
            LogUtils.debug("result KaolaReq temp = " + temp);
            // Each link is null-checked before the next is dereferenced, and the size check means
            // an empty result falls through to the empty list.
            if (temp != null && temp.getResult() != null && temp.getResult().getList() != null && temp.getResult().getList().size() > 0) {
                List<CategoryContents> contentList = temp.getResult().getList();
                // Index 0 exists here because the guard above requires size > 0.
                LogUtils.debug("list1  " + contentList.get(0));
                // Field names are remapped here: cid becomes aid, name becomes title, img becomes
                // cover and playUrl becomes playurl.
                for (int i = 0; i < contentList.size(); i++) {
                    CategoryContents contents = contentList.get(i);
                    AudioBean audioBean = new AudioBean();
                    audioBean.cover = contents.img;
                    audioBean.aid = contents.cid;
                    audioBean.artist = contents.artist;
                    audioBean.title = contents.name;
                    audioBean.albumName = contents.albumName;
                    audioBean.duration = contents.duration;
                    audioBean.playurl = contents.playUrl;
                    audioBean.from = "0";//考拉从哪里来---
                    audioBean.description = contents.description;
                    audioBean.albumId = contents.albumId;
                    audioBean.categoryId = contents.categoryId;
                    // Runs after every field is set, so the formatter sees the complete bean
                    // before it is added to the list.
                    AudioBeanFormat.format(audioBean);
                    list.add(audioBean);

                }

            }
        }
        return list;
    }

    /**
     * 获取音频列表
     * @param aid            	专辑/音频aid---专辑aid = audioID
     * @param rate           	音频码率
     * @param page          	第几页
     * @param size           	每页返回数量
     * @return String format json
     */
    public static String getAudioList(String aid, String page, String size, String rate) {
        // aid is always sent, and page, size and rate only when non-blank; getAlbumPageNext passes
        // null for size and rate, so only page is added.
        Map<String, String> kMap = new HashMap<>();
        kMap.put("sign", KaolaUtil.getKaolaSign("get", "http://open.kaolafm.com/v1/audio/list", "YOUR_KAOLA_APP_ID",
                "YOUR_KAOLA_APP_SECRET"));
        kMap.put("appid", "YOUR_KAOLA_APP_ID");
        kMap.put("openid", KaolaUtil.getOpenid());
        kMap.put("aid", aid);
        if (StringUtil.isNotBlank(page)) kMap.put("page", page);
        if (StringUtil.isNotBlank(size)) kMap.put("size", size);
        if (StringUtil.isNotBlank(rate)) kMap.put("rate", rate);
        return OkHttpUtil.getForm("http://open.kaolafm.com/v1/audio/list", kMap);
    }

    /**
     * 获取电台列表
     * @param context 上下文---保证获取openid是正确的
     * @param rid            	电台RID
     * @param clockid           定时ID
     * @param rate           	音频码率
     * @return String format json
     */
    public static String getRadioList(Context context, String rid, String clockid, String rate) {
        // rid is always sent; clockid and rate are optional and left out when blank.
        Map<String, String> kMap = new HashMap<>();
        kMap.put("sign", KaolaUtil.getKaolaSign("get", "http://open.kaolafm.com/v1/radio/playlist", "YOUR_KAOLA_APP_ID",
                "YOUR_KAOLA_APP_SECRET"));
        kMap.put("appid", "YOUR_KAOLA_APP_ID");
        kMap.put("openid", KaolaUtil.getOpenid(context));
        kMap.put("rid", rid);
        if (StringUtil.isNotBlank(clockid)) kMap.put("clockid", clockid);
        if (StringUtil.isNotBlank(rate)) kMap.put("rate", rate);
        return OkHttpUtil.getForm("http://open.kaolafm.com/v1/radio/playlist", kMap);
    }

    /**
     * Private instance method. It takes its context from JallatecManager's application context, not
     * from a caller.
     */
    private PlayList getRadioPlayList(String rid, String clockid, String rate) {
        String response = getRadioList(JallatecManager.getInstance().getApplicationContext(), rid, clockid, rate);
        return GsonUtil.fromJson(response, PlayList.class);
    }

    /**
     * 获取详情
     * @param context       上下文---保证获取openid是正确的
     * @param aid           kula-音频id
     * @param rate          音频码率
     * @return String       format json
     * @throws IOException exception
     */
    public static String getAudioDetai(Context context, String aid, String rate) throws IOException {

        // Only rate is optional here; aid is put into the map as given.
        Map<String, String> kMap = new HashMap<>();
        kMap.put("sign", KaolaUtil.getKaolaSign("get", "http://open.kaolafm.com/v1/audio/get", "YOUR_KAOLA_APP_ID",
                "YOUR_KAOLA_APP_SECRET"));
        kMap.put("appid", "YOUR_KAOLA_APP_ID");
        kMap.put("openid", KaolaUtil.getOpenid(context));
        kMap.put("aid", aid);
        if (StringUtil.isNotBlank(rate)) kMap.put("rate", rate);

        return OkHttpUtil.getForm("http://open.kaolafm.com/v1/audio/get", kMap);
    }

    /**
     * 获取专辑下一页
     * @param albumId 考拉 id
     * @param nextPage 新一页号
     * @return 音频列表
     */
    public static List<AudioBean> getAlbumPageNext(String albumId, int nextPage) {

        // Starts empty, so a failed or empty response gives an empty list rather than null.
        List<AudioBean> list = new ArrayList<>();

        LogUtils.debug("KaolaReq.getAlbumPageNext  currentAlbumId=" + albumId + ", nextPage=" + nextPage);

        // The page number becomes a string, e.g. nextPage 2 sends page=2 for the given album id,
        // with no size or rate.
        String response = getAudioList(albumId, String.valueOf(nextPage), null, null);

        AlbumIssue albumIssue = GsonUtil.fromJson(response, AlbumIssue.class);
        if (albumIssue != null && albumIssue.getResult() != null && albumIssue.getResult().getList() != null && albumIssue.getResult().getList().size() > 0) {

            // Returns the list object parsed from the response.
            list = albumIssue.getResult().getList();

        }

        return list;


    }

    /**
     * 首页推荐列表
     * @return 首页推荐列表
     */

    public static List<AudioBean> getRecommendList(String page, String size) {

        // Unlike getAlbumPageNext, this method returns null when the request fails or the response
        // has no data list.
        List<AudioBean> list = null;

        // Catches every Exception, including runtime ones thrown while parsing, and logs it; the
        // method then returns the still-null list.
        try {
            Map<String, String> kMap = new HashMap<>();
            kMap.put("sign", KaolaUtil.getKaolaSign("get", "http://open.kaolafm.com/v1/content/recommend", "YOUR_KAOLA_APP_ID",
                    "YOUR_KAOLA_APP_SECRET"));
            kMap.put("appid", "YOUR_KAOLA_APP_ID");
            kMap.put("openid", KaolaUtil.getOpenid());
            if (StringUtil.isNotBlank(page)) {
                // This endpoint takes pagenum and pagesize rather than the page and size keys used
                // by the content and audio calls.
                kMap.put("pagenum", page);
            }

            if (StringUtil.isNotBlank(size)) {
                kMap.put("pagesize", size);
            }

            String str = OkHttpUtil.getForm("http://open.kaolafm.com/v1/content/recommend", kMap);

            LogUtils.debug("[KaolaReq.getRecommend] str=" + str);

            TopList topList = GsonUtil.fromJson(str, TopList.class);

            // Only null is checked here, so an empty data list is returned as-is rather than
            // becoming null.
            if (topList != null && topList.getResult() != null && topList.getResult().getDataList() != null) {
                list = topList.getResult().getDataList();
            }

        } catch (Exception e) {
            LogUtils.logError("KaolaReq.getRecommendList 请求出错", e);
        }


        return list;

    }

    public static List<AudioBean> getTopList(String page, String size) {

        List<AudioBean> list = null;

        try {
            Map<String, String> kMap = new HashMap<>();
            // The constant URL is used for both the sign and the request in the call below, which
            // keeps the two in step.
            kMap.put("sign", KaolaUtil.getKaolaSign("get", KaolaConstant.URL_TOP_LIST, "YOUR_KAOLA_APP_ID",
                    "YOUR_KAOLA_APP_SECRET"));
            kMap.put("appid", "YOUR_KAOLA_APP_ID");
            kMap.put("openid", KaolaUtil.getOpenid());
            if (StringUtil.isNotBlank(page)) {
                kMap.put("pagenum", page);
            }

            if (StringUtil.isNotBlank(size)) {
                kMap.put("pagesize", size);
            }

            LogUtils.debug("KaolaConstant.URL_TOP_LIST---" + KaolaConstant.URL_TOP_LIST);
            LogUtils.debug("map--" + kMap);

            String str = OkHttpUtil.getForm(KaolaConstant.URL_TOP_LIST, kMap);
            TopList topList = GsonUtil.fromJson(str, TopList.class);

            if (topList != null && topList.getResult() != null && topList.getResult().getDataList() != null) {
                list = topList.getResult().getDataList();
            }

        } catch (Exception e) {

            LogUtils.logError("KaolaReq.getTopList 请求出错", e);
        }


        return list;

    }

    /**
     * 电台列表 
     * @param classfyid 分类ID
     * @param cityCode 城市CODE
     * @param page 页码
     * @param size 每页数据量
     * @return 结果集
     */
    public static KaolaBroadcastList getBroadcastList(String classfyid, String cityCode, int page, int size) {

        // getBroadcastList returns null only for a blank classfyid; after a request, even a failed
        // one, it returns a list whose result and data list are non-null.
        LogUtils.debug("KaolaReq.getBroadcastList classfyid=" + classfyid);

        KaolaBroadcastList broadcastList = null;

        // Returns before any request, so the classfyid check below only runs with a non-blank
        // value.
        if (StringUtil.isBlank(classfyid)) {
            return null;
        }
        try {
            Map<String, String> kMap = new HashMap<>();
            kMap.put("sign", KaolaUtil.getKaolaSign("get", "http://open.kaolafm.com/v1/broadcast/list", "YOUR_KAOLA_APP_ID",
                    "YOUR_KAOLA_APP_SECRET"));
            kMap.put("appid", "YOUR_KAOLA_APP_ID");
            kMap.put("openid", KaolaUtil.getOpenid());

            if (StringUtil.isNotBlank(classfyid)) {
                kMap.put("classfyid", classfyid);
            }

            if (StringUtil.isNotBlank(cityCode)) {
                kMap.put("cityCode", cityCode);
            }

            // Pages below PAGE_START_INDEX_INT, such as 0 or -1, are left out of the request.
            if (page >= PAGE_START_INDEX_INT) {
                kMap.put("page", String.valueOf(page));
            }

            // A page size is sent only when it is within 1 to 50; e.g. 20 sends pagesize=20, while
            // 0 or 60 sends none.
            if (size > 0 && size <= PAGE_SIZE50_MAX_INT) {
                kMap.put("pagesize", String.valueOf(size));
            }

            LogUtils.debug("map--" + kMap);

            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v1/broadcast/list", kMap);


            // A blank response skips parsing and leaves broadcastList null for the normalization
            // below.
            if (StringUtil.isNotBlank(response)) {
                broadcastList = GsonUtil.fromJson(response, KaolaBroadcastList.class);
            }


        } catch (Exception e) {

            LogUtils.logError("KaolaReq.getBroadcastList 请求出错", e);
        }

        // These three checks run in this order so that each one can safely dereference what the
        // one before it made non-null: first the whole bean, then result, then its data list.
        if (broadcastList == null) {

            List<KaolaBroadcastList.ResultBean.DataListBean> dataList = new ArrayList<>();
            KaolaBroadcastList.ResultBean resultBean = new KaolaBroadcastList.ResultBean();
            broadcastList = new KaolaBroadcastList();
            resultBean.setDataList(dataList);
            broadcastList.setResult(resultBean);

        }

        // Covers JSON that parsed but had no result object.
        if(broadcastList.getResult()==null) {

            List<KaolaBroadcastList.ResultBean.DataListBean> dataList = new ArrayList<>();


            KaolaBroadcastList.ResultBean resultBean = new KaolaBroadcastList.ResultBean();

            resultBean.setDataList(dataList);

            broadcastList.setResult(resultBean);


        }

        // Covers a result object whose data list was absent from the JSON.
        if(broadcastList.getResult().getDataList() == null) {

            List<KaolaBroadcastList.ResultBean.DataListBean> dataList = new ArrayList<>();


            broadcastList.getResult().setDataList(dataList);


        }


        return broadcastList;
    }


    /**
     * 获取电台详情
     * @param broadcastRadioId 电台RID
     * @return 电台详情
     */
    public static KaolaBroadcastDetail getBroadcastDetail(String broadcastRadioId) {

        // The id is sent as given, and the method returns null when the response is blank, cannot
        // be parsed or the request throws.
        LogUtils.debug("KaolaReq.getBroadcastList");

        KaolaBroadcastDetail broadcastDetail = null;

        try {
            Map<String, String> kMap = new HashMap<>();
            kMap.put("sign", KaolaUtil.getKaolaSign("get", "http://open.kaolafm.com/v1/broadcast/detail", "YOUR_KAOLA_APP_ID",
                    "YOUR_KAOLA_APP_SECRET"));
            kMap.put("appid", "YOUR_KAOLA_APP_ID");
            kMap.put("openid", KaolaUtil.getOpenid());

            kMap.put("id", broadcastRadioId);

            LogUtils.debug("map--" + kMap);

            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v1/broadcast/detail", kMap);

            if (StringUtil.isNotBlank(response)) {
                broadcastDetail = GsonUtil.fromJson(response, KaolaBroadcastDetail.class);
            }


        } catch (Exception e) {

            LogUtils.logError("KaolaReq.getBroadcastDetail 请求出错", e);
        }


        return broadcastDetail;
    }

    /**
     * 获取地区信息 广播电台
     * @return 地区信息
     */
    public static KaolaBroadcastArea getBroadcastArea() {

        // Sends only the sign, appid and openid, and returns null when the response is blank or an
        // exception is caught.
        LogUtils.debug("KaolaReq.getBroadcastArea");

        KaolaBroadcastArea broadcastArea = null;

        try {
            Map<String, String> kMap = new HashMap<>();
            kMap.put("sign", KaolaUtil.getKaolaSign("get", "http://open.kaolafm.com/v1/broadcast/area", "YOUR_KAOLA_APP_ID",
                    "YOUR_KAOLA_APP_SECRET"));
            kMap.put("appid", "YOUR_KAOLA_APP_ID");
            kMap.put("openid", KaolaUtil.getOpenid());

            LogUtils.debug("map--" + kMap);

            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v1/broadcast/area", kMap);

            if (StringUtil.isNotBlank(response)) {
                broadcastArea = GsonUtil.fromJson(response, KaolaBroadcastArea.class);
            }


        } catch (Exception e) {

            LogUtils.logError("KaolaReq.getBroadcastArea 请求出错", e);
        }


        return broadcastArea;

    }


    /**
     * getBroadcastList treats this value as the lowest page number it sends.
     */
    public static final int PAGE_START_INDEX_INT = 1;
    public static final int PAGE_SIZE10_MAX_INT = 10;
    public static final String PAGE_SIZE10_DEFAULT = "10";
    public static final String PAGE_SIZE50_MAX = "50";
    /**
     * This is the upper bound getBroadcastList applies before sending pagesize.
     */
    public static final int PAGE_SIZE50_MAX_INT = 50;
}
