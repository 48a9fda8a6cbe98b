package com.elvavo.chat;

import com.elvavo.chat.ElvavoMessage.MessageElement;
import com.elvavo.utils.ElvavoStringUtils;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Defines additional IDs of a user ID
 * <pre>
 * <identity xmlns='urn:elvavo:identity' id="..." type="NATIVE">...</identity>
 * </pre>
 */
public class ElvavoIdentity implements MessageElement, PacketExtension {
	String identityId; // User ID; this element defines the number of that ID
	ElvavoChatType type; // Chat type
	String value;

	@Override
	public CharSequence toXML() {
		return buildXml();
	}

	/**
	 * Writes <identity xmlns="..." id="..." type ="...">value</identity>, leaving out type when it
	 * is null. The id and value are escaped; XML allows the space before "=".
	 */
	public String buildXml() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<").append(MessageElementType.ELVAVO_IDENTITY.getName()).append(" xmlns=\"")
				.append(MessageElementType.ELVAVO_IDENTITY.getNamespace());

		buffer.append("\" id=\"").append(ElvavoStringUtils.escapeXml(getIdentityId()));
		if (type != null) {
			buffer.append("\" type =\"").append(type.name());
		}

		buffer.append("\">").append(ElvavoStringUtils.escapeXml(this.getValue())).append("</").append(MessageElementType.ELVAVO_IDENTITY.getName())
				.append(">");
		return buffer.toString();
	}
	
	@Override
	public String getElementName() {
		return MessageElementType.ELVAVO_IDENTITY.getName();
	}

	@Override
	public String getNamespace() {
		return MessageElementType.ELVAVO_IDENTITY.getNamespace();
	}
	
	public String getIdentityId() {
		return identityId;
	}

	public void setIdentityId(String id) {
		this.identityId = id;
	}

	public ElvavoChatType getType() {
		return type;
	}

	public void setType(ElvavoChatType type) {
		this.type = type;
	}

	/**
	 * Uses the enum's implicit valueOf(String), which needs the exact, case-sensitive constant
	 * name. Unknown names throw IllegalArgumentException and null throws NullPointerException.
	 */
	public void setTypeFromName(String elvavoType) {
		this.type = ElvavoChatType.valueOf(elvavoType);
	}
	
	public String getValue(){
		return value;
	}
	
	public void setValue(String value){
		this.value = value;
	}
}
