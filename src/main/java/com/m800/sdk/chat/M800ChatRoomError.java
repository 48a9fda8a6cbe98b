/*
 * Lists chat room errors, each with a numeric code and a readable description. Some also carry an
 * XMPP error condition name and a Smack XMPPError.Type. The two-argument constructor leaves
 * condition and type null, and the four-argument one sets them. Codes group by area: general
 * errors below 2000, group chat from 2000, SMS at 3000 and forwarding from 4000.
 */
package com.m800.sdk.chat;

import org.jivesoftware.smack.packet.XMPPError;

public enum M800ChatRoomError {
    NO_ERROR(0,                                 "No Error"),
    UNDEFINED(10,                               "Error Undefined"),
    INVALID_PARAMETER(20,                       "Please check if the provided parameters is correct."),
    NETWORK_NOT_AVAILABLE(30,                   "Please check if the connection is stable."),
    INVALID_REQUEST(40,                         "The request is invalid"),
    SDK_TIMEOUT(50,                             "SDK Operation timeout"),
    UNAUTHORIZED_USER(60,                       "Please check if the user is already sign up."),
    /**
     * Five constants are built with a condition string: BAD_REQUEST, FORBIDDEN_REQUEST,
     * INTERNAL_SERVER_ERROR, ITEM_NOT_FOUND and MUC_INVALID_KICK_REQUEST.
     */
    BAD_REQUEST(70,                             "The request is not correct", "bad-request", null),
    FORBIDDEN_REQUEST(70,                       "The request is forbidden", "forbidden", null),
    INTERNAL_SERVER_ERROR(80,                   "Internal server error", "internal-server-error", null),
    NOT_CONNECTED_SERVER(90,                    "Server is disconnected."),
    ITEM_NOT_FOUND(100,                         "item not found", "item-not-found", null),
    IMAGE_FILE_TOO_LARGE(110,					"image file too large"),
    FILE_UPLOAD_FAILURE(120,					"upload failure"),

    MUC_INVALID_KICK_REQUEST(2000,              "The kicked users are not members.", "bad-request", XMPPError.Type.MODIFY),
    MUC_STATE_NOT_CURRENT(2010,                 "Group state not current"),
    MUC_NOT_PERMITTED_MODIFY_GROUP(2020,        "Not permitted to modify the group"),
    MUC_NOT_PERMITTED_CHANGE_ADMIN(2030,        "Not permitted to change member permissions"),
    MUC_SUBJECT_EMPTY(2040,                     "The group subject should not be empty"),
    MUC_SUBJECT_LONG(2050,                      "The subject is too long."),
    MUC_ITEM_NOT_FOUND(2060,                    "The group 'the-group' does not exist"),
    MUC_NO_MEMBER(2070,                         "No any members in chat room"),
    MUC_TOO_FEW_MEMBERS(2090,                   "Please invite more members to join this chat room."),
    MUC_THEME_EMPTY(2110,                       "The group theme should not be empty"),
    MUC_THEME_INVALID(2120,                     "Length of theme id should be between 1-100, only allow english charater, number and underscore."),

    SMS_NO_RATE(3000,                           "There is not SMS rate found in the rate table for the input number."),

    FORWARD_MESSAGE_NOT_FOUND(4000,             "Cannot find chat message with provided messageID"),
    FORWARD_CHAT_ROOM_NOT_FOUND(4001,           "Cannot find chat room with provided roomID"),
    FORWARD_INVALID_ROOM(4002,                  "Cannot forward the chat message to the chat room"),
    FORWARD_INVALID_MESSAGE(4003,               "Cannot forward the chat message");

    /**
     * These fields start as null and are assigned only in the constructors, so the getters return
     * null for anything a constant did not supply.
     */
    private String description = null;
    private String condition = null;
    private XMPPError.Type xmppErrorType = null;

    /**
     * code() returns this number rather than ordinal(), so adding constants leaves existing codes
     * unchanged. Values such as 2080 and 2100 are not used by any constant here.
     */
    private int code;

    M800ChatRoomError(int value, String stringValue) {
        this.code = value;
        this.description = stringValue;
    }

    M800ChatRoomError(int value, String stringValue, String condition, XMPPError.Type type) {
        this.code = value;
        this.description = stringValue;
        this.condition = condition;
        this.xmppErrorType = type;
    }

    /**
     * Null for every constant except MUC_INVALID_KICK_REQUEST, which returns MODIFY.
     */
    public XMPPError.Type getXmppErrorType() {
        return xmppErrorType;
    }


    /**
     * Null unless the constant was declared with a condition; for example, ITEM_NOT_FOUND gives
     * item-not-found.
     */
    public String getCondition() {
        return condition;
    }

    public String getDescription() {
        return description;
    }

    public int code() {
        return code;
    }
}
