/*
 * Stand-in for an Android TV on the network, the far end of the Android TV remote library
 * stand-in (stubs/java/com/google/android/tv/support/remote). Plain Java sockets:
 *  - UDP discovery port (default 6465): answers a datagram "ATV_DISCOVER" with
 *    "ATV_DEVICE <tcpPort> <name>" to its sender.
 *  - TCP port (default 6466): one line-based session per connection (see core.Device). On connect
 *    it sends "PAIRING_REQUIRED" (and prints the pairing code) unless pairing is off or the
 *    client's address has paired before, else "CONNECTED"; "SECRET <code>" is answered with
 *    "CONNECTED" or "PAIRING_FAILED" (then closed); "CONFIGURE w h density" with "CONFIGURE_OK"
 *    or "CONFIGURE_FAILED 1".
 * Every line received is printed to System.out as "[TV] <line>" and kept in received().
 * Usage: TvStandIn tv = new TvStandIn().start(); ... tv.stop();
 * A port of 0 takes a free port (read it back with getDiscoveryPort()/getPort()); the app side is
 * pointed at it with the system properties tv.host and tv.discovery.port.
 */
package com.priralio.alonelisten.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TvStandIn {
    public static final String DEFAULT_NAME = "Living room S60UPI";
    public static final int DEFAULT_DISCOVERY_PORT = 6465;
    public static final int DEFAULT_PORT = 6466;
    public static final String DEFAULT_PIN = "1234";

    private final String mName;
    private final int mRequestedDiscoveryPort;
    private final int mRequestedPort;
    private final String mPin;
    private final Set<String> mPairedHosts = Collections.synchronizedSet(new HashSet<String>());
    private final List<Socket> mClients = Collections.synchronizedList(new ArrayList<Socket>());
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

    private DatagramSocket mDiscoverySocket;
    private ServerSocket mServerSocket;
    private volatile boolean mRunning;

    public TvStandIn() {
        this(DEFAULT_NAME, DEFAULT_DISCOVERY_PORT, DEFAULT_PORT, DEFAULT_PIN);
    }

    /** @param pin the pairing code a client must send, or null for a TV that needs no pairing */
    public TvStandIn(String name, int discoveryPort, int port, String pin) {
        mName = name;
        mRequestedDiscoveryPort = discoveryPort;
        mRequestedPort = port;
        mPin = pin;
    }

    public synchronized TvStandIn start() throws IOException {
        if (mRunning) return this;
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mRequestedPort));
        mDiscoverySocket = new DatagramSocket(null);
        mDiscoverySocket.setReuseAddress(true);
        try {
            mDiscoverySocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mRequestedDiscoveryPort));
        } catch (IOException e) {
            mServerSocket.close();
            throw e;
        }
        mRunning = true;
        thread("TV discovery", new Runnable() {
            @Override
            public void run() {
                answerProbes();
            }
        });
        thread("TV accept", new Runnable() {
            @Override
            public void run() {
                accept();
            }
        });
        log("\"" + mName + "\" up: discovery udp " + getDiscoveryPort() + ", remote tcp " + getPort());
        return this;
    }

    public synchronized void stop() {
        if (!mRunning) return;
        mRunning = false;
        mDiscoverySocket.close();
        try {
            mServerSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (mClients) {
            for (Socket client : mClients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
            mClients.clear();
        }
        log("stopped");
    }

    public int getDiscoveryPort() {
        return mDiscoverySocket.getLocalPort();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public String getName() {
        return mName;
    }

    /** Every line received so far, from every connection. */
    public List<String> received() {
        synchronized (mReceived) {
            return new ArrayList<String>(mReceived);
        }
    }

    private void answerProbes() {
        byte[] buffer = new byte[1024];
        while (mRunning) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                mDiscoverySocket.receive(probe);
                String text = new String(probe.getData(), probe.getOffset(), probe.getLength(), StandardCharsets.UTF_8).trim();
                if (!text.equals("ATV_DISCOVER")) continue;
                byte[] answer = ("ATV_DEVICE " + getPort() + " " + mName).getBytes(StandardCharsets.UTF_8);
                mDiscoverySocket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
            } catch (IOException e) {
                if (mRunning) log("discovery: " + e);
            }
        }
    }

    private void accept() {
        while (mRunning) {
            try {
                final Socket client = mServerSocket.accept();
                mClients.add(client);
                thread("TV session", new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            } catch (IOException e) {
                if (mRunning) log("accept: " + e);
            }
        }
    }

    private void serve(Socket client) {
        String host = client.getInetAddress().getHostAddress();
        log("connection from " + host);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            boolean paired = mPin == null || mPairedHosts.contains(host);
            if (paired) {
                reply(out, "CONNECTED");
            } else {
                log("pairing code: " + mPin);
                reply(out, "PAIRING_REQUIRED");
            }
            String line;
            while ((line = in.readLine()) != null) {
                log(line);
                mReceived.add(line);
                if (line.startsWith("SECRET ")) {
                    if (!paired && mPin.equals(line.substring("SECRET ".length()).trim())) {
                        paired = true;
                        mPairedHosts.add(host);
                        reply(out, "CONNECTED");
                    } else if (!paired) {
                        reply(out, "PAIRING_FAILED");
                        break;
                    }
                } else if (line.equals("CANCEL")) {
                    break;
                } else if (line.startsWith("CONFIGURE ") && paired) {
                    reply(out, isConfiguration(line) ? "CONFIGURE_OK" : "CONFIGURE_FAILED 1");
                }
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
            mClients.remove(client);
            log("connection from " + host + " closed");
        }
    }

    private static boolean isConfiguration(String line) {
        String[] parts = line.split(" ");
        if (parts.length != 4) return false;
        try {
            Integer.parseInt(parts[1]);
            Integer.parseInt(parts[2]);
            Float.parseFloat(parts[3]);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void reply(Writer out, String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    private static void log(String text) {
        System.out.println("[TV] " + text);
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }
}
