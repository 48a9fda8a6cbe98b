/*
 * Maps the suggested profile table, with one row per unique, non-null jid holding reason,
 * sequence, promotion flags and profile fields. Static helpers create the table with four indexes,
 * add the thumbnail and status columns to older tables, and empty the table. Instance accessors
 * read and write columns through DatabaseRecord. populateFrom copies a UserProfile into the
 * record: some fields keep their current values when the source value is null, while the media and
 * status fields are always written.
 */
package com.elvavo.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;
import com.elvavo.type.UserProfile;

public class SuggestedProfile extends DatabaseRecord {

	public static final ElvavoTable table = ElvavoTable.SuggestedProfile;
	public static final String tableName = table.getTableName();

	protected SuggestedProfile() {
		super();
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	/**
	 * jid is UNIQUE NOT NULL, so a second row with the same jid, or a row without one, violates
	 * the constraint.
	 */
	protected static void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + tableName
				+ " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "reason VARCHAR,"
				+ "sequence INTEGER,"
				+ "type VARCHAR,"
				+ "additionalInformation VARCHAR,"
				+ "relatedUsers VARCHAR,"
				+ "promoted INTEGER,"
				+ "verified INTEGER,"
				+ "birthday VARCHAR,"
				+ "email VARCHAR,"
				+ "image VARCHAR,"
				+ "imageThumb VARCHAR,"
				+ "jid VARCHAR UNIQUE NOT NULL,"
				+ "name VARCHAR,"
				+ "lastUpdateDate VARCHAR,"
				+ "appPlatform VARCHAR,"
				+ "appVersion VARCHAR,"
				+ "gender INTEGER,"
				+ "coverImage VARCHAR,"
				+ "video VARCHAR,"
				+ "videoThumb VARCHAR,"
				+ "status VARCHAR"
				+ ");";

		try {
			// Runs the CREATE through a compiled statement; errors from it or from the indexes are
			// only logged.
			db.compileStatement(sql).execute();
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBSuggestedProfile", e);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "sequence"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "jid"));
		db.execSQL(AppDatabase.createIndexSql(tableName, "promoted"));
	}

	/**
	 * Each ALTER has its own try, so if imageThumb already exists, videoThumb is still added. Both
	 * new columns default to NULL.
	 */
	protected static void addThumbColumns(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN imageThumb VARCHAR DEFAULT NULL";
			db.execSQL(sql);
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Exception -- updateTable107 - ", ex);
		}
		try {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN videoThumb VARCHAR DEFAULT NULL";
			db.execSQL(sql);
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable("Exception -- updateTable107 - ", ex);
		}
	}

    /**
     * Adds status with no default, so existing rows read null; failures are only logged.
     */
    protected static void addStatusColumn(SQLiteDatabase db) {
        try {
            String sql = "ALTER TABLE " + tableName + " ADD COLUMN status VARCHAR";
            db.compileStatement(sql).execute();
        } catch (Exception ex) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable131 - ", ex);
        }
    }

	/**
	 * Deletes every row but keeps the table and its indexes. Only SQLException is caught; other
	 * exceptions propagate.
	 */
	public static void clearTable(SQLiteDatabase db) {
		try {
			db.delete(tableName, null, null);
		} catch (SQLException ex) {
			ElvavoLog.error("Failure to delete table:" + tableName + ":" + ex.getMessage());
		}
	}

	////////////////////////////////////////////////////////
	// Table Column accessors
	////////////////////////////////////////////////////////

    public void setReason(String reason) {
        setValue("reason", reason);
    }

    public void setSequence(int sequence) {
        setValue("sequence", sequence);
    }

	public void setAdditionalInformation(String additionalInformation) {
		setValue("additionalInformation", additionalInformation);
	}

    /**
     * Booleans are stored as 1 or 0.
     */
    public void setPromoted(boolean promoted) {
        setValue("promoted", promoted ? 1 : 0);
    }

    public void setVerified(boolean verified) {
        setValue("verified", verified ? 1 : 0);
    }

    public void setType(String type) {
        setValue("type", type);
    }

    public String getBirthday() {
        return readValue("birthday");
    }

    public void setBirthday(String birthday) {
        setValue("birthday", birthday);
    }

    public String getEmail() {
        return readValue("email");
    }

    public void setEmail(String email) {
        setValue("email", email);
    }

    public String getImage() {
        return readValue("image");
    }

    public void setImage(String image) {
        setValue("image", image);
    }

    public void setImageThumb(String imageThumb) {
        setValue("imageThumb", imageThumb);
    }

    public String getJid() {
        return readValue("jid");
    }

    public void setJid(String jid) {
        setValue("jid", jid);
    }

    public String getName() {
        return readValue("name");
    }

    public void setName(String name) {
        setValue("name", name);
    }

    public void setAppPlatform(String appPlatform) {
        setValue("appPlatform", appPlatform);
    }

    public void setAppVersion(String appVersion) {
        setValue("appVersion", appVersion);
    }

	/**
	 * Returns the value setGender stored through getInteger: 0 for male, 1 for female, or whatever
	 * number was parsed.
	 */
	public Integer getGender() {
		return getInteger("gender");
	}

	/**
	 * Names match case-insensitively, so "Male" stores 0 and "FEMALE" stores 1, while "2" parses
	 * to 2. Any other text, including null, fails to parse, is logged, and leaves gender
	 * unchanged.
	 */
	public void setGender(String gender) {
		if ("male".equalsIgnoreCase(gender)) {
			setValue("gender", 0);
		} else if ("female".equalsIgnoreCase(gender)) {
			setValue("gender", 1);
		} else {
			try {
				setValue("gender", Integer.valueOf(Integer.valueOf(gender)));
			} catch (NumberFormatException e) {
				ElvavoLog.errorWithThrowable("DBUserProfile.setGender(" + gender + ")", e);
			}
		}
	}

	public String getCoverImage() {
		return readValue("coverImage");
	}

	public void setCoverImage(String coverImage) {
		setValue("coverImage", coverImage);
	}

	public String getVideo() {
		return readValue("video");
	}

	public void setVideo(String video) {
		setValue("video", video);
	}

	public String getVideoThumb() {
		return readValue("videoThumb");
	}

	public void setVideoThumb(String videoThumb) {
		setValue("videoThumb", videoThumb);
	}

    public String getStatus() {
        return readValue("status");
    }

    public void setStatus(final String status) {
        setValue("status", status);
    }

    /**
     * Email, birthday, name, sex, platform and version are written only when non-null, so existing
     * values survive a partial profile. Image, thumbnail, cover, video, video thumbnail and status
     * are always passed to setValue, even when null.
     */
    public void populateFrom(UserProfile up) {
        if (up.getEmail() != null) {
            setEmail(up.getEmail());
        }
        if (up.getBirthday() != null) {
            setBirthday(up.getBirthday());
        }
        if (up.getName() != null) {
            setName(up.getName());
        }
        // Sex goes through setGender, so an unparseable value is logged and gender stays as it
        // was.
        if (up.getSex() != null) {
            setGender(up.getSex());
        }
        if (up.getPlatform() != null) {
            setAppPlatform(up.getPlatform());
        }
        if (up.getApplicationVersion() != null) {
            setAppVersion(up.getApplicationVersion());
        }
        setImage(up.getImageUrl());
        setImageThumb(up.getImageThumbnailUrl());
        setCoverImage(up.getCoverUrl());
        setVideo(up.getVideoUrl());
        setVideoThumb(up.getVideoThumbUrl());
        setStatus(up.getStatus());
    }

}
