/*
 * Scans stored chat messages for outgoing ones that failed or are still marked delivering, and
 * queues a resend task for each that qualifies. Delivery-failed messages qualify only for the
 * listed content types. A delivering message that is media without an uploaded file URL, or an
 * SMS, is marked failed instead of being queued, and an SMS also gets an unknown error code. Tasks
 * are remembered per message id through weak references, so a repeated load does not add a task
 * that is still queued. Status changes are collected in one object context and saved when the scan
 * ends.
 */
package com.elvavo.connect.task;

import android.database.Cursor;

import com.google.common.collect.Lists;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.QueryHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class MessageTaskProvider extends TaskProvider
{
	/**
	 * Keyed by message id. A weak value lets a task drop out once nothing else holds it, after
	 * which a later load builds a fresh one.
	 */
	private static final Map<String, WeakReference<MessageResendTask>> pendingMessages = new HashMap<String, WeakReference<MessageResendTask>>();
	/**
	 * Content types that make a delivery-failed message eligible for resend; each one adds a
	 * type=? alternative to the query.
	 */
	private static final IM800Message.MessageContentType[] resendContentTypes = new IM800Message.MessageContentType[] {
			IM800Message.MessageContentType.normal,
			IM800Message.MessageContentType.sticker,
			IM800Message.MessageContentType.animation,
			IM800Message.MessageContentType.ephemeral,
			IM800Message.MessageContentType.youtube,
			IM800Message.MessageContentType.youku,
			IM800Message.MessageContentType.itunes,
			IM800Message.MessageContentType.voice_sticker
	};

	private static MessageTaskProvider instance = null;

	private MessageTaskProvider()
	{
	}

	/**
	 * Synchronized on the class, so concurrent first calls create only one instance.
	 */
	public synchronized static MessageTaskProvider getInstance()
	{
		if (instance == null)
		{
			instance = new MessageTaskProvider();
		}

		return instance;
	}

	@Override
	public synchronized void loadResendTasks(Queue<Task> taskQueue)
	{
		ElvavoLog.debug("ElvavoMessageTaskProvider loadResendTasks");

		// Builds ( (status=? AND (type=? OR ...)) OR (status=?) ) and adds the args in placeholder
		// order: the failed status, the eight content types, then the delivering status, ten
		// values in all.
		StringBuilder sb = new StringBuilder();
		List<String> args = Lists.newArrayList();
		sb.append("( ");

		// OUTGOING_DELIVERY_FAILED state
		sb.append(" ( ");
		sb.append("status=? AND ");
		args.add(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED.name());

		// We try to re-send these types of messages
		// normal
		// sticker
		// animation
		// ephemeral
		// youtube, youku, itunes
		// voice sticker (Music sticker)

		sb.append(" ( ");
		// Puts OR between the type alternatives but not before the first one.
		boolean hasPrevious = false;
		for (IM800Message.MessageContentType type : resendContentTypes)
		{
			if (hasPrevious)
			{
				sb.append(" OR ");
			}
			sb.append("type=?");
			args.add(type.name());
			hasPrevious = true;
		}
		sb.append(" ) ");
		sb.append(" ) ");

		sb.append(" OR ");

		// OUTGOING_DELIVERING state
		sb.append(" ( ");
		sb.append("status=?");
		args.add(IM800Message.MessageStatus.OUTGOING_DELIVERING.name());
		sb.append(" ) ");

		sb.append(" )"); // <- Outer

		// Rows come oldest first by date, so resend tasks are queued in the order the messages
		// were written.
		Cursor cursor =
				QueryHelper.queryTable(ElvavoTable.ChatMessage, null, sb.toString(),
				                       args.toArray(new String[args.size()]), null, null, "date ASC", null);

		int messagesFound = 0;

		if (cursor != null)
		{
			// Collects the records changed during the scan so they are written together in the
			// finally block.
			ObjectContext context = new ObjectContext();
			try
			{
				if (cursor.moveToFirst()) {
					while (true) {
						ElvavoMessage message = ElvavoMessage.fromCursor(cursor);

						String messageId = message.getMessageId();
						boolean shouldAdd = false;
						// Ids in outgoingMessageIds are already being sent and are skipped so they
						// are not sent twice.
						if (ChatMessageRecord.outgoingMessageIds.contains(messageId)) {
							ElvavoLog.debug("The message is already sending. - " + messageId);
						} else {
							MessageElementFactory.EmbeddedFileElement fe = message.getEmbeddedFileElement();
							boolean isMsgDeliveringButFailed = message.getStatus() == IM800Message.MessageStatus.OUTGOING_DELIVERING;
							if (isMsgDeliveringButFailed) {
								IM800Message.MessageContentType contentType = message.getContentType();
								// Example: a delivering media-type message with no file element or
								// no URL, or any delivering SMS, is marked failed and not queued;
								// a delivering message of another type is queued.
								if ((contentType.isMediaType() && (fe == null || fe.url == null)) ||
										contentType == IM800Message.MessageContentType.sms) {
									ElvavoLog.debug("A message was stuck at OUTGOING_DELIVERING. Update its state : " + messageId + " -- type : " + contentType);
									message.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
									context.cacheObject(message.getRecord());

									if (contentType == IM800Message.MessageContentType.sms) {
										ElvavoLog.debug("SMS message was stuck at OUTGOING_DELIVERING. Update its state to Unknown error");
										// The SMS row is read into the same context, so the error
										// code set here is saved together with the status change.
										DBSmsMessage smsMessage = DatabaseObjectFactory.SmsMessageDao.getSmsMessage(message.getRecord(), true, context);
										if (smsMessage != null) {
											smsMessage.setSmsErrorCode(DBSmsMessage.SmsError.Unknown.mErrorCode);
										} else {
											ElvavoLog.wtf("Impossible to be null here!! - Sam");
										}
									}
								} else {
									shouldAdd = true;
								}
							}
							else {
								shouldAdd = true;
							}
						}

						if (shouldAdd) {
							ElvavoLog.debug("Found failed message : " + messageId + " : " + message.getBody());

							MessageResendTask task;
							// A task is reused only while its weak reference still resolves. If
							// that task is already in the queue nothing is added; if it was taken
							// off the queue it is added again and counted.
							WeakReference<MessageResendTask> ref = pendingMessages.get(messageId);
							if (ref != null) {
								task = ref.get();
							} else {
								task = null;
							}
							if (task == null || !taskQueue.contains(task)) {
								if (task == null) {
									task = new MessageResendTask(message);
									pendingMessages.put(messageId, new WeakReference<MessageResendTask>(task));
								}
								taskQueue.add(task);
								messagesFound++;
							} else {
								ElvavoLog.debug("Found message : " + messageId + " was submitted before and waiting for execute");
							}
						}

						// A false moveToNext ends the loop after the last row.
						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				// An error stops the scan, but the finally block still closes the cursor and saves
				// the changes made so far.
				ElvavoLog.error(e.toString());
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}

				context.saveAllReplacing(true);
			}
		}

		ElvavoLog.debug("ElvavoMessageTaskProvider loaded task : " + messagesFound);
	}
}
