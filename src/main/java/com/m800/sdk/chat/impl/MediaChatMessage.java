/*
 * Chat message for a file attachment, built from a stored message whose embedded file element
 * supplies the URL, size and duration. The local path and thumbnail path come straight from the
 * stored message. The overridden getters return these fields, and getProgress and getFileName map
 * to duration and thumbnail path. applyExtras updates the same fields, plus the common message
 * fields, from a Bundle keyed by ChatMessageValue names, applying each key independently.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.m800.sdk.chat.FileChatMessage;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.database.DBChatMessage;

import java.util.Date;

class MediaChatMessage extends ChatMessageImpl implements FileChatMessage {
    private static final String TAG = MediaChatMessage.class.getSimpleName();

    private String mediaLocalPath;
    private String mediaUrl;
    private float mediaDuration;
    private long mediaSize;
    private String mediaThumbnailPath;

    MediaChatMessage(DBChatMessage dbChatMessage) {
        super(dbChatMessage);

        setMediaLocalPath(dbChatMessage.getMediaFilePath());

        // With no embedded element, the URL stays null and size and duration stay 0.
        MessageElementFactory.EmbeddedFileElement embeddedFile = dbChatMessage.getEmbeddedElement();
        if (embeddedFile != null) {
            setMediaUrl(embeddedFile.url);
            setMediaSize(embeddedFile.size);
            setMediaDuration(embeddedFile.duration);
        }

        setMediaThumbnailPath(dbChatMessage.getMediaThumbnail());
    }

    void setMediaLocalPath(String mediaLocalPath) {
        this.mediaLocalPath = mediaLocalPath;
    }

    void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    void setMediaDuration(float mediaDuration) {
        this.mediaDuration = mediaDuration;
    }

    void setMediaSize(long mediaSize) {
        this.mediaSize = mediaSize;
    }

    void setMediaThumbnailPath(String mediaThumbnailPath) {
        this.mediaThumbnailPath = mediaThumbnailPath;
    }

    @Override
    public String getFileUrl() {
        return mediaUrl;
    }

    @Override
    public float getProgress() {
        // Returns the media duration as the progress value.
        return mediaDuration;
    }

    @Override
    public long getFileSize() {
        return mediaSize;
    }

    @Override
    public String getFileName() {
        // Returns the thumbnail path as the file name.
        return mediaThumbnailPath;
    }

    @Override
    public void applyExtras(Bundle data) {
        for (String key : data.keySet()) {
            ChatMessageValue value;
            try {
                value = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            if (value != null) {
                try {
                    // A missing or non-string value comes back as null. Path and URL setters store
                    // that null, while the numeric cases throw and are logged.
                    String stringValue = data.getString(key);
                    switch (value) {
                        case Date:
                            // Read as epoch milliseconds; a non-numeric string leaves the
                            // timestamp unchanged.
                            setTimestamp(new Date(Long.parseLong(stringValue)));
                            break;
                        case SenderJID:
                            setSenderJid(stringValue);
                            break;
                        case RecipientJID:
                            setRecipientJid(stringValue);
                            break;
                        case Status:
                            // The value must be a MessageStatus constant name, which is then
                            // converted through ChatHelper; any other string is logged and
                            // ignored.
                            setStatus(ChatHelper.toMessageStatus(IM800Message.MessageStatus.valueOf(stringValue)));
                            break;
                        case IsDisplayed:
                            // Only "1" sets displayed; anything else, including null, clears it.
                            setDisplayed(TextUtils.equals(stringValue, "1"));
                            break;
                        case MediaFileDuration:
                            // Parsed as a float, for example "12.5" gives 12.5.
                            setMediaDuration(Float.valueOf(stringValue));
                            break;
                        case MediaFileLocalPath:
                            setMediaLocalPath(stringValue);
                            break;
                        case MediaFileSize:
                            // Parsed as a whole number, so "1.5" throws NumberFormatException and
                            // the size keeps its previous value.
                            setMediaSize(Long.valueOf(stringValue));
                            break;
                        case MediaFileURL:
                            setMediaUrl(stringValue);
                            break;
                        case MediaThumbnailPath:
                            setMediaThumbnailPath(stringValue);
                            break;
                        default:
                            // nothing to do
                    }
                } catch (Exception exception) {
                    ElvavoLog.errorWithThrowable(TAG, "Failed to update data", exception);
                }
            }
        }
    }
}
