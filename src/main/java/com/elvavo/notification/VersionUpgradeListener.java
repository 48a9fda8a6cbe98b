/*
 * A callback interface for receiving a version-upgrade message.
 */
package com.elvavo.notification;

import com.elvavo.management.messages.dto.MUMSVersionUpgrade;

public interface VersionUpgradeListener {

	void onVersionUpgrade(MUMSVersionUpgrade versionUpgrade);
	
}
