/*
 * Converts error details from server responses and from numeric SDK error codes into
 * M800PacketError values and readable text. The response and packet overloads look the condition
 * up through M800PacketError.fromCondition, while fromErrorCode first resolves the int to an
 * ElvavoError and then maps it through a fixed switch.
 */
package com.m800.sdk.common;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.type.ElvavoError;

/**
 * Maps server error packets and ElvavoError codes onto M800PacketError.
 */
public class PacketErrorUtils {
    /**
     * UNDEFINED only for a null response or a response with no error. A condition fromCondition
     * does not list yields null.
     */
    public static M800PacketError toPacketError(ElvavoIQ response) {
        if (response != null && response.getError() != null) {
            return M800PacketError.fromCondition(response.getError().getCondition());
        }
        return M800PacketError.UNDEFINED;
    }

    /**
     * Returns the server's own error message when the response carries an error, otherwise the
     * description of UNDEFINED.
     */
    public static String getErrorDescription(ElvavoIQ response) {
        if (response != null && response.getError() != null) {
            return response.getError().getMessage();
        }
        return M800PacketError.UNDEFINED.getDescription();
    }

    /**
     * Does the same lookup as the response overload but on a bare error packet. A null packet
     * gives UNDEFINED, while a condition that fromCondition does not list gives null.
     */
    public static M800PacketError toPacketError(ElvavoPacketError xmppPacketError) {
        if (xmppPacketError != null) {
            return M800PacketError.fromCondition(xmppPacketError.getCondition());
        }
        return M800PacketError.UNDEFINED;
    }

    public static String getErrorDescription(ElvavoPacketError xmppPacketError) {
        if (xmppPacketError != null) {
            return xmppPacketError.getMessage();
        }
        return M800PacketError.UNDEFINED.getDescription();
    }

    /**
     * Get M800PacketError from a ElvavoError code.
     */
    public static M800PacketError fromErrorCode(int errorCode) {
        // The int goes through ElvavoError.fromCode first, and fromError does the mapping, turning
        // a null result into UNDEFINED.
        return fromError(ElvavoError.fromCode(errorCode));
    }

    /**
     * Get M800PacketError from a ElvavoError.
     */
    private static M800PacketError fromError (ElvavoError error) {
        M800PacketError packetError;

        if (error != null) {
            // Only these five values have a counterpart, and every other ElvavoError maps to
            // UNDEFINED.
            switch (error) {
                case NO_ERROR: {
                    packetError = M800PacketError.NO_ERROR;
                    break;
                }
                case NETWORK_NOT_AVAILABLE: {
                    packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
                    break;
                }
                case SDK_TIMEOUT: {
                    packetError = M800PacketError.SDK_TIMEOUT;
                    break;
                }
                case BAD_REQUEST: {
                    // The XMPP-range entry is chosen here, so the result's code() is 5 rather than
                    // a value from the SDK range.
                    packetError = M800PacketError.BAD_REQUEST;
                    break;
                }
                case NOT_CONNECTED_SERVER: {
                    packetError = M800PacketError.NOT_CONNECTED_SERVER;
                    break;
                }
                default: {
                    packetError = M800PacketError.UNDEFINED;
                    break;
                }
            }
        } else {
            packetError = M800PacketError.UNDEFINED;
        }

        return packetError;
    }
}
