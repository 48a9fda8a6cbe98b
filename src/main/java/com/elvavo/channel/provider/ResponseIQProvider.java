/*
 * Parses management and generic response IQs into a ManagementResponseIQ, holding the child
 * element's attributes and its text as JSON.
 */
package com.elvavo.channel.provider;

import android.text.TextUtils;

import com.elvavo.channel.packet.ManagementResponseIQ;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseIQProvider implements org.jivesoftware.smack.provider.IQProvider
{
	private static ResponseIQProvider instance = null;
	
	public static void register()
	{
		// One shared instance serves both element and namespace pairs.
		org.jivesoftware.smack.provider.ProviderManager.addIQProvider("elvavo-response", "jabber:iq:elvavo:management", getInstance());
		org.jivesoftware.smack.provider.ProviderManager.addIQProvider("response", "urn:m800:xmpp:generic", getInstance());
	}

	public static ResponseIQProvider getInstance()
	{
		if (instance == null)
		{
			instance = new ResponseIQProvider();
		}
		return instance;
	}

	@Override
	public org.jivesoftware.smack.packet.IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		ManagementResponseIQ response = new ManagementResponseIQ();

		Map<String, String> data = new HashMap<String, String>();
		// Attributes are copied first, while the parser still sits on the start tag; attributes
		// with empty names are skipped.
		for (int i = 0; i < parser.getAttributeCount(); i++)
		{
			String key = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if (!TextUtils.isEmpty(key))
			{
				data.put(key, value);
			}
		}
		response.setChildElementAttributes(data);

		// The walk stops at the first end tag of any element, and each text event before it
		// overwrites the JSON. For example, a response with status ok and text {"a":1} gives
		// attributes {status=ok} and JSON {"a":1}.
		while (true)
		{
			int eventType = parser.getEventType();

			if (eventType == XmlPullParser.END_TAG)
			{
				break;
			}
			else
			{
				if (eventType == XmlPullParser.TEXT)
					response.setJson(parser.getText());
			}
			parser.next();
		}

		return response;
	}

}
