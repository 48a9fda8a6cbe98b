/*
 * Uploads a local file to the mfs file server in two phases. First an IQ file share request
 * returns an upload URL and token; then a multipart HTTP POST sends the file while reporting
 * progress. The static uploadTasks map, shared by all instances and locked on each access, refuses
 * a second upload of the same path while one is running. Every outcome reaches the
 * TransferListener: state codes for failures, byte counts while sending, and onTransferStarted
 * with the parsed reply on HTTP 200.
 */
package com.elvavo.filetransfer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.packet.filetransfer.FileShareRequest;
import com.elvavo.channel.packet.filetransfer.FileShareResponse;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.json.JsonMapper;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ServiceExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class FileUpload {
    /**
     * Keyed by the source's local path. Entries are added only once the file share IQ succeeds and
     * are removed when the IO task ends, so the duplicate check covers only that window.
     */
    private static final HashMap<String, Future<?>> uploadTasks = new HashMap<String, Future<?>>();

    /**
     * Each constant carries a fixed numeric code, 900 or 901, returned by getCode.
     */
    public enum InternalError {
        GENERIC_ERROR(900),
        FEATURE_NOT_SUPPORT(901);

        private int code;

        InternalError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final ConnectionManager connection;

    public FileUpload(ConnectionManager connection) {
        this.connection = connection;
    }

    /**
     * request the upload server address for a file share.
     *
     * @param addresses the addresses to which the file will be delivered
     * @param callback  callback when status changes
     * @return the result code of sending the request, or NOT_CONNECTED_SERVER without a channel
     */
    private int requestFileShare(FileServerType type, Set<String> addresses, String token, IM800Message.MessageContentType
            fileType, boolean reencode, final ElvavoIQCallback callback) {
        // Like the request in FileTransferManager, but this one also carries the content type and
        // re-encode flag, and attaches the token when it is non-null. A null channel returns
        // NOT_CONNECTED_SERVER without calling the callback.
        final Channel channel = this.connection.getChannel();
        FileShareRequest request = new FileShareRequest(fileType, reencode);

        if (type != null)
            request.setServerType(type);
        if (addresses != null) {
            for (String address : addresses) {
                request.addAddress(MessageElementFactory.MessageAddresses.Type.to, address);
            }
        }

        if (token != null) {
            request.setToken(token);
        }

        return channel != null ? channel.sendIQ(request, callback) : ElvavoError.NOT_CONNECTED_SERVER.code();
    }

    /**
     * Starts an upload and returns at once; results arrive through listener, which must not be
     * null. The send code from requestFileShare goes to the listener when it is not NO_ERROR; with
     * no channel, for example, the listener gets NOT_CONNECTED_SERVER along with the source.
     */
    public void upload(final String uploadKey,
                       final FileTransferSource source,
                       IM800Message.MessageContentType type,
                       final FileServer.Store store,
                       Set<String> addresses,
                       String ssoToken,
                       final boolean reencode,
                       final TransferListener listener) {

        // The duplicate key is the local path from source; uploadKey is used only later, to build
        // the server path.
        final String finalUploadKey = source.getPath();

        boolean duplicate;
        synchronized (uploadTasks) {
            duplicate = uploadTasks.containsKey(finalUploadKey);
        }
        // A duplicate gets FILE_UPLOAD_DUPLICATE_FILE with a null source, and no request is sent.
        if (duplicate) {
            listener.onTransferStateChanged(ElvavoError.FILE_UPLOAD_DUPLICATE_FILE.code(), null);
            return;
        }

        int code = this.requestFileShare(FileServerType.mfs, addresses, ssoToken, type, reencode, new ElvavoIQCallback() {

            @Override
            public void onSuccess(final String packetId, final ElvavoIQ response) {
                // The lock is held across both submit and put, so the task's own remove, which
                // takes the same lock, cannot run before its entry is stored.
                synchronized (uploadTasks) {
                Future<?> uploadTask = ServiceExecutor.submitIo(new Runnable() {

                    @Override
                    public void run() {

                        // errorNotified set to true means an error must still be reported; every
                        // invalid-response branch below sets it.
                        String url = null;
                        String ssoToken = null;
                        boolean errorNotified = false;

                        if (response instanceof FileShareResponse) {
                            ElvavoLog.debug("FileUpload", "success to prepare file sharing, start to upload file");
                            FileShareResponse fileShareResponse = (FileShareResponse) response;

                            FileServerType type = fileShareResponse.getServerType();
                            // Only an mfs reply with both a URL and a token leads to doUpload. Any
                            // other server type, a missing field or an unparsable URL is reported
                            // as FILE_UPLOAD_HOST_NOT_FOUND with a null source.
                            if (FileServerType.mfs.equals(type)) {
                                ElvavoLog.debug("FileUpload", "mfs Type Upload");
                                url = fileShareResponse.getUrl();
                                ssoToken = fileShareResponse.getToken();
                                if (ssoToken != null && url != null) {
                                    URI uri = null;
                                    try {
                                        uri = new URI(url);
                                    } catch (URISyntaxException e) {
                                        uri = null;
                                        ElvavoLog.errorWithThrowable("FileUpload", "file upload URISyntaxException:", e);

                                    }
                                    if (uri != null) {
                                        // uploadKey passes through StringUtils.parseBareAddress before it is used as the
                                        // server path.
                                        String key = StringUtils.parseBareAddress(uploadKey);
                                        // doUpload reports its own outcome to the listener, so
                                        // nothing more is sent here, whatever it returns.
                                        doUpload(uri, store, source, key, ssoToken, reencode, listener);
                                        errorNotified = false;
                                    } else {
                                        errorNotified = true;
                                    }
                                } else {
                                    // mfs upload error: no upload token in the response
                                    errorNotified = true;
                                }

                            } else { // not mfs. response invalid
                                errorNotified = true;
                            }

                        } else {
                            errorNotified = true;//response invalid
                        }

                        if (errorNotified) {
                            listener.onTransferStateChanged(ElvavoError.FILE_UPLOAD_HOST_NOT_FOUND.code(), null);
                        }

                        ElvavoLog.debug("FileUpload removed upload task from list -- " + finalUploadKey);
                        // This runs at the end of the task, after the outcome has been reported,
                        // so the same path can be uploaded again afterwards.
                        synchronized (uploadTasks) {
                            uploadTasks.remove(finalUploadKey);
                        }
                    }
                });
                ElvavoLog.debug("FileUpload added upload task in list -- " + finalUploadKey);
                uploadTasks.put(finalUploadKey, uploadTask);
                }
            }

            @Override
            public void onError(final ElvavoIQ error) {
                ElvavoLog.debug("FileUpload", "failed to prepare file sharing:" + error.getPacketError().getMessage());
                // IQ errors are mapped as follows: cancel with feature-not-implemented gives
                // FEATURE_NOT_SUPPORTED, any modify-type error gives REQUEST_REJECTED, and
                // anything else gives REQUEST_FAILED. These codes carry the source, unlike the
                // duplicate and host-not-found codes.
                if (error.getError().getType() == XMPPError.Type.CANCEL && "feature-not-implemented".equalsIgnoreCase(error.getError().getCondition())) {
                    listener.onTransferStateChanged(ElvavoError.FILE_UPLOAD_FEATURE_NOT_SUPPORTED.code(), source);
                } else if (error.getError().getType() == XMPPError.Type.MODIFY) {
                    listener.onTransferStateChanged(ElvavoError.FILE_UPLOAD_REQUEST_REJECTED.code(), source);
                } else {
                    listener.onTransferStateChanged(ElvavoError.FILE_UPLOAD_REQUEST_FAILED.code(), source);
                }
            }

        });

        if (code != ElvavoError.NO_ERROR.code()) {
            listener.onTransferStateChanged(code, source);
        }

    }

    /**
     * Posts the file as a multipart part named "file" to uploadHost, resolved with the store path
     * for uploadKey. It sends the token as Authorization, plus "Transcode: 1" when reencode is
     * set. Returns the HTTP status, or -1 when execute throws. When a listener is present, a body
     * that cannot be read turns the status into 204. A null listener means nothing is reported.
     */
    private int doUpload(URI uploadHost,
                         FileServer.Store store,
                         final FileTransferSource source,
                         final String uploadKey,
                         String ssoToken,
                         boolean reencode,
                         final TransferListener listener) {
        HttpClient httpclient = null;
        final int HTTP_CONNECT_TIMEOUT = 30 * 1000;

        File file = new File(source.getPath());

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECT_TIMEOUT);
        httpclient = HttpClientFactory.createHttpClient(httpParams);

        store.setFilename(source.getFileName());

        URI uri = uploadHost.resolve(store.appendPath(uploadKey));
        final HttpPost post = new HttpPost(uri);

        ElvavoLog.debug("FileUpload", "upload url:" + uri);

        if (ssoToken != null) {
            post.setHeader(buildAuthHeader(ssoToken));
            ElvavoLog.debug("upload token set");
        }

        if (reencode) {
            post.setHeader(new BasicHeader("Transcode", String.valueOf(1)));
            ElvavoLog.debug("Header for transcode=1");
        }

        ProgressMultipartEntity.ProgressListener progressListener = new ProgressMultipartEntity.ProgressListener() {


            @Override
            public void onProgress(long transferred) {
                ElvavoLog.debug("FileUpload", "<CustomMultiPartEntity> transferred bytes:" + transferred + "/" + source.getLength());
                // Progress callbacks run on the thread writing the body, so an interrupt of that
                // thread aborts the POST at the next write. Thread.interrupted also clears the
                // flag, so only the first check after an interrupt sees it.
                if (Thread.interrupted()) {
                    ElvavoLog.info("FileUpload", "FileUpload MFS is interrupted");
                    post.abort();
                } else {
                    // ProgressOutputStream counts every byte written, including multipart headers
                    // and boundaries, so the count can exceed the file length. It is capped here:
                    // for example, 1050 bytes written for a 1000-byte file report 1000.
                    if (transferred > source.getLength()) {
                        transferred = source.getLength();
                    }
                    if (listener != null) {
                        listener.onBytesTransferred(transferred);
                    }
                }

            }
        };

        ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(progressListener);
        ContentBody cbFile = new FileBody(file, store.getMimeType()) {
        };
        multipartEntity.addPart("file", cbFile);

        // The multipart length includes headers and boundaries; a negative value, meaning unknown,
        // falls back to the file length.
        long totalSize = multipartEntity.getContentLength();
        if (totalSize < 0) {
            totalSize = source.getLength();
        }

        if (listener != null) {
            listener.onTransferProgress(source, totalSize);
        }

        ElvavoLog.debug("FileUpload", "FileBody:" + source.getPath());

        post.setEntity(multipartEntity);

        // Making server call
        HttpResponse response;
        try {
            // Any exception from execute is reported as FILE_UPLOAD_HTTP_EXCEPTION, and doUpload
            // returns -1 without reading a status.
            response = httpclient.execute(post);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("FileUpload", "file upload exception in httpClient.execute:", e);
            if (listener != null) {
                listener.onTransferStateChanged(ElvavoError.FILE_UPLOAD_HTTP_EXCEPTION.code(), source);
            }
            return -1;
        }

        int statusCode = response.getStatusLine().getStatusCode();
        ElvavoLog.debug("FileUpload", "FileUpload result code:" + statusCode + " line:" + response.getStatusLine());

        // Without a listener, the body is not read and the raw status code is returned.
        if (listener != null) {

            final HttpEntity content = response.getEntity();

            String resultString = null;
            InputStream is = null;

            try {
                is = content.getContent();
                resultString = FileUpload.readStream(is);
            } catch (Exception e) {
                ElvavoLog.errorWithThrowable("FileUpload", "", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        ElvavoLog.errorWithThrowable("FileUpload", "", e);
                    }
                }
            }

            // A body that could not be read, for example because getContent threw, forces status
            // 204. Even a 200 reply is then reported as a state change with 204. An empty body
            // reads as "" and keeps its status.
            if (resultString == null) {
                statusCode = HttpStatus.SC_NO_CONTENT;
            }

            if (HttpStatus.SC_OK == statusCode) {
                // On 200 the JSON body is parsed, and a fileId becomes a file URL by resolving the
                // files store path for that id against the upload host. A missing fileId gives a
                // null URL, which is still passed to onTransferStarted with the full map.
                Map<String, String> resultMap = FileUpload.parseResponse(resultString);
                String fileId = resultMap.get("fileId");
                String fileUrl = (fileId == null) ? null : uploadHost.resolve(FileServer.Store.files.appendPath(fileId)).toString();
                listener.onTransferStarted(statusCode, fileUrl, source, resultMap);
            } else {
                listener.onTransferStateChanged(statusCode, source);
            }

        }
        return statusCode;
    }

    /**
     * Builds the header value with a leading space. With token t1, aid a1 and did d1, the value
     * is: ` ELVAVO-SSO token="t1", aid="a1", did="d1"`. The device id comes from the
     * ConnectionManager singleton.
     */
    public static Header buildAuthHeader(String ssoToken) {
        final String ELVAVO_BASIC_AUTH = "ELVAVO-SSO";
        final String AUTHORIZATION = "Authorization";

        // Both ids are read on every call, so the header reflects the user and account current at
        // that moment. The token is inserted exactly as given, and the debug log below records the
        // ids but not the token.
        String aid = ElvavoDatabase.UserSettings.currentUser.getValue();
        String did = ConnectionManager.getInstance().getAccount().getDeviceId();

        StringBuilder authHeaderVal = new StringBuilder();
        authHeaderVal.append(" " + ELVAVO_BASIC_AUTH + " token=\"")
                .append(ssoToken)
                .append("\", aid=\"")
                .append(aid)
                .append("\", did=\"")
                .append(did)
                .append("\"");

        Header authHeader = new BasicHeader(AUTHORIZATION, authHeaderVal.toString());
        ElvavoLog.debug("Header for post; aid=\"" + aid + "\", did=\"" + did + "\"");
        return authHeader;
    }

    /**
     * Reads the whole stream as text in 1024-char chunks using the platform default charset, and
     * closes the stream on both success and error. A null stream returns null; an empty stream
     * returns an empty string.
     */
    public static String readStream(InputStream is) throws IOException {
        if (is != null) {
            try {
                Writer writer = new StringWriter();
                char[] buffer = new char[1024];
                Reader reader = new BufferedReader(new InputStreamReader(is));

                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                return writer.toString();
            } finally {
                if (is != null)
                    is.close();
            }
        } else {
            if (is != null)
                is.close();
            return null;
        }

    }

    /**
     * Parses a flat JSON object into a string map; any parse exception is logged and yields a new
     * empty map instead.
     */
    public static Map<String, String> parseResponse(String response) {
        Map<String, String> resultMap = null;
        final TypeReference<HashMap<String, String>> typeRef
                = new TypeReference<HashMap<String, String>>() {
        };
        try {
            resultMap = JsonMapper.getObjectMapper().readValue(response, typeRef);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("FileUpload", "parseResponse Exception:", e);
            resultMap = Maps.newHashMap();
        }
        return resultMap;
    }
}
