/*
 * GET IQ asking for a file-sharing allocation. The addresses collected through addAddress are
 * written inside an allocate element.
 */
package com.elvavo.channel.packet;

import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.chat.MessageElementFactory;

import org.jivesoftware.smack.packet.IQ;

public class FileAllocateIQ extends ElvavoIQ {
    private MessageElementFactory.MessageAddresses addresses;

    /**
     * The recipient is not set here.
     */
    public FileAllocateIQ() {
        addresses = new MessageElementFactory.MessageAddresses();
        setType(IQ.Type.GET);
    }

    /**
     * Builds <allocate type="…" xmlns="urn:elvavo:filesharing">…</allocate>. The type comes from
     * FileServerType.mfs and the inner addresses from addAddress calls.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<allocate ");
        // The value is the string form of FileServerType.mfs.
        sb.append("type=\"" + FileServerType.mfs + "\" ");
        sb.append("xmlns=\"").append("urn:elvavo:filesharing").append("\"");
        sb.append(">");
        sb.append(addresses.toXml());
        sb.append("</allocate>");

        return sb.toString();
    }

    /**
     * Each call adds to the addresses that getChildElementXML writes, in the form
     * MessageAddresses.toXml gives.
     */
    public void addAddress(MessageElementFactory.MessageAddresses.Type type, String jid) {
        addresses.add(type, jid);
    }
}
