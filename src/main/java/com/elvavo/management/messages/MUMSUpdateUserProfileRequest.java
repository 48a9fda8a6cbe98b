/*
 * Message carrying a collection of MUMSAttribute entries together with the base request fields.
 * Jackson tags it by the name on the class.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSAttribute;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * Stores the user's own profile attributes.
 */
@JsonTypeName("UpdateUserProfileRequest")
public class MUMSUpdateUserProfileRequest extends MUMSRequest {

    /**
     * Stored as the reference passed in, and null is not rejected. The signup request's
     * userProfile uses the same attribute type.
     */
    private Collection<MUMSAttribute> userProfile;

    public Collection<MUMSAttribute> getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(Collection<MUMSAttribute> userProfile) {
        this.userProfile = userProfile;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("userProfile", userProfile)
                .toString();
    }
}
