/*
 * A received gift from a social contact, which turns its socialType, socialId and name attributes
 * into an ElvavoIdentity.
 */
package com.elvavo.notification;

import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.chat.ElementProvider;
import com.elvavo.chat.ElvavoIdentity;
import com.elvavo.ElvavoLog;

public class SocialGiftReceivedNotification extends GiftReceivedNotification implements ElementProvider {

	public SocialType getSocialType() {
		SocialType type = null;
		String socialType = getString("socialType");
		if (socialType != null) {
			try {
				// valueOf needs an exact, case-sensitive constant name; a string that matches none
				// is logged and yields null.
				type = SocialType.valueOf(socialType);
			} catch (Exception e) {
				ElvavoLog.errorWithThrowable("Convert socialType with error!", e);
			}
		}
		return type;
	}

	public String getSocialId() {
		return getString("socialId");
	}

	@Override
	public ElvavoIdentity getElement() {
		SocialType socialType = getSocialType();
		// Without a social type no identity is built, so callers must handle null.
		if (socialType == null) {
			return null;
		} else {
			ElvavoIdentity socialIdentity = new ElvavoIdentity();
			socialIdentity.setValue(getName());
			socialIdentity.setIdentityId(getSocialId());
			socialIdentity.setTypeFromName(socialType.name());
			return socialIdentity;
		}

	}

}
