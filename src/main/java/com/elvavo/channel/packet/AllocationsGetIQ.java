package com.elvavo.channel.packet;

import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;

public class AllocationsGetIQ extends ElvavoIQ {

    private final AllocationsExtension allocations;

    /**
     * Sent as a result to mgmt.elvavo.com. With no JSON set, the body is a self-closed allocations
     * element.
     */
    public AllocationsGetIQ() {
        allocations = new AllocationsExtension();
        this.setTo("mgmt.elvavo.com");
        this.setType(IQ.Type.RESULT);
    }

    public void setAllocationsJson(final String allocationsJson) {
        allocations.setJson(allocationsJson);
    }

    /**
     * Null when no JSON is set or it cannot be parsed.
     */
    public Collection<MUMSInstanceAllocation> getAllocations() {
        return allocations.getAllocations2();
    }

    @Override
    public String getChildElementXML() {
        return allocations.buildXml();
    }
}
