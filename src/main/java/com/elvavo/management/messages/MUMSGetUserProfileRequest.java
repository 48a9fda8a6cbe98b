/*
 * Message carrying a collection of profile queries for the server to answer, plus the base request
 * fields. The JSON type name on the class lets a reader of the base type select it.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSProfileQuery;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * Asks for the profiles of the listed users.
 */
@JsonTypeName("GetUserProfileRequest")
public class MUMSGetUserProfileRequest extends MUMSRequest {

    /**
     * Stored by reference, so later changes to the caller's collection show through. Null and
     * empty both pass unchecked.
     */
    private Collection<MUMSProfileQuery> targetProfileQuery;

    public Collection<MUMSProfileQuery> getTargetProfileQuery() {
        return targetProfileQuery;
    }

    public void setTargetProfileQuery(Collection<MUMSProfileQuery> targetProfileQuery) {
        this.targetProfileQuery = targetProfileQuery;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("targetProfileQuery", targetProfileQuery)
                .toString();
    }
}
