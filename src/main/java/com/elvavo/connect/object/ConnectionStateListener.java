package com.elvavo.connect.object;

import com.elvavo.type.ElvavoError;

/**
 * Connection events that ConnectionManager passes on to the SDK's users.
 */
public interface ConnectionStateListener {

    void onConnected();

    void onError(String message);

    void onErrorCode(int code);

    void onDisconnected();

    void onConnectFailed(String message);

    void onAuthenticated(String jid);

    void onChannelError(ElvavoError error, String message);

    void onAllocationUpdated();
}
