/*
 * Carries one system-update notice: a major, minor and patch version, a critical flag, a release
 * note and an update URL. The getters serve the public notification interface. The setters are
 * package-private, so only code in this package fills an instance in.
 */
package com.m800.sdk.common;

import com.m800.sdk.IM800SystemUpdateNotification;

class SystemUpdateInfo implements IM800SystemUpdateNotification {
    /**
     * Fields start at 0, false or null until the matching setter is called, and nothing here
     * checks that they were set.
     */
    private int majorVersion;
    private int minorVersion;
    private int patchVersion;
    private boolean critical;
    private String releaseNote;
    private String updateURL;

    @Override
    public boolean isCritical() {
        return critical;
    }

    void setCritical(boolean isCritical) {
        this.critical = isCritical;
    }

    @Override
    public String getReleaseNote() {
        return this.releaseNote;
    }

    void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    @Override
    public String getUpdateURL() {
        return this.updateURL;
    }

    void setUpdateURL(String updateURL) {
        this.updateURL = updateURL;
    }

    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return minorVersion;
    }

    void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    @Override
    public int getPatchVersion() {
        return patchVersion;
    }

    void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

}
