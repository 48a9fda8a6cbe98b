/*
 * Rewrites member records in an existing local group room, stamping each with the patch version
 * and time, and then raises the room version. Unlike the join and left patches it leaves each
 * member's active flag as received, so the member objects are stored as the caller built them.
 */
package com.elvavo.chat.patch;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.utils.PatchQueue;

import java.util.Set;

public class GroupRolePatch extends PatchQueue.Patch {

    private static String tag = GroupRolePatch.class.getSimpleName();

    /**
     * Members to update; null or empty makes applyPatch return false at once.
     */
    private Set<ElvavoChatMember> members;

    public GroupRolePatch(Set<ElvavoChatMember> members) {
        this.members = members;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public boolean applyPatch() {
        boolean applied = false;

        if (members != null && members.size() > 0) {
            ElvavoChatRoom room = ElvavoChatRoom.findById(getRoomId());
            if (room != null) {
                // The cast requires the room for this id to be a GroupChatRoom.
                GroupChatRoom groupChatRoom = (GroupChatRoom) room;
                long currentVersion = groupChatRoom.getRoomVersion();

                // Pending patches apply regardless of version; otherwise the room version must be
                // strictly lower, so replaying the same patch version is ignored.
                if (isPending() || currentVersion < getPatchVersion()) {

                    ElvavoLog.debug(tag, "Handle Group Role Patch for room " + getRoomId() + ", Force Update:" + isPending());
                    for (ElvavoChatMember member : members) {

                        String jid = member.getJid();
                        ElvavoLog.debug(tag, "Update member " + jid + " in room " + getRoomId());
                        // Members are stamped with the patch version, which the room also gets
                        // after the loop.
                        groupChatRoom.updateMember(member, getPatchVersion(), getPatchTime());
                    }

                    groupChatRoom.updateRoomVersion(getPatchVersion());

                    applied = true;
                } else {
                    ElvavoLog.debug(tag, "currentVersion:" + currentVersion + " patchVersion:"
                            + getPatchVersion() + ", ignore.");
                }
            } else {
                ElvavoLog.debug(tag, "room " + getRoomId() + " is not existing in local db , ignore.");
            }
        }

        return applied;
    }
}
