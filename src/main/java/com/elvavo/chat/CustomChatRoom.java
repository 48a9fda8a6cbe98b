/*
 * A chat room whose outgoing messages are of custom type and are addressed to the room's active
 * inquiry JID, which is kept as a custom_room_property attribute. Incoming messages go through
 * ControlMessageTask. It turns custom joined and inquiry terminated elements into participant
 * updates plus control messages, and stores any other message as is. Properties written here are
 * the attributes that RoomChangeDispatcher reports through onRoomPropertyChanged.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ObjectContext;

import java.util.Date;
import java.util.List;

public class CustomChatRoom extends ElvavoChatRoom {
    private static final String TAG = CustomChatRoom.class.getSimpleName();

    CustomChatRoom(DBChatRoom room) {
        super(room);
    }

    @Override
    protected void prepareOutgoing(ElvavoMessage message, SendType sendType) {
        super.prepareOutgoing(message, sendType);
        message.setMessageType(IM800Message.MessageType.custom);
    }

    @Override
    protected void setRecipient(ElvavoMessage message) {
        // The inquiry JID may be null when none is set or after termination cleared it; the same
        // value is also written as the record's inquiry id.
        String inquiryJid = getCustomRoomProperty(getRoomId(), Property.activeInquiryId.name());

        message.setTo(inquiryJid);

        //Update the recipient ID
        message.getRecord().setInquiryId(inquiryJid);
    }

    @Override
    public void insertMessage(ElvavoMessage message, ElvavoChatRoom.MessageSendTask callback, boolean forceSynchronizedAction) {
        ControlMessageTask task = new ControlMessageTask();
        task.message = message;
        task.callback = callback;
        // Messages carrying a chat state are run with the synchronous flag set, just like callers
        // that ask for it.
        runTask(task, forceSynchronizedAction || message.getChatState() != null);
    }

    public static void setCustomRoomProperty(String roomId, String key, String value) {
        DatabaseObjectFactory.AttributeDao.setAttribute("custom_room_property", key, roomId, value);
    }

    public static String getCustomRoomProperty(String roomId, String key) {
        return DatabaseObjectFactory.AttributeDao.getAttributeValue("custom_room_property", key, roomId);
    }

    /**
     * Handles one incoming message. The delay, joined and terminated elements are checked
     * independently, so a single message can go through both the joined and the terminated branch.
     */
    private class ControlMessageTask implements Runnable {

        private ElvavoMessage message;
        private MessageSendTask callback;

        @Override
        public void run() {
            String roomId = message.getRecord().getRoomId();

            MessageElementFactory.DelayElement delayElement = (MessageElementFactory.DelayElement) message.getElement(MessageElementType.XMPP_DELAY);
            MessageElementFactory.CustomJoinedElement customJoined = (MessageElementFactory.CustomJoinedElement) message.getElement(MessageElementType.CUSTOM_JOINED);
            MessageElementFactory.InquiryTerminatedElement inquiryTerminated = (MessageElementFactory.InquiryTerminatedElement) message.getElement(MessageElementType.INQUIRY_TERMINATED);

            ObjectContext context = new ObjectContext();

            boolean handled = false;
            // The delay stamp, when present, dates both the stored message and any control
            // message; otherwise control messages use the current time.
            Date date = (delayElement != null? delayElement.getDate() : null);

            //Update the time if being used
            if (delayElement != null) {
                message.getRecord().setDate(date.getTime());
                ElvavoLog.debug(TAG, "Updated message time : " + delayElement.getStamp());
            }

            if (customJoined != null) {
                handled = true;

                ElvavoChatMember member = customJoined.getMember();
                String senderInquiryJid = message.getFrom();

                //Update the participant status
                String inquiryJid = getCustomRoomProperty(roomId, Property.activeInquiryId.name());
                DBChatParticipant chatParticipant = DatabaseObjectFactory.ChatParticipantDao.findNonCreatorParticipant(member.getJid(), roomId);

                // The joining member is active only when the message came from the room's current
                // inquiry JID; two null JIDs also count as equal.
                if (TextUtils.equals(inquiryJid, senderInquiryJid)) {
                    //Active inquiry
                    member.setActive(true);

                    if (chatParticipant != null) {
                        chatParticipant.setActive(true);
                    }
                } else {
                    //Non-active inquiry
                    member.setActive(false);

                    if (chatParticipant != null) {
                        chatParticipant.setActive(false);
                    }
                }

                //Update or Insert participant
                if (chatParticipant == null) {
                    // A participant not yet stored is created from the member, and its record id
                    // becomes the control message's participant reference.
                    chatParticipant = member.saveToDatabase(roomId, -1);
                } else {
                    // An existing participant gets the member's metadata, and the change is saved
                    // through this task's ObjectContext.
                    chatParticipant.setAttribute1(member.getMetadata());
                    context.cacheObject(chatParticipant);
                    context.saveAll();
                }

                insertControlMessageWithStatus((date != null ? date.getTime() : System.currentTimeMillis()),
                        IM800Message.MessageContentType.custom_joined, chatParticipant.getId(), null, -1,
                        ElvavoChatRoom.ControlMessageReadStatus.Default);
            }

            //Clear up the active inquiry property
            if (inquiryTerminated != null) {
                handled = true;
                // Clearing the active inquiry means later outgoing messages have no inquiry
                // recipient until one is set again.
                setCustomRoomProperty(roomId, Property.activeInquiryId.name(), null);

                //Cleanup inquiry participants
                List<DBChatParticipant> list = DatabaseObjectFactory.ChatParticipantDao.listParticipants(roomId, context);

                String currentUserJid = ElvavoDatabase.UserSettings.currentUser.getValue();
                for (DBChatParticipant participant : list) {
                    // Deactivates every active participant except the current user.
                    if (participant.isActive() && !TextUtils.equals(participant.getJid(), currentUserJid)) {
                        participant.setActive(false);
                    }
                }

                //Persist the change
                context.saveAll();

                // Passes -1 where the joined case passes the participant id.
                insertControlMessageWithStatus((date != null ? date.getTime() : System.currentTimeMillis()),
                        IM800Message.MessageContentType.custom_inquiry_terminated, -1, null, -1,
                        ElvavoChatRoom.ControlMessageReadStatus.Default);
            }

            //Save the raw message into database
            if (!handled) {
                // Only a message with neither a joined nor a terminated element is stored as is; a
                // delay element alone does not count as handled.
                message.insertToDatabase();
            }

            //Run callback
            if (callback != null) {
                // The callback receives the same message object and runs on this task's thread
                // after all database work.
                callback.message = message;
                callback.run();
            }
        }
    }
}
