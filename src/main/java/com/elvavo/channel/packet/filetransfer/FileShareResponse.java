/*
 * Holds and parses the file server's reply to an allocate request. register installs Provider for
 * the allocate element in the filesharing namespace, so Smack hands that child element of an
 * incoming IQ to parseIQ. parseIQ fills the private fields directly, and the getters then expose
 * the server type, upload URL and token. getChildElementXML writes the same shape back and skips
 * any value that is null.
 */
package com.elvavo.channel.packet.filetransfer;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * The file server's answer to a file-share or allocate request: the server type, the base URL to
 * upload to and the token that authorises the transfer.
 * &lt;allocate xmlns="urn:elvavo:filesharing" type="mfs"&gt;&lt;url&gt;…&lt;/url&gt;&lt;token&gt;…&lt;/token&gt;&lt;/allocate&gt;
 */
public class FileShareResponse extends ElvavoIQ {

    private FileServerType serverType;
    private String url;
    private String token;

    public FileShareResponse() {
        // Every instance, including each parsed reply, is marked as an IQ result.
        setType(IQ.Type.RESULT);
    }

    public FileServerType getServerType() {
        return serverType;
    }

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(FileShareRequest.ELEMENT).append(" xmlns=\"").append(FileShareRequest.NAMESPACE).append("\"");
        if (serverType != null) {
            sb.append(" type=\"").append(serverType).append("\"");
        }
        sb.append(">");
        if (url != null) {
            sb.append("<url>").append(url).append("</url>");
        }
        if (token != null) {
            sb.append("<token>").append(token).append("</token>");
        }
        return sb.append("</").append(FileShareRequest.ELEMENT).append(">").toString();
    }

    /**
     * Must run before a reply arrives. It keys the provider by the same element name and namespace
     * that FileShareRequest writes, so requests and replies share one element.
     */
    public static void register() {
        ProviderManager.addIQProvider(FileShareRequest.ELEMENT, FileShareRequest.NAMESPACE, new Provider());
    }

    /**
     * Parses from the &lt;allocate&gt; start tag to its end tag. An unknown type is logged and left null.
     */
    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // The fields are assigned directly here because the class has no setters.
            FileShareResponse response = new FileShareResponse();
            // Read while the parser still sits on the allocate start tag, before any call to next
            // moves past it.
            String type = parser.getAttributeValue(null, "type");
            if (type != null) {
                try {
                    // valueOf matches the exact constant name: "mfs" maps to mfs, while "MFS" or
                    // any other value throws, is logged and leaves serverType null.
                    response.serverType = FileServerType.valueOf(type);
                } catch (IllegalArgumentException e) {
                    ElvavoLog.error("FileShareResponse", "Unknown file server type: " + type);
                }
            }
            // Walks parser events until the allocate end tag. END_DOCUMENT also stops the loop, so
            // input that ends early cannot make it spin. Start tags other than url and token fall
            // through and are skipped.
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("url".equals(parser.getName())) {
                        // nextText consumes the element text and leaves the parser on the url end
                        // tag, which the loop then passes over.
                        response.url = parser.nextText();
                    } else if ("token".equals(parser.getName())) {
                        response.token = parser.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG && FileShareRequest.ELEMENT.equals(parser.getName())) {
                    break;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return response;
        }
    }
}
