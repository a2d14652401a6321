/*
 * Follows one device through its online, status and offline events as reported to content
 * providers. RobotProvider records events as text. LampProvider lists only another model, and the
 * test expects it to record nothing.
 */
package com.dortevex.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortevex.life.iot.CommandService;
import com.dortevex.life.stubs.DeviceStub;
import com.dortevex.life.stubs.StubServer;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceProviderTest {

    /** Supports a model that the device stand-in is not. */
    public static class LampProvider extends RobotProvider {
        @Override
        public List<String> getSupportModel() {
            return Arrays.asList("l2");
        }
    }

    @Test
    public void reportsOnlineStatusAndOffline() throws Exception {
        // The device (another host in real use) is online first; the providers are created before
        // the app signs in, as Android creates them at start.
        DeviceStub device = new DeviceStub(StubServer.DEVICE_USER, StubServer.DEVICE_PASSWORD, "M1", "1.0");
        device.signIn();
        final RobotProvider robots = Robolectric.setupContentProvider(RobotProvider.class);
        LampProvider lamps = Robolectric.setupContentProvider(LampProvider.class);
        XMPPConnection connection = Support.signIn(StubServer.APP_USER, StubServer.APP_PASSWORD);
        // The bare JID that the events name, without the resource used for commands.
        String jid = "device@localhost";

        // Subscribing and loading the device's vCard come before the first event, which reads
        // online, then the JID, model and version.
        Support.subscribe(connection, jid);
        VCardManager.getInstanceFor(connection).loadVCard(jid);
        Support.until(() -> robots.events.size() == 1);
        assertEquals("online " + jid + " m1 1.0", robots.events.get(0));

        Result restored = new Result();
        // The restore leads to a status event whose text carries command before the model and
        // version.
        new CommandService(device.fullJid(), connection).restore(restored);
        restored.await();
        Support.until(() -> robots.events.size() == 2);
        assertEquals("status " + jid + " command m1 1.0", robots.events.get(1));

        // Closing the device's session yields the offline event.
        device.close();
        Support.until(() -> robots.events.size() == 3);
        assertEquals("offline " + jid + " m1 1.0", robots.events.get(2));
        // LampProvider's model list holds only l2, and no event reaches it.
        assertTrue(lamps.events.isEmpty());
        Support.xmppManager().disconnect(connection.hashCode());
    }
}
