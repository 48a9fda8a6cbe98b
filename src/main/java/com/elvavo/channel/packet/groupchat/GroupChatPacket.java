/*
 * Base for group-operation IQs sent to the multicast service. Each subclass fixes only the action
 * name and, where needed, the room id and extra XML returned by getExtraXml. Callers add the owner
 * and members before the packet is serialised. The constructor addresses every packet to the
 * multicast jid and makes it a SET, so subclasses need no routing of their own.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.ChatJids;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoIdentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * A group operation for the multicast service:
 * &lt;query xmlns="urn:elvavo:group" action="…" id="room"&gt;&lt;owner&gt;identity&lt;/owner&gt;&lt;member jid="…"/&gt;…&lt;/query&gt;.
 * The service answers with the room id (RoomIdResponse) and tells the members through group
 * messages.
 */
public abstract class GroupChatPacket extends ElvavoIQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "urn:elvavo:group";

    private final String action;
    private String roomId;
    private ElvavoIdentity owner;
    /**
     * Kept in insertion order and written in that order. getMembers returns this list itself, so
     * changes made through it alter the packet.
     */
    private final List<ElvavoChatMember> members = new ArrayList<ElvavoChatMember>();

    protected GroupChatPacket(String action, String roomId) {
        this.action = action;
        this.roomId = roomId;
        // Every group operation goes to the multicast jid, whatever the room.
        setTo(ChatJids.getMulticastJid());
        setType(IQ.Type.SET);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * The acting user's social identity; null for a plain user.
     */
    public void setOwner(ElvavoIdentity owner) {
        this.owner = owner;
    }

    public void addMember(ElvavoChatMember member) {
        members.add(member);
    }

    /**
     * Replaces rather than appends: members added earlier are dropped first.
     */
    public void setMembers(Collection<ElvavoChatMember> members) {
        this.members.clear();
        this.members.addAll(members);
    }

    public List<ElvavoChatMember> getMembers() {
        return members;
    }

    /**
     * Attributes or children a subclass adds inside the query element.
     */
    protected String getExtraXml() {
        return "";
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\" action=\"").append(action).append("\"");
        // The id attribute is omitted while roomId is null, as for a create packet, which has no
        // room yet. setRoomId can supply the id before sending.
        if (roomId != null) {
            sb.append(" id=\"").append(roomId).append("\"");
        }
        sb.append(">");
        // Inside the element, the owner comes first, then each member, then the subclass's extra
        // XML.
        if (owner != null) {
            sb.append("<owner>").append(owner.buildXml()).append("</owner>");
        }
        for (ElvavoChatMember member : members) {
            sb.append(member.toXml());
        }
        // The hook's output goes last; the base class returns an empty string.
        sb.append(getExtraXml());
        return sb.append("</").append(ELEMENT).append(">").toString();
    }
}
