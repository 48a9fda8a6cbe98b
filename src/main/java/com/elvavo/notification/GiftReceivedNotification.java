package com.elvavo.notification;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.store.ServerApplyingProvider;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.json.JsonMapper;

public class GiftReceivedNotification extends GiftNotification implements ServerApplyingProvider {
	/**
	 * Get the applying element of this notification.
	 *
	 * @return the parsed {@link ServerApplying}, or null if absent or unparsable
	 */
	@Override
	public ServerApplying getServerApplying() {
		ServerApplying serverApplying = null;
		// "applying" holds a JSON string that is parsed again on every call. A parse failure is
		// logged and gives null instead of throwing.
		String applyingJson = getString("applying");
		if (applyingJson != null) {
			try {
				serverApplying = JsonMapper.getObjectMapper().readValue(applyingJson, ServerApplying.class);
			} catch (Exception e) {
				ElvavoLog.errorWithThrowable("Get notification applying failed!", e);
			}
		}
		return serverApplying;
	}
}
