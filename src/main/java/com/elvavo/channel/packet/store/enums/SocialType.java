package com.elvavo.channel.packet.store.enums;

/**
 * The social network of a gift's sender or beneficiary; the names match the social
 * ElvavoChatType constants.
 */
public enum SocialType {
    FACEBOOK, WEIBO, TWITTER, LINKEDIN, GOOGLE, FOURSQUARE
}
