/*
 * Joins the parts of an incoming SMS into one text and passes it to the call state monitor.
 */
package com.m800.phoneverification.impl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Hands the text of each received SMS to the call state monitor, which looks for the
 * verification code in it.
 */
public class M800SMSReceiver extends BroadcastReceiver {
    private final CallStateMonitor callStateMonitor;

    public M800SMSReceiver(CallStateMonitor callStateMonitor) {
        this.callStateMonitor = callStateMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Without extras or a monitor, the broadcast is dropped quietly.
        if (extras == null || callStateMonitor == null) {
            return;
        }
        // Each element of the "pdus" extra is the raw bytes of one part of the message.
        Object[] pdus = (Object[]) extras.get("pdus");
        if (pdus == null) {
            return;
        }
        // The "format" extra tells createFromPdu whether the PDUs are 3GPP or 3GPP2.
        String format = extras.getString("format");
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format);
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        // Called even when no part had a body, and then with an empty string.
        callStateMonitor.onSmsReceived(body.toString());
    }
}
