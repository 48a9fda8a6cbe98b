/*
 * Declares the common view of a chat message: message, sender and room ids, direction, date,
 * delivery status, body, content type and location. It also has applyExtras, which takes a Bundle.
 * Other interfaces in this package extend it with text, file, timestamp and SMS details.
 */
package com.m800.sdk.chat;

import android.os.Bundle;

import java.util.Date;

public interface IM800ChatMessage {
    
    public static enum ContentType {
        Text,
        Image,
        Location,
        Json,
        Audio,
        Video,
        Ephemeral,
        Youtube,
        Youku,
        Itunes,
        SMS,
        GroupChatJoined,
        GroupChatLeft,
        GroupChatSubject,
        GroupChatRoleAdmin,
        GroupChatRoleMember,
        GroupChatTheme,
        GroupChatImage,
        CustomJoined,
        CustomTerminated,
        Unsupported
    }

    public static enum Direction {
        Incoming,
        Outgoing,
    }

    /**
     * One enum covers the incoming read states and the outgoing delivery steps, and each value's
     * name begins with its direction, apart from Invalid.
     */
    public static enum Status {
        Invalid,
        IncomingUnread,
        IncomingRead,
        OutgoingProcessing,
        OutgoingDelivering,
        OutgoingDelivered,
        OutgoingDeliveryFailed,
        OutgoingServerReceived,
        OutgoingClientReceived,
    }

    public String getMessageId();
    public void applyExtras(Bundle extras);
    public String getSenderId();
    /**
     * The id of the room the message belongs to.
     */
    public String getRoomId();
    public Direction getDirection();
    public Date getDate();
    public Status getStatus();
    public String getBody();
    public ContentType getContentType();
    public M800MessageLocation getLocation();
}
