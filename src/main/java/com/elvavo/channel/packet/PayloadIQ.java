/*
 * RESULT IQ that holds any object in memory and adds no child XML of its own.
 */
package com.elvavo.channel.packet;

import org.jivesoftware.smack.packet.IQ;

public class PayloadIQ<T> extends ElvavoIQ {

    private final T payload;

    public PayloadIQ(T payload) {
        this.setType(IQ.Type.RESULT);
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }

}
