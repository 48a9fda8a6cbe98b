/*
 * Gives gift notifications name, item and icon getters over the bundle. getContentJson builds a
 * single row of text, store link and image from the message, item and icon, serializes it with the
 * shared Jackson mapper and caches the string per instance.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;
import com.elvavo.json.EmbeddedJsonElement;
import com.elvavo.json.JsonMapper;

import java.util.List;
import java.util.Map;

public abstract class GiftNotification extends PushNotification {
	/**
	 * This stays null until a serialization succeeds, so a failed attempt is retried on the next
	 * call. The cache is never cleared, so bundle changes after the first success are not
	 * reflected.
	 */
	private String cachedJson = null;

	public String getContentJson() {
		if (cachedJson == null) {
			List<List<EmbeddedJsonElement>> elements = Lists.newArrayList();
			List<EmbeddedJsonElement> row = Lists.newArrayList();
			elements.add(row);

			EmbeddedJsonElement text = new EmbeddedJsonElement();
			text.setType(EmbeddedJsonElement.Type.text);
			text.setContent(getMessage());
			row.add(text);

			EmbeddedJsonElement link = new EmbeddedJsonElement();
			link.setType(EmbeddedJsonElement.Type.link);
			Map<String, String> content = Maps.newHashMap();
			String itemId = getItem();
			content.put("href", Strings.isNullOrEmpty(itemId) ? "inapp://store/" : "inapp://store/store_detail/?itemid=" + itemId);
			link.setContent(content);
			row.add(link);

			EmbeddedJsonElement image = new EmbeddedJsonElement();
			image.setType(EmbeddedJsonElement.Type.image);
			Map<String, String> map = Maps.newHashMap();
			map.put("href", getIcon());
			image.setContent(map);
			row.add(image);

			try {
				cachedJson = JsonMapper.getObjectMapper().writeValueAsString(elements);
			} catch (JsonProcessingException e) {
				// On failure the cache stays null and null is returned.
				ElvavoLog.errorWithThrowable("Error on creating GiftSentNotification ElvavoJson", e);
			}
		}
		return cachedJson;
	}

	public String getName() {
		return getString("name");
	}

	public String getItem() {
		return getString("item");
	}

	public String getIcon() {
		return getString("icon");
	}
}
