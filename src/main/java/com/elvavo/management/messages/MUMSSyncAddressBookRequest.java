/*
 * Message with contacts to update, ids of entries to delete and a flag to clear stored data, on
 * top of the base request fields. The class's JSON type name identifies it under "@type".
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * Sends the address-book changes since the last sync.
 */
@JsonTypeName("SyncAddressBookRequest")
public class MUMSSyncAddressBookRequest extends MUMSRequest {

    private Collection<MUMSContactInAddressBook> updatedEntries;
    /**
     * Deleted entries are given by Long ids only, while updated ones carry whole contact objects.
     */
    private Collection<Long> deletedEntries;
    /**
     * Primitive, so a JSON body without it reads as false.
     */
    private boolean clearPreviousData;

    public Collection<MUMSContactInAddressBook> getUpdatedEntries() {
        return updatedEntries;
    }

    public void setUpdatedEntries(Collection<MUMSContactInAddressBook> updatedEntries) {
        this.updatedEntries = updatedEntries;
    }

    public Collection<Long> getDeletedEntries() {
        return deletedEntries;
    }

    public void setDeletedEntries(Collection<Long> deletedEntries) {
        this.deletedEntries = deletedEntries;
    }

    public boolean isClearPreviousData() {
        return clearPreviousData;
    }

    public void setClearPreviousData(boolean clearPreviousData) {
        this.clearPreviousData = clearPreviousData;
    }

    @Override
    public String toString() {
        // Prints both collections in full through their own toString, so a large sync makes a long
        // log line.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("updatedEntries", updatedEntries)
                .add("deletedEntries", deletedEntries)
                .add("clearPreviousData", clearPreviousData)
                .toString();
    }
}
