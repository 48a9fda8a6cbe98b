/*
 * Turns a call end code string into a Chinese message for display. A blank code yields an empty
 * string, and an unlisted code yields null, so callers can tell no code from an unknown one; for
 * example "486" gives the busy-line text.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import cn.com.jallatec.xiaoka.util.StringUtil;

/**
 * 通话错误码
 */
public class M800CallError {
    /**
     * A string switch compares with equals, so "0486" and " 486" fall through to the default and
     * yield null.
     */
    public static String CallError(String CodeNum) {
        String reason = "";
        if (StringUtil.isBlank(CodeNum)) {
            return reason;
        }
        switch (CodeNum) {
            case "0":
                reason = "通话结束";
                break;
            case "403":
                reason = "您的账户有误";
                break;
            case "481":
                reason = "网络连接不良,电话无法接通,请检查您的网络连接之后再试";
                break;
            case "404":
                reason = "您输入的号码不正确,请再试一次";
                break;
            case "486":
                reason = "用户占线请稍候再拨";
                break;
            case "503":
                reason = "电话暂时无法接通，请稍后再试";
                break;
            case "603":
                reason = "对不起,对方正忙";
                break;
            case "405":
                reason = "出了点小问题，请稍后再试";
                break;
            case "408":
                reason = "对不起，您呼叫的号码暂时无人接听";
                break;
            case "20023":
                reason = "网络故障，已终止通话";
                break;
            case "402":
                reason = "您的话费余额不足";
                break;
            case "501":
                reason = "对方已关闭推送";
                break;
            case "505":
                reason = "最新的版本已经推出，您现有的版本已不再支持，请立即更新";
                break;
            case "410":
                reason = "对方应用已卸载";
                break;
            default:
                reason = null;
                break;
        }

        return reason;
    }


}
