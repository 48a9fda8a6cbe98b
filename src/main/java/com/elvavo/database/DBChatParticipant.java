/*
 * Stores one row per member of a chat room: jid, room id, identity id, type and name, active
 * status, role, version and spare attribute columns. createTable defines the schema with a
 * uniqueness rule over jid, identity and room, plus indexes on jid and roomId; addVersionColumn
 * upgrades tables created before the version column existed. Getters and setters read and write
 * the row's values by column name and substitute defaults where numeric values are missing.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Preconditions;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoIdentity;

public class DBChatParticipant extends DatabaseRecord {
    public static final ElvavoTable table = ElvavoTable.ChatParticipant;
    private final static String tableName = table.getTableName();

    protected static void createTable(SQLiteDatabase db) {

        // The same jid may appear in several rooms or under several identities, but not twice with
        // the same four values; SQLite treats NULLs as distinct here, so rows with a null
        // identity_id never conflict.
        String sql = "CREATE TABLE " + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,jid VARCHAR,roomId VARCHAR,identity_id VARCHAR,identity_type VARCHAR,identity_name VARCHAR,status INTEGER,JoinedOn VARCHAR,role INTEGER,version INTEGER,attribute1 VARCHAR,attribute2 VARCHAR,attribute3 VARCHAR,UNIQUE(jid,identity_id,identity_type,roomId));";

        // Indexes are made inside the same try, so if the table already exists the CREATE throws,
        // indexes are not attempted and only a log entry records it.
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBChatParticipant", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, "jid"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "roomId"));
    }

    protected static void addVersionColumn(SQLiteDatabase db) {
        try {
            // Throws when the column already exists; the error is logged rather than rethrown, so
            // running this on an upgraded table has no effect.
            db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN version INTEGER DEFAULT 0").execute();
        } catch (Exception e) {
            ElvavoLog.error("DBChatParticipant", "cannot alter table for version");
        }
    }
	
	protected DBChatParticipant () {}

    public String getJid() {
        return readValue("jid");
    }

    public String getRoomId() {
        return readValue("roomId");
    }

    public void setJid(final String jid) {
        setValue("jid", jid);
    }

    public void setRoomId(final String roomId) {
        setValue("roomId", roomId);
    }

    public void setRole(final int role) {
        setValue("role", role);
    }

    public int getRole() {
        return getInt("role", 0);
    }

    public void setVersion(final long version) {
        setValue("version", version);
    }

    public long getVersion() {
        Long value = getLong("version");
        // A missing version reads as 0.
        return value != null ? value : 0;
    }

	public String getIdentityId () {
		return readValue("identity_id");
	}
    public void setIdentityId (final String id) {
        setValue("identity_id", id);
    }

    /**
     * Stores the enum constant's name; getIdentityType reads it back with valueOf, which throws
     * IllegalArgumentException for a stored name that no longer matches a constant.
     */
    public void setIdentityType(ElvavoChatType type) {
        Preconditions.checkNotNull(type);

        setValue("identity_type", type.name());
    }

	public ElvavoChatType getIdentityType () {
        String val = readValue("identity_type");

        return val == null ? null : ElvavoChatType.valueOf(val);
	}

	public String getIdentityName () {
		return readValue("identity_name");
	}
	
	public void setIdentityName (final String identityName) {
		setValue("identity_name", identityName);
	}
	
	public boolean isActive () {
		String val = readValue("status");
		// A null status counts as active; a non-numeric status throws NumberFormatException.
		return (val == null || Integer.parseInt(val) != 0);
	}
	
	public void setActive (boolean active) {
		setValue("status", active ? 1 : 0);
	}
	
	public String getJoinedOn () {
		return readValue("JoinedOn");
	}
	
	public void setJoinedOn (final String date) {
		setValue("JoinedOn", date);
	}

    /**
     * Builds a fresh identity on each call from the stored fields, any of which may be null.
     */
    public ElvavoIdentity getIdentity() {
       ElvavoIdentity identity = new ElvavoIdentity();
        identity.setIdentityId(getIdentityId());
        identity.setType(getIdentityType());
        identity.setValue(getIdentityName());

        return identity;
    }
	
	public String getAttribute1 () {
		return readValue("attribute1");
	}
	
	public void setAttribute1 (String attribute1) {
		setValue("attribute1", attribute1);
	}
	
	@Override
	public ElvavoTable getTable() {
		return table;
	}
}
