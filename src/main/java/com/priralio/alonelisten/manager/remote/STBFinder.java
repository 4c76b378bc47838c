/*
 * Runs on a thread the caller supplies. run opens an unbound UDP socket and broadcasts the query,
 * then reads answers until a one-second receive timeout sends the query again. report parses each
 * datagram's key=value pairs and calls the listener only when an ID is present. stop may be called
 * from any other thread: the volatile flag and the published socket together end both loops and
 * unblock a waiting receive.
 */
package com.priralio.alonelisten.manager.remote;

import com.priralio.alonelisten.manager.onetouch.OneTouchConnection;
import com.priralio.alonelisten.utils.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Finds STBs on the Wi-Fi subnet by UDP
 * broadcast until stop() is called.
 *
 * Protocol: the query "CMD=DISCOVER" goes to DISCOVERY_PORT on the broadcast address, again every
 * QUERY_INTERVAL ms. An STB answers the sender with "ID=<stb id>&IP=<OneTouch host>&PORT=<OneTouch
 * port>" (UTF-8). Every answer is reported to the listener on the finder's own thread; an answer
 * without IP takes the sender's address, one without PORT takes ONETOUCH_SERVER_PORT.
 */
public class STBFinder implements Runnable {

    /**
     * Nothing here drops repeats, so an STB that answers every query is reported again each time
     * it answers.
     */
    public interface STBFinderListener {
        void foundSTB(String stbID, String host, int port);
    }

    public static final int DISCOVERY_PORT = 20201;
    public static final String DISCOVERY_QUERY = "CMD=DISCOVER";
    /**
     * Both the resend period and the receive timeout, in milliseconds. The timeout restarts with
     * every receive, so datagrams arriving less than a second apart put off the next query.
     */
    private static final int QUERY_INTERVAL = 1000;

    private String TAG = getClass().getSimpleName();
    private final InetAddress mBroadcast;
    private final STBFinderListener mListener;
    /**
     * Volatile because stop() writes it from another thread. It is never set back to true, so
     * after stop() a later run returns at once.
     */
    private volatile boolean mRunning = true;
    /**
     * Published before run checks the flag, so a stop() that races with startup either finds the
     * socket and closes it, or has already cleared the flag that run reads next.
     */
    private volatile DatagramSocket mSocket;

    public STBFinder(InetAddress broadcast, STBFinderListener listener) {
        mBroadcast = broadcast;
        mListener = listener;
    }

    /**
     * Ends the search; closing the socket wakes a receive in progress.
     */
    public void stop() {
        // The flag is set before the socket is read, so whichever order the two threads interleave
        // in, one of them ends the loop.
        mRunning = false;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void run() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            mSocket = socket;
            // Catches a stop() that came before mSocket was set and so had nothing to close.
            if (!mRunning) {
                return;
            }
            // A datagram to a broadcast address is refused without SO_BROADCAST.
            socket.setBroadcast(true);
            socket.setSoTimeout(QUERY_INTERVAL);
            byte[] query = DISCOVERY_QUERY.getBytes("UTF-8");
            // One 512-byte buffer is reused for every answer; DatagramPacket drops the excess of a
            // longer datagram, so its later pairs are lost.
            byte[] buffer = new byte[512];

            while (mRunning) {
                socket.send(new DatagramPacket(query, query.length, mBroadcast, DISCOVERY_PORT));
                try {
                    while (mRunning) {
                        // A fresh packet restores the full buffer length; a reused packet would
                        // keep the shorter length of the previous answer.
                        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                        socket.receive(answer);
                        report(new String(answer.getData(), 0, answer.getLength(), "UTF-8"), answer.getAddress());
                    }
                } catch (SocketTimeoutException e) {
                    // No more answers to this query: ask again.
                }
            }
        } catch (IOException e) {
            // stop() closing the socket ends a blocked receive with an exception; only others are logged.
            if (mRunning) {
                LogUtil.e(TAG, e.getMessage());
            }
        } finally {
            // Also runs after stop() has already closed the socket; closing a DatagramSocket twice
            // has no further effect.
            if (socket != null) {
                socket.close();
            }
        }
    }

    private void report(String answer, InetAddress sender) {
        String id = null;
        // Defaults come from the packet's sender and the OneTouch port; only a non-empty IP or
        // PORT value overrides them.
        String host = sender.getHostAddress();
        int port = OneTouchConnection.ONETOUCH_SERVER_PORT;
        try {
            for (String pair : answer.trim().split("&")) {
                int index = pair.indexOf('=');
                if (index < 0) {
                    continue;
                }
                String key = pair.substring(0, index);
                String value = pair.substring(index + 1);
                if (key.equals("ID")) {
                    id = value;
                } else if (key.equals("IP") && value.length() > 0) {
                    host = value;
                } else if (key.equals("PORT") && value.length() > 0) {
                    // A PORT that is not a decimal int throws, and the catch below voids the whole
                    // answer by clearing id.
                    port = Integer.parseInt(value);
                }
            }
        } catch (NumberFormatException e) {
            id = null;
        }
        // Anything else on the port (another query, a stray datagram) is not an STB answer.
        if (id == null) {
            LogUtil.d(TAG, "not an STB answer: " + answer);
            return;
        }
        // Checking the flag again drops an answer that was parsed after stop() cleared it.
        if (mRunning && mListener != null) {
            mListener.foundSTB(id, host, port);
        }
    }
}
