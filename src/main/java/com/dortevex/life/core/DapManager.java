/*
 * Tracks Wi-Fi access points whose SSID and BSSID match per-listener regular expressions, and
 * reports them as they appear and disappear. discoverServices registers a listener with its
 * patterns, seeds its cache from the current scan results and starts a scan. The broadcast
 * receiver then diffs each new result set against the previous one, firing lost callbacks for
 * cached entries whose SSID vanished and found callbacks for newly seen SSIDs. While Wi-Fi is on,
 * the main-thread handler requests another scan ten seconds after each broadcast, which keeps the
 * cycle going.
 */
package com.dortevex.life.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DapManager {
	/**
	 * Holds either a listener's search patterns or, once copied and filled in, one matched access
	 * point with its SSID and scan result.
	 */
	public static class DAPInfo implements Parcelable{
		public String ssid;
		public String ssidPattern;
		public String bssidPattern;
		public ScanResult scanResult;
		
		
		public DAPInfo(){}
		
		/**
		 * Shallow copy: the patterns carry over and the ScanResult reference is shared.
		 */
		public DAPInfo(DAPInfo source){
			this.ssid = source.ssid;
			this.scanResult = source.scanResult;
			this.ssidPattern = source.ssidPattern;
			this.bssidPattern = source.bssidPattern;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Field order here must match createFromParcel exactly, because a Parcel is read back
		 * sequentially: ssid, ssidPattern, bssidPattern, then scanResult.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(ssid);
			dest.writeString(ssidPattern);
			dest.writeString(bssidPattern);
			dest.writeParcelable(scanResult, flags);
		}
		
		public static final Parcelable.Creator<DAPInfo> CREATOR = new Parcelable.Creator<DAPInfo>() {

			@Override
			public DAPInfo createFromParcel(Parcel in) {
				DAPInfo info = new DAPInfo();
				
				info.ssid = in.readString();
				info.ssidPattern = in.readString();
				info.bssidPattern = in.readString();
				info.scanResult = in.readParcelable(ScanResult.class.getClassLoader());
				
				return info;
			}

			@Override
			public DAPInfo[] newArray(int size) {
				return new DAPInfo[size];
			}
		};
		
		
	}
	
	public static interface DapDiscoveryListener {
		void onDapDiscoveryStarted(DAPInfo info);
		void onDapDiscoveryStopped(DAPInfo info);
		void onDapInfoFound(DAPInfo info);
		void onDapInfoLost(DAPInfo info);
	}
	
	public static final String DAP_SERVICE = "DapManager";
	public static final String ACTION_DAP_STATE_CHANGED = "com.dortevex.dap.STATE_CHANGED";
	private Context mContext;
	private WifiManager mWiFiManager;
	/**
	 * Search patterns per registered listener; a key here is what makes a second discoverServices
	 * call with the same listener fail.
	 */
	private Map<DapDiscoveryListener, DAPInfo> mInfos = new ConcurrentHashMap<>();
	private Map<DapDiscoveryListener, List<DAPInfo>> mCaches = new ConcurrentHashMap<>();
	/**
	 * Previous scan results, used only to decide which SSIDs are new at the next broadcast;
	 * comparison is by SSID, so another access point with an already seen SSID is not reported.
	 */
	private List<ScanResult> mResults = new CopyOnWriteArrayList<>();
	
	public DapManager(Context context) {
		mContext = context;
		mWiFiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		intentFilter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
		intentFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
		mContext.registerReceiver(mReceiver, intentFilter);
	}
	
	private static final int MSG_SCAN = 101;
	/**
	 * Bound to the main looper, so posted callbacks run on the main thread and the delayed scan
	 * request waits there between broadcasts.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			if(msg.what==MSG_SCAN){
				mWiFiManager.startScan();
			}
		};
	};
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every registered action lands here; the SSID diff below runs whenever Wi-Fi is
			// enabled, whichever action fired.
			if(mWiFiManager.isWifiEnabled()){
				List<ScanResult> results = mWiFiManager.getScanResults();
				
				//移除丢失的dapinfo
				Set<DapDiscoveryListener> listeners = mCaches.keySet();
				for (DapDiscoveryListener listener:listeners) {
					List<DAPInfo> infoList = mCaches.get(listener);
					// Iterates a copy so the live list can shrink inside the loop; an entry is
					// kept only if some current result has the same SSID.
					List<DAPInfo> tempList = new ArrayList<>(infoList);
					
					for (DAPInfo info:tempList) {
						boolean has = false;
						for(ScanResult result:results){
							if(info.ssid.equals(result.SSID)){
								has=true;
								break;
							}
						}
						
						if(!has){
							infoList.remove(info);
							listener.onDapInfoLost(info);
						}
					}
				}
				
				//添加新的dapinfo
				for(ScanResult result:results){
					boolean has = false;
					// Example: previous results {A, B} and new results {B, C}: only C is tested
					// against the patterns, and A was already reported lost above.
					for (ScanResult old:mResults) {
						if(old.SSID.equals(result.SSID)){
							has = true;
							break;
						}
					}
					
					if(!has){
						listeners = mInfos.keySet();
						for (DapDiscoveryListener listener:listeners) {
							DAPInfo info = mInfos.get(listener);
							boolean take = false;
							
							if(info.ssidPattern!=null){
								if(result.SSID.matches(info.ssidPattern))
									take = true;
								else
									take = false;
							}
							
							// When a BSSID pattern is set, it alone decides and overwrites the
							// SSID outcome. For example, with ssidPattern "DAP.*" and bssidPattern
							// null, an SSID of "DAP_01" is taken.
							if(info.bssidPattern!=null){
								if(result.BSSID != null && result.BSSID.matches(info.bssidPattern))
									take = true;
								else
									take = false;
							}
							
							if(take){
								DAPInfo newinfo = new DAPInfo(info);
								newinfo.ssid = result.SSID;
								newinfo.scanResult = result;
								
								List<DAPInfo> infoList = mCaches.get(listener);
								if(infoList == null)
									infoList = new CopyOnWriteArrayList<>();
								infoList.add(newinfo);
								
								listener.onDapInfoFound(newinfo);
							}
						}
					}
				}
				
				mResults.clear();
				mResults.addAll(results);
				// Removing first keeps a single pending scan request; the scan-results broadcast
				// it produces comes back here and schedules the next one ten seconds later.
				mHandler.removeMessages(MSG_SCAN);
				mHandler.sendEmptyMessageDelayed(MSG_SCAN, 10000);
				return;
			}
			
			// With Wi-Fi off, the baseline is emptied so every SSID counts as new once Wi-Fi
			// returns; each cached match is reported lost, and no further scan is scheduled.
			mResults.clear();
			//移除丢失的dapinfo
			Set<DapDiscoveryListener> listeners = mCaches.keySet();
			for (DapDiscoveryListener listener:listeners) {
				List<DAPInfo> infoList = mCaches.get(listener);
				List<DAPInfo> tempList = new ArrayList<>(infoList);
				
				for (DAPInfo info:tempList) {
					infoList.remove(info);
					listener.onDapInfoLost(info);
				}
			}
		}
	};
	
	/**
	 * Start scanning wifi context.
	 *
	 * @param ssidPattern the ssid regular expression
	 * @param listener the listener
	 */
	public void discoverServices(String ssidPattern, DapDiscoveryListener listener) {
		discoverServices(ssidPattern,null,listener);
	}
	
	/**
	 * 
	 * Start scanning wifi context.
	 *
	 * @param ssidPattern the ssid regular expression
	 * @param bssidPattern the bssid regular expression
	 * @param listener the listener
	 */
	public void discoverServices(String ssidPattern,String bssidPattern, DapDiscoveryListener listener) {
		// Requires a non-null listener, a non-empty SSID pattern and a listener not already
		// registered; each failure throws IllegalArgumentException before any state changes.
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		if (TextUtils.isEmpty(ssidPattern)) {
			throw new IllegalArgumentException("Service type cannot be empty");
		}

		if (mInfos.containsKey(listener)) {
			throw new IllegalArgumentException("listener already in use");
		}

		final DAPInfo info = new DAPInfo();
		info.ssidPattern = ssidPattern;
		info.bssidPattern = bssidPattern;
		mInfos.put(listener, info);
		
		final List<DAPInfo> infoList = new CopyOnWriteArrayList<>();
		mCaches.put(listener, infoList);
		// Posted rather than called, so onDapDiscoveryStarted, and then the found callbacks queued
		// below, arrive on the main thread in that order.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDapDiscoveryStarted(info);
			}
		});
		
		// Seeds the cache from the results of the last completed scan, using the same pattern rule
		// the receiver applies.
		List<ScanResult> results = mWiFiManager.getScanResults();
		for(ScanResult result:results){
			boolean take = false;
			
			if(info.ssidPattern!=null){
				if(result.SSID.matches(info.ssidPattern))
					take = true;
				else
					take = false;
			}
			
			if(info.bssidPattern!=null){
				if(result.BSSID != null && result.BSSID.matches(info.bssidPattern))
					take = true;
				else
					take = false;
			}
			
			if(take){
				DAPInfo newinfo = new DAPInfo(info);
				newinfo.ssid = result.SSID;
				newinfo.scanResult = result;
				infoList.add(newinfo);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDapInfoFound(newinfo);
					}
				});
			}
		}
		
		mWiFiManager.startScan();
	}

	/**
	 * Stop scan wifi context.
	 *
	 * @param listener
	 */
	public void stopServiceDiscovery(DapDiscoveryListener listener) {
		// onDapDiscoveryStopped is called directly on the caller's thread with the removed
		// patterns, or with null when the listener was not registered.
		mCaches.remove(listener);
		listener.onDapDiscoveryStopped(mInfos.remove(listener));
	}
	
	/**
	 * Returns the live match list, which the receiver keeps changing, or null when the listener is
	 * not registered.
	 */
	public List<DAPInfo> getDapInfos(DapDiscoveryListener listener){
		return mCaches.get(listener);
	}
}
