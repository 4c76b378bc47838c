/*
 * Talks to the STB's OneTouch server over a raw socket and reads its answer with
 * RequestMessageParser, to see how the server treats broken and fragmented input. Two tests send
 * bytes that cannot be handled and expect an error reply with command 9999. The third splits a
 * valid request and expects a normal C000 answer. The 5 s read timeout on each socket keeps a
 * silent server from hanging a test.
 */
package com.priralio.onetouch.framework.network.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priralio.alonelisten.host.Stage;
import com.priralio.alonelisten.host.StbStandIn;
import com.priralio.alonelisten.manager.onetouch.OneTouchConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class RequestMessageParserTest {
    private Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = Stage.up();
    }

    @After
    public void tearDown() {
        stage.down();
    }

    /** A header whose version is not a number: the STB's parser refuses it and the controller answers 9999 with status 1001. */
    @Test
    public void malformedHeaderIsAnsweredWithAnError() throws Exception {
        Socket socket = new Socket(StbStandIn.HOST, OneTouchConnection.ONETOUCH_SERVER_PORT);
        socket.setSoTimeout(5000);
        OutputStream out = socket.getOutputStream();
        // Only four bytes, whose version part is not a number, so the server refuses the message
        // at the header.
        out.write("OTx1".getBytes("US-ASCII"));
        out.flush();
        NetMessage reply = (NetMessage) RequestMessageParser.getInstance().parseMessage(socket, null, null);
        socket.close();

        Header header = reply.getHeader();
        // Type 2 with command 9999 is the error reply, and status 1001 marks the refused header.
        assertEquals("2 9999 1001", header.getType() + " " + header.getCommand() + " " + header.getStatus());
        String body = new String(reply.getBody().getRawData(), "US-ASCII");
        // The body names the field that was refused.
        assertTrue(body, body.endsWith("NOT supported value: VERSION"));
        // The STB records nothing, showing the bad header never reached a handler.
        assertTrue(stage.stb.received().isEmpty());
    }

    /** A C000 whose body does not decrypt: the STB's handler fails and the controller answers 9999 with status 9000. */
    @Test
    public void failingHandlerIsAnsweredWithAnError() throws Exception {
        Socket socket = new Socket(StbStandIn.HOST, OneTouchConnection.ONETOUCH_SERVER_PORT);
        socket.setSoTimeout(5000);
        // The body is the plain text CMD=CHANNEL, not passed through Aes as the other tests'
        // requests are, so the handler cannot decrypt it.
        socket.getOutputStream().write("OT011C000000000110CMD=CHANNEL".getBytes("US-ASCII"));
        NetMessage reply = (NetMessage) RequestMessageParser.getInstance().parseMessage(socket, null, null);
        socket.close();

        Header header = reply.getHeader();
        // Status 9000 here, unlike 1001 above, separates a handler failure from a header refusal.
        assertEquals("2 9999 9000", header.getType() + " " + header.getCommand() + " " + header.getStatus());
    }

    /** A C000 whose header arrives in two pieces: the STB reads the whole header and answers it. */
    @Test
    public void headerSplitAcrossSegmentsIsRead() throws Exception {
        byte[] request = OneTouchConnection.getDataPack(OneTouchConnection.ONETOUCH_PROTOCOL_TEST, StbStandIn.HOST, "CMD=CHANNEL").getRequestData().getRawData();
        Socket socket = new Socket(StbStandIn.HOST, OneTouchConnection.ONETOUCH_SERVER_PORT);
        socket.setSoTimeout(5000);
        OutputStream out = socket.getOutputStream();
        // The first 3 bytes go alone and the rest follow after 500 ms, so the server's first read
        // returns only part of the header and it must keep reading until the header is complete.
        out.write(request, 0, 3);
        out.flush();
        Thread.sleep(500);
        out.write(request, 3, request.length - 3);
        out.flush();
        NetMessage reply = (NetMessage) RequestMessageParser.getInstance().parseMessage(socket, null, null);
        socket.close();

        assertEquals("C000 0000", reply.getHeader().getCommand() + " " + reply.getHeader().getStatus());
        // The STB recording the decoded command shows the split request was handled just like a
        // whole one.
        assertEquals("C000 CMD=CHANNEL", stage.stb.received().get(0));
    }
}
