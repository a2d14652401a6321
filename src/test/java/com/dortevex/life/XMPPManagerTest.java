/*
 * Checks XMPPManager's connection bookkeeping against the local XMPP server. A successful sign-in
 * is stored under a key equal to the connection's hashCode, and disconnect both closes and forgets
 * it. A wrong password must be reported through connectionClosedOnError and leave nothing stored
 * under the returned key.
 */
package com.dortevex.life;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortevex.life.core.XMPPManager;
import com.dortevex.life.stubs.StubServer;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMPPManagerTest {

    @Test
    public void signsInAndOut() throws Exception {
        XMPPConnection connection = Support.signIn(StubServer.APP_USER, StubServer.APP_PASSWORD);
        assertTrue(connection.isAuthenticated());
        XMPPManager manager = Support.xmppManager();
        // The manager is expected to key connections by hashCode, the same key the other tests
        // pass to disconnect.
        int key = connection.hashCode();
        assertSame(connection, manager.getXMPPConnection(key));

        manager.disconnect(key);
        // Disconnect must close the connection, not only drop it from the manager.
        assertFalse(connection.isConnected());
        assertNull(manager.getXMPPConnection(key));
    }

    @Test
    public void wrongPasswordClosesOnError() throws Exception {
        final Exception[] error = new Exception[1];
        XMPPManager manager = Support.xmppManager();
        int key = manager.addXMPPTCPConnection(StubServer.config(StubServer.APP_USER, "wrong", "phone"));
        manager.connection(key, new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                error[0] = e;
            }
        });
        // Only the error is awaited; if it never comes, until fails the test after 20 seconds.
        Support.until(() -> error[0] != null);
        // A failed login must not leave a connection stored under the key that
        // addXMPPTCPConnection returned.
        assertNull(manager.getXMPPConnection(key));
    }
}
