/*
 * SMS chat message built from a stored message. The constructor replaces the recipient jid with
 * the phone number taken from it, and fills cost, segment counts and error from the attached SMS
 * row when one exists. applyExtras updates common and SMS fields from a Bundle keyed by
 * ChatMessageValue names, applying each key independently. Numeric error codes are mapped to
 * SMSError by a linear search over its constants.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.m800.sdk.chat.IM800SMSChatMessage;
import com.elvavo.ElvavoLog;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBSmsMessage;

import java.util.Date;

class SmsChatMessage extends GroupChatRoomEntry implements IM800SMSChatMessage {
    private static final String TAG = SmsChatMessage.class.getSimpleName();

    private String phoneNumber;
    private double smsCost;
    private int smsCount;
    private int smsSentCount;
    private SMSError smsError;

    SmsChatMessage(DBChatMessage dbChatMessage) {
        super(dbChatMessage);

        // Remove JID from recipient
        String jid = getRecipientJid();
        if (jid != null) {
            // Keeps the text before the first @; for example "123@x" gives "123", and a jid
            // without @ is kept whole.
            String phoneNumber = jid.split("@")[0];
            setPhoneNumber(phoneNumber);
            // After construction the recipient jid is null and only the phone number remains.
            setRecipientJid(null);
        }

        DBSmsMessage dbSmsMessage = dbChatMessage.getSmsMessage();
        // Without an SMS row, cost and counts stay 0 and the error stays null.
        if (dbSmsMessage != null) {
            setSmsCost(dbSmsMessage.getSmsCost());
            setSmsCount(dbSmsMessage.getSmsCount());
            setSmsSentCount(dbSmsMessage.getSmsSuccessCount());
            setSmsError(toSmsError(dbSmsMessage.getSmsErrorCode()));
        }
    }

    void setSmsCost(double smsCost) {
        this.smsCost = smsCost;
    }

    void setSmsCount(int smsCount) {
        this.smsCount = smsCount;
    }

    void setSmsSentCount(int smsSentCount) {
        this.smsSentCount = smsSentCount;
    }

    void setSmsError(SMSError smsError) {
        this.smsError = smsError;
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void applyExtras(Bundle data) {
        for (String key : data.keySet()) {
            ChatMessageValue value;
            try {
                value = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            if (value != null) {
                try {
                    String stringValue = data.getString(key);
                    switch (value) {
                        case Date:
                            // Read as epoch milliseconds; a non-numeric value leaves the timestamp
                            // unchanged.
                            setTimestamp(new Date(Long.parseLong(stringValue)));
                            break;
                        case SenderJID:
                            setSenderJid(stringValue);
                            break;
                        case RecipientJID:
                            setRecipientJid(stringValue);
                            break;
                        case Status:
                            // The value must be a MessageStatus constant name, or the status is
                            // left unchanged.
                            setStatus(ChatHelper.toMessageStatus(IM800Message.MessageStatus.valueOf(stringValue)));
                            break;
                        case IsDisplayed:
                            // Only "1" sets displayed; anything else, including null, clears it.
                            setDisplayed(TextUtils.equals(stringValue, "1"));
                            break;
                        case SMSCost:
                            setSmsCost(Double.valueOf(stringValue));
                            break;
                        case SMSCount:
                            setSmsCount(Integer.valueOf(stringValue));
                            break;
                        case SMSSentCount:
                            setSmsSentCount(Integer.valueOf(stringValue));
                            break;
                        case SMSErrorCode:
                            // A code with no matching SMSError sets the error to null.
                            setSmsError(toSmsError(Integer.valueOf(stringValue)));
                            break;
                        default:
                            // default no process
                    }
                } catch (Exception exception) {
                    ElvavoLog.errorWithThrowable(TAG, "Failed to update data", exception);
                }
            }
        }
    }

    /**
     * Returns the first constant whose code equals errorCode, or null when none does.
     */
    private SMSError toSmsError(int errorCode) {
        SMSError result = null;

        for (SMSError error : SMSError.values()) {
            if (error.code == errorCode) {
                result = error;
                break;
            }
        }

        return result;
    }
}
