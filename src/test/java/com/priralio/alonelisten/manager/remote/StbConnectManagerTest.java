/*
 * Checks the two ways StbConnectManager sends a key to the STB: over the connection opened by
 * connectSTB, and over a one-off connection to a given host. The STB's received lines show the
 * format of each, and its key-connection count shows whether any connection is left open.
 */
package com.priralio.alonelisten.manager.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priralio.alonelisten.host.Stage;
import com.priralio.alonelisten.host.StbStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StbConnectManagerTest {
    private Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = Stage.up();
    }

    @After
    public void tearDown() {
        stage.down();
    }

    /** A key on the kept connection, then a key on a connection of its own as "<millis>:<code>". */
    @Test
    public void keysReachTheStbKeySocket() throws Exception {
        StbConnectManager manager = new StbConnectManager();
        manager.connectSTB(StbStandIn.HOST);
        stage.host.waitMs(500);
        manager.sendKeyEvent(23);
        stage.host.waitMs(300);
        // The host-taking sendKeyEvent does not rely on the kept connection, so it still delivers
        // after disconnectSTB.
        manager.disconnectSTB();
        manager.sendKeyEvent(StbStandIn.HOST, 24);
        stage.host.waitMs(500);

        List<String> received = stage.stb.received();
        assertEquals(2, received.size());
        assertEquals("5656 23", received.get(0));
        // The one-off form puts a 13-digit millisecond timestamp and a colon before the code; the
        // kept-connection form sends the bare code.
        assertTrue(received.get(1), received.get(1).matches("5656 \\d{13}:24"));
    }

    /** A key on a connection of its own closes it, and disconnectSTB still closes the kept connection. */
    @Test
    public void noKeyConnectionStaysOpen() throws Exception {
        StbConnectManager manager = new StbConnectManager();
        manager.connectSTB(StbStandIn.HOST);
        stage.host.waitMs(500);
        manager.sendKeyEvent(StbStandIn.HOST, 24);
        stage.host.waitMs(500);
        manager.disconnectSTB();
        stage.host.waitMs(500);

        assertEquals(1, stage.stb.received().size());
        // Zero open key connections after both steps shows the one-off connection closed itself
        // and disconnectSTB closed the kept one.
        assertEquals(0, stage.stb.keyConnections());
    }
}
