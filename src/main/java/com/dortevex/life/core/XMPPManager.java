/*
 * Keeps a table of Smack XMPP connections keyed by an int handle and drives them on background
 * threads. addXMPPTCPConnection builds a TCP connection and returns its hashCode as the key, and
 * the other methods look the connection up by that key. connection() first probes the host and
 * port read from the app's resources with a plain socket. It then connects, logs in, turns on
 * automatic reconnection and alarm-driven pings, and reports the outcome to a ConnectionListener
 * on the main thread. disconnect() turns those off again and drops the entry.
 */
package com.dortevex.life.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.Async;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;

public class XMPPManager {

	public final static String XMPP_SERVICE = "XMPPManager";

	public final static String TYPE_TCP = "tcp";
	public final static String TYPE_BOSH = "bosh";

	private Context mContext;

	private String mHost;
	private int mPort;

	private final Map<Integer, XMPPConnection> mConnections = new ConcurrentHashMap<Integer, XMPPConnection>();

	private Handler mHandler = new Handler(Looper.getMainLooper());

	public XMPPManager(Context context) {
		mContext = context;

		// Resources are looked up by name at runtime, so the app must define xmpp_host as a string
		// and xmpp_port as an integer; a missing one gives id 0, and getString or getInteger then
		// throws.
		int resID = context.getResources().getIdentifier("xmpp_host", "string", context.getPackageName());
		mHost = context.getResources().getString(resID);

		resID = context.getResources().getIdentifier("xmpp_port", "integer", context.getPackageName());
		mPort = context.getResources().getInteger(resID);

		// Sets up the alarm-driven server ping once, before any connection turns it on.
		ServerPingWithAlarmManager.onCreate(context);
	}

	public int addXMPPTCPConnection(XMPPTCPConnectionConfiguration configuration) {
		XMPPTCPConnection connection = new XMPPTCPConnection(configuration);
		// Callers keep the returned key to reach this connection in every other method.
		int key = connection.hashCode();
		mConnections.put(key, connection);
		return key;
	}

	public XMPPConnection getXMPPConnection(int key) {
		return mConnections.get(key);
	}

	/**
	 * Repeats connect on a background thread until isConnected reports true; errors are only
	 * printed, and an unknown key does nothing.
	 */
	public void connect(int key) {
		final AbstractXMPPConnection connection = (AbstractXMPPConnection) mConnections.get(key);
		if (connection != null) {
			Async.go(new Runnable() {

				@Override
				public void run() {
					while (!connection.isConnected()) {
						try {
							connection.connect();
						} catch (SmackException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XMPPException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * A null listener or an unknown key throws at once on the caller's thread; every later result
	 * reaches the listener through the main thread.
	 */
	public void connection(final int key, final ConnectionListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("listener cannot be null");
		final AbstractXMPPConnection connection = (AbstractXMPPConnection) mConnections.get(key);
		if (connection == null)
			throw new IllegalArgumentException("connection cannot be null");

		Async.go(new Runnable() {

			@Override
			public void run() {
				Socket socket = new Socket();
				Log.e("XMPPManager", "host=" + mHost + ":" + mPort);
				boolean connected = false;
				// Probe the server with a plain socket before starting the XMPP connection
				SocketAddress sockaddr = new InetSocketAddress(mHost, mPort);
				try {
					// With a 6000 ms timeout, a failed probe reports connectionClosedOnError and
					// the method returns without touching the XMPP connection.
					socket.connect(sockaddr, 6000);
					connected = socket.isConnected();
				} catch (final IOException e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.connectionClosedOnError(e);
						}
					});

				} finally {
					try {
						// The probe socket is closed in every case; it only checks that the port
						// accepts TCP.
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (!connected)
					return;

				try {
					connection.connect();

					connection.login();
					// Reconnection and pings are enabled only after login succeeds.
					ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
					ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(true);
					try {
						// Waits one second before reporting authenticated; an interrupt cuts the
						// wait short and is ignored.
						Thread.sleep(1000);
					} catch (Exception e) {
					}

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.authenticated(connection, false);
						}
					});
				} catch (final Exception e) {
					// A failure in connect, login or the setup that follows disconnects and
					// forgets the key, so a retry needs a new addXMPPTCPConnection call.
					connection.disconnect();
					mConnections.remove(key);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.connectionClosedOnError(e);
						}
					});
				}
			}
		});
	}

	public void disconnect(int key) {
		AbstractXMPPConnection connection = (AbstractXMPPConnection) mConnections.get(key);
		if (connection != null) {
			// Automatic reconnection is turned off before disconnecting, so the disconnect is not
			// followed by a reconnect attempt.
			ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
			ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(false);
			connection.disconnect();
			mConnections.remove(key);
		}
	}
}
