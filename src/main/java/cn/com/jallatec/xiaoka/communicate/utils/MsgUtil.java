/*
 * Opens a one-to-one chat screen for a JID. Each overload asks the SDK's single-user chat-room
 * manager to load the room, and only on success starts ChatActivity with the room ID; the second
 * overload also carries message text for the screen. The start is asynchronous, so the activity
 * opens after the callback fires.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;

import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.group.GroupRoomRegistry;

public class MsgUtil {
	/**
	 * 点对点聊天
	 */
	public static void chat(final Context context, String JID){
		GroupRoomRegistry chatRoomManager=M800SDK.getInstance().getSingleUserChatRoomManager();
		chatRoomManager.loadRoom(JID,
				new GroupRoomRegistry.GroupRoomCallback() {
					@Override
					public void onSuccess(String roomID, String otherParticipant) {
						Intent intentMessage=new Intent(context, ChatActivity.class);
						// The extras "type" 0 and "RoomID" are what ChatActivity receives to pick
						// the one-to-one room.
						intentMessage.putExtra("type", 0);
						intentMessage.putExtra("RoomID", roomID);
						context.startActivity(intentMessage);
					}

					@Override
					public void onFailure(String roomID, M800ChatRoomError error, String otherParticipant) {
					}
				});
	}
	/**
	 * 点对点聊天 数据带入
	 */
	public static void chat(final Context context, String JID,final String messageContent){
		GroupRoomRegistry chatRoomManager=M800SDK.getInstance().getSingleUserChatRoomManager();
		chatRoomManager.loadRoom(JID,
				new GroupRoomRegistry.GroupRoomCallback() {
					@Override
					public void onSuccess(String roomID, String otherParticipant) {
						Intent intentMessage=new Intent(context, ChatActivity.class);
						intentMessage.putExtra("type", 0);
						intentMessage.putExtra("RoomID", roomID);
						// Text is passed under "messageContent" alongside the room extras for
						// ChatActivity.
						intentMessage.putExtra("messageContent",messageContent);
						context.startActivity(intentMessage);
					}

					@Override
					public void onFailure(String roomID, M800ChatRoomError error, String otherParticipant) {
					}
				});
	}

}
