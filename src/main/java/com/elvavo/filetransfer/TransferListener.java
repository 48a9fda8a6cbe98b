package com.elvavo.filetransfer;

import java.util.Map;

/**
 * Callbacks for one transfer's lifecycle: a state change, the start of the request, and progress.
 */
public interface TransferListener {

    /**
     * Called when the transfer state is changed.
     * @param state     code of the state
     * @param source    the object of the file source
     */
    void onTransferStateChanged(int state, FileTransferSource source);

    /**
     * Called when the transfer is started.
     * @param requestId    id of the request
     * @param baseUrl   request url
     * @param source    the source
     * @param headers   headers of the request
     */
    void onTransferStarted(int requestId, String baseUrl, FileTransferSource source, Map<String, String> headers);

    /**
     * Called when progress of a transfer(upload or download) changed
     * @param source    the source
     * @param transferred   the amount of bytes transferred.
     */
    void onTransferProgress(FileTransferSource source, long transferred);

    /**
     * Gets only a byte count and no source, so on its own it cannot tell which transfer the bytes
     * belong to.
     */
    void onBytesTransferred(long bytes);
}
