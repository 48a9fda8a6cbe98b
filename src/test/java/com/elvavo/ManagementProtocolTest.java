package com.elvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ManagementRequestIQ;
import com.elvavo.channel.packet.ManagementResponseIQ;
import com.elvavo.management.messages.MUMSUserSignupRequest;
import com.elvavo.management.messages.MUMSUserSignupResponse;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.type.ElvavoError;

import java.io.StringReader;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/**
 * Sign-up and login go to the management service as JSON inside an IQ; its replies and errors
 * come back the same way.
 */
public class ManagementProtocolTest {

    @BeforeClass
    public static void registerParsers() {
        Channel.registerProviders();
    }

    static IQ parseIq(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.newXmppParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        return PacketParserUtils.parseIQ(parser, null);
    }

    @Test
    public void signUpRequestCarriesTypedJson() {
        MUMSUserSignupRequest request = new MUMSUserSignupRequest();
        request.setPhoneNumber("+8613912345678");
        request.setValidationType(ValidationType.SMS);
        request.setApplicationKey("app-key");
        String xml = new ManagementRequestIQ(request).toXML().toString();

        assertTrue(xml, xml.contains("to='mgmt.elvavo.com'"));
        assertTrue(xml, xml.contains("<elvavo-request xmlns=\"jabber:iq:elvavo:management\"><![CDATA["));
        assertTrue(xml, xml.contains("\"@type\":\"UserSignupRequest\""));
        assertTrue(xml, xml.contains("\"phoneNumber\":\"+8613912345678\""));
        assertTrue(xml, xml.contains("\"validationType\":\"SMS\""));
    }

    @Test
    public void signUpResponseIsReadWithCredentialsAndAllocations() throws Exception {
        String json = "{\"@type\":\"UserSignupResponse\",\"username\":\"+8613912345678\",\"carrierName\":\"carrier.example\","
                + "\"password\":\"pw\",\"ssoToken\":\"sso\",\"provisionalInformation\":{\"allocations\":[{\"host\":\"im.example\","
                + "\"port\":\"5222\",\"protocol\":\"xmpp\",\"type\":\"IM\",\"attributes\":[{\"name\":\"com.elvavo.resource.priority\",\"value\":\"MAIN\"}]}]}}";
        IQ iq = parseIq("<iq type=\"result\" id=\"s1\" from=\"mgmt.elvavo.com\"><elvavo-response xmlns=\"jabber:iq:elvavo:management\"><![CDATA["
                + json + "]]></elvavo-response></iq>");

        assertTrue(iq instanceof ManagementResponseIQ);
        assertEquals("s1", iq.getPacketID());
        MUMSUserSignupResponse response = ((ManagementResponseIQ) iq).readAs(MUMSUserSignupResponse.class);
        assertEquals("+8613912345678", response.getUsername());
        assertEquals("carrier.example", response.getCarrierName());
        assertEquals("pw", response.getPassword());
        MUMSInstanceAllocation allocation = response.getProvisionalInformation().getAllocations().iterator().next();
        assertEquals("im.example", allocation.getHost());
        assertEquals(MUMSInstanceAllocation.Type.IM.getName(), allocation.getType());
    }

    @Test
    public void managementErrorGivesTheSdkError() throws Exception {
        IQ iq = parseIq("<iq type=\"error\" id=\"s2\"><error type=\"cancel\"><bad-request xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>"
                + "<management-error xmlns=\"jabber:iq:elvavo:management\" code=\"2\" name=\"INVALID_CONFIRMATION_NUMBER\"/></error></iq>");

        ElvavoIQ elvavoIq = new ElvavoIQ(iq);
        assertEquals(ElvavoError.INVALID_CONFIRMATION_NUMBER, elvavoIq.getPacketError().getElvavoError());
    }
}
