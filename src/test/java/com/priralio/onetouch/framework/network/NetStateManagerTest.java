package com.priralio.onetouch.framework.network;

import static org.junit.Assert.assertEquals;

import com.priralio.alonelisten.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals("\"" + Host.SSID + "\"", net.getSSID());
        assertEquals("02:00:00:12:34:56", net.getMacAddress(host.app));
    }
}
