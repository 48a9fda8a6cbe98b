package servers.xmpp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.w3c.dom.Element;

import servers.messaging.Component;
import servers.messaging.Users;

/**
 * The replacement messaging server's XMPP service (stands in for the SDK's sign-up and IM hosts,
 * sdk/common/SDKManagementServer's Production entry): the stream with STARTTLS (the servers'
 * certificate), SASL PLAIN, resource bind and session, for the sign-up account (unreg+KEY with
 * the SDK's HMAC of the key) and the users of servers.messaging.Users. It routes stanzas between
 * its sessions, keeps messages for users who are offline, and hands IQs for the components'
 * domains (mgmt.elvavo.com, search.elvavo.com) to them.
 */
public class Xmpp {

    public static final String[] HOSTS = {"signup.messaging.example", "signup-bk.messaging.example"};
    public static final int PORT = 443;

    public final Users users;
    final Map<String, Component> components;
    final SSLContext tls;
    final Roster roster = new Roster(this);
    final Groups groups = new Groups(this);
    public final FileShare files = new FileShare();
    /** Online sessions by bare JID. */
    final Map<String, List<Session>> online = new ConcurrentHashMap<>();
    /** Each user's block list, by bare JID. */
    final Map<String, java.util.Set<String>> blocked = new ConcurrentHashMap<>();
    /** Stanzas kept for users who were offline, by bare JID. */
    final Map<String, List<String>> offline = new ConcurrentHashMap<>();
    private ServerSocket server;

    public Xmpp(Users users, Map<String, Component> components, SSLContext tls) {
        this.users = users;
        this.components = components;
        this.tls = tls;
    }

    public void start(InetAddress address) throws IOException {
        server = new ServerSocket(PORT, 50, address);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> new Session(socket).run(), "xmpp session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "xmpp accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (List<Session> list : online.values()) {
            for (Session s : list) {
                s.close();
            }
        }
    }

    boolean authenticate(String user, String password) throws Exception {
        if (user.startsWith("unreg+")) {
            // the sign-up account: ConnectionConfiguration.getHashedKey, HMAC-SHA256 of the developer key by itself
            String key = user.substring(6);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(key.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(password);
        }
        return users.authenticate(user, password);
    }

    /** Sends to the sessions of the JID (to one resource when it names one), or keeps it when none takes it. */
    void deliver(String to, String xml, boolean keep) {
        String bare = Stanza.bare(to);
        List<Session> sessions = online.get(bare);
        boolean sent = false;
        if (sessions != null) {
            for (Session s : sessions) {
                // a kept stanza (a message) to the bare JID goes to the resources that are available, as RFC 6121 has it
                if (to.equals(s.jid) || to.equals(bare) && (s.available || !keep)) {
                    sent |= s.send(xml);
                }
            }
        }
        if (!sent && keep) {
            // kept with the time it came (XEP-0203), which the SDK takes as an offline message's date
            xml = !xml.endsWith("</message>") ? xml : xml.substring(0, xml.lastIndexOf("</")) + "<delay xmlns=\"urn:xmpp:delay\" stamp=\"" + java.time.Instant.now() + "\"/>"
                    + xml.substring(xml.lastIndexOf("</"));
            offline.computeIfAbsent(bare, k -> new CopyOnWriteArrayList<>()).add(xml);
        }
    }

    /** Each user's saved profile by bare JID, as management keeps it (Servers sets it). */
    public java.util.function.Function<String, Map<String, String>> profiles = jid -> Map.of();

    /** A user's profile as management saved it, to their contacts (Roster.profile). */
    public void profileSaved(String bareJid, Map<String, String> profile) {
        roster.profile(bareJid, profile);
    }

    public boolean isOnline(String bare) {
        List<Session> sessions = online.get(bare);
        return sessions != null && !sessions.isEmpty();
    }

    /** One client's stream. */
    final class Session {
        private Socket socket;
        private Reader in;
        private Writer out;
        String domain;
        String user;
        String jid;
        boolean available;
        private final List<Element> early = new ArrayList<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                open(socket);
                String chunk;
                while ((chunk = Stanza.next(in)) != null && !chunk.startsWith("</stream:stream")) {
                    if (chunk.startsWith("<stream:stream")) {
                        header(chunk);
                    } else {
                        handle(Stanza.parse(chunk));
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                close();
            }
        }

        private void open(Socket s) throws IOException {
            socket = s;
            in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        }

        private void header(String tag) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\bto=['\"]([^'\"]*)").matcher(tag);
            // Any domain the client names is taken as the session's, and "localhost" when it names
            // none, whereas RFC 6120 has a server answer a domain it does not serve with a
            // host-unknown stream error.
            domain = m.find() ? m.group(1) : "localhost";
            StringBuilder features = new StringBuilder("<stream:features>");
            if (!(socket instanceof SSLSocket)) {
                features.append("<starttls xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"><required/></starttls>");
            } else if (user == null) {
                features.append("<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>PLAIN</mechanism></mechanisms>");
            } else {
                features.append("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
            }
            send("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\""
                    + " from=\"" + domain + "\" id=\"" + UUID.randomUUID() + "\" version=\"1.0\">" + features + "</stream:features>");
        }

        private void handle(Element e) throws Exception {
            String name = e.getTagName();
            if (name.equals("starttls")) {
                send("<proceed xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>");
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                open(ssl);
            } else if (name.equals("auth")) {
                String[] plain = new String(Base64.getDecoder().decode(e.getTextContent().trim()), StandardCharsets.UTF_8).split("\0", -1);
                // Only the authentication identity and password are checked: the authorization
                // identity in the first field is ignored, whereas under RFC 4616 a server refuses
                // one that the user may not act as.
                if (plain.length == 3 && authenticate(plain[1], plain[2])) {
                    user = plain[1];
                    send("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
                } else {
                    send("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>");
                }
            } else if (jid == null && Stanza.find(e, "bind") == null) {
                // the SDK sends from other threads while smack still logs in: such stanzas are handled once the session is bound
                early.add(e);
            } else if (jid == null) {
                bind(e);
                for (Element x : early) {
                    handle(x);
                }
                early.clear();
            } else {
                e.setAttribute("from", jid);
                String to = Stanza.bare(e.getAttribute("to"));
                if (blocked.getOrDefault(to, java.util.Set.of()).contains(bareJid())
                        || blocked.getOrDefault(bareJid(), java.util.Set.of()).contains(to)) {
                    // XEP-0191: nothing passes between a user and one it has blocked
                    if (!name.equals("presence")) {
                        error(e, "cancel", name.equals("message") ? "service-unavailable" : "not-acceptable");
                    }
                } else if (name.equals("iq")) {
                    iq(e);
                } else if (name.equals("presence")) {
                    roster.presence(this, e);
                } else if (name.equals("message") && to.startsWith("multicast.")) {
                    received(e);
                    groups.message(this, e);
                } else if (name.equals("message") && e.hasAttribute("to")) {
                    received(e);
                    deliver(e.getAttribute("to"), Stanza.xml(e), !"error".equals(e.getAttribute("type")));
                }
            }
        }

        private void bind(Element e) {
            Element bind = Stanza.find(e, "bind");
            Element resource = Stanza.find(bind, "resource");
            String bare = user + "@" + domain;
            jid = bare + "/" + (resource != null ? resource.getTextContent().trim() : UUID.randomUUID().toString());
            for (Session old : new ArrayList<>(online.getOrDefault(bare, List.of()))) {
                if (jid.equals(old.jid)) {
                    // RFC 6120 7.7.2.2: ended with a conflict stream error (a bare close reads as the document's end, which smack ignores)
                    old.send("<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
                    old.close();
                }
            }
            online.computeIfAbsent(bare, k -> new CopyOnWriteArrayList<>()).add(this);
            result(e, "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + Stanza.escape(jid) + "</jid></bind>");
            // the single sign-on token of the session (org.jivesoftware.smack.packet.MaaiiSSOPacket)
            send("<sso xmlns=\"urn:elvavo:sso\">" + UUID.randomUUID() + "</sso>");
        }

        private void iq(Element e) throws Exception {
            String to = e.getAttribute("to");
            String type = e.getAttribute("type");
            Element child = Stanza.child(e);
            String ns = child == null ? "" : child.getAttribute("xmlns");
            if (to.startsWith("multicast.") && ns.equals("urn:elvavo:group")) {
                groups.iq(this, e, child);
            } else if (components.containsKey(to) || to.endsWith(".elvavo.com") || ns.equals("urn:elvavo:rpc")) {
                // the rate query (urn:elvavo:rpc) goes to no address; the management service answers it
                Component component = components.get(ns.equals("urn:elvavo:rpc") ? "mgmt.elvavo.com" : to);
                if (component == null) {
                    error(e, "cancel", "service-unavailable");
                    return;
                }
                try {
                    String answer = component.answer(jid, type, child == null ? null : Stanza.xml(child));
                    result(e, answer);
                } catch (Component.Fault f) {
                    error(e, "cancel", f.condition, f.extension());
                }
            } else if (to.contains("@") && !to.equals(bareJid())) {
                if (isOnline(Stanza.bare(to))) {
                    deliver(to, Stanza.xml(e), false);
                } else if (type.equals("get") || type.equals("set")) {
                    error(e, "cancel", "service-unavailable");
                }
            } else if (type.equals("result") || type.equals("error")) {
                return;
            } else if (ns.equals("urn:ietf:params:xml:ns:xmpp-session") || ns.equals("urn:xmpp:ping")) {
                result(e, null);
            } else if (ns.equals("urn:elvavo:filesharing")) {
                result(e, files.allocate(bareJid()));
            } else if (ns.equals("urn:xmpp:blocking")) {
                block(e, child);
            } else if (ns.equals("jabber:iq:roster")) {
                roster.iq(this, e, child);
            } else if (ns.equals("http://jabber.org/protocol/offline")) {
                flush();
                result(e, null);
            } else {
                // Any other namespace sent to the user's own account or the server gets
                // feature-not-implemented here, even where RFC 6121 or a XEP defines it.
                error(e, "cancel", "feature-not-implemented");
            }
        }

        /** The server receipt a message asks for (urn:elvavo:receipts:server), as MessageListener reads it. */
        private void received(Element message) {
            Element request = Stanza.find(message, "request");
            if (request != null && request.getAttribute("xmlns").equals("urn:elvavo:receipts:server")) {
                String id = Stanza.escape(message.getAttribute("id"));
                send("<message id=\"" + id + "\" from=\"" + domain + "\" to=\"" + Stanza.escape(jid)
                        + "\"><received xmlns=\"urn:elvavo:receipts:server\" id=\"" + id + "\"/></message>");
            }
        }

        /** The block list (XEP-0191, ElvavoBlockIQ): get, block and unblock, pushed to the user's sessions. */
        private void block(Element e, Element child) {
            java.util.Set<String> mine = blocked.computeIfAbsent(bareJid(), k -> ConcurrentHashMap.newKeySet());
            StringBuilder items = new StringBuilder();
            org.w3c.dom.NodeList list = child.getElementsByTagName("item");
            for (int i = 0; i < list.getLength(); i++) {
                String contact = Stanza.bare(((Element) list.item(i)).getAttribute("jid"));
                if (child.getTagName().equals("block")) {
                    mine.add(contact);
                } else if (child.getTagName().equals("unblock")) {
                    mine.remove(contact);
                }
                items.append("<item jid=\"").append(Stanza.escape(contact)).append("\"/>");
            }
            if (child.getTagName().equals("blocklist")) {
                for (String contact : mine) {
                    items.append("<item jid=\"").append(Stanza.escape(contact)).append("\"/>");
                }
                result(e, "<blocklist xmlns=\"urn:xmpp:blocking\">" + items + "</blocklist>");
                return;
            }
            if (child.getTagName().equals("unblock") && list.getLength() == 0) {
                mine.clear();
            }
            result(e, null);
            deliver(bareJid(), "<iq type=\"set\" id=\"push" + System.nanoTime() + "\"><" + child.getTagName()
                    + " xmlns=\"urn:xmpp:blocking\">" + items + "</" + child.getTagName() + "></iq>", false);
        }

        /** Hands over what was kept while the user was offline (on its fetch, and on the first available presence). */
        void flush() {
            List<String> kept = offline.remove(bareJid());
            if (kept != null) {
                for (String xml : kept) {
                    send(xml);
                }
            }
        }

        String bareJid() {
            return Stanza.bare(jid);
        }

        void result(Element e, String child) {
            send("<iq type=\"result\" id=\"" + Stanza.escape(e.getAttribute("id")) + "\" to=\"" + Stanza.escape(jid != null ? jid : "")
                    + "\"" + (e.hasAttribute("to") ? " from=\"" + Stanza.escape(e.getAttribute("to")) + "\"" : "") + ">"
                    + (child == null ? "" : child) + "</iq>");
        }

        void error(Element e, String type, String condition) {
            error(e, type, condition, "");
        }

        /** extension: a further element of the error, such as the management service's error code. */
        void error(Element e, String type, String condition, String extension) {
            send("<" + e.getTagName() + " type=\"error\" id=\"" + Stanza.escape(e.getAttribute("id")) + "\" from=\""
                    + Stanza.escape(e.hasAttribute("to") ? e.getAttribute("to") : domain) + "\"><error type=\"" + type + "\"><"
                    + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>" + extension + "</error></" + e.getTagName() + ">");
        }

        synchronized boolean send(String xml) {
            try {
                out.write(xml);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            if (jid != null) {
                List<Session> list = online.get(bareJid());
                if (list != null && list.remove(this) && available) {
                    available = false;
                    roster.unavailable(this);
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
