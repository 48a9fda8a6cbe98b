/*
 * Converts between IM JIDs and bare phone numbers using digit-run regexes and the SDK carrier
 * name. Extraction looks for a fixed-length run of digits (11 when the given length is not
 * positive), either just before '@' or at the end of the string. Building goes the other way,
 * adding +86 and '@carrier'. Blank input gives null in every method.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import cn.com.jallatec.xiaoka.util.StringUtil;

import com.m800.sdk.M800SDK;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * im号码工具类
 */
public class PhoneNumFormat {

    public static String jid2PhoneNum(String jid) {
        return jid2PhoneNum(jid, 11);
    }

    public static String jid2PhoneNum(String jid, int phoneNumLength) {
        String rtn = null;
        if (!StringUtil.isBlank(jid)) {
            // Because find() scans every start position, the digits that end right at '@' win.
            // "+8613800000000@x" yields "13800000000", and fewer than the required digits yields
            // null.
            String regex = "([0-9]{" + (phoneNumLength > 0 ? phoneNumLength : 11) + "})@";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(jid.trim());
            if (matcher.find()) {
                rtn = matcher.group(1);
            }
        }
        return rtn;
    }

    public static String phoneNumRemoveCountry(String phoneNum) {
        return phoneNumRemoveCountry(phoneNum, 11);
    }

    public static String phoneNumRemoveCountry(String phoneNum, int phoneNumLength) {
        String rtn = null;
        if (!StringUtil.isBlank(phoneNum)) {
            // Anchored at the end, so "+8613800000000" yields its last 11 digits, "13800000000";
            // trimming first keeps trailing spaces from blocking the match.
            String regex = "([0-9]{" + (phoneNumLength > 0 ? phoneNumLength : 11) + "})$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(phoneNum.trim());
            if (matcher.find()) {
                rtn = matcher.group(1);
            }
        }
        return rtn;
    }

    public static String phoneNumConvertJID(String phoneNum) {
        String JID;
        if (StringUtil.isBlank(phoneNum)) {
            JID = null;
        } else {
            // phoneNum is inserted as given, so an 11-digit number from phoneNumRemoveCountry
            // makes a JID that jid2PhoneNum maps back to the same number.
            JID = "+86" + phoneNum + "@" + M800SDK.getInstance().getCarrier();
        }
        return JID;
    }

}
