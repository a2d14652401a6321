/*
 * Tests LAN discovery end to end with a DeviceStub listening on the loopback address. It also
 * checks that DeviceDiscoveryIQ.parse rejects replies that hold no discovery query. Found and lost
 * maps are collected in copy-on-write lists that the waiting checks read while callbacks add to
 * them.
 */
package com.dortevex.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.dortevex.life.core.DeviceDiscoveryIQ;
import com.dortevex.life.core.LANServiceManager;
import com.dortevex.life.stubs.DeviceStub;
import com.dortevex.life.stubs.StubServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class LANServiceManagerTest {

    @Test
    public void findsAndLosesTheDevice() throws Exception {
        DeviceStub device = new DeviceStub(StubServer.DEVICE_USER, StubServer.DEVICE_PASSWORD, "m1", "1.0");
        device.listenLan("127.0.0.1");
        Support.wifiConnected();
        final List<Map<String, String>> found = new CopyOnWriteArrayList<>();
        final List<Map<String, String>> lost = new CopyOnWriteArrayList<>();
        LANServiceManager lan = (LANServiceManager) RuntimeEnvironment.getApplication()
                .getSystemService(LANServiceManager.LAN_SERVICE);
        lan.addListener(new LANServiceManager.LanDiscoveryListener() {
            @Override
            public void onLanInfoFound(Map<String, String> deviceInfo) {
                found.add(deviceInfo);
            }

            @Override
            public void onLanInfoLost(Map<String, String> deviceInfo) {
                lost.add(deviceInfo);
            }
        });

        lan.asyncDiscoveryServices();
        Support.until(() -> !found.isEmpty());
        Map<String, String> info = found.get(0);
        // The found map holds the device's bare JID, model and version, plus a host entry.
        assertEquals("device@localhost", info.get("jid"));
        assertEquals("m1", info.get("model"));
        assertEquals("1.0", info.get("version"));
        assertNotNull(info.get("host"));

        // Stopping reports each found device as lost with the same map, and found stays at one
        // entry.
        lan.stopDiscovery();
        Support.until(() -> !lost.isEmpty());
        assertEquals(info, lost.get(0));
        assertEquals(1, found.size());
        device.close();
    }

    @Test
    public void replyThatIsNotXmlThrows() {
        // Plain text and an iq with no query both surface as XmlPullParserException.
        assertThrows(XmlPullParserException.class, () -> new DeviceDiscoveryIQ().parse("device here"));
        assertThrows(XmlPullParserException.class, () -> new DeviceDiscoveryIQ().parse("<iq type='result'/>"));
    }
}
