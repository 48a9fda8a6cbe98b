/*
 * Intent-extra key strings for user profile, contact request and jid data, plus one message code;
 * the fields are static but not final.
 */
package cn.com.jallatec.xiaoka.communicate.constant;

public class CommunicateConstant {


    public static String EXTRA_USER_PROFILE = "M800_user_profile";
    public static String EXTRA_ADD_CONTACT_REQUEST = "M800_add_contact_request";
    public static String EXTRA_UPDATE_USER_PROFILE = "update_user_profile";
    public static String EXTRA_USER_JID = "M800_user_jid";
    public static int MSG_REGISTER_CONTACT_LISTENER = 100;

}
