/*
 * Multi-user room built from a stored room. Its name, owner, subject-lock and hidden flags are
 * read directly from stored fields. The SDK's room manager, when present, decides the locked and
 * persistent flags, and for persistent rooms supplies the cached avatar and thumbnail files. The
 * theme is read as a room property. getSubject returns the room name and isPublic returns the
 * owner flag.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.database.DBChatRoom;

import java.io.File;

class MultiUserChatRoomImpl extends ChatRoomImpl implements com.m800.sdk.chat.muc.MultiUserChatRoom {
    private String roomName;
    private String creatorJid;
    private boolean isSubjectLocked;
    private boolean isLocked;
    private boolean isOwner;
    private boolean isHidden;
    private boolean persistent;
    private File avatarFile;
    private File thumbnailFile;
    private String theme;

    MultiUserChatRoomImpl(DBChatRoom dbRoom) {
        super(dbRoom);

        setRoomName(dbRoom.getRoomName());
        // The owner flag comes from the stored flagged state, and isPublic reports it.
        setOwner(dbRoom.isFlagged());
        setSubjectLocked(dbRoom.isSmartNotificationEnabled());
        setHidden(dbRoom.isLocationEnabled());

        MultiUserChatRoomManager roomManager = M800SDK.getInstance().getMultiUserChatRoomManager();
        // Without a room manager, locked and persistent stay false and both files stay null.
        if (roomManager != null) {
            // isOpen is queried with the record id, while the calls below use getRoomId.
            setLocked(!roomManager.isOpen(dbRoom.getRecordId()));

            setPersistent(roomManager.isLocked(getRoomId()));
            // Cached files are looked up only for persistent rooms; the boolean picks the
            // thumbnail when true and the full avatar when false.
            if (isPersistent()) {
                setAvatarFile(roomManager.getCachedFile(getRoomId(), false));
                setThumbnailFile(roomManager.getCachedFile(getRoomId(), true));
            }
        } else {
            persistent = false;
        }
        // The theme is read whether or not a room manager exists.
        setTheme(ElvavoChatRoom.getProperty(dbRoom.getRecordId(), ElvavoChatRoom.Property.theme));
    }

    void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    void setCreatorJid(String creatorJid) {
        this.creatorJid = creatorJid;
    }

    void setOwner(boolean owner) {
        isOwner = owner;
    }

    void setSubjectLocked(boolean subjectLocked) {
        isSubjectLocked = subjectLocked;
    }

    void setTheme(String theme) {
        this.theme = theme;
    }

    void setAvatarFile(File avatarFile) {
        this.avatarFile = avatarFile;
    }

    void setThumbnailFile(File thumbnailFile) {
        this.thumbnailFile = thumbnailFile;
    }

    void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    void setLocked(boolean locked) {
        isLocked = locked;
    }

    void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    @Override
    public String getSubject() {
        return roomName;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public boolean isPublic() {
        return isOwner;
    }

    @Override
    public File getAvatarFile() {
        return avatarFile;
    }

    @Override
    public File getThumbnailFile() {
        return thumbnailFile;
    }
}
