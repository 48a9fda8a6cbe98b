/*
 * Maps fixed prompt phrases to numeric category codes, picks a random phrase for a code, and
 * passes text to IflytekManager for speech only when the voice setting is on. Several phrases
 * share one code, so randomPhrase gathers every phrase for the requested code and chooses among
 * them. speakWithCallback reports to its callback with status 2 when voice is off and status 4
 * when starting synthesis throws.
 */
package cn.com.jallatec.xiaoka.iflytek;

import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * TTS播报语料管理
 */
public class BroadcastPhrases {
    /**
     * The map is keyed by phrase text, so each phrase appears once while codes repeat. Looking up
     * a code is therefore a full scan of the entries.
     */
    private static Map<String, Integer> phraseCodes = new HashMap<>();
    static {

        phraseCodes.put("你想让我做什么呢", 0x1001);
        phraseCodes.put("没太听清，大点声再说一遍吧", 0x1001);
        phraseCodes.put("我没听清你说的，再说一遍吧", 0x1001);
        phraseCodes.put("没有听懂，换一个说法试试吧", 0x1002);
        phraseCodes.put("我没理解你的意思", 0x1002);
        phraseCodes.put("换个说法试试吧", 0x1002);
        phraseCodes.put("你说的我不明白，再说一遍吧", 0x1002);
        phraseCodes.put("小咖累坏了，一会儿再试一下", 0x1003);
        phraseCodes.put("现在不行，请稍等再尝试", 0x1003);

        // 拨打电话
        phraseCodes.put("您可以说想要打给谁", 0x1101);

        // 发送消息
        phraseCodes.put("您可以说想要给谁发消息", 0x1102);

        phraseCodes.put("您可以说想要打电话给谁", 0x1103);
        phraseCodes.put("请说需要拨打的号码", 0x1104);
        phraseCodes.put("请说需要联系哪位好友", 0x1105);

        // 正在呼叫
        phraseCodes.put("正在呼叫好友", 0x1106);

        phraseCodes.put("开车时建议发送语音消息哦", 0x1107);


        // 播放音频
        phraseCodes.put("您可以选择喜欢的电台和音乐类型", 0x1201);
        phraseCodes.put("正在为您准备推荐内容", 0x1202);
        phraseCodes.put("现在开始搜索附近的歌曲么", 0x1203);
        phraseCodes.put("想听哪首收藏的曲目", 0x1204);
        phraseCodes.put("您可以说想要听哪首歌", 0x1205);
        phraseCodes.put("正在搜索附近的歌曲", 0x1206);

        // 埋彩蛋
        phraseCodes.put("埋彩蛋前可以留下5秒的话哦", 0x1207);
        phraseCodes.put("埋蛋成功", 0x1208);
        phraseCodes.put("埋蛋失败", 0x1209);

        // 导航
        phraseCodes.put("想导航去哪", 0x1301);
        phraseCodes.put("您想要导航到哪", 0x1301);
        phraseCodes.put("请选择导航路径", 0x1302);
        phraseCodes.put("您确定要退出导航吗", 0x1303);
    }

    /**
     * 随机语料
     *
     * @param errorCode
     *            语料类型码
     */
    public static String randomPhrase(int errorCode) {

        // Collects every phrase whose code matches. HashMap iteration order is unspecified, which
        // does not matter because the pick is random. Example: 0x1301 yields two phrases, so
        // nextInt(2) returns index 0 or 1.
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : BroadcastPhrases.phraseCodes.entrySet()) {
            if (errorCode == entry.getValue()) {
                list.add(entry.getKey());
            }
        }

        if (list != null && list.size() > 0) {
            return list.get(new Random().nextInt(list.size()));
        } else {
            // An unmapped code such as 0x9999 gives the empty string rather than null, so callers
            // can show or speak the result without a null check.
            return "";
        }
    }

    /**
     * 语音合成
     *
     * @param text
     *            播报内容
     */
    public static void speak(String text) {
        // With a null callback, no status is reported in any branch.
        speakWithCallback(text, null);
    }

    /**
     * Synchronized on the class, so concurrent requests start TTS one at a time.
     */
    public static synchronized void speakWithCallback(String text, IflytekManager.TtsCallback callback) {


        if (isSpeakEnabled()) {
            try
            {
                IflytekManager.getInstance().startTts(text, callback);
            }
            catch (Exception e)
            {
                if (callback != null)
                {
                    // Status 4 is reported when startTts throws, so a waiting caller still learns
                    // that the request did not start.
                    callback.onStatus(4);
                }
                LogUtils.logError("IflytekBroadcast.startBroadcast异常", e);
            }
        } else {
            if (callback != null) {
                LogUtils.info("startBroadcast finish TTS_CODE_NO_NEED");
                // Status 2 tells the caller that no speech is needed because voice is turned off.
                callback.onStatus(2);
            }
        }
    }

    /**
     * @return 如果启用语音返回true，否则返回false
     */
    public static boolean isSpeakEnabled() {
        return VoiceConfig.isVoiceEnabled();
    }
}
