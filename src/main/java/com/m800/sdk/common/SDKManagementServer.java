/*
 * Fixed connection settings for three deployment environments of the sign-up service. Each holds
 * an XMPP host, a backup XMPP host, a port, a TLS flag, and an optional HTTP host, backup host and
 * port. The values are set through the constructor in that order and only read back through
 * getters.
 */
package com.m800.sdk.common;

enum SDKManagementServer{

    /**
     * Production uses TLS on port 443 and has no HTTP endpoint, which is given as null hosts and
     * port 0.
     */
    Production(
         "signup.messaging.example",  /* XmppHost */
         "signup-bk.messaging.example",  /* XmppBackupHost */
        443, /* XmppPort */
        true, /* EnableTLS */
        null,  /* HttpHost */
        null, /* HttpBackupHost */
        0 /* HttpPort */
    ),
    /**
     * Only Testbed sets HTTP hosts, both to the same value, on port 443, while its XMPP side runs
     * without TLS on 5222.
     */
    Testbed(
            "signup.testbed.example",  /* XmppHost */
            "signup-bk.testbed.example",  /* XmppBackupHost */
            5222, /* XmppPort */
            false, /* EnableTLS */
            "signupv2-tb.messaging.example",  /* HttpHost */
            "signupv2-tb.messaging.example", /* HttpBackupHost */
            443 /* HttpPort */
    ),
    Development(
             "203.0.113.2",  /* XmppHost */
            "203.0.113.1",  /* XmppBackUpHost */
            5222, /* XmppPort */
            false, /* EnableTLS */
            null,  /* HttpHost */
            null, /* HttpBackupHost */
            0 /* HttpPort */
    );

    /**
     * The arguments are positional and several share a type, so swapping two hosts or the two
     * ports still compiles.
     */
    SDKManagementServer(String xmppHost,String xmppBackupHost,int xmppPort,boolean enableTLS,String httpHost,String httpBackupHost,int httpPort){
        XmppHost = xmppHost;
        XmppBackupHost = xmppBackupHost;
        XmppPort = xmppPort;
        EnableTLS = enableTLS;
        HttpHost = httpHost;
        HttpBackupHost = httpBackupHost;
        HttpPort = httpPort;
    }

    private final String XmppHost;
    private final String XmppBackupHost;
    private final int XmppPort;
    private final boolean EnableTLS;
    private final String HttpHost;
    private final String HttpBackupHost;
    private final int HttpPort;

    public String getXmppHost() {
        return XmppHost;
    }

    public String getXmppBackupHost() {
        return XmppBackupHost;
    }

    public int getXmppPort() {
        return XmppPort;
    }

    public boolean isEnableTLS() {
        return EnableTLS;
    }

    public String getHttpHost() {
        return HttpHost;
    }


    public String getHttpBackupHost() {
        return HttpBackupHost;
    }

    public int getHttpPort() {
        return HttpPort;
    }
}
