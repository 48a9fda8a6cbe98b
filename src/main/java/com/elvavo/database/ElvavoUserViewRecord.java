/*
 * Builds a SQL view that gives one row per jid from the user table. The view joins each row with
 * the blocked list, the user profile and the native contact. A read-only record exposes the view's
 * columns. recreateView replaces the view definition, and the getters convert missing or odd
 * values into defaults.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;
import com.elvavo.roster.ElvavoRosterItem;

public class ElvavoUserViewRecord extends DatabaseRecord {
    public static final ElvavoTable table = ElvavoTable.ElvavoUserView;
    public static final String tableName = table.getTableName();

    public ElvavoUserViewRecord() {
        super(true);
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    // create by SQL view
    protected static void createView(SQLiteDatabase db) {
        // GROUP BY jid collapses the rows one jid has under several contacts. Because
        // MIN(contactId) is the only aggregate, SQLite takes the bare columns _id, contactId,
        // phone and subscriptionStatus from the row with the smallest contactId. For example, jid
        // x stored under contacts 7 and 3 yields the row for contact 3.
        String nameAliasView = "SELECT _id, MIN (contactId), contactId, jid, phone, subscriptionStatus FROM " + ElvavoUserTable.tableName + " GROUP BY jid";

        // blocked is 1 when a matching blocked row exists and 0 otherwise. displayName prefers the
        // native contact name, then the profile name, then an empty string. pinYinName is
        // lowercased and falls back to '~' when neither source has one.
        String SQL = "CREATE VIEW IF NOT EXISTS " + tableName + " AS"
                + " SELECT A._id _id, A.contactId contactId, A.jid jid, A.phone phone, A.subscriptionStatus subscriptionStatus, (B._id IS NOT NULL) blocked, C.gender gender, C.appPlatform appPlatform, C.appVersion appVersion,"
                + " C.coverImage coverImage, C.video video, C.videoThumb videoThumb, C.birthday birthday, C.image image,"
                + " C.email email, C.lastUpdateDate lastUpdateDate, C.status status, C.name elvavoName,"
                + " C.pinYinName elvavoPinYinName, COALESCE (D.displayName, C.name, '') displayName,"
                + " LOWER (COALESCE (D.pinYinName, C.pinYinName, '~')) pinYinName"
                + " FROM (" + nameAliasView + ") A"
                + " LEFT JOIN " + BlockedUserTable.tableName + " B USING (jid)"
                + " LEFT JOIN " + UserProfileTable.tableName + " C USING (jid)"
                + " LEFT JOIN " + NativeContactTable.tableName + " D USING (contactId)";
        try {
            // A failure is only logged, so the database can be left with no view.
            db.compileStatement(SQL).execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBElvavoUserView", e);
        }
    }

    protected static void dropView(SQLiteDatabase db) {
        try {
            db.compileStatement("DROP VIEW IF EXISTS " + tableName).execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Small problem on recreate DBElvavoUserView", e);
        }
    }

    /**
     * The drop must come first. CREATE VIEW IF NOT EXISTS would otherwise keep an old definition
     * in place.
     */
    static void recreateView(SQLiteDatabase db) {
        dropView(db);
        createView(db);
    }

    public long getContactId() {
        String contactId = readValue("contactId");
        return contactId == null ? 0 : Long.parseLong(contactId);
    }

    public String getJid() {
        return readValue("jid");
    }

    public String getPhone() {
        return readValue("phone");
    }

    public String getStatus() {
        return readValue("status");
    }

    public boolean isBlocked() {
        // A NULL value reads as not blocked.
        Integer value = getInteger("blocked");
        return value == null ? false : (value != 0);
    }

    public Integer getGender() {
        return getInteger("gender");
    }

    public String getImage() {
        return readValue("image");
    }

    public String getCoverImage() {
        return readValue("coverImage");
    }

    public String getVideo() {
        return readValue("video");
    }

    public String getVideoThumb() {
        return readValue("videoThumb");
    }

    public String getBirthday() {
        return readValue("birthday");
    }

    public String getEmail() {
        return readValue("email");
    }

    public String getElvavoName() {
        return readValue("elvavoName");
    }

    public String getElvavoPinYinName() {
        return readValue("elvavoPinYinName");
    }

    public ElvavoRosterItem.Subscription getSubscriptionStatus() {
        String value = readValue("subscriptionStatus");
        ElvavoRosterItem.Subscription status;

        // valueOf throws NullPointerException for a missing value and IllegalArgumentException for
        // an unknown name. Both fall back to both.
        try {
            status = ElvavoRosterItem.Subscription.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException e) {
            status = ElvavoRosterItem.Subscription.both;
        }

        return status;
    }
}
