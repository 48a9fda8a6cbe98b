/*
 * Creates search-service request IQs and parses their replies. Each of the two factory methods
 * wraps a request object in an IQ subclass of ManagementRequestIQ. That subclass supplies the
 * search host, the muss-request element and the namespace. register installs ResponseProvider for
 * muss-response; it collects the element's text as JSON and maps it onto a MUMSResponse wrapped in
 * a PayloadIQ.
 */
package com.elvavo.channel.packet.muss;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ManagementRequestIQ;
import com.elvavo.channel.packet.PayloadIQ;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.MUMSResponse;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsRequest;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Builds the user search service (MUSS) requests. They go like management requests, as JSON in
 * &lt;muss-request xmlns="jabber:iq:elvavo:search"&gt;, to the search component; the reply
 * &lt;muss-response&gt; is read into a PayloadIQ holding the response object its "@type" names.
 */
public class MussIqFactory {

    public static final String REQUEST_ELEMENT = "muss-request";
    public static final String RESPONSE_ELEMENT = "muss-response";
    public static final String NAMESPACE = "jabber:iq:elvavo:search";

    /**
     * Only static members are used, so no instance is ever made.
     */
    private MussIqFactory() {
    }

    public static GetRecommendationsIq createGetRecommendations(MUSSGetRecommendationsRequest request) {
        return new GetRecommendationsIq(request);
    }

    public static FindSingleUserIq createFindSingleUser(MUSSFindSingleUserRequest request) {
        return new FindSingleUserIq(request);
    }

    /**
     * Must run before replies arrive, or Smack has no provider for the muss-response element.
     */
    public static void register() {
        ProviderManager.addIQProvider(RESPONSE_ELEMENT, NAMESPACE, new ResponseProvider());
    }

    /**
     * Settings shared by both search IQs: type GET, a fixed host as default recipient, and the
     * request element and namespace. The request object is handed to ManagementRequestIQ as its
     * payload.
     */
    public static abstract class MussIq extends ManagementRequestIQ {
        protected MussIq(Object payload) {
            super(payload);
            setType(IQ.Type.GET);
        }

        @Override
        public String getDefaultRecipient() {
            // The same host name is returned for every search request.
            return "search.elvavo.com";
        }

        @Override
        protected String getChildType() {
            return REQUEST_ELEMENT;
        }

        @Override
        protected String getChildNameSpace() {
            return NAMESPACE;
        }
    }

    /**
     * The two subclasses differ only in the request type their constructor accepts, so each
     * factory method pairs one request class with one IQ class.
     */
    public static class GetRecommendationsIq extends MussIq {
        public GetRecommendationsIq(MUSSGetRecommendationsRequest request) {
            super(request);
        }
    }

    public static class FindSingleUserIq extends MussIq {
        public FindSingleUserIq(MUSSFindSingleUserRequest request) {
            super(request);
        }
    }

    /**
     * Reads the JSON text of &lt;muss-response&gt; and leaves the parser on its end tag. JSON that
     * cannot be read gives a PayloadIQ with a null payload.
     */
    public static class ResponseProvider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Text can arrive as several TEXT events, so all chunks are joined before parsing.
            StringBuilder json = new StringBuilder();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    json.append(parser.getText());
                } else if (eventType == XmlPullParser.END_TAG && RESPONSE_ELEMENT.equals(parser.getName())) {
                    break;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            MUMSResponse payload = null;
            try {
                payload = JsonMapper.getObjectMapper().readValue(json.toString(), MUMSResponse.class);
            } catch (Exception e) {
                ElvavoLog.errorWithThrowable("MussIqFactory", "Cannot read search response", e);
            }
            return new PayloadIQ<MUMSResponse>(payload);
        }
    }
}
