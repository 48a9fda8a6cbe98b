/*
 * Brings a local group room in line with a full ChatGroup snapshot, creating the room if it is not
 * stored yet. applyPatch renames the room, deactivates local members missing from the snapshot and
 * writes every snapshot member as active. It then sets the owner, writes each property and sets
 * the room version. The getter overrides let the snapshot supply the room id, subject and version
 * when the base patch leaves them empty or at -1.
 */
package com.elvavo.chat.patch;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.ChatGroup;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.utils.PatchQueue;
import com.elvavo.utils.UserProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class RoomSyncPatch extends PatchQueue.Patch {

    private String tag = RoomSyncPatch.class.getSimpleName();

    private ChatGroup roomInfo;
    /**
     * Set only through the two-argument constructor; together with a stored room at version 0 it
     * turns the sync into a full sync.
     */
    private boolean newRoom = false;
    /**
     * Must be set through setReadStatus before applyPatch to take effect; otherwise Default is
     * used, for properties and for the current user's member record.
     */
    private ElvavoChatRoom.ControlMessageReadStatus readStatus = ElvavoChatRoom.ControlMessageReadStatus.Default;

    public RoomSyncPatch(ChatGroup roomInfo) {
        this.roomInfo = roomInfo;
    }

    public RoomSyncPatch(ChatGroup roomInfo, boolean newRoom) {
        this.roomInfo = roomInfo;
        this.newRoom = newRoom;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public String getRoomId() {
        String roomId = super.getRoomId();
        if (roomInfo != null && TextUtils.isEmpty(roomId)) {
            roomId = roomInfo.getGroupId();
        }
        return roomId;
    }

    @Override
    public String getPatchContent() {
        String subject = super.getPatchContent();
        if (roomInfo != null && TextUtils.isEmpty(subject)) {
            subject = roomInfo.getSubject();
        }
        return subject;
    }

    @Override
    public long getPatchVersion() {
        long version = super.getPatchVersion();
        // -1 marks an unset version in the base patch: a base version of -1 and a snapshot version
        // of 12 returns 12, while any other base value, even 0, is kept.
        if (roomInfo != null && version == -1) {
            version = roomInfo.getVersion();
        }
        return version;
    }

    public void setReadStatus(ElvavoChatRoom.ControlMessageReadStatus readStatus) {
        this.readStatus = readStatus;
    }

    @Override
    public boolean applyPatch() {
        boolean applied = false;
        if (roomInfo != null) {
            boolean fullSync;
            GroupChatRoom room;
            ElvavoChatRoom tempRoom = ElvavoChatRoom.findById(getRoomId());
            if (tempRoom != null) {
                room = (GroupChatRoom) tempRoom;
                // A stored room is fully synced only when flagged as new and still at version 0;
                // otherwise the normal version check decides.
                fullSync = (newRoom && room.getRoomVersion() == 0);
            } else {
                // A room missing locally is created from the snapshot's subject and always fully
                // synced, so it is written even if the patch version is not above the new room's
                // version.
                room = (GroupChatRoom) GroupChatRoom.createRoom(getRoomId(), roomInfo.getSubject());
                fullSync = true;
            }

            long currentVersion = room.getRoomVersion();
            if (isPending() || fullSync || currentVersion < getPatchVersion()) {
                ElvavoLog.debug(tag, "Do Update for roomId " + getRoomId() + ", Force Update:" + isPending());

                String patchContent = getPatchContent();
                // The name is only set when the subject is non-empty and differs from the stored
                // one, so an empty subject never clears the name.
                if (!TextUtils.isEmpty(patchContent)) {
                    if (!patchContent.equals(room.getRoomName())) {
                        room.setRoomName(patchContent);
                    }
                }

                List<ElvavoChatMember> memberList = sortByJoinTime(roomInfo.getMembers());

                // Temporary put members into Hashtable for JID indexing
                Hashtable<String, ElvavoChatMember> snapshotMembersByJid = new Hashtable<>();
                for (ElvavoChatMember member : memberList) {
                    // Each jid must be non-null, since Hashtable rejects null keys; a duplicate
                    // jid keeps the last member put.
                    snapshotMembersByJid.put(member.getJid(), member);
                }

                // Temporary put old members into Hashtable for JID indexing
                List<ElvavoChatMember> members = room.getMembers();
                Hashtable<String, ElvavoChatMember> localMembersByJid = new Hashtable<>();
                for (ElvavoChatMember member : members) {
                    localMembersByJid.put(member.getJid(), member);
                }

                // Loop old members for invalid members
                for (ElvavoChatMember member : members) {
                    String jid = member.getJid();
                    // Local members absent from the snapshot are written back inactive, and only
                    // the current user's record gets the read status; members present in both are
                    // left for the next loop.
                    if (!snapshotMembersByJid.containsKey(jid)) {
                        member.setActive(false);
                        ElvavoLog.debug(tag, "Remove member " + jid + " from room " + getRoomId());

                        room.updateMemberWithReadStatus(
                                member,
                                getPatchVersion(),
                                getPatchTime(),
                                member.isCurrentUser() ? readStatus : null
                        );
                    }
                }

                // Snapshot members are written in join-time order, each set active whether new or
                // existing; the two log messages are the only difference between insert and
                // update.
                for (ElvavoChatMember member : memberList) {
                    member.setActive(true);
                    String jid = member.getJid();
                    if (!localMembersByJid.containsKey(jid)) {
                        ElvavoLog.debug(tag, "Insert member " + jid + " in room " + getRoomId());
                    } else {
                        ElvavoLog.debug(tag, "Update member " + jid + " in room " + getRoomId());
                    }

                    room.updateMemberWithReadStatus(
                            member,
                            getPatchVersion(),
                            getPatchTime(),
                            member.isCurrentUser() ? readStatus : null
                    );
                }

                ElvavoChatMember owner = roomInfo.getOwner();
                if (owner != null) {
                    room.setOwner(owner, getPatchVersion());
                }

                // Properties pass -1 as applied time, unlike GroupPropertiesPatch, which passes
                // getAppliedTime().
                for (MessageElementFactory.RoomProperty property : roomInfo.getElements()) {
                    room.updatePropertyWithReadStatus(
                            property,
                            -1L,
                            getPatchVersion(),
                            getPatchTime(),
                            readStatus
                    );
                }

                // Sync group roomVer during Member Sync
                if (fullSync) {
                    // A full sync initialises the room version instead of raising it, and also
                    // fetches every member's profile afterwards.
                    room.initRoomVersion(getPatchVersion());
                } else {
                    room.updateRoomVersion(getPatchVersion());
                }

                if (fullSync) {
                    room.fetchMemberProfiles(true, UserProfileManager.Priority.NORMAL, null);
                }

                applied = true;
            } else {
                ElvavoLog.debug(tag, "currentVersion:" + currentVersion + " patchVersion:"
                        + getPatchVersion() + ", ignore.");
            }
        }
        return applied;
    }

    /**
     * Copies the set into a new list and sorts it by getJoinedDate() with the stable
     * Collections.sort. Any pair in which either member's getJoinedOn() is null compares as equal,
     * so those two keep their relative order.
     */
    private List<ElvavoChatMember> sortByJoinTime(Set<ElvavoChatMember> members) {
        List<ElvavoChatMember> memberList = new ArrayList<>();
        memberList.addAll(members);

        Collections.sort(memberList, new Comparator<ElvavoChatMember>() {
            @Override
            public int compare(ElvavoChatMember lhs, ElvavoChatMember rhs) {
                int result = 0;
                if (lhs.getJoinedOn() != null && rhs.getJoinedOn() != null) {
                    result = lhs.getJoinedDate().compareTo(rhs.getJoinedDate());
                }
                return result;
            }
        });

        return memberList;
    }
}
