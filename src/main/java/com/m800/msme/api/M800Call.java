/*
 * Common call contract covering identity, direction, type, state, parties and timestamps, plus
 * accept, hang up, hold and listener registration. Two of its enums map to and from numeric codes.
 */
package com.m800.msme.api;

import java.util.Date;

public interface M800Call {
    public enum M800CallType {
        Onnet (0),
        Offnet (1);

        private int code;

        M800CallType(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        /**
         * Maps 0 to Onnet and 1 to Offnet; any other code, such as 2, yields null, so a caller
         * that uses the result must check it first.
         */
        public static M800CallType fromCode(int code) {
            if (code == 0) return Onnet;
            if (code == 1) return Offnet;

            return null;
        }
    }

    public enum M800CallDirection {
        Incoming (0),
        Outgoing (1);

        private int code;

        M800CallDirection(int code) {
                this.code = code;
                }

        public int code() {
            return code;
        }

        /**
         * Same scheme: 0 is Incoming, 1 is Outgoing, and anything else returns null.
         */
        public static M800CallDirection fromCode(int code) {
            if (code == 0) return Incoming;
            if (code == 1) return Outgoing;

            return null;
        }
    }

    /**
     * Unlike the two enums above, this one carries no numeric codes.
     */
    public enum M800CallState {
        Idle,
        Outgoing,
        Incoming,
        Answering,
        Talking,
        LocalHeld,
        RemoteHeld,
        Terminated,
        Reconnecting,
    }

    String getCallId();

    M800CallDirection getDirection();

    M800CallType getType();

    M800CallState getState();

    String getCallee();

    String getCaller();

    String getDisplayName();

    Date getStartTime();

    Date getConnectedTime();

    Date getEndTime();

    /**
     * Returns an int, while the listener's duration update passes a long.
     */
    int getDuration();

    void accept();

    void hangUp();

    void addListener(CallListener listener);

    void removeListener(CallListener listener);

    void setHeld(boolean held);
}
