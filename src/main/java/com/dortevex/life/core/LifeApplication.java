/*
 * Serves as the app's Application and answers getSystemService for its own service names with
 * lazily created singletons. A static block maps each name to a ServiceFetcher, turns off LifeKit
 * debugging, runs LifeKit.init and registers the Firmwares IQ provider. This runs once when the
 * class loads. Names not in the map go to the platform lookup.
 */
package com.dortevex.life.core;

import android.app.Application;
import android.content.Context;

import com.dortevex.life.iot.Firmwares;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;

public class LifeApplication extends Application {

    private static final Map<String, ServiceFetcher> SYSTEM_SERVICE_MAP = new HashMap<String, ServiceFetcher>();

    static {
        registerService(DapManager.DAP_SERVICE, new ServiceFetcher() {
            @Override
            public Object createService(Context ctx) {
                return new DapManager(ctx);
            }
        });
        registerService(NetServiceManager.NSM_SERVICE, new ServiceFetcher() {
            @Override
            public Object createService(Context ctx) {
                return new NetServiceManager(ctx);
            }
        });
        registerService(XMPPManager.XMPP_SERVICE, new ServiceFetcher() {
            @Override
            public Object createService(Context ctx) {
                return new XMPPManager(ctx);
            }

        });
        registerService(LANServiceManager.LAN_SERVICE, new ServiceFetcher() {

            @Override
            public Object createService(Context context) {

                return new LANServiceManager(context);
            }
        });
        // Set before init, because init copies this flag into Smack's configuration.
        LifeKit.DEBUG = false;
        LifeKit.init();
        ProviderManager.addIQProvider(Firmwares.ELEMENT_NAME, Firmwares.NAMESPACE, new Firmwares.Provider());
    }

    /**
     * Builds its service on the first getService call and returns that same object afterwards,
     * whatever Context is passed; the lock keeps concurrent first calls from creating two.
     */
    abstract static class ServiceFetcher {
        private Object mCachedInstance;

        public final Object getService(Context ctx) {
            synchronized (this) {
                Object service = mCachedInstance;
                if (service != null) {
                    return service;
                }
                return mCachedInstance = createService(ctx);
            }
        }

        public abstract Object createService(Context ctx);
    }

    private static void registerService(String serviceName, ServiceFetcher serviceFetcher) {
        SYSTEM_SERVICE_MAP.put(serviceName, serviceFetcher);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public Object getSystemService(String name) {
        ServiceFetcher fetcher = SYSTEM_SERVICE_MAP.get(name);
        // For "LanManager", the first call builds a LANServiceManager with this Application as
        // Context and later calls reuse it.
        return fetcher != null ? fetcher.getService(this) : super.getSystemService(name);
    }
}
