/*
 * Turns several sources of user data into one read-only profile: a user-view record, a profile
 * table row, a suggested profile, or a network profile object with an optional distance. Each
 * constructor reads its source's fields, turns a numeric or text gender into the enum, and
 * prefixes relative media paths with the file server URI through resolveUrl. Fields a source does
 * not supply keep their defaults: null, false, and -1 for distance. The getters only return what
 * the constructor stored.
 */
package com.m800.sdk.contact.impl;

import android.text.TextUtils;

import com.m800.sdk.contact.IM800UserProfile;
import com.elvavo.account.NativeContactSync;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoUserViewRecord;
import com.elvavo.database.SuggestedProfile;
import com.elvavo.database.UserProfileTable;
import com.elvavo.type.UserProfile;

import java.net.URI;

class M800UserProfileImpl implements IM800UserProfile {
    private String JID;
    private String name;
    private String pinYinName;
    private Gender gender;
    private String emailAddress;
    private String birthDay;
    private String profileImageURL;
    private String coverImageURL;
    private String videoURL;
    private String videoThumbnailURL;
    private boolean blocked;
    /**
     * A value of -1 means the distance is unknown; only the constructor taking a distance argument
     * sets another value.
     */
    private double distance = -1;
    private String status;

    M800UserProfileImpl(ElvavoUserViewRecord userView, URI fileServerURI) {
        setJID(userView.getJid());
        // The name and pinyin name come from the record's user name fields, not from the native
        // contact name.
        setName(userView.getElvavoName());
        setPinYinName(userView.getElvavoPinYinName());
        setGender(genderFromCode(userView.getGender()));
        setEmailAddress(userView.getEmail());
        setBirthDay(userView.getBirthday());
        // All four media fields pass through resolveUrl, so each is null when the record has no
        // path or no server URI is given.
        setProfileImageURL(resolveUrl(userView.getImage(), fileServerURI));
        setCoverImageURL(resolveUrl(userView.getCoverImage(), fileServerURI));
        setVideoURL(resolveUrl(userView.getVideo(), fileServerURI));
        setVideoThumbnailURL(resolveUrl(userView.getVideoThumb(), fileServerURI));
        setBlocked(userView.isBlocked());
        setStatus(userView.getStatus());
    }

    /**
     * The block state comes from the caller here, not from the table row.
     */
    M800UserProfileImpl(UserProfileTable userProfileTable, URI fileServerURI, boolean isBlocked) {
        setJID(userProfileTable.getJid());
        setName(userProfileTable.getName());
        setPinYinName(userProfileTable.getPinYinName());
        setGender(genderFromCode(userProfileTable.getGender()));
        setEmailAddress(userProfileTable.getEmail());
        setBirthDay(userProfileTable.getBirthday());
        setProfileImageURL(resolveUrl(userProfileTable.getImage(), fileServerURI));
        setCoverImageURL(resolveUrl(userProfileTable.getCoverImage(), fileServerURI));
        setVideoURL(resolveUrl(userProfileTable.getVideo(), fileServerURI));
        setVideoThumbnailURL(resolveUrl(userProfileTable.getVideoThumb(), fileServerURI));
        setBlocked(isBlocked);
        setStatus(userProfileTable.getStatus());
    }

    /**
     * Unlike the other constructors, this one sets no pinyin name, so getPinYinName returns null
     * for suggested profiles.
     */
    M800UserProfileImpl(SuggestedProfile suggestedProfile, URI fileServerURI, boolean isBlocked) {
        setJID(suggestedProfile.getJid());
        setName(suggestedProfile.getName());
        setGender(genderFromCode(suggestedProfile.getGender()));
        setEmailAddress(suggestedProfile.getEmail());
        setBirthDay(suggestedProfile.getBirthday());
        setProfileImageURL(resolveUrl(suggestedProfile.getImage(), fileServerURI));
        setCoverImageURL(resolveUrl(suggestedProfile.getCoverImage(), fileServerURI));
        setVideoURL(resolveUrl(suggestedProfile.getVideo(), fileServerURI));
        setVideoThumbnailURL(resolveUrl(suggestedProfile.getVideoThumb(), fileServerURI));
        setBlocked(isBlocked);
        setStatus(suggestedProfile.getStatus());
    }

    /**
     * Without a distance argument, the distance stays at -1.
     */
    M800UserProfileImpl(String JID, UserProfile userProfile, URI fileServerURI) {
        fillFromProfile(JID, userProfile, fileServerURI);
    }

    M800UserProfileImpl(String JID, UserProfile userProfile, URI fileServerURI,
                        double distance) {
        fillFromProfile(JID, userProfile, fileServerURI);
        setDistance(distance);
    }

    /**
     * The JID is always stored first. The method then stops if the JID is null or empty or the
     * profile is null, leaving every other field at its default. Otherwise the pinyin name is
     * computed from the name by the sort-key helper, and the blocked state is looked up by JID in
     * the blocked-user store.
     */
    private void fillFromProfile(String JID, UserProfile userProfile, URI fileServerURI) {
        setJID(JID);

        if (TextUtils.isEmpty(JID) || userProfile == null)
            return;

        setName(userProfile.getName());
        setPinYinName(NativeContactSync.getSortKey(userProfile.getName()));
        setGender(parseGender(userProfile.getSex()));
        setEmailAddress(userProfile.getEmail());
        setBirthDay(userProfile.getBirthday());
        setProfileImageURL(resolveUrl(userProfile.getImageUrl(), fileServerURI));
        setCoverImageURL(resolveUrl(userProfile.getCoverUrl(), fileServerURI));
        setVideoURL(resolveUrl(userProfile.getVideoUrl(), fileServerURI));
        setVideoThumbnailURL(resolveUrl(userProfile.getVideoThumbUrl(), fileServerURI));
        setBlocked(DatabaseObjectFactory.BlockedUserDao.isBlocked(JID));
        setStatus(userProfile.getStatus());
    }

    /**
     * Numeric codes: 0 is Male and 1 is Female; null or any other number is Undefined, so 2 gives
     * Undefined.
     */
    private Gender genderFromCode(Integer gender) {
        return (gender == null ? Gender.Undefined :
                (gender == 0 ? Gender.Male :
                        (gender == 1 ? Gender.Female : Gender.Undefined)));
    }

    /**
     * The text 'male' or 'female', in any letter case, is checked first. Otherwise the string is
     * parsed as a number and mapped by genderFromCode, so '1' gives Female. Null or non-numeric
     * text makes parseInt throw, which is caught and gives Undefined.
     */
    private Gender parseGender(String gender) {
        if ("male".equalsIgnoreCase(gender)) {
            return Gender.Male;
        } else if ("female".equalsIgnoreCase(gender)) {
            return Gender.Female;
        }
        try {
            return genderFromCode(Integer.parseInt(gender));
        } catch (Exception ignored) {
            return Gender.Undefined;
        }
    }

    /**
     * Returns null when there is no server URI or the part is null or empty. Otherwise one leading
     * slash is dropped and the part is appended to the URI string as is, with no separator added;
     * for example, base/ and /a.jpg give base/a.jpg.
     */
    private String resolveUrl(String urlPart, URI fileServerURI) {
        if (fileServerURI != null && !TextUtils.isEmpty(urlPart)) {
            // Only one slash is removed, so '//a' becomes '/a'.
            if (urlPart.startsWith("/")) {
                urlPart = urlPart.substring("/".length());
            }
            return fileServerURI.toString() + urlPart;
        }
        return null;
    }

    void setJID(String JID) {
        this.JID = JID;
    }

    void setName(String name) {
        this.name = name;
    }

    void setPinYinName(String pinYinName) {
        this.pinYinName = pinYinName;
    }

    void setGender(Gender gender) {
        this.gender = gender;
    }

    void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    void setProfileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }

    void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    void setVideoThumbnailURL(String videoThumbnailURL) {
        this.videoThumbnailURL = videoThumbnailURL;
    }

    void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    void setDistance(double distance) {
        this.distance = distance;
    }

    void setStatus(String status) {
        this.status = status;
    }
   
    @Override
    public String getJID() {
        return JID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPinYinName() {
        return pinYinName;
    }
    @Override
    public Gender getGender() {
        return gender;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String getBirthday() {
        return birthDay;
    }

    @Override
    public String getProfileImageURL() {
        return profileImageURL;
    }

    @Override
    public String getCoverImageURL() {
        return coverImageURL;
    }

    @Override
    public String getVideoURL() {
        return videoURL;
    }

    @Override
    public String getVideoThumbnailURL() {
        return videoThumbnailURL;
    }

    @Override
    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
	public String getStatus() {
		return status;
	}
}
