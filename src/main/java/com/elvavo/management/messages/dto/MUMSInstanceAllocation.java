/*
 * Describes one server endpoint allocated to a user: host, port, protocol, a type name and
 * free-form attributes. The nested Type enum names the kinds of server, and the Priority enum
 * names the values the priority attribute carries.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * A server the user is allocated to. The priority (MAIN or FALLBACK) travels as the attribute
 * "com.elvavo.resource.priority".
 */
public class MUMSInstanceAllocation {

    private String host;
    /**
     * Port is a string, so a caller needing a number must parse it and handle a malformed value.
     */
    private String port;
    private String protocol;
    /**
     * Stores a name string rather than the enum, so values outside Type survive; Type.valueOf on
     * such a value throws IllegalArgumentException.
     */
    private String type;
    private Collection<MUMSAttribute> attributes;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * The Type's name, as the server sends it.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Collection<MUMSAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<MUMSAttribute> attributes) {
        this.attributes = attributes;
    }

    public enum Type {
        IM, FS, SBC, SBC_PUSH;

        /**
         * Returns name(), so IM.getName() gives "IM", the form held in the type field.
         */
        public String getName() {
            return name();
        }
    }

    public enum Priority {
        MAIN, FALLBACK
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("host", host)
                .add("port", port)
                .add("protocol", protocol)
                .add("type", type)
                .add("attributes", attributes)
                .toString();
    }
}
