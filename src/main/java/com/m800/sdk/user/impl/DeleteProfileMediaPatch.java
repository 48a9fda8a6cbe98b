/*
 * Removes one of the user's profile media (profile image, cover image or caller video) on the
 * server and turns the outcome into an M800PacketError. getResult issues the removal request, then
 * blocks its thread, polling the shared volatile error field until either the request's immediate
 * failure code or the asynchronous MediaDeleteCallback sets it. The result goes back to the caller
 * and, when a listener is given, is also delivered on the main thread as onSuccess or onError.
 */
package com.m800.sdk.user.impl;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.PacketErrorUtils;
import com.m800.sdk.user.UserProfileService;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.filetransfer.TransferCallback;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ServiceExecutor;

import java.util.Map;

class DeleteProfileMediaPatch extends UserProfileManager2.ProfilePatch {

    enum ProfileMediaType {
        ProfileImage,
        CoverImage,
        CallerVideo
    }

    private String tag;

    /**
     * Written by getResult and by MediaDeleteCallback; volatile so the polling loop sees the
     * callback's write. Null means the result is still pending.
     */
    private volatile M800PacketError error;

    private ProfileMediaType mediaType;

    private UserProfileService.DeleteMediaListener listener;

    private String errorDescription;

    public DeleteProfileMediaPatch(ProfileMediaType type, UserProfileService.DeleteMediaListener listener) {
        this.tag = DeleteProfileMediaPatch.class.getSimpleName();
        this.mediaType = type;
        this.listener = listener;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public M800PacketError getResult() {

        // A null return means the request was accepted and the outcome is left to
        // MediaDeleteCallback; any non-null value ends the wait below at once.
        error = requestDeletion(mediaType);

        // wait until the asynchronous callback has set the result
        while (error == null) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                // An interrupted sleep ends the wait with UNDEFINED unless a result has already
                // arrived.
                if (error == null) {
                    error = M800PacketError.UNDEFINED;
                }
            }
        }

        if (listener != null) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (error == M800PacketError.NO_ERROR) {
                        listener.onSuccess();

                    } else {
                        // errorDescription is never assigned elsewhere in this class, so the
                        // description always comes from the error itself.
                        if (errorDescription == null) {
                            errorDescription = error.getDescription();
                        }
                        listener.onError(error, errorDescription);
                    }
                }
            });
        }

        return error;
    }

    /**
     * Returns INVALID_PARAMETER for a null type, NETWORK_NOT_AVAILABLE when offline or when no
     * ConnectionManager can be obtained, the mapped code when the request is refused, and null
     * when it is accepted.
     */
    private M800PacketError requestDeletion(ProfileMediaType imageType) {
        M800PacketError error = null;

        if (imageType != null) {

            if (ElvavoNetworkUtil.isNetworkConnected()) {

                ConnectionManager connectionManager = null;
                try {
                    connectionManager = ConnectionManager.getInstance();
                } catch (Exception ex){

                }

                if (connectionManager != null) {

                    int result = -1;
                    switch (imageType) {

                        case ProfileImage :
                            result = connectionManager.removeProfilePhoto(new MediaDeleteCallback());
                            break;

                        case CoverImage:
                            result = connectionManager.removeCoverPhoto(new MediaDeleteCallback());
                            break;

                        case CallerVideo:
                            result = connectionManager.removeElvavoMePhoto(new MediaDeleteCallback());
                            break;

                        default :
                            result = ElvavoError.UNKNOWN.code();
                            break;
                    }

                    // NO_ERROR becomes null so getResult keeps waiting for the callback; any other
                    // code is mapped by PacketErrorUtils.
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

        return error;
    }

    /**
     * Only completion and error matter; start and progress are ignored. Any transport error maps
     * to INVALID_REQUEST, and its code and message are not passed on.
     */
    private class MediaDeleteCallback implements TransferCallback {

        @Override
        public void onStart(String fileName, long totalBytes) {

        }

        @Override
        public void onProgress(long bytesTransferred) {

        }

        @Override
        public void onComplete(int statusCode, String srcFileUrl, String responseString, Map<String, String> additionalInfo) {
            error = M800PacketError.NO_ERROR;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            error = M800PacketError.INVALID_REQUEST;
        }
    }
}
