/*
 * Configures the Smack XMPP library for this app. It registers IQ and extension providers by
 * element name and namespace and copies DEBUG into Smack's configuration. It also installs strict
 * hostname verification and Android Base64 encoders, and sets a factory giving each connection an
 * AndroidDebugger. LifeApplication's static block calls init once, after assigning DEBUG.
 */
package com.dortevex.life.core;

import com.dortevex.life.iot.IoTService;

import java.io.Reader;
import java.io.Writer;
import java.util.List;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.initializer.SmackInitializer;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smack.util.stringencoder.Base64UrlSafeEncoder;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64Encoder;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64UrlSafeEncoder;
import org.jivesoftware.smackx.debugger.android.AndroidDebugger;
import org.jivesoftware.smackx.iqversion.provider.VersionProvider;

public class LifeKit implements SmackInitializer {
    public static boolean DEBUG = false;

    public static void init() {

        ProviderManager.addIQProvider("query", "jabber:iq:version", new VersionProvider());
        // IoTService is registered as both IQ and extension provider under one element and
        // namespace, so it parses as a whole IQ or inside another stanza.
        ProviderManager.addIQProvider(IoTService.ELEMENT_NAME, IoTService.NAMESPACE, new IoTService.Provider());
        ProviderManager.addExtensionProvider(IoTService.ELEMENT_NAME, IoTService.NAMESPACE, new IoTService.ExtensionProvider());
        ProviderManager.addIQProvider(ClientVersion.ELEMENT_NAME, ClientVersion.NAMESPACE, new ClientVersion.Provider());
        SmackConfiguration.DEBUG = DEBUG;
        // Runs the hostname and encoder setup on a fresh instance; a SmackInitializer can also be
        // invoked by Smack itself.
        new LifeKit().initialize();
        SmackConfiguration.setDebuggerFactory(new SmackDebuggerFactory() {
            @Override
            public SmackDebugger create(XMPPConnection connection, Writer writer, Reader reader)
                    throws IllegalArgumentException {
                return new AndroidDebugger(connection, writer, reader);
            }
        });
    }

    /**
     * @return always null.
     */
    public List<Exception> initialize() {
        // Server certificate host names are checked with the Apache strict rules.
        SmackConfiguration.setDefaultHostnameVerifier(new StrictHostnameVerifier());

        // Smack's Base64 helpers delegate to these Android-backed encoders.
        Base64.setEncoder(AndroidBase64Encoder.getInstance());
        Base64UrlSafeEncoder.setEncoder(AndroidBase64UrlSafeEncoder.getInstance());
        return null;
    }

}
