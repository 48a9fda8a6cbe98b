/*
 * Receives one transfer's start, byte progress, and a final error or completion with the response
 * map.
 */
package com.elvavo.filetransfer;

import java.util.Map;

public interface TransferCallback {

    void onStart(String key, long length);

    void onProgress(long bytesRead);

    void onError(int errorCode, String errorMessage);

    void onComplete(int successCode, String healthMessage, String fileName, Map<String, String> responseMap);
}
