/*
 * Connects multi-user chat rooms in the app-facing manager interfaces to the Elvavo chat layer. It
 * keeps listener sets, answers room and participant queries from the local database, and sends
 * room operations to the server as IQ packets. Room events come in through the ChatEventListener
 * methods. For each event, the matching per-room and global listeners are copied under one lock
 * and then called from a Runnable posted to the main thread. Most write operations check their
 * arguments and a current member, then hand a packet and a private ElvavoIQCallback to sendPacket.
 * A failure at that point is reported by the operation itself; otherwise the IQ callback reports
 * the server's answer. Many IM800MultiUserChatRoomManager methods wrap these operations and adapt
 * their complete/error callbacks to onSuccess/onFailure, while subject changes go out as a group
 * message on a ServiceExecutor task.
 */
package com.m800.sdk.chat.impl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.m800.sdk.IM800Management;
import com.m800.sdk.IM800Message;
import com.m800.sdk.IM800Room;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.chat.muc.MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager.RoomCreateCallback;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager.RoomInviteCallback;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager.RoomJoinCallback;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager.RoomLeaveCallback;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager.RoomLockCallback;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager.RoomMembersCallback;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager.RoomMembersDetailCallback;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager.RoomOperationCallback;
import com.m800.sdk.common.SDKManagementImpl;
import com.m800.sdk.common.WhiteLabelManagementImpl;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.groupchat.AddAdminPacket;
import com.elvavo.channel.packet.groupchat.AddMemberPacket;
import com.elvavo.channel.packet.groupchat.AddMembersPacket;
import com.elvavo.channel.packet.groupchat.DeleteRoomPacket;
import com.elvavo.channel.packet.groupchat.NotificationSettingPacket;
import com.elvavo.channel.packet.groupchat.RemoveMemberPacket;
import com.elvavo.channel.packet.groupchat.RemoveMembersPacket;
import com.elvavo.channel.packet.groupchat.RoomIdResponse;
import com.elvavo.chat.ChatJids;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.connect.object.ChatEventListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBAttribute;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton that forwards chat room events from ElvavoChatRoom to registered
 * MultiUserChatRoomListener objects and turns room operations into IQ packets. Listener callbacks
 * and operation results are delivered through ServiceExecutor.postToMainThread, never directly on
 * the calling thread.
 */
public class MultiUserChatManager implements ChatEventListener, MultiUserChatRoomManager {

    private static final String TAG = MultiUserChatManager.class.getSimpleName();
    static int timeout = 60000;

    /**
     * Set lazily by getInstance and never reset to null anywhere in this class.
     */
    private static MultiUserChatManager instance;

    /**
     * Per-room listener sets keyed by room id. A set is created by the first addRoomListener call
     * for that id and stays in the map afterwards; removeListener only empties it, and only
     * clearChatRoomListeners drops the whole map.
     */
    private Map<String, Set<MultiUserChatRoomListener>> roomListeners = new HashMap<String, Set<MultiUserChatRoomListener>>();
    /**
     * Listeners that hear the events of every room, in addition to whatever set is registered for
     * that particular room.
     */
    private Set<MultiUserChatRoomListener> globalListeners = new HashSet<MultiUserChatRoomListener>();
    /**
     * Guards both listener collections. Every read and write of them in this class happens inside
     * synchronized(lock), including the copy getListeners makes, so dispatch loops never iterate a
     * set that another thread is changing.
     */
    private final Object lock = new Object();

    /**
     * The first call creates the manager, and the constructor registers it with ElvavoChatRoom. No
     * room events reach this class until some code has asked for the instance.
     */
    public static MultiUserChatRoomManager getInstance() {
        if (instance == null) {
            instance = new MultiUserChatManager();
        }

        return instance;
    }

	private MultiUserChatManager() {
		// From here on, the ChatEventListener methods of this object receive ElvavoChatRoom's room
		// events.
		ElvavoChatRoom.addRoomListener(null, this);
	}

    /**
     * Returns a ElvavoError code. It falls back to ElvavoError.UNKNOWN when the SDK instance or its
     * management is null, or when the management is neither SDKManagementImpl nor
     * WhiteLabelManagementImpl. In those cases the packet is not sent and the IQ callback is never
     * handed over, so callers must report the failure themselves, as every caller here does when
     * the code is not NO_ERROR.
     */
    private int sendPacket(ElvavoIQ packet, ElvavoIQCallback callback) {

        int result = ElvavoError.UNKNOWN.code();

        final M800SDK sdk = M800SDK.getInstance();
        if (sdk != null) {
            IM800Management manager = sdk.getManagement();
            if (manager != null) {
                if (manager instanceof SDKManagementImpl) {
                    // The code returned here becomes the method's result, and callers compare it
                    // with NO_ERROR to decide whether to post a failure themselves.
                    result = ((SDKManagementImpl) manager).sendPacket(packet, callback);
                } else if (manager instanceof WhiteLabelManagementImpl) {
                    result = ((WhiteLabelManagementImpl) manager).sendPacket(packet, callback);
                }
            }
        }

        return result;
	}

    @Override
	public void addListener(MultiUserChatRoomListener listener) {
        // Null is refused up front so the sets never hold a null entry, which would throw inside a
        // dispatch loop when a listener method is called on it.
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        synchronized (lock) {
		    // A HashSet ignores a second add of the same listener, so repeated global registration
		    // does not cause repeated calls from this set.
		    globalListeners.add(listener);
        }
	}

    @Override
	public void addRoomListener(String roomId, MultiUserChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        // Events are looked up by room id in roomListeners, so a listener keyed by an empty id
        // could never be reached.
        if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }
        synchronized (lock) {
            Set<MultiUserChatRoomListener> listeners = roomListeners.get(roomId);
            // Creates the room's set on first use; later registrations for the same id are added
            // to that shared set.
            if (listeners == null) {
                listeners = new HashSet<MultiUserChatRoomListener>();
                roomListeners.put(roomId, listeners);
            }
            listeners.add(listener);
        }
	}

    @Override
	public void removeListener(MultiUserChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        synchronized (lock) {
            // Removes the listener from every room set and from the global set, so one call undoes
            // all of its registrations. Emptied room sets remain in the map.
            for (Set<MultiUserChatRoomListener> listeners : roomListeners.values()) {
                listeners.remove(listener);
            }
            globalListeners.remove(listener);
        }
	}

    @Override
	public void addMembers(final String roomId, final String[] members, final RoomMembersDetailCallback callback) {

        // Every branch below assigns result, so UNDEFINED is only a starting value and is never
        // reported.
        M800ChatRoomError result = M800ChatRoomError.UNDEFINED;

        // A null room id or a null member array gives INVALID_PARAMETER, and nothing is sent.
        if (roomId != null && members != null) {
            // createChatRoom passes its room name in this roomId argument. A non-null but empty
            // value is reported as MUC_SUBJECT_EMPTY.
            if (!TextUtils.isEmpty(roomId)) {

                Set<ElvavoChatMember> users = new HashSet<ElvavoChatMember>();
                List<String> seenIds = new ArrayList<String>();

                // Duplicates are removed by comparing id strings in seenIds, so users holds one
                // member per distinct id. For example, {"a", "a", "b"} yields two members and
                // passes the size check, while {"a", "a"} yields one and fails it.
                for (String id : members) {
                    if (!seenIds.contains(id)) {
                        users.add(new ElvavoChatMember(id));
                        seenIds.add(id);
                    }
                }

                // At least two distinct ids are required. With fewer, the call fails with
                // MUC_TOO_FEW_MEMBERS before any packet is built.
                if (users.size() >= 2) {
                    // With no current member the call fails with UNAUTHORIZED_USER, and no packet
                    // is created.
                    if (ElvavoChatMember.getCurrentMember() != null) {
                        AddMembersPacket packet = new AddMembersPacket();
                        for (ElvavoChatMember user : users) {
                            packet.addMember(user);
                        }
                        packet.setRoomId(roomId);

                        // The caller's original members array, duplicates included, goes to
                        // CreateRoomCallback. Both callbacks therefore echo that array and not the
                        // deduplicated set.
                        int code = sendPacket(packet, new CreateRoomCallback(roomId, members, callback));
                        // NO_ERROR here only means sendPacket accepted the packet; the outcome
                        // arrives later through CreateRoomCallback.
                        if (code == ElvavoError.NO_ERROR.code()) {
                            result = M800ChatRoomError.NO_ERROR;
                        } else {
                            result = ChatHelper.toRoomErrorFromCode(code);
                        }
                    } else {
                        result = M800ChatRoomError.UNAUTHORIZED_USER;
                    }
                } else {
                    result = M800ChatRoomError.MUC_TOO_FEW_MEMBERS;
                }
            } else {
                result = M800ChatRoomError.MUC_SUBJECT_EMPTY;
            }
        } else {
            result = M800ChatRoomError.INVALID_PARAMETER;
        }

        // Only failures found before sending are posted here. On NO_ERROR, only the IQ callback
        // reports to the caller, so the caller is not told twice.
        if (callback != null && result != M800ChatRoomError.NO_ERROR) {

            // Copied into a final local because result is reassigned above, and the anonymous
            // Runnable can only capture a final variable.
            final M800ChatRoomError errorShadow = result;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(roomId, members, errorShadow, errorShadow.getDescription());
                }
            });
        }
	}

    @Override
    public com.m800.sdk.chat.muc.MultiUserChatRoom getRoom(String roomId) {
        // Stays null for an empty id, an id ElvavoChatRoom cannot find, or a room whose type is
        // not GROUP.
        MultiUserChatRoomImpl room = null;
        if (!TextUtils.isEmpty(roomId)) {
            ElvavoChatRoom chatRoom = ElvavoChatRoom.findById(roomId);
            // The room is built straight from the database record, not through buildRoom. Creator
            // jid, theme and locked are therefore only what MultiUserChatRoomImpl takes from the
            // record itself.
            if (chatRoom != null && chatRoom.getType() == IM800Room.RoomType.GROUP) {
                // read afresh: the cached room's record misses later changes (a synced name)
                room = new MultiUserChatRoomImpl(DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, new ObjectContext()));
            }
        }
        return room;
    }

    @Override
    public List<com.m800.sdk.chat.muc.MultiUserChatRoom> getRooms() {
        List<com.m800.sdk.chat.muc.MultiUserChatRoom> rooms = new ArrayList<com.m800.sdk.chat.muc.MultiUserChatRoom>();

        // Each stored GROUP record goes through buildRoom, which makes two more database reads per
        // room: one for the creator and one for the attributes.
        List<DBChatRoom> records = ChatHelper.listChatRooms(ElvavoChatType.GROUP);
        for (DBChatRoom record : records) {
            rooms.add(buildRoom(record));
        }

        return rooms;
    }
    
    @Override
    public boolean isMember(String roomId) {
        boolean result = false;
        
        if (!TextUtils.isEmpty(roomId)) {
            
            // Deletes the stored GROUP room with this id and returns true only when deleteRoom
            // reports a count above zero. An empty id returns false without touching storage.
            // deleteChatRoom returns this same result.
            result = (ElvavoChatRoom.deleteRoom(roomId, ElvavoChatType.GROUP) > 0);
            
        }
        
        return result;
    }

    private com.m800.sdk.chat.muc.MultiUserChatRoom buildRoom(DBChatRoom record) {
        MultiUserChatRoomImpl room = new MultiUserChatRoomImpl(record);

        // The owner field holds a ChatParticipant row id, not a jid. It is resolved below to get
        // the creator's jid.
        long creatorId = record.getOwner();

        // One ObjectContext serves both the creator lookup and the attribute query for this room.
        ObjectContext context = new ObjectContext();
        DBChatParticipant creator = context.findById(ElvavoTable.ChatParticipant, creatorId);
        // A missing creator row leaves creatorJid unset instead of failing.
        if (creator != null) {
            room.setCreatorJid(creator.getJid());
        }

        // Room properties are Attribute rows whose type is room_property and whose extra1 column
        // holds the room id. Each row's name tells which property it carries.
        String hql = "type=? AND extra1=?";
        String[] args = {"room_property", room.getRoomId()};
        List<DBAttribute> attributes = context.queryWhere(ElvavoTable.Attribute, hql, args);
        for (DBAttribute attribute : attributes) {
            // Only the theme and notification properties are read; rows with any other name are
            // skipped.
            if (TextUtils.equals(ElvavoChatRoom.Property.theme.getPropertyName(), attribute.getName())) {
                room.setTheme(attribute.getValue());
            } else if (TextUtils.equals(ElvavoChatRoom.Property.notification.getPropertyName(), attribute.getName())) {
                String value = attribute.getValue();
                // locked becomes true only for the exact value "0". "1", null or any other value
                // leave it false. "0" is what NotificationSettingCallback stores after
                // setRoomLocked(id, true) succeeds.
                room.setLocked(TextUtils.equals(value, "0"));
            }
        }

        return room;
    }

    @Override
    public IM800MultiUserChatRoomParticipant getParticipant(String roomId, String userId) {
        MultiUserChatParticipant participant = null;

        // Both ids must be non-empty, and a missing record gives null rather than an empty
        // participant.
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(userId)) {
            DBChatParticipant record = DatabaseObjectFactory.ChatParticipantDao.findNonCreatorParticipant(roomId, userId);
            if (record != null) {
                participant = new MultiUserChatParticipant(record);
            }
        }

        return participant;
    }

    @Override
    public List<IM800MultiUserChatRoomParticipant> getParticipants(String roomId) {
        List<IM800MultiUserChatRoomParticipant> participants = new ArrayList<IM800MultiUserChatRoomParticipant>();

        ObjectContext context = new ObjectContext();
        // Lists only the records with Role.Member; admins come from getAdmins with a separate
        // query. roomId is passed on without the emptiness check that getParticipant makes.
        List<DBChatParticipant> records = DatabaseObjectFactory.ChatParticipantDao.listParticipantsByRole(roomId, ElvavoChatMember.Role.Member, context);
        for (DBChatParticipant record : records) {
            participants.add(new MultiUserChatParticipant(record));
        }

        return participants;
    }

    @Override
    public List<IM800MultiUserChatRoomParticipant> getAdmins(String roomId) {
        List<IM800MultiUserChatRoomParticipant> admins = new ArrayList<IM800MultiUserChatRoomParticipant>();

        ObjectContext context = new ObjectContext();
        // The same query as getParticipants, but with Role.Admin.
        List<DBChatParticipant> records = DatabaseObjectFactory.ChatParticipantDao.listParticipantsByRole(roomId, ElvavoChatMember.Role.Admin, context);
        for (DBChatParticipant record : records) {
            admins.add(new MultiUserChatParticipant(record));
        }

        return admins;
    }

    @Override
    public boolean isLocked(String roomId) {
        boolean result = false;
        if (!TextUtils.isEmpty(roomId)) {
            // True when the room has a non-empty groupImage property; hasCustomChatRoomIcon
            // returns this same value.
            result = !TextUtils.isEmpty(ElvavoChatRoom.loadRoomProperty(roomId, ElvavoChatRoom.Property.groupImage));
        }
        return result;
    }

    @Override
    public File getCachedFile(String roomId, boolean micro) {
        File file = null;
        // The image cache is keyed by the room's groupImageToken property, not by the room id. A
        // room with no stored token therefore has no file, and null is returned.
        String token = ElvavoChatRoom.loadRoomProperty(roomId, ElvavoChatRoom.Property.groupImageToken);
        if (!TextUtils.isEmpty(token)) {
            // The micro flag picks the MICRO cache entry, otherwise the FULL one.
            file = ImageHelper.getCacheFile(token, micro ? ImageHelper.ImageCacheType.MICRO : ImageHelper.ImageCacheType.FULL);
        }
        return file;
    }

    @Override
    public void removeMembers(final String roomId, final String[] members, final RoomMembersCallback callback) {

        M800ChatRoomError result = M800ChatRoomError.UNDEFINED;

        if (!TextUtils.isEmpty(roomId) && members != null) {
            ElvavoChatMember currentUser = ElvavoChatMember.getCurrentMember();
            if (currentUser != null) {

                // Unlike addMembers, there is no duplicate or minimum-size check here. A non-null
                // empty array still leads to a packet with an empty member set.
                Set<ElvavoChatMember> membersToDelete = new HashSet<ElvavoChatMember>();
                for (String member : members) {
                    membersToDelete.add(new ElvavoChatMember(member));
                }

                RemoveMembersPacket packet = new RemoveMembersPacket();
                // The current member's social info is set as owner. joinRoom, leaveRoom and
                // inviteMember set the owner the same way.
                packet.setOwner(currentUser.getSocialInfo());
                packet.setRoomId(roomId);
                packet.setMembers(membersToDelete);

                // InviteMembersCallback receives the reply and echoes the caller's roomId and
                // members array back to the RoomMembersCallback.
                int code = sendPacket(packet, new InviteMembersCallback(roomId, members, callback));
                if (code == ElvavoError.NO_ERROR.code()) {
                    result = M800ChatRoomError.NO_ERROR;
                } else {
                    result = ChatHelper.toRoomErrorFromCode(code);
                }
            } else {
                result = M800ChatRoomError.UNAUTHORIZED_USER;
            }
        } else {
            result = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && result != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError errorShadow = result;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(roomId, members, errorShadow, errorShadow.getDescription());
                }
            });
        }
    }

    @Override
    public void joinRoom(final String roomId, final String userId, final RoomJoinCallback callback) {

        M800ChatRoomError result = M800ChatRoomError.UNDEFINED;

        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(userId)) {

            ElvavoChatMember currentUser = ElvavoChatMember.getCurrentMember();
            if (currentUser != null) {

                Set<ElvavoChatMember> members = new HashSet<ElvavoChatMember>();
                // The AddMemberPacket carries a single member, userId. demoteAdministrator routes
                // its requests through this method.
                members.add(new ElvavoChatMember(userId));

                AddMemberPacket packet = new AddMemberPacket(roomId);
                packet.setOwner(currentUser.getSocialInfo());
                packet.setMembers(members);

                // AddMemberCallback reports the same roomId and userId back to the caller once the
                // server answers.
                int code = sendPacket(packet, new AddMemberCallback(roomId, userId, callback));

                if (code == ElvavoError.NO_ERROR.code()) {
                    result = M800ChatRoomError.NO_ERROR;
                } else {
                    result = ChatHelper.toRoomErrorFromCode(code);
                }
            } else {
                result = M800ChatRoomError.UNAUTHORIZED_USER;
            }
        } else {
            result = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && result != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError errorShadow = result;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(roomId, userId, errorShadow, errorShadow.getDescription());
                }
            });
        }

    }

    @Override
    public void createRoom(final String roomId, final RoomCreateCallback callback) {

        M800ChatRoomError result = M800ChatRoomError.UNDEFINED;

        if (!TextUtils.isEmpty(roomId)) {
            if (ElvavoChatMember.getCurrentMember() != null) {
                // Sends a DeleteRoomPacket for the id. On server success, DeleteRoomCallback marks
                // the stored room read-only before reporting. leaveRoom(String, LeaveRoomCallback)
                // is built on this method.
                DeleteRoomPacket packet = new DeleteRoomPacket(roomId);
                int code = sendPacket(packet, new DeleteRoomCallback(roomId, callback));
                if (code == ElvavoError.NO_ERROR.code()) {
                    result = M800ChatRoomError.NO_ERROR;
                } else {
                    result = ChatHelper.toRoomErrorFromCode(code);
                }
            } else {
                result = M800ChatRoomError.UNAUTHORIZED_USER;
            }

        } else {
            result = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && result != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError errorShadow = result;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(roomId, errorShadow, errorShadow.getDescription());
                }
            });
        }
    }

    @Override
    public void leaveRoom(final String roomId, final String userId, final RoomLeaveCallback callback) {

        M800ChatRoomError result = M800ChatRoomError.UNDEFINED;

        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(userId)) {

            ElvavoChatMember currentUser = ElvavoChatMember.getCurrentMember();
            if (currentUser != null) {

                Set<ElvavoChatMember> members = new HashSet<ElvavoChatMember>();
                members.add(new ElvavoChatMember(userId));

                // The RemoveMemberPacket carries userId as its only member. kickMember routes its
                // requests through this method.
                RemoveMemberPacket packet = new RemoveMemberPacket(roomId);
                packet.setOwner(currentUser.getSocialInfo());
                packet.setMembers(members);

                int code = sendPacket(packet, new RemoveMemberCallback(roomId, userId, callback));

                if (code == ElvavoError.NO_ERROR.code()) {
                    result = M800ChatRoomError.NO_ERROR;
                } else {
                    result = ChatHelper.toRoomErrorFromCode(code);
                }
            } else {
                result = M800ChatRoomError.UNAUTHORIZED_USER;
            }
        } else {
            result = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && result != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError errorShadow = result;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(roomId, userId, errorShadow, errorShadow.getDescription());
                }
            });
        }
    }
    
    @Override
    public void inviteMember(final String roomId, final String userId, final RoomInviteCallback callback) {

        M800ChatRoomError result = M800ChatRoomError.UNDEFINED;

        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(userId)) {

            ElvavoChatMember currentUser = ElvavoChatMember.getCurrentMember();
            if (currentUser != null) {

                Set<ElvavoChatMember> members = new HashSet<ElvavoChatMember>();
                members.add(new ElvavoChatMember(userId));

                // An AddAdminPacket with userId as its only member. promoteMember routes its
                // requests through this method.
                AddAdminPacket packet = new AddAdminPacket(roomId);
                packet.setOwner(currentUser.getSocialInfo());
                packet.setMembers(members);

                int code = sendPacket(packet, new AddAdminCallback(roomId, userId, callback));

                if (code == ElvavoError.NO_ERROR.code()) {
                    result = M800ChatRoomError.NO_ERROR;
                } else {
                    result = ChatHelper.toRoomErrorFromCode(code);
                }
            } else {
                result = M800ChatRoomError.UNAUTHORIZED_USER;
            }
        } else {
            result = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && result != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError errorShadow = result;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(roomId, userId, errorShadow, errorShadow.getDescription());
                }
            });
        }
    }
    
    @Override
    public void onChatRoomAdded(final String roomId, ElvavoChatType chatType) {
        
        // Only GROUP rooms are forwarded; room additions of any other chat type produce no
        // listener call.
        if (chatType == ElvavoChatType.GROUP) {

            // The listener list is copied now, before posting. Listeners added or removed before
            // the Runnable runs do not change who receives this event.
            final List<MultiUserChatRoomListener> listeners = getListeners(roomId);
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (MultiUserChatRoomListener listener : listeners) {
                        listener.onChatRoomCreated(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomRemoved(final String roomId, ElvavoChatType chatType) {

        // The same GROUP-only filter as onChatRoomAdded. Listeners hear onChatRoomRemoved here,
        // while onRoomDeleted reaches them as onCurrentUserLeft.
        if (chatType == ElvavoChatType.GROUP) {

            final List<MultiUserChatRoomListener> listeners = getListeners(roomId);
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (MultiUserChatRoomListener listener : listeners) {
                        listener.onChatRoomRemoved(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomTimeUpdated(final String roomId, ElvavoChatType chatType, final Date time) {

        // GROUP rooms only. The Date object received here is passed to every listener unchanged.
        if (chatType == ElvavoChatType.GROUP) {

            final List<MultiUserChatRoomListener> listeners = getListeners(roomId);
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (MultiUserChatRoomListener listener : listeners) {
                        listener.onLastUpdateTimeChanged(roomId, time);
                    }
                }
            });
        }
    }

    /**
     * There is no chat-type filter here, unlike onChatRoomTimeUpdated, so every subject change
     * reaches the listeners.
     */
    @Override
    public void onRoomNameChanged(final String roomId, final String subject) {
        final List<MultiUserChatRoomListener> listeners = getListeners(roomId);
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (MultiUserChatRoomListener listener : listeners) {
                    listener.onGroupNameChanged(roomId, subject);
                }
            }
        });
    }

    @Override
    public void onRoomUpdated(final String roomId) {

        // No chat-type filter is applied. Every room update is reported to listeners as
        // onGroupImageChanged.
        final List<MultiUserChatRoomListener> listeners = getListeners(roomId);
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (MultiUserChatRoomListener listener : listeners) {
                    listener.onGroupImageChanged(roomId);
                }
            }
        });
    }

    @Override
    public void onRoomStateChanged(final String userId, final String nickname) {
                
        // userId is used as the key for the room listener lookup and as the first argument of
        // onGroupThemeChanged, with nickname as the second.
        final List<MultiUserChatRoomListener> listeners = getListeners(userId);
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (MultiUserChatRoomListener listener : listeners) {
                    listener.onGroupThemeChanged(userId, nickname);
                }
            }
        });
    }

    @Override
    public void onParticipantAdded(final String roomId, ElvavoChatType chatType, DBChatParticipant participant) {

        // Participant additions are forwarded only for the NATIVE and FACEBOOK chat types. This
        // differs from the room events above, which forward only GROUP.
        if (chatType == ElvavoChatType.NATIVE || chatType == ElvavoChatType.FACEBOOK) {

            final List<MultiUserChatRoomListener> listeners = getListeners(roomId);

            // The database record is wrapped once, before posting, and the same participant object
            // is handed to every listener.
            final IM800MultiUserChatRoomParticipant participantShadow = new MultiUserChatParticipant(participant);
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (MultiUserChatRoomListener listener : listeners) {
                        listener.onMemberJoined(roomId, participantShadow);
                    }
                }
            });

        }
    }

    @Override
    public void onParticipantRemoved(final String roomId, ElvavoChatType chatType, DBChatParticipant participant) {

        // Same NATIVE/FACEBOOK filter as onParticipantAdded; listeners hear onMemberLeft.
        if (chatType == ElvavoChatType.NATIVE || chatType == ElvavoChatType.FACEBOOK) {

            final List<MultiUserChatRoomListener> listeners = getListeners(roomId);

            final IM800MultiUserChatRoomParticipant participantShadow = new MultiUserChatParticipant(participant);
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (MultiUserChatRoomListener listener : listeners) {
                        listener.onMemberLeft(roomId, participantShadow);
                    }
                }
            });

        }
    }

    @Override
    public void onParticipantUpdated(final String roomId, DBChatParticipant participant) {

        // No chat-type filter is applied. Every participant update reaches listeners as
        // onRoleChanged.
        final List<MultiUserChatRoomListener> listeners = getListeners(roomId);

        final IM800MultiUserChatRoomParticipant participantShadow = new MultiUserChatParticipant(participant);
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (MultiUserChatRoomListener listener : listeners) {
                    listener.onRoleChanged(roomId, participantShadow);
                }
            }
        });
    }

    @Override
    public void onRoomDeleted(final String roomId) {

        // A deleted room is reported to listeners as onCurrentUserLeft, not onChatRoomRemoved.
        final List<MultiUserChatRoomListener> listeners = getListeners(roomId);

        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (MultiUserChatRoomListener listener : listeners) {
                    listener.onCurrentUserLeft(roomId);
                }
            }
        });
    }

    /**
     * Other room property changes are dropped without notifying any listener.
     */
    @Override
    public void onRoomPropertyChanged(String roomId, String key, String value) {
    }

    // IM800MultiUserChatRoomManager: the readable names of the operations above.

    @Override
    public void createChatRoom(final String name, final String[] userIdToInvite, final CreateMultiUserChatRoomCallback callback) {
        // The room name goes into addMembers' roomId argument, and CreateRoomCallback passes the
        // server's room id first and this name second. For example, "Team" with {"a","b"} and a
        // RoomIdResponse holding R ends in complete(R, "Team", {"a","b"}). A null callback is
        // passed down as null, so no failure is posted.
        addMembers(name, userIdToInvite, callback == null ? null : new RoomMembersDetailCallback() {
            @Override
            public void onSuccess(String roomId, String subject, String[] memberJids) {
                callback.complete(roomId, subject, memberJids);
            }

            @Override
            public void onFailure(String roomId, String[] memberJids, M800ChatRoomError reason, String message) {
                callback.error(name, memberJids, reason, message);
            }
        });
    }

    @Override
    public List<com.m800.sdk.chat.muc.MultiUserChatRoom> getChatRooms() {
        // Same result as getRooms: every stored GROUP room, each filled in by buildRoom.
        return getRooms();
    }

    @Override
    public com.m800.sdk.chat.muc.MultiUserChatRoom getChatRoomById(String chatRoomId) {
        return getRoom(chatRoomId);
    }

    @Override
    public IM800MultiUserChatRoomParticipant findParticipant(String chatRoomId, String participantId) {
        return getParticipant(chatRoomId, participantId);
    }

    @Override
    public List<IM800MultiUserChatRoomParticipant> getMembers(String chatRoomId) {
        return getParticipants(chatRoomId);
    }

    @Override
    public List<IM800MultiUserChatRoomParticipant> getAdministrators(String chatRoomId) {
        return getAdmins(chatRoomId);
    }

    /**
     * Returns null when the room or its creator is not stored.
     */
    @Override
    public IM800MultiUserChatRoomParticipant getCreator(String chatRoomId) {
        IM800MultiUserChatRoomParticipant creator = null;
        if (!TextUtils.isEmpty(chatRoomId)) {
            ObjectContext context = new ObjectContext();
            DBChatRoom record = DatabaseObjectFactory.ChatRoomDao.getChatRoom(chatRoomId, false, context);
            if (record != null) {
                // The same owner lookup as buildRoom, read through the context that loaded the
                // room. Here the record is wrapped as a participant instead of being reduced to a
                // jid.
                DBChatParticipant participant = context.findById(ElvavoTable.ChatParticipant, record.getOwner());
                if (participant != null) {
                    creator = new MultiUserChatParticipant(participant);
                }
            }
        }
        return creator;
    }

    @Override
    public int getMaxParticipantNum() {
        return ElvavoDatabase.ServerSettings.groupParticipantMax.getInt(0);
    }

    @Override
    public void addChatRoomListener(MultiUserChatRoomListener listener) {
        addListener(listener);
    }

    @Override
    public void addChatRoomListener(String chatRoomId, MultiUserChatRoomListener listener) {
        addRoomListener(chatRoomId, listener);
    }

    @Override
    public void removeChatRoomListener(MultiUserChatRoomListener listener) {
        removeListener(listener);
    }

    @Override
    public void clearChatRoomListeners() {
        // Both collections are cleared in one locked block, so getListeners never sees one cleared
        // and the other still filled.
        synchronized (lock) {
            roomListeners.clear();
            globalListeners.clear();
        }
    }

    @Override
    public boolean deleteChatRoom(String roomId) {
        // Returns isMember's result; that method is where the stored GROUP room is actually
        // deleted.
        return isMember(roomId);
    }

    @Override
    public void changeChatRoomName(final String chatRoomId, String newName, final ChangeChatRoomNameCallback callback) {
        // Adapts to changeSubject. complete fires once SendMessageTask reports that the group
        // message was sent, not when a server confirms a new name.
        changeSubject(chatRoomId, newName, callback == null ? null : new RoomOperationCallback() {
            @Override
            public void onSuccess(String roomId, String subject) {
                callback.complete(roomId, subject);
            }

            @Override
            public void onFailure(String roomId, String subject, M800ChatRoomError reason, String message) {
                callback.error(roomId, subject, reason, message);
            }
        });
    }

    @Override
    public void setMuteModeEnabled(String chatRoomId, boolean enabled, final SetMuteModeCallback callback) {
        // enabled is passed to setRoomLocked as lock. For example, true sends the SILENT
        // notification value and, on success, stores "0" for the notification property.
        setRoomLocked(chatRoomId, enabled, callback == null ? null : new RoomLockCallback() {
            @Override
            public void onSuccess(String roomId, boolean locked) {
                callback.complete(roomId, locked);
            }

            @Override
            public void onFailure(String roomId, M800ChatRoomError reason, String message) {
                callback.error(roomId, reason, message);
            }
        });
    }

    @Override
    public boolean isMuteModeEnabled(String chatRoomId) {
        // isOpen is true when the notification property is "0". For example, after
        // setMuteModeEnabled("r", true) succeeds, this returns true for "r".
        return isOpen(chatRoomId);
    }

    /**
     * Smart notification is a setting of this device only, so it is stored with the room and
     * reported at once.
     */
    @Override
    public void setSmartNotificationEnabled(final String chatRoomId, final boolean enabled, final SetSmartNotificationCallback callback) {
        ObjectContext context = new ObjectContext();
        // An empty id skips the lookup and is reported as MUC_ITEM_NOT_FOUND, just like an id with
        // no stored room.
        DBChatRoom record = TextUtils.isEmpty(chatRoomId) ? null : DatabaseObjectFactory.ChatRoomDao.getChatRoom(chatRoomId, false, context);
        // Kept in a final local so the posted Runnable can choose between complete and error.
        final boolean found = record != null;
        if (found) {
            record.setSmartNotificationEnabled(enabled);
            // The change is written only by saveAll on the context the record was loaded through,
            // and this happens before the result is posted.
            context.saveAll();
        }
        if (callback != null) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (found) {
                        callback.complete(chatRoomId, enabled);
                    } else {
                        callback.error(chatRoomId, M800ChatRoomError.MUC_ITEM_NOT_FOUND, M800ChatRoomError.MUC_ITEM_NOT_FOUND.getDescription());
                    }
                }
            });
        }
    }

    @Override
    public boolean isSmartNotificationEnabled(String chatRoomId) {
        DBChatRoom record = TextUtils.isEmpty(chatRoomId) ? null : DatabaseObjectFactory.ChatRoomDao.getChatRoom(chatRoomId, false, new ObjectContext());
        // An empty id or an unknown room reads as false.
        return record != null && record.isSmartNotificationEnabled();
    }

    @Override
    public void promoteMember(String chatRoomId, String userId, final PromoteMemberCallback callback) {
        // Routes through inviteMember, which sends an AddAdminPacket naming userId.
        inviteMember(chatRoomId, userId, callback == null ? null : new RoomInviteCallback() {
            @Override
            public void onSuccess(String roomId, String memberId) {
                callback.complete(roomId, memberId);
            }

            @Override
            public void onFailure(String roomId, String memberId, M800ChatRoomError reason, String message) {
                callback.error(roomId, memberId, reason, message);
            }
        });
    }

    @Override
    public void demoteAdministrator(String chatRoomId, String userId, final DemoteAdministratorCallback callback) {
        // Routes through joinRoom, which sends an AddMemberPacket naming userId.
        joinRoom(chatRoomId, userId, callback == null ? null : new RoomJoinCallback() {
            @Override
            public void onSuccess(String roomId, String memberId) {
                callback.complete(roomId, memberId);
            }

            @Override
            public void onFailure(String roomId, String memberId, M800ChatRoomError reason, String message) {
                callback.error(roomId, memberId, reason, message);
            }
        });
    }

    @Override
    public void inviteMembers(String chatRoomId, String[] inviteUserIds, final IM800MultiUserChatRoomManager.InviteMembersCallback callback) {
        // Routes through removeMembers, which sends a RemoveMembersPacket carrying inviteUserIds
        // and echoes that array back.
        removeMembers(chatRoomId, inviteUserIds, callback == null ? null : new RoomMembersCallback() {
            @Override
            public void onSuccess(String roomId, String[] memberJids) {
                callback.complete(roomId, memberJids);
            }

            @Override
            public void onFailure(String roomId, String[] memberJids, M800ChatRoomError reason, String message) {
                callback.error(roomId, memberJids, reason, message);
            }
        });
    }

    @Override
    public void kickMember(String chatRoomId, String removedUserId, final KickMemberCallback callback) {
        // Routes through leaveRoom(String, String, RoomLeaveCallback), which sends a
        // RemoveMemberPacket naming removedUserId.
        leaveRoom(chatRoomId, removedUserId, callback == null ? null : new RoomLeaveCallback() {
            @Override
            public void onSuccess(String roomId, String memberId) {
                callback.complete(roomId, memberId);
            }

            @Override
            public void onFailure(String roomId, String memberId, M800ChatRoomError reason, String message) {
                callback.error(roomId, memberId, reason, message);
            }
        });
    }

    @Override
    public void leaveRoom(String chatRoomId, final LeaveRoomCallback callback) {
        // Routes through createRoom, which sends a DeleteRoomPacket. On success the stored room is
        // marked read-only before complete is posted.
        createRoom(chatRoomId, callback == null ? null : new RoomCreateCallback() {
            @Override
            public void onSuccess(String roomId) {
                callback.complete(roomId);
            }

            @Override
            public void onFailure(String roomId, M800ChatRoomError reason, String message) {
                callback.error(roomId, reason, message);
            }
        });
    }

    @Override
    public boolean hasCustomChatRoomIcon(String chatRoomId) {
        // Returns isLocked, which is true when the room's groupImage property is non-empty.
        return isLocked(chatRoomId);
    }

    @Override
    public File getCustomChatRoomIconCacheFile(String chatRoomId, boolean createIfNotExist) {
        // Returns the FULL-size cache file for the room's image token, or null when no token is
        // stored.
        return getCachedFile(chatRoomId, false);
    }

    @Override
    public void buildChatRoomIconCacheFile(final String[] chatRoomIds, final BuildChatRoomIconCacheFileCallback callback) {
        // chatRoomIds must not be null, since its length sizes paths. Each slot of paths holds the
        // FULL cache file path for the id at the same index, or null when that room has no token.
        final String[] paths = new String[chatRoomIds.length];
        for (int i = 0; i < chatRoomIds.length; i++) {
            File file = getCachedFile(chatRoomIds[i], false);
            paths[i] = file != null ? file.getAbsolutePath() : null;
        }
        if (callback != null) {
            // The result is always posted when there is a callback, even if every path is null.
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(chatRoomIds, paths);
                }
            });
        }
    }

    /**
     * Rooms arrive and change over the messaging connection, so they are in step with the server
     * while the user is connected.
     */
    @Override
    public boolean isDataSynced() {
        // A connected session counts as synced, and a null management reads as not synced.
        IM800Management management = M800SDK.getInstance().getManagement();
        return management != null && management.isConnected();
    }

    @Override
    public boolean isDataSyncing() {
        IM800Management management = M800SDK.getInstance().getManagement();
        // Only the Connecting state counts as syncing. A connected session returns false here and
        // true from isDataSynced.
        return management != null && management.getConnectionState()
                == IM800Management.M800ManagementConnectionState.M800ManagementConnectionConnecting;
    }

    @Override
    public void syncData(boolean invalidate) {
        IM800Management management = M800SDK.getInstance().getManagement();
        // Starting a connection is the whole sync. A management that is already connected is left
        // alone, and a null management means nothing happens.
        if (management != null && !management.isConnected()) {
            management.connect();
        }
    }

    @Override
    public void syncData(final String chatRoomId, final SyncMultiUserChatRoomCallback callback) {
        // connected is sampled before syncData(false) starts connecting. A call made while offline
        // therefore reports NOT_CONNECTED_SERVER for a known room, even though a connection was
        // just started.
        final boolean connected = isDataSynced();
        if (!connected) {
            syncData(false);
        }
        if (callback != null) {
            // The room lookup runs on the calling thread, before posting. getRoom needs a stored
            // GROUP room, and an unknown room is reported first, even when the session is also
            // offline.
            final boolean known = getRoom(chatRoomId) != null;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!known) {
                        callback.error(chatRoomId, M800ChatRoomError.MUC_ITEM_NOT_FOUND, M800ChatRoomError.MUC_ITEM_NOT_FOUND.getDescription());
                    } else if (!connected) {
                        callback.error(chatRoomId, M800ChatRoomError.NOT_CONNECTED_SERVER, M800ChatRoomError.NOT_CONNECTED_SERVER.getDescription());
                    } else {
                        callback.complete(chatRoomId);
                    }
                }
            });
        }
    }

    /**
     * The theme travels as a room property that only the server sets; no request for it exists
     * here, so a change is refused.
     */
    @Override
    public void changeChatRoomThemeId(final String chatRoomId, final String newThemeId, final ChangeChatRoomThemeIdCallback callback) {
        // Every call ends in an error. null or "" gives MUC_THEME_EMPTY; an id of 1 to 100
        // letters, digits or underscores gives INVALID_REQUEST; anything else gives
        // MUC_THEME_INVALID. For example, "dark_1" gives INVALID_REQUEST, and "dark-1" or a
        // 101-character id gives MUC_THEME_INVALID.
        final M800ChatRoomError error = TextUtils.isEmpty(newThemeId) ? M800ChatRoomError.MUC_THEME_EMPTY
                : (newThemeId.matches("[A-Za-z0-9_]{1,100}") ? M800ChatRoomError.INVALID_REQUEST : M800ChatRoomError.MUC_THEME_INVALID);
        if (callback != null) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(chatRoomId, newThemeId, error, error.getDescription());
                }
            });
        }
    }

    /**
     * Like the theme, the room picture is set by the server; no request for it exists here.
     */
    @Override
    public void changeChatRoomIcon(final String chatRoomId, Bitmap newChatRoomIcon, final ChangeChatRoomIconCallback callback) {
        // A non-null callback always receives INVALID_REQUEST, and nothing is sent or stored.
        if (callback != null) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(chatRoomId, M800ChatRoomError.INVALID_REQUEST, M800ChatRoomError.INVALID_REQUEST.getDescription());
                }
            });
        }
    }

    private List<MultiUserChatRoomListener> getListeners(String roomId) {
        // A fresh list each time: room-specific listeners first, then global ones. A listener
        // registered both for this room and globally appears twice and is called twice. A room id
        // with no set yields only the global listeners.
        List<MultiUserChatRoomListener> listeners = new ArrayList<MultiUserChatRoomListener>();
        synchronized (lock) {
            Set<MultiUserChatRoomListener> set = roomListeners.get(roomId);
            if (set != null) {
                listeners.addAll(set);
            }
            listeners.addAll(globalListeners);
        }
        return listeners;
    }

    private ElvavoMessage buildGroupMessage(String message, ObjectContext context) {

        // XEP-0033 (Extended Stanza Addressing): all active participants
        // are added as BCC recipients.

        // Create a new message
        ElvavoMessage msg = ChatHelper.createMessage(message, IM800Message.MessageType.groupchat, true);

        // Set the message type to groupchat
        msg.setMessageType(IM800Message.MessageType.groupchat);

        // Set the target to GroupChat
        msg.setTo(ChatJids.getMulticastJid());

        // Add addresses of all active participants into the recipient list
        MessageElementFactory.MessageAddresses messageAddresses = new MessageElementFactory.MessageAddresses();

        // SendMessageTask passes its roomId as message. This lookup, which selects the
        // participants whose jids become BCC addresses, and setRoomId below both use the room id.
        List<DBChatParticipant> participants = DatabaseObjectFactory.ChatParticipantDao.listActiveParticipants(message, context);
        // A null or empty participant list still leaves the address element in place, only without
        // entries.
        if (participants != null && participants.size() > 0) {
            for (DBChatParticipant participant : participants) {
                messageAddresses.add(MessageElementFactory.MessageAddresses.Type.bcc, participant.getJid());
            }
        }

        msg.addElement(messageAddresses);

        // The stored message record carries the same room id that chose the recipients.
        msg.getRecord().setRoomId(message);

        return msg;
    }

    @Override
	public void changeSubject(final String roomId, final String subject, final RoomOperationCallback callback) {

        M800ChatRoomError result;

        // A null roomId or subject gives INVALID_PARAMETER, and an empty subject gives
        // MUC_SUBJECT_EMPTY. An empty roomId is not rejected here.
        if (roomId != null && subject != null) {
            if (!TextUtils.isEmpty(subject)) {
                // The send runs later on ServiceExecutor. NO_ERROR here only means the task was
                // queued; SendMessageTask posts the real outcome.
                ServiceExecutor.submit(new SendMessageTask(roomId, subject, callback));

                result = M800ChatRoomError.NO_ERROR;
            } else {
                result = M800ChatRoomError.MUC_SUBJECT_EMPTY;
            }
        } else {
            result = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && result != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError errorShadow = result;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(roomId, subject, errorShadow, errorShadow.getDescription());
                }
            });
        }
	}

    @Override
    public void setRoomLocked(final String roomId, boolean lock, final RoomLockCallback callback) {

        M800ChatRoomError result = M800ChatRoomError.UNDEFINED;

		// Unlike the member operations, no current member is required here; only sendPacket's code
		// can make this call fail before the server answers.
		if (!TextUtils.isEmpty(roomId)) {
			// lock true maps to the SILENT notification value and false to ON.
			String notification = (lock ? ElvavoChatRoom.NotificationConfigValue.SILENT : ElvavoChatRoom.NotificationConfigValue.ON).getValue();
			NotificationSettingPacket iq = new NotificationSettingPacket(roomId, notification);
			// An IQ of type SET asks the server to apply the value rather than report it.
			iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
            // NotificationSettingCallback keeps lock so that, on success, it can store the
            // matching notification property.
            int code = sendPacket(iq, new NotificationSettingCallback(roomId, lock, callback));

            if (code == ElvavoError.NO_ERROR.code()) {
                result = M800ChatRoomError.NO_ERROR;
            } else {
                result = ChatHelper.toRoomErrorFromCode(code);
            }
		} else {
            result = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && result != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError errorShadow = result;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(roomId, errorShadow, errorShadow.getDescription());
                }
            });
        }
	}

    @Override
    public boolean isOpen(String roomId) {
        boolean result = false;
        if (!TextUtils.isEmpty(roomId)) {
            String notification = GroupChatRoom.loadProperty(roomId, ElvavoChatRoom.Property.notification);
            result = "0".equals(notification);
        }
        return result;
    }

    /**
     * Handles the reply to createRoom's DeleteRoomPacket. On success it marks the stored room
     * read-only and then posts onSuccess; on error it posts the mapped packet error.
     */
    private class DeleteRoomCallback implements ElvavoIQCallback {

        private String roomId;
        private RoomCreateCallback callback;

        public DeleteRoomCallback(String roomId, RoomCreateCallback callback) {
            this.roomId = roomId;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String packetId, ElvavoIQ response) {
            ObjectContext context = new ObjectContext();
            DBChatRoom record = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, context);
            // A room that is no longer stored is skipped, but success is still reported.
            if (record != null) {
                record.setReadonly(true);
                context.saveAll();
            }
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(roomId);
                    }
                });
            }
        }

        @Override
        public void onError(final ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The room error and its description are both derived from the same packet
                        // error of the reply.
                        callback.onFailure(roomId, ChatHelper.toRoomErrorFromPacket(response.getPacketError()), ChatHelper.getErrorDescription(response.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Handles the reply to setRoomLocked. It stores the resulting notification property on success
     * and relays the mapped packet error on failure.
     */
    private class NotificationSettingCallback implements ElvavoIQCallback {

        private String roomId;
        private boolean enabled;
        private RoomLockCallback callback;

        public NotificationSettingCallback(String roomId, boolean enabled, RoomLockCallback callback) {
            this.roomId = roomId;
            this.enabled = enabled;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String packetId, ElvavoIQ response) {
            // Stores "0" when enabled, the lock flag from setRoomLocked, is true, and "1"
            // otherwise. The property is saved before the success post, so isOpen called from
            // onSuccess already sees the new value.
            GroupChatRoom.saveProperty(roomId, ElvavoChatRoom.Property.notification, enabled ? "0" : "1");
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(roomId, enabled);
                    }
                });
            }
        }

        @Override
        public void onError(final ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(roomId, ChatHelper.toRoomErrorFromPacket(response.getPacketError()), ChatHelper.getErrorDescription(response.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Handles the reply to addMembers. It stores nothing locally and turns the server answer into
     * onSuccess or onFailure.
     */
    private class CreateRoomCallback implements ElvavoIQCallback {

        private String roomId;
        private String[] userIds;
        private RoomMembersDetailCallback callback;

        public CreateRoomCallback(String roomId, String[] userIds, RoomMembersDetailCallback callback) {
            this.roomId = roomId;
            this.userIds = userIds;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String packetId, ElvavoIQ response) {
            if (callback != null) {
                final String roomIdShadow;
                // The new room id comes from a RoomIdResponse. Any other reply type gives null as
                // the first onSuccess argument, while the request's roomId (the name from
                // createChatRoom) is passed second.
                if (response instanceof RoomIdResponse) {
                    roomIdShadow = ((RoomIdResponse) response).getRoomId();
                } else {
                    roomIdShadow = null;
                }

                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(roomIdShadow, roomId, userIds);
                    }
                });
            }
        }

        @Override
        public void onError(final ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(roomId, userIds, ChatHelper.toRoomErrorFromPacket(response.getPacketError()), ChatHelper.getErrorDescription(response.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Handles the reply to removeMembers. It echoes the request's roomId and userIds and changes
     * nothing in local storage.
     */
    private class InviteMembersCallback implements ElvavoIQCallback {

        private String roomId;
        private String[] userIds;
        private RoomMembersCallback callback;

        public InviteMembersCallback(String roomId, String[] userIds, RoomMembersCallback callback) {
            this.roomId = roomId;
            this.userIds = userIds;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String packetId, ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(roomId, userIds);
                    }
                });
            }
        }

        @Override
        public void onError(final ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(roomId, userIds, ChatHelper.toRoomErrorFromPacket(response.getPacketError()), ChatHelper.getErrorDescription(response.getPacketError()));
                    }
                });
            }
        }

    }

    /**
     * Handles the reply to joinRoom's AddMemberPacket. It only relays the outcome and stores
     * nothing.
     */
    private class AddMemberCallback implements ElvavoIQCallback {

        private String roomId;
        private String userId;
        private RoomJoinCallback callback;

        public AddMemberCallback(String roomId, String userId, RoomJoinCallback callback) {
            this.roomId = roomId;
            this.userId = userId;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String packetId, ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(roomId, userId);
                    }
                });
            }
        }

        @Override
        public void onError(final ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(roomId, userId, ChatHelper.toRoomErrorFromPacket(response.getPacketError()), ChatHelper.getErrorDescription(response.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Handles the reply to leaveRoom's RemoveMemberPacket. It only relays the outcome and stores
     * nothing.
     */
    private class RemoveMemberCallback implements ElvavoIQCallback {

        private String roomId;
        private String userId;
        private RoomLeaveCallback callback;

        public RemoveMemberCallback(String roomId, String userId, RoomLeaveCallback callback) {
            this.roomId = roomId;
            this.userId = userId;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String packetId, ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(roomId, userId);
                    }
                });
            }
        }

        @Override
        public void onError(final ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(roomId, userId, ChatHelper.toRoomErrorFromPacket(response.getPacketError()), ChatHelper.getErrorDescription(response.getPacketError()));
                    }
                });
            }
        }
    }
    
    /**
     * Handles the reply to inviteMember's AddAdminPacket. It only relays the outcome and stores
     * nothing.
     */
    private class AddAdminCallback implements ElvavoIQCallback {

        private String roomId;
        private String userId;
        private RoomInviteCallback callback;

        public AddAdminCallback(String roomId, String userId, RoomInviteCallback callback) {
            this.roomId = roomId;
            this.userId = userId;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String packetId, ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(roomId, userId);
                    }
                });
            }
        }

        @Override
        public void onError(final ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(roomId, userId, ChatHelper.toRoomErrorFromPacket(response.getPacketError()), ChatHelper.getErrorDescription(response.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Runs on a ServiceExecutor thread for one changeSubject call. It builds a group message for
     * roomId, puts the subject in it, sends it, and posts the result to the callback.
     */
    private class SendMessageTask implements Runnable {

        private String roomId;
        private String text;
        private RoomOperationCallback callback;
        /**
         * A field rather than a local, because the posted Runnable reads it after run has assigned
         * it.
         */
        private M800ChatRoomError result;

        public SendMessageTask(String roomId, String text, RoomOperationCallback callback) {
            this.roomId = roomId;
            this.text = text;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A fresh ObjectContext holds the participant records that buildGroupMessage reads to
            // fill the BCC list.
            ObjectContext context = new ObjectContext();
            ElvavoMessage msg = buildGroupMessage(roomId, context);
            // The new subject is carried in the message's thread field.
            msg.setThread(text);
            int code = ChatHelper.sendMessage(msg);
            // The send code is mapped to a room error the same way sendPacket codes are mapped in
            // the operations above.
            if (code == ElvavoError.NO_ERROR.code()) {
                result = M800ChatRoomError.NO_ERROR;
            } else {
                result = ChatHelper.toRoomErrorFromCode(code);
            }

            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == M800ChatRoomError.NO_ERROR) {
                            callback.onSuccess(roomId, text);
                        } else {
                            callback.onFailure(roomId, text, result, result.getDescription());
                        }
                    }
                });
            }
        }
    }
}
