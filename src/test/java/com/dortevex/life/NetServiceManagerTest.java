/*
 * Drives NetServiceManager's mDNS discovery end to end under Robolectric, against a DeviceStub
 * that advertises one service named robot on port 5222. Each Recorder turns every listener
 * callback into a line of text. Support.until pumps the main looper until an expected line
 * appears, so the order of lines is the order in which callbacks reached the listener. The single
 * test walks through start, add, resolve, cache refresh, replay to a late listener and stop. It
 * ends by checking that repeated connectivity broadcasts leave no JmDNS socket listener thread
 * alive after stop.
 */
package com.dortevex.life;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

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

    /** Records what a discovery listener is told. */
    static class Recorder implements NetServiceManager.DiscoveryServiceListener {
        /**
         * A copy-on-write list lets the test thread read and clear the events while callbacks add
         * to it from any thread.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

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
            // The port is part of the line so the test can tell a resolved event from a bare one;
            // 5222 is the port DeviceStub.advertise registers.
            events.add("resolved " + event.getName() + " " + event.getInfo().getPort());
        }
    }

    /** JmDNS instances still open in this process, one socket listener thread each. */
    private static long openInstances() {
        // Zero means no listener thread is left alive; a thread that has died but is still named
        // does not count because of the isAlive filter.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith("SocketListener(")).count();
    }

    @Test
    public void findsResolvesAndStops() throws Exception {
        DeviceStub device = new DeviceStub(StubServer.DEVICE_USER, StubServer.DEVICE_PASSWORD, "m1", "1.0");
        // The service is registered before discovery starts, so the first query can already find
        // it.
        device.advertise(TYPE, "robot");
        Support.wifiConnected();
        NetServiceManager nsm = (NetServiceManager) RuntimeEnvironment.getApplication()
                .getSystemService(NetServiceManager.NSM_SERVICE);
        Recorder first = new Recorder();
        List<String> events = first.events;
        nsm.discoveryService(TYPE, first);
        Support.until(() -> events.contains("added robot"));
        // Index 0 checks that the start callback came before anything else, including the add
        // awaited just above.
        assertEquals("started " + TYPE, events.get(0));

        nsm.resolveService(TYPE, "robot");
        Support.until(() -> events.contains("resolved robot 5222"));

        // Clearing first makes the indexOf and lastIndexOf below see only events caused by the
        // refresh.
        events.clear();
        // Dropping the cache removes the service; the fresh query finds it again.
        nsm.refreshSearchService();
        // A resolve must come after the removal: for [removed robot, added robot, resolved robot
        // 5222], lastIndexOf gives 2 and indexOf gives 0, so the wait ends; a resolve that arrived
        // before the removal would not count.
        Support.until(() -> events.contains("removed robot")
                && events.lastIndexOf("resolved robot 5222") > events.indexOf("removed robot"));

        // A listener added while discovery runs gets the known services replayed, resolved, even
        // when discovery stops before the replay reaches the main thread.
        Recorder second = new Recorder() {
            // Unlike the plain Recorder, this one records the port with the add, so "added robot
            // 5222" proves the replayed event already carried resolved info.
            @Override
            public void serviceAdded(ServiceEvent event) {
                this.events.add("added " + event.getName() + " " + event.getInfo().getPort());
            }
        };
        nsm.discoveryService(TYPE, second);
        // The sleep does not pump the main looper, so anything posted for the main thread is still
        // queued when stop is called and runs only in the until below.
        Thread.sleep(500);
        nsm.stop();
        // events belongs to the first listener, which is expected to hear the stop; the replay is
        // checked on the second listener's own list.
        Support.until(() -> events.contains("stop " + TYPE) && second.events.contains("added robot 5222"));
        device.close();

        // Connectivity broadcasts back to back make one instance, which stop closes.
        Support.until(() -> openInstances() == 0);
        events.clear();
        for (int i = 0; i < 3; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The test expects a connectivity broadcast to start discovery again and report it to the
        // first listener.
        Support.until(() -> events.contains("started " + TYPE));
        // The pause gives any extra instances from the repeated broadcasts time to open before
        // stop, so the final wait would catch one left open.
        Thread.sleep(1000);
        nsm.stop();
        Support.until(() -> openInstances() == 0);
    }
}
