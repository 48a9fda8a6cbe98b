/*
 * Represents a sticker, voice sticker, animation or remote resource embedded in a chat message,
 * and serves as a message element, a Smack packet extension and a Jackson JSON object. The kind is
 * held as a ResourceType set from a string. toXML writes a self-closing element for the first
 * three kinds and a wrapping element that uses getNetwork and getMetaDataToXML for remote; both
 * return null in this class. toJsonString and fromJson convert through the shared JsonMapper and
 * return null on failure.
 */
package com.elvavo.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;

import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Unknown JSON properties are ignored, so extra fields do not make fromJson fail.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class EmbeddedResource implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {

    public enum ResourceType {
        sticker, voice_sticker, animation, remote;
    }

    public String resourceId = null;
	public String packageId = null;
	public ResourceType type = null;

	public EmbeddedResource() {

	}

	public EmbeddedResource(String resourceId, String packageId, String type) {
		this.resourceId = resourceId;
		this.packageId = packageId;
		this.setType(type);
	}
	
	@Override
	@JsonIgnore
	public String getElementName() {
		return MessageElementType.RESOURCE.getName();
	}

	@Override
	@JsonIgnore
	public String getNamespace() {
		return MessageElementType.RESOURCE.getNamespace();
	}
	
	public String getType() {
		return this.type==null?null:type.name();
	}
	
	public void setType(String type) {
		try{
			// The value is lower-cased with Locale.US, so "STICKER" becomes sticker; a null or
			// unknown value is logged and the previous type is kept.
			this.type = ResourceType.valueOf(type.toLowerCase(java.util.Locale.US));
		} catch(Exception e) {
			ElvavoLog.errorWithThrowable("ResourceType not supported!" , e);
		}
	}
	
	public String getNetwork() {
		return null;
	}
	
	@JsonIgnore
	protected String getMetaDataToXML() {
		return null;
	}
	
	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		// Without a type, no XML is written and an empty string is returned.
		if (this.type==null) {
			return sb.toString();
		}
		switch (this.type) {
			case sticker:
			case animation:
			case voice_sticker: {
				sb.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\"");
				// The id and packageId attributes are XML-escaped, and each is left out when null.
				if (this.resourceId != null) {
					sb.append(" id=\"" + StringUtils.escapeForXML(this.resourceId) + "\"");
				}
				if (this.packageId != null) {
					sb.append(" packageId=\"" + StringUtils.escapeForXML(this.packageId) + "\"");
				}
				sb.append(" type=\"" + this.type + "\"");
				sb.append("/>");
				break;
			}
			case remote: {
				sb.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\" "+"type=\""+this.type+"\" network=\""+getNetwork()+"\">");
				sb.append(getMetaDataToXML());
				sb.append("</" + getElementName() + ">");
				break;
			}
		}
		return sb.toString();
	}

	public void setMetadata(HashMap<String, String> metaData) {
	}

	public String toJsonString() {
		String jsonString = null;
		try {
			// Returns null when Jackson cannot serialize the object; the element name and
			// namespace are kept out of the JSON by JsonIgnore.
			jsonString = JsonMapper.getObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage() , e);
		}
		return jsonString;
	}
	
	public static EmbeddedResource fromJson(String json) {
		EmbeddedResource result = null;
		try {
			// Any exception from reading, such as malformed JSON, is logged and null is returned.
			result = JsonMapper.getObjectMapper().readValue(json, EmbeddedResource.class);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage() , e);
		}
		return result;
	}

}
