package servers.xmpp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the replacement messaging server (stands in for the SDK's XMPP service): the group
 * rooms at multicast.DOMAIN (channel/packet/groupchat, urn:elvavo:group). The IQs' actions create
 * a room (answered with RoomIdResponse), invite, kick, leave, set roles and the notification
 * setting; each change reaches the members as a group message from the multicast JID
 * (joined, left, roles) or, for a new subject, from the member who set it, as GroupChatRoom reads
 * them, and a room's messages go to its members.
 */
final class Groups {

    static final class Room {
        String subject;
        String owner;
        long version;
        /** Member JIDs, with true for an administrator. */
        final Map<String, Boolean> members = new LinkedHashMap<>();
    }

    private final Xmpp xmpp;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();

    Groups(Xmpp xmpp) {
        this.xmpp = xmpp;
    }

    synchronized void iq(Xmpp.Session session, Element iq, Element query) {
        String action = query.getAttribute("action");
        String me = session.bareJid();
        String id = query.getAttribute("id");
        NodeList list = query.getElementsByTagName("member");
        String[] jids = new String[list.getLength()];
        for (int i = 0; i < jids.length; i++) {
            jids[i] = Stanza.bare(((Element) list.item(i)).getAttribute("jid"));
        }
        Room room = rooms.get(id);
        if (action.equals("create")) {
            room = new Room();
            room.subject = id;
            id = "g" + UUID.randomUUID().toString().substring(0, 8) + "@muc." + session.domain;
            rooms.put(id, room);
            room.owner = me;
            room.members.put(me, true);
            for (String jid : jids) {
                room.members.putIfAbsent(jid, false);
            }
            session.result(iq, "<query xmlns=\"urn:elvavo:group\" id=\"" + id + "\"/>");
            notify(id, room, room.members.keySet(), "<joined xmlns=\"urn:elvavo:group\">" + group(id, room) + "</joined>");
            return;
        }
        if (room == null || !room.members.containsKey(me)) {
            session.error(iq, "cancel", "item-not-found");
            return;
        }
        boolean admin = room.members.get(me);
        if ((action.equals("kick") || action.equals("admin") || action.equals("member")) && !admin) {
            session.error(iq, "auth", "forbidden");
            return;
        }
        StringBuilder changed = new StringBuilder();
        if (action.equals("invite")) {
            for (String jid : jids) {
                if (room.members.putIfAbsent(jid, false) == null) {
                    changed.append(member(jid, false));
                }
            }
            session.result(iq, null);
            java.util.Set<String> old = new java.util.HashSet<>(room.members.keySet());
            java.util.List<String> added = java.util.Arrays.asList(jids);
            old.removeAll(added);
            notify(id, room, old, "<joined xmlns=\"urn:elvavo:group\">" + changed + "</joined>");
            notify(id, room, added, "<joined xmlns=\"urn:elvavo:group\">" + group(id, room) + "</joined>");
        } else if (action.equals("kick") || action.equals("leave")) {
            if (action.equals("leave")) {
                jids = new String[]{me};
            }
            java.util.Set<String> before = new java.util.HashSet<>(room.members.keySet());
            for (String jid : jids) {
                if (room.members.remove(jid) != null) {
                    changed.append(member(jid, false));
                }
            }
            session.result(iq, null);
            notify(id, room, before, "<left xmlns=\"urn:elvavo:group\">" + changed + "</left>");
            if (room.members.isEmpty()) {
                rooms.remove(id);
            }
        } else if (action.equals("admin") || action.equals("member")) {
            for (String jid : jids) {
                if (room.members.containsKey(jid)) {
                    room.members.put(jid, action.equals("admin"));
                    changed.append(member(jid, action.equals("admin")));
                }
            }
            session.result(iq, null);
            notify(id, room, room.members.keySet(), "<roles xmlns=\"urn:elvavo:group\">" + changed + "</roles>");
        } else if (action.equals("notification")) {
            // the member's own setting: kept by its SDK once the server accepts it
            session.result(iq, null);
        } else {
            session.error(iq, "cancel", "bad-request");
        }
    }

    /** A message to the multicast JID: to the other members of the room its group element names. */
    synchronized void message(Xmpp.Session session, Element message) {
        Element group = Stanza.find(message, "group");
        Room room = group == null ? null : rooms.get(group.getAttribute("id"));
        if (room == null || !room.members.containsKey(session.bareJid())) {
            session.error(message, "cancel", "item-not-found");
            return;
        }
        Element thread = Stanza.find(message, "thread");
        if (thread != null && Stanza.find(message, "body") == null) {
            // a new subject travels as the thread of an empty group message (MultiUserChatManager.changeSubject)
            room.subject = thread.getTextContent();
            // to every member, the sender too, from the sender: each SDK takes the name and the changer from the room's notice
            notify(group.getAttribute("id"), room, room.members.keySet(), "<thread>" + Stanza.escape(room.subject) + "</thread>",
                    message.getAttribute("from"));
            return;
        }
        for (String jid : room.members.keySet()) {
            if (!jid.equals(session.bareJid())) {
                message.setAttribute("to", jid);
                xmpp.deliver(jid, Stanza.xml(message), true);
            }
        }
    }

    private void notify(String id, Room room, Iterable<String> to, String change) {
        notify(id, room, to, change, null);
    }

    /** from: the member whose change it is, or null for the multicast JID. */
    private void notify(String id, Room room, Iterable<String> to, String change, String from) {
        room.version++;
        for (String jid : to) {
            xmpp.deliver(jid, "<message type=\"groupchat\" id=\"" + UUID.randomUUID() + "\" from=\"" + (from != null ? Stanza.escape(from)
                    : "multicast." + jid.substring(jid.indexOf('@') + 1)) + "\" to=\"" + Stanza.escape(jid) + "\"><group xmlns=\"jabber:client\" id=\""
                    + id + "\" version=\"" + room.version + "\"/>" + change + "</message>", true);
        }
    }

    private static String group(String id, Room room) {
        StringBuilder sb = new StringBuilder("<group id=\"" + id + "\" version=\"" + room.version + "\"><owner jid=\""
                + Stanza.escape(room.owner) + "\"/>");
        for (Map.Entry<String, Boolean> e : room.members.entrySet()) {
            sb.append(member(e.getKey(), e.getValue()));
        }
        return sb.append("<subject>").append(Stanza.escape(room.subject)).append("</subject></group>").toString();
    }

    private static String member(String jid, boolean admin) {
        return "<member jid=\"" + Stanza.escape(jid) + "\"" + (admin ? " role=\"1\"" : "") + "/>";
    }
}
