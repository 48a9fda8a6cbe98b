package cn.com.jallatec.xiaoka.communicate.service;

import cn.com.jallatec.xiaoka.communicate.view.fragment.SmsFragment;

import java.util.List;

/**
 * LogoutTask calls clearChatRoomList, clearChatMessageNotification,
 * clearAddContactRequestNotification and clearNewContactNotification in that order after logout.
 */
public interface CleanupCallback {

    void clearChatRoomList();

    List<SmsFragment.ChatRoomItem> getSmsItems();

    void clearChatMessageNotification();

    void clearAddContactRequestNotification();

    void clearNewContactNotification();
}
