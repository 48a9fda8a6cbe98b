package cn.com.jallatec.xiaoka.constant;

public enum AudioType {
    MUISC,//音乐
    HIT_EGG,//撞到砸蛋
    BROADCAST,
    MASK_BROADCAST, //蒙层通知
    CHAT_AUDIO,
    NAVIGATION, //导航
    AICHAT_AUDIO, //AI通话
}
