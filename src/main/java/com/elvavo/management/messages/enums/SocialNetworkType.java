package com.elvavo.management.messages.enums;

/**
 * Social networks a user or roster entry can come from; the names match the social ElvavoChatType constants.
 */
public enum SocialNetworkType {
    FACEBOOK, WEIBO, TWITTER, LINKEDIN, GOOGLE, FOURSQUARE
}
