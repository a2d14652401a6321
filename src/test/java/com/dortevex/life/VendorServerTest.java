/*
 * Checks the vendor's IQ handlers over a full XMPP round trip. Before each test, a
 * VendorServerStub account is signed in first, so its handlers are registered before any request
 * reaches it, and then the app account signs in. Each test sends a ClientVersion or AccountReset
 * IQ to the vendor's full jid and checks the reply. After each test, the app connection is
 * disconnected through XMPPManager, using its hashCode as the key, and the vendor is closed.
 */
package com.dortevex.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dortevex.life.core.AccountReset;
import com.dortevex.life.core.ClientVersion;
import com.dortevex.life.stubs.StubServer;
import com.dortevex.life.stubs.VendorServerStub;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VendorServerTest {
    private VendorServerStub vendor;
    private XMPPConnection connection;

    @Before
    public void signIn() throws Exception {
        vendor = new VendorServerStub();
        vendor.signIn();
        connection = Support.signIn(StubServer.APP_USER, StubServer.APP_PASSWORD);
    }

    @After
    public void signOut() {
        Support.xmppManager().disconnect(connection.hashCode());
        vendor.close();
    }

    @Test
    public void oldVersionGetsTheNewest() throws Exception {
        ClientVersion mine = new ClientVersion();
        mine.setTo(VendorServerStub.jid());
        mine.setName("Life");
        mine.setPackageName("com.dortevex.life");
        mine.setVersion("1.0");
        // The collector waits for the first stanza that matches ClientVersion.Filter, and
        // nextResultOrThrow raises an error reply as an exception.
        ClientVersion newest = (ClientVersion) connection
                .createPacketCollectorAndSend(new ClientVersion.Filter(), mine).nextResultOrThrow();
        // The request's version 1.0 differs from the newest listed, 2.0, so the message announces
        // the update instead of saying the app is up to date.
        assertEquals("2.0", newest.getVersion());
        assertEquals("http://localhost/life-2.0.apk", newest.getUrl());
        assertEquals("Life 2.0 is available", newest.getMessage());
    }

    @Test
    public void resetsAKnownAccountOnly() throws Exception {
        IQ reset = new AccountReset(StubServer.DEVICE_USER, "newpass", "password");
        reset.setTo(VendorServerStub.jid());
        connection.createPacketCollectorAndSend(reset).nextResultOrThrow();
        // password reads the vendor's account table, so this shows the reset stored the new
        // password.
        assertEquals("newpass", vendor.password(StubServer.DEVICE_USER));

        // "nobody" is not in the vendor's accounts, so the reply is an item_not_found error, which
        // nextResultOrThrow raises as XMPPErrorException.
        reset = new AccountReset("nobody", "newpass", "password");
        reset.setTo(VendorServerStub.jid());
        try {
            connection.createPacketCollectorAndSend(reset).nextResultOrThrow();
            // Reached only if the unknown account was reset without an error.
            fail();
        } catch (XMPPException.XMPPErrorException e) {
            assertEquals(XMPPError.Condition.item_not_found, e.getXMPPError().getCondition());
        }
    }
}
