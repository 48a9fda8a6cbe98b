/*
 * Builds and recognises the team and multicast JIDs, both derived from the carrier domain stored
 * in user settings.
 */
package com.elvavo.chat;

import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabase;

import org.jivesoftware.smack.util.StringUtils;

public class ChatJids {
	/**
	 * Check for team jid
	 * 
	 * @param inputJidAddress
	 *            Input JID address
	 * @return true if it's team jid
	 */
	public static boolean isTeamJid(String inputJidAddress) {
		// Drops any resource, so "team@domain/phone" still matches; the comparison ignores case.
		String bareInputJid = StringUtils.parseBareAddress(inputJidAddress);
		return getTeamJid().equalsIgnoreCase(bareInputJid);
	}

	public static boolean isMulticastJid(String inputJidAddress) {
		// A case-sensitive prefix test only; null is never multicast.
		return inputJidAddress != null && inputJidAddress.startsWith("multicast");
	}

	public static String getMulticastJid() {
		String userDomain = ElvavoDatabase.UserSettings.carrier.getValue();

		if (userDomain == null) {
			ElvavoLog.wtf("What happen here?! User carrier is null!!!");
		}

		return "multicast" + "." + userDomain;
	}

	public static String getTeamJid() {
		String userDomain = ElvavoDatabase.UserSettings.carrier.getValue();
		if (userDomain == null) {
			// Fallback domain used when no carrier is stored.
			userDomain = "messaging.example";
		}

		return "team" + "@" + userDomain;
	}
}
