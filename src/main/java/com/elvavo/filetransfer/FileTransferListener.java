package com.elvavo.filetransfer;

import java.util.Map;

/**
 * Follows the upload of a chat message's file. uploadId identifies the transfer, so it can be
 * cancelled.
 */
public interface FileTransferListener {

    void onTransferRegistered(String messageId, String uploadId);

    /**
     * The upload started; total is the number of bytes to send.
     */
    void onTransferNamedProgress(String uploadId, long total);

    void onTransferProgress(long transferred);

    void onTransferFailedWithReason(int statusCode, String reason, String uploadId, Map<String, String> additionalInfo);

    void onTransferFailed(int statusCode, String uploadId);
}
