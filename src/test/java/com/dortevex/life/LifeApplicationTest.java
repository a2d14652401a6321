/*
 * Checks what LifeApplication sets up at start: four services looked up by name, each returned as
 * the same instance on every call, and the Smack providers registered for the library's IQ and
 * extension elements.
 */
package com.dortevex.life;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dortevex.life.core.ClientVersion;
import com.dortevex.life.core.DapManager;
import com.dortevex.life.core.LANServiceManager;
import com.dortevex.life.core.LifeApplication;
import com.dortevex.life.core.NetServiceManager;
import com.dortevex.life.core.XMPPManager;
import com.dortevex.life.iot.Firmwares;
import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifeApplicationTest {

    @Test
    public void startsWithItsServicesByName() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LifeApplication);
        Object[][] services = {{"DapManager", DapManager.class}, {"nsm", NetServiceManager.class},
                {"XMPPManager", XMPPManager.class}, {"LanManager", LANServiceManager.class}};
        for (Object[] service : services) {
            Object first = app.getSystemService((String) service[0]);
            assertTrue(((Class<?>) service[1]).isInstance(first));
            // A second lookup returns the same object, so callers share one instance per name.
            assertSame(first, app.getSystemService((String) service[0]));
        }
        // The platform Wi-Fi service still resolves alongside the library's own names.
        assertTrue(app.getSystemService(Context.WIFI_SERVICE) instanceof WifiManager);

        // IoTService needs both an IQ provider and an extension provider, since it arrives in iq
        // stanzas and in presence.
        assertNotNull(ProviderManager.getIQProvider(IoTService.ELEMENT_NAME, IoTService.NAMESPACE));
        assertNotNull(ProviderManager.getExtensionProvider(IoTService.ELEMENT_NAME, IoTService.NAMESPACE));
        assertNotNull(ProviderManager.getIQProvider(ClientVersion.ELEMENT_NAME, ClientVersion.NAMESPACE));
        assertNotNull(ProviderManager.getIQProvider(Firmwares.ELEMENT_NAME, Firmwares.NAMESPACE));
    }
}
