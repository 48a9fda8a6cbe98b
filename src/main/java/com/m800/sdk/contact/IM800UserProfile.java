package com.m800.sdk.contact;

import java.io.Serializable;

/**
 * Contains M800 user information.
 */
public interface IM800UserProfile extends Serializable {

    /**
     * Define the gender values.
     */
    enum Gender {
        /**
         * M800UserProfileImpl maps the numeric code 0 and the text "male" to this value.
         */
        Male,
        Female,
        /**
         * Used when the source gender is null, unrecognized text, or a code other than 0 and 1.
         */
        Undefined
    }

    /**
     * Returns the JID of the user.
     *
     * @return The JID of the user.
     */
    String getJID();

    /**
     * Status text of the user, copied from whichever source built the profile.
     */
    String getStatus();

    /**
     * Returns the name of the user. The name is displayed as part of user information.
     *
     * @return The name of the user.
     */
    String getName();

    /**
     * Returns the pinyin name of the user. It is used for sorting user profile list.
     *
     * @return The pinyin name of the user.
     */
    String getPinYinName();

    /**
     * Returns whether the user is blocked or not.
     *
     * @return <code>true</code> if the user is blocked, <code>false</code> otherwise.
     */
    boolean isBlocked();

    /**
     * Returns the gender of the user.
     *
     * @return The gender of the user.
     */
    Gender getGender();

    /**
     * Returns the email address of the user.
     *
     * @return The user's email address.
     */
    String getEmailAddress();

    /**
     * Returns the birthday of the user.
     *
     * @return The birthday of the user.
     */
    String getBirthday();

    /**
     * Returns the URL of the user profile image.
     *
     * @return The URL of the user profile image.
     */
    String getProfileImageURL();

    /**
     * Returns the URL of the cover image.
     *
     * @return The URL of the cover image.
     */
    String getCoverImageURL();

    /**
     * Returns the URL of the user profile intro video.
     *
     * @return The URL of the profile intro video.
     */
    String getVideoURL();

    /**
     * Returns the URL of the thumbnail of the profile intro video.
     *
     * @return The URL of the thumbnail of the profile intro video.
     */
    String getVideoThumbnailURL();

    /**
     * Returns the distance of the user.
     *
     * @return The distance of the user, or -1 if it is not known.
     */
    double getDistance();
}
