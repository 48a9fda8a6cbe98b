package com.elvavo.channel;

/**
 * One XMPP server to try: host, port and protocol ("xmpp" for plain, "xmpps" for TLS).
 */
public class ServerEndpoint {

    private final String host;
    private final String port;
    private String protocol;

    public ServerEndpoint(String host, String port, String protocol) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    /**
     * The port as a number; 5222, the XMPP client port, when it is missing or not numeric.
     */
    public int getPortNumber() {
        try {
            return Integer.parseInt(port);
        } catch (Exception e) {
            return 5222;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isSecure() {
        return "xmpps".equalsIgnoreCase(protocol);
    }

    @Override
    public String toString() {
        return protocol + "://" + host + ":" + port;
    }
}
