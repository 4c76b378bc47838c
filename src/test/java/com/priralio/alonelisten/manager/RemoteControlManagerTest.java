/*
 * Drives the RemoteControlManager instance against the TV that Stage starts and records each
 * listener callback as a short string. The test then compares that log, and the lines the TV
 * received, with the expected order. Every test begins in setUp with discovery and a pairing
 * request, so both logs start with "found 1" and "pin" before the test's own steps. The fixed
 * waits let the manager's background work reach the TV and call back before the next step or
 * assertion runs.
 */
package com.priralio.alonelisten.manager;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.priralio.alonelisten.host.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlManagerTest {
    /**
     * The configuration line the TV is expected to receive after each pairing or reconnect that
     * succeeds, before any key. A failed pairing or reconnect adds none.
     */
    private static final String CONFIGURE = "CONFIGURE 1280 720 1.3312501";

    private Stage stage;
    /**
     * The manager comes from getInstance rather than a new object, so every test pairs it afresh
     * in setUp.
     */
    private final RemoteControlManager remote = RemoteControlManager.getInstance();
    /**
     * The list is synchronized because the listener may be called on threads other than the test's
     * while the assertions read the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final RemoteControlManager.RemoteControlListener listener = new RemoteControlManager.RemoteControlListener() {
        @Override
        public void findDeviceList(ArrayList<DeviceInfo> deviceList) {
            events.add("found " + deviceList.size());
        }

        @Override
        public void inputPairingCode(Device device) {
            events.add("pin");
        }

        @Override
        public void pairingResult(boolean pairingResult) {
            events.add("paired " + pairingResult);
        }

        @Override
        public void disconnectDevice() {
            events.add("disconnected");
        }
    };

    @Before
    public void setUp() throws Exception {
        stage = Stage.up();
        remote.findDevice(stage.host.app, listener);
        stage.host.waitMs(1500);
        // Pairs with the first discovered device; the expected "found 1" means the list holds
        // exactly that TV. Pairing stops at the PIN request, which each test then answers.
        remote.pairingDevice(remote.getDeviceList().get(0));
        stage.host.waitMs(500);
    }

    @After
    public void tearDown() {
        stage.down();
    }

    /** Found, paired with the TV's PIN, a key sent; a key pressed after the TV went away reconnects and is replayed. */
    @Test
    public void pairsSendsAndReplaysAKeyAfterReconnecting() throws Exception {
        remote.inputPairingCode("1234");
        stage.host.waitMs(500);
        remote.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
        remote.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
        stage.host.waitMs(300);
        // Stopping the paired TV is expected to produce "disconnected". Restarting it before the
        // next key lets that key's reconnect succeed, which shows up as a second "paired true" and
        // a second CONFIGURE ahead of the HOME keys.
        stage.tv.stop();
        stage.host.waitMs(300);
        stage.tv.start();
        remote.sendKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_DOWN);
        remote.sendKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_UP);
        stage.host.waitMs(800);

        assertEquals(Arrays.asList("found 1", "pin", "paired true", "disconnected", "paired true"), events);
        assertEquals("Living room S60UPI", remote.getDeviceName());
        // Each KEY line carries the Android key code and action: 23 is DPAD_CENTER, 3 is HOME, 0
        // is ACTION_DOWN and 1 is ACTION_UP.
        assertEquals(Arrays.asList("SECRET 1234", CONFIGURE, "KEY 23 0", "KEY 23 1", CONFIGURE, "KEY 3 0", "KEY 3 1"),
                stage.tv.received());
    }

    /** A wrong PIN, and a cancelled PIN entry, each end the pairing as failed. */
    @Test
    public void wrongPinOrCancelFailsThePairing() throws Exception {
        remote.inputPairingCode("9999");
        stage.host.waitMs(500);
        // Re-pairing with the device from getDeviceInfo brings a second PIN request. Cancelling it
        // is expected to send CANCEL and report failure. The wrong PIN reached the TV as SECRET
        // 9999 with no CONFIGURE after it.
        remote.pairingDevice(remote.getDeviceInfo());
        stage.host.waitMs(500);
        remote.cancelPairing();
        stage.host.waitMs(500);

        assertEquals(Arrays.asList("found 1", "pin", "paired false", "pin", "paired false"), events);
        assertEquals(Arrays.asList("SECRET 9999", "CANCEL"), stage.tv.received());
    }

    /** A key pressed while the TV is away whose reconnect fails; the next key, with the TV back, reconnects and is replayed. */
    @Test
    public void aKeyAfterAFailedReconnectReconnectsAgain() throws Exception {
        remote.inputPairingCode("1234");
        stage.host.waitMs(500);
        stage.tv.stop();
        stage.host.waitMs(300);
        // These keys go out while the TV is stopped. The reconnect they trigger fails ("paired
        // false"), and they never reach the TV later: only the second CONFIGURE and the HOME keys
        // follow.
        remote.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
        remote.sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
        stage.host.waitMs(500);
        stage.tv.start();
        remote.sendKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_DOWN);
        remote.sendKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_UP);
        stage.host.waitMs(800);

        assertEquals(Arrays.asList("found 1", "pin", "paired true", "disconnected", "paired false", "paired true"), events);
        assertEquals(Arrays.asList("SECRET 1234", CONFIGURE, CONFIGURE, "KEY 3 0", "KEY 3 1"), stage.tv.received());
    }
}
