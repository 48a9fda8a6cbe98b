package cn.com.jallatec.xiaoka.constant;

public enum CallState {
    TO_CALL,//去电
    RINGING,//来电响铃
    CALLING,//通话中
    NOT_CALL,//未通话
}
