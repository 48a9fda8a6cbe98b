/*
 * Builds the IQ GET that asks the file server for an upload slot. After construction, a caller
 * sets the server type, token and recipient addresses. getChildElementXML then writes them into
 * one allocate element. It adds the content attribute only when a content type was given, and the
 * transcode attribute only when reencode is true. The reply is parsed by the provider that
 * FileShareResponse registers for the same element and namespace.
 */
package com.elvavo.channel.packet.filetransfer;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.utils.ElvavoStringUtils;
import com.m800.sdk.IM800Message;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks for an upload slot on a file server for the given recipients:
 * &lt;allocate xmlns="urn:elvavo:filesharing" type="mfs" content="image" transcode="true"&gt;
 * &lt;token&gt;…&lt;/token&gt;&lt;addresses …/&gt;&lt;/allocate&gt;. The reply is a FileShareResponse.
 */
public class FileShareRequest extends ElvavoIQ {

    public static final String ELEMENT = "allocate";
    public static final String NAMESPACE = "urn:elvavo:filesharing";

    /**
     * Recipients collected through addAddress; they are written after the token, in the order they
     * were added.
     */
    private final MessageElementFactory.MessageAddresses addresses = new MessageElementFactory.MessageAddresses();
    private final IM800Message.MessageContentType contentType;
    private final boolean reencode;
    /**
     * Defaults to mfs, so a request whose server type is never set still carries a type attribute.
     */
    private FileServerType serverType = FileServerType.mfs;
    private String token;

    public FileShareRequest() {
        // With no content type and no transcoding, both attributes are left out of the XML.
        this(null, false);
    }

    public FileShareRequest(IM800Message.MessageContentType contentType, boolean reencode) {
        this.contentType = contentType;
        this.reencode = reencode;
        setType(IQ.Type.GET);
    }

    public void setServerType(FileServerType serverType) {
        this.serverType = serverType;
    }

    public FileServerType getServerType() {
        return serverType;
    }

    public void addAddress(MessageElementFactory.MessageAddresses.Type type, String jid) {
        addresses.add(type, jid);
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        // The server type is written through the enum's toString, which for mfs is the constant
        // name, giving type="mfs".
        sb.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\"")
                .append(" type=\"").append(serverType).append("\"");
        if (contentType != null) {
            sb.append(" content=\"").append(contentType.name()).append("\"");
        }
        if (reencode) {
            sb.append(" transcode=\"true\"");
        }
        sb.append(">");
        // The token is escaped before it goes into the element text; with no token, the token
        // element is left out entirely.
        if (token != null) {
            sb.append("<token>").append(ElvavoStringUtils.escapeXml(token)).append("</token>");
        }
        sb.append(addresses.toXml());
        return sb.append("</").append(ELEMENT).append(">").toString();
    }
}
