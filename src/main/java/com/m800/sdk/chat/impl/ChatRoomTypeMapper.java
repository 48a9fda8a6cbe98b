/*
 * Translates the lower-layer ElvavoChatType into the public IM800ChatRoom.ChatRoomType used when
 * wrapping stored messages and rooms.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.elvavo.chat.ElvavoChatType;

class ChatRoomTypeMapper {

    /**
     * GROUP becomes MUC and NATIVE becomes SUC, while SMS, SYSTEM_TEAM and CUSTOM map to SMS,
     * SYSTEM and CUSTOM. Null and every other constant, BROADCAST_INVISIBLE among them, become
     * INVALID, so the result is never null.
     */
    static IM800ChatRoom.ChatRoomType toChatRoomType(ElvavoChatType elvavoChatType) {
        IM800ChatRoom.ChatRoomType roomType;

        if (elvavoChatType == null) {
            roomType = IM800ChatRoom.ChatRoomType.INVALID;
        } else {
            switch (elvavoChatType) {
            	case GROUP: {
            		roomType = IM800ChatRoom.ChatRoomType.MUC;
            		break;
            	}
                case NATIVE: {
                    roomType = IM800ChatRoom.ChatRoomType.SUC;
                    break;
                }
                case SMS: {
                    roomType = IM800ChatRoom.ChatRoomType.SMS;
                    break;
                }
                case SYSTEM_TEAM: {
                    roomType = IM800ChatRoom.ChatRoomType.SYSTEM;
                    break;
                }
                case CUSTOM: {
                    roomType = IM800ChatRoom.ChatRoomType.CUSTOM;
                    break;
                }
                default: {
                    roomType = IM800ChatRoom.ChatRoomType.INVALID;
                    break;
                }
            }
        }
        return roomType;
    }
}
