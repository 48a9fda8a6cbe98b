/*
 * Sets up inbox and sentbox folders under the app cache directory and deletes files from the file
 * server. Deletion takes two steps. First, requestFileShare sends a file share IQ over the current
 * channel to get a token. Then, when the server answers with a FileShareResponse, a background
 * task sends an HTTP DELETE to the given URL with that token in the Authorization header. The
 * caller learns the deletion outcome on the TransferCallback from that task, while the optional IQ
 * callback sees only the IQ result.
 */
package com.elvavo.filetransfer;

import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.packet.filetransfer.FileShareRequest;
import com.elvavo.channel.packet.filetransfer.FileShareResponse;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ExecutorTask;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FileTransferManager {

    private final ConnectionManager connection;
    private File sentboxDir = null;
    private File inboxDir = null;
    private FileTransferMarker listener = null;

    /**
     * Directory setup errors are only logged, so the manager is still built, and a directory field
     * stays null if the exception comes before it is assigned.
     */
    public FileTransferManager(ConnectionManager connection) {
        this.connection = connection;
        try {
            File tmpDir = this.connection.getContext().getCacheDir();

            // Sent files cache directory
            sentboxDir = new File(tmpDir, "sentbox");
            // The folder is created only when absent, so an existing folder and its files are
            // kept.
            if (!sentboxDir.exists()) {
                sentboxDir.mkdirs();
            }

            // Received files cache directory
            inboxDir = new File(tmpDir, "inbox");
            if (!inboxDir.exists()) {
                inboxDir.mkdirs();
            }
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
        }

    }

    /**
     * request the upload server address for a file share.
     *
     * @param addresses the addresses to which the file will be delivered
     * @param callback  callback when status changes
     * @return the result code of sending the request, or NOT_CONNECTED_SERVER without a channel
     */
    public int requestFileShare(FileServerType type, Set<String> addresses,
                                final ElvavoIQCallback callback) {
        // A null channel means no IQ is sent and the callback is never called; the caller gets
        // NOT_CONNECTED_SERVER instead.
        final Channel channel = this.connection.getChannel();
        FileShareRequest request = new FileShareRequest();

        if (type != null)
            request.setServerType(type);
        // Each address becomes a "to" entry; a null set sends a request without addresses.
        if (addresses != null) {
            for (String address : addresses) {
                request.addAddress(MessageElementFactory.MessageAddresses.Type.to, address);
            }
        }

        return channel != null ? channel.sendIQ(request, callback) : ElvavoError.NOT_CONNECTED_SERVER.code();
    }

    /**
     * Requests an mfs file share for the single normalized fileKey, then deletes url over HTTP.
     * The return value is only the IQ send code; the deletion result arrives later on callback,
     * which must not be null. It comes as onStart with a null key and length -1, followed by
     * onComplete on status 200 or onError with the status. An IQ error goes to iqCallback first
     * and then to callback.onError with UNKNOWN.
     */
    public int deleteFile(String fileKey, final URL url, final TransferCallback callback,
                          final ElvavoIQCallback iqCallback) {
        Set<String> addresses = Sets.newHashSetWithExpectedSize(1);
        addresses.add(ElvavoStringUtils.normalizeJid(fileKey));

        return this.requestFileShare(FileServerType.mfs, addresses, new ElvavoIQCallback() {

            @Override
            public void onSuccess(final String packetId, final ElvavoIQ response) {
                // A successful reply of another IQ type starts no deletion and never reaches
                // callback, though iqCallback is still called.
                if (response instanceof FileShareResponse) {
                    final FileShareResponse fileShareResponse = (FileShareResponse) response;

                    new ExecutorTask() {
                        @Override
                        public void run() {
                            callback.onStart(null, -1);

                            // The code stays UNKNOWN if building or sending the request throws, so
                            // such failures are reported as onError(UNKNOWN); a 404 reply, for
                            // example, gives onError(404, null).
                            int code = ElvavoError.UNKNOWN.code();
                            HttpClient httpclient = null;
                            try {
                                BasicHttpParams httpParams = new BasicHttpParams();
                                // The 15000 ms limit applies to connecting only.
                                HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
                                httpclient = new DefaultHttpClient(httpParams);

                                HttpDelete deleteReq = new HttpDelete(url.toURI());

                                String token = fileShareResponse.getToken();
                                if (token != null) {
                                    Header header = FileUpload.buildAuthHeader(token);
                                    deleteReq.setHeader(header);
                                    ElvavoLog.debug("upload token set");
                                }

                                HttpResponse response = httpclient.execute(deleteReq);
                                code = response.getStatusLine().getStatusCode();
                                ElvavoLog.debug("response status code:" + code);

                            } catch (Exception e) {
                                ElvavoLog.errorWithThrowable("failed to delete file", e);
                            } finally {
                                // Shutting down the connection manager releases the client's
                                // connections after both success and failure.
                                if (httpclient != null) {
                                    httpclient.getConnectionManager().shutdown();
                                }
                            }
                            if (HttpStatus.SC_OK == code) {
                                callback.onComplete(code, null, null, new HashMap<String, String>());
                            } else {
                                callback.onError(code, null);
                            }

                        }
                    }.submitIo();
                }

                // iqCallback is called right after the task is submitted, without waiting for the
                // deletion to finish.
                if (iqCallback != null)
                    iqCallback.onSuccess(packetId, response);
            }

            @Override
            public void onError(final ElvavoIQ error) {

                if (iqCallback != null) {
                    iqCallback.onError(error);
                }

                callback.onError(ElvavoError.UNKNOWN.code(), null);
            }
        });
    }

    public interface FileTransferMarker {

    }
}
