/*
 * A sent gift to a social contact, which turns its socialType, socialId and name attributes into
 * an ElvavoIdentity.
 */
package com.elvavo.notification;

import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.chat.ElementProvider;
import com.elvavo.chat.ElvavoIdentity;
import com.elvavo.ElvavoLog;

public class SocialGiftSentNotification extends GiftSentNotification implements ElementProvider {

	public SocialType getSocialType() {
		SocialType type = null;
		String socialType = getString("socialType");
		if (socialType != null) {
			try {
				// valueOf matches constant names exactly and case-sensitively; a string that
				// matches none is logged and yields null.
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
		// missing or unknown social type: no identity can be built
		if (socialType == null) {
			return null;
		}
		// The name attribute becomes the value and socialId the identity id; the type is passed by
		// enum constant name.
		ElvavoIdentity identity = new ElvavoIdentity();
		identity.setValue(getName());
		identity.setIdentityId(getSocialId());
		identity.setTypeFromName(socialType.name());
		return identity;
	}
}
