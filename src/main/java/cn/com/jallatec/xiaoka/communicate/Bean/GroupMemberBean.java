package cn.com.jallatec.xiaoka.communicate.Bean;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;

/**
 * A group member offered as the new group owner: whether it is the creator and whether it is the
 * one picked.
 */
public class GroupMemberBean {
    private final IM800MultiUserChatRoomParticipant participant;
    private final boolean create;
    private boolean select;

    public GroupMemberBean(IM800MultiUserChatRoomParticipant participant, boolean create) {
        this.participant = participant;
        this.create = create;
    }

    public IM800MultiUserChatRoomParticipant getIM800MultiUserChatRoomParticipant() {
        return participant;
    }

    public boolean isCreate() {
        return create;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
