/*
 * Plain data holder describing an application by key, identifier and a three-part numeric version,
 * with getters, setters and a toString for logs.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

/**
 * The application as the server knows it: key, identifier and version.
 */
public class MUMSApplication {

    /**
     * Stored as given; nothing here validates or trims it.
     */
    private String applicationKey;
    private String identifier;
    /**
     * The three version parts are primitive ints, so an unset version reads as 0.0.0 rather than
     * null; version 2.5.1 is stored as major 2, minor 5, patch 1.
     */
    private int versionMajor;
    private int versionMinor;
    private int versionPatch;

    public String getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public void setVersionMajor(int versionMajor) {
        this.versionMajor = versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public void setVersionMinor(int versionMinor) {
        this.versionMinor = versionMinor;
    }

    public int getVersionPatch() {
        return versionPatch;
    }

    public void setVersionPatch(int versionPatch) {
        this.versionPatch = versionPatch;
    }

    @Override
    public String toString() {
        // Lists all five fields in order; an empty instance prints as
        // MUMSApplication{applicationKey=null, identifier=null, versionMajor=0, versionMinor=0,
        // versionPatch=0}.
        return MoreObjects.toStringHelper(this)
                .add("applicationKey", applicationKey)
                .add("identifier", identifier)
                .add("versionMajor", versionMajor)
                .add("versionMinor", versionMinor)
                .add("versionPatch", versionPatch)
                .toString();
    }
}
