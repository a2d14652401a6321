/*
 * Helpers shared by the Robolectric tests. until polls a condition while running the main looper's
 * queued tasks, so work posted to the main thread happens during the wait. signIn and subscribe
 * build on until: signIn waits for XMPPManager to report authenticated or closed on error, and
 * subscribe waits for a roster presence. wifiConnected makes Robolectric report an enabled,
 * connected Wi-Fi.
 */
package com.dortevex.life;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dortevex.life.core.XMPPManager;
import com.dortevex.life.stubs.StubServer;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.roster.Roster;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Waits for what the library reports, and signs the app in as it would. */
public final class Support {
    private Support() {
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition is false, so a condition already true
        // returns at once without running the looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws an AssertionError, which is what ends the loop on timeout.
                fail("timed out");
            }
            // Runs every task queued on the main looper, so callbacks posted there are delivered
            // before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to progress between checks.
            Thread.sleep(20);
        }
    }

    public static XMPPManager xmppManager() {
        return (XMPPManager) RuntimeEnvironment.getApplication().getSystemService(XMPPManager.XMPP_SERVICE);
    }

    /** Signs in through XMPPManager and returns the authenticated connection. */
    public static XMPPConnection signIn(String user, String password) throws Exception {
        // One-element arrays let the anonymous listener store values that the lambda passed to
        // until can read, since captured locals cannot be reassigned.
        final XMPPConnection[] result = new XMPPConnection[1];
        final Exception[] error = new Exception[1];
        XMPPManager manager = xmppManager();
        // addXMPPTCPConnection returns an int key, and connection(key, listener) starts the
        // connection with the resource "phone".
        manager.connection(manager.addXMPPTCPConnection(StubServer.config(user, password, "phone")),
                new AbstractConnectionListener() {
                    @Override
                    public void authenticated(XMPPConnection connection, boolean resumed) {
                        result[0] = connection;
                    }

                    @Override
                    public void connectionClosedOnError(Exception e) {
                        error[0] = e;
                    }
                });
        // Either outcome ends the wait; an error is rethrown so the caller sees its cause, such as
        // a rejected password.
        until(() -> result[0] != null || error[0] != null);
        if (error[0] != null) {
            throw error[0];
        }
        return result[0];
    }

    /** Adds the device to the app's roster, as an app does for a device it owns, and waits for its presence. */
    public static void subscribe(XMPPConnection connection, final String bareJid) throws Exception {
        final Roster roster = Roster.getInstanceFor(connection);
        // The bare jid serves as both the address and the display name, with no groups.
        roster.createEntry(bareJid, bareJid, null);
        // Polls until the device's available presence arrives.
        until(() -> roster.getPresence(bareJid).isAvailable());
    }

    /** Robolectric's Wi-Fi, on and connected (supplicant COMPLETED). */
    public static WifiManager wifiConnected() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The supplicant state is set to COMPLETED, and this info becomes the manager's connection
        // info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        return wifi;
    }
}
