/*
 * Marks a set of members as inactive in an existing local group room, stamping each with the patch
 * version and time. The room version is compared with the patch version first, and the result
 * tells whether the members were changed.
 */
package com.elvavo.chat.patch;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.utils.PatchQueue;

import java.util.Set;

public class GroupLeftPatch extends PatchQueue.Patch {

    private static String tag = GroupLeftPatch.class.getSimpleName();

    private Set<ElvavoChatMember> members;

    public GroupLeftPatch(Set<ElvavoChatMember> members) {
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
                // The room found by this id must be a GroupChatRoom, or the cast throws
                // ClassCastException.
                GroupChatRoom groupChatRoom = (GroupChatRoom) room;
                long currentVersion = groupChatRoom.getRoomVersion();

                if (isPending() || currentVersion < getPatchVersion()) {

                    ElvavoLog.debug(tag, "Handle Group Left Patch for room " + getRoomId() + ", Force Update:" + isPending());
                    // Unlike the join patch, the room version is raised before the members are
                    // updated rather than after.
                    groupChatRoom.updateRoomVersion(getPatchVersion());

                    for (ElvavoChatMember member : members) {
                        // Leaving is passed to updateMember as an inactive member; nothing in this
                        // method deletes a member record.
                        member.setActive(false);
                        String jid = member.getJid();
                        ElvavoLog.debug(tag, "Remove member " + jid + " from room " + getRoomId());

                        groupChatRoom.updateMember(member, getPatchVersion(), getPatchTime());
                    }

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
