/*
 * RESULT IQ to the management host holding a raw JSON string, which readAs deserializes on demand
 * into any class. Its child type and namespace name an elvavo-response element in the management
 * namespace.
 */
package com.elvavo.channel.packet;

import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;

public class ManagementResponseIQ extends ElvavoIQ {
    
    private static final String TAG = ManagementResponseIQ.class.getSimpleName();
    
    /**
     * Raw text, not parsed until readAs is called.
     */
    private String json;
    
    /**
     * Result type, addressed to mgmt.elvavo.com.
     */
    public ManagementResponseIQ() {
        setTo(getDefaultRecipient());
        setType(IQ.Type.RESULT);
    }

    @Override
    public String getDefaultRecipient() {
        return "mgmt.elvavo.com";
    }

    @Override
    protected String getChildType() {
        return "elvavo-response";
    }
    
    @Override
    protected String getChildNameSpace() {
        return "jabber:iq:elvavo:management";
    }
    
    public void setJson(String json) {
        this.json = json;
    }
    
    public String getJson() {
        return json;
    }
    
    @SuppressWarnings({ "unchecked" })
    public <T> T readAs(Class<T> clazz) {
        try {
            return JsonMapper.getObjectMapper().readValue(json, clazz);
        } catch (IOException e) {
            ElvavoLog.errorWithThrowable(TAG, e);
            return null;
        }
    }

}
