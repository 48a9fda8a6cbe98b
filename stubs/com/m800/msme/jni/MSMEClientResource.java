// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

/** One server (SBC) the client may register with. */
public class MSMEClientResource {
    private String host;
    private int port;
    private String type;
    private String protocol;
    private String priority;

    public static MSMEClientResource createResource(StringMap values) {
        MSMEClientResource resource = new MSMEClientResource();
        resource.host = values.get("host");
        resource.type = values.get("type");
        resource.protocol = values.get("protocol");
        resource.priority = values.get("priority");
        String port = values.get("port");
        resource.port = port != null ? Integer.parseInt(port) : 0;
        return resource;
    }

    public String host() { return host; }
    public void setHost(String host) { this.host = host; }
    public int port() { return port; }
    public void setPort(int port) { this.port = port; }
    public String type() { return type; }
    public void setType(String type) { this.type = type; }
    public String protocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String priority() { return priority; }
    public void setPriority(String priority) { this.priority = priority; }
}
