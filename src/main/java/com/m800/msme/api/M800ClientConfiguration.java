/*
 * Abstract settings object that a client takes through configure. Its setters cover account,
 * domain, security, push, logging, proxy, TURN, echo cancel and video, and a nested ServerConfig
 * describes one server endpoint.
 */
package com.m800.msme.api;

public abstract class M800ClientConfiguration {

    public enum M800ClientPurpose {
        Normal,
        ProcessPush
    }

    /**
     * Integer levels 0 to 2; setLevel takes any int, and nothing here limits it to these values.
     */
    public static int LEVEL_0 = 0;
    public static int LEVEL_1 = 1;
    public static int LEVEL_2 = 2;

    public abstract void setDomain(String domain);
    public abstract void setPushEnabled(boolean enabled);
    public abstract void setDtlsEnabled(boolean enabled);
    public abstract void setSecure(boolean secure);
    public abstract void setLoggingEnabled(boolean enabled);
    public abstract void setUsername(String username);
    public abstract void setDisplayName(String displayName);
    public abstract void setPassword(String password);
    public abstract void setAutoRegister(boolean autoRegister);
    public abstract void setLevel(int level);
    public abstract void setServerConfig(ServerConfig config);
    public abstract void setProxyHost(String host);
    /**
     * The proxy port is passed as a String, whereas ServerConfig takes its port as an int.
     */
    public abstract void setProxyPort(String port);
    public abstract void setEchoCancel(boolean enabled);
    public abstract void setTurnEnabled(boolean enabled);
    public abstract void setTurnServer(String server);
    public abstract void setVideoEnabled(boolean enabled);

    public abstract void setLogsDestination(M800LogsDestination destination);

    /**
     * Here host can be read but not set, and name can be set but not read.
     */
    public static abstract class ServerConfig {
        public abstract void setPath(String path);
        public abstract String getPath();
        public abstract String getHost();
        public abstract void setScheme(String scheme);
        public abstract String getScheme();
        public abstract void setPort(int port);
        public abstract int getPort();
        public abstract void setToken(String token);
        public abstract String getToken();
        public abstract void setName(String name);
    }
}
