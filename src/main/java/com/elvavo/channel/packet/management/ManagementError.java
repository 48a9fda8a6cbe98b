/*
 * Models an error extension in the management namespace that carries a numeric code and an
 * optional name. The setters fill the values, and toXML serialises them back as a single empty
 * element.
 */
package com.elvavo.channel.packet.management;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The management service's error detail inside an XMPP error:
 * &lt;management-error xmlns="jabber:iq:elvavo:management" code="…" name="…"/&gt;. The code is an
 * ElvavoError code.
 */
public class ManagementError implements PacketExtension {

    /**
     * Stays 0 until setCode runs.
     */
    private int code;
    private String name;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getElementName() {
        return "management-error";
    }

    @Override
    public String getNamespace() {
        return "jabber:iq:elvavo:management";
    }

    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"")
                .append(" code=\"").append(code).append("\"");
        // The name attribute appears only when a name was set, while the code attribute is always
        // written, even when it is 0.
        if (name != null) {
            sb.append(" name=\"").append(name).append("\"");
        }
        return sb.append("/>").toString();
    }
}
