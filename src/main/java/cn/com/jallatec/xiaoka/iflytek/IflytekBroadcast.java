/*
 * Maps fixed prompt phrases to numeric prompt categories and can pick a random phrase for a
 * category. It also routes text to speech through IflytekManager. startBroadcast first checks the
 * broadcast switch, then either starts speech or reports through the callback why nothing was
 * spoken: code 2 when the switch is off and code 4 when starting speech throws.
 */
package cn.com.jallatec.xiaoka.iflytek;

import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class IflytekBroadcast {
    /**
     * Keyed by phrase so that several phrases can share one category code. Looking up by code
     * therefore scans every entry.
     */
    private static Map<String, Integer> voiceMaps = new HashMap<String, Integer>();
    /**
     * The values are hexadecimal, so the trailing "1001" shows hex digits: 0x1001 is 4097 in
     * decimal.
     */
    public static final int NOT_CONTAIN                             = 0x1001;        //1001 没有找到类型
    public static final int NOT_PARSER                              = 0x1002;        //1002 没有解析成功
    public static final int RUN_EXCEPTION                           = 0x1003;        //1003 运行异常
    public static final int CALL_NOTES                              = 0x1101;        //打电话备注
    public static final int MESSAGE_LIST                            = 0x1102;        //消息备注
    public static final int PHONE_CALL_NOTES                        = 0x1103;        //电话备注
    public static final int CALL_KEYBOARD                           = 0x1104;        //打开拨号键盘
    public static final int JALLATEC_FRIEND_LIST                       = 0x1105;        //通信录
    public static final int CALL_ACTIVITY                           = 0x1106;        //通信录呼叫
    public static final int MESSAGE_ACTIVITY                        = 0x1107;        //发送消息之前
    public static final int MUSIC_DIFFER_SELECT                     = 0x1201;        //音乐推送电台
    public static final int MUSIC_RADIO                             = 0x1202;        //音乐播放电台
    public static final int MUSIC_RADAR                             = 0x1203;        //音乐向导
    public static final int MUSIC_COLLECT                           = 0x1204;        //音乐收藏页面
    public static final int MUSIC_SEARCH                            = 0x1205;        //音乐搜索界面
    public static final int MUSIC_RADAR_SCAN_ACTIVITY               = 0x1206;        //向导下一首
    public static final int MUSIC_BURIED_EGG                        = 0x1207;        //打开埋藏页面
    public static final int MUSIC_BURIED_EGG_SUCCEED                = 0x1208;        //埋蛋成功
    public static final int MUSIC_BURIED_EGG_FAILURE                = 0x1209;        //埋藏蛋回调失败
    public static final int MAP_NAVI_HOME                           = 0x1301;        //	导航地图主页面
    public static final int MAP_NAVI_ROUTE_PLAN                     = 0x1302;        //	导航路径规划页面
    public static final int MAP_NAVI_EXIT                           = 0x1303;        //	退出导航

    static {
        // Runs once when the class loads and fills 29 phrases. Every constant above gets at least
        // one phrase, and several get more, such as NOT_PARSER with four and MAP_NAVI_HOME with
        // two.
        voiceMaps.put("你想让我做什么呢", NOT_CONTAIN);
        voiceMaps.put("没太听清，大点声再说一遍吧", NOT_CONTAIN);
        voiceMaps.put("我没听清你说的，再说一遍吧", NOT_CONTAIN);
        voiceMaps.put("没有听懂，换一个说法试试吧", NOT_PARSER);
        voiceMaps.put("我没理解你的意思", NOT_PARSER);
        voiceMaps.put("换个说法试试吧", NOT_PARSER);
        voiceMaps.put("你说的我不明白，再说一遍吧", NOT_PARSER);
        voiceMaps.put("小咖累坏了，一会儿再试一下", RUN_EXCEPTION);
        voiceMaps.put("现在不行，请稍等再尝试", RUN_EXCEPTION);
        voiceMaps.put("您可以说想要打给谁", CALL_NOTES);
        voiceMaps.put("您可以说想要给谁发消息", MESSAGE_LIST);
        voiceMaps.put("您可以说想要打电话给谁", PHONE_CALL_NOTES);
        voiceMaps.put("请说需要拨打的号码", CALL_KEYBOARD);
        voiceMaps.put("请说需要联系哪位好友", JALLATEC_FRIEND_LIST);
        voiceMaps.put("正在呼叫好友", CALL_ACTIVITY);
        voiceMaps.put("开车时建议发送语音消息哦", MESSAGE_ACTIVITY);
        voiceMaps.put("您可以选择喜欢的电台和音乐类型", MUSIC_DIFFER_SELECT);
        voiceMaps.put("现在开始为您推荐智能音乐么", MUSIC_RADIO);
        voiceMaps.put("现在开始搜索附近的歌曲么", MUSIC_RADAR);
        voiceMaps.put("想听哪首收藏的曲目", MUSIC_COLLECT);
        voiceMaps.put("您可以说想要听哪首歌", MUSIC_SEARCH);
        voiceMaps.put("正在搜索附近的歌曲", MUSIC_RADAR_SCAN_ACTIVITY);
        voiceMaps.put("埋彩蛋前可以留下5秒的话哦", MUSIC_BURIED_EGG);
        voiceMaps.put("埋蛋成功", MUSIC_BURIED_EGG_SUCCEED);
        voiceMaps.put("埋蛋失败", MUSIC_BURIED_EGG_FAILURE);
        voiceMaps.put("想导航去哪", MAP_NAVI_HOME);
        voiceMaps.put("您想要导航到哪", MAP_NAVI_HOME);
        voiceMaps.put("请选择导航路径", MAP_NAVI_ROUTE_PLAN);
        voiceMaps.put("您确定要退出导航吗", MAP_NAVI_EXIT);
    }

    /**
     * Gathers every phrase mapped to the code and returns one at random. For NOT_PARSER the list
     * holds four phrases and nextInt(4) picks index 0 to 3. A code with no phrase returns an empty
     * string rather than null.
     */
    public static String getVoiceStringFromType(int type) {
        List<String> tempList = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : voiceMaps.entrySet()) {
            // entry.getValue() is unboxed to int here, so the codes are compared by value.
            if (type == entry.getValue()) {
                tempList.add(entry.getKey());
            }
        }
        String result = "";
        if (tempList != null && tempList.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(tempList.size());
            result = tempList.get(index);
        }
        return result;
    }


    /**
     * 默认空回调
     * @param text
     */
    public static void startBroadcast(String text) {
        // A null callback means the caller is never told when speech ends or is skipped.
        startBroadcast(text,null);
    }


    /**
     * 静态调用播报详细
     * @param text 播报内容
     * @param mTtsCallBack 播报回调函数
     */
    public static synchronized void startBroadcast(String text,IflytekManager.TtsFinishCallBack mTtsCallBack) {
        // The switch is read on every call, so a change to the saved setting takes effect on the
        // next broadcast.
        boolean isBroadcast = getAppIsBroadcast();
        if (isBroadcast) {
            try {
                IflytekManager.getInstans().startTts(text,mTtsCallBack);
            }catch (Exception e){
                if(mTtsCallBack !=null){
                    // A failure to start speech still reports a finish with code 4, so a caller
                    // waiting on the callback is not left hanging.
                    mTtsCallBack.finish(4);
                }
                LogUtils.logError("IflytekBroadcast.startBroadcast异常",e);
            }
        }else{
            if(mTtsCallBack !=null){
                LogUtils.info("startBroadcast finish TTS_CODE_NO_NEED");
                // The switch is off, so nothing is spoken and the callback is finished at once
                // with code 2.
                mTtsCallBack.finish(2);
            }
        }
    }



    /**
     * Delegates to BroadcastSwitches, which yields false until it has a Context.
     */
    public static boolean getAppIsBroadcast(){
        return BroadcastSwitches.isBroadcast();
    }
}
