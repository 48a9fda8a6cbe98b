package com.m800.sdk;

import java.util.Date;

public interface IM800Message {
    public static enum MessageType {
        normal, chat, groupchat, headline, custom, error;
        public static MessageType fromString(String s) {
            MessageType msgType;
            try {
                msgType = MessageType.valueOf(s);
            } catch (Exception e) {
                e.printStackTrace();
                msgType = MessageType.normal;
            }
            return msgType;
        }
    }

    public static enum MessageStatus {
        INVALID, INCOMING_UNREAD, INCOMING_READ, OUTGOING_PROCESSING, OUTGOING_DELIVERING,
        OUTGOING_DELIVERED, OUTGOING_DELIVERY_FAILED, OUTGOING_SERVER_RECEIVED, OUTGOING_CLIENT_RECEIVED, INCOMING_INVALID;

        public static MessageStatus valueOf(int ordinal) {
            if (ordinal < 0 || ordinal >= MessageStatus.values().length) {
                return MessageStatus.INVALID;
            }

            return MessageStatus.values()[ordinal];
        }

        public static MessageStatus fromString(String s) {
            MessageStatus status = INVALID;
            try{
                status = MessageStatus.valueOf(s);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return status;
        }
    }

    public static enum MessageDirection {
        OUTGOING, INCOMING;

        public static MessageDirection valueOf(int ordinal) {
            if (ordinal >= MessageDirection.values().length || ordinal < 0) {
                return null;
            }

            return MessageDirection.values()[ordinal];
        }
    }

    public static enum MessageContentType {
        /**
         * NOTICE: Please keep the order of MessageContentType as it is.
         * No customize is allow in this enum, please
         * use MessageType if special meaning is required.
         *
         * normal                      : Normal message type.
         * groupchat_joined            : Occurs when a new participant joined the room.
         * groupchat_left              : Occurs when a participant left the room.
         * groupchat_subject           : Occurs when group subject has been changed.
         * groupchat_roles_admin       : Occurs when a participant's permission has been raised to admin role.
         * groupchat_roles_member      : Occurs when a participant's permission has been lowered to member role.
         * groupchat_theme             : Occurs when theme of group has been changed.
         * groupchat_property          : Occurs when room setting or participant's setting has been changed.
         * groupchat_image             : Occurs when group image has been changed.
         * sticker                     : Sticker message type.
         * animation                   : Animation message type.
         * image                       : Picture message type.
         * feature                     : Feature message type.
         * unsupport                   : Unsupport message type.
         * error                       : Error message type.
         * json                        : JSON message type.
         * audio                       : Audio message type.
         * video                       : Video message type.
         * ephemeral                   : Ephemeral message type.
         * youtube                     : Youtube message type.
         * youku                       : Youku message type.
         */
        normal, groupchat_joined, groupchat_left, groupchat_subject, groupchat_roles_admin, groupchat_roles_member, groupchat_theme, groupchat_property, groupchat_image, sticker, animation, image, feature, unsupport, error, json, audio, video, ephemeral, youtube, youku, itunes, voice_sticker, sms, custom_joined, custom_inquiry_terminated;
        public static MessageContentType fromString(String s) {
            MessageContentType type;
            try {
                type = MessageContentType.valueOf(s);
            } catch (Exception e) {
                e.printStackTrace();
                type = MessageContentType.normal;
            }
            return type;
        }

        public boolean isControlMessage() {
            return compareTo(groupchat_joined) >= 0 && compareTo(groupchat_image) <= 0;
        }

        private static final String CONTROL_MESSAGE_SELECT = "(" +
                "'" + groupchat_image.name() + "'," +
                "'" + groupchat_joined.name() + "'," +
                "'" + groupchat_left.name() + "'," +
                "'" + groupchat_property.name() + "'," +
                "'" + groupchat_roles_admin.name() + "'," +
                "'" + groupchat_roles_member.name() + "'," +
                "'" + groupchat_subject.name() + "'," +
                "'" + groupchat_theme.name() + "')";

        public static String getControlMessageSelectionString() {
            return CONTROL_MESSAGE_SELECT;
        }

        public boolean isMediaType() {
            boolean isMediaFile = false;
            switch(this){
                case image:
                case ephemeral:
                case sticker:
                case voice_sticker:
                case animation:
                case video:
                case audio:
                case youtube:
                case youku:
                case itunes:
                    isMediaFile = true;
                    break;
            }

            return isMediaFile;
        }
    }

    public static interface FileInfo {
        String getMIMEType();

        String getUrl();

        String getName();

        long getSize();

        String getCreationDate();

        String getExpiration();

        float getDuration();
    }

    public static interface InnerData {
        public String getCid();

        public String getType();

        public String getData();

        public String getMaxAge();

        /**
         * Returns the file's size in bytes.
         *
         * @return the file's size in bytes.
         */
        public long getFileSize();
    }

    String getBody();

    Date getCreationDate();

    MessageDirection getDirection();

    MessageStatus getStatus();

    MessageContentType getContent();

    FileInfo getFileInfo();

    IM800Participant getMessageSender();

    IM800Participant getMessageReceiver();

    /**
     * Checks if the message is a location share message
     *
     * @return true if the message is a location share message, otherwise false.
     */
    boolean isLocationShareMessage();

    /**
     * Get latitude value of the location.
     *
     * @return latitude value of the location, or null if it's not a location message.
     */
    Double getGeoLatitude();

    /**
     * Get longitude value of the location.
     *
     * @return longitude value of the location, or null if it's not a location message.
     */
    Double getGeoLongtitude();

    /**
     * Get file path of the file content to be sent.
     *
     * @return file path of the file content to be sent, or null if it's not a file message.
     */
    String getFileLocalPath();

    /**
     * Check if ephemeral image is existed.
     *
     * @return true if ephemeral image is existed, otherwise false.
     */
    boolean isEphemeralExist();

    /**
     * Get the ephemeral image byte array.
     *
     * @return ephemeral image byte array.
     */
    byte[] getEphemeralImageByte();

    /**
     * Get ephemeral time limit value (time-to-live) in seconds.
     *
     * @return ephemeral time-to-live value in seconds, negative value means unlimited time-to-live.
     */
    int getEphemeralTimeLimit();

    /**
     * Set time-to-live value (in seconds) for ephemeral image.
     *
     * @param ttl time-to-live value in seconds.
     */
    void setTtlForEphemeral(int ttl);

    MessageType getType();

    String getMessageId();

    String getRoomId();

    InnerData getEmbeddedData();

    String getTags();
}
