/*
 * Static keys for the user profile, add-contact request, profile-update action and user JID, plus
 * a MAX_RESULTS limit of 100.
 */
package cn.com.jallatec.xiaoka.communicate.constant;

public class M800Keys {
    public static String USER_PROFILE_KEY = "M800_user_profile";
    public static String ADD_CONTACT_REQUEST_KEY = "M800_add_contact_request";
    public static String UPDATE_USER_PROFILE_ACTION = "update_user_profile";
    public static String USER_JID_KEY = "M800_user_jid";
    public static int MAX_RESULTS = 100;
}
