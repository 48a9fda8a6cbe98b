/*
 * Announces a newer application version: the three version numbers, whether the upgrade is
 * critical, release notes and where to get the update.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

/**
 * A newer application version the server announces.
 */
public class MUMSVersionUpgrade {

    /**
     * Primitive ints default to 0, so a missing version part reads as 0; version 3.1.0 is major 3,
     * minor 1, patch 0.
     */
    private int major;
    private int minor;
    private int patch;
    /**
     * Defaults to false, so an announcement that omits it is read as non-critical.
     */
    private boolean critical;
    private String releaseNotes;
    /**
     * Kept as a plain string; nothing here checks that it is a well-formed address.
     */
    private String updateUrl;

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getPatch() {
        return patch;
    }

    public void setPatch(int patch) {
        this.patch = patch;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("major", major)
                .add("minor", minor)
                .add("patch", patch)
                .add("critical", critical)
                .add("releaseNotes", releaseNotes)
                .add("updateUrl", updateUrl)
                .toString();
    }
}
