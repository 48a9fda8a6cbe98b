/*
 * SET IQ to the management host that carries an object, serialized to JSON with Jackson, inside an
 * elvavo-request element. The payload is kept as an object and converted only when
 * getChildElementXML runs, so changes made before sending are included. Optional attributes from
 * ElvavoIQ are written on the element.
 */
package com.elvavo.channel.packet;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class ManagementRequestIQ extends ElvavoIQ {
    
    private static final String TAG = ManagementRequestIQ.class.getSimpleName();
    
    private Object payload;
    
    public ManagementRequestIQ() {
        // getDefaultRecipient is a virtual call made during construction, so a subclass override
        // runs before that subclass's own fields are set.
        setTo(getDefaultRecipient());
        setType(IQ.Type.SET);
    }
    
    public ManagementRequestIQ(Object payload) {
        this();
        setPayload(payload);
    }
    
    public Object getPayload() {
        return payload;
    }
    
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Example: payload {"a":1} with no attributes gives <elvavo-request
     * xmlns="jabber:iq:elvavo:management"><![CDATA[{"a":1}]]></elvavo-request>.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder builder = new StringBuilder();
        
        builder.append("<")
            .append(getChildType())
            .append(" xmlns=\"")
            .append(getChildNameSpace())
            .append("\"");
        
        if (getChildElementAttributes() != null && !getChildElementAttributes().isEmpty()) {
            // Keys and values go in unescaped, so they must not hold a double quote, "<" or "&";
            // their order follows the map's iteration.
            for (Map.Entry<String, String> entry : getChildElementAttributes().entrySet()) {
                builder.append(" ")
                    .append(entry.getKey())
                    .append("=\"")
                    .append(entry.getValue())
                    .append("\"");
            }
        }
        
        builder.append(">");
        
        String payload = payloadToJson();
        // A null payload, or a serialization failure, leaves an empty elvavo-request element.
        if (!TextUtils.isEmpty(payload)) {
            // Split any "]]>" so the payload cannot end the CDATA section early
            payload = payload.replace("]]>", "]]]]><![CDATA[>");
            // For example, a payload holding a]]>b is written as a]]]]><![CDATA[>b: two sections
            // that read back as a]]>b.
            builder.append("<![CDATA[").append(payload).append("]]>");
        }
        
        builder.append("</")
            .append(getChildType())
            .append(">");
        
        return builder.toString();
    }
    
    @Override
    public String getDefaultRecipient() {
        return "mgmt.elvavo.com";
    }

    @Override
    protected String getChildType() {
        return "elvavo-request";
    }
    
    @Override
    protected String getChildNameSpace() {
        return "jabber:iq:elvavo:management";
    }
    
    private String payloadToJson() {
        if (getPayload() == null) {
            return null;
        }
        
        ObjectMapper mapper = JsonMapper.getObjectMapper();
        
        try {
            return mapper.writeValueAsString(getPayload());
        } catch (JsonProcessingException e) {
            // Logged and turned into null, so the request goes out with no body instead of
            // failing.
            ElvavoLog.errorWithThrowable(TAG, e);
            return null;
        }
    }

}
