/*
 * Talks to the messaging server's components directly, with no network connection in between. Each
 * SDK request packet is rendered to its child XML and handed to a named component with a sender
 * address and an IQ type, and the XML answer is parsed back with the SDK's provider. mgmt sends to
 * the management component as a set and reads a ManagementResponseIQ. search sends to the search
 * component as a get and reads a payload. The single test is one ordered story in which later
 * steps need earlier state: Ann and Bo sign up before the profile, search and address-book steps,
 * and Ann's device is deactivated last.
 */
package cn.com.jallatec.xiaoka.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Xml;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ManagementRequestIQ;
import com.elvavo.channel.packet.ManagementResponseIQ;
import com.elvavo.channel.packet.PayloadIQ;
import com.elvavo.channel.packet.muss.MussIqFactory;
import com.elvavo.channel.provider.ResponseIQProvider;
import com.elvavo.management.messages.GetRatesQueryPacket;
import com.elvavo.management.messages.GetRatesRequest;
import com.elvavo.management.messages.GetRatesResponse;
import com.elvavo.management.messages.MUMSDeactivateDeviceRequest;
import com.elvavo.management.messages.MUMSGetUserProfileRequest;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.MUMSNumberValidationRequest;
import com.elvavo.management.messages.MUMSNumberValidationResponse;
import com.elvavo.management.messages.MUMSSyncAddressBookRequest;
import com.elvavo.management.messages.MUMSSyncAddressBookResponse;
import com.elvavo.management.messages.MUMSUpdateUserProfileRequest;
import com.elvavo.management.messages.MUMSUserLoginRequest;
import com.elvavo.management.messages.MUMSUserLoginResponse;
import com.elvavo.management.messages.MUMSUserPreferencesRequest;
import com.elvavo.management.messages.MUMSUserSignupRequest;
import com.elvavo.management.messages.MUMSUserSignupResponse;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.MUSSGetRecommendationsRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsResponse;
import com.elvavo.management.messages.dto.MUMSABUser;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.management.messages.dto.MUMSPhoneInAddressBook;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.management.messages.dto.MUMSProfileQuery;
import com.elvavo.management.messages.enums.AttributeAction;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.type.ElvavoError;

import java.io.StringReader;
import java.util.Collections;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.xmlpull.v1.XmlPullParser;

import cn.com.jallatec.xiaoka.map.Backend;
import servers.messaging.Component;

/**
 * The messaging server's management and search services, asked with the SDK's own request
 * packets and answered in what the SDK's own providers and message classes read: a number is
 * validated by code (a wrong one refused), signs up and logs in; a second user's profile edit is
 * read back, the user is found by phone until a privacy preference hides the number, and is
 * recommended from the address book; rates follow the caller's origin; a deactivated device can no
 * longer log in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagingRequestsTest {

    /**
     * The carrier name sent in sign-ups and logins, and also the domain of every sender address
     * built here.
     */
    private static final String CARRIER = "jallatec.m800-api.com";

    @BeforeClass
    public static void startServers() throws Exception {
        // Starts the whole backend; the helpers below reach its components and user store through
        // Backend.servers.
        Backend.start();
    }

    @AfterClass
    public static void stopServers() {
        Backend.stop();
    }

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is on so the providers can see element namespaces such as
        // urn:elvavo:rpc. nextTag leaves the parser on the answer's first start tag, where parsing
        // begins.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return parser;
    }

    private static <T> T mgmt(String from, Object request, Class<T> type) throws Exception {
        // The request is sent as an IQ set from the given address. A refusal reaches the caller as
        // Component.Fault, as the test's catch blocks show.
        String answer = Backend.servers.components.get("mgmt.elvavo.com").answer(from, "set", new ManagementRequestIQ(request).getChildElementXML());
        return ((ManagementResponseIQ) ResponseIQProvider.getInstance().parseIQ(parser(answer))).readAs(type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T search(String from, ElvavoIQ iq) throws Exception {
        // Search requests go out as IQ get, and the payload is cast, unchecked, to whatever type
        // the caller assigns it to.
        String answer = Backend.servers.components.get("search.elvavo.com").answer(from, "get", iq.getChildElementXML());
        return ((PayloadIQ<T>) new MussIqFactory.ResponseProvider().parseIQ(parser(answer))).getPayload();
    }

    /** Validates the number by SMS and signs it up on device dev-NUMBER, with the code the service made (or a wrong one). */
    private static MUMSUserSignupResponse signUp(String phone, String name, boolean rightCode) throws Exception {
        MUMSNumberValidationRequest validation = new MUMSNumberValidationRequest();
        validation.setPhoneNumber(phone);
        validation.setCountry("CN");
        validation.setType(ValidationType.SMS);
        // Before an account exists, requests come from the signup user at the carrier domain.
        String id = mgmt("signup@" + CARRIER, validation, MUMSNumberValidationResponse.class).getValidationRequestId();
        // Asks the management component for the code it issued under this validation id, which is
        // the code a user would receive by SMS.
        String code = ((servers.messaging.Management) Backend.servers.components.get("mgmt.elvavo.com")).code(id);
        MUMSUserSignupRequest signup = new MUMSUserSignupRequest();
        signup.setPhoneNumber(phone);
        signup.setCountryCode("CN");
        signup.setValidationRequestId(id);
        // A wrong code must differ from the real one, so "0000" is sent unless that is the real
        // code, in which case "1111" is sent.
        signup.setSmsValidationCode(rightCode ? code : code.equals("0000") ? "1111" : "0000");
        signup.setDeviceId("dev-" + phone);
        signup.setCarrierName(CARRIER);
        signup.setUserProfile(Collections.singletonList(new MUMSAttribute("com.elvavo.user.profile.name", name)));
        return mgmt("signup@" + CARRIER, signup, MUMSUserSignupResponse.class);
    }

    private static MUMSUserLoginResponse logIn(String username, String device) throws Exception {
        MUMSUserLoginRequest login = new MUMSUserLoginRequest();
        login.setUsername(username);
        login.setCarrierName(CARRIER);
        login.setDeviceId(device);
        // Every login here sends rates version "0", and the answer carries a rate table that the
        // test reads.
        login.setRatesVersion("0");
        return mgmt(username + "@" + CARRIER, login, MUMSUserLoginResponse.class);
    }

    private static MUSSFindSingleUserResponse findByPhone(String from, String phone) throws Exception {
        MUSSFindSingleUserRequest find = new MUSSFindSingleUserRequest();
        // The lookup is by phone number, and the value is passed on exactly as the caller writes
        // it.
        find.setAttributeType(MUSSFindSingleUserRequest.SearchAttributeType.PHONE_NUMBER);
        find.setAttributeValue(phone);
        return search(from, MussIqFactory.createFindSingleUser(find));
    }

    @Test
    public void signUpLogInProfilesSearchRatesAndDeactivation() throws Exception {
        try {
            // The first attempt uses a wrong code and must fail with the invalid-confirmation
            // error. A fresh validation then lets the same number sign up.
            signUp("13912345101", "Ann", false);
            fail("a wrong code signs up");
        } catch (Component.Fault e) {
            assertEquals(ElvavoError.INVALID_CONFIRMATION_NUMBER.code(), e.code);
        }
        MUMSUserSignupResponse ann = signUp("13912345101", "Ann", true);
        // The username is the number in E.164 form: a plus sign, country code 86, then the 11
        // digits.
        assertEquals("+8613912345101", ann.getUsername());
        assertEquals("+8613912345101", ann.getE164PhoneNumber());
        assertTrue(ann.isVerified());
        // The password returned by sign-up authenticates against the backend's user store.
        assertTrue(Backend.servers.users.authenticate(ann.getUsername(), ann.getPassword()));
        MUMSUserLoginResponse login = logIn(ann.getUsername(), "dev-13912345101");
        // The CN mobile rate of 0.12 is a float, so it is compared within 0.001.
        assertEquals(0.12f, login.getRateTable().getRates().get("CN").getMobileRate(), 0.001f);
        assertEquals(1, login.getCreditInfo().getAccountStatus());
        // Ann's full address, including the phone resource, is the sender of her later requests.
        String a = ann.getUsername() + "@" + CARRIER + "/phone";

        String b = signUp("13912345102", "Bo", true).getUsername() + "@" + CARRIER + "/phone";
        MUMSUpdateUserProfileRequest edit = new MUMSUpdateUserProfileRequest();
        edit.setUserProfile(Collections.singletonList(new MUMSAttribute("com.elvavo.user.profile.name", "Bob")));
        // Passing Object.class means the answer is parsed but its content is not checked.
        mgmt(b, edit, Object.class);
        MUMSGetUserProfileRequest get = new MUMSGetUserProfileRequest();
        MUMSProfileQuery query = new MUMSProfileQuery();
        query.setUsername("+8613912345102");
        query.setCarrierName(CARRIER);
        query.setAllAttributes(true);
        get.setTargetProfileQuery(Collections.singletonList(query));
        // The first attribute of the first query response is read as Bo's name, which the edit
        // above changed from Bo to Bob.
        MUMSAttribute name = mgmt(a, get, MUMSGetUserProfileResponse.class).getQueryResponses().iterator().next().getAttributes().iterator().next();
        assertEquals("Bob", name.getValue());

        assertEquals("+8613912345102", ((MUSSFindSingleUserResponse) findByPhone(a, "+8613912345102")).getResult().getUsername());
        MUMSUserPreferencesRequest hide = new MUMSUserPreferencesRequest();
        hide.setAttributes(Collections.singletonList(new MUMSPreferenceAttribute("com.elvavo.privacy.exclude.search.direct.phone", "true", AttributeAction.SET)));
        mgmt(b, hide, Object.class);
        // After Bo sets the privacy preference, a lookup of his number returns no result.
        assertNull(((MUSSFindSingleUserResponse) findByPhone(a, "13912345102")).getResult());

        MUMSContactInAddressBook contact = new MUMSContactInAddressBook();
        contact.setUid("7");
        MUMSPhoneInAddressBook number = new MUMSPhoneInAddressBook();
        // Though written with spaces and without a country code, the number still matches Bo, and
        // his E.164 form comes back below.
        number.setPhoneNumber("139 1234 5102");
        contact.setPhoneNumbers(Collections.singletonList(number));
        MUMSSyncAddressBookRequest sync = new MUMSSyncAddressBookRequest();
        sync.setUpdatedEntries(Collections.singletonList(contact));
        MUMSABUser known = (MUMSABUser) mgmt(a, sync, MUMSSyncAddressBookResponse.class).getApplicationUsers().iterator().next();
        assertEquals("+8613912345102", known.getPhoneNumber());
        assertEquals(CARRIER, known.getCarriers().iterator().next());
        // With Bo now in Ann's address book, he is her first recommendation.
        MUSSGetRecommendationsResponse recommended = search(a, MussIqFactory.createGetRecommendations(new MUSSGetRecommendationsRequest()));
        assertEquals("+8613912345102", recommended.getRecommendations().get(0).getUsername());

        // Called before the ProviderManager lookup below, which fetches the provider for the query
        // element in urn:elvavo:rpc.
        GetRatesResponse.register();
        GetRatesRequest ratesFromUs = new GetRatesRequest();
        ratesFromUs.setOriginCountryCode("US");
        // The rates query is not wrapped in a management request, so it is sent to the component
        // by hand and parsed with its own provider.
        String answer = Backend.servers.components.get("mgmt.elvavo.com").answer(a, "get", new GetRatesQueryPacket(ratesFromUs).getChildElementXML());
        GetRatesResponse rates = (GetRatesResponse) ((IQProvider) ProviderManager.getIQProvider("query", "urn:elvavo:rpc")).parseIQ(parser(answer));
        // Rates follow the origin: with US as the origin, Ann's first charging rate is the cn-us
        // package.
        assertEquals("cn-us", rates.getChargingRates().get(0).getRates().get(0).getPackageId());
        assertFalse(rates.getExchangeRates().isEmpty());

        MUMSDeactivateDeviceRequest deactivate = new MUMSDeactivateDeviceRequest();
        // Ann deactivates her own device, addressed by the id her sign-up used.
        deactivate.setTargetDeviceId("dev-13912345101");
        mgmt(a, deactivate, Object.class);
        // After deactivation her password no longer authenticates, and a later login from that
        // device is refused as an unknown device.
        assertFalse(Backend.servers.users.authenticate(ann.getUsername(), ann.getPassword()));
        try {
            logIn(ann.getUsername(), "dev-13912345101");
            fail("a deactivated device logs in");
        } catch (Component.Fault e) {
            assertEquals(ElvavoError.UNKNOWN_DEVICE.code(), e.code);
        }
        // Bo's device is untouched and can still log in.
        assertNotNull(logIn("+8613912345102", "dev-13912345102"));
    }
}
