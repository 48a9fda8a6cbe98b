/*
 * Abstract base of the reply messages: one protected requestId that subclasses print directly, and
 * a Jackson type setting they inherit, so a reply read through this type becomes the subclass its
 * "@type" names.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * Base of every management reply. "@type" names the subtype, and requestId echoes the request's.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public abstract class MUMSResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not set here; it stays null until assigned.
     */
    protected String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .toString();
    }
}
