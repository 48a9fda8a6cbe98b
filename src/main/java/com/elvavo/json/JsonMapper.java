/*
 * Builds one shared Jackson ObjectMapper when the class loads and hands it out through
 * getObjectMapper; ElvavoJsonMessageFactory, for example, parses message bodies with it. Because
 * the mapper is set up once in a static initializer, every caller shares the same settings and
 * subtype registrations. Jackson's ObjectMapper is thread-safe for reading and writing once
 * configured, so sharing it needs no locking. A new management message type has to be added to the
 * registerSubtypes list, or a "@type" value naming it cannot be resolved when reading.
 */
package com.elvavo.json;

import com.elvavo.management.messages.GetRatesRequest;
import com.elvavo.management.messages.MUMSAdditionIdentityRemoveRequest;
import com.elvavo.management.messages.MUMSAdditionIdentityRemoveResponse;
import com.elvavo.management.messages.MUMSAdditionIdentitySignupRequest;
import com.elvavo.management.messages.MUMSAdditionIdentitySignupResponse;
import com.elvavo.management.messages.MUMSDeactivateAllDevicesRequest;
import com.elvavo.management.messages.MUMSDeactivateDeviceRequest;
import com.elvavo.management.messages.MUMSGetUserProfileRequest;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.MUMSNumberValidationRequest;
import com.elvavo.management.messages.MUMSNumberValidationResponse;
import com.elvavo.management.messages.MUMSSyncAddressBookRequest;
import com.elvavo.management.messages.MUMSSyncAddressBookResponse;
import com.elvavo.management.messages.MUMSUpdatePushTokenRequest;
import com.elvavo.management.messages.MUMSUpdatePushTokenResponse;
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
import com.elvavo.management.messages.dto.MUMSABEntity;
import com.elvavo.management.messages.dto.MUMSABUser;
import com.elvavo.management.messages.sdk.MUMSSDKUpdatePushTokenRequest;
import com.elvavo.management.messages.sdk.MUMSSDKUpdatePushTokenResponse;
import com.elvavo.management.messages.sdk.MUMSSDKUserDeactivationRequest;
import com.elvavo.management.messages.sdk.MUMSSDKUserSignupRequest;
import com.elvavo.management.messages.sdk.MUMSSDKUserSignupResponse;
import com.elvavo.management.messages.v2.MUMSUserSignupRequestV2;
import com.elvavo.management.messages.v2.MUMSUserSignupResponseV2;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one Jackson mapper of the SDK. Management messages carry their type name in "@type", so
 * every message class sent or read is registered here under its @JsonTypeName.
 */
public class JsonMapper {

    /**
     * static final means the mapper is built exactly once, on first use of the class, and is never
     * replaced.
     */
    private static final ObjectMapper mapper = createMapper();

    private JsonMapper() {
    }

    /**
     * All configuration happens here, before the mapper is published. Jackson expects settings to
     * be fixed before a mapper is first used.
     */
    private static ObjectMapper createMapper() {
        ObjectMapper result = new ObjectMapper();
        // Replies may carry fields this client does not know, and nulls are left out when sending.
        result.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        result.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Jackson maps a "@type" name to a class only among registered subtypes. Each name comes
        // from that class's @JsonTypeName, so two classes with the same name would clash, and a
        // class left out of this list cannot be read by name. The two address-book classes,
        // MUMSABEntity and MUMSABUser, are registered alongside the request and response messages.
        result.registerSubtypes(
                MUMSNumberValidationRequest.class, MUMSNumberValidationResponse.class,
                MUMSUserSignupRequest.class, MUMSUserSignupResponse.class,
                MUMSUserSignupRequestV2.class, MUMSUserSignupResponseV2.class,
                MUMSUserLoginRequest.class, MUMSUserLoginResponse.class,
                MUMSUpdatePushTokenRequest.class, MUMSUpdatePushTokenResponse.class,
                MUMSGetUserProfileRequest.class, MUMSGetUserProfileResponse.class,
                MUMSUpdateUserProfileRequest.class, MUMSUserPreferencesRequest.class,
                MUMSSyncAddressBookRequest.class, MUMSSyncAddressBookResponse.class,
                MUMSAdditionIdentitySignupRequest.class, MUMSAdditionIdentitySignupResponse.class,
                MUMSAdditionIdentityRemoveRequest.class, MUMSAdditionIdentityRemoveResponse.class,
                MUMSDeactivateDeviceRequest.class, MUMSDeactivateAllDevicesRequest.class,
                MUSSGetRecommendationsRequest.class, MUSSGetRecommendationsResponse.class,
                MUSSFindSingleUserRequest.class, MUSSFindSingleUserResponse.class,
                MUMSSDKUserSignupRequest.class, MUMSSDKUserSignupResponse.class,
                MUMSSDKUpdatePushTokenRequest.class, MUMSSDKUpdatePushTokenResponse.class,
                MUMSSDKUserDeactivationRequest.class,
                GetRatesRequest.class,
                MUMSABEntity.class, MUMSABUser.class);
        // Only the fully configured mapper is returned and stored in the static field.
        return result;
    }

    public static ObjectMapper getObjectMapper() {
        // Callers get the shared instance itself, so any setting a caller changes on it would
        // affect every other user of the mapper.
        return mapper;
    }
}
