package com.elvavo.type;

/**
 * The client platform as a profile records it (M800ApplicationPlatform reads the identifier back).
 */
public enum Platform {
    android("com.elvavo.platform.android");

    private final String identifier;

    Platform(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
