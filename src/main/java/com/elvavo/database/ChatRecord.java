/*
 * Describes a chat record: start and end dates, duration, flag, record id and chat type.
 */
package com.elvavo.database;

import com.elvavo.chat.ElvavoChatType;

import java.util.Date;

public interface ChatRecord {
	
	void setDate(Date date);
	Date getStartDate();
	Date getEndDate();
	long getDuration();
	boolean isFlagged();
	String getRecordId();
	ElvavoChatType getChatType();

}
