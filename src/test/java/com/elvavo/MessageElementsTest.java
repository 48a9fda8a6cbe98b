package com.elvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvavo.channel.Channel;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoIdentity;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.MessageElementType;

import java.io.StringReader;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/**
 * Chat messages carry the SDK's elements: receipts, shared files, the group a message belongs to.
 * They are read back from a stanza, and a file element survives the database's JSON form.
 */
public class MessageElementsTest {

    @BeforeClass
    public static void registerParsers() {
        Channel.registerProviders();
    }

    @Test
    public void incomingGroupFileMessageIsParsedIntoElements() throws Exception {
        String xml = "<message type=\"groupchat\" id=\"m1\" from=\"multicast.carrier.example\" to=\"me@carrier.example\">"
                + "<body>photo</body>"
                + "<group xmlns=\"jabber:client\" id=\"room-7\" version=\"12\"/>"
                + "<request xmlns=\"urn:xmpp:receipts\"/>"
                + "<file xmlns=\"urn:elvavo:filesharing\" name=\"a.jpg\" mime-type=\"image/jpeg\" size=\"2048\">"
                + "<url>http://files.example/files/abc</url></file>"
                + "<geoloc xmlns=\"http://jabber.org/protocol/geoloc\"><lat>22.5</lat><lon>114.1</lon></geoloc>"
                + "</message>";
        XmlPullParser parser = PacketParserUtils.newXmppParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        Message message = PacketParserUtils.parseMessage(parser);

        MessageElementFactory.GroupElement group = message.getExtension(MessageElementType.GROUP.getName(), MessageElementType.GROUP.getNamespace());
        assertEquals("room-7", group.getRoomId());
        assertEquals(12L, group.getVersion());
        assertNotNull(message.getExtension(MessageElementType.CLIENT_REQUEST.getName(), MessageElementType.CLIENT_REQUEST.getNamespace()));
        MessageElementFactory.EmbeddedFileElement file = message.getExtension(MessageElementType.EMBEDDED_FILE.getName(), MessageElementType.EMBEDDED_FILE.getNamespace());
        assertEquals("http://files.example/files/abc", file.getUrl());
        assertEquals(2048L, file.getSize());
        MessageElementFactory.GeolocElement geoloc = message.getExtension(MessageElementType.XMPP_GEOLOC.getName(), MessageElementType.XMPP_GEOLOC.getNamespace());
        assertEquals(22.5, geoloc.latitude, 0.0001);
    }

    @Test
    public void embeddedDataKeepsItsCidTypeAndMaxAge() throws Exception {
        String xml = "<message type=\"chat\" id=\"m2\" from=\"friend@carrier.example\" to=\"me@carrier.example\">"
                + "<body>photo</body>"
                + "<data xmlns=\"urn:xmpp:bob\" cid=\"sha1+abc@bob.xmpp.org\" type=\"image/png\" max-age=\"86400\">iVBORw0K</data>"
                + "</message>";
        XmlPullParser parser = PacketParserUtils.newXmppParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        Message message = PacketParserUtils.parseMessage(parser);

        MessageElementFactory.EmbeddedDataElement data = message.getExtension(MessageElementType.EMBEDDED_DATA.getName(), MessageElementType.EMBEDDED_DATA.getNamespace());
        assertEquals("iVBORw0K", data.getData());
        assertEquals("sha1+abc@bob.xmpp.org", data.getCid());
        assertEquals("image/png", data.getType());
        assertEquals("86400", data.getMaxAge());
    }

    @Test
    public void fileElementKeepsItsFieldsThroughTheStoredJson() {
        MessageElementFactory.EmbeddedFileElement file = new MessageElementFactory.EmbeddedFileElement();
        file.name = "v.mp4";
        file.mimeType = "video/mp4";
        file.size = 99;
        file.duration = 3.5f;
        file.url = "http://files.example/files/v";

        MessageElementFactory.EmbeddedFileElement back = MessageElementFactory.EmbeddedFileElement.fromString(file.toJsonString());
        assertEquals("video/mp4", back.getMIMEType());
        assertEquals("http://files.example/files/v", back.getUrl());
        assertEquals(3.5f, back.getDuration(), 0.0f);

        String xml = file.toXML().toString();
        assertTrue(xml, xml.contains("mime-type=\"video/mp4\"") && xml.contains("<url>http://files.example/files/v</url>"));
        assertEquals("v.mp4", MessageElementFactory.EmbeddedFileElement.fromString(xml).getName());
    }

    @Test
    public void anIdentityWhoseNameHasAnAmpersandIsReadBackFromTheStanza() throws Exception {
        ElvavoIdentity identity = new ElvavoIdentity();
        identity.setIdentityId("Tom & Jerry");
        identity.setType(ElvavoChatType.FACEBOOK);
        identity.setValue("Tom");
        String xml = "<message id=\"m2\" from=\"bob@carrier.example\" to=\"me@carrier.example\"><body>hi</body>"
                + identity.toXML() + "</message>";
        XmlPullParser parser = PacketParserUtils.newXmppParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        Message message = PacketParserUtils.parseMessage(parser);

        ElvavoIdentity back = message.getExtension(MessageElementType.ELVAVO_IDENTITY.getName(), MessageElementType.ELVAVO_IDENTITY.getNamespace());
        assertEquals("Tom & Jerry", back.getIdentityId());
    }
}
