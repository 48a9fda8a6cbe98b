/*
 * Holds a fixed lookup table from spoken command phrases to integer command codes, filled once by
 * a static initializer when the class is initialised. Each phrase is wrapped in an OrderBean that
 * serves as the key, and many phrases can share one code, such as the four ways of stopping
 * navigation that all give 7010. Codes come in numbered groups, for example 1001 to 1011 for
 * phrases naming screens, 2001 to 2004 for volume and 10002 to 10011 for calls and messages.
 */
package cn.com.jallatec.xiaoka.iflytek;

import cn.com.jallatec.xiaoka.domain.OrderBean;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述: 语音指令文本与命令码的映射表
 */
public class VoiceCommandMap {


    /**
     * Public, static and not final, so other classes can read it and change its entries; within
     * this class only the static block fills it. A get for a phrase with no entry returns null, so
     * unboxing that result to int would throw a NullPointerException.
     */
    public static Map<OrderBean,Integer> commandCodes  = new HashMap<OrderBean,Integer>();
    static {
    commandCodes.put(new OrderBean("****"),8104);
    commandCodes.put(new OrderBean("****"),1101);

    // Random play, single-track loop and list loop take 9001, 9002 and 9003.
    commandCodes.put(new OrderBean("随机播放"),9001);
    commandCodes.put(new OrderBean("单曲循环"),9002);
    commandCodes.put(new OrderBean("列表循环"),9003);

    commandCodes.put(new OrderBean("返回"),2101);
    commandCodes.put(new OrderBean("后退"),2103);
    commandCodes.put(new OrderBean("前进"),2102);

    commandCodes.put(new OrderBean("下一页"),4101);
    commandCodes.put(new OrderBean("上一页"),4102);

    commandCodes.put(new OrderBean("下一个"),5101);
    commandCodes.put(new OrderBean("上一个"),5102);

    commandCodes.put(new OrderBean("****"),6101);

    commandCodes.put(new OrderBean("快退"),7102);
    commandCodes.put(new OrderBean("快进"),7101);

    // Repeats the three playback mode entries with identical codes, so whether or not the keys
    // compare equal, each of these phrases still maps to the same code.
    commandCodes.put(new OrderBean("随机播放"), 9001);
    commandCodes.put(new OrderBean("单曲循环"), 9002);
    commandCodes.put(new OrderBean("列表循环"), 9003);

    commandCodes.put(new OrderBean("开始推荐"),8101);
    commandCodes.put(new OrderBean("开始搜索"),8102);

    commandCodes.put(new OrderBean("重新推荐"),8108);
    // Search again reuses 8102, the code of start search, while recommend again has its own 8108
    // rather than sharing 8101.
    commandCodes.put(new OrderBean("重新搜索"),8102);
    commandCodes.put(new OrderBean("删除"), 7104);

    commandCodes.put(new OrderBean("静音"), 2003);

    commandCodes.put(new OrderBean("收藏"), 8001);
    commandCodes.put(new OrderBean("取消收藏"), 8010);

    commandCodes.put(new OrderBean("投放彩蛋"), 8002);
    commandCodes.put(new OrderBean("播放"), 8003);
    commandCodes.put(new OrderBean("暂停"), 8004);
    // Variants of previous and next song, track or tune all collapse to 8005 and 8006.
    commandCodes.put(new OrderBean("上一首"), 8005);
    commandCodes.put(new OrderBean("下一首"), 8006);
    commandCodes.put(new OrderBean("上一首歌"), 8005);
    commandCodes.put(new OrderBean("下一首歌"), 8006);
    commandCodes.put(new OrderBean("上一首歌曲"), 8005);
    commandCodes.put(new OrderBean("下一首歌曲"), 8006);
    commandCodes.put(new OrderBean("上一曲"), 8005);
    commandCodes.put(new OrderBean("下一曲"), 8006);
    commandCodes.put(new OrderBean("换一个"), 8009);
    commandCodes.put(new OrderBean("换一首"), 8009);
    commandCodes.put(new OrderBean("第一页"), 8011);

    commandCodes.put(new OrderBean("发消息说"), 10009);
    commandCodes.put(new OrderBean("拨打电话"), 10002);
    commandCodes.put(new OrderBean("语音聊天"), 10003);
    commandCodes.put(new OrderBean("系统电话"), 10002);
    commandCodes.put(new OrderBean("免费电话"), 10003);
    // 是 is put three times, with 10004, then 10006, then 7011 in the navigation group; if equal
    // keys replace each other, a lookup of 是 yields 7011, 10004 stays reachable through 接听, and no
    // other phrase carries 10006.
    commandCodes.put(new OrderBean("是"), 10004);
    commandCodes.put(new OrderBean("接听"), 10004);
    // 否 follows the same pattern with 10005, then 10007, then 7012; 拒绝接听 and 不接听 keep 10005, and
    // no other phrase carries 10007.
    commandCodes.put(new OrderBean("否"), 10005);
    commandCodes.put(new OrderBean("拒绝接听"), 10005);
    commandCodes.put(new OrderBean("不接听"), 10005);
    commandCodes.put(new OrderBean("是"), 10006);
    commandCodes.put(new OrderBean("否"), 10007);
    // 发送消息 gets 10008 here and is put again with 1002 in the message-screen group, so with equal
    // keys it ends as 1002 and no other phrase carries 10008.
    commandCodes.put(new OrderBean("发送消息"), 10008);
    commandCodes.put(new OrderBean("首页"), 10010);
    commandCodes.put(new OrderBean("尾页"), 10011);
    commandCodes.put(new OrderBean("最后一页"), 10011);


    commandCodes.put(new OrderBean("****"), 8201);

    commandCodes.put(new OrderBean("用时最短"), 7006);
    commandCodes.put(new OrderBean("路程最短"), 7007);
    commandCodes.put(new OrderBean("不走高速"), 7008);
    commandCodes.put(new OrderBean("开始导航"), 7009);
    commandCodes.put(new OrderBean("停止导航"), 7010);
    commandCodes.put(new OrderBean("取消导航"), 7010);
    commandCodes.put(new OrderBean("退出导航"), 7010);
    commandCodes.put(new OrderBean("结束导航"), 7010);
    commandCodes.put(new OrderBean("确认"), 7011);
    commandCodes.put(new OrderBean("确定"), 7011);
    commandCodes.put(new OrderBean("是"), 7011);
    commandCodes.put(new OrderBean("是的"), 7011);
    commandCodes.put(new OrderBean("取消"), 7012);
    commandCodes.put(new OrderBean("退出"), 7012);
    commandCodes.put(new OrderBean("否"), 7012);
    commandCodes.put(new OrderBean("不退出"), 7012);

    commandCodes.put(new OrderBean("回到首页"), 1001);
    commandCodes.put(new OrderBean("回到主界面"), 1001);
    commandCodes.put(new OrderBean("返回首页"), 1001);
    commandCodes.put(new OrderBean("切到主界面"), 1001);
    commandCodes.put(new OrderBean("跳到主页"), 1001);
    commandCodes.put(new OrderBean("跳到主界面"), 1001);

    commandCodes.put(new OrderBean("发个消息"), 1002);
    commandCodes.put(new OrderBean("我要发消息"), 1002);
    commandCodes.put(new OrderBean("我要发条消息"), 1002);
    commandCodes.put(new OrderBean("打开消息列表"), 1002);
    commandCodes.put(new OrderBean("切到消息列表"), 1002);
    commandCodes.put(new OrderBean("跳到消息列表"), 1002);
    commandCodes.put(new OrderBean("发送消息"), 1002);



    commandCodes.put(new OrderBean("打开通话记录"), 1003);
    commandCodes.put(new OrderBean("跳到通话记录页面"), 1003);
    commandCodes.put(new OrderBean("返回通话记录页面"), 1003);
    commandCodes.put(new OrderBean("查看最近通话记录"), 1003);
    commandCodes.put(new OrderBean("搜一下最近的通过话记录"), 1003);
    commandCodes.put(new OrderBean("通话记录"), 1003);
    commandCodes.put(new OrderBean("回到通话"), 1003);
    commandCodes.put(new OrderBean("回到通话啊"), 1003);

    commandCodes.put(new OrderBean("我要打电话"), 1004);
    commandCodes.put(new OrderBean("我想打电话"), 1004);
    commandCodes.put(new OrderBean("打开通讯录页面"), 1004);
    commandCodes.put(new OrderBean("打开手机通讯录"), 1004);
    commandCodes.put(new OrderBean("看一看通讯录"), 1004);
    commandCodes.put(new OrderBean("看看手机通讯录"), 1004);
    commandCodes.put(new OrderBean("打电话"), 1004);
    commandCodes.put(new OrderBean("打电话页面"), 1004);
    commandCodes.put(new OrderBean("打电话界面"), 1004);
    commandCodes.put(new OrderBean("通讯录"), 1004);
    commandCodes.put(new OrderBean("手机通讯录"), 1004);
    commandCodes.put(new OrderBean("联系人"), 1004);

    commandCodes.put(new OrderBean("看下eCar通讯录"), 1005);
    commandCodes.put(new OrderBean("打开eCarX通讯录"), 1005);
    commandCodes.put(new OrderBean("eCar通讯录"), 1005);

    commandCodes.put(new OrderBean("拨号键盘页面"), 1006);
    commandCodes.put(new OrderBean("打开拨号键盘页"), 1006);
    commandCodes.put(new OrderBean("切到拨号键盘"), 1006);

    commandCodes.put(new OrderBean("智能电台"), 1007);
    commandCodes.put(new OrderBean("我想听智能电台"), 1007);
    commandCodes.put(new OrderBean("我要听歌"), 1007);
    commandCodes.put(new OrderBean("我要听歌曲"), 1007);
    commandCodes.put(new OrderBean("打开智能电台"), 1007);
    commandCodes.put(new OrderBean("跳到电台页"), 1007);
    commandCodes.put(new OrderBean("听歌"), 1007);
    commandCodes.put(new OrderBean("听一听歌"), 1007);
    commandCodes.put(new OrderBean("听听歌"), 1007);


    // 跳到音乐雷达界面 is put twice with 1008, so the repeat leaves its code unchanged.
    commandCodes.put(new OrderBean("跳到音乐雷达界面"), 1008);
    commandCodes.put(new OrderBean("查找附近的歌"), 1008);
    commandCodes.put(new OrderBean("跳到音乐雷达界面"), 1008);
    commandCodes.put(new OrderBean("返回附近的歌曲"), 1008);
    commandCodes.put(new OrderBean("切到附近的歌曲界面"), 1008);
    commandCodes.put(new OrderBean("搜索附近的歌曲页面"), 1008);


    // 听收藏的歌 is put three times and 打开收藏的歌单 twice, all with 1009, so the repeats change no value.
    commandCodes.put(new OrderBean("听收藏的歌"), 1009);
    commandCodes.put(new OrderBean("打开收藏的歌单"), 1009);
    commandCodes.put(new OrderBean("打开收藏的歌单"), 1009);
    commandCodes.put(new OrderBean("跳转到收藏的歌单页面"), 1009);
    commandCodes.put(new OrderBean("听收藏的歌"), 1009);
    commandCodes.put(new OrderBean("听收藏的歌曲"), 1009);
    commandCodes.put(new OrderBean("听收藏的歌单"), 1009);
    commandCodes.put(new OrderBean("听收藏的歌"), 1009);
    commandCodes.put(new OrderBean("听一听收藏的歌单"), 1009);

    commandCodes.put(new OrderBean("打开音乐搜索界面"), 1010);
    commandCodes.put(new OrderBean("打开音乐搜索页面"), 1010);
    commandCodes.put(new OrderBean("跳转到音乐搜索界面"), 1010);

    commandCodes.put(new OrderBean("音乐播放界面"), 1011);
    commandCodes.put(new OrderBean("音乐播放器"), 1011);
    commandCodes.put(new OrderBean("打开音乐播放器"), 1011);
    commandCodes.put(new OrderBean("切换到音乐播放页面"), 1011);


    commandCodes.put(new OrderBean("****"), 8104);
    // The bare word 导航 and the phrases for opening the navigation screen give 7005, a different
    // code from 7009 for 开始导航.
    commandCodes.put(new OrderBean("导航"), 7005);
    commandCodes.put(new OrderBean("打开导航界面"), 7005);
    commandCodes.put(new OrderBean("跳到打开导航界面"), 7005);
    commandCodes.put(new OrderBean("自动定位当前位置"), 7005);

    commandCodes.put(new OrderBean("声音太小了"), 2001);
    commandCodes.put(new OrderBean("听不清"), 2001);
    commandCodes.put(new OrderBean("声音调大点"), 2001);
    commandCodes.put(new OrderBean("把音量调大"), 2001);
    commandCodes.put(new OrderBean("太吵了"), 2002);
    commandCodes.put(new OrderBean("声音太大了"), 2002);
    // Volume phrases give 2001 for louder, 2002 for quieter, 2003 for mute and 2004 for unmute; 静音
    // was already put with 2003, so this second put changes nothing.
    commandCodes.put(new OrderBean("静音"), 2003);
    commandCodes.put(new OrderBean("取消静音"), 2004);
    commandCodes.put(new OrderBean("静音取消"), 2004);
    commandCodes.put(new OrderBean("撤销静音"), 2004);
    commandCodes.put(new OrderBean("静音撤销"), 2004);


    commandCodes.put(new OrderBean("****"), 3002);

    commandCodes.put(new OrderBean("****"), 4001);

    commandCodes.put(new OrderBean("****"),5001);
    commandCodes.put(new OrderBean("****"),5003);

    commandCodes.put(new OrderBean("****"),6004);

    // Going home gives 7001 and going to the company gives 7002; each wording is listed as its own
    // key because a HashMap lookup finds only keys equal to the one asked for.
    commandCodes.put(new OrderBean("导航回家"),7001);
    commandCodes.put(new OrderBean("回家"),7001);
    commandCodes.put(new OrderBean("导航到家"),7001);
    commandCodes.put(new OrderBean("我要回家"),7001);
    commandCodes.put(new OrderBean("搜索到家的路线"),7001);
    commandCodes.put(new OrderBean("搜索回家的路线"),7001);
    commandCodes.put(new OrderBean("回家怎么走"),7001);

    commandCodes.put(new OrderBean("导航到公司"),7002);
    commandCodes.put(new OrderBean("导航去公司"),7002);
    commandCodes.put(new OrderBean("导航回公司"),7002);
    commandCodes.put(new OrderBean("到公司"),7002);
    commandCodes.put(new OrderBean("去公司"),7002);
    commandCodes.put(new OrderBean("回公司"),7002);
    commandCodes.put(new OrderBean("我要到公司"),7002);
    commandCodes.put(new OrderBean("我要去公司"),7002);
    commandCodes.put(new OrderBean("我要回公司"),7002);
    commandCodes.put(new OrderBean("到公司怎么走"),7002);
    commandCodes.put(new OrderBean("去公司怎么走"),7002);
    commandCodes.put(new OrderBean("搜索到公司的路线"),7002);
    commandCodes.put(new OrderBean("搜索去公司的路线"),7002);
    commandCodes.put(new OrderBean("搜索回公司的路线"),7002);

    commandCodes.put(new OrderBean("****"),7003);

    commandCodes.put(new OrderBean("****"),7004);

    commandCodes.put(new OrderBean("****"),7000);
}
}
