/*
 * Accepts a phone number only if it is exactly 11 ASCII digits, after StringUtil.isEmpty has
 * rejected null, blank, "null" and "Null".
 */
package cn.com.jallatec.xiaoka.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机校验器
 */
public class PhoneValidator {

    public static boolean isValidPhone(String phone) {

        if (StringUtil.isEmpty(phone)) {
            return false;
        }

        // No spaces, plus sign or dashes are allowed, so a 12-digit string or one containing a
        // space fails.
        String pattern = "^[0-9]{11}$";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(phone);
        return matcher.matches();
    }

}
