/*
 * Reads the phone's network state through NetStateManager.getInstance() after host.setUpPhone()
 * prepares Robolectric's Wi-Fi and connectivity. init runs before any getter, and tearDown calls
 * destroy, so each test's init runs on a manager the previous test destroyed.
 */
package com.priralio.onetouch.framework.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.priralio.alonelisten.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetStateManagerTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        host.setUpPhone();
    }

    @After
    public void tearDown() {
        NetStateManager.getInstance().destroy();
    }

    /** On the phone's Wi-Fi: the state, the local IP, the SSID and the MAC address. */
    @Test
    public void readsThePhonesWifi() {
        NetStateManager net = NetStateManager.getInstance();
        net.init(host.app);

        assertEquals(NetStateManager.CONNECTIVITY_WIFI, net.getmCurrentState());
        assertEquals("127.0.0.1", net.getLocalIpAddress(NetStateManager.INET4ADDRESS, true));
        // The SSID comes back as Host.SSID wrapped in double quotes.
        assertEquals("\"" + Host.SSID + "\"", net.getSSID());
        assertEquals("02:00:00:12:34:56", net.getMacAddress(host.app));
    }

    /** Wi-Fi lost with no other network: update reports no connectivity. */
    @Test
    public void noNetworkIsReportedAsNone() {
        NetStateManager net = NetStateManager.getInstance();
        net.init(host.app);

        host.wifi("off");
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());   // no SSID, as when disconnected
        // update is what re-reads the network after the changes above; the state asserted next
        // comes from it, not from init.
        net.update(host.app);

        assertEquals(NetStateManager.CONNECTIVITY_NONE, net.getmCurrentState());
    }
}
