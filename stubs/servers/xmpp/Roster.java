package servers.xmpp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the replacement messaging server (stands in for the SDK's XMPP service): each user's
 * roster (jabber:iq:roster, versioned, with pushes), subscriptions and their answers, and presence and a
 * saved profile sent to the contacts who are subscribed to it (a new contact's on acceptance, and
 * each contact's after a roster get).
 */
final class Roster {

    static final class Item {
        String name;
        String subscription = "none";
        boolean ask;
    }

    private final Xmpp xmpp;
    private final Map<String, Map<String, Item>> rosters = new ConcurrentHashMap<>();
    /** The last available presence of each online full JID. */
    private final Map<String, String> presences = new ConcurrentHashMap<>();

    Roster(Xmpp xmpp) {
        this.xmpp = xmpp;
    }

    private synchronized Item item(String owner, String contact) {
        return rosters.computeIfAbsent(owner, k -> new LinkedHashMap<>()).computeIfAbsent(contact, k -> new Item());
    }

    private static String xml(String contact, Item item) {
        return "<item jid=\"" + Stanza.escape(contact) + "\"" + (item.name != null ? " name=\"" + Stanza.escape(item.name) + "\"" : "")
                + " subscription=\"" + item.subscription + "\"" + (item.ask ? " ask=\"subscribe\"" : "") + "/>";
    }

    private void push(String owner, String contact, Item item) {
        xmpp.deliver(owner, "<iq type=\"set\" id=\"push" + System.nanoTime() + "\" to=\"" + Stanza.escape(owner)
                + "\"><query xmlns=\"jabber:iq:roster\">" + xml(contact, item) + "</query></iq>", false);
    }

    synchronized void iq(Xmpp.Session session, Element iq, Element query) {
        String owner = session.bareJid();
        Map<String, Item> items = rosters.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        if (iq.getAttribute("type").equals("get")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Item> e : items.entrySet()) {
                // not a pending request (subscription none), which the SDK's roster takes for a declined one
                sb.append(e.getValue().subscription.equals("none") ? "" : xml(e.getKey(), e.getValue()));
            }
            // a version, without which the SDK's roster drops the result (ElvavoRosterImpl; an empty
            // roster's is "0", the one it starts from), then the contacts' saved profiles, which it
            // would read from the items but smack drops there (RosterQuery.fromRosterPacket)
            session.result(iq, "<query xmlns=\"jabber:iq:roster\" ver=\"" + sb.toString().hashCode() + "\">" + sb + "</query>");
            for (Map.Entry<String, Item> e : items.entrySet()) {
                if (has(e.getValue(), "to")) {
                    profile(e.getKey(), xmpp.profiles.apply(e.getKey()), session.jid);
                }
            }
            return;
        }
        NodeList list = query.getElementsByTagName("item");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            String contact = Stanza.bare(e.getAttribute("jid"));
            Item item = item(owner, contact);
            if ("remove".equals(e.getAttribute("subscription"))) {
                items.remove(contact);
                item.subscription = "remove";
                item.ask = false;
            } else if (e.hasAttribute("name")) {
                item.name = e.getAttribute("name");
            }
            push(owner, contact, item);
        }
        session.result(iq, null);
    }

    synchronized void presence(Xmpp.Session session, Element p) {
        String type = p.getAttribute("type");
        String from = session.bareJid();
        String to = Stanza.bare(p.getAttribute("to"));
        if (type.startsWith("subscribe") || type.startsWith("unsubscribe")) {
            p.setAttribute("from", from);
            p.setAttribute("to", to);
            Item mine = item(from, to);
            Item theirs = item(to, from);
            if (type.equals("subscribe")) {
                mine.ask = !has(mine, "to");
            } else if (type.equals("subscribed")) {
                mine.subscription = with(mine, "from", true);
                theirs.subscription = with(theirs, "to", true);
                if (theirs.ask) {
                    // an accepted friend request makes both friends: the SDK sends no subscribe back,
                    // and its roster takes "both" for an accepted request (ElvavoRosterImpl)
                    mine.subscription = "both";
                    theirs.subscription = "both";
                }
                theirs.ask = false;
                push(to, from, theirs);
            } else if (type.equals("unsubscribe")) {
                mine.subscription = with(mine, "to", false);
                mine.ask = false;
                theirs.subscription = with(theirs, "from", false);
                push(to, from, theirs);
            } else {
                mine.subscription = with(mine, "from", false);
                theirs.subscription = with(theirs, "to", false);
                push(to, from, theirs);
            }
            push(from, to, mine);
            xmpp.deliver(to, Stanza.xml(p), true);
            if (type.equals("subscribed")) {
                // the new contact's saved profile, which the SDK's roster would read from the pushed
                // item but smack drops there (RosterQuery.fromRosterPacket): each way it now goes
                profile(from, xmpp.profiles.apply(from), to);
                if (has(mine, "to")) {
                    profile(to, xmpp.profiles.apply(to), from);
                }
                for (Map.Entry<String, String> e : presences.entrySet()) {
                    if (Stanza.bare(e.getKey()).equals(from)) {
                        xmpp.deliver(to, e.getValue().replaceFirst(" to=\"[^\"]*\"", ""), false);
                    }
                }
            }
            return;
        }
        if (!to.isEmpty()) {
            xmpp.deliver(p.getAttribute("to"), Stanza.xml(p), false);
            return;
        }
        if (type.equals("unavailable")) {
            session.available = false;
            presences.remove(session.jid);
        } else if (type.isEmpty()) {
            if (!session.available) {
                // the first available presence: the contacts' presences that this user sees
                for (Map.Entry<String, String> e : presences.entrySet()) {
                    if (subscribed(from, Stanza.bare(e.getKey()))) {
                        session.send(e.getValue());
                    }
                }
                session.flush();
            }
            session.available = true;
            presences.put(session.jid, Stanza.xml(p));
        } else {
            return;
        }
        broadcast(from, Stanza.xml(p));
    }

    synchronized void unavailable(Xmpp.Session session) {
        presences.remove(session.jid);
        broadcast(session.bareJid(), "<presence type=\"unavailable\" from=\"" + Stanza.escape(session.jid) + "\"/>");
    }

    private void broadcast(String from, String xml) {
        xmpp.deliver(from, xml, false);
        for (Map.Entry<String, Item> e : rosters.getOrDefault(from, Map.of()).entrySet()) {
            if (has(e.getValue(), "from")) {
                xmpp.deliver(e.getKey(), xml, false);
            }
        }
    }

    /**
     * A user's saved profile, to the contacts who see their presence: an IQ holding the profile
     * alone (urn:elvavo:user:profile), which the SDK's roster stores as its sender's (ElvavoRosterImpl).
     */
    synchronized void profile(String from, Map<String, String> profile) {
        for (Map.Entry<String, Item> e : rosters.getOrDefault(from, Map.of()).entrySet()) {
            if (has(e.getValue(), "from")) {
                profile(from, profile, e.getKey());
            }
        }
    }

    private void profile(String from, Map<String, String> profile, String to) {
        if (profile.isEmpty()) {
            return; // none saved: the SDK would store it as a profile without a name
        }
        StringBuilder sb = new StringBuilder("<profile xmlns=\"urn:elvavo:user:profile\">");
        profile.forEach((k, v) -> sb.append(v == null ? "" : "<attribute name=\"" + Stanza.escape(k) + "\">" + Stanza.escape(v) + "</attribute>"));
        xmpp.deliver(to, "<iq type=\"set\" id=\"push" + System.nanoTime() + "\" from=\"" + Stanza.escape(from)
                + "\" to=\"" + Stanza.escape(to) + "\">" + sb + "</profile></iq>", false);
    }

    /** Whether the user is subscribed to the contact's presence. */
    synchronized boolean subscribed(String user, String contact) {
        Map<String, Item> items = rosters.get(user);
        return items != null && items.containsKey(contact) && has(items.get(contact), "to");
    }

    private static boolean has(Item item, String way) {
        return item.subscription.equals(way) || item.subscription.equals("both");
    }

    private static String with(Item item, String way, boolean on) {
        boolean to = way.equals("to") ? on : has(item, "to");
        boolean from = way.equals("from") ? on : has(item, "from");
        return to && from ? "both" : to ? "to" : from ? "from" : "none";
    }
}
