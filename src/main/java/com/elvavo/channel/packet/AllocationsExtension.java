/*
 * Carries an allocations JSON document as the text of an allocations element in the management
 * namespace, and can parse that JSON back into instance allocation objects. The string given to
 * setJson is the only state, and both buildXml and getAllocations read it.
 */
package com.elvavo.channel.packet;

import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.Collection;

import org.jivesoftware.smack.packet.PacketExtension;

public class AllocationsExtension implements PacketExtension {

	/**
	 * Raw JSON text. Null gives a self-closed element and a null allocation list.
	 */
	private String json;
	
	public void setJson(final String allocationsJson) {
		json = allocationsJson;
	}

    @Override
    public CharSequence toXML()
    {
        return buildXml();
    }

	public Collection<MUMSInstanceAllocation> getAllocations() {
		if ( json == null ) {
			return null;
		}
		
		try {
			// Any failure, including JSON that does not fit the DTO, is logged and yields null.
			return JsonMapper.getObjectMapper().readValue(json, MUMSApplicationProvisionalInformation.class).getAllocations();
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
		}
		return null;
	}
    
	/**
	 * The JSON goes in as XML-escaped element text, e.g. {"x":1} gives <allocations
	 * xmlns="jabber:iq:elvavo:management">{"x":1}</allocations>. Without JSON the element is
	 * self-closed.
	 */
	public String buildXml() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("<allocations xmlns=\"jabber:iq:elvavo:management\"");
		
		if ( json == null ) {
			builder.append(" />");
		} else { 
			builder.append(">").append(escapeXmlText(json)).append("</allocations>");
		}
		
		return builder.toString();
	}

	private static String escapeXmlText(final String text) {
		// "&" is replaced first, so the ampersands of the entities added next are not escaped
		// again; for example, "a<b&c" gives "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

    @Override
    public String getElementName()
    {
        return "allocations";
    }

    @Override
    public String getNamespace()
    {
        return "jabber:iq:elvavo:management";
    }

   
}
