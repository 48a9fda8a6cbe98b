/*
 * Builds one static lookup table that pairs spoken command phrases, each wrapped in an OrderBean,
 * with integer command codes. It also declares those codes as named constants grouped by feature:
 * play mode, screen switching, radio and music scenes, volume, search, calls, messages and
 * navigation. The table is filled once, in the static initializer, when the class is first loaded,
 * so any reader of orders sees it complete without calling anything first. Entries keyed with the
 * placeholder constant rather than a literal phrase belong to the commands the code's own comments
 * call fuzzy lookups. How a repeated phrase behaves depends on OrderBean's equality, since a
 * HashMap keeps one entry per equal key.
 */
package cn.com.jallatec.xiaoka.iflytek;

import cn.com.jallatec.xiaoka.domain.OrderBean;

import java.util.HashMap;
import java.util.Map;

/**
 * 讯飞命令词管理类
 */
public class IflytekOrder {

    /**
     * Filled only by the static initializer below and read by other code through this public
     * field. As a plain HashMap it has no defined iteration order and no locking. The field is
     * neither final nor wrapped, so other code can add, remove or replace entries. A get finds a
     * code only for an OrderBean that equals a stored key under OrderBean's own equals and
     * hashCode.
     */
    public static Map<OrderBean,Integer> orders = new HashMap<>();

    // 模糊查找替换符
    private static final String IFLYTEK_STRING = "****";
    // 模糊查找
    public static final int BLURRED_SEARCH_KEYS = 1101;
    // 播放模式部分
    public static final int PLAY_MODE_RANDOM = 9001;
    public static final int PLAY_MODE_SINGLE = 9002;
    public static final int PLAY_MODE_LIST = 9003;
    // 界面跳转部分
    public static final int OPEN_HOME_ACTIVITY = 1001;
    /**
     * Reached by seven phrases, the last being 发送消息, which the communication section also
     * registers for COMMUNICATE_INFO_SEND_MESSAGE. If keys compare by phrase, the later put for
     * this code wins, so 发送消息 yields 1002.
     */
    public static final int OPEN_MESSAGE_LIST_ACTIVITY = 1002;
    public static final int OPEN_BEEN_CALL_LIST_ACTIVITY = 1003;
    /**
     * Reached by twelve phrases such as 我要打电话, 打电话, 通讯录 and 联系人; 拨打电话 is not among them and maps
     * to COMMUNICATE_SYSTEM_CALL instead.
     */
    public static final int OPEN_PHONE_BOOK_ACTIVITY = 1004;
    public static final int OPEN_JALLATEC_FRIENDS_ACTIVITY = 1005;
    public static final int OPEN_DIAL_KEY_ACTIVITY = 1006;
    /**
     * Nine phrases lead here, including general requests such as 听歌 and 我要听歌, not only ones that
     * name the radio screen.
     */
    public static final int OPEN_MUSIC_RADIO_ACTIVITY = 1007;
    public static final int OPEN_MUSIC_RADAR_ACTIVITY = 1008;
    public static final int OPEN_MUSIC_COLLECT_ACTIVITY = 1009;//打开音乐收藏界面
    public static final int OPEN_MUSIC_SEARCH_ACTIVITY = 1010; //打开音乐搜索界面
    public static final int OPEN_MUSIC_PLAY_ACTIVITY = 1011; //打开音乐播放界面
    //电台
    public static final int RADIO_START = 8101;//开始推荐
    /**
     * Both 开始搜索 and 重新搜索 map to this code, whereas the radio's restart phrase 重新推荐 has its own
     * code, PLAYINGT_RADIO.
     */
    public static final int RADAR_START = 8102;//开始搜索
    /**
     * Declared between 8102 and 8104, so values in this block are not in numeric order. Every code
     * in the class currently has a distinct value; check the whole class before picking a new one.
     */
    public static final int PLAYING_COLLECT_LIST = 8100;
    public static final int SEARCH_VIEW = 8104;//音乐搜索界面
    public static final int SEARCH_RESULT_ALBUM =8105;//音乐搜索专辑
    public static final int SEARCH_RESULT_LIST =8106;//音乐搜索单曲
    public static final int PROGRAM_CONTENT = 8107;
    public static final int PLAYINGT_RADIO = 8108;//重新推荐
    public static final int PLAYING_RADAR = 8109;
    public static final int COLLECT_LIST = 8103;//收藏列表
    /**
     * The spoken 快进 and 快退 map to these 71xx codes rather than to the 80xx playback scene codes
     * below.
     */
    public static final int FAST_FORWARD = 7101; //音乐快进
    public static final int FAST_BACKWARD = 7102; //音乐快退
    public static final int DELETE_RADIO=7104;//删除电台
    /**
     * Playback scene codes run consecutively from 8001 to 8011, each reached through its own
     * phrases in the static block.
     */
    public static final int MUSIC_COLLECT_SCENES = 8001;//收藏
    public static final int MUSIC_PUT_IN_EGGS_SCENES = 8002;//投放彩蛋
    public static final int MUSIC_PLAYER_SCENES = 8003;//播放
    public static final int MUSIC_PAUSE_SCENES = 8004;//暂停
    public static final int MUSIC_LAST_SCENES = 8005;//上一首
    public static final int MUSIC_NEXT_SCENES = 8006;//下一首
    public static final int MUSIC_FAST_FORWARD_SCENES = 8007;//快进
    public static final int MUSIC_REWIND_SCENES = 8008;//快退
    /**
     * Reached by both 换一个 and 换一首.
     */
    public static final int MUISC_RADOM_SCENES = 8009;//换一曲
    public static final int MUSIC_NOT_COLLECY_SCENES = 8010;//取消收藏
    /**
     * 首页 is put for this code first and later for OPEN_HOME_ACTIVITY. If keys compare by phrase,
     * the later put replaces this one, so 首页 yields 1001 rather than 8011.
     */
    public static final int FITST_PAGE_SCENES = 8011;//首页

    // 音量控制部分
    public static final int SOUND_ADD = 2001;
    public static final int SOUND_REDUCE = 2002;
    /**
     * 静音 is registered twice, once in the radio block and once in the volume block, both times
     * with this code, so it yields QUIET under either equality rule.
     */
    public static final int QUIET = 2003;
    /**
     * Four wordings map here: 取消静音, 静音取消, 撤销静音 and 静音撤销.
     */
    public static final int CANCEL_QUIET = 2004;
    // 搜索部分
    public static final int SEARCH_MUSIC_FROM_MUSICNAME = 3001;//歌名
    public static final int SEARCH_MUSIC_FROM_MEZZO = 3002;//歌手
    public static final int SEARCH_MUSIC_FROM_MUSICNAME_AND_MEAZO = 3003;//歌名和歌手
    public static final int SUBIT_SEND = 3101;
    public static final int CANCLE_SEND = 3102;
    // Music播放部分
    public static final int PLAY_MUSIC_FROM_MUSICNAME = 4001;
    public static final int PLAY_MUSIC_FROM_MEZZO = 4002;
    public static final int PLAY_MUSIC_FROM_MUSICNAME_AND_MEAZO = 4003;
    /**
     * Codes 2101 to 2103 share the 2xxx range with volume control but cover 返回, 前进 and 后退, so the
     * leading digit alone does not identify the feature.
     */
    public static final int BACK_SEND = 2101;
    public static final int GO_SEND = 2102;
    public static final int GO_BACK_SEND = 2103;
    public static final int NEXT_PAGE_SEND = 4101;
    public static final int PAST_PAGE_SEND = 4102;
    /**
     * 下一个 and 上一个 map to NEXT_SEND and PAST_SEND, separate from the track commands 下一首 and 上一首,
     * which map to the playback scene codes.
     */
    public static final int NEXT_SEND = 5101;
    public static final int PAST_SEND = 5102;
    /**
     * Declared among the music codes, but its value fills the gap between SANTNAV_X_TO_Y and
     * OPEN_SANTNAV_ACTIVITY in the navigation range.
     */
    public static final int X_TO_Y = 7004;//导航
    // 打电话部分
    public static final int A_CALL_FROM_MANNAME = 5002;
    public static final int A_CALL_FROM_NUMBER = 5001;
    /**
     * Only a placeholder-keyed entry maps to this code, like the fuzzy search, play, number-call
     * and message entries registered next to it.
     */
    public static final int A_INTEL_CALL = 5003;
    // 发短息部分
    public static final int SEND_MESSAGE_FROM_MENNANME_NOCONTENT = 6001;
    public static final int SEND_MESSAGE_FROM_NUMBER_NOCONTENT = 6002;
    public static final int SEND_MESSAGE_FROM_MENNANME = 6003;
    public static final int SEND_MESSAGE_FROM_NUMBER = 6004;
    //选为了他自己
    public static final int THE_ONE = 6101;
    //导航部分
    public static final int IFLYTED_MAP = 7000;
    /**
     * Reached by five phrases, from 导航回家 to 回家怎么走.
     */
    public static final int SANTNAV_GO_HOME = 7001;
    /**
     * Reached by twelve phrases that combine 到, 去 or 回 with 公司, with or without a leading 导航 or 我要
     * or a trailing 怎么走.
     */
    public static final int SANTNAV_GO_TO_FIRM = 7002;
    public static final int SANTNAV_X_TO_Y = 7003;
    public static final int OPEN_SANTNAV_ACTIVITY = 7005;
    public static final int CHOOSE_ROUTE_TIME_SHORT = 7006;
    public static final int CHOOSE_ROUTE_PATH_SHORT = 7007;
    /**
     * 不走高速 maps here.
     */
    public static final int CHOOSE_ROUTE_NO_SPEECH = 7008;
    public static final int START_NAVI = 7009;//开始导航
    public static final int EXIT_NAVI = 7010;//退出导航
    /**
     * Reached by 确认, 确定, 是 and 是的. 是 is put three times in all, and this is its last registration,
     * after COMMUNICATE_VOICE_ANSWER and COMMUNICATE_MESSAGE_PLAY. If keys compare by phrase, 是
     * yields 7011.
     */
    public static final int EXIT_NAVI_SURE = 7011;
    /**
     * 取消 and 不退出 map here, while a plain 退出 maps to EXIT_ACTIVITY.
     */
    public static final int EXIT_NAVI_CANCEL = 7012;
    //通话部分
    public static final int COMMUNICATE_SEND_MESSAGE =    10001;
    /**
     * Both 拨打电话 and 系统电话 map here.
     */
    public static final int COMMUNICATE_SYSTEM_CALL =     10002;
    /**
     * Both 语音聊天 and 免费电话 map here.
     */
    public static final int COMMUNICATE_VOICE_CALL =      10003;
    public static final int COMMUNICATE_VOICE_ANSWER =    10004;
    /**
     * 否 is registered first for this code and then for COMMUNICATE_MESSAGE_NOT_PLAY, and
     * phrase-based equality would let the latter replace it. 拒绝接听 and 不接听 keep this code either
     * way.
     */
    public static final int COMMUNICATE_VOICE_REJECT =    10005;
    public static final int COMMUNICATE_MESSAGE_PLAY =    10006;
    public static final int COMMUNICATE_MESSAGE_NOT_PLAY = 10007;
    public static final int COMMUNICATE_INFO_SEND_MESSAGE = 10008;
    /**
     * Keyed by 发消息说, which is distinct from 发个消息 and 我要发消息; those two open the message list
     * screen.
     */
    public static final int CHAT_SEND_MESSAGE = 10009;
    // 音乐播放
    public static final int IFLYEDK_MUSIC = 8201;
    //活动退出
    public static final int EXIT_ACTIVITY = 9101;
    //打开音乐搜索但无参数
    public static final int OPEN_MUSIC_SEARCH_NOT_PARAM_ACTIVITY = 8019;

    static {
        // Thirteen puts in this block use the placeholder key, and this is the first. If OrderBean
        // compares by its phrase, they collapse into one entry whose value ends as IFLYTED_MAP,
        // the last one put. If it keeps Object identity, thirteen separate entries remain, and get
        // with a newly built OrderBean finds none of them.
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.SEARCH_VIEW);
        // 模糊查找
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.BLURRED_SEARCH_KEYS);
        //播放模式部分
        orders.put(new OrderBean("随机播放"), IflytekOrder.PLAY_MODE_RANDOM);
        orders.put(new OrderBean("单曲循环"), IflytekOrder.PLAY_MODE_SINGLE);
        orders.put(new OrderBean("列表循环"), IflytekOrder.PLAY_MODE_LIST);

        //音乐查询相关
        //返回
        orders.put(new OrderBean("返回"), IflytekOrder.BACK_SEND);
        // 后退 maps to GO_BACK_SEND, not to BACK_SEND as 返回 does.
        orders.put(new OrderBean("后退"), IflytekOrder.GO_BACK_SEND);
        orders.put(new OrderBean("前进"), IflytekOrder.GO_SEND);
        //下一页。上一页
        orders.put(new OrderBean("下一页"), IflytekOrder.NEXT_PAGE_SEND);
        orders.put(new OrderBean("上一页"), IflytekOrder.PAST_PAGE_SEND);
        //下一个 上一个
        orders.put(new OrderBean("下一个"), IflytekOrder.NEXT_SEND);
        orders.put(new OrderBean("上一个"), IflytekOrder.PAST_SEND);
        //为他人选歌
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.THE_ONE);
        //快进
        orders.put(new OrderBean("快退"), IflytekOrder.FAST_BACKWARD);
        orders.put(new OrderBean("快进"), IflytekOrder.FAST_FORWARD);
        //播放模式部分
        orders.put(new OrderBean("随机播放"), IflytekOrder.PLAY_MODE_RANDOM);
        // The three play-mode phrases repeat the earlier puts with identical codes, so the lookup
        // result is the same under either equality rule.
        orders.put(new OrderBean("单曲循环"), IflytekOrder.PLAY_MODE_SINGLE);
        orders.put(new OrderBean("列表循环"), IflytekOrder.PLAY_MODE_LIST);
        //电台
        orders.put(new OrderBean("开始推荐"), IflytekOrder.RADIO_START);
        orders.put(new OrderBean("开始搜索"), IflytekOrder.RADAR_START);
        orders.put(new OrderBean("重新推荐"), IflytekOrder.PLAYINGT_RADIO);
        orders.put(new OrderBean("重新搜索"), IflytekOrder.RADAR_START);
        orders.put(new OrderBean("删除"), IflytekOrder.DELETE_RADIO);
        orders.put(new OrderBean("静音"), IflytekOrder.QUIET);
        //音乐播放场景
        orders.put(new OrderBean("收藏"), IflytekOrder.MUSIC_COLLECT_SCENES);
        orders.put(new OrderBean("取消收藏"), IflytekOrder.MUSIC_NOT_COLLECY_SCENES);
        orders.put(new OrderBean("投放彩蛋"), IflytekOrder.MUSIC_PUT_IN_EGGS_SCENES);
        orders.put(new OrderBean("播放"), IflytekOrder.MUSIC_PLAYER_SCENES);
        orders.put(new OrderBean("暂停"), IflytekOrder.MUSIC_PAUSE_SCENES);
        // Each of 上一首, 上一首歌, 上一首歌曲 and 上一曲 maps to the previous-track scene, and the matching four
        // 下一 wordings map to the next-track scene.
        orders.put(new OrderBean("上一首"), IflytekOrder.MUSIC_LAST_SCENES);
        orders.put(new OrderBean("下一首"), IflytekOrder.MUSIC_NEXT_SCENES);
        orders.put(new OrderBean("上一首歌"), IflytekOrder.MUSIC_LAST_SCENES);
        orders.put(new OrderBean("下一首歌"), IflytekOrder.MUSIC_NEXT_SCENES);
        orders.put(new OrderBean("上一首歌曲"), IflytekOrder.MUSIC_LAST_SCENES);
        orders.put(new OrderBean("下一首歌曲"), IflytekOrder.MUSIC_NEXT_SCENES);
        orders.put(new OrderBean("上一曲"), IflytekOrder.MUSIC_LAST_SCENES);
        orders.put(new OrderBean("下一曲"), IflytekOrder.MUSIC_NEXT_SCENES);
        orders.put(new OrderBean("换一个"), IflytekOrder.MUISC_RADOM_SCENES);
        orders.put(new OrderBean("换一首"), IflytekOrder.MUISC_RADOM_SCENES);
        orders.put(new OrderBean("首页"), IflytekOrder.FITST_PAGE_SCENES);
        //通话部分
        orders.put(new OrderBean("发消息说"), IflytekOrder.CHAT_SEND_MESSAGE);
        orders.put(new OrderBean("拨打电话"), IflytekOrder.COMMUNICATE_SYSTEM_CALL);
        orders.put(new OrderBean("语音聊天"), IflytekOrder.COMMUNICATE_VOICE_CALL);
        orders.put(new OrderBean("系统电话"), IflytekOrder.COMMUNICATE_SYSTEM_CALL);
        orders.put(new OrderBean("免费电话"), IflytekOrder.COMMUNICATE_VOICE_CALL);
        orders.put(new OrderBean("是"), IflytekOrder.COMMUNICATE_VOICE_ANSWER);
        orders.put(new OrderBean("接听"), IflytekOrder.COMMUNICATE_VOICE_ANSWER);
        orders.put(new OrderBean("否"), IflytekOrder.COMMUNICATE_VOICE_REJECT);
        orders.put(new OrderBean("拒绝接听"), IflytekOrder.COMMUNICATE_VOICE_REJECT);
        orders.put(new OrderBean("不接听"), IflytekOrder.COMMUNICATE_VOICE_REJECT);
        // Same phrase as the answer command above; which code a lookup returns depends on
        // OrderBean equality and, if the keys are equal, on put order.
        orders.put(new OrderBean("是"), IflytekOrder.COMMUNICATE_MESSAGE_PLAY);
        orders.put(new OrderBean("否"), IflytekOrder.COMMUNICATE_MESSAGE_NOT_PLAY);
        orders.put(new OrderBean("发送消息"), IflytekOrder.COMMUNICATE_INFO_SEND_MESSAGE);
        //音乐播放
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.IFLYEDK_MUSIC);
        // 导航
        orders.put(new OrderBean("用时最短"), IflytekOrder.CHOOSE_ROUTE_TIME_SHORT);
        orders.put(new OrderBean("路程最短"), IflytekOrder.CHOOSE_ROUTE_PATH_SHORT);
        orders.put(new OrderBean("不走高速"), IflytekOrder.CHOOSE_ROUTE_NO_SPEECH);
        orders.put(new OrderBean("开始导航"), IflytekOrder.START_NAVI);
        // Four phrases, 停止, 取消, 退出 or 结束 followed by 导航, all map to ending navigation.
        orders.put(new OrderBean("停止导航"), IflytekOrder.EXIT_NAVI);
        orders.put(new OrderBean("取消导航"), IflytekOrder.EXIT_NAVI);
        orders.put(new OrderBean("退出导航"), IflytekOrder.EXIT_NAVI);
        orders.put(new OrderBean("结束导航"), IflytekOrder.EXIT_NAVI);
        orders.put(new OrderBean("确认"), IflytekOrder.EXIT_NAVI_SURE);
        orders.put(new OrderBean("确定"), IflytekOrder.EXIT_NAVI_SURE);
        orders.put(new OrderBean("是"), IflytekOrder.EXIT_NAVI_SURE);
        orders.put(new OrderBean("是的"), IflytekOrder.EXIT_NAVI_SURE);
        orders.put(new OrderBean("取消"), IflytekOrder.EXIT_NAVI_CANCEL);
        orders.put(new OrderBean("退出"), IflytekOrder.EXIT_ACTIVITY);
        orders.put(new OrderBean("不退出"), IflytekOrder.EXIT_NAVI_CANCEL);
        // 界面跳转
        orders.put(new OrderBean("首页"), IflytekOrder.OPEN_HOME_ACTIVITY);
        // Seven phrases open the home screen, counting the 首页 put just above.
        orders.put(new OrderBean("回到首页"), IflytekOrder.OPEN_HOME_ACTIVITY);
        orders.put(new OrderBean("回到主界面"), IflytekOrder.OPEN_HOME_ACTIVITY);
        orders.put(new OrderBean("返回首页"), IflytekOrder.OPEN_HOME_ACTIVITY);
        orders.put(new OrderBean("切到主界面"), IflytekOrder.OPEN_HOME_ACTIVITY);
        orders.put(new OrderBean("跳到主页"), IflytekOrder.OPEN_HOME_ACTIVITY);
        orders.put(new OrderBean("跳到主界面"), IflytekOrder.OPEN_HOME_ACTIVITY);

        orders.put(new OrderBean("发个消息"), IflytekOrder.OPEN_MESSAGE_LIST_ACTIVITY);
        orders.put(new OrderBean("我要发消息"), IflytekOrder.OPEN_MESSAGE_LIST_ACTIVITY);
        orders.put(new OrderBean("我要发条消息"), IflytekOrder.OPEN_MESSAGE_LIST_ACTIVITY);
        orders.put(new OrderBean("打开消息列表"), IflytekOrder.OPEN_MESSAGE_LIST_ACTIVITY);
        orders.put(new OrderBean("切到消息列表"), IflytekOrder.OPEN_MESSAGE_LIST_ACTIVITY);
        orders.put(new OrderBean("跳到消息列表"), IflytekOrder.OPEN_MESSAGE_LIST_ACTIVITY);
        orders.put(new OrderBean("发送消息"), IflytekOrder.OPEN_MESSAGE_LIST_ACTIVITY);

        orders.put(new OrderBean("打开通话记录"), IflytekOrder.OPEN_BEEN_CALL_LIST_ACTIVITY);
        orders.put(new OrderBean("跳到通话记录页面"), IflytekOrder.OPEN_BEEN_CALL_LIST_ACTIVITY);
        orders.put(new OrderBean("返回通话记录页面"), IflytekOrder.OPEN_BEEN_CALL_LIST_ACTIVITY);
        orders.put(new OrderBean("查看最近通话记录"), IflytekOrder.OPEN_BEEN_CALL_LIST_ACTIVITY);
        orders.put(new OrderBean("搜一下最近的通过话记录"), IflytekOrder.OPEN_BEEN_CALL_LIST_ACTIVITY);
        orders.put(new OrderBean("通话记录"), IflytekOrder.OPEN_BEEN_CALL_LIST_ACTIVITY);

        orders.put(new OrderBean("我要打电话"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("我想打电话"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("打开通讯录页面"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("打开手机通讯录"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("看一看通讯录"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("看看手机通讯录"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("打电话"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("打电话页面"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("打电话界面"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("通讯录"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("手机通讯录"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);
        orders.put(new OrderBean("联系人"), IflytekOrder.OPEN_PHONE_BOOK_ACTIVITY);

        // Three phrases open the friends screen. The brand is spelled with a trailing X in one and
        // without it in the other two, so each spelling needs its own key.
        orders.put(new OrderBean("看下eCar通讯录"), IflytekOrder.OPEN_JALLATEC_FRIENDS_ACTIVITY);
        orders.put(new OrderBean("打开eCarX通讯录"), IflytekOrder.OPEN_JALLATEC_FRIENDS_ACTIVITY);
        orders.put(new OrderBean("eCar通讯录"), IflytekOrder.OPEN_JALLATEC_FRIENDS_ACTIVITY);

        orders.put(new OrderBean("拨号键盘页面"), IflytekOrder.OPEN_DIAL_KEY_ACTIVITY);
        orders.put(new OrderBean("打开拨号键盘页"), IflytekOrder.OPEN_DIAL_KEY_ACTIVITY);
        orders.put(new OrderBean("切到拨号键盘"), IflytekOrder.OPEN_DIAL_KEY_ACTIVITY);

        orders.put(new OrderBean("智能电台"), IflytekOrder.OPEN_MUSIC_RADIO_ACTIVITY);
        orders.put(new OrderBean("我想听智能电台"), IflytekOrder.OPEN_MUSIC_RADIO_ACTIVITY);
        orders.put(new OrderBean("我要听歌"), IflytekOrder.OPEN_MUSIC_RADIO_ACTIVITY);
        orders.put(new OrderBean("我要听歌曲"), IflytekOrder.OPEN_MUSIC_RADIO_ACTIVITY);
        orders.put(new OrderBean("打开智能电台"), IflytekOrder.OPEN_MUSIC_RADIO_ACTIVITY);
        orders.put(new OrderBean("跳到电台页"), IflytekOrder.OPEN_MUSIC_RADIO_ACTIVITY);
        orders.put(new OrderBean("听歌"), IflytekOrder.OPEN_MUSIC_RADIO_ACTIVITY);
        orders.put(new OrderBean("听一听歌"), IflytekOrder.OPEN_MUSIC_RADIO_ACTIVITY);
        orders.put(new OrderBean("听听歌"), IflytekOrder.OPEN_MUSIC_RADIO_ACTIVITY);

        orders.put(new OrderBean("跳到音乐雷达界面"), IflytekOrder.OPEN_MUSIC_RADAR_ACTIVITY);
        orders.put(new OrderBean("查找附近的歌"), IflytekOrder.OPEN_MUSIC_RADAR_ACTIVITY);
        // Repeats the earlier put of this phrase with the same code, as the repeated 听收藏的歌 and
        // 打开收藏的歌单 lines below do, so none of these repeats changes a lookup.
        orders.put(new OrderBean("跳到音乐雷达界面"), IflytekOrder.OPEN_MUSIC_RADAR_ACTIVITY);
        orders.put(new OrderBean("返回附近的歌曲"), IflytekOrder.OPEN_MUSIC_RADAR_ACTIVITY);
        orders.put(new OrderBean("切到附近的歌曲界面"), IflytekOrder.OPEN_MUSIC_RADAR_ACTIVITY);
        orders.put(new OrderBean("搜索附近的歌曲页面"), IflytekOrder.OPEN_MUSIC_RADAR_ACTIVITY);

        orders.put(new OrderBean("听收藏的歌"), IflytekOrder.OPEN_MUSIC_COLLECT_ACTIVITY);
        orders.put(new OrderBean("打开收藏的歌单"), IflytekOrder.OPEN_MUSIC_COLLECT_ACTIVITY);
        orders.put(new OrderBean("打开收藏的歌单"), IflytekOrder.OPEN_MUSIC_COLLECT_ACTIVITY);
        orders.put(new OrderBean("跳转到收藏的歌单页面"), IflytekOrder.OPEN_MUSIC_COLLECT_ACTIVITY);
        orders.put(new OrderBean("听收藏的歌"), IflytekOrder.OPEN_MUSIC_COLLECT_ACTIVITY);
        orders.put(new OrderBean("听收藏的歌曲"), IflytekOrder.OPEN_MUSIC_COLLECT_ACTIVITY);
        orders.put(new OrderBean("听收藏的歌单"), IflytekOrder.OPEN_MUSIC_COLLECT_ACTIVITY);
        orders.put(new OrderBean("听收藏的歌"), IflytekOrder.OPEN_MUSIC_COLLECT_ACTIVITY);
        orders.put(new OrderBean("听一听收藏的歌单"), IflytekOrder.OPEN_MUSIC_COLLECT_ACTIVITY);

        orders.put(new OrderBean("打开音乐搜索界面"), IflytekOrder.OPEN_MUSIC_SEARCH_ACTIVITY);
        orders.put(new OrderBean("打开音乐搜索页面"), IflytekOrder.OPEN_MUSIC_SEARCH_ACTIVITY);
        orders.put(new OrderBean("跳转到音乐搜索界面"), IflytekOrder.OPEN_MUSIC_SEARCH_ACTIVITY);

        orders.put(new OrderBean("音乐播放界面"), IflytekOrder.OPEN_MUSIC_PLAY_ACTIVITY);//打开音乐播放器
        orders.put(new OrderBean("音乐播放器"), IflytekOrder.OPEN_MUSIC_PLAY_ACTIVITY);
        orders.put(new OrderBean("打开音乐播放器"), IflytekOrder.OPEN_MUSIC_PLAY_ACTIVITY);
        orders.put(new OrderBean("切换到音乐播放页面"), IflytekOrder.OPEN_MUSIC_PLAY_ACTIVITY);

        //音乐搜索
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.SEARCH_VIEW);

        //导航界面
        orders.put(new OrderBean("导航"), IflytekOrder.OPEN_SANTNAV_ACTIVITY);
        // Four phrases open the navigation screen, including a bare 导航 and 自动定位当前位置.
        orders.put(new OrderBean("打开导航界面"), IflytekOrder.OPEN_SANTNAV_ACTIVITY);
        orders.put(new OrderBean("跳到打开导航界面"), IflytekOrder.OPEN_SANTNAV_ACTIVITY);
        orders.put(new OrderBean("自动定位当前位置"), IflytekOrder.OPEN_SANTNAV_ACTIVITY);

        //音量控制
        orders.put(new OrderBean("声音太小了"), IflytekOrder.SOUND_ADD);
        // Four complaint or request wordings raise the volume, and the two that follow lower it.
        orders.put(new OrderBean("听不清"), IflytekOrder.SOUND_ADD);
        orders.put(new OrderBean("声音调大点"), IflytekOrder.SOUND_ADD);
        orders.put(new OrderBean("把音量调大"), IflytekOrder.SOUND_ADD);
        orders.put(new OrderBean("太吵了"), IflytekOrder.SOUND_REDUCE);
        orders.put(new OrderBean("声音太大了"), IflytekOrder.SOUND_REDUCE);
        orders.put(new OrderBean("静音"), IflytekOrder.QUIET);
        orders.put(new OrderBean("取消静音"), IflytekOrder.CANCEL_QUIET);
        orders.put(new OrderBean("静音取消"), IflytekOrder.CANCEL_QUIET);
        orders.put(new OrderBean("撤销静音"), IflytekOrder.CANCEL_QUIET);
        orders.put(new OrderBean("静音撤销"), IflytekOrder.CANCEL_QUIET);

        //模糊查找的搜索、播放、打电话、发消息
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.SEARCH_MUSIC_FROM_MEZZO);
        // More placeholder puts; the fuzzy search, play, call and message commands all share the
        // one placeholder key with the other fuzzy entries.
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.PLAY_MUSIC_FROM_MUSICNAME);
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.A_CALL_FROM_NUMBER);//给110打电话
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.A_INTEL_CALL);
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.SEND_MESSAGE_FROM_NUMBER);

        orders.put(new OrderBean("导航回家"), IflytekOrder.SANTNAV_GO_HOME);
        orders.put(new OrderBean("回家"), IflytekOrder.SANTNAV_GO_HOME);
        orders.put(new OrderBean("导航到家"), IflytekOrder.SANTNAV_GO_HOME);
        orders.put(new OrderBean("我要回家"), IflytekOrder.SANTNAV_GO_HOME);
        orders.put(new OrderBean("回家怎么走"), IflytekOrder.SANTNAV_GO_HOME);

        orders.put(new OrderBean("导航到公司"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("导航去公司"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("导航回公司"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("到公司"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("去公司"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("回公司"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("我要到公司"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("我要去公司"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("我要回公司"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("到公司怎么走"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("去公司怎么走"), IflytekOrder.SANTNAV_GO_TO_FIRM);
        orders.put(new OrderBean("回公司怎么走"), IflytekOrder.SANTNAV_GO_TO_FIRM);


        //下面是模糊查找
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.SANTNAV_X_TO_Y);//访问纪念馆怎么走
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.X_TO_Y);//从公司到纪念馆怎么走

        // Final placeholder put; if placeholder keys compare equal, this value replaces every
        // earlier one and leaves IFLYTED_MAP.
        orders.put(new OrderBean(IFLYTEK_STRING), IflytekOrder.IFLYTED_MAP);
    }
}
