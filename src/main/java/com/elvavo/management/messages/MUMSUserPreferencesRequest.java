/*
 * Message carrying a collection of MUMSPreferenceAttribute entries along with the base request
 * fields. Its JSON "@type" is the name on the class.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * Sets the user's client preferences on the server.
 */
@JsonTypeName("UserPreferencesRequest")
public class MUMSUserPreferencesRequest extends MUMSRequest {

    /**
     * Stored by reference with no check; an empty collection and null are both accepted and
     * serialize as [] and null.
     */
    private Collection<MUMSPreferenceAttribute> attributes;

    public Collection<MUMSPreferenceAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<MUMSPreferenceAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("attributes", attributes)
                .toString();
    }
}
