/*
 * Wraps one message as a task that resends it through the chat room resolved from that message
 * when the task is built.
 */
package com.elvavo.connect.task;

import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMessage;

public class MessageResendTask implements Task
{
	private final ElvavoMessage message;
	private final ElvavoChatRoom chatRoom;

	public MessageResendTask(ElvavoMessage message)
	{
		this.message = message;
		this.chatRoom = ElvavoChatRoom.fromMessage(this.message);
	}

	@Override
	public void execute()
	{
		chatRoom.sendMessageWithFile(message, false, null, false);
	}
}
