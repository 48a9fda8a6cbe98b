/*
 * Describes one identity a user signs up with: the identifier, a string naming its type, whether
 * it is the primary one, its country code and attributes attached to it.
 */
package com.elvavo.management.messages.v2;

import com.elvavo.management.messages.dto.MUMSAttribute;
import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * One identity (such as a phone number) in a V2 sign-up.
 */
public class MUMSUserIdentity {

    private String identifier;
    /**
     * Free text rather than an enum, so any type name is accepted unchanged.
     */
    private String identifierType;
    /**
     * Defaults to false; nothing here makes sure that exactly one identity of a sign-up is
     * primary.
     */
    private boolean primary;
    /**
     * Stored as given; nothing here checks its format.
     */
    private String countryCode;
    /**
     * Name and value pairs for this identity alone; the setter keeps the caller's collection,
     * which may be null.
     */
    private Collection<MUMSAttribute> profileAttributes;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifierType() {
        return identifierType;
    }

    public void setIdentifierType(String identifierType) {
        this.identifierType = identifierType;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Collection<MUMSAttribute> getProfileAttributes() {
        return profileAttributes;
    }

    public void setProfileAttributes(Collection<MUMSAttribute> profileAttributes) {
        this.profileAttributes = profileAttributes;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("identifier", identifier)
                .add("identifierType", identifierType)
                .add("primary", primary)
                .add("countryCode", countryCode)
                .add("profileAttributes", profileAttributes)
                .toString();
    }
}
