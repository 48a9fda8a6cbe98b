/*
 * Holds a user's profile as a single map from full string keys to string values, with typed
 * getters and setters for known fields, bulk conversion to and from MUMSAttribute objects, and raw
 * key access. The typed accessors, putAttributes and the generic property methods all share this
 * one map, so a value written one way can be read back any other way if the key matches.
 * setBirthday also keeps the derived age entry up to date, which makes it the only setter that
 * writes two keys.
 */
package com.elvavo.type;

import com.google.common.collect.Lists;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.utils.AgeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Profile held as a flat string map. The typed accessors use full keys prefixed with
 * "com.elvavo.user.profile.", and the generic property methods below read and write the same map.
 */
public class UserProfile
{
	/**
	 * Null values are stored as entries, so get returns null both for a key that is missing and
	 * for one set to null.
	 */
	private final Map<String, String> profile = new HashMap<String, String>(32);

	/**
	 * Each constant carries a short value string that may differ from the constant name; for
	 * example, maaiime_thumbnail maps to "video/thumbnail".
	 */
	public static enum ProfileImageType {
		source("source"),
		profile_thumbnail("thumbnail"),
		profile_cover("cover"),
		maaiime_video("video"),
		maaiime_thumbnail("video/thumbnail");

		private final String mValue;

		ProfileImageType(String name) {
			this.mValue = name;
		}

		public String getValue() { return mValue; }

	}
	
	/**
	 * Names without the prefix get it added, so "name" and "com.elvavo.user.profile.name" land on
	 * the same key. Later attributes overwrite earlier ones. A null collection or a null attribute
	 * name throws NullPointerException.
	 */
	public void putAttributes(Collection<MUMSAttribute> attributes)
	{
		for (MUMSAttribute attr : attributes)
		{
			String name = attr.getName();
			if(!name.startsWith("com.elvavo.user.profile.")) {
				name = "com.elvavo.user.profile." + name;
			}
			profile.put(name, attr.getValue());
		}
	}
	
	/**
	 * Builds a fresh list with one attribute per map entry, using the full stored key as its name.
	 * Unlike putAttributes, no prefix is stripped, so names come back as
	 * "com.elvavo.user.profile.name" and so on. Entries whose value is null are still included.
	 */
	public Collection<MUMSAttribute> getAttributes()
	{
		Collection<MUMSAttribute> attributes = Lists.newArrayListWithExpectedSize(profile.size());
		
		for(Map.Entry<String, String> entry : profile.entrySet())
		{
			MUMSAttribute attribute = new MUMSAttribute();
			attribute.setName(entry.getKey());
			attribute.setValue(entry.getValue());
			
			// The HashMap can hold one null key through setProperty(null, value); that entry is
			// skipped here.
			if(attribute.getName() != null) {
				attributes.add(attribute);
			}
		}
		
		return attributes;
	}

	public String getName() {
		return profile.get("com.elvavo.user.profile.name");
	}

	public void setName(String name) {
		profile.put("com.elvavo.user.profile.name", name);
	}

	
	public String getSex() {
		return profile.get("com.elvavo.user.profile.sex");
	}
	
	public void setSexCode(Integer sexCode) {
		// Only 0 maps to "Male"; any other non-null code, such as 1, 2 or -1, maps to "Female". A
		// null code stores null.
		setSex(sexCode == null ? null : (sexCode == 0) ? "Male" : "Female");
	}
	
	public void setSex(String sex) {
		profile.put("com.elvavo.user.profile.sex", sex);
	}
	
	
	public String getImageUrl() {
		return profile.get("com.elvavo.user.profile.image.url");
	}
	
	public void setImageUrl(String imageUrl) {
		profile.put("com.elvavo.user.profile.image.url", imageUrl);
	}
	
	public String getImageThumbnailUrl() {
		return profile.get("com.elvavo.user.profile.image.thumbnail.url");
	}
	
	public void setImageThumbnailUrl(String imageThumbnailUrl) {
		profile.put("com.elvavo.user.profile.image.thumbnail.url", imageThumbnailUrl);
	}
	
	
	public String getCoverUrl() {
		return profile.get("com.elvavo.user.profile.cover.url");
	}
	
	public void setCoverUrl(String coverUrl) {
		profile.put("com.elvavo.user.profile.cover.url", coverUrl);
	}
	
	public String getVideoUrl() {
		return profile.get("com.elvavo.user.profile.video.url");
	}
	
	public void setVideoUrl(String videoUrl) {
		profile.put("com.elvavo.user.profile.video.url", videoUrl);
	}
	
	public String getVideoThumbUrl() {
		return profile.get("com.elvavo.user.profile.video.thumb.url");
	}
	
	public void setVideoThumbUrl(String videoThumbUrl) {
		profile.put("com.elvavo.user.profile.video.thumb.url", videoThumbUrl);
	}

	/**
	 * Private; age is only ever derived from the birthday. It can still be read through
	 * getProperty("com.elvavo.user.profile.age").
	 */
	private void setAge(String age) {
		profile.put("com.elvavo.user.profile.age", age);
	}
	
	public String getBirthday() {
		return profile.get("com.elvavo.user.profile.birthday");
	}
	
	/**
	 * The birthday is stored first and the age entry is recomputed from it by
	 * AgeUtils.calculateAge. A null birthday clears the age to null as well, so the two entries
	 * are never left from different calls of this method.
	 */
	public void setBirthday(String birthday) {
		profile.put("com.elvavo.user.profile.birthday", birthday);
		if (birthday == null)
			setAge(null);
		else
			setAge(String.valueOf(AgeUtils.calculateAge(birthday)));
	}
	
	public String getApplicationVersion() {
		return profile.get("com.elvavo.user.profile.application.version");
	}
	
	public void setApplicationVersion(String applicationVersion) {
		profile.put("com.elvavo.user.profile.application.version", applicationVersion);
	}
	
	public String getPlatform() {
		return profile.get("com.elvavo.user.profile.platform");
	}
	
	public void setPlatform(String platform) {
		profile.put("com.elvavo.user.profile.platform", platform);
	}
	
	public String getEmail() {
		return profile.get("com.elvavo.user.profile.email");
	}
	
	public void setEmail(String email) {
		profile.put("com.elvavo.user.profile.email", email);
	}

	public void setStatus(String status) {
		profile.put("com.elvavo.user.profile.status", status);
	}

	public String getStatus() {
		return profile.get("com.elvavo.user.profile.status");
	}

    // ==== For Generic Properties ====

    public String getProperty(String key) {
        // Keys are used as given, with no prefix added, so getProperty("name") does not find the
        // value stored by setName.
        return profile.get(key);
    }

    public void setProperty(String key, String value) {
        // Writing the age or birthday key directly bypasses setBirthday, so the two can then
        // disagree.
        profile.put(key, value);
    }

    public Set<String> getPropertyNames() {
        // Returns the HashMap's live key view, not a copy: later puts show up in it, and removing
        // a key from the set removes that entry from the profile.
        return profile.keySet();
    }
}
