/*
 * applyPatch acts only on a non-empty subject and an existing room, and it checks the version
 * before comparing the new subject with the room name. When they differ it adds a control message,
 * renames the room and raises its version, in that order.
 */
package com.elvavo.chat.patch;

import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.utils.PatchQueue;

/**
 * Renames an existing group room and records a subject control message. The subject is carried as
 * the patch content; the control message names the member who set it.
 */
public class GroupSubjectPatch extends PatchQueue.Patch {

    private static String tag = GroupSubjectPatch.class.getSimpleName();

    /**
     * Passed as the last argument to addControlMessage; it is not checked for null or empty.
     */
    private String changer;

    public GroupSubjectPatch(String subject, String changer) {
        this.setPatchContent(subject);
        this.changer = changer;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public boolean applyPatch() {
        boolean applied = false;

        String newSubject = getPatchContent();
        if (!TextUtils.isEmpty(newSubject)) {
            ElvavoChatRoom room = ElvavoChatRoom.findById(getRoomId());
            if (room != null) {
                GroupChatRoom groupChatRoom = (GroupChatRoom) room;

                long currentVersion = groupChatRoom.getRoomVersion();
                if (isPending() || currentVersion < getPatchVersion()) {
                    String oldSubject = groupChatRoom.getRoomName();

                    // An empty or null current name counts as a change; only an exact,
                    // case-sensitive match with the new subject skips the update.
                    if (!TextUtils.isEmpty(oldSubject) && oldSubject.equals(newSubject)) {
                        // In this branch no control message is added and the room version stays as
                        // it was, yet applyPatch still returns true.
                        ElvavoLog.debug(tag, "Nothing Change, ignore");
                    } else {
                        ElvavoLog.debug(tag, "Handle Group Subject Patch for room " + getRoomId() + ", Force Update:" + isPending());

                        // The control message is added before the rename, carrying the patch time,
                        // applied time, patch version and changer.
                        groupChatRoom.addControlMessage(getPatchTime(),
                                IM800Message.MessageContentType.groupchat_subject,
                                getAppliedTime(),
                                getPatchVersion(),
                                changer);

                        groupChatRoom.setRoomName(newSubject);

                        groupChatRoom.updateRoomVersion(getPatchVersion());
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
