package cn.com.jallatec.xiaoka.servers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import servers.Servers;

/**
 * Starts the replacement servers of stubs/servers for a test class and gives this JVM their
 * setting (the proxy, trust store and public key properties); stop() takes the setting back.
 */
final class ReplacementServers {

    private static Servers servers;
    private static final Map<String, String> saved = new HashMap<>();

    private ReplacementServers() {
    }

    static Servers start() throws Exception {
        servers = Servers.start(0, new File("stubs/servers/data"), new File("target/servers-test"), null);
        for (Map.Entry<String, String> e : servers.setting().entrySet()) {
            saved.put(e.getKey(), System.getProperty(e.getKey()));
            System.setProperty(e.getKey(), e.getValue());
        }
        return servers;
    }

    static void stop() {
        for (Map.Entry<String, String> e : saved.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        saved.clear();
        if (servers != null) {
            servers.stop();
            servers = null;
        }
    }
}
