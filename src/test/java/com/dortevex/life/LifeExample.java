/*
 * Runs the library once from start to end and prints each result. A device signs in, listens on
 * the LAN and advertises over mDNS. The app then signs in, receives the device's online event in
 * RobotProvider, restores the device and queries firmware from VendorServerStub. After that it
 * finds the device by LAN discovery and by mDNS before signing out. Each stage waits on a flag or
 * an event count with Support.until before the next begins, and each discovery is stopped once it
 * has found the device.
 */
package com.dortevex.life;

import android.content.Context;

import com.dortevex.life.core.LANServiceManager;
import com.dortevex.life.core.NetServiceManager;
import com.dortevex.life.core.XMPPManager;
import com.dortevex.life.iot.CommandService;
import com.dortevex.life.iot.Firmwares;
import com.dortevex.life.stubs.DeviceStub;
import com.dortevex.life.stubs.StubServer;
import com.dortevex.life.stubs.VendorServerStub;

import java.util.Map;

import javax.jmdns.ServiceEvent;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: one short run of the library as an app uses it, hosted by Robolectric. Not a test;
 * it prints what the library reports. Start it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class LifeExample {
    /**
     * The mDNS service type the device advertises and the discovery searches for.
     */
    private static final String TYPE = "_life._tcp.local.";

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The three managers come from the application by name, as an app would get them.
        XMPPManager xmpp = (XMPPManager) app.getSystemService(XMPPManager.XMPP_SERVICE);
        LANServiceManager lan = (LANServiceManager) app.getSystemService(LANServiceManager.LAN_SERVICE);
        NetServiceManager nsm = (NetServiceManager) app.getSystemService(NetServiceManager.NSM_SERVICE);

        // The device stand-in goes online first (in real use it is another host).
        DeviceStub device = new DeviceStub(StubServer.DEVICE_USER, StubServer.DEVICE_PASSWORD, "m1", "1.0");
        device.signIn();
        device.listenLan("127.0.0.1");
        device.advertise(TYPE, "robot");
        VendorServerStub vendor = new VendorServerStub();
        vendor.signIn();
        final RobotProvider robots = Robolectric.setupContentProvider(RobotProvider.class);

        XMPPConnection connection = Support.signIn(StubServer.APP_USER, StubServer.APP_PASSWORD);
        System.out.println("signed in as " + connection.getUser());
        Support.subscribe(connection, "device@localhost");
        VCardManager.getInstanceFor(connection).loadVCard("device@localhost");
        // Subscription and the vCard load come first; the first provider event is then awaited.
        Support.until(() -> !robots.events.isEmpty());
        System.out.println("provider: " + robots.events.get(0));

        Result restored = new Result();
        new CommandService(device.fullJid(), connection).restore(restored);
        restored.await();
        // Prints done when the restore completed, otherwise the exception it ended with.
        System.out.println("restore: " + (restored.exception == null ? "done" : restored.exception));
        // The restore's status event is the second event the provider records.
        Support.until(() -> robots.events.size() > 1);
        System.out.println("provider: " + robots.events.get(1));

        Firmwares query = new Firmwares();
        query.setTo(VendorServerStub.jid());
        Firmwares.FirmwareInfo asked = new Firmwares.FirmwareInfo();
        asked.setJid(device.fullJid());
        query.addFirmwareInfo(asked);
        // Blocks until the vendor answers; each returned entry is printed with its versions and
        // URL.
        Firmwares answer = (Firmwares) connection.createPacketCollectorAndSend(query).nextResultOrThrow();
        for (Firmwares.FirmwareInfo info : answer.getFirmwareInfos()) {
            System.out.println("firmware: " + info.getJid() + " model " + info.getModel() + " " + info.getCurVersion()
                    + " -> " + info.getLastVersion() + ", can upgrade " + info.isCanUpgrade() + ", " + info.getUrl());
        }

        Support.wifiConnected();
        // One-element arrays let the anonymous listeners set a flag that the waiting lambda reads.
        final boolean[] lanDone = new boolean[1];
        lan.addListener(new LANServiceManager.LanDiscoveryListener() {
            @Override
            public void onLanInfoFound(Map<String, String> deviceInfo) {
                System.out.println("LAN found: " + deviceInfo);
                lanDone[0] = true;
            }

            @Override
            public void onLanInfoLost(Map<String, String> deviceInfo) {
                System.out.println("LAN lost: " + deviceInfo);
            }
        });
        lan.asyncDiscoveryServices();
        // Only the first found device is awaited; LAN discovery is then stopped before mDNS
        // starts.
        Support.until(() -> lanDone[0]);
        lan.stopDiscovery();

        final boolean[] mdnsDone = new boolean[1];
        nsm.discoveryService(TYPE, new NetServiceManager.DiscoveryServiceListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                System.out.println("mDNS started: " + serviceType);
            }

            @Override
            public void onDiscoveryStop(String serviceType) {
                System.out.println("mDNS stopped: " + serviceType);
            }

            @Override
            public void serviceAdded(ServiceEvent event) {
                System.out.println("mDNS added: " + event.getName());
                // Each added service is resolved, so that its port and model property arrive in
                // serviceResolved.
                nsm.resolveService(event.getType(), event.getName());
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                System.out.println("mDNS removed: " + event.getName());
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                System.out.println("mDNS resolved: " + event.getName() + " port " + event.getInfo().getPort()
                        + " " + event.getInfo().getPropertyString("model"));
                mdnsDone[0] = true;
            }
        });
        Support.until(() -> mdnsDone[0]);
        nsm.stop();

        xmpp.disconnect(connection.hashCode());
        // Prints whether the connection is still up after the manager has disconnected it.
        System.out.println("signed out, connected " + connection.isConnected());
        // The vendor and then the device close after the app has signed out.
        vendor.close();
        device.close();
    }
}
