/*
 * Lists chat kinds, maps an int position back to a constant, and groups constants into social and
 * system kinds.
 */
package com.elvavo.chat;

import com.elvavo.ElvavoLog;
import com.elvavo.management.messages.enums.SocialNetworkType;

public enum ElvavoChatType {
	NATIVE,
	SYSTEM_TEAM,
	@Deprecated
	SYSTEM_ASSISTANT,
	FACEBOOK,
	WEIBO,
	TWITTER,
	LINKEDIN,
	GOOGLE,
	FOURSQUARE,
	SMS,
	GROUP,
	INVALID,
	BROADCAST_INVISIBLE,
	CUSTOM;

	/**
	 * The int is the declaration position: 10 gives GROUP, while 14 or -1 gives null. Inserting or
	 * reordering constants therefore changes every mapping.
	 */
	public static ElvavoChatType valueOf(int ordinal) {
		if (ordinal >= ElvavoChatType.values().length || ordinal < 0) {
			return null;
		}

		if (ordinal != ElvavoChatType.values()[ordinal].ordinal()) {
			throw new IllegalArgumentException("ordinal code is invalid:" + ordinal);
		}

		return ElvavoChatType.values()[ordinal];
	}

	public boolean isSocialType() {
		switch (this) {
		case FACEBOOK:
		case WEIBO:
		case TWITTER:
		case LINKEDIN:
		case GOOGLE:
		case FOURSQUARE:
			return true;
		default:
			return false;
		}
	}

	public boolean isSystemType() {
		switch (this) {
		case SYSTEM_TEAM:
			return true;
		default:
			return false;
		}
	}

	public SocialNetworkType toSocialNetworkType(SocialNetworkType defaultValue) {
		SocialNetworkType result = defaultValue;
		try {
			// Matches by identical constant name; a name with no SocialNetworkType counterpart is
			// logged and the default is returned.
			result = SocialNetworkType.valueOf(this.name());
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Error on getting SocialNetworkType", ex);
			ElvavoLog.error("Use default SocialNetworkType:" + result);
		}
		return result;
	}
}
