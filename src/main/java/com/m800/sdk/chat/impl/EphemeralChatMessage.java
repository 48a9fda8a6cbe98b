/*
 * Chat message that carries an ephemeral time-to-live, read from the stored message at
 * construction and returned by getTimestamp. applyExtras updates fields in place from a Bundle
 * whose keys are ChatMessageValue constant names. Each key is handled on its own, so a bad value
 * is logged and the remaining keys are still applied.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.m800.sdk.chat.TimedChatMessage;
import com.elvavo.ElvavoLog;
import com.elvavo.database.DBChatMessage;

import java.util.Date;

class EphemeralChatMessage extends ChatMessageImpl implements TimedChatMessage {
    private static final String TAG = EphemeralChatMessage.class.getSimpleName();

    private long ephemeralTtl;

    EphemeralChatMessage(DBChatMessage dbMessage) {
        super(dbMessage);

        setEphemeralTtl(dbMessage.getMediaEphemeralTtl());
    }

    void setEphemeralTtl(long ephemeralTtl) {
        this.ephemeralTtl = ephemeralTtl;
    }

    @Override
    public long getTimestamp() {
        // Returns the stored TTL value, not the message date that setTimestamp changes.
        return ephemeralTtl;
    }

    @Override
    public void applyExtras(Bundle data) {
        // Keys that do not exactly match a ChatMessageValue name make valueOf throw, and those
        // keys are skipped.
        for (String key : data.keySet()) {
            ChatMessageValue value;
            try {
                value = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            if (value != null) {
                try {
                    // getString gives null for an absent or non-string value. Numeric parses then
                    // throw, the catch below logs the error, and the loop moves on to the next
                    // key.
                    String stringValue = data.getString(key);
                    switch (value) {
                        case Date:
                            // The string is read as milliseconds since the epoch; for example
                            // "abc" throws NumberFormatException and leaves the date unchanged.
                            setTimestamp(new Date(Long.parseLong(stringValue)));
                            break;
                        case SenderJID:
                            setSenderJid(stringValue);
                            break;
                        case RecipientJID:
                            setRecipientJid(stringValue);
                            break;
                        case Status:
                            // The value must equal an IM800Message.MessageStatus constant name, or
                            // valueOf throws and the status stays as it was.
                            setStatus(ChatHelper.toMessageStatus(IM800Message.MessageStatus.valueOf(stringValue)));
                            break;
                        case IsDisplayed:
                            // Only the exact string "1" marks the message displayed; any other
                            // value, including null, clears the flag.
                            setDisplayed(TextUtils.equals(stringValue, "1"));
                            break;
                        case EphemeralTTL:
                            setEphemeralTtl(Long.valueOf(stringValue));
                            break;
                        default:
                            // nothing to do
                    }
                } catch (Exception exception) {
                    ElvavoLog.errorWithThrowable(TAG, "Failed to update data", exception);
                }
            }
        }
    }
}
