/*
 * Extends the text message for SMS and defines SMSError, whose public code field holds each
 * constant's number.
 */
package com.m800.sdk.chat;

public interface IM800SMSChatMessage extends ContentChatMessage {
    static enum SMSError {
        NoError(0),
        NotEnoughCredit(1),
        PartiallyFailed(3),
        NoResponse(-1),
        Unknown(-2);

        public final int code;
        SMSError(int _code) { code = _code; }
    }
}
