/*
 * Uploads a file as the user's profile image, cover image or caller video after checking it
 * locally, and reports the outcome as an M800PacketError. getResult calls uploadMedia, which
 * validates the file, starts the upload with a MediaUploadCallback and returns a non-null error
 * only when it fails before the transfer. The thread then polls the shared volatile mediaError
 * until the callback sets it; the callback also fills resultCode, fileUrl and resultMessage and
 * relays start, progress and completion to the listener directly. Finally the result goes to the
 * caller and, with a listener, to onSuccess or onError on the main thread.
 */
package com.m800.sdk.user.impl;

import android.text.TextUtils;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.PacketErrorUtils;
import com.m800.sdk.user.UserProfileService;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.filetransfer.TransferCallback;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ServiceExecutor;
import com.elvavo.utils.VideoHelper;

import java.io.File;
import java.net.URI;
import java.util.Map;

class UpdateProfileMediaPatch extends UserProfileManager2.ProfilePatch {

    enum ProfileMediaType {
        ProfileImage,
        CoverImage,
        CallerVideo
    }

    private String tag;

    /**
     * Null while the upload is pending; written by getResult and by MediaUploadCallback.
     */
    private volatile M800PacketError mediaError;

    private File file;

    private ProfileMediaType mediaType;

    private UserProfileService.UploadMediaListener listener;

    /**
     * Stays -1 unless the callback reports a status or error code, so failures before the transfer
     * reach onError with -1 and a null message.
     */
    private int resultCode;

    private String fileUrl;

    private String resultMessage;

    /**
     * Set by the caller-video checks with a specific reason; otherwise the error's own description
     * is used.
     */
    private String errorDescription;

    public UpdateProfileMediaPatch(File file, ProfileMediaType type, UserProfileService.UploadMediaListener listener) {
        this.tag = UpdateProfileMediaPatch.class.getSimpleName();
        this.resultCode = -1;
        this.fileUrl = null;
        this.resultMessage = null;
        this.errorDescription = null;
        this.file = file;
        this.mediaType = type;
        this.listener = listener;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public M800PacketError getResult() {

        mediaError = uploadMedia(file, mediaType, listener);

        // wait until the asynchronous callback has set the result
        while (mediaError == null) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                // An interrupted sleep ends the wait with UNDEFINED unless a result has already
                // arrived.
                if (mediaError == null) {
                    mediaError = M800PacketError.UNDEFINED;
                }
            }
        }

        if (listener != null) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mediaError == M800PacketError.NO_ERROR) {
                        listener.onSuccess(resultCode, fileUrl, resultMessage);

                    } else {
                        if (errorDescription == null) {
                            errorDescription = mediaError.getDescription();
                        }
                        listener.onError(mediaError, errorDescription, resultCode, resultMessage);
                    }
                }
            });
        }

        return mediaError;
    }

    private M800PacketError uploadMedia(File file, ProfileMediaType imageType, UserProfileService.UploadMediaListener listener) {
        M800PacketError error = null;

        // The file must be an existing regular file; a missing file, a directory or a null type
        // gives INVALID_PARAMETER.
        if (imageType != null && file != null && file.exists() && file.isFile()) {

            boolean validation = false;

            switch (imageType) {

                case ProfileImage:
                    validation = ImageHelper.isValidImageFile(file);
                    break;

                case CoverImage:
                    validation = ImageHelper.isValidImageFile(file);
                    break;

                case CallerVideo:
                    // 716800 bytes is 700 × 1024; a caller video of exactly that size is accepted,
                    // while one of 716801 bytes fails with a size description.
                    long lengthLimit = 716800;
                    long fileSize = file.length();

                    if (fileSize <= lengthLimit) {

                        // A video passes only if its size is within the limit, its width and
                        // height are both positive and its MIME type is exactly video/mp4; each
                        // failed check records its own errorDescription.
                        VideoHelper.VideoInfo videoInfo = VideoHelper.extractInfo(file);

                        if (videoInfo.getWidth() > 0 && videoInfo.getHeight() > 0) {

                            String imageMimeType = videoInfo.getMimeType();

                            if (!TextUtils.isEmpty(imageMimeType)) {

                                if ("video/mp4".equals(imageMimeType)) {
                                    validation = true;

                                } else {
                                    validation = false;
                                    errorDescription = "video/mp4 is required, but MimeType of " + file.getName() + " is " + imageMimeType;
                                }

                            } else {
                                validation = false;
                                errorDescription = "Cannot read MimeType in " + file.getName();
                            }

                        } else {
                            validation = false;
                            errorDescription = "Cannot read video resolution";
                        }

                    } else {
                        validation = false;
                        errorDescription = "required file size limit is less than " + lengthLimit + " bytes" + ", but file size of " + file.getName() + " is " + fileSize;
                    }

                    break;
            }

            // Any failed check, including an image rejected by ImageHelper, yields
            // INVALID_PARAMETER, with errorDescription set only by the video checks.
            if (validation) {

                if (ElvavoNetworkUtil.isNetworkConnected()) {

                    ConnectionManager connectionManager = null;
                    try {
                        // A failure to obtain the instance is swallowed; the null check below
                        // reports it as NETWORK_NOT_AVAILABLE.
                        connectionManager = ConnectionManager.getInstance();
                    } catch (Exception ex){

                    }

                    if (connectionManager != null) {

                        int result = -1;
                        switch (imageType) {

                            case ProfileImage :
                                result = connectionManager.uploadProfilePhoto(file, new MediaUploadCallback(listener));
                                break;

                            case CoverImage:
                                result = connectionManager.uploadCoverPhoto(file, new MediaUploadCallback(listener));
                                break;

                            case CallerVideo:
                                result = connectionManager.uploadElvavoMePhoto(file, new MediaUploadCallback(listener));
                                break;

                            default :
                                result = ElvavoError.UNKNOWN.code();
                                break;
                        }

                        // NO_ERROR from the upload call becomes null so getResult waits for
                        // MediaUploadCallback; other codes are mapped by PacketErrorUtils.
                        error = (result == ElvavoError.NO_ERROR.code()) ? null : PacketErrorUtils.fromErrorCode(result);

                    } else {
                        error = M800PacketError.NETWORK_NOT_AVAILABLE;
                    }

                } else {
                    error = M800PacketError.NETWORK_NOT_AVAILABLE;
                }

            } else {
                error = M800PacketError.INVALID_PARAMETER;
            }

        } else {
            error = M800PacketError.INVALID_PARAMETER;
        }

        return error;
    }

    /**
     * Strips one leading slash from the path and appends it to the host string without adding a
     * separator, so host "H/" and path "/p/x.jpg" give "H/p/x.jpg". Returns null for a null host
     * or an empty path.
     */
    private String buildFileUrl(String filePath, URI uploadHost) {
        String fileUrl = null;

        if (uploadHost != null && !TextUtils.isEmpty(filePath)) {

            // remove leading slash
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
            }

            fileUrl = uploadHost.toString() + filePath;
        }

        return fileUrl;
    }

    private class MediaUploadCallback implements TransferCallback {

        /**
         * Holds the total size given in onStart, sent as the total with each progress update.
         */
        private long lastProgress;

        private UserProfileService.UploadMediaListener listener;

        private MediaUploadCallback(UserProfileService.UploadMediaListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStart(String fileName, long fileSize) {
            this.lastProgress = fileSize;
            if (listener != null) {
                listener.onNamedProgress(fileName, fileSize);
            }
        }

        @Override
        public void onProgress(long bytesTransferred) {
            if (listener != null) {
                listener.onProgress(bytesTransferred, lastProgress);
            }
        }

        /**
         * Falls back to the URL from the transfer when no file server URI or path is available.
         * The result fields are written before the volatile mediaError, so once getResult sees
         * NO_ERROR it also sees them.
         */
        @Override
        public void onComplete(int statusCode, String srcFileUrl, String responseString, Map<String, String> additionalInfo) {

            URI fileServer = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
            String returnUrl = buildFileUrl(srcFileUrl, fileServer);

            if (!TextUtils.isEmpty(returnUrl)) {
                srcFileUrl = returnUrl;
            }

            // Listener calls in this callback are made directly, not posted through
            // ServiceExecutor like the final result in getResult.
            if (listener != null) {
                listener.onFailureWithReason(statusCode, srcFileUrl, responseString);
            }

            resultCode = statusCode;
            fileUrl = srcFileUrl;
            resultMessage = responseString;
            mediaError = M800PacketError.NO_ERROR;
        }

        /**
         * The transfer's error code and message become resultCode and resultMessage, while the
         * result is always FILE_UPLOAD_FAILURE.
         */
        @Override
        public void onError(int errorCode, String errorMessage) {

            if (listener != null) {
                listener.onFailure(errorCode, errorMessage);
            }

            resultCode = errorCode;
            resultMessage = errorMessage;
            mediaError = M800PacketError.FILE_UPLOAD_FAILURE;
        }
    }
}
