/*
 * Reply message holding a collection of MUMSABEntity objects next to the base requestId, tagged in
 * JSON by the name on the class.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSABEntity;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * The synced contacts that are application users.
 */
@JsonTypeName("SyncAddressBookResponse")
public class MUMSSyncAddressBookResponse extends MUMSResponse {

    /**
     * Fixed version id for Java serialization of this reply.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null when never set; null and an empty collection are different JSON values, null versus [].
     */
    private Collection<MUMSABEntity> applicationUsers;

    public Collection<MUMSABEntity> getApplicationUsers() {
        return applicationUsers;
    }

    public void setApplicationUsers(Collection<MUMSABEntity> applicationUsers) {
        this.applicationUsers = applicationUsers;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("applicationUsers", applicationUsers)
                .toString();
    }
}
