package com.m800.sdk.chat.impl;

/**
 * The message values a message update carries, each under its own name as the key of the update
 * bundle (see IM800ChatMessage.applyExtras).
 */
enum ChatMessageValue {
    Date,
    Status,
    SenderJID,
    RecipientJID,
    IsDisplayed,
    EphemeralTTL,
    MediaFileDuration,
    MediaFileLocalPath,
    MediaFileSize,
    MediaFileURL,
    MediaThumbnailPath,
    SMSCost,
    SMSCount,
    SMSSentCount,
    SMSErrorCode
}
