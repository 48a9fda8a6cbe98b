package servers.messaging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Part of the replacement messaging server (stands in for the SDK's user search service,
 * search.elvavo.com): the muss-request IQ of com.elvavo.channel.packet.muss. A single user is
 * found by phone number (unless that user's privacy preference excludes it) or by PIN (the user
 * name without its plus); recommendations are the users whose numbers the caller's synced address book holds.
 */
public class Search implements Component {

    private static final String EXCLUDE_PHONE = "com.elvavo.privacy.exclude.search.direct.phone";

    private final Management management;
    /** Whether the second user is on the first one's roster (the XMPP side may set it). */
    public volatile BiPredicate<String, String> friends = (user, other) -> false;

    public Search(Management management) {
        this.management = management;
    }

    @Override
    public String answer(String from, String type, String child) throws Fault {
        try {
            return reply(from, child);
        } catch (RuntimeException e) {
            throw new Fault("bad-request", String.valueOf(e));
        }
    }

    private String reply(String from, String child) throws Fault {
        JsonNode in = Management.payload(Management.element(child));
        String self = Management.local(from);
        ObjectNode out = Management.JSON.createObjectNode();
        switch (in.path("@type").asText()) {
            case "FindSingleUserRequest": {
                String value = in.path("attributeValue").asText();
                Management.Account found = null;
                if ("PIN".equals(in.path("attributeType").asText())) {
                    for (Management.Account a : management.accounts.values()) {
                        found = value.equals(Management.pin(a.name)) ? a : found;
                    }
                } else {
                    String digits = value.replaceAll("\\D", "");
                    for (Management.Account a : management.accounts.values()) {
                        for (String phone : a.phones) {
                            if (digits.length() >= 7 && phone.endsWith(digits) && !"true".equals(a.preferences.get(EXCLUDE_PHONE))) {
                                found = a;
                            }
                        }
                    }
                }
                out.put("@type", "FindSingleUserResponse");
                if (found != null) {
                    out.putObject("result").put("username", found.name).put("carrierName", found.carrier)
                            .put("friend", friends.test(self, found.name)).set("attributes", Management.attributes(found.profile));
                }
                break;
            }
            case "GetRecommendationsRequest": {
                ArrayNode list = out.put("@type", "GetRecommendationsResponse").putArray("recommendations");
                Management.Account me = management.accounts.get(self);
                if (me != null) {
                    for (Set<String> numbers : me.addressBook.values()) {
                        for (String phone : numbers) {
                            Management.Account other = management.byPhone(phone);
                            if (other != null && other != me && !friends.test(self, other.name)) {
                                list.addObject().put("username", other.name).put("carrierName", other.carrier)
                                        .put("reason", "ADDRESS_BOOK").put("verified", true).put("promoted", false)
                                        .set("attributes", Management.attributes(other.profile));
                            }
                        }
                    }
                }
                break;
            }
            default:
                throw new Fault("feature-not-implemented", "no such search: " + in.path("@type").asText());
        }
        out.put("requestId", in.path("requestId").asText(null));
        return "<muss-response xmlns=\"jabber:iq:elvavo:search\"><![CDATA[" + out + "]]></muss-response>";
    }
}
