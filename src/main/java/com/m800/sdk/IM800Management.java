package com.m800.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

public interface IM800Management {
    int M800SDK_MaxSourceNetworkIdLength = 20;
    public static enum M800ManagementConnectionState {
        M800ManagementConnectionDisconnected,
        M800ManagementConnectionConnecting,
        M800ManagementConnectionConnected
    }
    /**
     * This enum specifies the supported languages of M800.
     */
    public static enum M800Language {
        M800LanguageEnglish("en"),
        M800LanguageEspanol("es"),
        M800LanguageFrench("fr"),
        M800LanguageJapanese("ja"),
        M800LanguageKorean("ko"),
        M800LanguageSimplifiedChinese("zh_cn"),
        M800LanguageTraditionalChinese("zh"),
        M800LanguageIndonesian("id"),
        M800LanguageThai("th"),
        M800LanguageArabic("ar"),
        M800LanguageVietnamese("vi");

        private String code;

        M800Language(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static M800Language fromCode(String code) {
            if (!TextUtils.isEmpty(code)) {
                for (M800Language language : M800Language.values()) {
                    if (code.equalsIgnoreCase(language.getCode())) {
                        return language;
                    }
                }
            }

            return null;
        }
    }

    /**
     * System update listener will be triggered when the a new version of SDK is available on the server
     *
     * System update notification should be presented to the users
     */
    public static interface SystemUpdateListener {
        public void onSystemUpdateReceived(IM800SystemUpdateNotification notification);
    }

    /**
     * Callback for results returned from M800's Management.
     */
    public static interface M800ManagementCallback {
        /**
         * Call when Management complete.
         *
         * @param isSuccess Indicated success of the operation.
         * @param m800Error An error object is set if an error occured.
         * @param response  Response data of the operation.
         */
        void complete(boolean isSuccess, M800Error m800Error, Bundle response);
    }

    public static interface M800ManagementConnectionListener {
        void onConnectedToM800();
        void onDisconnectedFromM800(M800Error m800Error);
    }



    /**
     * Contains information of M800 push token types
     */
    public enum PushType {
        /**
         * Push token type for using Google Cloud Messaging
         */
        GCM,

        /**
         * Push token type for using JPush Messaging
         */
        JPUSH
    }

    public interface DeviceListener {
        void onDeviceSignup(M800Device m800Device);
    }

    /**
     * Listener for M800 notification messages.
     */
    public static interface M800NotificationListener {
        void onMessage(Context context, Bundle extras);
    }

    /**
     * Interface for handling the success/failure responses of GetDeviceList API.
     *
     */
    public static interface GetDeviceListCallback {
        void onSuccess(List<M800Device> devices);

        void onError(int errorCode, String errorMsg);
    }

    public void setSystemVersionUpdateListener(SystemUpdateListener listener);
    public void addConnectionListener(M800ManagementConnectionListener connectionListener);
    public void removeConnectionListener(M800ManagementConnectionListener connectionListener);
    public void addNotificationListener(M800NotificationListener notificationListener);
    public void removeNotificationListener(M800NotificationListener notificationListener);

    public boolean isConnected();
    public M800ManagementConnectionState getConnectionState();
    public void clearAllUserData();
    public boolean needKickUserForError(M800Error error);
    public void ignoreSystemVersionUpdate(int release, int major, int minor);
    public boolean connect();
    public void disconnect();

    public void signup(String userName, String password, M800Language m800Language, M800ManagementCallback m800Callback);

    /**
     * Sign up the user by the provided country code, user name, password and m800Language.
     *
     * @param countryCode  The country code.
     * @param userName     The user name.
     * @param password     The user password.
     * @param m800Language The m800Language of M800 used to as a language indicator for English, Chinese, etc
     * @param m800Callback {@link M800ManagementCallback} Callback method for obtaining data from Management.
     */
    public void signup(String countryCode, String userName, String password, M800Language m800Language, M800ManagementCallback m800Callback);

    public void signup(String countryCode, String userName, String password, String email, M800Language m800Language, M800ManagementCallback m800Callback);

    /**
     * Update the push token for current device.
     *
     * @param token        String of the push token.
     * @param pushType     Type of the push token to be sent.
     * @param m800Callback {@link M800ManagementCallback} Method for obtaining callback results.
     */
    public void updatePushToken(String token, PushType pushType, M800ManagementCallback m800Callback);

    /**
     * Retrieve the uploaded Push Token based on the Type.
     *
     * @param type of the token to be retrieved.
     * @return M800 token if found, otherwise, null is returned.
     */
    public String getUploadedPushToken(PushType type);

    /**
     * Validate a number.
     *
     * @param uid              user uid
     * @param countryCode      The country code.
     * @param userName         The user name.
     * @param phoneNumber      The phone number.
     * @param m800Callback     {@link M800ManagementCallback} Callback method for obtaining data from Management.
     */
    @Deprecated
    public void validateNumber(String uid, String countryCode, String userName, String phoneNumber, M800ManagementCallback m800Callback);

    @Deprecated
    public void removeAdditionIdentity(String mainMsisdn, String alternativeMsisdn, M800ManagementCallback m800Callback);

    @Deprecated
    public void signupAdditionIdentity(String mainMsisdn, String mainCountryCode, String alternativeMsisdn, String alternativeCountryCode, boolean enableForInbound, boolean enableForOutbound, M800ManagementCallback m800Callback);

    /**
     * Using this method to disconnect from server.
     */
    public void goOffline();

    /**
     * Using this method to go online.
     */
    public void goOnline();

    public void goOnline(String deviceId);

    /**
     * This method provides the feature to deactivate the user.
     * @param m800Callback : The callback of the deactivation.
     */
    @Deprecated
    public void deactivateUser(M800ManagementCallback m800Callback);
}
