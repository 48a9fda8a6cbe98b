/*
 * Row wrapper and schema code for the user profile table. Static methods create the table and its
 * indexes on a new database, and upgrade steps add columns for versions 102, 107 and 131. Instance
 * getters and setters read and write named column values through DatabaseRecord. setName and
 * setFeaturedOrder keep pinYinName in step with featuredOrder: a featured profile's sort key gets
 * a leading '*'. copyToUserProfile copies the stored values into a UserProfile.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.account.NativeContactSync;
import com.elvavo.type.UserProfile;

public class UserProfileTable extends DatabaseRecord {

	public static final ElvavoTable table = ElvavoTable.UserProfile;
	public static final String tableName = table.getTableName();
	
	protected UserProfileTable() {
		super();
	}
	
	protected static void createTable(SQLiteDatabase pDb) {
		// jid is UNIQUE NOT NULL: a row without a jid is rejected, and a second row with the same
		// jid conflicts. The create statement already holds every column the upgrade steps add.
		final String STR_SQL_CREATE_USER_PROFILE_TABLE=
			"CREATE TABLE " + tableName + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT" 
			+ ",birthday VARCHAR"
			+ ",email VARCHAR"
			+ ",image VARCHAR"
			+ ",imageThumb VARCHAR"
			+ ",jid VARCHAR UNIQUE NOT NULL"
			+ ",name VARCHAR"
			+ ",lastUpdateDate VARCHAR"
			+ ",pinYinName VARCHAR"
			+ ",appPlatform VARCHAR" // 102
			+ ",appVersion VARCHAR" // 102
			+ ",gender INTEGER" // 102
			+ ",coverImage VARCHAR" // 102
			+ ",video VARCHAR" // 102
			+ ",videoThumb VARCHAR" // 107
			+ ",featuredOrder VARCHAR" // 102
            + ",status VARCHAR" // 131
			+ ");"
			;

		// A failure is logged, not thrown; indexes are built only after the table exists, and a
		// failing index stops the ones after it.
		try {
			SQLiteStatement recStmt = pDb.compileStatement(STR_SQL_CREATE_USER_PROFILE_TABLE);
			recStmt.execute();
			createIndexes(pDb);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on creating DBUserProfile",
					e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase pDb) {
		pDb.execSQL(AppDatabase.createIndexSql(tableName, "jid"));
		pDb.execSQL(AppDatabase.createIndexSql(tableName, "name"));
		pDb.execSQL(AppDatabase.createIndexSql(tableName, "email"));
		pDb.execSQL(AppDatabase.createIndexSql(tableName, "lastUpdateDate"));
	}
	
	/* Upgrade to version 102 */	
	protected static void upgradeToVersion102(SQLiteDatabase pDb) {
	    final String STR_SQL_ADD_COLUMN_pinYinName = "ALTER TABLE "+tableName+" ADD COLUMN pinYinName VARCHAR DEFAULT NULL";
	    final String STR_SQL_ADD_COLUMN_appPlatform = "ALTER TABLE "+tableName+" ADD COLUMN appPlatform VARCHAR DEFAULT NULL";
	    final String STR_SQL_ADD_COLUMN_appVersion = "ALTER TABLE "+tableName+" ADD COLUMN appVersion VARCHAR DEFAULT NULL";
	    final String STR_SQL_ADD_COLUMN_gender = "ALTER TABLE "+tableName+" ADD COLUMN gender INTEGER DEFAULT -1";
	    final String STR_SQL_ADD_COLUMN_coverImage = "ALTER TABLE "+tableName+" ADD COLUMN coverImage VARCHAR DEFAULT NULL";
	    final String STR_SQL_ADD_COLUMN_video = "ALTER TABLE "+tableName+" ADD COLUMN video VARCHAR DEFAULT NULL";
	    final String STR_SQL_ADD_COLUMN_featuredOrder = "ALTER TABLE "+tableName+" ADD COLUMN featuredOrder VARCHAR DEFAULT NULL";
	    
	    try {
            pDb.execSQL(STR_SQL_ADD_COLUMN_pinYinName);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable102 - ", e);
        }
	    try {
            pDb.execSQL(STR_SQL_ADD_COLUMN_appPlatform);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable102 - ", e);
        }
	    try {
            pDb.execSQL(STR_SQL_ADD_COLUMN_appVersion);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable102 - ", e);
        }
	    try {
            pDb.execSQL(STR_SQL_ADD_COLUMN_gender);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable102 - ", e);
        }
	    try {
            pDb.execSQL(STR_SQL_ADD_COLUMN_coverImage);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable102 - ", e);
        }
	    try {
            pDb.execSQL(STR_SQL_ADD_COLUMN_video);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable102 - ", e);
        }
	    try {
            pDb.execSQL(STR_SQL_ADD_COLUMN_featuredOrder);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable102 - ", e);
        }
	    
	}

	/* Upgrade to version 107 */	
    protected static void upgradeToVersion107(SQLiteDatabase pDb) {
        final String STR_SQL_ADD_COLUMN_imageThumb = "ALTER TABLE " + tableName + " ADD COLUMN imageThumb VARCHAR DEFAULT NULL";
        final String STR_SQL_ADD_COLUMN_videoThumb = "ALTER TABLE " + tableName + " ADD COLUMN videoThumb VARCHAR DEFAULT NULL";
        
        try {
            pDb.execSQL(STR_SQL_ADD_COLUMN_imageThumb);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable107 - ", e);
        }
        
        try {
            pDb.execSQL(STR_SQL_ADD_COLUMN_videoThumb);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable107 - ", e);
        }
    }
    
    /* Upgrade to version 131 */    
    protected static void upgradeToVersion131(SQLiteDatabase pDb) {
        String STR_SQL_ADD_USER_PROFILE_COLUMN = "ALTER TABLE " + tableName + " ADD COLUMN status VARCHAR";
        // Copies status from ElvavoUserTable by matching jid. The EXISTS clause limits the update
        // to profiles that have a matching user row.
        String STR_SQL_UPDATE_USER_PROFILE_COLUMN = "UPDATE " + tableName + " "
                + "SET status = (SELECT " + ElvavoUserTable.tableName + ".status FROM " + ElvavoUserTable.tableName + " "
                + "WHERE " + tableName + ".jid = " + ElvavoUserTable.tableName + ".jid) "
                + "WHERE EXISTS (SELECT * FROM " + ElvavoUserTable.tableName + " WHERE "
                + tableName + ".jid = " + ElvavoUserTable.tableName + ".jid)";
        
        try {
            // Both statements share one try: if adding the column fails, for example because it
            // already exists, the copy is skipped.
            pDb.compileStatement(STR_SQL_ADD_USER_PROFILE_COLUMN).execute();
            pDb.compileStatement(STR_SQL_UPDATE_USER_PROFILE_COLUMN).execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable131 - ", e);
        }
    }
	
	/****** Content Value Access Methods *******/
	public String getBirthday() {
		return readValue("birthday");
	}

	public void setBirthday(String value) {
		setValue("birthday", value);
	}

	public String getEmail() {
		return readValue("email");
	}

	public void setEmail(String value) {
		setValue("email", value);
	}

	public String getImage() {
		return readValue("image");
	}

	public void setImage(String value) {
		setValue("image", value);
	}
	
    public void setImageThumb(String value) {
        setValue("imageThumb", value);
    }

	public String getJid() {
		return readValue("jid");
	}

	public void setJid(String value) {
		setValue("jid", value);
	}

	public String getName() {
		return readValue("name");
	}

	
    /**
     * The sort key comes from NativeContactSync.getSortKey. A null featureOrder keeps the stored
     * featuredOrder; a non-null one replaces it. Whatever setFeaturedOrder does to the old
     * pinYinName is then overwritten, so the result is always the fresh key k, or "*k" when
     * featuredOrder is non-empty. Under an ascending string sort '*' comes before digits and
     * letters, so featured profiles list first.
     */
    public void setName(String value,String featureOrder) {
        setValue("name", value);
        StringBuilder pinYin = new StringBuilder(NativeContactSync
                .getSortKey(value));
        
        if (featureOrder != null) {
            setFeaturedOrder(featureOrder);
        }

        if (!TextUtils.isEmpty(getFeaturedOrder())) {
            pinYin.insert(0, '*');
        }
        setPinYinName(pinYin.toString());
    }

    /**
     * Adds or strips a single leading '*' on the stored pinYinName and never doubles it. Examples:
     * pinYin "*abc" with value "" gives "abc"; pinYin null with value "1" gives "*"; pinYin "*abc"
     * with value "1" stays "*abc".
     */
    private void setFeaturedOrder(String value) {
        setValue("featuredOrder", value);

        String pinYin = getPinYinName();
        if (TextUtils.isEmpty(value)){
            if( !TextUtils.isEmpty(pinYin) && pinYin.charAt(0) == '*') {
                setPinYinName(pinYin.substring(1));
            }
        } else {
            if ( TextUtils.isEmpty(pinYin) || pinYin.charAt(0) != '*') {
               setPinYinName('*' + (pinYin == null ? "" : pinYin));
            }
        }
    }
    public String getFeaturedOrder(){
        return readValue("featuredOrder");
    }
    
    public String getPinYinName() {
        return readValue("pinYinName");
    }

    private void setPinYinName(String value) {
        setValue("pinYinName", value);
    }
    
    /**
     * Stored as its decimal string in a VARCHAR column: 1500 becomes "1500".
     */
    public void setLastUpdateDate(long value){
    	setValue("lastUpdateDate", String.valueOf(value));
    }
    
	public String getAppPlatform() {
		return readValue("appPlatform");
	}

	public void setAppPlatform(String value) {
		setValue("appPlatform", value);
	}

	public String getAppVersion() {
		return readValue("appVersion");
	}

	public void setAppVersion(String value) {
		setValue("appVersion", value);
	}

	public Integer getGender() {
		return getInteger("gender");
	}

	/**
	 * "male" maps to 0 and "female" to 1, ignoring case; null or "" stores null; a numeric string
	 * such as "2" is stored as 2. Any other text is logged and leaves the previous gender
	 * unchanged.
	 */
	public void setGender(String value) {
		if (TextUtils.isEmpty(value)) {
			setValue("gender", null);

		} else if ("male".equalsIgnoreCase(value)) {
			setValue("gender", 0);
		} else if ("female".equalsIgnoreCase(value)) {
			setValue("gender", 1);
		} else {
			try {
				setValue("gender", Integer.valueOf(value));
			} catch (NumberFormatException e) {
				ElvavoLog.errorWithThrowable(
						"DBUserProfile.setGender(" + value + ")", e);

			}
		}
	}

	public String getCoverImage() {
		return readValue("coverImage");
	}

	public void setCoverImage(String value) {
		setValue("coverImage", value);
	}

	public String getVideo() {
		return readValue("video");
	}

	public void setVideo(String value) {
		setValue("video", value);
	}
	
    public String getVideoThumb() {
        return readValue("videoThumb");
    }

    public void setVideoThumb(String value) {
        setValue("videoThumb", value);
    }
    
    public String getStatus() {
        return readValue("status");
    }

    public void setStatus(String value) {
        setValue("status", value);
    }
	
	@Override
	public ElvavoTable getTable() {
		return UserProfileTable.table;
	}

	/**
	 * Image, video and cover are copied only when null, which clears them, or when the value
	 * contains '/'. A non-null value without '/' leaves the profile's existing field untouched.
	 * The video thumb is set or cleared together with the video.
	 */
	void copyToUserProfile(UserProfile profile) {
		profile.setName(this.getName());
		profile.setBirthday(this.getBirthday());
		profile.setSexCode(this.getGender());
		profile.setPlatform(this.getAppPlatform());
		profile.setApplicationVersion(this.getAppVersion());
		profile.setEmail(this.getEmail());
        profile.setStatus(this.getStatus());
		
		String imageUrl = this.getImage();
		if(imageUrl == null) {
			profile.setImageUrl(null);
		}else if(imageUrl.contains("/")) {
			profile.setImageUrl(imageUrl);
		}
		
		String videoUrl = this.getVideo();
		if(videoUrl == null) {
			profile.setVideoUrl(null);
			profile.setVideoThumbUrl(null);
		}else if(videoUrl.contains("/")) {
			profile.setVideoUrl(videoUrl);
			profile.setVideoThumbUrl(getVideoThumb());
		}
		
		String coverImageUrl = this.getCoverImage();
		if(coverImageUrl == null) {
			profile.setCoverUrl(null);
		}else if(coverImageUrl.contains("/")) {
			profile.setCoverUrl(coverImageUrl);
		}
	}
	
}
