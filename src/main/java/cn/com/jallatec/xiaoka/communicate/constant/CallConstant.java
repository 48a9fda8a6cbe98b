/*
 * String keys and short code values for voice-call signalling: the keys name call fields such as
 * the dialer's jid, phone number and caller display name, and the digit strings mark a call's
 * status and the operation requested.
 */
package cn.com.jallatec.xiaoka.communicate.constant;

public class CallConstant {

    //发起/终止通话标志
    public static final String VOIC = "voic";
    //拨打音频通话的jid
    public static final String VOIC_JID = "voicJid";
    //发起者的电话编号
    public static final String DIALING_PHONE_NUM = "dialingphoneNum";
    //来电显示名称
    public static final String NAME = "name";
    //来电显示Jid
    public static final String JID = "jid";

    //对方正在通话标志
    public static final String DIALING = "dialing";
    public static final String ONLY = "only";

    public static final String CALL_CONFIG = "call_config";
    public static final String CALL_ID = "callID";
    //电话状态
    public static final String CALL_STATUS_CALLING = "0";
    public static final String CALL_STATUS_RINGING = "1";
    public static final String CALL_STATUS_STOP_DEFAULT = "2";

    //命令选择
    public static final String CALL_OPT_ANSWER = "0";
    public static final String CALL_OPT_STOP = "1";

}
