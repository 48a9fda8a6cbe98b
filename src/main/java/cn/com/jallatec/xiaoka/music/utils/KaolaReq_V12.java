/*
 * Wraps a set of GET requests to the open.kaolafm.com v2 API for categories, broadcast areas,
 * broadcast lists, broadcast details, playable dates, program lists, program details and a
 * station's current program. Each request method first asks KaolaUtil_V12 for a public parameter
 * map, adds its own query parameters, and sends the form through OkHttpUtil.getForm. Most methods
 * turn a non-blank response into a typed domain object with GsonUtil. The category list is instead
 * parsed by hand with org.json into CategoryInfo entries. No method throws to its caller: on any
 * failure it logs and returns null, or an empty or partly filled list.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.domain.KaolaBroadcastArea;
import cn.com.jallatec.xiaoka.domain.KaolaBroadcastCategroy;
import cn.com.jallatec.xiaoka.domain.KaolaBroadcastCurrentProgram_V12;
import cn.com.jallatec.xiaoka.domain.KaolaBroadcastDate_V12;
import cn.com.jallatec.xiaoka.domain.KaolaBroadcastDetail_V12;
import cn.com.jallatec.xiaoka.domain.KaolaBroadcastList_V12;
import cn.com.jallatec.xiaoka.domain.KaolaBroadcastProgramList_V12;
import cn.com.jallatec.xiaoka.domain.KaolaProgramDetail_V12;
import cn.com.jallatec.xiaoka.music.domain.CategoryInfo;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.OkHttpUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**************************************************************************************
 * 考拉接口
 **************************************************************************************/
public class KaolaReq_V12 {

    /**
     * Smoke run of every request. The results are only logged by the request methods and then
     * dropped.
     */
    public static void test() {
        // Runs on a new thread so the blocking HTTP calls stay off the caller's thread; the caller
        // gets no handle to wait on or to read results from.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //1.初始化
                KaolaUtil_V12.initKaola();

                // KaolaUtil_V12.initKaola() runs first on this thread, so every request below
                // starts only after it returns.
                getCategroyList();

                getBroadcastArea();
                getBroadcastCagetroy();
                // Each call asks for page 1 with 100 items in area "28"; only the type and
                // classifyid pairs differ between the four calls.
                getBroadcastList("1", "1", "28", PAGE_START_INDEX_INT, 100);
                getBroadcastList("1", "2", "28", PAGE_START_INDEX_INT, 100);
                getBroadcastList("1", "3", "28", PAGE_START_INDEX_INT, 100);
                getBroadcastList("2", "9", "28", PAGE_START_INDEX_INT, 100);
                // The same broadcast id is reused for the detail, program list and current program
                // calls, so all three can be compared against one station.
                getBroadcastDetail("1600000000481");
                getBroadcastDate();
                getBroadcastProgramList("1600000000481", "2016-12-14");

                getProgramDetail("3947299");
                getBroadcastCurrentProgram("1600000000481");
            }
        }).start();
    }

    //分页默认页码——1
    public static final int PAGE_START_INDEX_INT = 1;

    //分页默认值——10
    public static final int PAGE_SIZE10_MAX_INT = 10;
    /**
     * String form of the default page size, for use where a query parameter needs the text value
     * instead of the int.
     */
    public static final String PAGE_SIZE10_DEFAULT = "10";

    //分页最大值——50
    public static final int PAGE_SIZE50_MAX_INT = 50;
    /**
     * String form of the page size cap; getBroadcastList does not apply it, so callers that want
     * the cap must pass at most this value themselves.
     */
    public static final String PAGE_SIZE50_MAX = "50";


    /***************************************************************************
     * 3.1 分类列表
     * 	描述：请求考拉电台分类列表
     * 	接口地址：http://open.kaolafm.com/v2/category
     * 	支持格式：JSON
     * 	HTTP请求方式：GET
     **************************************************************************/
    public static List<CategoryInfo> getCategroyList() {
        // Returns a list that is never null; blank responses, parse errors and request errors all
        // end with whatever entries were added before the failure.
        LogUtils.debug("getCategroyList");
        // Created before the try so the finally block can always return it, even when the request
        // throws.
        List<CategoryInfo> list = new ArrayList<>();
        try {
            //1.获取参数
            Map<String, String> reqParams = KaolaUtil_V12.getKaolaV12PublicParams();

            //3.发送请求
            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v2/category", reqParams);
            LogUtils.debug("getCategroyList response=" + response);


            /*
                “errcode”:”0”,
                “errmsg”:” ”,
                “result”:[
                    {
                         “cid” : “10”,
                         “name”: “音乐”
                         “img” : “”,
                    },
                      …
                ]
             */
            if (StringUtil.isNotBlank(response)) {
                // Throws org.json's JSONException on text that is not a JSON object; the catch
                // below then logs it and the empty list is returned.
                JSONObject jsonObject = new JSONObject(response);
                // has("result") keeps getJSONArray from throwing on a missing key. If "result"
                // exists but is not an array, getJSONArray still throws and the list comes back
                // empty.
                if (jsonObject != null && jsonObject.has("result") && jsonObject.getJSONArray("result") != null) {
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        //1.获取数据
                        JSONObject jsonObjectTemp = jsonArray.optJSONObject(i);
                        // optJSONObject returns null for elements that are not objects, and
                        // optString gives "" for a missing "cid". Either way the element is
                        // skipped, so only entries with a non-blank cid reach the list.
                        if (jsonObjectTemp != null && StringUtil.isNotBlank(jsonObjectTemp.optString("cid"))) {
                            //2.实例化
                            CategoryInfo categoryInfo = new CategoryInfo();

                            //3.赋值
                            categoryInfo.categroyId = jsonObjectTemp.optString("cid");
                            // optString gives "" instead of null when "name" or "img" is absent,
                            // so these fields are never null.
                            categoryInfo.categroyName = jsonObjectTemp.optString("name");
                            categoryInfo.categroyCover = jsonObjectTemp.optString("img");

                            // Marks every entry built here with source "0", so code that mixes
                            // categories from several places can tell these apart.
                            categoryInfo.categoryFrom = "0";

                            //4.添加
                            list.add(categoryInfo);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception is logged and swallowed; entries added before the failing element stay
            // in the returned list.
            LogUtils.logError("KaolaReq_V12.getCategroyList异常", e);

        } finally {
            LogUtils.debug("getCategroyList list.size=" + list.size());
            // A return inside finally discards any throwable still in flight, including ones the
            // catch does not handle, so this method always returns the list.
            return list;
        }
    }


    /***************************************************************************
     * 3.2 广播的分类
     * 	描述：请求考拉广播的分类列表
     * 	接口地址：http://open.kaolafm.com/v2/category/broadcast
     * 	支持格式：JSON
     * 	HTTP请求方式：GET
     **************************************************************************/
    public static KaolaBroadcastCategroy getBroadcastCagetroy() {
        LogUtils.debug("KaolaReq_V12.getBroadcastCagetroy");
        KaolaBroadcastCategroy broadcastCategroy = null;
        try {
            //1.获取参数
            Map<String, String> map = KaolaUtil_V12.getKaolaV12PublicParams();

            //3.发送请求
            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v2/category/broadcast", map);
            LogUtils.debug("KaolaReq_V12.getBroadcastCagetroy response=" + response);

            if (StringUtil.isNotBlank(response)) {
                // The whole response body, including its error code and message, is mapped onto
                // KaolaBroadcastCategroy; a blank response leaves the result null.
                broadcastCategroy = GsonUtil.fromJson(response, KaolaBroadcastCategroy.class);
            }

        } catch (Exception e) {
            LogUtils.logError("KaolaReq_V12.getBroadcastCagetroy 请求出错", e);

        } finally {
            LogUtils.debug("KaolaReq_V12.getBroadcastCagetroy broadcastCategroy=" + broadcastCategroy);
            // Returns null for a blank response or any exception, so callers must null-check
            // before reading fields.
            return broadcastCategroy;
        }
    }


    /***************************************************************************
     * 广播的地区列表
     * 	接口地址：http://open.kaolafm.com/v2/broadcast/arealist
     **************************************************************************/
    public static KaolaBroadcastArea getBroadcastArea() {
        LogUtils.debug("KaolaReq_V12.getBroadcastArea");
        KaolaBroadcastArea broadcastArea = null;
        try {
            //1.获取参数
            Map<String, String> map = KaolaUtil_V12.getKaolaV12PublicParams();

            //3.发送请求
            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v2/broadcast/arealist" , map);
            LogUtils.debug("KaolaReq_V12.getBroadcastArea response=" + response);

            if (StringUtil.isNotBlank(response)) {
                // As with the category call, a blank body leaves broadcastArea null and does not
                // raise an error.
                broadcastArea = GsonUtil.fromJson(response, KaolaBroadcastArea.class);
            }

        } catch (Exception e) {
            LogUtils.logError("KaolaReq_V12.getBroadcastArea 请求出错", e);

        } finally {
            LogUtils.debug("KaolaReq_V12.broadcastArea=" + broadcastArea);
            // A return in finally overrides any throwable, so callers see null rather than an
            // exception on failure.
            return broadcastArea;
        }
    }


    /***************************************************************************
     * 3.3 广播列表
     * 	描述：广播列表
     * 	接口地址：http://open.kaolafm.com/v2/broadcast/list
     * 	支持格式：JSON
     * 	HTTP请求方式：GET
     * 	请求参数：
     * 	必选：type、classifyid
     * 	可选：area、pagenum、pagesize
     **************************************************************************/
    public static KaolaBroadcastList_V12 getBroadcastList(String type, String classifyid, String areaId, int page , int size) {
        LogUtils.debug("KaolaReq_V12.getBroadcastList");
        KaolaBroadcastList_V12 broadcastList = null;
        try {
            //1.获取参数
            Map<String, String> map = KaolaUtil_V12.getKaolaV12PublicParams();
            // type and classifyid are always put, even when null or blank; whether such a value is
            // sent is up to OkHttpUtil.getForm.
            map.put("type", type);
            map.put("classifyid", classifyid);
            // area is optional: a null or blank areaId leaves it out of the query entirely.
            if(StringUtil.isNotBlank(areaId)){
                map.put("area" , areaId);
            }
            // Pages start at PAGE_START_INDEX_INT (1). For example, page=0 leaves out pagenum,
            // while page=3 sends pagenum="3".
            if (page >= PAGE_START_INDEX_INT) {
                map.put("pagenum", String.valueOf(page));
            }
            // A size of zero or below leaves out pagesize. Positive sizes are sent as given and
            // are not capped: the test call's 100 goes out as pagesize="100", above
            // PAGE_SIZE50_MAX_INT.
            if (size > 0) {
                map.put("pagesize", String.valueOf(size));
            }
            LogUtils.debug("KaolaReq_V12.getBroadcastList map=" + map);

            //3.发送请求
            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v2/broadcast/list" , map);
            LogUtils.debug("KaolaReq_V12.getBroadcastList response=" + response);
            if (StringUtil.isNotBlank(response)) {
                 // The Gson mapping decides which fields of the response survive; unknown JSON
                 // fields are left out of KaolaBroadcastList_V12.
                 broadcastList = GsonUtil.fromJson(response, KaolaBroadcastList_V12.class);
            }
        } catch (Exception e) {
            LogUtils.logError("KaolaReq_V12.getBroadcastList 请求出错", e);

        } finally {
            LogUtils.debug("KaolaReq_V12.getBroadcastList broadcastList=" + broadcastList);
            // Returns null on a blank response or any exception, with no way for the caller to
            // tell the two apart except from the logs.
            return broadcastList;
        }
    }

    /***************************************************************************
     * 3.8 广播详情
     * 	描述：详情
     * 	接口地址：http://open.kaolafm.com/v2/broadcast/detail
     * 	支持格式：JSON
     * 	HTTP请求方式：GET
     * 	请求参数：
     * 	必选：broadcastid
     **************************************************************************/
    public static KaolaBroadcastDetail_V12 getBroadcastDetail(String broadcastid) {
        LogUtils.debug("KaolaReq_V12.getBroadcastDetail");
        KaolaBroadcastDetail_V12 broadcastDetail = null;
        try {
            //1.获取参数
            Map<String, String> map = KaolaUtil_V12.getKaolaV12PublicParams();
            // broadcastid is put without a blank check, unlike the optional parameters elsewhere
            // in this class.
            map.put("broadcastid", broadcastid);
            LogUtils.debug("KaolaReq_V12.getBroadcastDetail map=" + map);

            //3.发送请求
            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v2/broadcast/detail", map);
            LogUtils.debug("KaolaReq_V12.getBroadcastDetail response=" + response);

            if (StringUtil.isNotBlank(response)) {
                // Parsing happens only for a non-blank body; malformed JSON makes GsonUtil fail,
                // and the catch then leaves broadcastDetail null.
                broadcastDetail = GsonUtil.fromJson(response, KaolaBroadcastDetail_V12.class);
            }
        } catch (Exception e) {
            LogUtils.logError("KaolaReq_V12.getBroadcastDetail 请求出错", e);

        } finally {
            LogUtils.debug("KaolaReq_V12.getBroadcastDetail broadcastDetail=" + broadcastDetail);
            // A null result means a blank response or a failed request or parse.
            return broadcastDetail;
        }
    }


    /*************************************************************************** 7 电台节目
     7.1 电台可播放历史时间
     描述：电台可播放历史时间接口
     接口地址：http://open.kaolafm.com/v2/broadcast/date
     **************************************************************************/
    public static KaolaBroadcastDate_V12 getBroadcastDate() {
        LogUtils.debug("KaolaReq_V12.getBroadcastDate");
        KaolaBroadcastDate_V12 broadcastDate = null;
        try {
            //1.获取参数
            Map<String, String> map = KaolaUtil_V12.getKaolaV12PublicParams();

            //3.发送请求
            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v2/broadcast/date" , map);
            LogUtils.debug("KaolaReq_V12.getBroadcastDate response=" + response);

            if (StringUtil.isNotBlank(response)) {
                broadcastDate = GsonUtil.fromJson(response, KaolaBroadcastDate_V12.class);
            }
        } catch (Exception e) {
            LogUtils.logError("KaolaReq_V12.getBroadcastDate 请求出错", e);

        } finally {
            LogUtils.debug("KaolaReq_V12.getBroadcastDate broadcastDate=" + broadcastDate);
            return broadcastDate;
        }
    }

    /*************************************************************************** 7 电台节目

     7.2 电台节目列表
     描述：电台节目列表的接口
     接口地址：http://open.kaolafm.com/v2/broadcast/programlist

     参数：broadcastid - 电台id 必须
     date - 日期，可选

     **************************************************************************/
    public static KaolaBroadcastProgramList_V12 getBroadcastProgramList(String broadcastid , String date) {
        LogUtils.debug("KaolaReq_V12.getBroadcastProgramList");
        KaolaBroadcastProgramList_V12 programList = null;
        try {
            //1.获取参数
            Map<String , String> map = KaolaUtil_V12.getKaolaV12PublicParams();
            map.put("broadcastid" , broadcastid);
            // date is optional. When it is blank or null the parameter is left out and the server
            // picks the day; otherwise it is sent as given, for example "2016-12-14" in the test
            // run.
            if(StringUtil.isNotBlank(date)){
                map.put("date" , date);
            }
            LogUtils.debug("KaolaReq_V12.getBroadcastProgramList map=" + map);

            //3.发送请求
            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v2/broadcast/programlist" , map);
            LogUtils.debug("KaolaReq_V12.getBroadcastProgramList response=" + response);

            if (StringUtil.isNotBlank(response)) {
                // The typed result mirrors the JSON body; a blank body keeps programList null.
                programList = GsonUtil.fromJson(response, KaolaBroadcastProgramList_V12.class);
            }
        } catch (Exception e) {
            LogUtils.logError("KaolaReq_V12.getBroadcastProgramList 请求出错", e);

        } finally {
            LogUtils.debug("KaolaReq_V12.getBroadcastProgramList programList=" + programList);
            // Returns null on a blank body or any exception, since the return in finally overrides
            // any throwable.
            return programList;
        }
    }

    /***************************************************************************
         7.3 节目详情
         描述：单个节目的详情
         接口地址：http://open.kaolafm.com/v2/program/detail

         参数：programid - 节目id 必须

    **************************************************************************/
    public static KaolaProgramDetail_V12 getProgramDetail(String programid) {
        LogUtils.debug("KaolaReq_V12.getProgramDetail");
        KaolaProgramDetail_V12 programDetail = null;
        try {
            //1.获取参数
            Map<String, String> map = KaolaUtil_V12.getKaolaV12PublicParams();
            // programid is always added; a null id goes straight into the parameter map.
            map.put("programid" , programid);
            LogUtils.debug("KaolaReq_V12.getProgramDetail map=" + map);

            //3.发送请求
            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v2/program/detail", map);
            LogUtils.debug("KaolaReq_V12.getProgramDetail response=" + response);

            if (StringUtil.isNotBlank(response)) {
                programDetail = GsonUtil.fromJson(response, KaolaProgramDetail_V12.class);
            }
        } catch (Exception e) {
            LogUtils.logError("KaolaReq_V12.getProgramDetail 请求出错", e);

        } finally {
            LogUtils.debug("KaolaReq_V12.getProgramDetail programDetail=" + programDetail);
            // Null means the request or parse failed or the body was blank.
            return programDetail;
        }
    }


    /***************************************************************************
         7.4 按电台获取当前节目
         描述：按电台获取当前节目
         接口地址：http://open.kaolafm.com/v2/broadcast/currentprogram

         参数：broadcastid - 电台id 必须

    **************************************************************************/
    public static KaolaBroadcastCurrentProgram_V12 getBroadcastCurrentProgram(String broadcastid) {
        // The log lines in this method are labelled getProgramDetail, so logs for the
        // current-program request appear under that name.
        LogUtils.debug("KaolaReq_V12.getProgramDetail broadcastid=" + broadcastid);
        KaolaBroadcastCurrentProgram_V12 currentProgram = null;
        try {
            //1.获取参数
            Map<String, String> map = KaolaUtil_V12.getKaolaV12PublicParams();
            // broadcastid is added without a blank check; the server's response decides how a
            // missing or unknown id is reported.
            map.put("broadcastid" , broadcastid);

            String response = OkHttpUtil.getForm("http://open.kaolafm.com/v2/broadcast/currentprogram", map);
            LogUtils.debug("KaolaReq_V12.getProgramDetail response=" + response);

            if (StringUtil.isNotBlank(response)) {
                currentProgram = GsonUtil.fromJson(response, KaolaBroadcastCurrentProgram_V12.class);
            }
        } catch (Exception e) {
            LogUtils.logError("KaolaReq_V12.getProgramDetail 请求出错", e);

        } finally {
            LogUtils.debug("KaolaReq_V12.getProgramDetail currentProgram=" + currentProgram);
            // Returns null on a blank body or any exception, because the return in finally wins
            // over a pending throwable.
            return currentProgram;
        }
    }






}
