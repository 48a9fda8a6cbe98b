/*
 * Declares the user-profile contract: read the user's profile values, change name, gender,
 * birthday or email with a ProfileUpdateListener, and upload profile media with an
 * UploadMediaListener. The results of changes and uploads arrive through listener callbacks rather
 * than return values.
 */
package com.m800.sdk.user;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.StatusCallback;
import com.m800.sdk.contact.IM800UserProfile;

import java.io.File;

public interface UserProfileService {

    String getUserId();

    /**
     * Besides its own success and error methods, this listener inherits StatusCallback, whose
     * progress and failure methods the upload callback in UpdateProfileMediaPatch also invokes.
     */
    interface UploadMediaListener extends StatusCallback {
        void onSuccess(int statusCode, String fileUrl, String responseMessage);

        void onError(M800PacketError error, String description, int statusCode, String responseMessage);
    }

    void uploadProfileMedia(File file, UploadMediaListener listener);

    interface ProfileUpdateListener {
        void onSuccess();

        void onError(M800PacketError error, String description);
    }

    interface DeleteMediaListener {
        void onSuccess();

        void onError(M800PacketError error, String description);
    }

    void updateName(String name, ProfileUpdateListener listener);

    void updateGender(IM800UserProfile.Gender gender, ProfileUpdateListener listener);

    void updateBirthday(int year, int month, int day, ProfileUpdateListener listener);

    void updateEmail(String email, ProfileUpdateListener listener);

    String getDisplayName();

    IM800UserProfile.Gender getGender();

    String getBirthday();

    String getEmail();

    String getProfileImageUrl();

    String getCoverImageUrl();

    String getCallerVideoUrl();

    String getStatusMessage();

    String getPhoneNumber();

}
