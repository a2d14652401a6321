/*
 * Tests CommandService.restore against a signed-in DeviceStub, once for a reachable full JID and
 * once for an unreachable one. It also checks that IoTService parses one set element the same way
 * as an IQ child and as a presence extension. Each test gets a fresh device and app connection,
 * both closed afterwards.
 */
package com.dortevex.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortevex.life.iot.CommandService;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.stubs.DeviceStub;
import com.dortevex.life.stubs.StubServer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandServiceTest {
    /**
     * One string value and one boolean value, so the typed getters can be checked in both
     * directions.
     */
    private static final String SET = "<set xmlns='urn:xmpp:iot:control' service='upgrade'>"
            + "<string name='model' value='m1'/><boolean name='status' value='true'/></set>";

    private DeviceStub device;
    private XMPPConnection connection;

    @Before
    public void signIn() throws Exception {
        device = new DeviceStub(StubServer.DEVICE_USER, StubServer.DEVICE_PASSWORD, "m1", "1.0");
        device.signIn();
        connection = Support.signIn(StubServer.APP_USER, StubServer.APP_PASSWORD);
    }

    @After
    public void signOut() throws Exception {
        // The connection is disconnected through the manager, by its hash code, before the device
        // closes.
        Support.xmppManager().disconnect(connection.hashCode());
        device.close();
    }

    @Test
    public void restoreReachesTheDevice() throws Exception {
        Result result = new Result();
        new CommandService(device.fullJid(), connection).restore(result);
        assertNotNull(result.await().completed);
        // Checks that the device received the service under CommandService.SERVICE_NAEM with
        // restore set to true.
        assertTrue(device.taken(CommandService.SERVICE_NAEM).getBoolean("restore"));
    }

    @Test
    public void restoreToAnOfflineDeviceFails() throws Exception {
        Result result = new Result();
        // No session uses this resource, so the request ends in the exception path instead of
        // complete.
        new CommandService("device@localhost/gone", connection).restore(result);
        assertNotNull(result.await().exception);
    }

    @Test
    public void parsesTheSetAsIqAndAsPresenceExtension() throws Exception {
        IoTService iq = (IoTService) PacketParserUtils.parseStanza("<iq type='set' id='1'>" + SET + "</iq>");
        Presence presence = (Presence) PacketParserUtils.parseStanza("<presence>" + SET + "</presence>");
        IoTService extension = presence.getExtension(IoTService.ELEMENT_NAME, IoTService.NAMESPACE);
        for (IoTService service : new IoTService[] {iq, extension}) {
            assertEquals("upgrade", service.getService());
            assertEquals("m1", service.getString("model"));
            assertTrue(service.getBoolean("status"));
            // A boolean is not read as a string, nor a string as a boolean.
            assertNull(service.getString("status"));
            assertFalse(service.getBoolean("model"));
        }
    }
}
