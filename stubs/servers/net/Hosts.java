package servers.net;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The name part of the setting: a hosts file, named by the JDK's jdk.net.hosts.file property
 * (read once, from the JVM's command line: surefire's argLine, or jvm.options), that points the
 * host names which the code reaches without a proxy at loopback addresses of this machine. Each
 * Hosts takes its own 127.x.y.0/24 block, so that the servers of several JVMs can listen on the
 * ports that the code names side by side.
 */
public class Hosts {

    public static final String PROPERTY = "jdk.net.hosts.file";

    public final File file;
    private final String block;
    private final Map<String, String> names = new LinkedHashMap<>();
    private int next = 1;

    public Hosts(File file) throws IOException {
        this.file = file;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        block = "127." + random.nextInt(1, 255) + "." + random.nextInt(0, 256) + ".";
        write();
    }

    /** Gives these host names the block's next address, and returns it for a server to bind to. */
    public synchronized InetAddress add(String... hostNames) throws IOException {
        String address = block + next++;
        for (String name : hostNames) {
            names.put(name, address);
        }
        write();
        return InetAddress.getByName(address);
    }

    private void write() throws IOException {
        StringBuilder sb = new StringBuilder("127.0.0.1 localhost\n");
        for (Map.Entry<String, String> e : names.entrySet()) {
            sb.append(e.getValue()).append(' ').append(e.getKey()).append('\n');
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
