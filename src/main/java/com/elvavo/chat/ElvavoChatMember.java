/*
 * Models one chat room participant with its jid, display identity, role and join data, and moves
 * it between XML, the local database and display strings. parse reads a member or owner element
 * into an instance and saves any embedded profile, while toXml writes the member form back.
 * fromParticipant and saveToDatabase map to and from DBChatParticipant rows. getDisplayName tries
 * several DAO lookups in a fixed order and, when none gives a name, queues a profile fetch and
 * returns the caller's fallback. For SMS members getJid builds the jid from the username and the
 * carrier setting, so equals and hashCode also depend on that setting.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.m800.sdk.IM800Participant;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.extension.UserProfileExtension;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoUserTable;
import com.elvavo.database.NativeContactTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.SocialContact;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.UserProfileManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represent a joined member of chat room in xmpp.
 * <member jid="[jid]" [joinedOn="[UTC-date-string]"] [role="1"]>
 * <identity id="[id]" type="[ElvavoChatType]">[name]</identity>
 * <profile/>
 * </member>
 * <owner jid="[jid]" [joinedOn="[UTC-date-string]"]/>
 */
public class ElvavoChatMember implements IM800Participant {
    private static final String TAG = ElvavoChatMember.class.getSimpleName();

    /**
     * Set as the description, and so shown as the display name, of members built from a team jid.
     */
    private static String systemTeamJid = "team@service.example";

    private String nickname;
    private String jid;
    /**
     * Holds the part before "@" of the bare jid, or the whole jid when it has no "@"; setJid and
     * the four-argument constructor keep it in step with jid.
     */
    private String xmppUsername;
    private ElvavoChatType chatType;
    private Role role = Role.Member;
    private String description;
    private String joinedOn;
    private String metadata;
    private UserProfile profile;
    /**
     * Null means not known: isActive then reports true, and saveToDatabase leaves the stored
     * active flag untouched.
     */
    private Boolean active;
    private static String currentUserJid;

    protected ElvavoChatMember() {
    }

    /**
     * The jid is normalized first. Team jids become SYSTEM_TEAM members with the fixed team
     * description, multicast jids are refused with IllegalArgumentException, and all other jids
     * become NATIVE.
     */
    public ElvavoChatMember(String jid) {
        Preconditions.checkNotNull(jid);
        String canonicalJid = ElvavoStringUtils.normalizeJid(jid);
        if (ChatJids.isTeamJid(canonicalJid) ) {
            setJid(canonicalJid);
            setType(ElvavoChatType.SYSTEM_TEAM);
            setDescription(systemTeamJid);
        } else if (ChatJids.isMulticastJid(canonicalJid)) {
            throw new IllegalArgumentException("CANNOT CREATE CHAT MEMBER FOR " + canonicalJid + ", NOT A VALID CHAT MEMBER");
        } else {
            setJid(canonicalJid);
            setType(ElvavoChatType.NATIVE);
        }
    }

    public ElvavoChatMember(String jid, String nickname, ElvavoChatType type, String description) {
        // Only the resource is stripped here; unlike the one-argument constructor, the jid is not
        // normalized or classified.
        this.jid = StringUtils.parseBareAddress(jid);
        this.xmppUsername = this.jid.contains("@")?ElvavoStringUtils.parseUsername(this.jid):this.jid;
        this.nickname = nickname;
        this.chatType = type;
        this.description = description;
    }

    public static String getCurrentUserJid() {
        return currentUserJid;
    }

    @Override
    public int hashCode() {
        // Role is left out of the hash, while equals also compares role, so equal members still
        // hash alike. Example: with jid, nickname and type all null, the hash goes 0, then 31,
        // then 961.
        int hash = (getJid() == null) ? 0 : getJid().hashCode();
        hash += 31;
        if (getNickname() != null) {
            hash = hash * 31 + getNickname().hashCode();
        }
        hash *= 31;
        if (getChatType() != null) {
            hash += getChatType().hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        // Members are equal when jid (via getJid), role, nickname and chat type all match; a null
        // value matches only another null.
        return (other == this) ||
                ((other instanceof ElvavoChatMember)
                        && TextUtils.equals(getJid(), ((ElvavoChatMember) other).getJid())
                        && getRole() == ((ElvavoChatMember) other).getRole()
                        && TextUtils.equals(getNickname(), ((ElvavoChatMember) other).getNickname())
                        && ((getChatType() != null
                        && getChatType().equals(((ElvavoChatMember) other).getChatType()))
                        || (getChatType() == null && ((ElvavoChatMember) other).getChatType() == null)
                )
                );
    }

    @Override
    public String getDisplayName() {
        return getDisplayName(getJid());
    }

    @Override
    public String getDisplayName(String fallback) {
        String displayName = null;

        ElvavoChatType chatType = getChatType();
        String jid = getJid();

        if (chatType == null) {
            ElvavoLog.error("INVALID chat member:" + toString());
        } else {
            if (chatType.isSocialType()) {
                //social user
                SocialContact socialContact = DatabaseObjectFactory.SocialContactDao.getSocialContact(jid, getChatType().toSocialNetworkType(SocialNetworkType.FACEBOOK));
                if (socialContact != null) {
                    // For social members the contact's name is used.
                    displayName = socialContact.getName();
                } else {
                    displayName = DatabaseObjectFactory.UserProfileDao.getUserName(jid);
                }
            } else {
                // Chat types other than the three handled here leave displayName null and go on to
                // the later steps below.
                switch (chatType) {
                    case SYSTEM_TEAM:
                        displayName = getDescription();
                        break;
                    case NATIVE:
                    case SMS: {
                        if (chatType == ElvavoChatType.SMS) {
                            // For SMS, the user tables are keyed by username@carrier-setting
                            // rather than by the jid that getJid returns.
                            jid = xmppUsername + "@" + ElvavoDatabase.UserSettings.carrier.getValue();
                        }
                        ElvavoUserTable elvavoUser = DatabaseObjectFactory.ElvavoUserDao.getElvavoUser(jid);
                        if (elvavoUser != null) {
                            displayName = elvavoUser.getDisplayName();
                        } else {
                            try {
                                // The phone lookup uses the part of the jid before "@"; any
                                // exception is logged and treated as no match.
                                NativeContactTable contact = DatabaseObjectFactory.NativeContactDao.getNativeContactByPhone(ElvavoStringUtils.parseUsername(jid));
                                if (contact != null) {
                                    displayName = contact.getDisplayName();
                                }
                            } catch (Exception e) {
                                ElvavoLog.warn(TAG, "Cannot get display name from system address book.");
                            }
                        }
                        break;
                    }
                }
            }
        }

        if (Strings.isNullOrEmpty(displayName)) {
            //not found from contact/elvavoUser, then check the user profile
            if (chatType == ElvavoChatType.SMS) {
                displayName = xmppUsername;
            } else {
                displayName = DatabaseObjectFactory.UserProfileDao.getUserName(jid);
            }
        }

        if (Strings.isNullOrEmpty(displayName)) {
            //still no name? check the stored nickname
            displayName = DatabaseObjectFactory.NicknameDao.getNickname(jid);
        }

        if (Strings.isNullOrEmpty(displayName)) {
            displayName = getDescription();
            // Only here is a profile fetch queued; the fallback is returned even if it is null,
            // and getDisplayName() passes getJid so an unnamed member shows its jid.
            if (Strings.isNullOrEmpty(displayName)) {
                //ask the profile manager for this user's profile
                UserProfileManager.getInstance().enqueue(jid);
                displayName = fallback;
            }
        }

        return displayName;
    }

    public boolean isCurrentUser() {
        try {
            String currentUserId = ElvavoDatabase.UserSettings.currentUser.getValue();
            // Compares the stored current-user setting with the raw jid field, ignoring case; an
            // exception while reading the setting gives false.
            return currentUserId != null && currentUserId.equalsIgnoreCase(jid);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage() , e);
        }

        return false;
    }

    public static ElvavoChatMember getCurrentMember() {
        try {
            String currentUserId = ElvavoDatabase.UserSettings.currentUser.getValue();
            // Goes through the one-argument constructor, so a multicast current-user value throws
            // there, is caught below and gives null.
            return currentUserId != null ? new ElvavoChatMember(currentUserId) : null;
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage() , e);
        }
        return null;
    }

    public String getFormattedJid() {
        // Example: an SMS member with jid "12345@host" gives "12345(SMS)"; other types keep the
        // full jid, as in "user1@host(NATIVE)".
        String keyJid = jid;

        if (getChatType() == ElvavoChatType.SMS) {
            //for SMS chat, use the xmpp username part of the jid
            if (jid.contains("@")) {
                keyJid = ElvavoStringUtils.parseUsername(jid);
            }
        }

        return formatJid(keyJid, getChatType());
    }

    public static String formatJid(String jid, ElvavoChatType chatType) {
        // Null parts become empty, so formatJid(null, null) returns "()".
        StringBuilder stringBuilder = new StringBuilder();

        if (jid != null) {
            stringBuilder.append(jid);
        }

        stringBuilder.append("(");

        if (chatType != null) {
            stringBuilder.append(chatType.name());
        }

        stringBuilder.append(")");

        return stringBuilder.toString();
    }

    public static ElvavoChatMember fromParticipant(DBChatParticipant participant) {
        // The row's jid must parse to a non-null bare address, because setJid calls contains on
        // it.
        Preconditions.checkNotNull(participant, "participants cannot be null");

        // The participant row keeps the jid, the nickname in identity id and the
        // description in identity name.
        String jid = participant.getJid();
        ElvavoChatMember member = new ElvavoChatMember();
        member.setJid(jid);
        member.setNickname(participant.getIdentityId());
        member.setType(participant.getIdentityType());
        member.setDescription(participant.getIdentityName());
        member.setActive(participant.isActive());
        // Roles are stored as ints; fromInt maps 1 to Admin and 2 to Creator, and any other value
        // to Member, which matches the ordinals that saveToDatabase writes.
        member.setRole(Role.fromInt(participant.getRole()));
        return member;
    }

    /**
     * Gets or creates the row for this jid and room, updates it inside one ObjectContext and saves
     * once. A newVersion of -1 means no version: fields are written and the row version is kept.
     * Example: with row version 5, newVersion 3 skips the update, 7 writes the fields and sets
     * version 7, and -1 writes the fields while version stays 5.
     */
    public DBChatParticipant saveToDatabase(String chatRoomId, long newVersion) {
        String nickname = getNickname();
        ElvavoChatType chatType = getChatType();
        Role role = getRole();
        String description = getDescription();

        DBChatParticipant dbChatParticipant = null;
        // This uses the jid field rather than getJid, so SMS rows are keyed by the stored jid.
        if (jid == null) {
            ElvavoLog.error(TAG, "Cannot insert to database, jid is null");
        } else {
            final ObjectContext context = new ObjectContext();
            // Only creators pass their role to the DAO; other roles use the overload without one.
            if (role == Role.Creator) {
                dbChatParticipant = DatabaseObjectFactory.ChatParticipantDao.getOrCreateParticipant(jid, chatType, role, chatRoomId, true, context);
            } else {
                dbChatParticipant = DatabaseObjectFactory.ChatParticipantDao.getOrCreateParticipant(jid, chatType, chatRoomId, true, context);
            }
            if (dbChatParticipant == null) {
                ElvavoLog.error(TAG, "insert to database failure, jid:" + jid + " roomId:" + chatRoomId);
            } else {
                if (dbChatParticipant.getVersion() > newVersion && newVersion != -1L) {
                    ElvavoLog.error(TAG, "participant.getChangeVersion()> newVersion, will not do update");
                } else {
                    if (newVersion != -1L) {
                        dbChatParticipant.setVersion(newVersion);
                    } else {
                        ElvavoLog.error(TAG, "Will not update participate version");
                    }
                    // The nickname is always written, even when null, while active, joinedOn,
                    // description and metadata are written only when set, so missing values do not
                    // erase stored ones.
                    dbChatParticipant.setIdentityId(nickname);
                    if (active != null) {
                        dbChatParticipant.setActive(active.booleanValue());
                    }
                    if (joinedOn != null) {
                        dbChatParticipant.setJoinedOn(joinedOn);
                    }
                    if (description != null) {
                        dbChatParticipant.setIdentityName(description);
                    }
                    dbChatParticipant.setRole(this.role.ordinal());
                    if (metadata != null) {
                        dbChatParticipant.setAttribute1(metadata);
                    }
                    context.saveAll();
                    ElvavoLog.debug(TAG, "insertToDatabaseWithRoom success, participant, id:" + dbChatParticipant.getId() + " jid:" + dbChatParticipant.getJid() + " active:" + dbChatParticipant.isActive() + " role:" + dbChatParticipant.getRole());
                }
            }
        }
        return dbChatParticipant;
    }

    public String toXml() {
        // Only Admin writes a role attribute, so Creator and Member members both come out as plain
        // member elements, and owner elements are never produced here.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("<member");

        if (joinedOn != null) {
            stringBuilder.append(" joinedOn=\"").append(joinedOn).append("\"");
        }

        stringBuilder.append(" jid=\"").append(this.getJid()).append("\"");

        if (role == Role.Admin) {
            stringBuilder.append(" role=\"1\"");
        }

        stringBuilder.append(">");

        ElvavoIdentity socialInfo = getSocialInfo();
        // An identity child is written only for social chat types, because getSocialInfo returns
        // null for the rest.
        if (socialInfo != null) {
            stringBuilder.append(socialInfo.buildXml());
        }

        if (profile != null) {
            stringBuilder.append(new UserProfileExtension(profile).toXmlString());
        }

        stringBuilder.append("</member>");

        return stringBuilder.toString();
    }

    public ElvavoIdentity getSocialInfo() {
        // Maps nickname to identity id, chat type to type and description to text, the reverse of
        // what parse reads from an identity element.
        ElvavoIdentity socialInfo = null;

        if (getChatType() != null && getChatType().isSocialType()) {
            socialInfo = new ElvavoIdentity();

            socialInfo.setIdentityId(getNickname());
            socialInfo.setType(getChatType());
            socialInfo.setValue(getDescription());
        }

        return socialInfo;
    }

    /**
     * Expects the parser on a member or owner start tag; otherwise it returns null without moving
     * the parser. It reads until the matching end tag or the end of the document and leaves the
     * parser there. Unknown child tags are logged, and their contents are walked over as ordinary
     * events.
     */
    public static ElvavoChatMember parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        ElvavoChatMember member = null;
        //<member jid="[jid]" [joinedOn="UTC-date-string"]/>
        if (parser.getName().equals("member") || parser.getName().equals("owner")) {
            String jid = null;
            String nickname = null;
            String description = null;
            ElvavoChatType chatType = null;
            String joinedOn = null;
            Role theRole = ElvavoChatMember.Role.Member;
            UserProfileExtension profilePacket = null;

            boolean done = false;
            while (!done) {
                int eventType = parser.getEventType();

                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();

                    if ("member".equals(elementName)) {
                        jid = parser.getAttributeValue(null, "jid");
                        joinedOn = parser.getAttributeValue("", "joinedOn");
                        String tmpRole = parser.getAttributeValue(null, "role");
                        if (tmpRole != null) {
                            // Only "1" gives Admin; any other role value leaves Member.
                            if (tmpRole.equals("1")) {
                                theRole = Role.Admin;
                            }
                        }
                    } else if ("owner".equals(elementName)) {
                        jid = parser.getAttributeValue(null, "jid");
                        joinedOn = parser.getAttributeValue("", "joinedOn");
                        theRole = ElvavoChatMember.Role.Creator;
                    } else if ("identity".equals(elementName)) {
                        nickname = parser.getAttributeValue(null, "id");
                        String elvavoType = parser.getAttributeValue(null, "type");
                        // nextText takes the identity text as the description and leaves the
                        // parser on the identity end tag.
                        description = parser.nextText();
                        //convert from string to chatType
                        try {
                            // A missing or unknown type makes valueOf throw; the exception is
                            // logged and chatType stays null, so the jid-only constructor is used
                            // below.
                            chatType = ElvavoChatType.valueOf(elvavoType);
                        } catch (Exception e) {
                            ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage() , e);
                        }
                    } else if ("profile".equals(elementName)) {
                        profilePacket = UserProfileExtension.parse(parser);
                    } else {
                        ElvavoLog.error(TAG, "<member> NOT SUPPORTED XML TAG:" + elementName);
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    // End tags are matched ignoring case, unlike the start tags above.
                    done = (parser.getName().equalsIgnoreCase("member") || parser.getName().equalsIgnoreCase("owner"));
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    done = true;
                }

                if (!done) {
                    parser.next();
                }
            }

            // With no jid, no member is built and null is returned; with a chat type the identity
            // values are kept, otherwise the jid alone decides the type.
            if (jid != null) {
                if (chatType != null) {
                    member = new ElvavoChatMember(jid, nickname, chatType, description);
                } else {
                    member = new ElvavoChatMember(jid);
                }

                if (profilePacket != null) {
                    member.profile = profilePacket.getProfile();
                    // Parsing also stores the embedded profile in the database under this jid.
                    DatabaseObjectFactory.UserProfileDao.saveUserProfile(jid, member.profile);
                }
                // The role is set after construction, because both constructors leave the default
                // Member.
                member.role = theRole;
                if (joinedOn != null) {
                    member.setJoinedOn(joinedOn);
                }
            }
        }
        return member;
    }

    @Override
    public String getJid() {
        if (getChatType() == ElvavoChatType.SMS) {
            //for sms chat, return sub jid
            return xmppUsername + "@sms." + ElvavoDatabase.UserSettings.carrier.getValue();
        }
        return jid;
    }

    @Override
    public String getXmppUsername() {
        return xmppUsername;
    }

    public void setJid(String jid) {
        // Example: "user1@host/res" gives jid "user1@host" and xmppUsername "user1".
        this.jid = StringUtils.parseBareAddress(jid);
        this.xmppUsername = this.jid.contains("@")?ElvavoStringUtils.parseUsername(this.jid):this.jid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public ElvavoChatType getChatType() {
        return chatType;
    }

    public void setType(ElvavoChatType type) {
        this.chatType = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isActive() {
        return active == null ? true : active.booleanValue();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return super.toString() + ":{jid:" + getJid() + ",type:" + (getChatType() == null ? null : getChatType().name()) + "}";
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    @Override
    public String getJoinedOn() {
        return joinedOn;
    }

    public Date getJoinedDate() {
        String date = getJoinedOn();
        Date joinedDate = null;
        DateFormat m_ISO8601Local = ElvavoStringUtils.getUtcDateFormat();
        if (date == null) {
            return null;
        }
        try {
            // A date that does not parse is printed and null is returned, as for a missing date.
            joinedDate = m_ISO8601Local.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return joinedDate;
    }

    public enum Role {
        Member, Admin, Creator;

        public static Role fromInt(int role) {
            Role result = Member;
            if (role == 1) {
                result = ElvavoChatMember.Role.Admin;
            } else if (role == 2) {
                result = ElvavoChatMember.Role.Creator;
            }

            return result;
        }
    }

    public void setJoinedOn(String joinedOn) {
        this.joinedOn = joinedOn;
    }

    public static Map<String, String> getParticipantProperties(long id) {
        // Looks up the participant_property attributes keyed by the row id as a string.
        return DatabaseObjectFactory.AttributeDao.getAttributes("participant_property", String.valueOf(id));
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getMetadata() {
        return metadata;
    }
}
