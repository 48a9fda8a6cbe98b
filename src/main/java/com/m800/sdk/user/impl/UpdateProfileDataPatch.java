/*
 * Applies a partial change to the user's name, gender, birthday or email and saves the profile on
 * the server. getResult fetches the UserProfile from ElvavoDatabase.UserSettings, reads requested
 * values from the patch's extras Bundle keyed by UserProfileField names, and lets one update
 * method per field validate each value and write it into that profile object. Only if at least one
 * field actually changed is the profile sent, after which the thread polls the shared volatile
 * error until ProfileDataCallback sets it. The result is returned and, with a listener, reported
 * on the main thread.
 */
package com.m800.sdk.user.impl;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.PacketErrorUtils;
import com.m800.sdk.user.UserProfileService;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ServiceExecutor;

class UpdateProfileDataPatch extends UserProfileManager2.ProfilePatch {

    enum UserProfileField {
        Name,
        Gender,
        Birthday,
        Email
    }

    /**
     * Outcome for one field: NewChange counts toward sending, NothingChange means the value equals
     * the current one, InvalidChange aborts the whole patch with INVALID_PARAMETER.
     */
    enum UpdateStatus {
        NewChange,
        NothingChange,
        InvalidChange
    }

    private String tag;

    /**
     * Set only for an invalid email format or from a server error reply; otherwise the listener
     * gets the error's own description.
     */
    private String errorDescription;

    private UserProfileService.ProfileUpdateListener listener;

    /**
     * Shared with ProfileDataCallback; null means no result yet, which keeps getResult polling.
     */
    private volatile M800PacketError error;

    public UpdateProfileDataPatch(UserProfileService.ProfileUpdateListener listener) {
        this.tag = UpdateProfileDataPatch.class.getSimpleName();
        this.errorDescription = null;
        this.listener = listener;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public M800PacketError getResult() {

        // Fields are written into this in-memory object, which sendProfileUpdate then passes as a
        // whole to saveUserProfile.
        UserProfile currentUser = ElvavoDatabase.UserSettings.getUserProfile();

        Bundle patchData = getExtras();

        int changeCount = 0;

        try {
            if (patchData != null) {

                // iterate through all field to check if updated is needed
                for (UserProfileField field : UserProfileField.values()) {
                    // Fields are visited in enum order Name, Gender, Birthday, Email, and only
                    // keys present in the Bundle are checked. The first invalid field stops the
                    // loop, though earlier fields are already written into currentUser. Example:
                    // Name equal to the current name plus Email "abc" gives NothingChange then
                    // InvalidChange, so the result is INVALID_PARAMETER and nothing is sent.
                    if (patchData.containsKey(field.name())) {

                        UpdateStatus status = updateField(currentUser, patchData, field);

                        if (status == UpdateStatus.NewChange) {
                            changeCount++;

                        } else if (status == UpdateStatus.InvalidChange) {
                            error = M800PacketError.INVALID_PARAMETER;
                            break;
                        }
                    }
                }



            } else {
                error = M800PacketError.INVALID_PARAMETER;
            }

        } catch (Exception ex) {
            // Any exception while reading extras or updating fields is reported as
            // INVALID_PARAMETER.
            error = M800PacketError.INVALID_PARAMETER;
        }

        // If getUserProfile returned null, every field reports NothingChange, so the call ends
        // with NO_ERROR and nothing is sent.
        if (error == null) {
            if (changeCount > 0) { // if updating is required
                // Null here means the save request was accepted; the loop below then waits for
                // ProfileDataCallback.
                error = sendProfileUpdate(currentUser);

            } else { // nothing change
                error = M800PacketError.NO_ERROR;
            }
        }

        // wait until the asynchronous callback has set the result
        while (error == null) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                // An interrupted sleep ends the wait with UNDEFINED unless a result is already
                // set.
                if (error == null) {
                    error = M800PacketError.UNDEFINED;
                }
            }
        }

        if (listener != null) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (error == M800PacketError.NO_ERROR) {
                        listener.onSuccess();

                    } else {
                        if (errorDescription == null) {
                            errorDescription = error.getDescription();
                        }
                        listener.onError(error, errorDescription);
                    }
                }
            });
        }

        return error;
    }

    /**
     * Dispatches to the update method for the field; with a null profile, Bundle or field it
     * reports NothingChange.
     */
    private UpdateStatus updateField(UserProfile userProfile, Bundle patchData, UserProfileField field) {

        UpdateStatus status = UpdateStatus.NothingChange;

        if (userProfile != null && patchData != null && field != null) {

            switch (field) {

                case Name :
                    status = updateNameField(userProfile, patchData);
                    break;

                case Gender :
                    status = updateGenderField(userProfile, patchData);
                    break;

                case Birthday :
                    status = updateBirthdayField(userProfile, patchData);
                    break;

                case Email :
                    status = updateEmailField(userProfile, patchData);
                    break;
            }
        }

        return status;
    }

    private UpdateStatus updateNameField(UserProfile userProfile, Bundle patchData) {

        UpdateStatus status = UpdateStatus.NothingChange;

        if (userProfile != null && patchData != null) {

            // getString with a default yields "" both for a missing key and for a key mapped to
            // null, so an explicit null name is InvalidChange rather than clearing the name.
            String newName = patchData.getString(UserProfileField.Name.name(), "");

            if (!TextUtils.isEmpty(newName)) {

                if (!newName.equals(userProfile.getName())) {
                    userProfile.setName(newName);
                    status = UpdateStatus.NewChange;
                }

            } else {
                status = UpdateStatus.InvalidChange;
            }
        }

        return status;
    }

    private UpdateStatus updateGenderField(UserProfile userProfile, Bundle patchData) {

        UpdateStatus status = UpdateStatus.NothingChange;

        if (userProfile != null && patchData != null) {

            String newGender = patchData.getString(UserProfileField.Gender.name(), "");

            if (!TextUtils.isEmpty(newGender)) {

                // Gender travels as a string and is compared with, and stored as, the profile's
                // sex value.
                if (!newGender.equals(userProfile.getSex())) {
                    userProfile.setSex(newGender);
                    status = UpdateStatus.NewChange;
                }

            } else {
                status = UpdateStatus.InvalidChange;
            }
        }

        return status;
    }

    private UpdateStatus updateBirthdayField(UserProfile userProfile, Bundle patchData) {

        UpdateStatus status = UpdateStatus.NothingChange;

        if (userProfile != null && patchData != null) {

            String newBirthday = patchData.getString(UserProfileField.Birthday.name(), "");

            if (!TextUtils.isEmpty(newBirthday)) {

                if (!newBirthday.equals(userProfile.getBirthday())) {
                    userProfile.setBirthday(newBirthday);
                    status = UpdateStatus.NewChange;
                }

            } else {
                status = UpdateStatus.InvalidChange;
            }
        }

        return status;
    }

    /**
     * Unlike the other fields, an empty email is allowed: it clears an existing email (NewChange)
     * or changes nothing when none is set. A non-empty value must match Patterns.EMAIL_ADDRESS; a
     * value without an @, such as "abc", fails with a format description.
     */
    private UpdateStatus updateEmailField(UserProfile userProfile, Bundle patchData) {

        UpdateStatus status = UpdateStatus.NothingChange;

        if (userProfile != null && patchData != null) {

            String newEmail = patchData.getString(UserProfileField.Email.name(), "");

            if (!TextUtils.isEmpty(newEmail)) {

                if (Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {

                    if (!newEmail.equals(userProfile.getEmail())) {
                        userProfile.setEmail(newEmail);
                        status = UpdateStatus.NewChange;
                    }
                } else {
                    errorDescription = "The provided email's format is invalid.";
                    status = UpdateStatus.InvalidChange;
                }

            } else {

                if (!TextUtils.isEmpty(userProfile.getEmail())) {
                    userProfile.setEmail(newEmail);
                    status = UpdateStatus.NewChange;

                } else {
                    status = UpdateStatus.NothingChange;
                }
            }
        }

        return status;
    }

    /**
     * Returns INVALID_PARAMETER for a null profile, NETWORK_NOT_AVAILABLE when offline or without
     * a ConnectionManager, the mapped code when saveUserProfile refuses, and null when the request
     * is accepted.
     */
    private M800PacketError sendProfileUpdate(UserProfile userProfile) {
        M800PacketError error = null;

        if (userProfile != null) {

            if (ElvavoNetworkUtil.isNetworkConnected()) {

                ConnectionManager connectionManager = null;
                try {
                    connectionManager = ConnectionManager.getInstance();
                } catch (Exception ex) {

                }

                if (connectionManager != null) {

                    int result = connectionManager.saveUserProfile(userProfile, new ProfileDataCallback());

                    if (result != ElvavoError.NO_ERROR.code()) {
                        error = PacketErrorUtils.fromErrorCode(result);
                    }

                } else {
                    error = M800PacketError.NETWORK_NOT_AVAILABLE;
                }

            } else {
                error = M800PacketError.NETWORK_NOT_AVAILABLE;
            }

        } else {
            error = M800PacketError.INVALID_PARAMETER;
        }

        return error;
    }

    /**
     * Completes the wait in getResult. On an error reply the description is stored before the
     * volatile error is written, so the listener callback sees it once error is non-null.
     */
    private class ProfileDataCallback implements ElvavoIQCallback {
        @Override
        public void onSuccess(String operationID, ElvavoIQ iq) {
            error = M800PacketError.NO_ERROR;
        }

        @Override
        public void onError(ElvavoIQ iq) {
            errorDescription = PacketErrorUtils.getErrorDescription(iq);
            error = PacketErrorUtils.toPacketError(iq);
        }
    }
}
