package com.elvavo.channel.packet.groupchat;

/**
 * Sets whether the user is notified of a group's messages; the value is an
 * ElvavoChatRoom.NotificationConfigValue ("0" on, "1" silent).
 */
public class NotificationSettingPacket extends GroupChatPacket {

    private final String notification;

    public NotificationSettingPacket(String roomId, String notification) {
        super("notification", roomId);
        this.notification = notification;
    }

    @Override
    protected String getExtraXml() {
        return "<property name=\"notification\">" + notification + "</property>";
    }
}
