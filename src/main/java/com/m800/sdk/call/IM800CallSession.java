/*
 * Groups the enums that describe a call session: its lifecycle State, its CallType of Onnet or
 * Offnet, and its Direction. The interface itself declares no methods.
 */
package com.m800.sdk.call;

public interface IM800CallSession {

    static enum State {
        Created,
        Established,
        Talking,
        Reconnecting,
        Hold,
        ForceHold,
        RemoteHold,
        Terminated,
        Destroyed,
    }

    static enum CallType {
        Onnet(0),
        Offnet(1);

        /**
         * The code is stored apart from ordinal(), so reordering the constants does not change
         * what getCode() returns.
         */
        private final int code;

        private CallType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    static enum Direction {
        Incoming(0),
        Outgoing(1);

        private final int code;

        private Direction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

}
