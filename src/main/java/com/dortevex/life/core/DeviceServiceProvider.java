/*
 * Abstract content provider that turns vCard and presence stanzas from any XMPP connection into
 * device online, status and offline callbacks. A static block attaches a vCard listener and a
 * presence listener to each newly created connection. Both listeners update a shared map of
 * per-bare-JID device state and dispatch to every registered provider whose supported models
 * include the device's lowercased model. A device is announced online only after both its vCard
 * MODEL field and an available presence have been seen, whichever comes second. The taken flag
 * limits that announcement to once per online period.
 */
package com.dortevex.life.core;

import com.dortevex.life.iot.IoTService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

public abstract class DeviceServiceProvider extends BaseContentProvider {
	private static final String TAG="DeviceServiceProvider";
	
	/**
	 * online follows presence, taken records that onDeviceOnline has fired since the device last
	 * went offline, and model and version come from the vCard.
	 */
	private static class DeviceInfo{
		boolean online;
		boolean taken;
		String model;
		String version;
	}
	
	private static final StanzaFilter PRESENCE_PACKET_FILTER = new StanzaTypeFilter(Presence.class);
	private static final StanzaFilter VCARD_PACKET_FILTER = new StanzaTypeFilter(VCard.class);
	/**
	 * Static, so device state and the provider set are shared by every connection and every
	 * provider instance in the process.
	 */
	private static final Map<String,DeviceInfo> mDevices = new ConcurrentHashMap<>();
	private static final Set<DeviceServiceProvider> mProviders = new CopyOnWriteArraySet<>();
	
	static {
		XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
			
			@Override
			public void connectionCreated(XMPPConnection connection) {
				//配置VCardListener和PresenceListener对象
				connection.addAsyncStanzaListener(new VCardListener(connection), VCARD_PACKET_FILTER);
				connection.addAsyncStanzaListener(new PresenceListener(connection),PRESENCE_PACKET_FILTER);
				
			}
		});
	}
	
	private static class VCardListener implements StanzaListener{
		private XMPPConnection connection;
		
		public VCardListener(XMPPConnection connection){
			this.connection=connection;
		}

		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			VCard vCard = (VCard) packet;
			// vCards without a MODEL field are ignored entirely, so only devices that publish one
			// ever reach providers.
			String model = vCard.getField("MODEL");
			
			if(model!=null){
				// Lowercased before storage and lookup; because contains is case-sensitive, only
				// lowercase entries in a provider's getSupportModel list can match.
				model = model.toLowerCase();
				String version = vCard.getField("VERSION");
				
				String bareJid = XmppStringUtils.parseBareJid(packet.getFrom());
				DeviceInfo info = mDevices.get(bareJid);
				
				if(info==null){
					info = new DeviceInfo();
					mDevices.put(bareJid, info);
				}
				
				info.model=model;
				info.version= version;
				
				// Fires only if presence has already marked the device online; otherwise the
				// presence listener announces the device when its available presence arrives.
				if (info.online&&!info.taken) {
					info.taken=true;
					
					Iterator<DeviceServiceProvider> iter = mProviders.iterator();
					while(iter.hasNext()){
						DeviceServiceProvider provider = iter.next();
						if(provider.mSupportModels.contains(model)){
							provider.onDeviceOnline(connection,bareJid,model,version);
						}
					}
				}
			}
		}
	}
	
	
	private static class PresenceListener implements StanzaListener {
		private XMPPConnection connection;
		
		public PresenceListener(XMPPConnection connection){
			this.connection=connection;
		}
		
		@Override
		public void processPacket(Stanza packet)throws SmackException.NotConnectedException {
			Presence p = (Presence)packet;
			String bareJid = XmppStringUtils.parseBareJid(p.getFrom());
			
			//上线时，查询是否为设备，非设备则不予注册板块通知
			DeviceInfo info = mDevices.get(bareJid);
			if(info==null){
				info = new DeviceInfo();
				mDevices.put(bareJid, info);
			}
			
			// Example: an available presence with the model known and taken false announces the
			// device online and stops. Once taken, later available presences report a status
			// change only when they carry an IoTService extension, and are otherwise dropped.
			if(p.isAvailable()){
				info.online = true;
				
				if(info.model!=null){
					if(!info.taken){
						info.taken=true;
						Iterator<DeviceServiceProvider> iter = mProviders.iterator();
						while(iter.hasNext()){
							DeviceServiceProvider provider = iter.next();
							if(provider.mSupportModels.contains(info.model)){
								provider.onDeviceOnline(connection,bareJid,info.model,info.version);
							}
						}
						return;
					}else{
						IoTService service = p.getExtension(IoTService.ELEMENT_NAME,IoTService.NAMESPACE);
						
						if(service!=null){
							Iterator<DeviceServiceProvider> iter = mProviders.iterator();
							while(iter.hasNext()){
								DeviceServiceProvider provider = iter.next();
								if(provider.mSupportModels.contains(info.model)){
									provider.onDeviceStatusChange(connection,bareJid,service,info.model,info.version);
								}
							}
							return;
						}
					}
				}
			}else if(p.getType()==Presence.Type.unavailable){
				// Resetting both flags means the next available presence, with the model still
				// known, announces the device online again.
				info.online=false;
				info.taken=false;

				//通知下线
				if(info.model!=null){
					Iterator<DeviceServiceProvider> iter = mProviders.iterator();
					while(iter.hasNext()){
						DeviceServiceProvider provider = iter.next();
						if(provider.mSupportModels.contains(info.model)){
							provider.onDeviceOffline(connection, bareJid, info.model, info.version);
						}
					}
					return;
				}
			}
		}
	}
	
	private List<String> mSupportModels;
	
	@Override
	public boolean onCreate() {
		super.onCreate();

		// The model list must be set before registration, because listener threads read
		// mSupportModels as soon as the provider is in the shared set.
		mSupportModels = getSupportModel();
		registeProviderModule(this);
		
		return true;
	}
	

	/**
	 * 注册设备服务
	 * @param provider
	 */
	public void registeProviderModule(DeviceServiceProvider provider){
		// Because this is a set, registering the same provider twice keeps one entry, so its
		// callbacks fire once per event.
		mProviders.add(provider);
	}
	
	/**
	 * 获取已注册provider所支持设备的型号
	 * @return
	 */
	public abstract List<String> getSupportModel();
	
	/**
	 * 设备上线回调
	 * @param connection
	 * @param bareJid
	 * @param model
	 * @param version
	 */
	public abstract void onDeviceOnline(XMPPConnection connection,String bareJid, String model,String version);
	
	/**
	 * 设备状态改变回调
	 * @param connection
	 * @param bareJid
	 * @param service
	 * @param model
	 * @param version
	 */
	public abstract void onDeviceStatusChange(XMPPConnection connection,String bareJid, IoTService service,String model,String version);
	
	/**
	 * 设备下线回调
	 * @param connection
	 * @param bareJid
	 * @param model
	 * @param version
	 */
	public abstract void onDeviceOffline(XMPPConnection connection,String bareJid, String model,String version);
}
