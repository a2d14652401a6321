/*
 * Finds devices on the local Wi-Fi network by sending one UDP discovery request to a configured
 * host and collecting replies into a per-host cache. Found and lost events go to registered
 * listeners on the main thread. A connectivity broadcast or asyncDiscoveryServices starts a scan
 * on a background thread, and the mSearching flag keeps scans from overlapping. After replies
 * stop, cached hosts that did not answer are probed over TCP and reported lost if unreachable.
 * stopDiscovery, or a scan without a completed Wi-Fi connection, reports every cached device lost.
 */
package com.dortevex.life.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 同一网段服务查找
 */
public class LANServiceManager {
    /**
     * Key under which LifeApplication.getSystemService builds and returns this manager.
     */
    public static final String LAN_SERVICE = "LanManager";
    private Context mContext;
    private WifiManager mWiFiManager;
    private String mLanHost;
    /**
     * Listener callbacks are posted here so they run on the main thread, not on scan or probe
     * threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public LANServiceManager(Context context) {
        super();
        mContext = context;
        mWiFiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Resource lan_host (string) names the address that the discovery request goes to.
        int resID = context.getResources().getIdentifier("lan_host", "string", context.getPackageName());
        mLanHost = context.getResources().getString(resID);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Any connectivity change triggers the receiver below, which starts a scan unless one is
        // already running.
        mContext.registerReceiver(mReceiver, filter);

    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mSearching) {
                asyncDiscoveryServices();
            }
        }
    };
    /**
     * Listeners can be added or removed while a main-thread callback iterates, because iteration
     * works on a snapshot.
     */
    private List<LanDiscoveryListener> listeners = new CopyOnWriteArrayList<LanDiscoveryListener>();

    public void addListener(LanDiscoveryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LanDiscoveryListener listener) {
        listeners.remove(listener);
    }

    public static interface LanDiscoveryListener {
        void onLanInfoFound(Map<String, String> deviceInfo);

        void onLanInfoLost(Map<String, String> deviceInfo);
    }

    /**
     * Returns at once if a scan is running; otherwise runs discoveryLanServices on a new thread,
     * which repeats the check under a lock.
     */
    public void asyncDiscoveryServices() {
        if (mSearching) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                discoveryLanServices();

            }
        }).start();
    }

    /**
     * Blocks on network I/O for the whole scan, so it is run off the main thread, as
     * asyncDiscoveryServices does.
     */
    public void discoveryLanServices() {
        // Test-and-set under the lock, so of two concurrent callers only one proceeds.
        synchronized (this) {
            if (mSearching) {
                return;
            }
            mSearching = true;
        }

        if (mWiFiManager.isWifiEnabled() && mWiFiManager.getConnectionInfo() != null
                && mWiFiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED) {
            // Hosts that replied in this scan; after the loop, cached hosts missing from it are
            // probed.
            List<String> hosts = new ArrayList<String>();
            DatagramSocket udpSocket = null;
            try {
                udpSocket = new DatagramSocket();
                DeviceDiscoveryIQ iq = new DeviceDiscoveryIQ();
                byte[] data = iq.toString().getBytes();
                Log.e("DeviceManager", iq.toString());
                DatagramPacket packet = new DatagramPacket(data, data.length,
                        InetAddress.getByName(mLanHost), 1024);
                // Each receive waits at most 1500 ms; the resulting timeout is an IOException
                // caught below, which ends the loop once replies stop.
                udpSocket.setSoTimeout(1500);
                Log.e("DeviceManager", "will scan");
                udpSocket.send(packet);
                Log.e("DeviceManager", "start scan");
                while (mSearching) {
                    // Replies longer than 1024 bytes are cut to the buffer size.
                    byte[] receiveBuffer = new byte[1024];
                    packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                    udpSocket.receive(packet);
                    final String result = new String(packet.getData(), packet.getOffset(), packet.getLength());
                    String host = packet.getAddress().getHostName();
                    Log.e("DeviceManager", "host:" + host + ",result=" + result);
                    // Added before parsing, so a host whose reply fails to parse still counts as
                    // present and is not probed.
                    hosts.add(host);
                    try {
                        final Map<String, String> item = iq.parse(result);
                        item.put("host", host);
                        // Only a host's first reply is cached and reported; later replies do not
                        // update its entry.
                        if (mCache.get(host) == null) {
                            mCache.put(host, item);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (LanDiscoveryListener listener : listeners) {
                                        listener.onLanInfoFound(item);
                                    }
                                }
                            });
                        }

                    } catch (XmlPullParserException e) {

                    } catch (IOException e) {
                    }

                }

            } catch (SocketException e) {
            } catch (UnknownHostException e) {
            } catch (IOException e) {
            } finally {
                if (udpSocket != null)
                    udpSocket.close();
            }
            // A live view of the concurrent map, so iteration tolerates removals by probe threads.
            Set<String> results = mCache.keySet();
            for (final String host : results) {
                if (!hosts.contains(host)) {
                    // If discovery was stopped meanwhile, the remaining hosts are not probed.
                    if (mSearching) {
                        Log.e("DeviceManager", "will scan");
                        // One thread per silent host tries TCP port 5222 within 6000 ms; success
                        // keeps the entry, failure removes it and reports it lost.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Socket socket = new Socket();
                                try {
                                    socket.connect(new InetSocketAddress(host, 5222), 6000);
                                    Log.e("DeviceManager", "find " + host);
                                } catch (IOException e) {
                                    Log.e("DeviceManager", "remove " + host);
                                    // Returns null if mReportAllLost already removed this host, so
                                    // the loss is reported once.
                                    final Map<String, String> item = mCache.remove(host);
                                    if (item != null) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (LanDiscoveryListener listener : listeners) {
                                                    listener.onLanInfoLost(item);
                                                }
                                            }
                                        });
                                    }

                                } finally {
                                    if (socket != null)
                                        try {
                                            socket.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                }
                            }
                        }).start();
                    }
                }
            }
        } else {
            // Wi-Fi is off or not fully associated.
            mHandler.post(mReportAllLost);
        }
        mSearching = false;
    }

    /**
     * The receive loop sees the flag at its next pass, after the current receive returns or times
     * out.
     */
    public void stopDiscovery() {
        mSearching = false;
        mHandler.post(mReportAllLost);
    }

    /**
     * Reports every cached device lost and empties the cache. Posted to the main thread when a
     * scan finds no Wi-Fi and on stopDiscovery.
     */
    private final Runnable mReportAllLost = new Runnable() {
        @Override
        public void run() {
            Set<String> results = mCache.keySet();
            for (String host : results) {
                // Removed here, so a probe thread that removes it too does not report it again.
                final Map<String, String> item = mCache.remove(host);
                if (item == null)
                    continue;
                for (LanDiscoveryListener listener : listeners) {
                    listener.onLanInfoLost(item);
                }
            }
            // Also drops entries a probe thread added during the loop above.
            mCache.clear();
        }
    };

    /**
     * Volatile so a flag cleared by stopDiscovery on another thread is seen by the scanning
     * thread.
     */
    private volatile boolean mSearching;
    /**
     * Keyed by reply host name; each value is the parsed reply plus a "host" entry.
     */
    private Map<String, Map<String, String>> mCache = new ConcurrentHashMap<String, Map<String, String>>();
}
