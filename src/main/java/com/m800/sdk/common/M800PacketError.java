package com.m800.sdk.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Two groups of codes: SDK errors use multiples of 10 and have no condition, and XMPP errors use
 * codes ending in 5 and carry an XMPP error condition string.
 */
public enum M800PacketError {

    //region SDK errors
    /**
     * No error occurred.
     */
    NO_ERROR(0, "No Error"),
    /**
     * Unresolved error happened.
     */
    UNDEFINED(10, "Undefined"),
    /**
     * Invalid parameter, Check your input parameter.
     */
    INVALID_PARAMETER(20,"Invalid parameter"),
    /**
     * Network is not available.
     */
    NETWORK_NOT_AVAILABLE(30,"No network connection available"),
    /**
     * Invalid request.
     */
    INVALID_REQUEST(40, "The request is invalid"),
    /**
     * The operation timed out.
     */
    SDK_TIMEOUT(50, "SDK operation timeout"),
    /**
     * The user has not signed up.
     */
    UNAUTHORIZED_USER(60, "The user is not signed up"),
    /**
     * Not connect to Server.
     */
    NOT_CONNECTED_SERVER(70, "Server is disconnected."),
    /**
     * image file is so large.
     */
    IMAGE_FILE_TOO_LARGE(80, "image file too large"),
    /**
     * Upload file error.
     */
    FILE_UPLOAD_FAILURE(90, "upload failure"),
    //endregion

    //region XMPP errors
    BAD_REQUEST(5, "The request is not correct", "bad-request"),
    FORBIDDEN_REQUEST(15, "The request is forbidden", "forbidden"),
    INTERNAL_SERVER_ERROR(25, "Internal server error", "internal-server-error"),
    SUBSCRIPTION_REQUIRED(35, "Service is not subscribed", "subscription-required"),
    ITEM_NOT_FOUND(45, "Item not found", "item-not-found"),
    //endregion
    ;

    /**
     * Only the entries listed here can be returned by fromCondition.
     */
    private static final List<M800PacketError> errorsWithCondition;
    static {
        errorsWithCondition = new ArrayList<>();
        errorsWithCondition.add(BAD_REQUEST);
        errorsWithCondition.add(FORBIDDEN_REQUEST);
        errorsWithCondition.add(INTERNAL_SERVER_ERROR);
        errorsWithCondition.add(SUBSCRIPTION_REQUIRED);
        errorsWithCondition.add(ITEM_NOT_FOUND);
    }

    /**
     * This stays null for the SDK errors built with the two-argument constructor.
     */
    private String condition;
    private String description;
    private int code;

    M800PacketError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    M800PacketError(int code, String description, String condition) {
        this.code = code;
        this.description = description;
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public String getDescription() {
        return description;
    }

    public int code() {
        return code;
    }

    /**
     * Matching ignores case. Returns null, not UNDEFINED, for a null or empty condition or for a
     * condition that is not in errorsWithCondition.
     */
    public static M800PacketError fromCondition(String condition) {
        if (!TextUtils.isEmpty(condition)) {
            Iterator<M800PacketError> iterator = errorsWithCondition.iterator();
            while (iterator.hasNext()) {
                M800PacketError error = iterator.next();
                if (error.getCondition().equalsIgnoreCase(condition)) {
                    return error;
                }
            }
        }

        return null;
    }
}
