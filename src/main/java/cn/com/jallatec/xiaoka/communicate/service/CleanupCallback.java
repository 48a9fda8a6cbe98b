package cn.com.jallatec.xiaoka.communicate.service;

import cn.com.jallatec.xiaoka.communicate.view.fragment.SmsFragment;

import java.util.List;

/**
 * LogoutTask calls clearLocalState, stopSync, releaseResources and resetState in that order after
 * logout.
 */
public interface CleanupCallback {

    void clearLocalState();

    List<SmsFragment.ChatRoomItem> getSmsItems();

    void stopSync();

    void releaseResources();

    void resetState();
}
