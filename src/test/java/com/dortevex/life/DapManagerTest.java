/*
 * Tests DapManager's Wi-Fi access-point discovery against Robolectric's shadow WifiManager. Each
 * simulated scan replaces the scan results, broadcasts that results are available and drains the
 * main looper, so the manager's callbacks have run before the asserts. One listener records every
 * callback as text, which gives the order of the start, found, lost and stop events.
 */
package com.dortevex.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dortevex.life.core.DapManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DapManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final DapManager.DapDiscoveryListener listener = new DapManager.DapDiscoveryListener() {
        @Override
        public void onDapDiscoveryStarted(DapManager.DAPInfo info) {
            events.add("started " + info.ssidPattern);
        }

        @Override
        public void onDapDiscoveryStopped(DapManager.DAPInfo info) {
            events.add("stopped " + info.ssidPattern);
        }

        @Override
        public void onDapInfoFound(DapManager.DAPInfo info) {
            events.add("found " + info.ssid);
        }

        @Override
        public void onDapInfoLost(DapManager.DAPInfo info) {
            events.add("lost " + info.ssid);
        }
    };

    private static ScanResult network(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        return result;
    }

    private void scan(ScanResult... results) {
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Without idling, the broadcast receiver would not yet have run when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findsLosesAndStops() {
        DapManager dap = (DapManager) app.getSystemService(DapManager.DAP_SERVICE);
        wifi.setWifiEnabled(true);
        ScanResult a = network("Life-A", "aa:aa:aa:aa:aa:01");
        ScanResult b = network("Life-B", "aa:aa:aa:aa:aa:02");
        // These results are present before discovery starts; Home never matches the pattern.
        scan(a, network("Home", "cc:cc:cc:cc:cc:01"));

        dap.discoverServices("Life-.*", listener);
        shadowOf(Looper.getMainLooper()).idle();
        scan(a, b);
        assertEquals(2, dap.getDapInfos(listener).size());
        // Life-A drops out of the results, so it is reported lost and only Life-B remains.
        scan(b);
        assertEquals("Life-B", dap.getDapInfos(listener).get(0).ssid);
        // With Wi-Fi off, the empty scan reports Life-B lost before the stop event.
        wifi.setWifiEnabled(false);
        scan();
        dap.stopServiceDiscovery(listener);
        assertEquals(Arrays.asList("started Life-.*", "found Life-A", "found Life-B", "lost Life-A",
                "lost Life-B", "stopped Life-.*"), events);
    }

    @Test
    public void rulesOfDiscovery() {
        // A separate instance built directly, not the one returned by getSystemService.
        DapManager dap = new DapManager(app);
        shadowOf(wifi).setScanResults(Arrays.asList(network("Life-A", "aa:aa:aa:aa:aa:01"),
                network("Home", "bb:bb:bb:bb:bb:01")));
        // A BSSID pattern decides on its own, over the SSID pattern.
        dap.discoverServices("Life-.*", "bb:.*", listener);
        // Results already in place count at once, without any broadcast.
        assertEquals(1, dap.getDapInfos(listener).size());
        assertEquals("Home", dap.getDapInfos(listener).get(0).ssid);

        // The same listener cannot start a second discovery while its first is running.
        assertThrows(IllegalArgumentException.class, () -> dap.discoverServices("Life-.*", listener));
        dap.stopServiceDiscovery(listener);
        // After stopping, an empty SSID pattern is refused.
        assertThrows(IllegalArgumentException.class, () -> dap.discoverServices("", listener));
    }
}
