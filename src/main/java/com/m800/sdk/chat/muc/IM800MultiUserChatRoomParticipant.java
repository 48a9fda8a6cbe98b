package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

/**
 * Represents a participant in a MUC
 */
public interface IM800MultiUserChatRoomParticipant extends IM800ChatRoomParticipant {

    /**
     * Role of a participant
     */
    enum Role {
        /**
         * Participant has member level power
         */
        Member,
        /**
         * Participant has admin privilege
         */
        Admin,
        /**
         * Participant is the room creator
         */
        Creator
    }

    /**
     * Get member id of this participant
     * @return member id
     */
    String getMemberId();

    /**
     * Is administrator
     * @return true if admin
     */
    boolean isAdmin();
}
