package com.elvavo.channel.packet;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.management.ManagementError;
import com.elvavo.type.ElvavoError;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;

public class ElvavoPacketError extends XMPPError {
    
    private String source = "Connect";
    private ElvavoError error = ElvavoError.UNKNOWN;
    
    /**
     * Always of cancel type, with the description as text. The attached management error carries
     * the code and name, so the other constructor can recover the ElvavoError from a received
     * packet.
     */
    public ElvavoPacketError(ElvavoError error) {
        super(XMPPError.Type.CANCEL, null, error.getDescription(), null);
        this.error = error;
        
        ManagementError managementError = new ManagementError();
        managementError.setCode(error.code());
        managementError.setName(error.name());
        addExtension(managementError);
        
        source = "Connect";
    }
    
    /**
     * Sets source to "XMPP". Without a management-error extension the error stays UNKNOWN.
     */
    public ElvavoPacketError(XMPPError error) {
        super(error.getType(), error.getCondition(), error.getMessage(), error.getExtensions());
        
        this.source = "XMPP";
        
        ManagementError managementError = getManagementError();
        if (managementError != null) {
            // The code is resolved through ElvavoError.fromCode.
            this.error = ElvavoError.fromCode(managementError.getCode());
            ElvavoLog.debug("ElvavoManagementError: " + managementError.getName() + " - " + managementError.getCode());
        }
    }
    
    public int getCode() {
        ElvavoError error = getElvavoError();
        return error.code();
    }
    
    public ElvavoError getElvavoError() {
        return error;
    }

    /**
     * Prefers the ElvavoError description, and falls back to the superclass text only while the
     * error is UNKNOWN.
     */
    @Override
    public String getMessage() {
        ElvavoError error = getElvavoError();
        if (ElvavoError.UNKNOWN != error) {
            return error.getDescription();
        } else {
            return super.getMessage();
        }
    }

    public String getSource() {
        return source;
    }

    private ManagementError getManagementError() {
        PacketExtension errorExtension = getExtension("management-error", "jabber:iq:elvavo:management");
        if (errorExtension instanceof ManagementError) {
            return (ManagementError) errorExtension;
        }
        return null;
    }
}
