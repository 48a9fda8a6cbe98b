// Stand-in for the social sharing service's WeChat-friends platform name (not served from Maven
// Central).
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
