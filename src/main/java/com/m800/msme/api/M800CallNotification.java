/*
 * Recognises call push notifications from Bundle contents and builds an IntentFilter for their
 * broadcasts. A private enum pairs each notification kind with a short type string and a longer
 * alias. The static helpers read the kind from the Bundle and match it against those two strings.
 */
package com.m800.msme.api;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

public class M800CallNotification {
    private enum ElvavoPushNotificationType {
        IncomingCall("c.m.n.i.c", "com.elvavo.notification.incoming.call"),
        IncomingCallSocial("c.m.n.i.s.c", "com.elvavo.notification.incoming.social.call"),
        MissedCall("c.m.n.m.c", "com.elvavo.notification.missed.call"),
        MisssedCallSocial("c.m.n.m.s.c", "com.elvavo.notification.missed.social.call");

        private String type = null;
        private String alias = null;

        private ElvavoPushNotificationType(String type, String alias) {
            this.type = type;
            this.alias = alias;
        }

        public String getName() {
            return type;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * Prefixes the alias with the app package name and a dot, so package p gives p, a dot,
         * then the alias; a null context returns the bare alias.
         */
        public String getBroadCastAction(Context context) {
            return context != null ? context.getPackageName() + "." + alias : alias;
        }

        /**
         * Matches either string exactly; a null name gives false, because equals on a non-null
         * string rejects null.
         */
        public boolean equalsByName(String otherName) {
            return getName().equals(otherName) || getAlias().equals(otherName);
        }

        public boolean startByName(String otherName) {
            return otherName != null &&
                (otherName.startsWith(getName()) || otherName.startsWith(getAlias()));
        }
    }

    public static IntentFilter createIntentFilter(Context context) {
        IntentFilter intentFilter = new IntentFilter();

        // Only the incoming and missed kinds are registered; the social kinds get no action in
        // this filter.
        intentFilter.addAction(ElvavoPushNotificationType.IncomingCall.getBroadCastAction(context));
        intentFilter.addAction(ElvavoPushNotificationType.MissedCall.getBroadCastAction(context));

        return intentFilter;
    }

    public static boolean isIncomingCall(Bundle bundle) {
        boolean isIncomingCall = false;

        if (bundle != null) {
            String callType = getCallType(bundle);

            if (callType != null) {
                // Only the plain incoming kind counts, so a social incoming type returns false.
                isIncomingCall = ElvavoPushNotificationType.IncomingCall.equalsByName(callType);
            }
        }

        return isIncomingCall;
    }

    public static boolean isMissedCall(Bundle bundle) {
        boolean isMissedCall = false;

        if (bundle != null) {
            String callType = getCallType(bundle);

            if (callType != null) {
                isMissedCall = ElvavoPushNotificationType.MissedCall.equalsByName(callType);
            }
        }

        return isMissedCall;
    }

    /**
     * Reads key t first, falls back to key type, and returns null when neither is present.
     */
    public static String getCallType(Bundle bundle) { return bundle == null ? null : bundle.getString("t", bundle.getString("type", null));}
}
