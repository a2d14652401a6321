/*
 * Stand-in for the vendor's server: a server that is not rebuilt here. Plain, in-process.
 * An XMPP account on the stub server that answers the firmware query, the client version query
 * and the account reset from its own small tables.
 */
package com.dortevex.life.stubs;

import com.dortevex.life.core.AccountReset;
import com.dortevex.life.core.ClientVersion;
import com.dortevex.life.iot.Firmwares;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class VendorServerStub {
    public static final String RESOURCE = "server";

    /** Device jid to type, model, url, os, lastVersion, curVersion. */
    private static final Map<String, String[]> FIRMWARES = new HashMap<>();
    /** Package name to name, newest version, url. */
    private static final Map<String, String[]> CLIENTS = new HashMap<>();

    static {
        FIRMWARES.put(StubServer.DEVICE_USER + "@localhost/" + DeviceStub.RESOURCE,
                new String[] {"robot", "m1", "http://localhost/m1-1.1.bin", "rtos", "1.1", "1.0"});
        FIRMWARES.put("lamp@localhost/" + DeviceStub.RESOURCE,
                new String[] {"lamp", "l2", "http://localhost/l2-3.0.bin", "linux", "3.0", "3.0"});
        CLIENTS.put("com.dortevex.life", new String[] {"Life", "2.0", "http://localhost/life-2.0.apk"});
    }

    /** Username to password; a reset sets the password here. */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private XMPPTCPConnection connection;

    public VendorServerStub() {
        accounts.put(StubServer.APP_USER, StubServer.APP_PASSWORD);
        accounts.put(StubServer.DEVICE_USER, StubServer.DEVICE_PASSWORD);
    }

    public static String jid() {
        return StubServer.VENDOR_USER + "@localhost/" + RESOURCE;
    }

    public String password(String username) {
        return accounts.get(username);
    }

    public void signIn() throws Exception {
        connection = new XMPPTCPConnection(StubServer.config(StubServer.VENDOR_USER, StubServer.VENDOR_PASSWORD, RESOURCE));
        connection.registerIQRequestHandler(new Handler(Firmwares.ELEMENT_NAME, Firmwares.NAMESPACE, IQ.Type.get) {
            @Override
            public IQ handleIQRequest(IQ request) {
                XmlStringBuilder xml = new XmlStringBuilder();
                for (Firmwares.FirmwareInfo asked : ((Firmwares) request).getFirmwareInfos()) {
                    String[] row = FIRMWARES.get(asked.getJid());
                    if (row == null) {
                        continue;
                    }
                    xml.halfOpenElement("item").attribute("jid", asked.getJid()).rightAngleBracket();
                    xml.element("type", row[0]).element("model", row[1]).element("url", row[2]).element("os", row[3]);
                    xml.element("canUpgrade", String.valueOf(!row[4].equals(row[5])));
                    xml.element("lastVersion", row[4]).element("curVersion", row[5]);
                    xml.closeElement("item");
                }
                return new Reply(request, xml);
            }
        });
        connection.registerIQRequestHandler(new Handler(ClientVersion.ELEMENT_NAME, ClientVersion.NAMESPACE, IQ.Type.get) {
            @Override
            public IQ handleIQRequest(IQ request) {
                ClientVersion asked = (ClientVersion) request;
                String[] row = CLIENTS.get(asked.getPackageName());
                if (row == null) {
                    return IQ.createErrorResponse(request, new XMPPError(XMPPError.Condition.item_not_found));
                }
                XmlStringBuilder xml = new XmlStringBuilder();
                xml.element("name", row[0]).element("packagename", asked.getPackageName()).element("version", row[1]);
                xml.element("os", "Android").element("url", row[2]);
                xml.element("message", row[1].equals(asked.getVersion()) ? "Life is up to date" : "Life " + row[1] + " is available");
                return new Reply(request, xml);
            }
        });
        connection.registerIQRequestHandler(new Handler(AccountReset.ELEMENT_NAME, AccountReset.NAMESPACE, IQ.Type.set) {
            @Override
            public IQ handleIQRequest(IQ request) {
                Map<String, String> fields = new HashMap<>();
                try {
                    XmlPullParser parser = PacketParserUtils.getParserFor(((UnparsedIQ) request).getContent().toString());
                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            fields.put(parser.getName(), parser.nextText());
                        }
                    }
                } catch (Exception e) {
                    return IQ.createErrorResponse(request, new XMPPError(XMPPError.Condition.bad_request));
                }
                String username = fields.get("username");
                if (username == null || !accounts.containsKey(username)) {
                    return IQ.createErrorResponse(request, new XMPPError(XMPPError.Condition.item_not_found));
                }
                accounts.put(username, fields.get("password"));
                return IQ.createResultIQ(request);
            }
        });
        connection.connect().login();
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private abstract static class Handler extends AbstractIqRequestHandler {
        Handler(String element, String namespace, IQ.Type type) {
            super(element, namespace, type, IQRequestHandler.Mode.async);
        }
    }

    /** A result whose query holds the given children. */
    private static class Reply extends IQ {
        private final CharSequence children;

        Reply(IQ request, CharSequence children) {
            super(request.getChildElementName(), request.getChildElementNamespace());
            this.children = children;
            setType(Type.result);
            setStanzaId(request.getStanzaId());
            setTo(request.getFrom());
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.rightAngleBracket();
            xml.append(children);
            return xml;
        }
    }
}
