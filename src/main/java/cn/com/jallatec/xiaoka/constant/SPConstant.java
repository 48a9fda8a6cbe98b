/*
 * Names the stored settings files and the keys read and written inside them: first launch,
 * settings toggles, car and city choices, searches, call periods and login data. Values are plain
 * strings, so two constants with the same text address the same entry; SEARCH_ACTIVITY_MODE,
 * KEY_CONTACTS_ACTIVITY, KEY_MESSAGE_ACTIVITY and SEARCH_ACTIVITY_MODE_KEYWORD equal
 * ActivityCache's values.
 */
package cn.com.jallatec.xiaoka.constant;

public class SPConstant {
    
    /** 是否第一次启动app */
    public final static String SP_KEY_FIRST_INSTALL = "first_install";

    /**非wifi下播放确认*/
    public final static String SP_KEY_PLAYING_CONFIRM_NOT_WIFI = "playing_confirm_not_wifi";

    /**
     * Its value carries the m800 prefix, as the values of SP_CONFIG, SP_WORLD and SP_CHWORLD do.
     */
    public static final String SP_MYCHECK = "m800_mycheck";
    
    /**
     * FILE_NAME_IM, FILE_NAME_MY_INFO and the other FILE_NAME_ constants are file names, not keys
     * inside a file.
     */
    public final static String FILE_NAME_IM = "im_info";
    
    public final static String FILE_NAME_MY_INFO = "my_info";

    /** ecarx文件 */
    public final static String FILE_NAME_JALLATEC="jallatec_config";
    
    /**
     * The stored texts of these four keys do not repeat the constant names, so search stored data
     * by the value, e.g. "caroneid" for KEY_EID.
     */
    public final static String KEY_EID="caroneid";

    public final static String KEY_WID="cartowid";

    public final static String KEY_NID="citynid";

    public final static String KEY_PID="citypid";

    /**多展示余车可以选择字段**/
    public final static String KEY_CAR_POSITION = "qiche";

    /**选择车龄缓存字段**/
    public final static String KEY_TRIM = "cartrim";

    /**
     * These lowercase values differ only in case from ServerConstant's request keys CARMODEL and
     * CITY; string comparison is case-sensitive, so they are distinct keys.
     */
    public final static String KEY_CARMODEL = "carmodel";

    public final static String KEY_CITY = "city";

    public final static String KEY_PROVINCE = "province";

    public final static String SP_NAME = "name";

    /** 设置文件 */
    public final static String FILE_NAME_SET_CONFIG="set_config";

    /**新消息*/
    public final static String KEY_NEW_MESSAGE = "new_message";
    
    /**新好友*/
    public final static String KEY_NEW_FRIEND = "new_friend";
    
    /**语音唤醒 */
    public final static String KEY_SPEAK_WAKE_UP = "speak_wake_up";

    /**语音读新消息 */
    public final static String KEY_SPEAK_NEW_MESSAGE = "speak_new_message";

    /**保持屏幕常亮 */
    public final static String KEY_SCREEN_ALWAYS_ON = "screen_always_on";

    /**声音提示（来消息）*/
    public final static String KEY_SOUND_NEW_MESSAGE = "sound_new_message";

    /**声音提示（来电话）*/
    public final static String KEY_SOUND_CALL_IN = "sound_call_in";

    /**振动提示（来消息）*/
    public final static String KEY_VIBRATION_NEW_MESSAGE = "vibration_new_message";

    /**振动提示（来电话）*/
    public final static String KEY_VIBRATION_CALL_IN = "vibration_call_in";

    /**搜索联系人缓存字段**/
    public final static String KEY_RECOMMEND_FRIEND = "recommend_friend";

    /**地图搜索联系人的地点**/
    public final static String KEY_LOCATION_SEARCH = "location_search";

    /**多媒电话搜索，按条搜索**/
    public final static String KEY_PHONE_SEARCH = "phone_search";

    /**radar搜索，按条搜索**/
    public final static String KEY_RADAR_SEARCH = "radar_search";
    
    /**语言设置**/
    public final static String SP_CONFIG = "m800_language";
    
    
    /**记录用户点击文件后的预览选项**/
    public final static String KEY_SHOW_PREVIEW="show_preview";

    /** 模糊搜索activity缓存模式 */
    public final static String SEARCH_ACTIVITY_MODE = "SEARCH_ACTIVITY";
    /** 联系人列表页缓存模式 */
    public final static String KEY_CONTACTS_ACTIVITY = "CONTACTS_ACTIVITY";
    /** 聊天列表activity缓存模式 */
    public final static String KEY_MESSAGE_ACTIVITY = "MESSAGE_ACTIVITY";

    /** 模糊搜索关键字缓存模式 */
    public final static String SEARCH_ACTIVITY_MODE_KEYWORD = "SEARCH_ACTIVITY_KEYWORD";

    /** 联系人列表缓存 */
    public final static String CONTACTS="constenct";
    
    /** 更新缓存 */
    public final static String KEY_="";

    public final static String SP_MONTH = "choosemonth";

    /**补贴缓存**/
    public final static String KEY_HIT_EGG = "hit_egg";

    /**打电话补贴享有时间段**/
    public final static String KEY_NET_CALL = "net_call";
    /**
     * A separate entry from KEY_NET_CALL, though both sit under the same call-period comment.
     */
    public final static String KEY_NORMAL_CALL = "normal_call";

    /**点击免费的缓存，用于控制整个app免费状态**/
    public final static String KEY_HIT_RED_PACKET = "hit_red_packet";

    /**账户缓存**/
    public final static String SP_WORLD = "m800_login";
    /**修改密码缓存**/
    public final static String SP_CHWORLD = "m800_changpwd";
    public final static String SP_CALLCODE = "callcode";

    /**快速播放的本地图片地址**/
    public final static String KEY_FAST_BLURE_IMG_FILE_PATH = "fb_img_file_path";

    /**
     * Stored under the bare text "voice", which any other constant must not reuse or it would
     * share this entry.
     */
    public final static String KEY_SPEAK_VOICE = "voice";

}
