/*
 * Stand-in for the set-top box on the Wi-Fi network (the device itself cannot be had here), on
 * 127.0.0.1, built on the project's own OneTouch server code:
 *  - OneTouch TCP 20202: DefaultServiceControllerImpl with RequestMessageParser and one handler per
 *    command (the nested classes below). Each request body is AES-decrypted with SafetyUtil.getKey()
 *    and each answer is an encrypted "K=V&..." body from this STB's state:
 *      A000 (search/pair) -> ID, SA_ID, FIRMWARE_VER, IP, APP_VER
 *      R000 REMODIO=S|E, R004 LOG_STRING=..., C000 -> RESULT=OK (R000 also sets the state REMODIO)
 *      R001 KEY_CODE / KEY_STRING / KEY_CHARACTER / KEY_EVENT_CODE&KEY_EVENT_ACTION -> RESULT=OK, key printed
 *      R002 -> REMODIO_PLAY_COUNT=<REMODIO listeners now, or the state REMODIO_PLAY_COUNT when set>
 *      R003 -> STB_SLEEP_MODE_STATE, LONG_DISTANCE_SETTING_RESULT, REMODIO_HARWARE_EARPHONE_STATE
 *  - discovery UDP 20201 (STBFinder's protocol): the query "CMD=DISCOVER" is answered to its sender
 *    with "ID=<ID>&IP=<IP>&PORT=20202". It listens on 127.0.0.1 and on 127.255.255.255 (the
 *    broadcast address of a 127.0.0.1/8 DhcpInfo; Linux delivers a datagram sent there only to a
 *    socket bound to that address or to the wildcard).
 *  - REMODIO TCP 50004 / UDP 50005: RemodioStandIn.
 *  - key socket TCP 5656 (StbConnectManager): each writeUTF text is printed as "[STB] key socket ..."
 *    and kept in received() as "5656 <text>".
 * Every request is printed as "[STB] ..." and kept in received() as "<command> <body>".
 * Usage: StbStandIn stb = new StbStandIn().start(); stb.set("STB_SLEEP_MODE_STATE", "on"); ... stb.stop();
 * Handlers are created by DefaultServiceControllerImpl by class name, so they reach the running
 * stand-in through a static: one StbStandIn runs at a time.
 */
package com.priralio.alonelisten.host;

import com.priralio.alonelisten.manager.onetouch.OneTouchConnection;
import com.priralio.alonelisten.manager.remote.STBFinder;
import com.priralio.alonelisten.utils.SafetyUtil;
import com.priralio.onetouch.framework.message.HandleMessage;
import com.priralio.onetouch.framework.message.IMessage;
import com.priralio.onetouch.framework.message.IMessageGenerator;
import com.priralio.onetouch.framework.message.IMessageHandler;
import com.priralio.onetouch.framework.message.MessageException;
import com.priralio.onetouch.framework.network.message.Header;
import com.priralio.onetouch.framework.network.message.NetMessage;
import com.priralio.onetouch.framework.network.message.RequestMessageParser;
import com.priralio.onetouch.framework.network.server.DefaultServiceControllerImpl;
import com.priralio.onetouch.framework.util.Aes;
import com.priralio.onetouch.framework.util.BodyParserUtil;
import com.priralio.onetouch.framework.util.StringUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StbStandIn {
    public static final String HOST = "127.0.0.1";
    public static final String BROADCAST = "127.255.255.255";
    public static final String ACK = "RESULT=OK";
    public static final int KEY_PORT = 5656;

    private static volatile StbStandIn sCurrent;

    private final Map<String, String> mState = new ConcurrentHashMap<String, String>();
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger mKeyConnections = new AtomicInteger();
    private final RemodioStandIn mRemodio = new RemodioStandIn();
    private final DefaultServiceControllerImpl mController = new DefaultServiceControllerImpl();
    private DatagramSocket mDiscovery;
    private DatagramSocket mDiscoveryBroadcast;
    private ServerSocket mServerSocket;
    private ServerSocket mKeySocket;
    private volatile boolean mRunning;

    public StbStandIn() {
        mState.put("ID", "02:1A:2B:3C:4D:5E");
        mState.put("SA_ID", "500012345678");
        mState.put("FIRMWARE_VER", "1.2.30");
        mState.put("IP", HOST);
        mState.put("APP_VER", "01.00.01");
        mState.put("STB_SLEEP_MODE_STATE", "off");
        mState.put("LONG_DISTANCE_SETTING_RESULT", "off");
        mState.put("REMODIO_HARWARE_EARPHONE_STATE", "disconnect");
        mState.put("REMODIO", "E");

        Hashtable<String, String> commands = new Hashtable<String, String>();
        for (Class<?> handler : new Class<?>[] {A000.class, R000.class, R001.class, R002.class, R003.class, R004.class, C000.class}) {
            commands.put(handler.getSimpleName(), handler.getName());
        }
        mController.setRequestMessageParser(RequestMessageParser.getInstance());
        mController.setCommandTable(commands);
    }

    public synchronized StbStandIn start() throws IOException {
        if (mRunning) return this;
        InetAddress host = InetAddress.getByName(HOST);
        try {
            mServerSocket = new ServerSocket();
            mServerSocket.setReuseAddress(true);
            mServerSocket.bind(new InetSocketAddress(host, OneTouchConnection.ONETOUCH_SERVER_PORT));
            mKeySocket = new ServerSocket();
            mKeySocket.setReuseAddress(true);
            mKeySocket.bind(new InetSocketAddress(host, KEY_PORT));
            mDiscovery = udp(host);
            mDiscoveryBroadcast = udp(InetAddress.getByName(BROADCAST));
            mRemodio.start(host);
        } catch (IOException e) {
            close();
            throw e;
        }
        mRunning = true;
        sCurrent = this;
        for (final DatagramSocket socket : new DatagramSocket[] {mDiscovery, mDiscoveryBroadcast}) {
            thread("STB discovery " + socket.getLocalAddress().getHostAddress(), new Runnable() {
                @Override
                public void run() {
                    answerQueries(socket);
                }
            });
        }
        thread("STB OneTouch accept", new Runnable() {
            @Override
            public void run() {
                accept();
            }
        });
        thread("STB key socket accept", new Runnable() {
            @Override
            public void run() {
                acceptKeys();
            }
        });
        log("up: OneTouch tcp " + HOST + ":" + OneTouchConnection.ONETOUCH_SERVER_PORT + ", key tcp " + KEY_PORT + ", discovery udp "
                + STBFinder.DISCOVERY_PORT + " on " + HOST + " and " + BROADCAST);
        return this;
    }

    public synchronized void stop() {
        if (!mRunning) return;
        mRunning = false;
        if (sCurrent == this) sCurrent = null;
        close();
        log("stopped");
    }

    private void close() {
        if (mDiscovery != null) mDiscovery.close();
        if (mDiscoveryBroadcast != null) mDiscoveryBroadcast.close();
        try {
            if (mServerSocket != null) mServerSocket.close();
            if (mKeySocket != null) mKeySocket.close();
        } catch (IOException ignored) {
        }
        mRemodio.stop();
    }

    /**
     * Sets a state value: ID, SA_ID, FIRMWARE_VER, IP, APP_VER (the A000 answer and the discovery
     * answer), STB_SLEEP_MODE_STATE (on/off), LONG_DISTANCE_SETTING_RESULT (on/off),
     * REMODIO_HARWARE_EARPHONE_STATE (connect/disconnect), REMODIO (S/E, also set by R000),
     * REMODIO_PLAY_COUNT (the R002 answer in place of the listener count).
     */
    public void set(String key, String value) {
        mState.put(key, value);
        log("state " + key + "=" + value);
    }

    public String get(String key) {
        return mState.get(key);
    }

    /** Every OneTouch request so far, as "<command> <decrypted body>", and every key socket text as "5656 <text>". */
    public List<String> received() {
        synchronized (mReceived) {
            return new ArrayList<String>(mReceived);
        }
    }

    /** Key socket connections the phone holds open now. */
    public int keyConnections() {
        return mKeyConnections.get();
    }

    /** REMODIO players now connected (the R002 answer). */
    public int listeners() {
        return mRemodio.listeners();
    }

    public RemodioStandIn remodio() {
        return mRemodio;
    }

    private void answerQueries(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (mRunning) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                String text = new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8).trim();
                log("discovery " + query.getSocketAddress() + " -> " + socket.getLocalAddress().getHostAddress() + ": " + text);
                if (!text.equals(STBFinder.DISCOVERY_QUERY)) continue;
                byte[] answer = ("ID=" + get("ID") + "&IP=" + get("IP") + "&PORT=" + OneTouchConnection.ONETOUCH_SERVER_PORT)
                        .getBytes(StandardCharsets.UTF_8);
                // Answered from the 127.0.0.1 socket, whichever address the query came to.
                mDiscovery.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (mRunning) log("discovery: " + e);
            }
        }
    }

    private static DatagramSocket udp(InetAddress address) throws IOException {
        return new DatagramSocket(new InetSocketAddress(address, STBFinder.DISCOVERY_PORT));
    }

    private void accept() {
        while (mRunning) {
            try {
                final Socket client = mServerSocket.accept();
                thread("STB OneTouch session", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mController.handle(client);
                        } catch (RuntimeException e) {
                            // A reply that cannot be built, so the request gets none.
                            log("OneTouch request failed: " + e);
                        } finally {
                            try {
                                client.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                });
            } catch (IOException e) {
                if (mRunning) log("accept: " + e);
            }
        }
    }

    /** StbConnectManager's socket: writeUTF texts, one connection or one per key. */
    private void acceptKeys() {
        while (mRunning) {
            try {
                final Socket client = mKeySocket.accept();
                mKeyConnections.incrementAndGet();
                thread("STB key socket", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DataInputStream in = new DataInputStream(client.getInputStream());
                            while (true) {
                                String text = in.readUTF();
                                log("key socket " + client.getInetAddress().getHostAddress() + ": " + text);
                                mReceived.add(KEY_PORT + " " + text);
                            }
                        } catch (IOException e) {
                            // the phone closed the connection
                        } finally {
                            mKeyConnections.decrementAndGet();
                            try {
                                client.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                });
            } catch (IOException e) {
                if (mRunning) log("key accept: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- OneTouch command handlers

    /**
     * handleMessage decrypts, prints and records the request; generateMessage turns the request
     * into the encrypted reply from answer(), as A999 does with its plain "OK".
     */
    public abstract static class Command implements IMessageHandler, IMessageGenerator {
        private Hashtable<String, String> mRequest;

        @Override
        public IMessage handleMessage(IMessage parsedMessage) {
            NetMessage in = (NetMessage) parsedMessage;
            String command = in.getHeader().getCommand();
            try {
                in.getBody().setRawData(Aes.decrypt(in.getBody().getRawData(), SafetyUtil.getKey()));
            } catch (Exception e) {
                throw new IllegalArgumentException(command + " from " + in.getHost() + ": the body does not decrypt", e);
            }
            mRequest = BodyParserUtil.bodyParserHashTable(in);
            String line = command + " " + new String(in.getBody().getRawData(), StandardCharsets.UTF_8);
            log(in.getHost() + " " + line);
            sCurrent.mReceived.add(line);
            return parsedMessage;
        }

        @Override
        public IMessage generateMessage(IMessage handledMessage) throws MessageException {
            NetMessage out = (NetMessage) ((HandleMessage) handledMessage).getRequestMessage();
            String reply = answer(sCurrent, mRequest);
            byte[] body;
            try {
                body = Aes.encrypt(reply.getBytes(StandardCharsets.UTF_8), SafetyUtil.getKey());
            } catch (Exception e) {
                throw new MessageException(e.toString(), 9003);
            }
            out.getHeader().setType(Header.PACKET_VALUE_TYPE_RESPONSE);
            out.getHeader().setStatus(StringUtil.addZeroStart(0, Header.PACKET_LENGTH_STATUS));
            out.getHeader().setBodyLength(body.length);
            out.getBody().setRawData(body);
            log("  answer " + reply);
            return out;
        }

        abstract String answer(StbStandIn stb, Hashtable<String, String> request);
    }

    /** Search / pairing. */
    public static class A000 extends Command {
        @Override
        String answer(StbStandIn stb, Hashtable<String, String> request) {
            return "ID=" + stb.get("ID") + "&SA_ID=" + stb.get("SA_ID") + "&FIRMWARE_VER=" + stb.get("FIRMWARE_VER")
                    + "&IP=" + stb.get("IP") + "&APP_VER=" + stb.get("APP_VER");
        }
    }

    /** REMODIO=S (the phone may listen) or E. */
    public static class R000 extends Command {
        @Override
        String answer(StbStandIn stb, Hashtable<String, String> request) {
            if (request.get("REMODIO") != null) stb.mState.put("REMODIO", request.get("REMODIO"));
            return ACK;
        }
    }

    /** A key of the remote. */
    public static class R001 extends Command {
        @Override
        String answer(StbStandIn stb, Hashtable<String, String> request) {
            if (request.containsKey("KEY_CODE")) {
                log("key code " + request.get("KEY_CODE"));
            } else if (request.containsKey("KEY_EVENT_CODE")) {
                log("key event code " + request.get("KEY_EVENT_CODE") + " action " + request.get("KEY_EVENT_ACTION"));
            } else if (request.containsKey("KEY_CHARACTER")) {
                log("key character " + request.get("KEY_CHARACTER"));
            } else if (request.containsKey("KEY_STRING")) {
                try {
                    log("key string \"" + URLDecoder.decode(request.get("KEY_STRING"), "UTF-8") + "\"");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    log("key string (undecodable) " + request.get("KEY_STRING"));
                }
            }
            return ACK;
        }
    }

    /** How many listen now. */
    public static class R002 extends Command {
        @Override
        String answer(StbStandIn stb, Hashtable<String, String> request) {
            String count = stb.get("REMODIO_PLAY_COUNT");
            return "REMODIO_PLAY_COUNT=" + (count != null ? count : stb.listeners());
        }
    }

    /** Whether the STB lets the phone listen now. */
    public static class R003 extends Command {
        @Override
        String answer(StbStandIn stb, Hashtable<String, String> request) {
            return "STB_SLEEP_MODE_STATE=" + stb.get("STB_SLEEP_MODE_STATE")
                    + "&LONG_DISTANCE_SETTING_RESULT=" + stb.get("LONG_DISTANCE_SETTING_RESULT")
                    + "&REMODIO_HARWARE_EARPHONE_STATE=" + stb.get("REMODIO_HARWARE_EARPHONE_STATE");
        }
    }

    /** A log line for the STB. */
    public static class R004 extends Command {
        @Override
        String answer(StbStandIn stb, Hashtable<String, String> request) {
            return ACK;
        }
    }

    /** Test command. */
    public static class C000 extends Command {
        @Override
        String answer(StbStandIn stb, Hashtable<String, String> request) {
            return ACK;
        }
    }

    private static void log(String text) {
        System.out.println("[STB] " + text);
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }
}
