/*
 * Jackson bean for one embedded element: a type tag plus raw content, from which setContent
 * derives either a plain message or a link target.
 */
package com.elvavo.json;


import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

public class EmbeddedJsonElement {
    public enum Type {
        text,
        image,
        link
    }

    private Type type;
    private Object content;

    @JsonIgnore
    private String href, message;

    public void setType(Type value) {
        type = value;
    }

    public Type getType() {
        return type;
    }

    public void setContent(Object value) {
        content = value;
        // A String becomes message, and a Map supplies href, falling back to src. Nothing is
        // cleared here, so values derived from earlier content remain.
        if (content != null) {
            if (content instanceof String)
                message = (String) content;
            else if (content instanceof Map) {
                href = (String)(((Map<String, Object>)content).get("href"));
                if (href == null)
                    href = (String)(((Map<String, Object>)content).get("src"));
            }
        }
    }

    public Object getContent() {
        return content;
    }

    @JsonIgnore
    public String getHref() {
        return href;
    }

    @JsonIgnore
    public String getMessage() {
        return message;
    }
}
