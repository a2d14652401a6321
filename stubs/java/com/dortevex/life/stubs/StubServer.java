/*
 * Settings of the stub XMPP server (Debian's prosody, started by stubs/xmpp-server.sh) and the
 * accounts that script registers.
 */
package com.dortevex.life.stubs;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public final class StubServer {
    public static final String APP_USER = "app";
    public static final String APP_PASSWORD = "apppass";
    public static final String DEVICE_USER = "device";
    public static final String DEVICE_PASSWORD = "devicepass";
    public static final String VENDOR_USER = "vendor";
    public static final String VENDOR_PASSWORD = "vendorpass";

    private StubServer() {
    }

    public static XMPPTCPConnectionConfiguration config(String user, String password, String resource) {
        return XMPPTCPConnectionConfiguration.builder()
                .setServiceName("localhost")
                .setHost("127.0.0.1")
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, password)
                .setResource(resource)
                .build();
    }
}
