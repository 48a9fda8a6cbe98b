/*
 * Turns a JSON payload into a typed notification: Jackson reads it into a map, its "type" value
 * picks the subclass through PushNotification.create, and fromMap fills the bundle.
 */
package com.elvavo.notification;

import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;

import java.util.Map;

@SuppressWarnings("unchecked")
public class NotificationParser {
	public static <T extends PushNotification> T parseNotification(
			String json) {
		T result = null;
		if (json != null) {
			try {
				Map<String, Object> pairs = JsonMapper.getObjectMapper().readValue(json, Map.class);

				final String type = (String) pairs.get("type");
				result = PushNotification.create(type);

				// If fromMap returns false, the object is dropped and null is returned.
				if (result != null && !result.fromMap(pairs))
					result = null;
			} catch (Exception e) {
				// Any parse failure, including a non-string type, is logged at info level and
				// yields null.
				StringBuilder builder = new StringBuilder();
				builder.append("parseJson get non-JSON message: ").append(json);
				ElvavoLog.info("ElvavoConnect", builder.toString());
			}
		} else {
			ElvavoLog.error("JSON null is error!");
		}
		return result;
	}
}
