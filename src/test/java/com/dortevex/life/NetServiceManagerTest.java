package com.dortevex.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortevex.life.core.NetServiceManager;
import com.dortevex.life.stubs.DeviceStub;
import com.dortevex.life.stubs.StubServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.ServiceEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetServiceManagerTest {
    private static final String TYPE = "_life._tcp.local.";

    @Test
    public void findsResolvesAndStops() throws Exception {
        DeviceStub device = new DeviceStub(StubServer.DEVICE_USER, StubServer.DEVICE_PASSWORD, "m1", "1.0");
        device.advertise(TYPE, "robot");
        Support.wifiConnected();
        final List<String> events = new CopyOnWriteArrayList<>();
        NetServiceManager nsm = (NetServiceManager) RuntimeEnvironment.getApplication()
                .getSystemService(NetServiceManager.NSM_SERVICE);
        nsm.discoveryService(TYPE, new NetServiceManager.DiscoveryServiceListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                events.add("started " + serviceType);
            }

            @Override
            public void onDiscoveryStop(String serviceType) {
                events.add("stop " + serviceType);
            }

            @Override
            public void serviceAdded(ServiceEvent event) {
                events.add("added " + event.getName());
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                events.add("removed " + event.getName());
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                events.add("resolved " + event.getName() + " " + event.getInfo().getPort());
            }
        });
        Support.until(() -> events.contains("added robot"));
        assertEquals("started " + TYPE, events.get(0));

        nsm.resolveService(TYPE, "robot");
        Support.until(() -> events.contains("resolved robot 5222"));

        events.clear();
        // Dropping the cache removes the service; the fresh query finds it again.
        nsm.refreshSearchService();
        Support.until(() -> events.contains("removed robot")
                && events.lastIndexOf("resolved robot 5222") > events.indexOf("removed robot"));

        nsm.stop();
        Support.until(() -> events.contains("stop " + TYPE));
        device.close();
    }
}
