package com.elvavo.channel.packet;

import com.elvavo.connect.object.ElvavoDataObject;
import com.elvavo.type.ElvavoError;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Base IQ for the app's packets. It adds a per-IQ custom timeout, optional child element
 * attributes, and a packet error view that comes back as an ElvavoPacketError. Subclasses override
 * getChildElementXML and the recipient, namespace and child type hooks, all of which return null
 * here.
 */
public class ElvavoIQ extends IQ implements ElvavoDataObject {

    /**
     * Stays -1 until setCustomTimeout is called.
     */
    private long mCustomTimeout = -1L;
    /**
     * Null unless set; ManagementRequestIQ writes these as attributes of its child element.
     */
    private Map<String, String> childElementAttributes;

    protected ElvavoIQ() {

    }

    /**
     * Copies the id, addressing, type and error from iq, but not its child XML or its extensions.
     */
    public ElvavoIQ(IQ iq) {
        setPacketID(iq.getPacketID());
        setTo(iq.getTo());
        setFrom(iq.getFrom());
        setType(iq.getType());
        setError(iq.getError());
    }

    /**
     * No addressing is set here. The error holds the given ElvavoError, so getPacketError returns
     * it without wrapping.
     */
    public static ElvavoIQ newIQError(ElvavoError error) {
        ElvavoIQ iq = new ElvavoIQ();
        iq.setType(IQ.Type.ERROR);
        iq.setError(new ElvavoPacketError(error));
        return iq;
    }

    @Override
    public String getChildElementXML() {
        return null;
    }

    protected String getDefaultRecipient() {
        return null;
    }

    protected String getChildNameSpace() {
        return null;
    }

    protected String getChildType() {
        return null;
    }

    /**
     * An existing ElvavoPacketError is returned as is, so its ElvavoError is kept; any other error
     * is wrapped.
     */
    @Override
    public ElvavoPacketError getPacketError() {
        XMPPError error = getError();
        if (error == null) {
            return null;
        } else if (error instanceof ElvavoPacketError) {
            return (ElvavoPacketError) error;
        }
        return new ElvavoPacketError(error);
    }

    public ElvavoPacketType getPacketType() {
        return ElvavoPacketType.fromType(getType());
    }

    public void setCustomTimeout(long customTimeout) {
        mCustomTimeout = customTimeout;
    }

    public long getCustomTimeout() {
        return mCustomTimeout;
    }

    public Map<String, String> getChildElementAttributes() {
        return childElementAttributes;
    }

    public void setChildElementAttributes(Map<String, String> childElementAttributes) {
        this.childElementAttributes = childElementAttributes;
    }

}
