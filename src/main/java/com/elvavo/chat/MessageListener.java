/*
 * Receives XMPP message packets from Smack, queues them, and drains the queue on one background
 * task that turns each packet into an ElvavoMessage and routes it. On that task, each message may
 * first cause a delivery receipt to be sent back through the connection's channel. It is then
 * checked for server, client, displayed and SMS receipts, which update stored outgoing records,
 * and after that for an XMPP error. Any other message is checked for duplicates and then either
 * saved as a user-profile event, handled as a system notification for the team room and the
 * registered filters, or inserted into its chat room as read or unread. One shared instance holds
 * the queue, the pending-receipt ids and the current connection, and a static counter of delayed
 * messages decides when a heartbeat is sent.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.m800.sdk.IM800Message.MessageContentType;
import com.m800.sdk.IM800Message.MessageDirection;
import com.m800.sdk.IM800Message.MessageStatus;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.store.ServerApplyingProvider;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.chat.MessageElementFactory.DelayElement;
import com.elvavo.chat.MessageElementFactory.Event;
import com.elvavo.chat.MessageElementFactory.GroupJoinedElement;
import com.elvavo.chat.MessageElementFactory.ReceiptElement;
import com.elvavo.chat.MessageElementFactory.SmsReceiptElement;
import com.elvavo.chat.MessageElementFactory.TagsElement;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DBSmsMessage.SmsError;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.json.ElvavoJsonMessageFactory;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.notification.EarnCreditUpdateNotification;
import com.elvavo.notification.GiftNotification;
import com.elvavo.notification.NotificationFilter;
import com.elvavo.notification.NotificationParser;
import com.elvavo.notification.ProfileUpdateNotification;
import com.elvavo.notification.PushNotification;
import com.elvavo.notification.SyncAddressBookNotification;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ServiceExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;

public class MessageListener implements org.jivesoftware.smack.PacketListener {
    private static final String TAG = MessageListener.class.getSimpleName();

    /**
     * Volatile so that the static receipt helpers can read it without taking the lock that
     * getInstance holds.
     */
    private static volatile MessageListener instance = null;
    /**
     * Unbounded queue filled by processPacket on the Smack thread and drained only by
     * processIncomingMessageTask, so messages are handled one at a time in arrival order.
     */
    private final LinkedBlockingQueue<Message> incomingQueue;
    /**
     * Ids of outgoing messages for which a server or client receipt arrived. It is a synchronized
     * list because the worker adds to it while other threads query and remove through the static
     * helpers. The same id can appear more than once.
     */
    private final List<String> receiptMessageIds;

    /**
     * Handle of the running drain task. It is read and written only while holding this instance's
     * monitor, so processPacket and the task's exit check agree on whether a worker is alive.
     */
    private Future<?> processTask = null;
    /**
     * Replaced on each getInstance call, so receipts, broadcasts and heartbeats always go to the
     * most recently supplied connection.
     */
    private ConnectionManager connection;

    /**
     * Number of delayed (offline) messages seen since the last resetOfflineMessageCounter call. It
     * is shared by all instances because it is static.
     */
    private static int offlineMessageCount = 0;

    private MessageListener(ConnectionManager connection) {
        incomingQueue = new LinkedBlockingQueue<Message>();
        receiptMessageIds = Collections.synchronizedList(new ArrayList<String>());

        this.connection = connection;
    }

    /**
     * Lazily creates the single instance and, on every call including the first, rebinds it to the
     * given connection. The queue and the pending receipts survive a reconnect.
     */
    public static synchronized MessageListener getInstance(ConnectionManager connection) {
        if (instance == null) {
            instance = new MessageListener(connection);
        }

        instance.connection = connection;
        return instance;
    }

    /**
     * Returns false when no instance exists yet. Otherwise it reports whether a server or client
     * receipt has been recorded for the id.
     */
    public static boolean isReceiptPending(String messageId) {
        if (instance != null) {
            return instance.receiptMessageIds.contains(messageId);
        }

        return false;
    }

    /**
     * Removes one occurrence of the id. Because processReceipt can add the same id twice, a second
     * copy can remain after one call.
     */
    public static void removeReceiptPending(String messageId) {
        if (instance != null) {
            instance.receiptMessageIds.remove(messageId);
        }
    }

    @Override
    public synchronized void processPacket(org.jivesoftware.smack.packet.Packet packet) {
        // The cast means only Message packets are expected from the filter this listener is
        // registered with. Enqueueing comes before the task check, so a worker that sees an empty
        // queue under this lock is sure nothing was dropped.
        incomingQueue.add((Message) packet);
        // Starts a worker when none was started or the last one ended (timeout, interrupt or
        // cancel), so at most one drain task runs at a time.
        if (processTask == null || processTask.isDone()) {
            processTask = ServiceExecutor.submit(processIncomingMessageTask);
        }
    }

    /**
     * Interrupts the worker, which then leaves its loop through the InterruptedException branch.
     * Queued messages stay queued, and because the future then reports done, the next
     * processPacket starts a fresh worker.
     */
    public synchronized void cancelProcessing() {
        if (processTask != null) {
            processTask.cancel(true);
        }
    }

    private void processIncomingMessage(ElvavoMessage msg) {
        // Process messages received in incoming queue
        boolean bMessageRead = false;

        // Duplicate check by message id against the database. A redelivered message is logged and
        // ignored, so nothing below runs for it.
        if (ChatMessageRecord.hasMessage(msg.getMessageId())) {
            ElvavoLog.warn("MessageListener:processIncomingMessage", "The message:" + msg.getMessageId() +
                    " is already in the Database. Drop the duplicate message");

        } else {
            // Process incoming event
            Event event = (Event) msg.getElement(MessageElementType.EVENT);
            // Events carry only profile data: they are never stored as chat messages and never
            // reach the notification or room logic.
            if (event != null) {
                ElvavoLog.debug("MessageListener:processIncomingMessage","The message:" + msg.getMessageId() +
                        "(" + msg.getContentType().toString() + ") is an incoming event.");
                saveUserProfiles(msg.from, event);

            } else {
                ElvavoLog.debug("MessageListener:processIncomingMessage","The message:" + msg.getMessageId() +
                        "(" + msg.getContentType().toString() + ") is going to save in the Database.");

                // Parsed for every non-event message, not only for notifications, so its side
                // effects (replacing a gift body, storing transactions, replacing social alerts,
                // setting the identity and room id) happen before the tags check below.
                PushNotification push = parseNotification(msg);

                TagsElement tagsElement = (TagsElement) msg.getElement(MessageElementType.TAGS);
                // Only a tags element that reports itself as a notification sends the message down
                // the notification path. A parsed push on a message without such a tag is
                // otherwise unused here.
                if (tagsElement != null && tagsElement.isNotification()) {
                    processNotification(msg, push);

                } else {
                    boolean bChatStateMsg = false;

                    // A body that the JSON factory recognises changes the content type to json
                    // before storage. Other bodies keep the type taken from the packet.
                    if (ElvavoJsonMessageFactory.isJsonMessage(msg.getBody())) { //check if it is a ElvaVo Message.
                        msg.setContentType(MessageContentType.json);
                    }

                    // A chat-state message is recognised only when it has no content, exactly one
                    // extension, and that extension uses the chatstates namespace. With two
                    // extensions it is treated as an ordinary message.
                    if (!msg.hasContent() && msg.getExtensionCount() == 1) { //check if it is a ChatState Message.
                        org.jivesoftware.smack.packet.PacketExtension ext = msg.findExtension(null, "http://jabber.org/protocol/chatstates");
                        if (ext != null) {
                            bChatStateMsg = true;
                        }
                    }

                    boolean bIsNewRoom = false;
                    // The room id comes from the message record, which parseNotification may have
                    // just rewritten for identity-carrying notifications.
                    ElvavoChatRoom chatRoom = ElvavoChatRoom.findById(msg.getRecord().getRoomId());

                    if (chatRoom == null && !bChatStateMsg) {
                        // A group message may create its room only when it carries a group-joined
                        // element with a non-empty group id. Without one, the message is dropped
                        // and nothing is stored.
                        if (msg.getChatType() == ElvavoChatType.GROUP) {
                            GroupJoinedElement groupJoinedEl = (GroupJoinedElement) msg.getElement(MessageElementType.GROUP_JOINED);
                            if (groupJoinedEl == null || groupJoinedEl.groupId == null || groupJoinedEl.groupId.isEmpty()) {
                                // This is a group message, we should have received group update command already. Let's drop it.
                                ElvavoLog.warn(TAG, "An MUC message received from a non-existing group: " + msg.getMessageId());
                                return;
                            }
                        }

                        // Custom chat rooms are never created from an incoming message, so custom
                        // messages for unknown rooms are dropped.
                        if (msg.getChatType() == ElvavoChatType.CUSTOM) {
                            ElvavoLog.warn(TAG, "A custom chat message received from a non-existing room: " + msg.getMessageId());
                            return;
                        }

                        // Create chat room only for non-chat-state messages
                        // If a chat room is not found for a chat state message, just ignore it
                        chatRoom = ElvavoChatRoom.fromMessage(msg);
                        // Passed to insertMessage so it knows the room was built from this message
                        // rather than loaded.
                        bIsNewRoom = true;
                    }


                    //check which chatroom
                    String roomID = ElvavoChatRoom.getCurrentRoomId();
                    // Compared with the room the user currently has open. TextUtils.equals treats
                    // two nulls as equal, so with no open room a message whose room id is null is
                    // also marked read.
                    if (TextUtils.equals(roomID, msg.getRoomId())) {
                        //msg to current chatroom, mark msg to read
                        msg.setStatus(MessageStatus.INCOMING_READ);
                        bMessageRead = true;
                    } else {
                        //other chatroom
                        msg.setStatus(MessageStatus.INCOMING_UNREAD);
                        bMessageRead = false;
                    }


                    // chatRoom can only be null here for a chat-state message whose room does not
                    // exist, because every other missing-room case either returned or created a
                    // room.
                    if (chatRoom != null) {
                        chatRoom.insertMessage(msg, null, bIsNewRoom);
                        if (bMessageRead) {
                            // Marks the whole room read, not just this message, when the message
                            // arrives in the room that is open.
                            DatabaseObjectFactory.ChatRoomDao.markRoomRead(chatRoom.getRoomId());
                        }

                        //send displayed receipt
                        if (msg.getStatus() == MessageStatus.INCOMING_READ
                                && msg.hasContent()
                                && !msg.getContentType().isControlMessage()) {

                            // A displayed receipt is sent only for read messages that have content
                            // and are not control messages, so chat-state and control traffic
                            // never produce receipts.
                            chatRoom.sendDisplayedReceipt(msg);
                        }

                    } else {
                        ElvavoLog.info("Got a chat state message from a not existing chatroom." + msg.getMessageId());
                    }
                }
            }
        }
    }

    /**
     * Save user profile to database if there is any.
     */
    private void saveUserProfiles(String jid, Event<?> event) {
        // Only UserProfile events are stored. Every item is cast to UserProfile and saved under
        // the sender's jid, and other event types are silently ignored.
        if (event.type == Event.EventType.UserProfile) {
            for (Object profile : event.getItems()) {
                DatabaseObjectFactory.UserProfileDao.saveUserProfile(jid, (UserProfile) profile);
            }
        }
    }

    /**
     * Handles a message flagged as a notification. A parsed push updates local state by its type,
     * is broadcast, and is offered to every registered filter. It is stored in the team room only
     * when no type or filter claims it and it was not already pushed. A message whose body did not
     * parse is always stored in the team room.
     */
    private void processNotification(ElvavoMessage msg, PushNotification push) {
        boolean bTriggerAction = false;
        DelayElement delayElement;

        if (push != null) {
            // A delayed (offline) delivery carries its original timestamp, which is copied onto
            // the push so consumers see the send time rather than the arrival time.
            if ((delayElement = (DelayElement) msg.getElement(MessageElementType.XMPP_DELAY)) != null) {
                push.setDelay(delayElement.getTimestamp());
            }

            if (push instanceof com.elvavo.notification.BalanceInfoNotification) { //handle system notification type
                com.elvavo.notification.BalanceInfoNotification notif = (com.elvavo.notification.BalanceInfoNotification) push;
                MUMSCreditInformation currentCreditInfo = new MUMSCreditInformation();

                // Update user balance information after updating database
                int currencyID = Integer.parseInt(notif.getCurrency());
                int accountStatus = notif.getAccountStatus();
                int creditStatus = notif.getCreditStatus();
                // The expiration value is a string. Appending "000" multiplies it by 1000, then a
                // fixed offset is subtracted; for example "3" becomes 3000 minus 2208988800000.
                long creditExpirationTimestamp = Long.parseLong(notif.getExpirationDate() + "000") - 2208988800000L;


                // Builds a fresh credit record, so every field of the stored credit information is
                // replaced by the notification's values.
                currentCreditInfo.setCurrentBalance(Double.parseDouble(notif.getBalance()));
                currentCreditInfo.setCreditExpirationTimestamp(creditExpirationTimestamp);
                currentCreditInfo.setCurrencyCode(currencyID);
                currentCreditInfo.setAccountStatus(accountStatus);
                currentCreditInfo.setCreditStatus(creditStatus);

                //update database
                ElvavoDatabase.CreditSettings.saveCreditInformation(currentCreditInfo);

                // Balance, profile-update and address-book notifications set this flag, which
                // stops the default team-room insert further down.
                bTriggerAction = true;

            } else if (push instanceof EarnCreditUpdateNotification) {
                //update balance, keep exp date
                com.elvavo.notification.EarnCreditUpdateNotification notif = (com.elvavo.notification.EarnCreditUpdateNotification) push;
                // Starts from the stored record so that the expiration date and status are kept
                // and only the balance changes; for example 5.0 stored plus a top-up of 2.5 saves
                // 7.5.
                MUMSCreditInformation currentCreditInfo = ElvavoDatabase.CreditSettings.getCreditInformation();
                double topUpCredit = notif.getTopupValue();

                // Zero or negative top-ups leave the database untouched. This branch does not set
                // the trigger flag, so the notification still goes on to the default insert.
                if (topUpCredit > 0) {
                    currentCreditInfo.setCurrentBalance(currentCreditInfo.getCurrentBalance() + topUpCredit);
                    ElvavoDatabase.CreditSettings.saveCreditInformation(currentCreditInfo);
                }

            } else if (push instanceof ProfileUpdateNotification) {
                ElvavoDatabase.ServerSettings.applySurveySettings(((ProfileUpdateNotification) push));
                bTriggerAction = true;
            } else if (push instanceof SyncAddressBookNotification) {
                bTriggerAction = true;
            }

            // A push that carries display text replaces the message body, and the JSON check is
            // repeated because the new body may be a structured message.
            if (push.getMessage() != null) {
                msg.setBody(push.getMessage());

                if (ElvavoJsonMessageFactory.isJsonMessage(push.getMessage())) { //check if it is a ElvaVo Message.
                    msg.setContentType(MessageContentType.json);
                }
            }

            // broadcast notification
            connection.broadcastSystemNotification(push);

            try {
                // Blocks the worker until at least one filter is registered. Each empty check
                // waits up to five seconds on the connection's monitor, and with no notify it
                // simply re-checks after the timeout, so the loop ends only when listeners appear
                // or the thread is interrupted.
                while (true) {
                    Set<NotificationFilter> listeners = connection.getNotificationListeners();

                    if (listeners == null || listeners.size() == 0) {
                        synchronized (connection) {
                            ElvavoLog.debug("Wait for System NotificationListeners ready");
                            connection.wait(5000L);
                            ElvavoLog.debug("System NotificationListeners is ready");
                        }
                        
                        // continue to finish the task.
                    } else {
                        for (NotificationFilter filter : listeners) {
                            // Uses the non-short-circuit | so every filter's matches runs even
                            // after one has already matched.
                            bTriggerAction = filter.matches(push) | bTriggerAction;
                        }
                        break;
                    }
                }

                // The team-room insert happens only when neither the notification type nor any
                // filter claimed it. A push already marked as pushed is then neither stored nor
                // acted on.
                if (!bTriggerAction) {
                    if (!push.isPushed()) {
                        // Notifications are shown as coming from the team account, so the sender
                        // is overwritten before the room is resolved.
                        msg.setFrom(ChatJids.getTeamJid());

                        String teamRoomId = msg.getRecord().getRoomId();

                        // When the record has no room id, the peer's formatted jid becomes the
                        // room id. Without a peer there is no room to store into, so the message
                        // is logged and dropped.
                        if (teamRoomId == null) {
                            ElvavoChatMember participant = msg.getPeer();
                            if (participant == null) {
                                ElvavoLog.error("NO PARTICIPANT in chat room" + msg.toXml());
                                return;
                            }
                            teamRoomId = participant.getFormattedJid();
                            msg.getRecord().setRoomId(teamRoomId);
                        }

                        boolean bIsNewRoom = false;
                        ElvavoChatRoom teamRoom = ElvavoChatRoom.findById(teamRoomId);
                        if (teamRoom == null) {
                            teamRoom = ElvavoChatRoom.fromMessage(msg);
                            bIsNewRoom = true;
                        }

                        msg.setStatus(MessageStatus.INCOMING_UNREAD);
                        // Attaches the parsed push to the stored message so the room keeps the
                        // notification object alongside the body.
                        msg.notification = push; //assign notification

                        teamRoom.insertMessage(msg, null, bIsNewRoom);
                    }

                    return;
                } else {
                    ElvavoLog.debug("ignored default action by listener");
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag so the worker loop sees the cancellation on its next
                // blocking poll.
                Thread.currentThread().interrupt();
            } catch (java.lang.Exception e) {
                ElvavoLog.errorWithThrowable("error running listener:", e);
            }

        } else {
            // A notification-tagged message whose body did not parse into a push. It is routed to
            // the team room with the same room-id fallback as above, but with no filters and no
            // broadcast.
            ElvavoLog.debug("Received custom message: " + msg.getBody());
            msg.setFrom(ChatJids.getTeamJid());
            String teamRoomId = msg.getRecord().getRoomId();

            if (teamRoomId == null) {
                ElvavoChatMember participant = msg.getPeer();
                if (participant == null) {
                    ElvavoLog.error("NO PARTICIPANT in chat room" + msg.toXml());
                    return;
                }
                teamRoomId = participant.getFormattedJid();
                msg.getRecord().setRoomId(teamRoomId);
            }

            boolean bIsNewRoom = false;
            ElvavoChatRoom teamRoom = ElvavoChatRoom.findById(teamRoomId);
            if (teamRoom == null) {
                teamRoom = ElvavoChatRoom.fromMessage(msg);
                bIsNewRoom = true;
            }

            msg.setStatus(MessageStatus.INCOMING_UNREAD);

            teamRoom.insertMessage(msg, null, bIsNewRoom);
        }
    }

    /**
     * Returns true when an SMS receipt is found, either as its own element or inside an error's
     * extensions. It then copies the counts, cost and error code onto the SMS record and sets the
     * final status of the outgoing message.
     */
    private boolean processSmsReceipt(ElvavoMessage msg) {
        MessageElementType elementType = MessageElementType.SMS_RECEIPT;
        SmsReceiptElement smsReceiptEl = (SmsReceiptElement) msg.getElement(elementType);

        int errorCode = 0;
        // The error text only chooses a fallback error code. Any other non-null text maps to
        // Unknown, and a null text leaves the code at 0.
        if (smsReceiptEl == null && msg.error != null) { // no <sms-receipt> element but <error> element found
            List<org.jivesoftware.smack.packet.PacketExtension> elements = msg.error.getExtensions();
            String errorMessage = msg.error.getMessage();

            if (errorMessage != null) {
                switch (errorMessage.toLowerCase(java.util.Locale.US)) {
                    case "in-sufficient money":
                        errorCode = SmsError.NotEnoughMoney.mErrorCode;
                        break;
                    case "message partially failed":
                        errorCode = SmsError.PartiallyFailed.mErrorCode;
                        break;
                    default:
                        errorCode = SmsError.Unknown.mErrorCode;
                        break;
                }
            }

            if (elements != null) {
                for (org.jivesoftware.smack.packet.PacketExtension ele : elements) {
                    // Searches the error extensions for one matching the SMS receipt's namespace
                    // and name, case-insensitively. If several match, the last one wins.
                    if (elementType.getNamespace().equalsIgnoreCase(ele.getNamespace())
                            && elementType.getName().equalsIgnoreCase(ele.getElementName())) {
                        smsReceiptEl = (SmsReceiptElement) ele;
                    }
                }
            }
        }

        if (smsReceiptEl != null) {
            final String messageId = msg.getMessageId();
            final ObjectContext context = new ObjectContext();
            ChatMessageRecord chatMessageRecord = DatabaseObjectFactory.ChatMessageDao.getChatMessage(messageId, false, context);

            // A receipt for a message not yet in the database still counts as handled, so the
            // message is not processed as ordinary chat.
            if (chatMessageRecord == null) {
                ElvavoLog.wtf("The receipt for the message is not inserted to DB yet!!!");
                return true; // received the receipt
            }

            Integer successCount = smsReceiptEl.getSuccessCount();
            Integer smsCount = smsReceiptEl.getSmsCount();
            Integer smsErrorCode = smsReceiptEl.getErrorCode();
            Double smsCost = smsReceiptEl.getCost();

            if (smsErrorCode != null) {
                // An error code inside the receipt overrides the one derived from the error text.
                errorCode = SmsError.fromCode(smsErrorCode).mErrorCode;
            }

            // Missing counts become 0 so the arithmetic and comparisons below never unbox null.
            successCount = successCount == null ? 0 : successCount;
            smsCount = smsCount == null ? 0 : smsCount;

            DBSmsMessage dbSmsRecord = DatabaseObjectFactory.SmsMessageDao.getSmsMessage(chatMessageRecord, true, context);
            if (dbSmsRecord != null) {
                // Stores successCount minus smsCount, clamped at 0, and stores successCount as the
                // SMS count. For example 3 and 1 give 2 and 3, while 1 and 3 give 0 and 1.
                dbSmsRecord.setSmsSuccessCount((successCount - smsCount) >= 0 ? successCount - smsCount : 0);
                dbSmsRecord.setSmsCount(successCount);
                dbSmsRecord.setSmsCost(smsCost == null ? 0 : smsCost);
                dbSmsRecord.setSmsErrorCode(errorCode);
            } else {
                ElvavoLog.error(TAG, "Failed to update SMS data, id = " + messageId);
            }

            // The status is client-received only when the receipt status is "success" (any case)
            // and the two counts differ. Every other combination marks the message as failed.
            if (("success".equalsIgnoreCase(smsReceiptEl.getStatus())) && (successCount.intValue() != smsCount.intValue())) {
                chatMessageRecord.setStatus(MessageStatus.OUTGOING_CLIENT_RECEIVED);
            } else {
                chatMessageRecord.setStatus(MessageStatus.OUTGOING_DELIVERY_FAILED);
            }
            // Saving the shared context writes both the SMS record and the chat message record.
            context.saveAll();
            return true;

        } else {
            return false;
        }
    }

    // return true if the [kind]-receipt element is found
    synchronized private boolean processReceipt(ElvavoMessage msg, MessageElementType kind) {
        // Handles one receipt kind per call and returns true whenever that kind's element is
        // present, even if no record was updated.
        MessageStatus mustUpdateStatus = null;
        ReceiptElement receiptEl = null;

        switch (kind) {
            case SERVER_RECEIPT:
                receiptEl = (ReceiptElement) msg.getElement(MessageElementType.SERVER_RECEIPT);
                mustUpdateStatus = MessageStatus.OUTGOING_SERVER_RECEIVED;
                if (receiptEl != null) {
                    ElvavoLog.debug(TAG, "[processReceipt] Receipt server received for message:" + msg.getMessageId());
                    // Recorded in the pending list before any database check, so the id is added
                    // even when the record is missing or its status is not changed.
                    receiptMessageIds.add(msg.getMessageId());
                }
                break;

            case CLIENT_RECEIPT:
                receiptEl = (ReceiptElement) msg.getElement(MessageElementType.CLIENT_RECEIPT);
                mustUpdateStatus = MessageStatus.OUTGOING_CLIENT_RECEIVED;
                if (receiptEl != null) {
                    ElvavoLog.debug(TAG, "[processReceipt] Receipt client received for message:" + msg.getMessageId());
                    receiptMessageIds.add(msg.getMessageId());
                }
                break;
            default:
                return false;
        }

        if (receiptEl != null) {
            String messageId = msg.getMessageId();
            ObjectContext context = new ObjectContext();
            ChatMessageRecord chatMessageRecord = DatabaseObjectFactory.ChatMessageDao.getChatMessage(messageId, false, false, context);

            if (chatMessageRecord != null) {
                MessageStatus oldMessageStatus = chatMessageRecord.getStatus();

                // Only outgoing records change, and only forward. SMS messages move unless they
                // are already server-received, client-received or failed. A server receipt applies
                // only before any receipt, and a client receipt applies unless one was already
                // applied. So a client receipt after a server receipt upgrades the status, while a
                // late server receipt after a client receipt is rejected and logged.
                if ((chatMessageRecord.getDirection() == MessageDirection.OUTGOING &&
                        ((chatMessageRecord.getContentType() == MessageContentType.sms &&
                                // update SMS status if and only if it's not CLIENT RECEIVED or SERVER RECEIVED or FAILED before
                                (MessageStatus.OUTGOING_SERVER_RECEIVED != oldMessageStatus &&
                                        MessageStatus.OUTGOING_CLIENT_RECEIVED != oldMessageStatus &&
                                        MessageStatus.OUTGOING_DELIVERY_FAILED != oldMessageStatus)) ||

                                (MessageStatus.OUTGOING_SERVER_RECEIVED == mustUpdateStatus &&
                                        MessageStatus.OUTGOING_SERVER_RECEIVED != oldMessageStatus &&
                                        MessageStatus.OUTGOING_CLIENT_RECEIVED != oldMessageStatus) ||

                                (MessageStatus.OUTGOING_CLIENT_RECEIVED == mustUpdateStatus &&
                                        MessageStatus.OUTGOING_CLIENT_RECEIVED != oldMessageStatus))
                )
                        ) {
                    chatMessageRecord.setStatus(mustUpdateStatus);
                    context.saveAll();

                    if (mustUpdateStatus == MessageStatus.OUTGOING_SERVER_RECEIVED) {
                        ElvavoLog.debug(TAG, "[processReceipt] message:" + msg.getMessageId() + " update status to SERVER RECEIVED");
                    } else {
                        ElvavoLog.debug(TAG, "[processReceipt] message:" + msg.getMessageId() + " update status to CLIENT RECEIVED");
                    }

                } else {
                    ElvavoLog.error(TAG, "[processReceipt] Incorrect message status to update:" + mustUpdateStatus + " for message:" + messageId + "  old status:" + oldMessageStatus);
                }

            } else { // *chatMessageRecord == null
                ElvavoLog.error(TAG, "Failed to update status:" + mustUpdateStatus + " for message:" + messageId);
            }
            return true;
        }

        return false;
    }

    /**
     * Marks the user's outgoing messages as read by the receipt's sender. Every outgoing message
     * in the same room up to the acknowledged message's date counts, and a message is read only
     * once enough distinct readers have acknowledged it. It returns true for any displayed
     * receipt, including malformed ones, so they never reach normal processing.
     */
    private boolean processDisplayedReceipt(ElvavoMessage msg) {
        ReceiptElement receiptEl = (ReceiptElement) msg.getElement(MessageElementType.DISPLAYED_RECEIPT);

        if (receiptEl == null) {
            return false;
        }

        // The acknowledged message id is taken from the receipt element, not from the packet's own
        // id.
        String messageId = receiptEl.getReceiptId();

        if (TextUtils.isEmpty(messageId)) {
            ElvavoLog.error(TAG, "[processDisplayedReceipt] message id in receipt is empty!");
            return true;
        }

        final ObjectContext context = new ObjectContext();

        ChatMessageRecord messageRecord = DatabaseObjectFactory.ChatMessageDao.getChatMessage(messageId, false, false, context);

        if (messageRecord == null) {
            ElvavoLog.error(TAG, "[processDisplayedReceipt] failed to find message, id = " + messageId);
            return true;
        }

        DBChatRoom chatRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(messageRecord.getRoomId(), false, context);

        if (chatRoom == null) {
            ElvavoLog.error(TAG, "[processDisplayedReceipt] failed to find room, id = " + messageRecord.getRoomId());
            return true;
        }

        // Accepts receipts for the user's outgoing messages. In a group room it also accepts them
        // for incoming messages, as long as the receipt did not come from the multicast jid.
        if (messageRecord.getDirection() != MessageDirection.OUTGOING &&
                !(chatRoom.getChatType() == ElvavoChatType.GROUP && messageRecord.getDirection() == MessageDirection.INCOMING &&
                        !TextUtils.equals(ChatJids.getMulticastJid(), msg.getFrom()))) {
            ElvavoLog.error(TAG, "[processDisplayedReceipt] invalid message! id = " + messageId);
            return true;
        }

        String queryWhere = "roomId=? AND direction=? AND date<=? AND (recipientRead=? OR recipientRead IS NULL)";
        // Messages whose recipientRead is 0 or null, sent no later than the acknowledged message.
        // When that message has no date, -2 is used as the bound.
        String[] queryArgs = {messageRecord.getRoomId(), String.valueOf(MessageDirection.OUTGOING.ordinal()), String.valueOf(messageRecord.getDateOr(-2L)), "0"};

        List<ChatMessageRecord> recordsToUpdate = context.queryWhere(ElvavoTable.ChatMessage, queryWhere, queryArgs);

        if (recordsToUpdate.isEmpty()) {
            ElvavoLog.error(TAG, "[processDisplayedReceipt] failed to find unread outgoing messages in room " + messageRecord.getRoomId() + " before row id " + messageRecord.getId());
            return true;
        }

        String senderJid = msg.getFrom();

        for (ChatMessageRecord record : recordsToUpdate) {
            int expectedReadCount = record.getExpectedReadCount();

            Set<String> readJidSet = record.getReadJidSet();
            // A set of reader jids, so repeated receipts from one member do not add to the count.
            readJidSet.add(senderJid);
            record.setReadJidSet(readJidSet);

            int readCount = readJidSet.size();

            // For example, an expected read count of 3 and readers {A} plus sender B gives 2, so
            // the message stays unread until a third distinct reader acknowledges.
            if (expectedReadCount > readCount) {
                ElvavoLog.info(TAG, "[processDisplayedReceipt] message readCount = " + readCount + ", expectedReadCount = " + expectedReadCount + ", messageId = " + record.getMessageId());
                continue;
            }

            record.setRecipientRead(true);
            ElvavoLog.debug(TAG, "[processDisplayedReceipt] message is read! id = " + record.getMessageId());
        }

        context.saveAll();

        return true;
    }

    /**
     * Returns true whenever the packet carries an XMPP error, and that result keeps the message
     * out of normal processing and the offline count.
     */
    private boolean processError(ElvavoMessage msg) {
        if (msg.error != null) {
            String messageId = msg.getMessageId();
            XMPPError.Type xmppErrorType = msg.error.getType();
            String xmppErrorCondition = msg.error.getCondition();
            String xmppErrorMessage = msg.error.getMessage();

            ElvavoLog.error("MessageListener", "[processError] messageId:" + messageId + " xmppErrorType:" + xmppErrorType + " xmppErrorCondition:" + xmppErrorCondition + " xmppErrorMessage:" + xmppErrorMessage);

            ObjectContext context = new ObjectContext();
            ChatMessageRecord messageRecord = DatabaseObjectFactory.ChatMessageDao.getChatMessage(messageId, true, context);

            if (messageRecord != null) {
                MessageStatus messageStatus = messageRecord.getStatus();
                MessageDirection messageDirection = messageRecord.getDirection();

                ElvavoLog.error("MessageListener", "[processError] messageId:" + messageId + " messageStatus:" + messageStatus + " messageDirection:" + messageDirection);

                // An error on an incoming message invalidates the stored copy regardless of its
                // current status.
                if (messageDirection == MessageDirection.INCOMING) {
                    ElvavoLog.error("MessageListener", "[processError] XMPPError found in incoming message!");

                    messageRecord.setStatus(MessageStatus.INCOMING_INVALID);

                } else if (messageDirection == MessageDirection.OUTGOING) {
                    ElvavoLog.error("MessageListener", "[processError] XMPPError found in outgoing message!?");

                    // Only outgoing messages still processing or delivering become failed.
                    // Messages that already reached a receipt or a final state keep their status.
                    switch (messageStatus) {
                        case OUTGOING_PROCESSING:
                        case OUTGOING_DELIVERING:
                            messageRecord.setStatus(MessageStatus.OUTGOING_DELIVERY_FAILED);
                            break;

                        default:
                            // do nothing
                            break;
                    }
                }
            }

            // Runs even when no record was found, so an empty context is saved in that case.
            context.saveAll();

            return true;
        }

        return false;
    }

    // Runnable object used for processing incoming messages from the
    // packet listener
    private final Runnable processIncomingMessageTask = new Runnable() {
        public void run() {
            while (true) {
                try {
                    // Waits up to ten minutes for work, so an idle worker stays alive that long
                    // before it tries to exit.
                    Message msg = incomingQueue.poll(10, TimeUnit.MINUTES);

                    if (msg != null) {
                        //update the log service for profiling
                        ElvavoChatRoom.profiler.putPendingTextNow(msg.getPacketID(), "Message received by listener");

                        ElvavoMessage packet = ElvavoMessage.fromPacket(msg);
                        //update the log service for profiling
                        ElvavoChatRoom.profiler.putPendingTextNow(msg.getPacketID(), "Converting to ElvavoMessage finished");

                        // The delivery receipt is sent before any local processing, so it goes out
                        // even for duplicates, errors and dropped messages.
                        if (packet.isReceiptRequested()) {
                            ElvavoMessage receipt = packet.createReceipt(msg.getPacketID());
                            if (receipt != null) {
                                Channel channel = connection.getChannel();

                                if (channel != null) {
                                    channel.send(receipt);
                                } else {
                                    ElvavoLog.error("elvavoChannel is null! Cannot reply receipt!");
                                }
                            }
                        }

                        // Uses the non-short-circuit | so all four receipt handlers see every
                        // packet, and one packet can carry several receipt kinds.
                        boolean shouldStop =
                                processReceipt(packet, MessageElementType.SERVER_RECEIPT)
                                        | processReceipt(packet, MessageElementType.CLIENT_RECEIPT)
                                        | processDisplayedReceipt(packet)
                                        | processSmsReceipt(packet); // keep it 'OR' way for separate processing

                        if (!processError(packet)) {
                            if (!shouldStop)
                                processIncomingMessage(packet); //process incoming message normally

                            // Delayed messages are counted even when they were receipts. Only
                            // messages with errors skip the count.
                            if (packet.getElement(MessageElementType.XMPP_DELAY) != null) {
                                // It is an offline message
                                int offlineMessageBatchSize = ElvavoDatabase.ServerSettings.offlineMessageBatchSize.getInt(100);

                                ++offlineMessageCount;
                                ElvavoLog.info(TAG, "Received Offline Message " + offlineMessageCount + "/" + offlineMessageBatchSize);

                                // Once the counter reaches the batch size (100 when no setting is
                                // stored), every further delayed message sends a heartbeat until
                                // resetOfflineMessageCounter sets it back to 0.
                                if (offlineMessageCount >= offlineMessageBatchSize) {
                                    Channel channel = connection.getChannel();
                                    if (channel != null) {
                                        ElvavoLog.info(TAG, "Request OfflineFetch again.");
                                        channel.sendHeartbeat();
                                    }
                                }
                            }
                        }

                    } else {
                        synchronized (MessageListener.this) {
                            // Checked under the same monitor as processPacket, so a message queued
                            // after the timed-out poll either keeps this worker looping or finds
                            // processTask null and starts a new one.
                            if (incomingQueue.isEmpty()) {
                                processTask = null;
                                break;
                            }
                        }
                    }

                } catch (InterruptedException e) {
                    ElvavoLog.info(TAG, e.getMessage());
                    break;
                }
            }

            ElvavoLog.info("mProcessIncomingMessageTask stopped");
        }
    };

    /**
     * Turns the body into a typed notification and applies type-specific side effects to the
     * message and the database. It returns null when there is no body or nothing parses.
     */
    private PushNotification parseNotification(ElvavoMessage msg) {
        String json = msg.getBody();

        if (json == null) {
            return null;
        }

        PushNotification push = NotificationParser.parseNotification(json);

        if (push != null) {
            if (push instanceof GiftNotification) {
                GiftNotification gift = ((GiftNotification) push);

                // A gift's body is replaced by its content JSON, and the gift name is attached as
                // a nickname element for display.
                msg.setBody(gift.getContentJson());
                MessageElementFactory.NickElement nickElement = new MessageElementFactory.NickElement();
                nickElement.setNickname((gift).getName());
                msg.addElement(nickElement);
            }

            if (push instanceof ServerApplyingProvider) {
                ServerApplying state = ((ServerApplyingProvider) push).getServerApplying();
                if (state != null) {
                    ObjectContext context = new ObjectContext();
                    DBStoreTransaction transaction = DatabaseObjectFactory.StoreTransactionDao.getTransaction(state.getItem(), context);
                    // Records the server-applied item as claimed but not viewed when no
                    // transaction exists, or when one exists but is unclaimed. Claimed
                    // transactions are left unchanged.
                    if (transaction == null) {
                        DatabaseObjectFactory.StoreTransactionDao.updateTransaction(state, DBStoreTransaction.TransactionState.ClaimedNotViewed, context, true);
                        context.saveAll();
                    } else if (!transaction.isClaimed()) {
                        DatabaseObjectFactory.StoreTransactionDao.isTransactionPresent(transaction.getTransactionId());
                        DatabaseObjectFactory.StoreTransactionDao.updateTransaction(state, DBStoreTransaction.TransactionState.ClaimedNotViewed, context, true);
                        context.saveAll();
                    }
                }
            }


            // Identity-providing notifications set the message's identity, then re-point the
            // record's room id to the resulting peer's formatted jid, which decides the room used
            // later.
            if (push instanceof ElementProvider) {
                ElvavoIdentity identity = ((ElementProvider) push).getElement();
                if (identity != null) {
                    msg.setIdentity(identity);
                }

                ElvavoChatMember teamMember = msg.getPeer();
                if (teamMember != null) {
                    msg.getRecord().setRoomId(teamMember.getFormattedJid());
                }
            }

            if (push instanceof com.elvavo.notification.SocialAlertNotification) {
                // Replaces all stored social alerts with the notification's attributes rather than
                // merging them.
                DatabaseObjectFactory.SocialAlertDao.deleteSocialAlerts();
                //Save New Social Alert Data to DB
                DatabaseObjectFactory.SocialAlertDao.saveSocialAlerts(((com.elvavo.notification.SocialAlertNotification) push).getAttributes());
            }
        }

        return push;
    }

    /**
     * Lets the caller start a new offline batch, which stops the repeated heartbeats that follow
     * once the counter reaches the batch size.
     */
    public static void resetOfflineMessageCounter() {
        ElvavoLog.info(TAG, "Reset Offline Message Counter");

        offlineMessageCount = 0;
    }
}
