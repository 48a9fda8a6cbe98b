package servers.verify;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Part of the phone verification service's stand-in (Verify): hands a code to the device as the
 * network would, as the SMS_RECEIVED broadcast with one 3GPP SMS-DELIVER PDU (UCS-2 text), which
 * the SDK's M800SMSReceiver reads. A run calls it when it wants the SMS to arrive.
 */
public final class Sms {

    private Sms() {
    }

    public static void deliver(Context context, String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(sender.length());
        pdu.write(0x81);
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        byte[] time = {0x62, 0x21, 0x71, 0, 0, 0, 0}; // 2026-12-17 00:00:00, swapped digits
        pdu.write(time, 0, time.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent);
    }
}
