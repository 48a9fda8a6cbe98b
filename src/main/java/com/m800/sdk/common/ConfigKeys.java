/*
 * Groups setting keys for the user's source network id, display name and language, plus a VoIP
 * virtual prefix, each held as a SettingValue built from its dotted key string.
 */
package com.m800.sdk.common;

import com.elvavo.database.SettingValue;

class ConfigKeys {

    static class SourceKeys {

        static final SettingValue networkId = new SettingValue("com.elvavo.user.source.network.id");

        static final SettingValue networkDisplayName = new SettingValue("com.elvavo.user.source.network.display.name");

        static final SettingValue networkLanguage = new SettingValue("com.elvavo.user.source.network.language");

        static final SettingValue voipVirtualPrefix = new SettingValue("com.elvavo.service.voip.virtual.prefix");
    }

}
