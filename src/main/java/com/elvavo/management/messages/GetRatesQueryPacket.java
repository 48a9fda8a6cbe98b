/*
 * Builds an IQ packet that carries a rate request as JSON inside an XML query element. The
 * constructor stores the request and sets a custom timeout. getChildElementXML then serializes
 * that request through the shared ObjectMapper and wraps the text in CDATA inside a query element
 * with namespace urn:elvavo:rpc and node rate.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.json.JsonMapper;

public class GetRatesQueryPacket extends ElvavoIQ {
    private GetRatesRequest request;

    public GetRatesQueryPacket(GetRatesRequest request) {
        this.request = request;
        // Replaces the timeout inherited from ElvavoIQ with 30000 for this packet only.
        this.setCustomTimeout(30000L);
    }

    private String requestJson() {
        String result = null;
        ObjectMapper mapper = JsonMapper.getObjectMapper();
        try {
            result = mapper.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            // On a JsonProcessingException the error is logged and null is returned;
            // StringBuilder.append then writes the four characters null into the CDATA section.
            ElvavoLog.errorWithThrowable("GetRatesRequest.getChildElementJSON", e);
        }
        return result;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append("query").append(" xmlns=\"").
                append("urn:elvavo:rpc").append("\" node=\"").append("rate").append("\">");
        // CDATA keeps the JSON quotes and angle brackets from being XML-escaped, so the serialized
        // request must not itself contain the sequence ]]>.
        buf.append("<![CDATA[");
        buf.append(requestJson());
        buf.append("]]>");
        buf.append("</").append("query").append(">");
        return buf.toString();
    }
}
