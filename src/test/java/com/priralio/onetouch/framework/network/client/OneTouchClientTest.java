/*
 * Sends a OneTouch request built by OneTouchConnection through OneTouchClient.send to the STB's
 * server. It checks the reply header, the decrypted reply body and the line the STB received. Both
 * tests also point send at a port that was bound and then released, so nothing listens there, and
 * expect ConnectException.
 */
package com.priralio.onetouch.framework.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.priralio.alonelisten.host.Stage;
import com.priralio.alonelisten.host.StbStandIn;
import com.priralio.alonelisten.manager.onetouch.OneTouchConnection;
import com.priralio.alonelisten.utils.SafetyUtil;
import com.priralio.onetouch.framework.network.message.NetMessage;
import com.priralio.onetouch.framework.util.Aes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class OneTouchClientTest {
    private Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = Stage.up();
    }

    @After
    public void tearDown() {
        stage.down();
    }

    /** One request, one reply from the STB's server; a port nobody listens on throws. */
    @Test
    public void sendGetsTheStbReply() throws Exception {
        // getDataPack wraps the CMD=CHANNEL text into a test-protocol request, and getRequestData
        // gives the NetMessage that send writes.
        NetMessage request = OneTouchConnection.getDataPack(OneTouchConnection.ONETOUCH_PROTOCOL_TEST, StbStandIn.HOST, "CMD=CHANNEL").getRequestData();
        NetMessage reply = OneTouchClient.send(StbStandIn.HOST, OneTouchConnection.ONETOUCH_SERVER_PORT, 5000, 5000, request);

        assertEquals("C000 0000", reply.getHeader().getCommand() + " " + reply.getHeader().getStatus());
        // The reply body arrives encrypted with the key from SafetyUtil; decrypting it as UTF-8
        // must yield the STB's ACK text.
        assertEquals(StbStandIn.ACK, new String(Aes.decrypt(reply.getBody().getRawData(), SafetyUtil.getKey()), "UTF-8"));
        // The STB records the command and the decoded body, showing the request arrived intact.
        assertEquals("C000 CMD=CHANNEL", stage.stb.received().get(0));

        // Binding port 0 takes a free port from the system, and closing it releases that port, so
        // the connect that follows is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertThrows(ConnectException.class, () -> OneTouchClient.send(StbStandIn.HOST, closed.getLocalPort(), 1000, 1000, request));
    }

    /** The overload with password and iv: a port nobody listens on throws too. */
    @Test
    public void sendWithPasswordThrowsWhenNobodyListens() throws Exception {
        NetMessage request = OneTouchConnection.getDataPack(OneTouchConnection.ONETOUCH_PROTOCOL_TEST, StbStandIn.HOST, "CMD=CHANNEL").getRequestData();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The password-and-iv overload gets the same SafetyUtil key and a 16-character iv, and is
        // expected to fail the same way on the refused connect.
        assertThrows(ConnectException.class, () -> OneTouchClient.send(StbStandIn.HOST, closed.getLocalPort(), 1000, 1000, request, SafetyUtil.getKey(), "0000000000000000"));
    }
}
