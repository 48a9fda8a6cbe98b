/*
 * Builds the child XML of a last-activity IQ: a query element in the jabber:iq:last namespace
 * carrying a seconds attribute. The value comes from setSeconds and is 0 by default.
 */
package com.elvavo.activity;

import android.util.Xml;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoIQ;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Last activity query packet (jabber:iq:last)
 */
public class LastActivityPacket extends ElvavoIQ {
    private long seconds = 0L;

    @Override
    public String getChildElementXML() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter sw = new StringWriter();

        // Any serializer failure is logged, not thrown. The method then returns whatever was
        // written before the failure, which may be partial or empty.
        try {
            serializer.setOutput(sw);
            serializer.startTag("jabber:iq:last", "query");
            serializer.attribute("", "seconds", String.valueOf(this.seconds));
            serializer.endTag("jabber:iq:last", "query");
            serializer.flush();
        } catch (Exception e) {
            ElvavoLog.warnWithThrowable("ElvavoConnect", e.getMessage(), e);
        }
        return sw.toString();
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }
}
