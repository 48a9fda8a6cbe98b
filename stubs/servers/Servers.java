package servers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import servers.backend.Backend;
import servers.backend.Store;
import servers.messaging.Component;
import servers.messaging.Management;
import servers.messaging.Search;
import servers.messaging.Users;
import servers.music.Catalogue;
import servers.music.Kaola;
import servers.music.Kuwo;
import servers.net.HubServer;
import servers.net.Hosts;
import servers.net.Keys;
import servers.robot.Robot;
import servers.verify.Verify;
import servers.web.StaticSite;
import servers.xmpp.FileShare;
import servers.xmpp.Xmpp;

/**
 * Starts the local replacements for the servers the app calls (its own backend, the music and
 * radio web APIs, the chat robot and the static hosts) on one port of this machine, and the
 * messaging server (servers.xmpp) on the ports its SDK names, and gives the setting that points
 * the app at them: JVM proxy properties for http and https, a trust store holding their
 * certificate (with Robolectric's Conscrypt off, so that TLS reads it), the backend's public key,
 * read by sign.SecurityConfig, and the hosts file that gives the messaging hosts their addresses.
 *
 * Run: java -cp CLASSPATH servers.Servers [port] [data dir] [work dir] [store file]
 * (defaults 8960, stubs/servers/data, target/servers, none). It writes the setting as JVM options
 * to WORKDIR/jvm.options.
 */
public class Servers {

    /** The system property through which the app takes the backend's public key. */
    public static final String PUBLIC_KEY_PROPERTY = "xiaoka.backend.rsaPublicKey";

    public final int port;
    public final Keys keys;
    public final Store store;
    public final Hosts hosts;
    public final Users users;
    private final HubServer hub;
    private final HubServer files;
    public final Xmpp xmpp;
    /** The messaging server's components by their domain (mgmt.elvavo.com, search.elvavo.com). */
    public Map<String, Component> components;
    public final Verify verify = new Verify();

    private Servers(HubServer hub, HubServer files, Xmpp xmpp, int port, Keys keys, Store store, Hosts hosts) {
        this.hub = hub;
        this.files = files;
        this.xmpp = xmpp;
        this.users = xmpp.users;
        this.hosts = hosts;
        this.port = port;
        this.keys = keys;
        this.store = store;
    }

    public static Servers start(int port, File dataDir, File workDir, File storeFile) throws Exception {
        Store store = Store.load(storeFile);
        Catalogue catalogue = new Catalogue(dataDir);
        List<String> hosts = new ArrayList<>();
        for (String[] group : new String[][]{Backend.HOSTS, Kuwo.HOSTS, StaticSite.HOSTS,
                {Catalogue.KAOLA_HOST, "www.tuling123.com"}, Xmpp.HOSTS, {FileShare.HOST}, Verify.HOSTS}) {
            hosts.addAll(List.of(group));
        }
        String hostsFile = System.getProperty(Hosts.PROPERTY);
        Hosts names = new Hosts(hostsFile != null ? new File(hostsFile) : new File(workDir, "hosts"));
        Keys keys = new Keys(workDir, hosts);
        HubServer hub = new HubServer(keys.tls);
        hub.register(new Backend(store, keys.backendPrivate, catalogue, dataDir, workDir), Backend.HOSTS);
        hub.register(new Kaola(catalogue, store), Catalogue.KAOLA_HOST);
        hub.register(new Kuwo(catalogue), Kuwo.HOSTS);
        hub.register(new Robot(dataDir), "www.tuling123.com");
        hub.register(new StaticSite(dataDir, catalogue, store), StaticSite.HOSTS);
        // the messaging server's components by domain (mgmt.elvavo.com, search.elvavo.com)
        Map<String, Component> components = new java.util.HashMap<>();
        Xmpp xmpp = new Xmpp(new Users(), components, keys.tls);
        xmpp.start(names.add(Xmpp.HOSTS));
        // the SDK uploads with a client that takes no proxy: its file host also answers on port 80 of its own address
        hub.register(xmpp.files, FileShare.HOST);
        HubServer files = new HubServer(keys.tls);
        files.register(xmpp.files, FileShare.HOST);
        files.start(names.add(FileShare.HOST), 80);
        int bound = hub.start(port);
        Servers servers = new Servers(hub, files, xmpp, bound, keys, store, names);
        servers.verify.start(names.add(Verify.HOSTS), keys.tls);
        Management management = new Management(servers.users, servers.verify, dataDir);
        components.put("mgmt.elvavo.com", management);
        components.put("search.elvavo.com", new Search(management));
        servers.components = components;
        return servers;
    }

    /** The setting, as system properties. */
    public Map<String, String> setting() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("http.proxyHost", "127.0.0.1");
        p.put("http.proxyPort", String.valueOf(port));
        p.put("https.proxyHost", "127.0.0.1");
        p.put("https.proxyPort", String.valueOf(port));
        p.put("javax.net.ssl.trustStore", keys.trustStore.getAbsolutePath());
        p.put("javax.net.ssl.trustStorePassword", Keys.PASSWORD);
        p.put("javax.net.ssl.trustStoreType", "PKCS12");
        p.put(PUBLIC_KEY_PROPERTY, keys.backendPublicBase64);
        // Under Robolectric, Conscrypt's TLS trusts no roots on the JVM; the JVM's own TLS reads the trust store above.
        p.put("robolectric.conscryptMode", "OFF");
        p.put(Hosts.PROPERTY, hosts.file.getAbsolutePath());
        // each JVM's servers take new addresses: the JDK must not keep a name's old one (its default is 30 s)
        p.put("sun.net.inetaddr.ttl", "0");
        return p;
    }

    public String jvmOptions() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : setting().entrySet()) {
            sb.append(sb.length() == 0 ? "" : " ").append("-D").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public void stop() {
        hub.stop();
        files.stop();
        xmpp.stop();
        verify.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8960;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/servers/data");
        File workDir = new File(args.length > 2 ? args[2] : "target/servers");
        File storeFile = args.length > 3 ? new File(args[3]) : null;
        Servers servers = start(port, dataDir, workDir, storeFile);
        File options = new File(workDir, "jvm.options");
        Files.write(options.toPath(), (servers.jvmOptions() + "\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("replacement servers on 127.0.0.1:" + servers.port + "; setting written to " + options);
        Thread.currentThread().join();
    }
}
