package servers.messaging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.io.StringReader;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import servers.verify.Verify;
import servers.xmpp.FileShare;
import servers.xmpp.Xmpp;

/**
 * Part of the replacement messaging server (stands in for the SDK's user management service,
 * mgmt.elvavo.com): the JSON requests of com.elvavo.management.messages (their sdk/ and v2/ forms)
 * in the elvavo-request IQ, and the rate query (urn:elvavo:rpc, node "rate"). Number validation
 * makes a code per request and logs it; sign-up takes that code, or a verification that the
 * verification service (Verify) saw succeed, and makes the account in Users, named by its number in E.164
 * form with its plus ("+8613912346001"), as the app writes JIDs from numbers; login, profiles,
 * preferences, push tokens, address books, further numbers and devices are kept per account, and a
 * saved profile goes to the user's contacts (profileSaved) and is read for a new contact (profile); sign-up
 * and login hand out the provisioning (the user's PIN and allocations pointing back at this server, which
 * nothing changes, so none is pushed) with the call server (SBC) of the user's country (callServer),
 * for which the rates come from data/messaging/rates.json.
 */
public class Management implements Component {

    static final ObjectMapper JSON = new ObjectMapper();

    /** What the service keeps for a user, beside Users. */
    static final class Account {
        final String name;
        final String carrier;
        final Users.User user;
        final Map<String, String> profile = new LinkedHashMap<>();
        final Map<String, String> preferences = new LinkedHashMap<>();
        final Set<String> phones = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
        final Map<String, Set<String>> addressBook = new LinkedHashMap<>();
        final ObjectNode pushTokens = JSON.createObjectNode();
        boolean verified;

        Account(Users.User user, String carrier) {
            this.name = user.name;
            this.user = user;
            this.carrier = carrier;
            if (user.phone != null) {
                phones.add(e164(user.phone, "CN"));
            }
        }
    }

    /** A number validation started: its phone and code. */
    private static final class Validation {
        final String phone;
        final String code;

        Validation(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }

    /** Where a saved profile goes, by the user's bare JID: to their contacts, on the XMPP side. */
    public java.util.function.BiConsumer<String, Map<String, String>> profileSaved = (jid, profile) -> { };
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Validation> validations = new ConcurrentHashMap<>();
    private final Users users;
    private final Verify verify;
    private final JsonNode rates;
    private final SecureRandom random = new SecureRandom();

    public Management(Users users, Verify verify, File dataDir) throws Exception {
        this.users = users;
        this.verify = verify;
        rates = JSON.readTree(new File(dataDir, "messaging/rates.json"));
    }

    /** The code made for a number validation (as its log tells it), or null. */
    public String code(String validationRequestId) {
        Validation v = validations.get(validationRequestId);
        return v == null ? null : v.code;
    }

    /** The child element, parsed. */
    static Element element(String child) throws Fault {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(child))).getDocumentElement();
        } catch (Exception e) {
            throw new Fault("bad-request", "not XML: " + e.getMessage());
        }
    }

    static JsonNode payload(Element element) throws Fault {
        try {
            return JSON.readTree(element.getTextContent());
        } catch (Exception e) {
            throw new Fault("bad-request", "not JSON: " + e.getMessage());
        }
    }

    static String local(String jid) {
        String bare = jid == null ? "" : jid.replaceAll("/.*", "");
        return bare.contains("@") ? bare.substring(0, bare.indexOf('@')) : bare;
    }

    /** A number in E.164 form, from its digits and region (or with its calling code). */
    static String e164(String number, String region) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String n = number.startsWith("+") || region == null ? "+" + number.replaceAll("\\D", "") : number;
            return util.format(util.parse(n, region == null ? null : region.toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            return "+" + number.replaceAll("\\D", "");
        }
    }

    Account byPhone(String e164) {
        for (Account a : accounts.values()) {
            if (a.phones.contains(e164)) {
                return a;
            }
        }
        return null;
    }

    static ArrayNode attributes(Map<String, String> values) {
        ArrayNode list = JSON.createArrayNode();
        values.forEach((k, v) -> list.addObject().put("name", k).put("value", v));
        return list;
    }

    private static void putAll(Map<String, String> into, JsonNode attributes) {
        for (JsonNode a : attributes) {
            into.put(a.path("name").asText(), a.path("value").asText(null));
        }
    }

    @Override
    public String answer(String from, String type, String child) throws Fault {
        try {
            return reply(from, child);
        } catch (RuntimeException e) {
            throw new Fault("bad-request", String.valueOf(e), 41, "BAD_REQUEST");
        }
    }

    private String reply(String from, String child) throws Fault {
        Element element = element(child);
        JsonNode in = payload(element);
        if ("query".equals(element.getNodeName())) {
            return "<query xmlns=\"urn:elvavo:rpc\" node=\"rate\"><![CDATA[" + rates(in) + "]]></query>";
        }
        ObjectNode out = JSON.createObjectNode();
        String kind = in.path("@type").asText();
        switch (kind) {
            case "NumberValidationRequest": {
                String phone = e164(in.path("phoneNumber").asText(), in.path("country").asText(null));
                String id = UUID.randomUUID().toString();
                Validation v = new Validation(phone, digits(4));
                validations.put(id, v);
                System.out.println("mgmt: " + in.path("type").asText("SMS") + " validation code for " + phone + ": " + v.code);
                out.put("@type", "NumberValidationResponse").put("validationRequestId", id).put("phoneNumber", phone);
                break;
            }
            case "UserSignupRequest":
            case "UserSignupRequestV2": {
                boolean v2 = kind.endsWith("V2");
                JsonNode identity = in.path("userIdentity");
                String region = v2 ? identity.path("countryCode").asText(null) : in.path("countryCode").asText(null);
                String phone = e164(v2 ? identity.path("identifier").asText() : in.path("phoneNumber").asText(), region);
                String validationType = in.path("validationType").asText("");
                boolean unverified = in.path("nonVerifiedMode").asBoolean();
                if (!unverified) {
                    String id = in.path("validationRequestId").asText(null);
                    Validation v = id == null ? null : validations.get(id);
                    if ("VERIFICATION_SDK".equals(validationType)) {
                        if (verify == null || !verify.verified(id, phone.substring(1))) {
                            throw new Fault("not-authorized", phone + " is not verified", 6, "UNVALIDATED_NUMBER");
                        }
                    } else if (v == null || !v.phone.equals(phone)) {
                        throw new Fault("not-authorized", "no validation " + id + " for " + phone, 3, "INVALID_TRANSACTION_ID");
                    } else if (!v.code.equals(in.path("smsValidationCode").asText())) {
                        throw new Fault("not-authorized", "wrong code for " + phone, 2, "INVALID_CONFIRMATION_NUMBER");
                    }
                    validations.remove(id);
                } else if (accounts.containsKey(phone) && !accounts.get(phone).devices.contains(in.path("deviceId").asText())) {
                    throw new Fault("not-authorized", phone + " signs up on a new device", 49, "VALIDATION_NEEDED");
                }
                String carrier = in.path(v2 ? "carrierIdentifier" : "carrierName").asText(from.replaceAll("^[^@]*@|/.*$", ""));
                signup(out, v2 ? "UserSignupResponseV2" : "UserSignupResponse", phone, phone, carrier, in,
                        v2 ? identity.path("profileAttributes") : in.path("userProfile"), !unverified);
                break;
            }
            case "SDKUserSignupRequest": {
                String name = in.path("sourceNetworkId").asText();
                ArrayNode attrs = JSON.createArrayNode();
                attrs.addObject().put("name", "com.elvavo.user.profile.name").put("value", in.path("sourceNetworkDisplayName").asText(""));
                signup(out, "SDKUserSignupResponse", name, null, in.path("carrierName").asText(from.replaceAll("^[^@]*@|/.*$", "")), in, attrs, true);
                break;
            }
            case "UserLoginRequest": {
                Account a = accounts.get(local(in.path("username").asText()));
                if (a == null) {
                    throw new Fault("not-authorized", "no such user", 7, "UNSIGNED_NUMBER_LOGIN");
                } else if (!a.devices.contains(in.path("deviceId").asText())) {
                    throw new Fault("not-authorized", "unknown or deactivated device", 10, "UNKNOWN_DEVICE");
                }
                out.put("@type", "UserLoginResponse");
                out.set("creditInfo", credit());
                String version = rates.path("rateTable").path("version").asText();
                if (!version.equals(in.path("ratesVersion").asText())) {
                    out.set("rateTable", rates.path("rateTable"));
                }
                out.put("chargingRateEtag", rates.path("chargingRateEtag").asText());
                out.put("exchangeRateEtag", rates.path("exchangeRateEtag").asText());
                out.set("provisionalInformation", provision(a));
                break;
            }
            case "GetUserProfileRequest": {
                ArrayNode found = out.put("@type", "GetUserProfileResponse").putArray("queryResponses");
                for (JsonNode q : in.path("targetProfileQuery")) {
                    Account a = known(q.path("username").asText(), q.path("carrierName").asText(null));
                    if (a != null) {
                        Map<String, String> values = new LinkedHashMap<>(a.profile);
                        if (!q.path("allAttributes").asBoolean() && q.path("requestedAttributes").isArray()) {
                            Set<String> wanted = new LinkedHashSet<>();
                            q.path("requestedAttributes").forEach(n -> wanted.add(n.asText()));
                            values.keySet().retainAll(wanted);
                        }
                        found.addObject().put("username", a.name).put("carrierName", a.carrier).set("attributes", attributes(values));
                    }
                }
                break;
            }
            case "UpdateUserProfileRequest":
                putAll(self(from).profile, in.path("userProfile"));
                profileSaved.accept(from.replaceAll("/.*", ""), self(from).profile);
                break;
            case "UserPreferencesRequest": {
                Account a = self(from);
                for (JsonNode p : in.path("attributes")) {
                    if ("REMOVE".equals(p.path("action").asText())) {
                        a.preferences.remove(p.path("name").asText());
                    } else {
                        a.preferences.put(p.path("name").asText(), p.path("value").asText(null));
                    }
                }
                break;
            }
            case "UpdatePushTokenRequest":
            case "SDKUpdatePushTokenRequest": {
                Account a = self(from);
                a.pushTokens.setAll((ObjectNode) in.path("pushTokens"));
                out.put("@type", kind.replace("Request", "Response")).set("pushTokens", a.pushTokens);
                break;
            }
            case "SyncAddressBookRequest": {
                Account a = self(from);
                if (in.path("clearPreviousData").asBoolean()) {
                    a.addressBook.clear();
                }
                in.path("deletedEntries").forEach(n -> a.addressBook.remove(n.asText()));
                for (JsonNode entry : in.path("updatedEntries")) {
                    Set<String> numbers = new LinkedHashSet<>();
                    for (JsonNode p : entry.path("phoneNumbers")) {
                        numbers.add(e164(p.path("normalizedNumber").asText(p.path("phoneNumber").asText()), "CN"));
                    }
                    a.addressBook.put(entry.path("uid").asText(), numbers);
                }
                ArrayNode found = out.put("@type", "SyncAddressBookResponse").putArray("applicationUsers");
                for (Map.Entry<String, Set<String>> entry : a.addressBook.entrySet()) {
                    for (String phone : entry.getValue()) {
                        Account other = byPhone(phone);
                        if (other != null && other != a) {
                            ObjectNode user = found.addObject().put("@type", "MUMSABUser").put("phoneNumber", phone);
                            user.putArray("contactsInAddressBook").addObject().put("uid", entry.getKey()).put("phoneNumber", phone);
                            user.putArray("carriers").add(other.carrier);
                        }
                    }
                }
                break;
            }
            case "AdditionIdentitySignupRequest": {
                Account a = self(from);
                String phone = e164(in.path("phoneNumber").asText(), in.path("countryCode").asText(null));
                Account owner = byPhone(phone);
                if (owner != null && owner != a) {
                    throw new Fault("conflict", phone + " belongs to another user", 53, "IDENTITY_ALREADY_TAKEN");
                }
                a.phones.add(phone);
                out.put("@type", "AdditionIdentitySignupResponse").put("e164PhoneNumber", phone);
                break;
            }
            case "AdditionIdentityRemoveRequest": {
                Account a = self(from);
                String phone = e164(in.path("phoneNumber").asText(), in.path("countryCode").asText(null));
                if (phone.equals(a.user.phone) || !a.phones.remove(phone)) {
                    throw new Fault("item-not-found", phone + " is no further number of this user");
                }
                out.put("@type", "AdditionIdentityRemoveResponse").put("e164PhoneNumber", phone);
                break;
            }
            case "DeactivateDeviceRequest":
                deactivate(self(from), in.path("targetDeviceId").asText(), false, null);
                break;
            case "DeactivateAllDevices":
                deactivate(self(from), null, true, in.path("includeThis").asBoolean() ? null : in.path("deviceId").asText());
                break;
            case "SDKUserDeactivationRequest":
                deactivate(self(from), in.path("deviceId").asText(), false, null);
                break;
            default:
                throw new Fault("feature-not-implemented", "no such request: " + kind);
        }
        out.put("requestId", in.path("requestId").asText(null));
        return "<elvavo-response xmlns=\"jabber:iq:elvavo:management\"><![CDATA[" + out + "]]></elvavo-response>";
    }

    /** A user's saved profile, by JID (empty when none): the XMPP side hands it to a new contact. */
    public Map<String, String> profile(String jid) {
        Account a = accounts.get(local(jid));
        return a == null ? Map.of() : a.profile;
    }

    /** The account of a user the service knows, made for a user of Users that signed up elsewhere. */
    private Account known(String name, String carrier) {
        Users.User user = users.get(name);
        return user == null ? accounts.get(name) : accounts.computeIfAbsent(name, n -> new Account(user, carrier));
    }

    private Account self(String from) throws Fault {
        Account a = known(local(from), from.replaceAll("^[^@]*@|/.*$", ""));
        if (a == null) {
            throw new Fault("not-authorized", "no such user: " + from, 15, "UNKNOWN_USER_AT_CARRIER");
        }
        return a;
    }

    private void signup(ObjectNode out, String type, String name, String phone, String carrier, JsonNode in,
                        JsonNode profile, boolean verified) {
        String password = UUID.randomUUID().toString();
        Account a = known(name, carrier);
        boolean existing = a != null;
        if (a == null) {
            a = new Account(users.add(name, phone, password), carrier);
            accounts.put(name, a);
        }
        a.user.password = password;
        a.verified |= verified;
        putAll(a.profile, profile);
        String device = in.path("deviceId").asText(null);
        boolean newDevice = device != null && a.devices.add(device);
        out.put("@type", type).put("signupResult", !existing ? "NEW_USER" : newDevice ? "NEW_DEVICE" : "EXISTING_USER");
        out.put("elvavoId", name).put("username", name).put("carrierName", a.carrier).put("password", password);
        out.put("e164PhoneNumber", phone).put("ssoToken", UUID.randomUUID().toString());
        out.put("deviceSecret", UUID.randomUUID().toString()).put("verified", a.verified);
        out.set("userProfile", attributes(a.profile));
        out.set("preferences", attributes(a.preferences));
        out.set("creditInfo", credit());
        out.set("provisionalInformation", provision(a));
    }

    /** A user's PIN: the user name without its plus (the SDK takes only letters and digits for a PIN). */
    static String pin(String name) {
        return name.replaceAll("[^A-Za-z0-9]", "");
    }

    /** The provision of a user with a number also carries the call server of its country. */
    private static ObjectNode provision(Account a) {
        ObjectNode info = provision(a.name);
        if (!a.phones.isEmpty()) {
            callServer(info, a.phones.iterator().next());
        }
        return info;
    }

    /**
     * What the SDK keeps as its provision info: the user's PIN (pin, which Search finds)
     * and the allocations it reads, both pointing back here: the IM servers its Channel connects to
     * and the file server whose URI it builds file addresses on.
     */
    public static ObjectNode provision(String name) {
        ObjectNode info = JSON.createObjectNode();
        info.set("attributes", attributes(Map.of("com.elvavo.user.pin", pin(name))));
        ArrayNode list = info.putArray("allocations");
        allocation(list, "IM", Xmpp.HOSTS[0], "443", "xmpps", "MAIN");
        allocation(list, "IM", Xmpp.HOSTS[1], "443", "xmpps", "FALLBACK");
        allocation(list, "FS", FileShare.HOST, "80", "http", "MAIN");
        return info;
    }

    private static void allocation(ArrayNode list, String type, String host, String port, String protocol, String priority) {
        list.addObject().put("type", type).put("host", host).put("port", port).put("protocol", protocol)
                .set("attributes", attributes(Map.of("com.elvavo.resource.priority", priority)));
    }

    private void deactivate(Account a, String device, boolean all, String keep) {
        if (all) {
            a.devices.retainAll(keep == null ? Set.of() : Set.of(keep));
        } else {
            a.devices.remove(device);
        }
        if (a.devices.isEmpty()) {
            a.user.password = null;
        }
    }

    /** Adds to a provision the call server (SBC) of the user's number's country, the origin the SDK asks rates for. */
    private static void callServer(ObjectNode provision, String e164) {
        try {
            String country = PhoneNumberUtil.getInstance().getRegionCodeForNumber(PhoneNumberUtil.getInstance().parse(e164, null));
            provision.withArray("allocations").addObject().put("type", "SBC").put("host", servers.xmpp.Xmpp.HOSTS[0]).put("port", "443")
                    .put("protocol", "sips").set("attributes", attributes(Map.of("com.elvavo.resource.priority", "MAIN", "com.elvavo.resource.country", country)));
        } catch (Exception e) {
            // stored numbers are E.164: none fails
        }
    }

    private ObjectNode credit() {
        return JSON.createObjectNode().put("currentBalance", 0.0).put("creditExpirationTimestamp", 0L)
                .put("currencyCode", rates.path("currency").asInt()).put("accountStatus", 1).put("creditStatus", 2);
    }

    /** The rate answer: the charging rates from the caller's origin and the exchange rates, each only when its etag changed. */
    private String rates(JsonNode in) {
        ObjectNode out = JSON.createObjectNode().put("@type", "GetRatesResponse");
        out.put("chargingRateEtag", rates.path("chargingRateEtag").asText());
        out.put("exchangeRateEtag", rates.path("exchangeRateEtag").asText());
        if (!rates.path("chargingRateEtag").asText().equals(in.path("chargingRateEtag").asText())) {
            ArrayNode list = out.putArray("chargingRates");
            String origin = in.path("originCountryCode").asText(null);
            for (JsonNode set : rates.path("chargingRates")) {
                ObjectNode copy = set.deepCopy();
                ArrayNode kept = copy.putArray("rates");
                for (JsonNode r : set.path("rates")) {
                    if (origin == null || origin.equalsIgnoreCase(r.path("originArea").asText())) {
                        kept.add(r);
                    }
                }
                list.add(copy);
            }
        }
        if (!rates.path("exchangeRateEtag").asText().equals(in.path("exchangeRateEtag").asText())) {
            out.set("exchangeRates", rates.path("exchangeRates"));
        }
        return out.toString();
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
