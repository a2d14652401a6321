/*
 * Stand-in for a device (robot, appliance): a host that is not rebuilt here. Plain, in-process.
 * It signs in to the stub XMPP server, saves its vCard with MODEL and VERSION, accepts every
 * subscription, answers control sets and reports what changed in its presence, answers the LAN
 * discovery request over UDP and advertises one mDNS service.
 * In real use the device is another host. Here it shares the app's process, so sign it in before
 * any DeviceServiceProvider is created: the providers then track only the app's connections.
 */
package com.dortevex.life.stubs;

import com.dortevex.life.core.DeviceDiscoveryIQ;
import com.dortevex.life.iot.IoTService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class DeviceStub {
    public static final String RESOURCE = "dev";
    private static final long UPGRADE_MILLIS = 1000;

    private final String user;
    private final String password;
    private final String model;
    private String version;
    private XMPPTCPConnection connection;
    private DatagramSocket udp;
    private JmDNS jmdns;
    private boolean finishUpgrades = true;
    /** The last control set taken for each service. */
    private final Map<String, IoTService> taken = new ConcurrentHashMap<>();

    public DeviceStub(String user, String password, String model, String version) {
        this.user = user;
        this.password = password;
        this.model = model;
        this.version = version;
    }

    public String fullJid() {
        return user + "@localhost/" + RESOURCE;
    }

    public IoTService taken(String service) {
        return taken.get(service);
    }

    /** With false, an upgrade reports start but never finish. */
    public void setFinishUpgrades(boolean finishUpgrades) {
        this.finishUpgrades = finishUpgrades;
    }

    public void signIn() throws Exception {
        connection = new XMPPTCPConnection(StubServer.config(user, password, RESOURCE));
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        connection.registerIQRequestHandler(new AbstractIqRequestHandler(IoTService.ELEMENT_NAME,
                IoTService.NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ request) {
                return control((IoTService) request);
            }
        });
        connection.connect().login();
        VCard vCard = new VCard();
        vCard.setField("MODEL", model);
        vCard.setField("VERSION", version);
        VCardManager.getInstanceFor(connection).saveVCard(vCard);
        connection.sendStanza(new Presence(Presence.Type.available));
    }

    private IQ control(IoTService set) {
        String service = set.getService();
        if (!"command".equals(service) && !"upgrade".equals(service)) {
            return IQ.createErrorResponse(set, new XMPPError(XMPPError.Condition.feature_not_implemented));
        }
        // restore=true takes the device back to its starting values: nothing taken.
        if (set.getBoolean("restore")) {
            taken.clear();
        }
        taken.put(service, set);
        try {
            // The result goes first, so the app hears of the changes after its request succeeded.
            connection.sendStanza(IQ.createResultIQ(set));
            if ("command".equals(service)) {
                report(set);
            } else {
                IoTService change = new IoTService(service, null, null);
                change.putString("type", "start");
                report(change);
                // Flashing takes a while on a device; the app hears the finish after its request's answer.
                Thread.sleep(UPGRADE_MILLIS);
                if (finishUpgrades) {
                    String url = set.getString("url");
                    boolean status = model.equalsIgnoreCase(set.getString("model")) && url != null && !url.isEmpty();
                    if (status) {
                        version = set.getString("version");
                    }
                    change = new IoTService(service, null, null);
                    change.putString("type", "finish");
                    change.putBoolean("status", status);
                    report(change);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Sends an available presence that carries the change as its control extension. */
    private void report(final IoTService change) throws Exception {
        Presence presence = new Presence(Presence.Type.available);
        presence.addExtension(new ExtensionElement() {
            @Override
            public String getElementName() {
                return IoTService.ELEMENT_NAME;
            }

            @Override
            public String getNamespace() {
                return IoTService.NAMESPACE;
            }

            @Override
            public CharSequence toXML() {
                return change.getChildElementXML();
            }
        });
        connection.sendStanza(presence);
    }

    /** Answers LAN discovery requests that reach host:1024 until close. */
    public void listenLan(String host) throws SocketException, java.net.UnknownHostException {
        udp = new DatagramSocket(1024, InetAddress.getByName(host));
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        Stanza request = PacketParserUtils.parseStanza(
                                new String(packet.getData(), packet.getOffset(), packet.getLength()));
                        if (!(request instanceof IQ) || ((IQ) request).getType() != IQ.Type.get
                                || !DeviceDiscoveryIQ.NAMESPACE.equals(((IQ) request).getChildElementNamespace())) {
                            continue;
                        }
                        XmlStringBuilder xml = new XmlStringBuilder();
                        xml.halfOpenElement("iq").attribute("type", "result").optAttribute("id", request.getStanzaId());
                        xml.rightAngleBracket();
                        xml.halfOpenElement(DeviceDiscoveryIQ.ELEMENT_NAME).xmlnsAttribute(DeviceDiscoveryIQ.NAMESPACE);
                        xml.rightAngleBracket();
                        xml.element("jid", user + "@localhost").element("model", model).element("version", version);
                        xml.closeElement(DeviceDiscoveryIQ.ELEMENT_NAME).closeElement("iq");
                        byte[] reply = xml.toString().getBytes();
                        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    } catch (Exception e) {
                        // A closed socket ends the loop; anything that is not a request is ignored.
                    }
                }
            }
        }).start();
    }

    /** Advertises one service of the given type on port 5222, on the interface net.mdns.interface names. */
    public void advertise(String type, String name) throws Exception {
        jmdns = JmDNS.create();
        jmdns.registerService(ServiceInfo.create(type, name, 5222, "model=" + model));
    }

    public void close() throws Exception {
        if (connection != null) {
            connection.disconnect();
        }
        if (udp != null) {
            udp.close();
        }
        if (jmdns != null) {
            jmdns.close();
        }
    }
}
