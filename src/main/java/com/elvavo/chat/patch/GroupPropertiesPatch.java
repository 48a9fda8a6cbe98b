/*
 * Applies a collection of room properties to an existing local group room when the patch is
 * pending or newer than the room, then raises the room version to the patch version. Each property
 * is passed to updateProperty together with the patch's applied time, version and time.
 */
package com.elvavo.chat.patch;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.utils.PatchQueue;

import java.util.Collection;

public class GroupPropertiesPatch extends PatchQueue.Patch {

    private static String tag = GroupPropertiesPatch.class.getSimpleName();

    /**
     * A null or empty collection makes applyPatch return false before any room lookup.
     */
    private Collection<MessageElementFactory.RoomProperty> properties;

    public GroupPropertiesPatch(Collection<MessageElementFactory.RoomProperty> properties) {
        this.properties = properties;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public boolean applyPatch() {
        boolean applied = false;

        if (properties != null && properties.size() > 0) {
            ElvavoChatRoom room = ElvavoChatRoom.findById(getRoomId());
            if (room != null) {
                GroupChatRoom groupChatRoom = (GroupChatRoom) room;
                long currentVersion = groupChatRoom.getRoomVersion();

                // A pending patch bypasses the version check; otherwise a room at version 7 takes
                // only patches from version 8 up.
                if (isPending() || currentVersion < getPatchVersion()) {

                    ElvavoLog.debug(tag, "Handle Group Properties Patch for room " + getRoomId() + ", Force Update:" + isPending());

                    for (MessageElementFactory.RoomProperty property : properties) {
                        // Unlike the member patches, this call also passes getAppliedTime(); the
                        // room version is raised only after every property has been written.
                        groupChatRoom.updateProperty(
                                property,
                                getAppliedTime(),
                                getPatchVersion(),
                                getPatchTime()
                        );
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
