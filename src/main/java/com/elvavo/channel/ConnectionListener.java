package com.elvavo.channel;

/**
 * Listener for channel connection events
 */
public interface ConnectionListener {
    /**
     * Called when channel connected
     */
    void onConnected();

    /**
     * Indicts that the error happens
     * @param ex the error
     */
    void onError(Exception ex);
    /**
     * Receives an integer error code instead of an exception.
     */
    void onErrorCode(int code);

    /**
     * 
     * Notify caller that there is problem within this connector.
     * @param ex the error
     */
    void onConnectFailed(Exception ex);

    void onDisconnected();
}
