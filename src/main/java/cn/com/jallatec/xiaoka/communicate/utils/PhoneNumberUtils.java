/*
 * Pulls fixed-length digit runs out of address strings and builds +86 SIP addresses on the SDK
 * carrier's domain. Extractors return null for empty input or no match and treat a count of zero
 * or less as 11.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import cn.com.jallatec.xiaoka.util.StringUtil;

import com.m800.sdk.M800SDK;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberUtils {

    public static String extractNumberBeforeAt(String jid) {
        return extractNumberBeforeAt(jid, 11);
    }

    public static String extractNumberBeforeAt(String jid, int phoneDigits) {
        String phoneNumber = null;
        if (!StringUtil.isEmpty(jid)) {
            if (phoneDigits <= 0) {
                phoneDigits = 11;
            }

            // Finds the first run of exactly phoneDigits digits directly before '@': for
            // 8613800138000@host with 11 digits the match starts at the third character and yields
            // 13800138000.
            Pattern p = Pattern.compile("([0-9]{"+phoneDigits+"})@");
            Matcher m = p.matcher(jid.trim());
            if (m.find()) {
                phoneNumber = m.group(1);
            }
        }

        return phoneNumber;
    }

    public static String extractTrailingNumber(String jid) {
        return extractTrailingNumber(jid, 11);
    }

    public static String extractTrailingNumber(String jid, int phoneDigits) {
        String phoneNumber = null;
        if (!StringUtil.isEmpty(jid)) {
            if (phoneDigits <= 0) {
                phoneDigits = 11;
            }

            // Takes the last phoneDigits digits of the trimmed string.
            Pattern p = Pattern.compile("([0-9]{"+phoneDigits+"})$");
            Matcher m = p.matcher(jid.trim());
            if (m.find()) {
                phoneNumber = m.group(1);
            }
        }

        return phoneNumber;
    }

    public static String toSipAddress(String phoneNo) {
        return StringUtil.isEmpty(phoneNo) ? null : "+86" + phoneNo + "@" + M800SDK.getInstance().getCarrier();
    }

}
