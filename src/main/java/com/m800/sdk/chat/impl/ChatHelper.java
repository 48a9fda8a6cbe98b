/*
 * Static conversion and I/O helpers shared by the chat implementation classes. listChatRooms reads
 * room rows from the local database through a raw SQL query. createMessage and sendMessage build
 * an outgoing message, stamping a nickname for group chats, and hand it to the connection
 * manager's current channel. The remaining methods translate lower-layer values into SDK types:
 * error codes and packet errors into M800ChatRoomError and a description text, and message
 * direction, status and content type into IM800ChatMessage enums. Each enum translator returns a
 * fallback constant rather than null for null or unmapped input, except toChatState, which needs a
 * non-null element.
 */
package com.m800.sdk.chat.impl;

import android.database.Cursor;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.MessageElementType;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DatabaseRecord;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.QueryHelper;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.XMPPError;

class ChatHelper {

    private static final String TAG = ChatHelper.class.getSimpleName();

    /**
     * Returns the rooms of the given type. With a null type it returns every room whose type is
     * not BROADCAST_INVISIBLE. Rooms with a lastUpdate come first, newest first, and rooms without
     * one come last; ties, and the whole null-lastUpdate group, are ordered by the highest _id
     * first.
     */
    static List<DBChatRoom> listChatRooms(ElvavoChatType type) {
        String sql;
        String[] params;

        if (type != null) {
            sql = "SELECT * FROM " + DBChatRoom.table.getTableName() +
                    " WHERE type = ? " +
                    "ORDER BY lastUpdate IS NULL, lastUpdate DESC, _id DESC";
            // The type column holds the enum ordinal, so reordering ElvavoChatType constants
            // changes which rows match.
            params = new String[]{String.valueOf(type.ordinal())};
        } else {
            sql = "SELECT * FROM " + DBChatRoom.table.getTableName() +
                    " WHERE type <> ? " +
                    "ORDER BY lastUpdate IS NULL, lastUpdate DESC, _id DESC";
            params = new String[]{String.valueOf(ElvavoChatType.BROADCAST_INVISIBLE.ordinal())};
        }
        Cursor c = QueryHelper.rawQuery(sql,params);

        List<DBChatRoom> rooms = null;
        // A null or already closed cursor loads nothing, so the method returns an empty ArrayList
        // instead of null and callers can iterate the result without a null check.
        if (c != null && !c.isClosed()) {
            rooms = DatabaseRecord.loadList(ElvavoTable.ChatRoom, c);
            c.close();
        }

        return rooms == null ? new ArrayList<DBChatRoom>() : rooms;
    }

    /**
     * Creates a message for the room and, only for group chats (isMUC), makes sure it carries the
     * user's profile name as its nick element. A nick element already on the message is updated in
     * place rather than duplicated. When the profile name is null nothing is added or changed, so
     * a group message may go out without a nick.
     */
    static ElvavoMessage createMessage(String roomId, IM800Message.MessageType type, boolean isMUC){
        ElvavoMessage message = ElvavoMessage.createMessage(roomId, type);
        if (isMUC){
            MessageElementFactory.NickElement nickElement = null;
            String nickname = ElvavoDatabase.UserSettings.profileName.getValue();
            if (nickname != null) {
                nickElement = (MessageElementFactory.NickElement) message.getElement(MessageElementType.XMPP_NICK);
                if (nickElement == null) {
                    nickElement = new MessageElementFactory.NickElement();
                    nickElement.setNickname(nickname);
                    message.addElement(nickElement);
                } else {
                    nickElement.setNickname(nickname);
                }
            }
        }
        return message;
    }

    /**
     * Returns a ElvavoError code: UNKNOWN for a null message, NETWORK_NOT_AVAILABLE when no channel
     * is connected, otherwise the code returned by the channel's send.
     */
    static int sendMessage(ElvavoMessage elvavoMessage){
        // Starts as UNKNOWN so that a null message returns that code without touching the
        // connection.
        int ret = ElvavoError.UNKNOWN.code();
        if (elvavoMessage != null) {
            Channel channel = ConnectionManager.getInstance().getChannel();
            // A missing channel and a disconnected one are treated alike: nothing is sent and the
            // caller gets NETWORK_NOT_AVAILABLE.
            if (channel == null || !channel.isConnected()) {
                ElvavoLog.error(TAG, "Connection is not valid");
                ret = ElvavoError.NETWORK_NOT_AVAILABLE.code();
            } else {
                ret = channel.send(elvavoMessage);
            }
        }
        return ret;
    }

    /**
     * Converts a raw ElvavoError code through fromCode. If that yields null or an ElvavoError that
     * toRoomError does not list, the result is UNDEFINED.
     */
    static M800ChatRoomError toRoomErrorFromCode(int code){
        return toRoomError(ElvavoError.fromCode(code));
    }

    /**
     * Translate the Elvavo Packet Error to chat room error.
     * @param packetError {@link ElvavoPacketError}
     * @return M800ChatRoomError
     */
    static M800ChatRoomError toRoomErrorFromPacket(ElvavoPacketError packetError) {
        M800ChatRoomError roomError = null;

        if (packetError != null) {
            ElvavoError error = packetError.getElvavoError();

            // Only the generic UNKNOWN and BAD_REQUEST errors are refined from the packet's own
            // text; every other ElvavoError goes straight to toRoomError below. Refinement needs a
            // non-empty message and condition and a non-null XMPP type.
            if (error == ElvavoError.UNKNOWN || error == ElvavoError.BAD_REQUEST) {
                String message = packetError.getMessage();
                String condition = packetError.getCondition();
                XMPPError.Type xmppErrorType = packetError.getType();

                if (!TextUtils.isEmpty(message)
                        && !TextUtils.isEmpty(condition)
                        && xmppErrorType != null) {
                    // Scans the constants in declaration order. The first constant whose condition
                    // matches is kept as a fallback. A constant that also matches the message
                    // description and XMPP type replaces it and ends the scan. Example: if A and B
                    // both have condition c and only B's description and type equal the packet's,
                    // B is returned; if neither matches fully, A is returned, so reordering
                    // M800ChatRoomError constants can change results.
                    for (M800ChatRoomError mError : M800ChatRoomError.values()) {
                        if (condition.equals(mError.getCondition())) {
                            if (roomError == null) {
                                roomError = mError;
                            }

                            if (message.equals(mError.getDescription())
                                    && xmppErrorType == mError.getXmppErrorType()) {
                                roomError = mError;
                                break;
                            }
                        }
                    }
                }
            }

            // Reached with no condition match, or when no refinement was tried. The plain mapping
            // gives BAD_REQUEST for BAD_REQUEST and UNDEFINED for UNKNOWN.
            if (roomError == null) {
                roomError = ChatHelper.toRoomError(error);
            }

        } else {
            roomError = M800ChatRoomError.UNDEFINED;
        }
        return roomError;
    }

    /**
     *  Get the error description from ElvavoPacketError
     * @param packetError {@link ElvavoPacketError}
     * @return String
     */
    static String getErrorDescription(ElvavoPacketError packetError) {
        String errorDescription = null;

        if (packetError != null) {
            errorDescription = packetError.getMessage();

            // A null message becomes empty so that appending the extra text below cannot produce
            // the literal word null.
            if(errorDescription == null) {
                errorDescription = "";
            }

            org.jivesoftware.smack.packet.PacketExtension defaultElement = packetError.getExtension(
                    MessageElementType.GROUP_ERROR.getName(),
                    MessageElementType.GROUP_ERROR.getNamespace()
            );

            // The group error extension's extra text is appended directly, with no separator:
            // message A and extra B give AB, and an empty message with extra B gives just B.
            if (defaultElement != null && defaultElement instanceof MessageElementFactory.GroupErrorElement) {
                String extraErrorMessage = ((MessageElementFactory.GroupErrorElement) defaultElement).getExtraMessage();
                if(!TextUtils.isEmpty(extraErrorMessage)) {
                    errorDescription += extraErrorMessage;
                }
            }
        }

        // Covers both a null packet and a packet with neither message nor extra text; in either
        // case the result falls back to UNDEFINED's description.
        if (TextUtils.isEmpty(errorDescription)) {
            errorDescription = M800ChatRoomError.UNDEFINED.getDescription();
        }
        return errorDescription;
    }

    /**
     * Maps ElvavoError to M800ChatRoomError one to one, with each GROUPCHAT_ constant going to the
     * MUC_ constant of the same suffix. Null and any constant not listed, UNKNOWN among them,
     * become UNDEFINED. A new ElvavoError value needs its own case here, or it will surface as
     * UNDEFINED.
     */
    static M800ChatRoomError toRoomError(ElvavoError error) {
        M800ChatRoomError roomError;

        if(error != null) {

            switch (error) {
                case NO_ERROR: {
                    roomError = M800ChatRoomError.NO_ERROR;
                    break;
                }
                case NETWORK_NOT_AVAILABLE: {
                    roomError = M800ChatRoomError.NETWORK_NOT_AVAILABLE;
                    break;
                }
                case SDK_TIMEOUT: {
                    roomError = M800ChatRoomError.SDK_TIMEOUT;
                    break;
                }
                case BAD_REQUEST: {
                    roomError = M800ChatRoomError.BAD_REQUEST;
                    break;
                }
                case NOT_CONNECTED_SERVER: {
                    roomError = M800ChatRoomError.NOT_CONNECTED_SERVER;
                    break;
                }
                case GROUPCHAT_STATE_NOT_CURRENT: {
                    roomError = M800ChatRoomError.MUC_STATE_NOT_CURRENT;
                    break;
                }
                case GROUPCHAT_NOT_PERMITTED_MODIFY_GROUP: {
                    roomError = M800ChatRoomError.MUC_NOT_PERMITTED_MODIFY_GROUP;
                    break;
                }
                case GROUPCHAT_NOT_PERMITTED_CHANGE_ADMIN: {
                    roomError = M800ChatRoomError.MUC_NOT_PERMITTED_CHANGE_ADMIN;
                    break;
                }
                case GROUPCHAT_SUBJECT_EMPTY: {
                    roomError = M800ChatRoomError.MUC_SUBJECT_EMPTY;
                    break;
                }
                case GROUPCHAT_SUBJECT_LONG: {
                    roomError = M800ChatRoomError.MUC_SUBJECT_LONG;
                    break;
                }
                case GROUPCHAT_ITEM_NOT_FOUND: {
                    roomError = M800ChatRoomError.MUC_ITEM_NOT_FOUND;
                    break;
                }
                case GROUPCHAT_NO_MEMBER: {
                    roomError = M800ChatRoomError.MUC_NO_MEMBER;
                    break;
                }
                default: {
                    roomError = M800ChatRoomError.UNDEFINED;
                    break;
                }
            }
        }
        else {
            roomError = M800ChatRoomError.UNDEFINED;
        }

        return roomError;
    }

    /**
     * Only OUTGOING maps to Outgoing; null and every other direction are reported as Incoming.
     */
    static IM800ChatMessage.Direction toMessageDirection(IM800Message.MessageDirection direction) {
        return direction == IM800Message.MessageDirection.OUTGOING ? IM800ChatMessage.Direction.Outgoing
                : IM800ChatMessage.Direction.Incoming;
    }

    /**
     * Null, INVALID, INCOMING_INVALID and any status not listed all map to Invalid, so the result
     * is never null.
     */
    static IM800ChatMessage.Status toMessageStatus(IM800Message.MessageStatus status) {
        IM800ChatMessage.Status messageStatus;
        if (status == null) {
            messageStatus = IM800ChatMessage.Status.Invalid;
        } else {
            switch (status) {
                case INVALID:
                case INCOMING_INVALID:
                    messageStatus = IM800ChatMessage.Status.Invalid;
                    break;
                case INCOMING_UNREAD:
                    messageStatus = IM800ChatMessage.Status.IncomingUnread;
                    break;
                case INCOMING_READ:
                    messageStatus = IM800ChatMessage.Status.IncomingRead;
                    break;
                case OUTGOING_PROCESSING:
                    messageStatus = IM800ChatMessage.Status.OutgoingProcessing;
                    break;
                case OUTGOING_DELIVERING:
                    messageStatus = IM800ChatMessage.Status.OutgoingDelivering;
                    break;
                case OUTGOING_DELIVERED:
                    messageStatus = IM800ChatMessage.Status.OutgoingDelivered;
                    break;
                case OUTGOING_DELIVERY_FAILED:
                    messageStatus = IM800ChatMessage.Status.OutgoingDeliveryFailed;
                    break;
                case OUTGOING_SERVER_RECEIVED:
                    messageStatus = IM800ChatMessage.Status.OutgoingServerReceived;
                    break;
                case OUTGOING_CLIENT_RECEIVED:
                    messageStatus = IM800ChatMessage.Status.OutgoingClientReceived;
                    break;
                default:
                    messageStatus = IM800ChatMessage.Status.Invalid;
            }
        }
        return messageStatus;
    }

    /**
     * Picks the public content type for a stored record. A location share is recognised only when
     * the body is exactly "location share" and the tags contain the exact entry MALocationShare.
     * Otherwise the record's stored content type is mapped through toContentType. A null record
     * gives Unsupported.
     */
    static IM800ChatMessage.ContentType resolveContentType(ChatMessageRecord record) {
        IM800ChatMessage.ContentType contentType = null;
        if (record != null) {
            String bodyText = record.getContent();
            MessageElementFactory.TagsElement tagsElement = record.getTags();
            // Tags are split on commas without trimming, so "a,MALocationShare" matches but "a,
            // MALocationShare" does not. Missing tags become an empty array so the contains check
            // below needs no null test.
            String[] tags = tagsElement != null && tagsElement.getTags() != null ? tagsElement.getTags().split(",") : null;
            if (tags == null) {
                tags = new String[0];
            }
            
            if ("location share".equals(bodyText)) {
                if (Arrays.asList(tags).contains("MALocationShare")) {
                    contentType = IM800ChatMessage.ContentType.Location;
                }
            }

            if (contentType == null) {
                contentType = ChatHelper.toContentType(record.getContentType());
            }
        }

        return contentType == null ? IM800ChatMessage.ContentType.Unsupported : contentType;
    }

    /**
     * Maps each stored content type to its public counterpart, with custom_inquiry_terminated
     * becoming CustomTerminated. Null and any type not listed become Unsupported, so the result is
     * never null.
     */
    static IM800ChatMessage.ContentType toContentType(IM800Message.MessageContentType messageContentType) {
        IM800ChatMessage.ContentType contentType;

        if (messageContentType == null) {
            contentType = IM800ChatMessage.ContentType.Unsupported;
        } else {
            switch (messageContentType) {
                case normal: {
                    contentType = IM800ChatMessage.ContentType.Text;
                    break;
                }

                case groupchat_joined: {
                    contentType = IM800ChatMessage.ContentType.GroupChatJoined;
                    break;
                }

                case groupchat_left: {
                    contentType = IM800ChatMessage.ContentType.GroupChatLeft;
                    break;
                }

                case groupchat_subject: {
                    contentType = IM800ChatMessage.ContentType.GroupChatSubject;
                    break;
                }

                case groupchat_roles_admin: {
                    contentType = IM800ChatMessage.ContentType.GroupChatRoleAdmin;
                    break;
                }

                case groupchat_roles_member: {
                    contentType = IM800ChatMessage.ContentType.GroupChatRoleMember;
                    break;
                }

                case groupchat_theme: {
                    contentType = IM800ChatMessage.ContentType.GroupChatTheme;
                    break;
                }

                case groupchat_image: {
                    contentType = IM800ChatMessage.ContentType.GroupChatImage;
                    break;
                }

                case image: {
                    contentType = IM800ChatMessage.ContentType.Image;
                    break;
                }

                case json: {
                    contentType = IM800ChatMessage.ContentType.Json;
                    break;
                }

                case audio: {
                    contentType = IM800ChatMessage.ContentType.Audio;
                    break;
                }

                case video: {
                    contentType = IM800ChatMessage.ContentType.Video;
                    break;
                }

                case ephemeral: {
                    contentType = IM800ChatMessage.ContentType.Ephemeral;
                    break;
                }

                case youtube: {
                    contentType = IM800ChatMessage.ContentType.Youtube;
                    break;
                }

                case youku: {
                    contentType = IM800ChatMessage.ContentType.Youku;
                    break;
                }

                case itunes: {
                    contentType = IM800ChatMessage.ContentType.Itunes;
                    break;
                }

                case sms: {
                    contentType = IM800ChatMessage.ContentType.SMS;
                    break;
                }

                case custom_joined: {
                    contentType = IM800ChatMessage.ContentType.CustomJoined;
                    break;
                }

                case custom_inquiry_terminated: {
                    contentType = IM800ChatMessage.ContentType.CustomTerminated;
                    break;
                }

                default: {
                    contentType = IM800ChatMessage.ContentType.Unsupported;
                }
            }
        }
        return contentType;
    }

    /**
     * Only an element whose name equals CHATSTATES_COMPOSING's name yields Composing; every other
     * chat-state element is treated as StopComposing. The element must not be null, since its name
     * is read without a check.
     */
    public static IM800ChatMessageManager.ChatState toChatState(
            MessageElementFactory.ChatStateElement element) {
        return element.getElementName().equals(MessageElementType.CHATSTATES_COMPOSING.getName())
                            ? IM800ChatMessageManager.ChatState.Composing
                            : IM800ChatMessageManager.ChatState.StopComposing;
    }
}
