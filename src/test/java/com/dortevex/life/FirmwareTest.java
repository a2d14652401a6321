/*
 * Tests the firmware query sent to VendorServerStub and the UpgradeService flow it feeds. Each
 * test signs in a device, the vendor and the app, then subscribes the app to the device. The query
 * helper asks about the given JIDs. The upgrade helper records the start, success and fail
 * callbacks in order, so tests wait on the event count and then compare the list.
 */
package com.dortevex.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortevex.life.iot.Firmwares;
import com.dortevex.life.iot.UpgradeService;
import com.dortevex.life.stubs.DeviceStub;
import com.dortevex.life.stubs.StubServer;
import com.dortevex.life.stubs.VendorServerStub;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * A JID for a lamp account on the same resource, which the vendor answers as not upgradable.
     */
    private static final String LAMP = "lamp@localhost/" + DeviceStub.RESOURCE;

    private DeviceStub device;
    private VendorServerStub vendor;
    private XMPPConnection connection;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void signIn() throws Exception {
        device = new DeviceStub(StubServer.DEVICE_USER, StubServer.DEVICE_PASSWORD, "m1", "1.0");
        device.signIn();
        vendor = new VendorServerStub();
        vendor.signIn();
        connection = Support.signIn(StubServer.APP_USER, StubServer.APP_PASSWORD);
        // The device reports its upgrade through its presence, which reaches the app that owns it.
        Support.subscribe(connection, "device@localhost");
    }

    @After
    public void signOut() throws Exception {
        Support.xmppManager().disconnect(connection.hashCode());
        vendor.close();
        device.close();
    }

    private Firmwares query(String... jids) throws Exception {
        // Each FirmwareInfo sent carries only a JID; the answer comes back with the other fields
        // filled.
        Firmwares query = new Firmwares();
        query.setTo(VendorServerStub.jid());
        for (String jid : jids) {
            Firmwares.FirmwareInfo info = new Firmwares.FirmwareInfo();
            info.setJid(jid);
            query.addFirmwareInfo(info);
        }
        // Blocks for the vendor's reply; nextResultOrThrow throws on an error reply or when none
        // arrives in time.
        return (Firmwares) connection.createPacketCollectorAndSend(query).nextResultOrThrow();
    }

    private UpgradeService upgrade(Firmwares.FirmwareInfo info) {
        UpgradeService upgrade = new UpgradeService(connection, info);
        upgrade.setOnUpgradeListener(new UpgradeService.OnUpgradeListener() {
            @Override
            public void startUpgrade() {
                events.add("start");
            }

            @Override
            public void upgradeSucess() {
                events.add("success");
            }

            @Override
            public void upgradeFail(Exception e) {
                events.add("fail");
            }
        });
        upgrade.start();
        return upgrade;
    }

    @Test
    public void queriesAndUpgrades() throws Exception {
        // Three JIDs are asked and two are answered: the unknown one is left out, and the lamp
        // comes back but cannot upgrade.
        Firmwares answer = query(device.fullJid(), LAMP, "nobody@localhost/dev");
        assertEquals(2, answer.getFirmwareInfos().size());
        Firmwares.FirmwareInfo robot = answer.getFirmwareInfo(device.fullJid());
        assertEquals("robot", robot.getType());
        assertEquals("m1", robot.getModel());
        assertEquals("http://localhost/m1-1.1.bin", robot.getUrl());
        assertEquals("rtos", robot.getOs());
        assertEquals("1.1", robot.getLastVersion());
        assertEquals("1.0", robot.getCurVersion());
        assertTrue(robot.isCanUpgrade());
        assertFalse(answer.getFirmwareInfo(LAMP).isCanUpgrade());

        upgrade(robot);
        Support.until(() -> events.size() == 2);
        assertEquals(Arrays.asList("start", "success"), events);
        // The device received an upgrade service whose version is the offered last version, 1.1.
        assertEquals("1.1", device.taken("upgrade").getString("version"));
    }

    @Test
    public void emptyUrlFails() throws Exception {
        Firmwares.FirmwareInfo robot = query(device.fullJid()).getFirmwareInfo(device.fullJid());
        // With the URL emptied, the upgrade still starts and then fails.
        robot.setUrl("");
        upgrade(robot);
        Support.until(() -> events.size() == 2);
        assertEquals(Arrays.asList("start", "fail"), events);
    }

    @Test
    public void noFinishFallsBackAfterThreeMinutes() throws Exception {
        // The device then never reports a finished upgrade, so only the timer can end it.
        device.setFinishUpgrades(false);
        upgrade(query(device.fullJid()).getFirmwareInfo(device.fullJid()));
        // Waits for start first, so the clock moves only after the upgrade has begun.
        Support.until(() -> events.size() == 1);
        // Idling the main looper advances its clock: at 179 seconds nothing more has happened, and
        // one more second, 180 in all, brings the fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertEquals(Arrays.asList("start"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("start", "fail"), events);
    }
}
