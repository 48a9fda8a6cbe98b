/*
 * Reply message holding one UserDetails object next to the base requestId, tagged in JSON with the
 * name on the class.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.UserDetails;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * The user found, or null.
 */
@JsonTypeName("FindSingleUserResponse")
public class MUSSFindSingleUserResponse extends MUMSResponse {

    /**
     * Fixed version id for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private UserDetails result;

    public UserDetails getResult() {
        return result;
    }

    public void setResult(UserDetails result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // A missing result prints as result=null.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("result", result)
                .toString();
    }
}
