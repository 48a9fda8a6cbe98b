/*
 * Declares operations for the SmsFragment chat room list and unread counts, plus clearing chat,
 * contact-request and new-contact notifications; no behavior here.
 */
package cn.com.jallatec.xiaoka.communicate.service;

import cn.com.jallatec.xiaoka.communicate.view.fragment.SmsFragment;

import java.util.List;

public interface M800Service {
    List<SmsFragment.ChatRoomListItem> getChatRoomList();

    void reloadChatRoomList();

    void clearChatRoomList();

    void clearChatMessageNotification();

    void clearAddContactRequestNotification();

    void clearNewContactNotification();

    int getUnreadChatMessagesCount();

    int getUnreadChatRoomsCount();
}
