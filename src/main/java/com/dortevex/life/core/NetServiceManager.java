/*
 * Runs mDNS service discovery with JmDNS while Wi-Fi is associated, and relays its events to
 * per-type listener lists on the main thread. A broadcast receiver registered in the constructor
 * watches Wi-Fi and connectivity changes. On connect it starts an MDNSTask thread that creates the
 * shared JmDNS instance and attaches one internal ServiceListener for each registered type. On
 * disconnect it tells the listeners discovery stopped and closes the instance. discoveryService
 * registers a listener and either starts that thread or, if JmDNS already exists, subscribes the
 * type and replays the services already known; mJmDNS, mWiFiConnected and mServiceListeners are
 * shared between the receiver, caller threads and worker threads.
 */
package com.dortevex.life.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.DNSEntry;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;
import javax.jmdns.impl.tasks.resolver.ServiceResolver;

public class NetServiceManager {
	public final static String NSM_SERVICE = "nsm";

	private Context mContext;
	/**
	 * Null whenever no mDNS session is open; it is written by MDNSTask, the receiver and stop(),
	 * which run on different threads, hence volatile.
	 */
	private volatile JmDNS mJmDNS;
	private MDNSTask mMdnsTask;
	/**
	 * Tracks whether the supplicant state was COMPLETED at the last check; MDNSTask reads it
	 * before and after creating JmDNS.
	 */
	private volatile boolean mWiFiConnected;
	/**
	 * Maps each service type to its listeners; the lists are copy-on-write so the main thread can
	 * iterate them while other threads add or remove entries.
	 */
	private Map<String, List<DiscoveryServiceListener>> mServiceListeners = new ConcurrentHashMap<String, List<DiscoveryServiceListener>>();
	/**
	 * Used to deliver discovery callbacks on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public NetServiceManager(Context context) {
		this.mContext = context;

		IntentFilter filter = new IntentFilter();  
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Field initializers, including mReceiver below, run before this constructor body, so the
		// receiver passed here is already built.
		context.registerReceiver(mReceiver, filter);  
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.e("NSM", "BroadcastReceiver");
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Anything short of a completed supplicant handshake, such as a connection that is
			// still authenticating, counts as disconnected.
			if (wifiInfo == null || wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
				mWiFiConnected = false;
				if (mJmDNS == null)
					return;
				Log.e("NSM", "mJmDNS.close");
				// Listeners hear onDiscoveryStop before the instance is closed, and they are
				// called directly on the receiver's thread rather than through mHandler.
				Set<String> types = mServiceListeners.keySet();
				for (String type : types) {
					List<DiscoveryServiceListener> serviceListeners = mServiceListeners.get(type);
					if (serviceListeners != null) {
						for (DiscoveryServiceListener listener : serviceListeners) {
							listener.onDiscoveryStop(type);
						}
					}
				}

				try {
					mJmDNS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mJmDNS = null;
			}
			else {
				mWiFiConnected = true;
				// Skips starting a thread when an instance exists or a previous MDNSTask has not
				// finished, so repeated broadcasts do not start several creators.
				if (mJmDNS == null && (mMdnsTask == null || !mMdnsTask.isRunning())) {
					mMdnsTask = new MDNSTask();
					mMdnsTask.start();
				}
			}
		}
	};

	/**
	 * Asks JmDNS to resolve one named service; it does nothing while no session is open.
	 */
	public void resolveService(String type, String name) {
		if (mJmDNS != null)
			mJmDNS.requestServiceInfo(type, name);
	}

	public void refreshSearchService() {
		if (mJmDNS == null)
			return;

		// The cast gives access to the cache and to updateRecord, which exist only on the
		// implementation class.
		JmDNSImpl jmDNS = (JmDNSImpl) mJmDNS;

		// Expire and drop every cached record so services are looked up again
		for (DNSEntry d : jmDNS.getCache().allValues()) {
			try {
				DNSRecord r = (DNSRecord) d;
				// Each record goes through updateRecord with Remove, with a time five minutes
				// ahead of now, and is then dropped from the cache; a failure on one entry, such
				// as one that is not a DNSRecord, is ignored and the loop goes on.
				jmDNS.updateRecord(System.currentTimeMillis() + 300000L, r, JmDNSImpl.Operation.Remove);
				jmDNS.getCache().removeDNSEntry(r);
			} catch (Exception ex) {

			}
		}

		// The cache is cleared even without Wi-Fi, but new queries are sent only while connected.
		if (!mWiFiConnected)
			return;

		Set<String> types = mServiceListeners.keySet();
		for (String type : types) {
			// One ServiceResolver thread per registered type sends fresh queries for that type.
			new Thread(new ServiceResolver(jmDNS, type)).start();
		}

	}

	/**
	 * A null type or listener is ignored; otherwise the listener is registered even when discovery
	 * cannot start yet, so a later Wi-Fi connect picks it up.
	 */
	public void discoveryService(final String type, final DiscoveryServiceListener listener) {
		if (type == null || listener == null)
			return;
		List<DiscoveryServiceListener> serviceListeners = mServiceListeners.get(type);
		if (serviceListeners == null) {
			serviceListeners = new CopyOnWriteArrayList<DiscoveryServiceListener>();
			mServiceListeners.put(type, serviceListeners);
		}

		// Removing and then adding keeps one entry per listener and moves a re-registered listener
		// to the end.
		serviceListeners.remove(listener);
		serviceListeners.add(listener);

		// The local copy lets the worker thread keep using this instance even if mJmDNS is cleared
		// meanwhile.
		final JmDNS jmDNS = mJmDNS;
		if (jmDNS == null) {
			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null || wifiInfo.getSupplicantState() != SupplicantState.COMPLETED)
				return;
			// The flag is set here as well because a broadcast may not have arrived yet; the new
			// MDNSTask subscribes this type along with the others.
			mWiFiConnected = true;
			if (mMdnsTask == null || !mMdnsTask.isRunning()) {
				mMdnsTask = new MDNSTask();
				mMdnsTask.start();
			}
		}
		else if (mWiFiConnected) {
			new Thread(new Runnable() {

				@Override
				public void run() {

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onDiscoveryStarted(type);
						}
					});


					// Removing first keeps the shared mServiceListener from being attached twice
					// for one type.
					jmDNS.removeServiceListener(type, mServiceListener);
					jmDNS.addServiceListener(type, mServiceListener);

					// list waits for answers, which is why this runs on its own thread; the
					// services found are replayed only to this listener, as serviceAdded events.
					final ServiceInfo[] infos = jmDNS.list(type);

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							for (ServiceInfo info : infos) {
								ServiceEvent serviceEvent = new ServiceEventImpl((JmDNSImpl) jmDNS, type, info.getName(), info);
								listener.serviceAdded(serviceEvent);
							}
						}
					});
				}
			}
			).start();
		}
	}

	/**
	 * When a type's list becomes empty, the type is dropped and its JmDNS subscription is removed;
	 * onDiscoveryStop is not sent here.
	 */
	public void stopDiscoveryService(ServiceListener listener) {
		Set<String> types = mServiceListeners.keySet();
		for (String type : types) {
			List<DiscoveryServiceListener> serviceListeners = mServiceListeners.get(type);
			if (serviceListeners != null && serviceListeners.contains(listener)) {
				serviceListeners.remove(listener);
				if (serviceListeners.isEmpty()) {
					mServiceListeners.remove(type);
					if (mJmDNS != null)
						mJmDNS.removeServiceListener(type, mServiceListener);
				}
			}
		}
	}

	/**
	 * Registrations are kept, so a later Wi-Fi broadcast or discoveryService call starts discovery
	 * again for the same types.
	 */
	public void stop() {
		mWiFiConnected = false;
		if (mJmDNS == null)
			return;
		try {
			mJmDNS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Set<String> types = mServiceListeners.keySet();
		for (String type : types) {
			List<DiscoveryServiceListener> serviceListeners = mServiceListeners.get(type);
			if (serviceListeners != null) {
				for (DiscoveryServiceListener listener : serviceListeners) {
					listener.onDiscoveryStop(type);
				}
			}
		}
		mJmDNS = null;
	}

	/**
	 * A single listener is attached to JmDNS for every type; it looks up the current list for the
	 * event's type and replays the event to each entry on the main thread, and it drops events for
	 * types that are no longer registered.
	 */
	private ServiceListener mServiceListener = new ServiceListener() {

		@Override
		public void serviceAdded(final ServiceEvent serviceEvent) {
			final List<DiscoveryServiceListener> serviceListeners = mServiceListeners.get(serviceEvent.getType());
			if (serviceListeners != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (ServiceListener listener : serviceListeners) {
							listener.serviceAdded(serviceEvent);
						}
					}
				});
			}
		}

		@Override
		public void serviceRemoved(final ServiceEvent serviceEvent) {
			final List<DiscoveryServiceListener> serviceListeners = mServiceListeners.get(serviceEvent.getType());
			if (serviceListeners != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (ServiceListener listener : serviceListeners) {
							listener.serviceRemoved(serviceEvent);
						}
					}
				});
			}
		}

		@Override
		public void serviceResolved(final ServiceEvent serviceEvent) {
			final List<DiscoveryServiceListener> serviceListeners = mServiceListeners.get(serviceEvent.getType());

			if (serviceListeners != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (ServiceListener listener : serviceListeners) {
							listener.serviceResolved(serviceEvent);
						}
					}
				});
			}
		}

	};

	/**
	 * Creates the shared JmDNS instance off the main thread and subscribes each registered type;
	 * an IOException clears the field and the loop tries again while Wi-Fi stays connected.
	 */
	class MDNSTask extends Thread {
		// Running from construction, so a check made before the thread starts sees it.
		private volatile boolean running = true;

		public boolean isRunning() {
			return running;
		}

		@Override
		public void run() {
			// Keep trying to create the JmDNS instance while Wi-Fi stays connected
			while (true) {
				try {
					if (!mWiFiConnected || mJmDNS != null)
						break;
					JmDNS jmDNS = JmDNS.create();
					mJmDNS = jmDNS;
					// A Wi-Fi drop or stop while create ran found no instance to close.
					if (!mWiFiConnected) {
						jmDNS.close();
						mJmDNS = null;
						break;
					}
					Set<String> types = mServiceListeners.keySet();
					for (String type : types) {
						final List<DiscoveryServiceListener> serviceListeners = mServiceListeners.get(type);
						if (serviceListeners != null) {
							// onDiscoveryStarted is queued before the type is subscribed, so it
							// reaches listeners ahead of that type's first relayed event.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									for (DiscoveryServiceListener listener : serviceListeners) {
										listener.onDiscoveryStarted(type);
									}
								}
							});
						}
						jmDNS.addServiceListener(type, mServiceListener);
					}
					break;
				} catch (IOException e) {
					e.printStackTrace();
					mJmDNS = null;

					continue;
				}
			}
			// Cleared once the loop ends, which lets the receiver or discoveryService start a new
			// task.
			running = false;
		}
	}

	/**
	 * Adds start and stop notices to JmDNS's ServiceListener; added, removed and resolved events
	 * are relayed to it unchanged.
	 */
	public static interface DiscoveryServiceListener extends ServiceListener {

		public void onDiscoveryStarted(String serviceType);
		public void onDiscoveryStop(String serviceType);
	}
}
