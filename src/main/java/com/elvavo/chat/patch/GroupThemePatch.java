/*
 * Hands a theme string to an existing local group room and raises the room version to the patch
 * version. A null or empty theme, a missing room, or a room already at or above the patch version
 * without a pending patch makes applyPatch return false.
 */
package com.elvavo.chat.patch;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.utils.PatchQueue;

public class GroupThemePatch extends PatchQueue.Patch {

    private static String tag = GroupThemePatch.class.getSimpleName();

    /**
     * Kept in its own field rather than in the patch content.
     */
    private String theme;

    public GroupThemePatch(String theme) {
        this.theme = theme;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public boolean applyPatch() {
        boolean applied = false;

        if (!TextUtils.isEmpty(theme)) {
            ElvavoChatRoom room = ElvavoChatRoom.findById(getRoomId());
            if (room != null) {
                GroupChatRoom groupChatRoom = (GroupChatRoom) room;
                long currentVersion = groupChatRoom.getRoomVersion();

                if (isPending() || currentVersion < getPatchVersion()) {

                    ElvavoLog.debug(tag, "Handle Group Theme Patch for room " + getRoomId() + ", Force Update:" + isPending());
                    // This patch does no comparison itself and raises the room version after the
                    // call in every case.
                    groupChatRoom.checkAndUpdateTheme(theme);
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
