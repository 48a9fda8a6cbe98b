/*
 * Turns the group elements of incoming messages into patches on the shared PatchQueue, and holds
 * the room-state operations that update a stored group. Each patch is stamped with the room id,
 * with the message's delay date or else the current time, and with the group element's version.
 * Every state accessor opens a fresh ObjectContext and reads the record again, and writes persist
 * only through saveAll. The member and property updates compare the stored value before and after
 * a write to decide which control message, if any, to insert. The static initialized flag is
 * shared by all group rooms.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.patch.GroupJoinPatch;
import com.elvavo.chat.patch.GroupLeftPatch;
import com.elvavo.chat.patch.GroupPropertiesPatch;
import com.elvavo.chat.patch.GroupRolePatch;
import com.elvavo.chat.patch.GroupSubjectPatch;
import com.elvavo.chat.patch.GroupThemePatch;
import com.elvavo.chat.patch.RoomSyncPatch;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ObjectContext;
import com.elvavo.utils.PatchQueue;
import com.elvavo.utils.UserProfileManager;
import com.m800.sdk.IM800Message.MessageContentType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A group room. Its state (name, members, roles, properties) changes through versioned patches:
 * the group elements of incoming messages become patches, which PatchQueue applies in order, and
 * each applied change leaves a control message in the room.
 */
public class GroupChatRoom extends ElvavoChatRoom {

    /**
     * Tag for the debug log that fetchMemberProfiles writes.
     */
    private static final String TAG = GroupChatRoom.class.getSimpleName();

    /**
     * Static and volatile, so one value is shared by every room and a write from one thread is
     * seen by readers on other threads without locking.
     */
    private static volatile boolean initialized = false;

    /**
     * Package-private, so code outside com.elvavo.chat cannot construct a group room directly.
     */
    GroupChatRoom(DBChatRoom record) {
        super(record);
    }

    /**
     * Whether the group state was synced since the last login; a new login clears it.
     */
    public static void setInitialized(boolean value) {
        initialized = value;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Finds or creates a group room, naming a new one after the subject.
     */
    public static ElvavoChatRoom createRoom(String roomId, String subject) {
        ElvavoChatRoom room = getOrCreate(roomId, ElvavoChatType.GROUP);
        // The instanceof check guards the cast, because getOrCreate returns an ElvavoChatRoom. A
        // subject only fills an empty name: a room already named "Team" keeps that name when the
        // subject "X" arrives, and an empty subject changes nothing.
        if (room instanceof GroupChatRoom && !TextUtils.isEmpty(subject) && TextUtils.isEmpty(((GroupChatRoom) room).getRoomName())) {
            ((GroupChatRoom) room).setRoomName(subject);
        }
        return room;
    }

    /**
     * Static pass-throughs to the inherited property storage, keyed by room id, so no room object
     * is needed.
     */
    public static String loadProperty(String roomId, Property property) {
        return loadRoomProperty(roomId, property);
    }

    public static void saveProperty(String roomId, Property property, String value) {
        saveRoomProperty(roomId, property, value);
    }

    // ---- incoming group changes ----

    /**
     * Group control elements become patches; a message with content is stored as usual.
     */
    @Override
    public void insertMessage(ElvavoMessage message, MessageSendTask callback, boolean forceSynchronizedAction) {
        // When the message produced patches, the callback still receives the message and runs, but
        // super.insertMessage is skipped, so no chat message is stored.
        if (enqueuePatches(message)) {
            if (callback != null) {
                callback.message = message;
                callback.run();
            }
            return;
        }
        super.insertMessage(message, callback, forceSynchronizedAction);
    }

    /**
     * @return true when the message was a group change, which is not stored as a chat message
     */
    private boolean enqueuePatches(ElvavoMessage message) {
        // -1 marks a message without a group element; the loop below then leaves the patch
        // versions unset.
        long version = -1;
        MessageElementFactory.GroupElement group = (MessageElementFactory.GroupElement) message.getElement(MessageElementType.GROUP);
        if (group != null) {
            version = group.getVersion();
        }
        // A delayed delivery keeps its stamped date, so its patches carry the time of the change
        // and not the time of arrival.
        long time = System.currentTimeMillis();
        MessageElementFactory.DelayElement delay = (MessageElementFactory.DelayElement) message.getElement(MessageElementType.XMPP_DELAY);
        if (delay != null && delay.getDate() != null) {
            time = delay.getDate().getTime();
        }

        List<PatchQueue.Patch> patches = new ArrayList<PatchQueue.Patch>();
        MessageElementFactory.GroupJoinedElement joined = (MessageElementFactory.GroupJoinedElement) message.getElement(MessageElementType.GROUP_JOINED);
        if (joined != null) {
            // One sync patch is added per listed group, while a member patch is added only when
            // the joined element actually names members.
            for (ChatGroup chatGroup : joined.getGroups()) {
                patches.add(new RoomSyncPatch(chatGroup));
            }
            if (!joined.getMembers().isEmpty()) {
                // Copying into a HashSet drops members that are equal by ElvavoChatMember's equals
                // and hashCode.
                patches.add(new GroupJoinPatch(new HashSet<ElvavoChatMember>(joined.getMembers())));
            }
        }
        MessageElementFactory.GroupLeftElement left = (MessageElementFactory.GroupLeftElement) message.getElement(MessageElementType.GROUP_LEFT);
        if (left != null) {
            // Unlike the joined case, a left patch is added even when the member list is empty.
            patches.add(new GroupLeftPatch(new HashSet<ElvavoChatMember>(left.getMembers())));
        }
        MessageElementFactory.GroupRolesElement roles = (MessageElementFactory.GroupRolesElement) message.getElement(MessageElementType.GROUP_ROLES);
        if (roles != null) {
            patches.add(new GroupRolePatch(new HashSet<ElvavoChatMember>(roles.getMembers())));
        }
        MessageElementFactory.GroupPropertiesElement properties = (MessageElementFactory.GroupPropertiesElement) message.getElement(MessageElementType.GROUP_PROPERTIES);
        if (properties != null) {
            patches.add(new GroupPropertiesPatch(properties.getProperties()));
        }
        MessageElementFactory.ThemeElement theme = (MessageElementFactory.ThemeElement) message.getElement(MessageElementType.MESSAGE_THEME);
        // A theme counts as a group change only on a message without content; a themed content
        // message that yields no other patch is stored normally.
        if (theme != null && !message.hasContent()) {
            patches.add(new GroupThemePatch(theme.getTheme()));
        }
        // The subject travels as the thread of an otherwise empty group message.
        if (!TextUtils.isEmpty(message.getThread()) && !message.hasContent()) {
            patches.add(new GroupSubjectPatch(message.getThread(), message.getFrom()));
        }

        // Each patch gets the same room and time. A RoomSyncPatch never receives the message
        // version, and the other patches receive it only when it is 0 or more.
        for (PatchQueue.Patch patch : patches) {
            patch.setRoomId(roomId);
            patch.setPatchTime(time);
            if (version >= 0 && !(patch instanceof RoomSyncPatch)) {
                patch.setPatchVersion(version);
            }
            PatchQueue.getInstance().enqueue(patch);
        }
        // A message that has content but also carries, for example, a GROUP_LEFT element still
        // returns true here, so it is not stored as a chat message.
        return !patches.isEmpty();
    }

    // ---- state, as patches apply it ----

    public long getRoomVersion() {
        // Returns 0 when no room record exists.
        DBChatRoom dbRoom = reload();
        return dbRoom == null ? 0 : dbRoom.getDuration();
    }

    /**
     * Sets the version a full sync brought, whatever was stored.
     */
    public void initRoomVersion(long version) {
        // A missing room record makes this call a no-op, because saveAll runs only after a change.
        ObjectContext context = new ObjectContext();
        DBChatRoom dbRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, context);
        if (dbRoom != null) {
            dbRoom.setVersion(version);
            context.saveAll();
        }
    }

    /**
     * Raises the stored version; an older one is ignored.
     */
    public void updateRoomVersion(long version) {
        ObjectContext context = new ObjectContext();
        DBChatRoom dbRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, context);
        // Strict comparison: with 7 read here and a version of 7, nothing is saved, while a
        // version of 8 is saved.
        if (dbRoom != null && dbRoom.getDuration() < version) {
            dbRoom.setVersion(version);
            context.saveAll();
        }
    }

    /**
     * Nothing is cached on the object; each getter queries the database again through its own
     * context.
     */
    private DBChatRoom reload() {
        return DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, new ObjectContext());
    }

    /**
     * Returns null when no room record exists.
     */
    public String getRoomName() {
        DBChatRoom dbRoom = reload();
        return dbRoom == null ? null : dbRoom.getRoomName();
    }

    public void setRoomName(String name) {
        ObjectContext context = new ObjectContext();
        DBChatRoom dbRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, context);
        if (dbRoom != null) {
            dbRoom.setRoomName(name);
            context.saveAll();
        }
    }

    /**
     * Builds a new list from the participant rows on each call, so changes to the list are not
     * persisted.
     */
    public List<ElvavoChatMember> getMembers() {
        List<ElvavoChatMember> members = new ArrayList<ElvavoChatMember>();
        for (DBChatParticipant participant : DatabaseObjectFactory.ChatParticipantDao.listParticipants(roomId, new ObjectContext())) {
            members.add(ElvavoChatMember.fromParticipant(participant));
        }
        return members;
    }

    /**
     * A null read status is turned into Default further down.
     */
    public void updateMember(ElvavoChatMember member, long version, long time) {
        updateMemberWithReadStatus(member, version, time, null);
    }

    /**
     * Stores the member and, when it joined, left or changed role, writes the control message.
     */
    public void updateMemberWithReadStatus(ElvavoChatMember member, long version, long time, ControlMessageReadStatus readStatus) {
        // The prior row is read before saveToDatabase overwrites it, because both activity and
        // role changes are detected against this snapshot.
        DBChatParticipant before = DatabaseObjectFactory.ChatParticipantDao.findNonCreatorParticipant(member.getJid(), roomId);
        boolean wasActive = before != null && before.isActive();
        int oldRole = before == null ? -1 : before.getRole();
        DBChatParticipant saved = member.saveToDatabase(roomId, version);
        // A failed save leaves no control message.
        if (saved == null) {
            return;
        }
        ControlMessageReadStatus status = readStatus == null ? ControlMessageReadStatus.Default : readStatus;
        // An activity change takes precedence, so a member who joins as admin gets only a joined
        // message. With no prior row and an active member, wasActive is false, so groupchat_joined
        // is written; an inactive member with no prior row writes nothing.
        if (member.isActive() != wasActive) {
            insertControlMessageWithStatus(time, member.isActive() ? MessageContentType.groupchat_joined
                    : MessageContentType.groupchat_left, saved.getId(), null, version, status);
        } else if (before != null && oldRole != saved.getRole()) {
            insertControlMessageWithStatus(time, saved.getRole() == ElvavoChatMember.Role.Admin.ordinal()
                    ? MessageContentType.groupchat_roles_admin : MessageContentType.groupchat_roles_member,
                    saved.getId(), null, version, status);
        }
    }

    public void setOwner(ElvavoChatMember owner, long version) {
        // Changes the role on the caller's member object before it is saved.
        owner.setRole(ElvavoChatMember.Role.Creator);
        DBChatParticipant saved = owner.saveToDatabase(roomId, version);
        if (saved != null) {
            ObjectContext context = new ObjectContext();
            DBChatRoom dbRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, context);
            if (dbRoom != null) {
                // The room's owner is stored as the participant row id, not as the JID.
                dbRoom.setOwner(saved.getId());
                context.saveAll();
            }
        }
    }

    /**
     * Passes null, which becomes the Default read status.
     */
    public void updateProperty(MessageElementFactory.RoomProperty property, long appliedTime, long version, long time) {
        updatePropertyWithReadStatus(property, appliedTime, version, time, null);
    }

    /**
     * Stores a changed property; a new group image or theme leaves a control message.
     */
    public void updatePropertyWithReadStatus(MessageElementFactory.RoomProperty property, long appliedTime, long version,
                                             long time, ControlMessageReadStatus readStatus) {
        // An unknown property name returns early without saving. An unchanged value, including
        // null against null, also writes nothing and inserts no message.
        Property key = Property.fromPropertyName(property.getName());
        String old = key == null ? null : loadRoomProperty(roomId, key);
        if (key == null || TextUtils.equals(old, property.getValue())) {
            return;
        }
        saveRoomProperty(roomId, key, property.getValue());
        ControlMessageReadStatus status = readStatus == null ? ControlMessageReadStatus.Default : readStatus;
        // Image and theme changes always insert a message. Any other property inserts one only
        // when appliedTime is 0 or more, so a value saved with appliedTime -1 stays silent.
        if (key == Property.groupImageToken || key == Property.groupImage) {
            insertControlMessageWithStatus(time, MessageContentType.groupchat_image, -1L, null, version, status);
        } else if (key == Property.theme) {
            insertControlMessageWithStatus(time, MessageContentType.groupchat_theme, -1L, property.getValue(), version, status);
        } else if (appliedTime >= 0) {
            insertControlMessageWithStatus(time, MessageContentType.groupchat_property, -1L, property.getName(), version, status);
        }
    }

    /**
     * Writes a control message for a group change, such as a new subject, with the member who made it
     * (changer, a JID) as its sender.
     */
    public void addControlMessage(long time, MessageContentType contentType, long appliedTime, long version, String changer) {
        // The subject body is the room name as stored at this moment, so the new name must be
        // saved before this call for the message to carry it.
        String body = contentType == MessageContentType.groupchat_subject ? getRoomName() : null;
        // An unknown or null changer leaves the sender id at -1.
        DBChatParticipant participant = changer == null ? null : DatabaseObjectFactory.ChatParticipantDao.findNonCreatorParticipant(changer, roomId);
        insertControlMessageWithStatus(time, contentType, participant == null ? -1L : participant.getId(), body, version,
                ControlMessageReadStatus.Default);
    }

    /**
     * Stores a new theme and writes its control message when it differs from the current one.
     */
    public void checkAndUpdateTheme(String theme) {
        // Unlike the patch path, this control message uses the current time and version -1.
        if (!TextUtils.equals(theme, loadRoomProperty(roomId, Property.theme))) {
            saveRoomProperty(roomId, Property.theme, theme);
            insertControlMessageWithStatus(System.currentTimeMillis(), MessageContentType.groupchat_theme, -1L, theme,
                    -1L, ControlMessageReadStatus.Default);
        }
    }

    /**
     * Queues a profile fetch for each member, or only for members without a stored profile.
     */
    public void fetchMemberProfiles(boolean all, UserProfileManager.Priority priority, String except) {
        for (ElvavoChatMember member : getMembers()) {
            String jid = member.getJid();
            // Members without a JID, the excluded JID and the current user are never queued.
            if (jid == null || TextUtils.equals(jid, except) || member.isCurrentUser()) {
                continue;
            }
            // With all set to true every remaining member is refetched; with false, only members
            // without a stored profile are queued.
            if (all || DatabaseObjectFactory.UserProfileDao.getUserProfile(jid) == null) {
                UserProfileManager.getInstance().enqueue(jid, priority);
            }
        }
        ElvavoLog.debug(TAG, "Queued member profiles of room " + roomId);
    }
}
