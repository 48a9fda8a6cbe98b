/*
 * Client-side account and messaging operations over a management channel: phone validation,
 * sign-up, login, push-token registration, presence, user search and server-side preferences. The
 * public sign-up variants feed two queueing methods that send at once or first wait in a
 * ConnectWaitTask for the channel to become ready. The reply then passes through
 * handleSignUpResponse, which restores a database backup, stores settings and credentials and then
 * either handles an allocation update or logs in. Every request reads the same state: the channel
 * from getChannel(), the account from getAccount() and the static ElvavoDatabase settings.
 * ClientPreference queues notification values and commits them through searchUsersByPreference.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.Channel;
import com.elvavo.channel.ConnectionConfig;
import com.elvavo.channel.UserJid;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ManagementRequestIQ;
import com.elvavo.channel.packet.ManagementResponseIQ;
import com.elvavo.channel.packet.PayloadIQ;
import com.elvavo.channel.packet.muss.MussIqFactory;
import com.elvavo.connect.UserSearchHandler;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.AdditionalIdentityRecord;
import com.elvavo.database.AppDatabase;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.SettingValue;
import com.elvavo.database.SuggestedProfile;
import com.elvavo.management.messages.MUMSNumberValidationRequest;
import com.elvavo.management.messages.MUMSUpdatePushTokenRequest;
import com.elvavo.management.messages.MUMSUpdatePushTokenResponse;
import com.elvavo.management.messages.MUMSUserLoginRequest;
import com.elvavo.management.messages.MUMSUserLoginResponse;
import com.elvavo.management.messages.MUMSUserPreferencesRequest;
import com.elvavo.management.messages.MUMSUserSignupRequest;
import com.elvavo.management.messages.MUMSUserSignupResponse;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsResponse;
import com.elvavo.management.messages.dto.MUMSApplication;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.management.messages.dto.MUMSPushToken;
import com.elvavo.management.messages.dto.MUMSPushTokenValue;
import com.elvavo.management.messages.dto.MUMSSocialIdentity;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.management.messages.dto.RateTable;
import com.elvavo.management.messages.dto.SocialGraphEntry;
import com.elvavo.management.messages.dto.UserRecommendation;
import com.elvavo.management.messages.enums.AttributeAction;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.management.messages.v2.MUMSUserSignupRequestV2;
import com.elvavo.management.messages.v2.MUMSUserSignupResponseV2;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.Platform;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.AesCrypto;
import com.elvavo.utils.DeviceInfo;
import com.elvavo.utils.ExecutorTask;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each public request method returns a status code: NOT_CONNECTED_SERVER when there is no channel,
 * otherwise the channel's send status. The server reply arrives later through the given callback.
 */
public class ElvavoConnectMassMarketImpl extends ConnectionManager
									    implements UserSearchHandler {

	private static final String LOG_TAG = ElvavoConnectMassMarketImpl.class.getSimpleName();

	public ElvavoConnectMassMarketImpl(ConnectionConfiguration config) {
		super(config);

		// Registers this instance as the connection ContactSyncTask uses, so building a second
		// instance replaces the one the sync task talks to.
		ContactSyncTask.setConnection(this);
	}
	
	/**
	 * The request is built before the channel check, so with no channel nothing is sent and only
	 * the error code comes back. The caller's callback receives the raw reply and no settings are
	 * stored here.
	 */
	public int validatePhoneNumber(String phoneNumber, String countryCode, String language, ValidationType validationType, final ElvavoIQCallback callback) {
		final Channel channel = getChannel();

		MUMSNumberValidationRequest numberValidationRequest = new MUMSNumberValidationRequest();
		
		numberValidationRequest.setPhoneNumber(phoneNumber);
		numberValidationRequest.setCountry(countryCode);
		numberValidationRequest.setLanguage(language);
		numberValidationRequest.setType(validationType);
		numberValidationRequest.setApplicationKey(getAccount().getApplicationKey());
		
		final ManagementRequestIQ requestIq = new ManagementRequestIQ();
		requestIq.setPayload(numberValidationRequest);
		
		if (channel == null) {
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}
		
		return channel.sendIQ(requestIq, callback);
	}

	/**
	 * Uses the legacy request with nonVerifiedMode true and assisted false, so the validation type
	 * worked out in queueSignUp is null.
	 */
	public int signUp(String msisdn, String country, String nickname, String language, final ElvavoIQCallback callback) {
		return signUpWithOptions(msisdn, country, nickname, language, true, false, callback);
	}
	
	/**
	 * Uses the V2 request with no validation request id, no SMS code and no validation type, in
	 * non-verified mode with assisted false.
	 */
	public int signUpBySdk(String msisdn, String country, String nickname, String language, ElvavoIQCallback callback) {
        return queueSignUpWithType(msisdn, country, null, null, null, language, true, nickname , false, callback);
    }
	
	public int signUpWithOptions(final String phoneNumber, final String countryCode, String profileName, String language,
								 final boolean nonVerifiedMode, final boolean assisted, final ElvavoIQCallback callback) {
		return queueSignUp(phoneNumber, countryCode, null, null, language, nonVerifiedMode, profileName, assisted, callback);
	}

	public int signUpWithValidationCode(final String phoneNumber, final String countryCode, final String validationRequestId,
                                        String profileName, String language, final ElvavoIQCallback callback) {
		// With nonVerifiedMode false and assisted true, queueSignUp puts VERIFICATION_SDK in the
		// legacy request.
		return queueSignUp(phoneNumber, countryCode, validationRequestId, null, language, false, profileName, true, callback);
	}

	public int signUpWithSdkVerification(final String phoneNumber, final String countryCode, final String validationRequestId,
                                          String profileName, String language, final ElvavoIQCallback callback) {
		// Passes VERIFICATION_SDK as an explicit type to the V2 request, with assisted false.
		return queueSignUpWithType(phoneNumber, countryCode, validationRequestId, null, ValidationType.VERIFICATION_SDK,
                                   language, false, profileName, false, callback);
	}

	/**
	 * Sends the sign up request right away if the channel is ready, otherwise connects in a background task first.
	 *
	 * @see #sendSignUpRequest(String, String, String, String, String, boolean, java.util.Collection, boolean,
	 * com.elvavo.management.messages.enums.ValidationType, com.elvavo.connect.object.ElvavoIQCallback)
	 */
	private int queueSignUp(final String phoneNumber, final String countryCode, final String validationRequestId,
                            final String smsCode, final String language, final boolean nonVerifiedMode, String profileName,
							final boolean assisted, final ElvavoIQCallback callback) {
		// When the channel is not ready, the method returns NO_ERROR at once and the real outcome
		// reaches the callback from the background task.
		int status = ElvavoError.NO_ERROR.code();
		final Channel channel = getChannel();
		if (channel == null) {
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}

		// Attributes are built on the calling thread, so the Runnable below captures a finished
		// list.
		final List<MUMSAttribute> userProfile = buildUserAttributes(profileName);

		if (!channel.isReady()) {
			Runnable event = new Runnable() {
				@Override
				public void run() {
					int status = sendSignUpRequest(phoneNumber, countryCode, validationRequestId, smsCode, language,
												   nonVerifiedMode, userProfile, assisted,
												   nonVerifiedMode || !assisted ? null : ValidationType.VERIFICATION_SDK,
												   callback);
					// Inside the background task there is no caller to return a code to, so a
					// failed send is turned into an IQ error on the callback. The callback must
					// not be null on this path.
					if (status != ElvavoError.NO_ERROR.code()) {
						callback.onError(ElvavoIQ.newIQError(ElvavoError.fromCode(status)));
					}
				}
			};

			// ConnectWaitTask connects, waits for readiness and runs the event only if the channel
			// became ready without error. Otherwise it reports the error itself.
			new ConnectWaitTask(event, callback).submit();
		} else {
			status = sendSignUpRequest(phoneNumber, countryCode, validationRequestId, smsCode, language, nonVerifiedMode,
									   userProfile, assisted,
									   nonVerifiedMode || !assisted ? null : ValidationType.VERIFICATION_SDK,
									   callback);
		}

		return status;
	}
    
	
	/**
	 * Sends the V2 sign up request right away if the channel is ready, otherwise connects in a background task first.
	 *
	 * @see #sendSignUpRequestV2(String, String, String, com.elvavo.management.messages.enums.ValidationType, java.util.Collection,
	 * String, String, boolean, boolean, com.elvavo.connect.object.ElvavoIQCallback)
	 */
    private int queueSignUpWithType(final String phoneNumber, final String countryCode, final String validationRequestId,
                                    final String smsCode, final ValidationType type, final String language, final boolean nonVerifiedMode,
                                    String profileName, final boolean assisted, final ElvavoIQCallback callback) {
        // Same flow as queueSignUp, except that the validation type is passed in as is rather than
        // worked out from the flags.
        int status = ElvavoError.NO_ERROR.code();
        final Channel channel = getChannel();
        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        
		final List<MUMSAttribute> userProfile = buildUserAttributes(profileName);

		if (!channel.isReady()) {
            Runnable event = new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread after ConnectWaitTask has seen the channel
                    // ready, so the V2 send goes through a connected channel.
                    int status = sendSignUpRequestV2(phoneNumber, validationRequestId, smsCode, type, userProfile,
                            countryCode, language, nonVerifiedMode, assisted, callback);
                    if (status != ElvavoError.NO_ERROR.code()) {
                        callback.onError(ElvavoIQ.newIQError(ElvavoError.fromCode(status)));
                    }
                }
            };

            new ConnectWaitTask(event, callback).submit();
        } else {
			status = sendSignUpRequestV2(phoneNumber, validationRequestId, smsCode, type, userProfile,
					countryCode, language, nonVerifiedMode, assisted, callback);
        }

        return status;
    }

	/**
	 * Generate a list containing profile attributes like nickname, platform etc.
	 *
	 * @param nickname Nickname of the user
	 * @return List of attributes
	 */
	private List<MUMSAttribute> buildUserAttributes(final String nickname) {
		// Capacity 2 fits the largest result: a nickname attribute plus the platform attribute.
		List<MUMSAttribute> userProfile = new ArrayList<MUMSAttribute>(2);
		MUMSAttribute nicknameAttribute = new MUMSAttribute();
		// A nickname such as "Ann" gives [profileName=Ann, profilePlatform=android id]. An empty
		// or null nickname gives only the platform entry, written into the first, still unused
		// object.
		if (!TextUtils.isEmpty(nickname)) {
			nicknameAttribute.setName(ElvavoDatabase.UserSettings.profileName.getKey());
			nicknameAttribute.setValue(nickname);
			userProfile.add(nicknameAttribute);

			// A fresh object is needed because the platform values below would otherwise overwrite
			// the nickname entry already in the list.
			nicknameAttribute = new MUMSAttribute();
		}
		nicknameAttribute.setName(ElvavoDatabase.UserSettings.profilePlatform.getKey());
		nicknameAttribute.setValue(Platform.android.getIdentifier());
		userProfile.add(nicknameAttribute);

		return userProfile;
	}

	private int sendSignUpRequest(final String phoneNumber, final String countryCode, final String validationRequestId,
                                  final String smsCode, final String language, final boolean nonVerifiedMode,
								  final Collection<MUMSAttribute> userAttributes, final boolean assisted,
								  ValidationType type, final ElvavoIQCallback callback) {
		// Builds the legacy sign-up payload from the arguments and from device, carrier alias and
		// application key taken from the account.
		final MUMSUserSignupRequest signupRequest = new MUMSUserSignupRequest();
		signupRequest.setPhoneNumber(phoneNumber);
		signupRequest.setValidationRequestId(validationRequestId);
		signupRequest.setSmsValidationCode(smsCode);
		signupRequest.setPassiveValidation(assisted);

        // Leaving the type unset when it is null keeps the field absent from the request rather
        // than sending an explicit value.
        if(type != null) {
            signupRequest.setValidationType(type);
        }

		signupRequest.setCountryCode(countryCode);
		signupRequest.setLanguage(language);

		signupRequest.setDeviceId(getAccount().getDeviceId());
		signupRequest.setDeviceInformation(getAccount().createDeviceInfo());
		signupRequest.setCarrierName(getAccount().getAlias());
		signupRequest.setApplicationKey(getAccount().getApplicationKey());

		signupRequest.setNonVerifiedMode(nonVerifiedMode);
		
		// An empty attribute list is not attached, so the request then carries no profile.
		if (userAttributes != null && !userAttributes.isEmpty()) {
			signupRequest.setUserProfile(userAttributes);
		}

		final ManagementRequestIQ requestIq = new ManagementRequestIQ();
		requestIq.setPayload(signupRequest);

		// The channel is fetched again because this may run on the ConnectWaitTask thread after
		// reconnection.
		final Channel channel = getChannel();
		if (channel == null) {
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}

		return channel.sendIQ(requestIq, new ElvavoIQCallback() {
			@Override
			public void onSuccess(String id, ElvavoIQ iq) {
				try {
					// The response is processed before the caller hears of success. A processing
					// failure comes back as IllegalStateException, turning the reply into an
					// ILLEGAL_STATE error and a disconnect.
					handleSignUpResponse(iq, channel, nonVerifiedMode, countryCode, language, MUMSUserSignupResponse.class);
				} catch (IllegalStateException e) {
					channel.disconnect();
					if (callback != null) {
						callback.onError(ElvavoIQ.newIQError(ElvavoError.ILLEGAL_STATE));
					}
					return;
				}
				if (callback != null) {
					callback.onSuccess(id, iq);
				}
			}

			@Override
			public void onError(ElvavoIQ iq) {
				// A rejected sign-up always drops the connection before the caller is told.
				channel.disconnect();
				if (callback != null) {
					callback.onError(iq);
				}
			}
		});
	}

    private int sendSignUpRequestV2(final String phoneNumber, final String requestId, final String smsCode,
                                    ValidationType type, final Collection<MUMSAttribute> userProfile, String countryCode,
                                    String language, final boolean nonVerifiedMode, boolean assisted,
                                    final ElvavoIQCallback callback) {
        //User identity
        final MUMSUserIdentity userIdentity = new MUMSUserIdentity();
        userIdentity.setIdentifier(phoneNumber);
        userIdentity.setIdentifierType("PHONE_NUMBER");
        userIdentity.setPrimary(true);
        userIdentity.setCountryCode(countryCode);
        if (userProfile != null && !userProfile.isEmpty()) {
            userIdentity.setProfileAttributes(userProfile);
        }

        final MUMSUserSignupRequestV2 signupRequest = new MUMSUserSignupRequestV2();
        signupRequest.setCarrierIdentifier(getAccount().getAlias());
        signupRequest.setValidationRequestId(requestId);
        signupRequest.setSmsValidationCode(smsCode);
        if (type != null) {
            // The V2 payload takes the enum's name as a string, unlike the legacy request, which
            // takes the enum.
            signupRequest.setValidationType(type.name());
        }
        signupRequest.setNonVerifiedMode(nonVerifiedMode);
        signupRequest.setPassiveValidation(assisted);
        signupRequest.setApplicationKey(getAccount().getApplicationKey());
        signupRequest.setUserIdentity(userIdentity);
        signupRequest.setMobileDevice(getAccount().createDeviceInfo());

        final ManagementRequestIQ requestIq = new ManagementRequestIQ();
        requestIq.setPayload(signupRequest);

        final Channel channel = getChannel();
        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return channel.sendIQ(requestIq, new ElvavoIQCallback() {
            @Override
            public void onSuccess(String id, ElvavoIQ iq) {
                try {
                    // The V2 response is read through the same handler as the legacy one. This
                    // works because the handler accepts any subclass of MUMSUserSignupResponse.
                    handleSignUpResponse(iq, channel, nonVerifiedMode, countryCode, language, MUMSUserSignupResponseV2.class);
                } catch (IllegalStateException e) {
                    channel.disconnect();
                    if (callback != null) {
                        callback.onError(ElvavoIQ.newIQError(ElvavoError.ILLEGAL_STATE));
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(id, iq);
                }
            }

            @Override
            public void onError(ElvavoIQ iq) {
                channel.disconnect();
                if (callback != null) {
                    callback.onError(iq);
                }
            }
        });
    }

	private void handleSignUpResponse(ElvavoIQ iq, Channel channel, boolean nonVerifiedMode,
									  String countryCode, String language, Class<? extends MUMSUserSignupResponse> type) {
		// A reply that is not a ManagementResponseIQ is skipped silently, and the caller still
		// gets onSuccess with it.
		if (iq instanceof ManagementResponseIQ) {
			try {
				final MUMSUserSignupResponse userSignupResponse = ((ManagementResponseIQ) iq).readAs(type);
				ConnectionConfig config = channel.getConfig();
				// Set current user
				final String currentUser = new UserJid(userSignupResponse.getUsername(), userSignupResponse.getCarrierName()).getJid();
				// The backup restore runs before any setting below is written, so the settings are
				// applied after the database file may already have been replaced.
				restoreDatabaseBackup(currentUser);

				applySignUpResponse(nonVerifiedMode, countryCode, language, currentUser, userSignupResponse);
				applySocialIdentity(userSignupResponse);

				// setup channel config and database settings
				applySessionCredentials(userSignupResponse, config, currentUser);

				// Both flags are set after the credentials are stored, marking this session as a
				// first start following a new sign-up.
				ElvavoDatabase.ServerSettings.freshStartup.setBoolean(true);
				ElvavoDatabase.ServerSettings.newSignup.setBoolean(true);

				// save allocations, log in directly if none were updated
				boolean isAllocationUpdaated = applyAllocations(userSignupResponse, config);

				// When allocations changed, handleAllocationUpdate takes over and no direct login
				// is made here. Otherwise the session logs in right away with the new username and
				// password.
				if (isAllocationUpdaated == false) {
					loginWithCredentials(userSignupResponse.getUsername(), userSignupResponse.getPassword());
				}
			} catch (Exception e) {
				// Any failure is logged and rethrown, so the caller reports an error instead of
				// success.
				ElvavoLog.errorWithThrowable(LOG_TAG, "Failed to handle sign up response", e);
				// Any exception from the steps above, including a failed readAs or database write,
				// ends up here, so a partly applied sign-up is reported as a failure.
				throw new IllegalStateException("Failed to handle sign up response", e);
			}
		}
	}

	/**
	 * Restore the backed up database if it belongs to the signed up user, and set the crypto seed.
	 *
	 * @param currentUser JID of the signed up user
	 */
	private void restoreDatabaseBackup(final String currentUser) {
		ElvavoLog.debug(LOG_TAG, "<SignUp> Start to restore DB...");
		// The device id read here serves as the crypto seed in every branch below.
		DeviceInfo deviceInfo = new DeviceInfo(getContext());
		File AppDbFile = getContext().getDatabasePath("app.db");
		// The backup lives next to the live database under the same path with ".bak" appended.
		File AppDbFileBackup = new File(AppDbFile.getPath() + ".bak");
		boolean needRestore = AppDbFileBackup.exists() && AppDbFileBackup.isFile();
		if (needRestore) {
			// Do restore DB file
			// 1. get current user setting from SharedPreferences in order to check
			// 2. check and restore DB
			SharedPreferences prefs = getContext().getSharedPreferences("M800ImportantConfig", Context.MODE_PRIVATE);
			String jid = prefs.getString("com.elvavo.user.current.user", "");
			// A restore happens only when the JID saved in preferences matches the new user,
			// ignoring case. An empty new JID or a different account leaves the backup unused and
			// starts a new seed.
			if (!currentUser.isEmpty() && currentUser.equalsIgnoreCase(jid)) {
				if (AppDbFile.exists()) {
					if (AppDbFile.delete()) {
						ElvavoLog.debug(LOG_TAG, "<SignUp> Removed the current DB file for restore :" + AppDbFile.getAbsolutePath());
					}
				}
				// The live file is deleted first so the rename can take its place.
				// AppDatabase.reset is then called after the file has been swapped.
				if (AppDbFileBackup.renameTo(AppDbFile)) {
					AppDatabase.reset(getContext());
					String deviceId = deviceInfo.getDeviceId();
					// With no device id the restored database cannot be paired with a seed, so it
					// is deleted and recreated, and a new seed is started.
					if (deviceId.isEmpty()) {
						ElvavoLog.error(LOG_TAG, "Failed to recover crypto seed, abandon database restore!");
						AppDatabase.deleteAndRecreate(getContext(), true);
						AesCrypto.initSeed(deviceInfo.getDeviceId());
					} else {
						AesCrypto.setSeed(deviceId);
						ElvavoLog.error(LOG_TAG, "<SignUp> Restored back up DB");
					}
					// Reset the membership sync state
					ElvavoDatabase.UserSettings.membershipSyncTime.setString(null);
					ElvavoDatabase.UserSettings.membershipSyncLastGroupId.setString(null);
					ElvavoDatabase.UserSettings.membershipSynced.setBoolean(false);

				} else {
					// If the rename fails, the current database stays in place and only a new seed
					// is set.
					ElvavoLog.error(LOG_TAG, "<SignUp> DB backup file cannot be restore!");
					AesCrypto.initSeed(deviceInfo.getDeviceId());
				}
			} else {
				AesCrypto.initSeed(deviceInfo.getDeviceId());
			}
			// Remove the back up file
			if (AppDbFileBackup.delete()) {
				ElvavoLog.debug(LOG_TAG, "<SignUp> Removed backup DB : " + AppDbFileBackup.getAbsolutePath());
			}
		} else {
			AesCrypto.initSeed(deviceInfo.getDeviceId());
		}
		ElvavoLog.debug(LOG_TAG, "<SignUp> Restore DB done");
	}

	private void applySignUpResponse(boolean nonVerifiedMode, String countryCode, String language, String currentUser,
									 MUMSUserSignupResponse userSignupResponse) {
		ElvavoLog.debug(LOG_TAG, "<SignUp> nonVerifiedMode: " + nonVerifiedMode);
		ElvavoLog.debug(LOG_TAG, "<SignUp> isVerified: " + userSignupResponse.isVerified());
		// Verified is true whenever verification was required. In non-verified mode it follows the
		// server: nonVerifiedMode=true with isVerified=false stores false.
		ElvavoDatabase.UserSettings.verified.setBoolean(!nonVerifiedMode || userSignupResponse.isVerified());
		ElvavoDatabase.UserSettings.isoCountryCode.setString(countryCode);
		// The language goes to the LANGUAGE preference, not to a plain user setting.
		ClientPreference.LANGUAGE.setValue(language);

		if (userSignupResponse.getCreditInfo() != null) {
			ElvavoDatabase.CreditSettings.saveCreditInformation(userSignupResponse.getCreditInfo());
		}
		if (userSignupResponse.getUserProfile() != null) {
			UserProfile profile = new UserProfile();
			profile.putAttributes(userSignupResponse.getUserProfile());
			ElvavoDatabase.UserSettings.saveUserProfile(profile);
		}

		String msisdn = userSignupResponse.getE164PhoneNumber();
		if (msisdn != null) {
			ElvavoDatabase.UserSettings.setPhoneNumber(msisdn);
		}
		Collection<SocialGraphEntry> additionalIdentifcations = userSignupResponse.getAdditionalIdentities();
		if (additionalIdentifcations != null && !additionalIdentifcations.isEmpty()) {
			// Each additional identity from the server is turned into a record and tagged with the
			// new user's JID before all of them are saved together.
			Collection<AdditionalIdentityRecord> additionalIdentityRecords = AdditionalIdentityRecord.fromDtoCollection(additionalIdentifcations);
			for (AdditionalIdentityRecord identityRecord : additionalIdentityRecords) {
				identityRecord.setJid(currentUser);
			}
			ElvavoDatabase.UserSettings.saveSettingEntries(additionalIdentityRecords, true);
		}

		if (userSignupResponse.getPreferences() != null) {
			// Server preferences are matched to known ClientPreference keys. Unknown keys are only
			// logged.
			ClientPreference.applyAttributes(userSignupResponse.getPreferences());
		}
	}

	private void applySocialIdentity(MUMSUserSignupResponse userSignupResponse) {
		Collection<MUMSSocialIdentity> socialIdentities = userSignupResponse.getSocialIdentities();
		if (socialIdentities != null && !socialIdentities.isEmpty()) {
			// Only the first social identity is used, in the collection's iteration order.
			MUMSSocialIdentity socialIdentity = socialIdentities.iterator().next();
			// The name parts are joined with single spaces and null parts are skipped. First
			// "Ann", middle null and last "Lee" give "Ann Lee"; only a last name gives just that
			// name.
			StringBuilder name = new StringBuilder();
			if (socialIdentity.getFirstNameOrFullName() != null) {
				name.append(socialIdentity.getFirstNameOrFullName());
			}
			if (socialIdentity.getMiddleName() != null) {
				if (name.length() > 0) {
					name.append(" ");
				}
				name.append(socialIdentity.getMiddleName());
			}
			if (socialIdentity.getLastName() != null) {
				if (name.length() > 0) {
					name.append(" ");
				}
				name.append(socialIdentity.getLastName());
			}
			String nameStr = name.toString();
			ElvavoLog.debug(LOG_TAG, "<SignUp> FaceBook Name: " + nameStr);
			// Token, display name and user id are stored together in the social settings.
			ElvavoDatabase.FacebookSettings.facebookToken.setString(socialIdentity.getAuthorizationToken());
			ElvavoDatabase.FacebookSettings.facebookDisplayName.setString(nameStr);
			ElvavoDatabase.FacebookSettings.facebookId.setString(socialIdentity.getUserId());
		}
	}

	private void applySessionCredentials(MUMSUserSignupResponse userSignupResponse, ConnectionConfig config, String currentUser) {
		// The account keeps the full JID as its username, while the channel config below gets the
		// bare server username.
		getAccount().setAlias(userSignupResponse.getCarrierName());
		getAccount().setUsername(currentUser);
		// The SSO token becomes the account secret and the password becomes the account token. The
		// config stores the same two values under password and user token.
		getAccount().setSecret(userSignupResponse.getSsoToken());
		getAccount().setToken(userSignupResponse.getPassword());
		config.setUserName(userSignupResponse.getUsername());
		config.setUserPassword(userSignupResponse.getPassword());
		config.setUserToken(userSignupResponse.getSsoToken());

		String capabilities = userSignupResponse.getCapabilities();
		String capsig = userSignupResponse.getCapsig();
		String deviceSecret = userSignupResponse.getDeviceSecret();
		String expires = String.valueOf(userSignupResponse.getExpires());

		// Each verify value is written only when present, so a missing value leaves the one from a
		// previous session in place.
		if (!TextUtils.isEmpty(capsig)) {
			ElvavoDatabase.VerifySettings.verifyCapsig.setString(capsig);
			config.setVerifyCapsig(capsig);
		}
		if (!TextUtils.isEmpty(capabilities)) {
			ElvavoDatabase.VerifySettings.verityCapabilities.setString(capabilities);
			config.setSignupVersion(capabilities);
		}
		if (!TextUtils.isEmpty(expires)) {
			ElvavoDatabase.VerifySettings.verityExpires.setString(expires);
			config.setVerifyExpires(expires);
		}
		// The device secret is checked for null only, so an empty string is still stored.
		if (deviceSecret != null) {
			config.setDeviceSecret(deviceSecret);
			//Update verify settings
			ElvavoDatabase.VerifySettings.setVerifyDeviceSecret(deviceSecret);
		}
	}

	private boolean applyAllocations(final MUMSUserSignupResponse userSignupResponse, final ConnectionConfig config) {
		boolean isAllocationUpdated = false;
		// With no provisional information nothing is saved and the method returns false, which
		// lets the caller log in right away.
		if (userSignupResponse.getProvisionalInformation() != null) {
			int numberOfAllocationUpdated = 0;
			Collection<MUMSInstanceAllocation> instanceAllocations = userSignupResponse.getProvisionalInformation().getAllocations();
			if (instanceAllocations != null) {
				// updateAllocations returns how many allocations changed. Only a count above zero
				// counts as an update.
				numberOfAllocationUpdated = ElvavoDatabase.ServerSettings.updateAllocations(instanceAllocations);
			}
			ElvavoDatabase.ServerSettings.saveProvisionInfo(userSignupResponse.getProvisionalInformation());

			// The config is refreshed from the stored allocations whether or not any changed.
			applyInstanceAllocations(config);
			if (numberOfAllocationUpdated > 0) {
				handleAllocationUpdate();
				isAllocationUpdated = true;
			}
		}
		ElvavoLog.debug(LOG_TAG, "<SignUp> Save provision done. isAllocationUpdated: " + isAllocationUpdated);
		return isAllocationUpdated;
	}
	
	/**
	 * Handles provisional information from a login reply: it stores allocations and provision
	 * data, refreshes the channel config and decides whether to announce a version upgrade.
	 */
	private void applyProvisionalInformation(MUMSApplicationProvisionalInformation applicationInfo) {
		if (applicationInfo == null) {
			return;
		}
		int numberOfAllocationUpdated = 0;
		Collection<MUMSInstanceAllocation> instanceAllocations = applicationInfo.getAllocations();
		if (instanceAllocations != null) {
			numberOfAllocationUpdated = ElvavoDatabase.ServerSettings.updateAllocations(instanceAllocations);
		}
		ElvavoDatabase.ServerSettings.saveProvisionInfo(applicationInfo);

		Channel channel = getChannel();
		if (channel == null) {
			// Without a channel the allocations are still saved, but no config is refreshed. The
			// upgrade check below still runs.
			ElvavoLog.wtf("No ElvavoChannel yet!");
		} else {
			ConnectionConfig config = channel.getConfig();
			applyInstanceAllocations(config);
		}
		if (numberOfAllocationUpdated > 0) {
			handleAllocationUpdate();
		}
		
		MUMSVersionUpgrade versionUpgrade = applicationInfo.getVersionUpgrade();
		SharedPreferences config = getContext().getSharedPreferences("M800Config", Context.MODE_PRIVATE);
		MUMSApplication app = getAccount().createApplicationInfo();
		int curMajor = app.getVersionMajor();
		int curMinor = app.getVersionMinor();
		int curPatch = app.getVersionPatch();
		// A stored value of -1 means no version has been ignored, so any real current version
		// compares newer.
		int prevMajor = config.getInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_MAJOR", -1);
		int prevMinor = config.getInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_MINOR", -1);
		int prevPatch = config.getInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_PATCH", -1);

		if (versionUpgrade != null) {
			ElvavoLog.info(LOG_TAG, String.format(Locale.US, "Upgrade version message received.\nCurrent Version: %d.%d.%d\nIgnored Version: %d.%d.%d\nUpgrade Version: %d.%d.%d\nVersion isCritical: %b", curMajor, curMinor, curPatch, prevMajor, prevMinor, prevPatch, 
					versionUpgrade.getMajor(), versionUpgrade.getMinor(), versionUpgrade.getPatch(), versionUpgrade.isCritical()));
			// Worked example for a non-critical upgrade: current 2.3.1 and ignored 2.4.0 keep
			// 2.4.0 as the baseline. Offered 2.4.1 is then announced, but 2.4.0 is not.
			if (!versionUpgrade.isCritical()) {
				/**
				 * A non-critical upgrade is compared against the newer of the
				 * current app version and the version the user ignored before,
				 * in [major.minor.patch] order.
				 */
				if (curMajor > prevMajor) {
					prevMajor = curMajor;
					prevMinor = curMinor;
					prevPatch = curPatch;
				} else if (curMajor == prevMajor) {
					if (curMinor > prevMinor) {
						prevMinor = curMinor;
						prevPatch = curPatch;
					} else if (curMinor == prevMinor) {
						if (curPatch > prevPatch) {
							prevPatch = curPatch;
						}
					}
				}
			} else {
				// A critical upgrade is compared against the current app version only
				prevMajor = curMajor;
				prevMinor = curMinor;
				prevPatch = curPatch;
			}

			// Lexicographic major, minor, patch comparison: the upgrade is announced only when it
			// is strictly newer than the baseline.
			if (versionUpgrade.getMajor() > prevMajor ||
				(versionUpgrade.getMajor() == prevMajor && versionUpgrade.getMinor() > prevMinor) ||
				(versionUpgrade.getMajor() == prevMajor && versionUpgrade.getMinor() == prevMinor && versionUpgrade.getPatch() > prevPatch)) {
				ConnectionManager.onVersionUpgrade(versionUpgrade);
			}
		}
	}
	
	/**
	 * Synchronized on the instance, so logins are serialized with each other and with dispose().
	 */
	public synchronized int loginUser(final String username, final String carrierName, final ElvavoIQCallback callback) {
		final Channel channel = getChannel();

		MUMSUserLoginRequest loginRequest = new MUMSUserLoginRequest();
		loginRequest.setUsername(username);
		loginRequest.setCarrierName(carrierName);
		loginRequest.setSourceIP(null);
		final String deviceId = getAccount().getDeviceId();
		loginRequest.setDeviceId(deviceId);
		loginRequest.setDeviceInformation(getAccount().createDeviceInfo());
		loginRequest.setApplicationKey(getAccount().getApplicationKey());
		// The stored rate table version is sent, or "0" when none is stored, and the reply may
		// include a newer rate table.
		loginRequest.setRatesVersion(ElvavoDatabase.UserSettings.rateTableVersion.getString("0"));
		
		final ManagementRequestIQ requestIq = new ManagementRequestIQ(loginRequest);
		
		if (channel == null) {
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}
		
		return channel.sendIQ(requestIq, new ElvavoIQCallback() {
			@Override
			public void onSuccess(String id, ElvavoIQ iq) {
				// Only a management response is read and stored. Any other reply still leads to
				// the profile query and to the callback's onSuccess.
				if (iq instanceof ManagementResponseIQ) {
					// Let's update our user record right after user login
					MUMSUserLoginResponse loginResponse = ((ManagementResponseIQ)iq).readAs(MUMSUserLoginResponse.class);
					if (loginResponse != null) {
						if (loginResponse.getCreditInfo() != null) {
							ElvavoDatabase.CreditSettings.saveCreditInformation(loginResponse.getCreditInfo());
						}
						ElvavoLog.debug(LOG_TAG, "<loginUser complete> setCreditInformation done");
						if (!TextUtils.isEmpty(loginResponse.getChargingRateEtag())) {
							ElvavoDatabase.ShatelRateSettings.chargingRateEtag.setString(loginResponse.getChargingRateEtag());
						}
						ElvavoLog.debug(LOG_TAG, "<loginUser complete> setChargingRateEtag done");
						if (!TextUtils.isEmpty(loginResponse.getExchangeRateEtag())) {
							ElvavoDatabase.ShatelRateSettings.exchangeRateEtag.setString(loginResponse.getExchangeRateEtag());
						}
						ElvavoLog.debug(LOG_TAG, "<loginUser complete> setExchangeRateEtag done");
						MUMSApplicationProvisionalInformation provisionalInformation = loginResponse.getProvisionalInformation();
						// Allocations and the version upgrade check are handled here. A null value
						// is a no-op there.
						applyProvisionalInformation(provisionalInformation);
						ElvavoLog.debug(LOG_TAG, "<loginUser complete> processVersionUpgrade done");

						// Capsig and capabilities are stored only when both are present, together
						// with expires.
						if (!TextUtils.isEmpty(loginResponse.getCapsig()) && !TextUtils.isEmpty(loginResponse.getCapabilites())) {
							ElvavoDatabase.VerifySettings.verifyCapsig.setString(loginResponse.getCapsig());
							channel.getConfig().setVerifyCapsig(loginResponse.getCapsig());
							ElvavoDatabase.VerifySettings.verityCapabilities.setString(loginResponse.getCapabilites());
							channel.getConfig().setSignupVersion(loginResponse.getCapabilites());
							ElvavoDatabase.VerifySettings.verityExpires.setString(loginResponse.getExpires());
							channel.getConfig().setVerifyExpires(String.valueOf(loginResponse.getExpires()));
						}

						ElvavoLog.debug(LOG_TAG, "<loginUser complete> processUserVerify done");
						RateTable rateTable = loginResponse.getRateTable();
						if (rateTable != null) {
							// A failed rate table update is logged and does not fail the login.
							try {
								DatabaseObjectFactory.RateTableDao.updateRateTable(rateTable);
							} catch (Exception e) {
								ElvavoLog.errorWithThrowable(LOG_TAG, "<loginUser complete> Rate table is not updated.", e);
							}
						}
						ElvavoLog.debug(LOG_TAG, "<loginUser complete> updateElvavoRateTable done");
					} else {
						ElvavoLog.error(LOG_TAG, "<loginUser complete> loginUser error: No MUMSUserLoginResponse retrieve from userLogin response");
					}
					
					logLoginResult(username, carrierName, deviceId, true);
			    }
				
				// This local is the stored current-user JID, not the username parameter. It is
				// split into local and domain parts for the profile query.
				String username = ElvavoDatabase.UserSettings.currentUser.getString();
				String localPart = ElvavoStringUtils.parseUsername(username);
				String domainPart = ElvavoStringUtils.parseCarrier(username);
				// The profile query passes no callback, so its result is not awaited before the
				// caller is notified.
				queryUserProfile(localPart, domainPart, null);
				ElvavoLog.debug(LOG_TAG, "<loginUser complete> requestUserProfile done");

				if (callback != null) {
					ElvavoLog.debug(LOG_TAG, "<loginUser complete> Notify callback");
					callback.onSuccess(id, iq);
				} else {
					ElvavoLog.debug(LOG_TAG, "<loginUser complete> No callback found");
				}
			}
			
			@Override
			public void onError(ElvavoIQ iq) {
				ElvavoLog.error(LOG_TAG, "<loginUser error> loginUser error! response: " + iq.toString());
				logLoginResult(username, carrierName, deviceId, false);
				if (callback != null) {
					ElvavoLog.debug(LOG_TAG, "<loginUser error> Notify callback");
					callback.onError(iq);
				} else {
					ElvavoLog.debug(LOG_TAG, "<loginUser error> No callback found");
				}
			}
		});
	}
	
	/**
	 * Logs the outcome only when all three identifiers are non-null. Any exception raised while
	 * logging is reduced to a warning.
	 */
	private void logLoginResult(String username, String carrierName, String deviceId, boolean isSuccess) {
		try{
			if (username ==null || carrierName == null || deviceId == null) {
				return;
			}
			if (isSuccess) {
				ElvavoLog.debug("User successfully login:" + username + "@" + carrierName + "/" + deviceId);
			} else {
				ElvavoLog.debug("User could not login:" + username + "@" + carrierName + "/" + deviceId);
			}
		} catch (Exception e) {
			ElvavoLog.warn(LOG_TAG, "Fabric not found, cannot log event");
		}
	}

	public int updatePushToken(final String username, final String token, final String pushType, final ElvavoIQCallback callback) {
		MUMSUpdatePushTokenRequest request = new MUMSUpdatePushTokenRequest();
		request.setApplicationKey(getAccount().getApplicationKey());
		request.setCarrierName(getAccount().getAlias());
		request.setDeviceId(getAccount().getDeviceId());
		request.setUsername(username);
		MUMSPushToken pushTokens = null;
		// The push type selects which slot holds the token: a GCM token goes in the second
		// constructor argument, a JPUSH token in the first. Any other type is logged and the
		// request carries null push tokens.
		if (TextUtils.equals(pushType, "GCM")) {
			// The timestamp is the send time, in UTC.
			MUMSPushTokenValue tokenValue = new MUMSPushTokenValue(token, formatIsoDate(new Date()));
            pushTokens = new MUMSPushToken(null, tokenValue);
		} else if (TextUtils.equals(pushType, "JPUSH")) {
			MUMSPushTokenValue tokenValue = new MUMSPushTokenValue(token, formatIsoDate(new Date()));
			pushTokens = new MUMSPushToken(tokenValue, null);
		} else {
			ElvavoLog.error(LOG_TAG, "Invalid push type: " + pushType);
		}

		request.setPushTokens(pushTokens);

		final ManagementRequestIQ requestIq = new ManagementRequestIQ(request);

		final Channel channel = getChannel();
		if (channel == null) {
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}

		return channel.sendIQ(requestIq, new ElvavoIQCallback() {
			@Override
			public void onSuccess(String id, ElvavoIQ iq) {
				try {
					if (iq instanceof ManagementResponseIQ) {
						MUMSUpdatePushTokenResponse responsePayload = ((ManagementResponseIQ) iq).readAs(MUMSUpdatePushTokenResponse.class);
						// The token stored locally is the one the server echoes back, read from
						// the slot that matches the push type.
						MUMSPushToken pushTokens = responsePayload.getPushTokens();
						if (TextUtils.equals(pushType, "GCM")) {
							MUMSPushTokenValue tokenValue = pushTokens.getGCM();
							ElvavoDatabase.ServerSettings.gcmPushToken.setString(tokenValue.getToken());
						} else if (TextUtils.equals(pushType, "JPUSH")) {
							MUMSPushTokenValue tokenValue = pushTokens.getJPUSH();
							ElvavoDatabase.ServerSettings.jpushPushToken.setString(tokenValue.getToken());
						}
					}
					if (callback != null) {
						callback.onSuccess(id, iq);
					}
				} catch (Exception e) {
					ElvavoLog.errorWithThrowable(LOG_TAG, "Error processing MUMSUpdatePushTokenResponse", e);
					if (callback != null) {
						callback.onError(iq);
					}
				}
			}

			@Override
			public void onError(ElvavoIQ iq) {
				// A failed update clears the stored token for that push type to an empty string,
				// so the device holds no token for that service until an update succeeds.
				if (TextUtils.equals(pushType, "GCM")) {
					ElvavoDatabase.ServerSettings.gcmPushToken.setString("");
				} else if (TextUtils.equals(pushType, "JPUSH")) {
					ElvavoDatabase.ServerSettings.jpushPushToken.setString("");
				}
				if (callback != null) {
					callback.onError(iq);
				}
			}
		});
	}
	
	
	private static String formatIsoDate(Date date) {
		// Builds a new SimpleDateFormat on each call because that class is not thread-safe. The
		// output is millisecond precision in UTC with a literal Z suffix.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public boolean createChannel() {
		return ContactSyncTask.isRunning();
	}
	
	public void requestAddressBookSync(boolean async) {
		// Passes true as the async argument, and this method's own argument lands in forceSync.
		syncAddressBook(true, async);
	}

	public void syncAddressBook(boolean async, boolean forceSync) {
		ElvavoLog.debug(LOG_TAG, "ContactSync - syncAddressBook : " + async + ", " + forceSync);
		// Without a signed-in user no sync is scheduled.
		if (TextUtils.isEmpty(ElvavoDatabase.UserSettings.currentUser.getString())) {
			ElvavoLog.warn(LOG_TAG, "Elvavo is not signed yet. No need to do address book sync!!!");
			return;
		}
		
		// The async flag is only logged; the sync task always runs on the service executor.
		ServiceExecutor.submitCallable(new ContactSyncTask(forceSync));
	}
	
	@Override
	public int searchUsersByPreference(Collection<MUMSPreferenceAttribute> preference,
			ElvavoIQCallback callback) {
		// A null or empty collection returns the ILLEGAL_STATE code without sending anything.
		if ((preference == null) || preference.size() == 0) {
			return ElvavoError.ILLEGAL_STATE.code();
		}
		
		Channel channel = getChannel();
		
		// Every attribute passed in is changed in place to the SET action before sending.
		for(MUMSPreferenceAttribute preferenceAttribute: preference) {
			preferenceAttribute.setAction(AttributeAction.SET);
		}
		
		MUMSUserPreferencesRequest userPreferenceRequest = new MUMSUserPreferencesRequest();
		ConnectionConfiguration account = getAccount();
		userPreferenceRequest.setDeviceId(account.getDeviceId());
		userPreferenceRequest.setApplicationKey(account.getApplicationKey());
		// The request is tagged with the account's username, which holds the full JID after
		// sign-up.
		userPreferenceRequest.setUsername(account.getUsername());
		userPreferenceRequest.setCarrierName(account.getAlias());
		userPreferenceRequest.setAttributes(preference);
		
		final ManagementRequestIQ requestIq = new ManagementRequestIQ(userPreferenceRequest);
		if (channel == null) {
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}
		
		return channel.sendIQ(requestIq, callback);
	}

	public int sendPresence(String presenceTo, String jobTitle) {
		Channel channel = getChannel();
		ElvavoPresence presence = ElvavoPresence.createSubscription(presenceTo, jobTitle);
		int status;
		// A presence is sent only while the channel reports connected; otherwise the not-connected
		// code comes back and nothing is sent.
		if (channel != null && channel.isConnected()) {
			status = channel.sendPresence(presence, null);
		} else {
			status = ElvavoError.NOT_CONNECTED_SERVER.code();
		}
		return status;
	}

	public int sendUnsubscribe(String presenceTo) {
		ElvavoPresence presence = new ElvavoPresence();
        // The sender is the stored current-user JID.
        presence.setFrom(ElvavoDatabase.UserSettings.currentUser.getString());
		presence.setTo(presenceTo);
        presence.setPresenceType(ElvavoPresence.Type.unsubscribe);

		Channel channel = getChannel();
		int status;
		if (channel != null && channel.isConnected()) {
			status = channel.sendPresence(presence, null);
		} else {
			status = ElvavoError.NOT_CONNECTED_SERVER.code();
		}
		return status;
	}

	public int sendSubscribe(String presenceTo) {
		ElvavoPresence presence = new ElvavoPresence();
        presence.setFrom(ElvavoDatabase.UserSettings.currentUser.getString());
		presence.setTo(presenceTo);
        // Despite the method name, the presence type sent is subscribed.
        presence.setPresenceType(ElvavoPresence.Type.subscribed);

		Channel channel = getChannel();
		int status;
		if (channel != null && channel.isConnected()) {
			status = channel.sendPresence(presence, null);
		} else {
			status = ElvavoError.NOT_CONNECTED_SERVER.code();
		}
		return status;
	}
	public int sendUnsubscribed(String presenceTo) {
		ElvavoPresence presence = new ElvavoPresence();
		presence.setFrom(ElvavoDatabase.UserSettings.currentUser.getString());
		presence.setTo(presenceTo);
		presence.setPresenceType(ElvavoPresence.Type.unsubscribed);

		Channel channel = getChannel();
		int status;
		if (channel != null && channel.isConnected()) {
			status = channel.sendPresence(presence, null);
		} else {
			status = ElvavoError.NOT_CONNECTED_SERVER.code();
		}
		return status;
	}

	public int unsubscribePresence(String presenceTo) {
		// Same as sendUnsubscribe.
		return sendUnsubscribe(presenceTo);
	}

	@Override
	public int searchUsers(final ElvavoIQCallback callback) {
		Channel channel = getChannel();
		MUSSGetRecommendationsRequest request = new MUSSGetRecommendationsRequest();
		request.setDeviceIdentifier(getAccount().getDeviceId());
		request.setCarrierName(getAccount().getAlias());
		request.setUsername(getAccount().getUsername());
		Time now = new Time();
		now.setToNow();
		// The request id is the current time as text from android.text.format.Time.
		request.setRequestId(now.toString());
		MussIqFactory.GetRecommendationsIq iq = MussIqFactory.createGetRecommendations(request);
		if (channel == null) {
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}
		return channel.sendIQ(iq, new ElvavoIQCallback() {
			@Override
			public void onSuccess(String id, ElvavoIQ iq) {
				// The reply is cast straight to a PayloadIQ carrying a recommendations response.
				MUSSGetRecommendationsResponse response = (MUSSGetRecommendationsResponse) ((PayloadIQ) iq).getPayload();
				if (response != null) {
					List<UserRecommendation> recommendations = response.getRecommendations();
					// The suggested profile table is cleared only when the new list is non-empty,
					// so an empty reply keeps the earlier suggestions.
					if (recommendations != null && recommendations.size() > 0) {
						SuggestedProfile.clearTable(AppDatabase.getDatabase());
						int i = 0;
						ArrayList<String> jids = Lists.newArrayList();
						for (UserRecommendation ur : recommendations) {
							jids.add(ur.getUsername() + "@" + ur.getCarrierName());
						}
						// Only JIDs returned by filterUnknownJids are kept. The sequence counter
						// grows only for kept entries, so with A, B and C where B is filtered out,
						// A gets 0 and C gets 1.
						List<String> filtered = DatabaseObjectFactory.ElvavoUserDao.filterUnknownJids(jids);
						ObjectContext context = new ObjectContext();
						for (UserRecommendation ur : recommendations) {
							if (filtered.contains(ur.getUsername() + "@" + ur.getCarrierName())) {
								SuggestedProfile suggested = DatabaseObjectFactory.newSuggestedProfile();
								suggested.setReason(ur.getReason().name());
								suggested.setSequence(i++);
								suggested.setType("GetRecommendations");
								suggested.setVerified(ur.isVerified());
								suggested.setPromoted(ur.isPromoted());
								suggested.setAdditionalInformation(ur.getAdditionalInformation());
								suggested.setJid(ur.getUsername() + "@" + ur.getCarrierName());
								if (ur.getAttributes() != null && ur.getAttributes().size() > 0) {
									UserProfile profile = new UserProfile();
									profile.putAttributes(ur.getAttributes());
									suggested.populateFrom(profile);
								}
								context.cacheObject(suggested);
							}
						}
						// All kept suggestions are cached in one ObjectContext and saved in a
						// single call after the loop.
						context.saveAll();
					}
				}
				// The caller is told of success even when nothing was stored. The callback must
				// not be null here.
				callback.onSuccess(id, iq);
			}

			@Override
			public void onError(ElvavoIQ iq) {
				callback.onError(iq);
			}
		});
	}

	@Override
	public int searchUsersByAttribute(MUSSFindSingleUserRequest.SearchAttributeType type, String value, final ElvavoIQCallback callback) {
		Channel channel = getChannel();
		MUSSFindSingleUserRequest request = new MUSSFindSingleUserRequest();
		request.setDeviceIdentifier(getAccount().getDeviceId());
		request.setCarrierName(getAccount().getAlias());
		request.setUsername(getAccount().getUsername());
		Time now = new Time();
		now.setToNow();
		request.setRequestId(now.toString());
		request.setAttributeType(type);
		request.setAttributeValue(value);
		MussIqFactory.FindSingleUserIq iq = MussIqFactory.createFindSingleUser(request);
		if (channel == null) {
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}
		// The callback receives the raw search reply. Nothing from it is stored here.
		return channel.sendIQ(iq, callback);
	}

	@Override
	public synchronized void dispose() {
		super.dispose();
	}

	/**
	 * Named user preferences stored through SettingValue under fixed keys. Notification values can
	 * be queued and pushed to the server in one batch through commitPending.
	 */
	public static class ClientPreference {

		/**
		 * Registry from key to instance, filled by the constructor. It and pendingValues must stay
		 * declared above the constants, because static fields initialize in order and the
		 * constants write into this map.
		 */
		private static final HashMap<String, ClientPreference> instancesByKey = new HashMap<String, ClientPreference>();

		/**
		 * Values waiting to be sent, keyed by preference object. Every access goes through the
		 * ClientPreference.class lock: static synchronized methods or the synchronized block in
		 * setNotificationType.
		 */
		private static final HashMap<ElvavoConnectMassMarketImpl.ClientPreference, String> pendingValues = Maps.newHashMap();

		public static final ClientPreference LANGUAGE = new ClientPreference("com.elvavo.personal.user.language.preference");

		public static final BooleanPreference EXCLUDE_SEARCH_DIRECT_PHONE = new BooleanPreference("com.elvavo.privacy.exclude.search.direct.phone");

		public static final BooleanPreference EXCLUDE_SEARCH_DIRECT_PIN = new BooleanPreference("com.elvavo.privacy.exclude.search.direct.pin");

		public static final BooleanPreference EXCLUDE_SEARCH_DIRECT_EMAIL = new BooleanPreference("com.elvavo.privacy.exclude.search.direct.email");

		public static final BooleanPreference EXCLUDE_SEARCH_CONTACTS = new BooleanPreference("com.elvavo.privacy.exclude.search.contacts");

		public static final BooleanPreference EXCLUDE_SEARCH_LOCATION = new BooleanPreference("com.elvavo.privacy.exclude.search.location");

		public static final Notification NOTIFY_WELCOME = new Notification("com.elvavo.privacy.notification.welcome.setting");

		public static final Notification NOTIFY_JOINER = new Notification("com.elvavo.privacy.notification.joiner.setting");

		public static final Notification NOTIFY_CALL = new Notification("com.elvavo.privacy.notification.call.setting");

		public static final Notification NOTIFY_IM = new Notification("com.elvavo.privacy.notification.im.setting");

		public static final Notification NOTIFY_VOICEMAIL = new Notification("com.elvavo.privacy.notification.voicemail.setting");

		public static final Notification NOTIFY_PROMOTIONAL = new Notification("com.elvavo.privacy.notification.promotional.setting");

		public static final BooleanPreference LAST_SEEN_HIDDEN = new BooleanPreference("com.elvavo.privacy.lastseen.hidden");

		public static final BooleanPreference DISPLAYED_RECEIPT_DISABLED = new BooleanPreference("com.elvavo.privacy.displayed.receipt.disabled");

		private String key;

		/**
		 * Local storage for this preference's value, under the same key that is sent to the
		 * server.
		 */
		protected final SettingValue store;

		private ClientPreference(String key) {
			this.key = key;
			this.store = new SettingValue(key);

			// A second preference with the same key would replace the first in the registry.
			instancesByKey.put(key, this);
		}

		public String getKey() {
			return key;
		}

		public static synchronized int pendingCount() {
			return pendingValues.size();
		}

		public static synchronized void clearPending() {
			pendingValues.clear();
		}

		private static synchronized void removeSent(Map<ClientPreference, String> sent) {
			for (Map.Entry<ClientPreference, String> entry : sent.entrySet()) {
				// An entry is removed only if the pending value still equals the value sent. For
				// example, PUSH is sent, then EMAIL is queued: PUSH is not removed and EMAIL stays
				// pending.
				if (TextUtils.equals(pendingValues.get(entry.getKey()), entry.getValue())) {
					pendingValues.remove(entry.getKey());
				}
			}
		}

		public static synchronized void commitPending(final CommitCallback callback) {
			// With nothing queued the callback gets false and no request is made.
			if (pendingValues.isEmpty()) {
				ElvavoLog.warn("Nothing is pending to be committed");
				if (callback != null) {
					callback.onResult(false);
				}
				return;
			}

			// The request goes through whatever instance ConnectionManager.getInstance returns,
			// which must implement UserSearchHandler or this cast throws.
			UserSearchHandler handler = (UserSearchHandler) ConnectionManager.getInstance();
			Collection<MUMSPreferenceAttribute> attrs = Lists.newArrayListWithExpectedSize(pendingCount()+1);
			for (Map.Entry<ClientPreference, String> entry : pendingValues.entrySet()) {
				MUMSPreferenceAttribute attr = new MUMSPreferenceAttribute();
				attr.setName(entry.getKey().store.getKey());
				attr.setValue(entry.getValue());
				// Attributes whose key is null are left out of the request but remain in the
				// snapshot below.
				if (attr.getName() != null) {
					attrs.add(attr);
				}
			}

			// The snapshot is taken while the lock is held, so it matches exactly what was turned
			// into attributes.
			final Map<ClientPreference, String> sentValues = new HashMap<ClientPreference, String>(pendingValues);
			ElvavoIQCallback iqCallback = new ElvavoIQCallback() {
				@Override
				public void onSuccess(final String id, final ElvavoIQ iq) {
					boolean success = iq instanceof ManagementResponseIQ;
					if (success) {
						// Only the values copied at send time are stored; a value queued after the
						// request went out stays pending for the next commit.
						for (Map.Entry<ClientPreference, String> entry : sentValues.entrySet()) {
							entry.getKey().store.setString(entry.getValue());
						}
					}
					// Sent values are dropped whatever the outcome; after a failure they have
					// to be queued again before the next commit.
					removeSent(sentValues);

					if (callback != null) {
						callback.onResult(success);
					}
				}

				@Override
				public void onError(ElvavoIQ iq) {
					removeSent(sentValues);

					if (callback != null) {
						callback.onResult(false);
					}
				}
			};

			// searchUsersByPreference sets each attribute's action to SET before sending.
			int status = handler.searchUsersByPreference(attrs, iqCallback);
			if (status != ElvavoError.NO_ERROR.code()) {
				// When the send fails at once, every pending value is discarded, not just the ones
				// in this batch.
				clearPending();
				if (callback != null) {
					callback.onResult(false);
				}
			}
		}

		public static ClientPreference findByKey(String key) {
			return instancesByKey.get(key);
		}

		public static void applyAttributes(Collection<MUMSAttribute> attributes) {
			// A null collection throws here, so callers must check for null first, as
			// applySignUpResponse does.
			for (MUMSAttribute attribute : attributes) {
				ClientPreference p = findByKey(attribute.getName());
				if (p != null) {
					p.store.setString(attribute.getValue());
				} else {
					ElvavoLog.error("Unknown ClientPreferences: " + attribute.getName() + ":" + attribute.getValue());
				}
			}
		}

		public String getValue() {
			String value = store.getString();

			// Migrate from old preference key
			if (value == null && equals(LANGUAGE)) {
				value = new SettingValue("com.elvavo.user.language").getString();
				setValue(value);
			}

			return value;
		}

		public void setValue(String value) {
			store.setString(value);
		}

		public static class BooleanPreference extends ClientPreference {
			private BooleanPreference(String key) {
				super(key);
			}

			public boolean isEnabled() {
				// Reads the stored value as a boolean. Nothing here sends it to the server.
				return store.getBoolean();
			}
		}

		public static class Notification extends ClientPreference {
			private Notification(String key) {
				super(key);
			}

			/**
			 * Enqueue a pending value for this notification setting that will be
			 * committed later
			 */
			public void setNotificationType(NotificationType notificationType) {
				// A null type is ignored. Queuing again before a commit replaces the earlier
				// pending value for this preference.
				if (notificationType != null) {
					synchronized (ClientPreference.class) {
						pendingValues.put(this, notificationType.name());
					}
				}
			}

			public enum NotificationType {
				BOTH,
				EMAIL,
				PUSH,
				DISABLED;


				/**
				 * Maps a string to one of the notification types.
				 * Lack of mapping will be a null value.
				 */
				public static NotificationType fromString(String type) {
					NotificationType returnType = null;
					try {
						// Matching ignores case, using Locale.ROOT so the upper-casing does not
						// depend on the device locale. For example, "push" gives PUSH, while "sms"
						// or null gives null.
						returnType = type != null ? NotificationType.valueOf(type.toUpperCase(Locale.ROOT)) : null;
					} catch (Exception e) {
						// No worry, notification type will just take as null
					}
					return returnType;
				}
			}
		}

		public interface CommitCallback {
			void onResult(boolean success);
		}
	}

	/**
	 * Background task that connects the channel, waits for it to become ready and only then runs
	 * the queued request. Every failure is reported through the callback.
	 */
	private class ConnectWaitTask extends ExecutorTask {
		private Runnable task = null;
		private ElvavoIQCallback callback = null;

		public ConnectWaitTask(Runnable task, ElvavoIQCallback callback) {
			this.task = task;
			this.callback = callback;
		}

		@Override
		public void run() {
			// Wait up to about 30s for the channel to get ready, reconnecting periodically
			int delayTimeout = 0;
			int	retryConnect = 5000;		// 5000ms = 5s
			int status = ElvavoError.NO_ERROR.code();
			final Channel channel = getChannel();
			if (channel != null) {
				// The first connect uses the config's default user name. A non-zero status ends
				// the wait loop at once.
				status = channel.connect(channel.getConfig().getDefaultUserName(), null, null, null);
				// The loop sleeps in 500 ms steps while the connect status is fine, the counter is
				// at most 30000 and the channel is not ready. The last sleep takes the counter to
				// 30500, which ends the loop.
				while (ElvavoError.NO_ERROR.code() == status &&
					   (30001 > delayTimeout) &&
					   !channel.isReady()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					delayTimeout += 500;

					// A reconnect is tried every 5000 ms of waiting (at 5000, 10000, up to 30000),
					// so six retries after the first attempt.
					if ((delayTimeout % retryConnect) == 0) {
						status = channel.connect(channel.getConfig().getDefaultUserName(), null, null, null);
					}
				}
				// The timeout is checked before the status, so running out of time reports
				// SDK_TIMEOUT even if the last reconnect also failed.
				if (30001 <= delayTimeout) {
					try {
						if (callback != null) {
							callback.onError(ElvavoIQ.newIQError(ElvavoError.SDK_TIMEOUT));
						}
					} catch (Exception e) {
						ElvavoLog.errorWithThrowable("Error on XMPP connect!", e);
					}
				} else if (ElvavoError.NO_ERROR.code() != status) {
					try {
						if (callback != null) {
							callback.onError(ElvavoIQ.newIQError(ElvavoError.fromCode(status)));
						}
					} catch (Exception e) {
						ElvavoLog.errorWithThrowable("Error on XMPP connect!", e);
					}
				} else {
					if (task != null) {
						// The task runs on this executor thread, right after the wait.
						task.run();
					}
				}
			} else {
				// Without a channel, the callback gets NOT_CONNECTED_SERVER and the task is never
				// run.
				if (callback != null) {
					callback.onError(ElvavoIQ.newIQError(ElvavoError.NOT_CONNECTED_SERVER));
				}
				ElvavoLog.error("No ElvavoChannel yet!!!");
			}
		}
	}
}
