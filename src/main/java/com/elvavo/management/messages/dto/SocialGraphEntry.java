/*
 * Describes one additional identity of the user by display name, jid, a numeric graph id and a
 * creation time.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

/**
 * An additional identity of the user.
 */
public class SocialGraphEntry {

    private String name;
    /**
     * String as given, null until set.
     */
    private String jid;
    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long graphId;
    /**
     * Also a long defaulting to 0; its unit is not fixed here, so compare only values that come
     * from the same source.
     */
    private long creationTimestamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public long getGraphId() {
        return graphId;
    }

    public void setGraphId(long graphId) {
        this.graphId = graphId;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("jid", jid)
                .add("graphId", graphId)
                .add("creationTimestamp", creationTimestamp)
                .toString();
    }
}
