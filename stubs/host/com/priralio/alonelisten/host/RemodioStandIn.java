/*
 * Stand-in for the STB's REMODIO audio service, the far end of com.lantalia.remodio (plain Java
 * sockets on loopback, started by StbStandIn).
 *  - TCP 50004, one session per connection, 32-byte little-endian messages (int message, value1,
 *    value2, value3, long id, longValue; -1 where unused):
 *      20001 create      -> 20002 value1 40001 (created), value2 201 (service created), id = new player id;
 *                           with MAX_LISTENERS listening already, 20002 value1 40003 (create error)
 *      20015 alive       -> 20016 value1 channels, value2 bits, value3 sample rate, id, longValue = the time sent
 *      20003 start       -> 20004 value1 40004 (started), value2 1 (PCM), id; the tone starts
 *      20005 pause       -> 20006 value1 40005 (paused), id; the tone stops
 *      20007 destroy     -> the session ends (no reply: the player closes right after it)
 *    and request() sends the STB's own 10003 / 10005 / 10007 to every player.
 *      20025 block size  -> no reply; value1 becomes the audio bytes per datagram
 *      anything else (20002, 20009, 1000x acks) is only printed.
 *  - UDP 50005: 20000 (hole punch / keep-alive) is printed; 20017 with the player id -> 20018 to its
 *    sender, whose address then gets the audio. While started, datagrams go there in real time:
 *    an 8-byte little-endian packet number (1, 2, ... from each start) then 16-bit stereo PCM at
 *    48000 Hz of a 440 Hz tone.
 * A session counts as a listener from create until destroy or disconnect (R002 reads listeners()),
 * as do the players of other phones set with setOtherListeners(). dropSessions() closes every
 * session, as an STB whose REMODIO service went away.
 * Every message received is printed as "[REMODIO] ..." (the 500 ms alives only once per session).
 */
package com.priralio.alonelisten.host;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RemodioStandIn {
    public static final int SESSION_PORT = 50004;
    public static final int STREAM_PORT = 50005;
    public static final int CHANNELS = 2;
    public static final int BITS = 16;
    public static final int SAMPLE_RATE = 48000;
    private static final int TONE_HZ = 440;
    private static final int DEFAULT_BLOCK = 3840;   // 20 ms of audio
    public static final int MAX_LISTENERS = 3;

    private final Map<Long, Session> mSessions = new ConcurrentHashMap<Long, Session>();
    private final AtomicLong mNextId = new AtomicLong(1000);
    private ServerSocket mServerSocket;
    private DatagramSocket mStreamSocket;
    private volatile boolean mRunning;
    private volatile int mOtherListeners;

    public synchronized RemodioStandIn start(InetAddress address) throws IOException {
        if (mRunning) return this;
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(address, SESSION_PORT));
        try {
            mStreamSocket = new DatagramSocket(new InetSocketAddress(address, STREAM_PORT));
        } catch (IOException e) {
            mServerSocket.close();
            throw e;
        }
        mRunning = true;
        thread("REMODIO accept", new Runnable() {
            @Override
            public void run() {
                accept();
            }
        });
        thread("REMODIO stream", new Runnable() {
            @Override
            public void run() {
                receiveStream();
            }
        });
        log("up: session tcp " + address.getHostAddress() + ":" + SESSION_PORT + ", audio udp " + STREAM_PORT);
        return this;
    }

    public synchronized void stop() {
        if (!mRunning) return;
        mRunning = false;
        mStreamSocket.close();
        try {
            mServerSocket.close();
        } catch (IOException ignored) {
        }
        for (Session session : mSessions.values()) session.close();
        mSessions.clear();
    }

    /** Players created and not yet destroyed, with those of other phones. */
    public int listeners() {
        return mSessions.size() + mOtherListeners;
    }

    /** Players of other phones listening to this STB. */
    public void setOtherListeners(int count) {
        mOtherListeners = count;
        log("other phones' players: " + count);
    }

    /**
     * The STB's own request to every player: 10003 (its state changed: ask it), 10005 (pause) or
     * 10007 (the player is ended); the player acknowledges with 10004 / 10006 / 10008.
     */
    public void request(int message) {
        log("request " + message + " to " + mSessions.size() + " player(s)");
        for (Session session : mSessions.values()) session.send(encode(message, -1, -1, -1, session.mId, -1));
    }

    /** Closes every session without a word, as when the STB's REMODIO service goes away. */
    public void dropSessions() {
        log("dropping " + mSessions.size() + " session(s)");
        for (Session session : mSessions.values()) session.close();
    }

    private void accept() {
        while (mRunning) {
            try {
                final Socket client = mServerSocket.accept();
                thread("REMODIO session", new Runnable() {
                    @Override
                    public void run() {
                        new Session(client).run();
                    }
                });
            } catch (IOException e) {
                if (mRunning) log("accept: " + e);
            }
        }
    }

    private void receiveStream() {
        byte[] buffer = new byte[64];
        while (mRunning) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mStreamSocket.receive(packet);
                if (packet.getLength() != 32) {
                    log("udp " + packet.getSocketAddress() + ": " + packet.getLength() + " bytes, not a message");
                    continue;
                }
                ByteBuffer in = ByteBuffer.wrap(packet.getData(), 0, 32).order(ByteOrder.LITTLE_ENDIAN);
                int message = in.getInt(0);
                long id = in.getLong(16);
                log("udp " + packet.getSocketAddress() + ": " + describe(in));
                if (message == 20017) {
                    Session session = mSessions.get(id);
                    if (session == null) {
                        log("udp: no player " + id);
                        continue;
                    }
                    session.mAudioTarget = packet.getSocketAddress();
                    byte[] reply = encode(20018, 40001, -1, -1, id, -1);
                    mStreamSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (mRunning) log("udp: " + e);
            }
        }
    }

    private class Session {
        private final Socket mSocket;
        private long mId = -1;
        private volatile SocketAddress mAudioTarget;
        private volatile int mBlock = DEFAULT_BLOCK;
        private volatile Thread mTone;
        private boolean mAlivePrinted;
        private OutputStream mOut;

        synchronized void send(byte[] message) {
            try {
                mOut.write(message);
            } catch (IOException e) {
                if (mRunning) log("tcp send: " + e);
            }
        }

        Session(Socket socket) {
            mSocket = socket;
        }

        void run() {
            String from = mSocket.getRemoteSocketAddress().toString();
            log("connection from " + from);
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                mOut = mSocket.getOutputStream();
                byte[] raw = new byte[32];
                while (mRunning) {
                    in.readFully(raw);
                    ByteBuffer msg = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
                    int message = msg.getInt(0);
                    long id = msg.getLong(16);
                    if (message != 20015 || !mAlivePrinted) {
                        log("tcp " + from + ": " + describe(msg) + (message == 20015 ? " (further alives not printed)" : ""));
                        mAlivePrinted |= message == 20015;
                    }
                    switch (message) {
                        case 20001:
                            if (mId < 0 && listeners() >= MAX_LISTENERS) {
                                log("create refused, listeners now " + listeners());
                                send(encode(20002, 40003, -1, -1, -1, -1));
                                break;
                            }
                            if (mId < 0) {
                                mId = mNextId.incrementAndGet();
                                mSessions.put(mId, this);
                                log("player " + mId + " created, listeners now " + listeners());
                            }
                            send(encode(20002, 40001, 201, -1, mId, -1));
                            break;
                        case 20015:
                            send(encode(20016, CHANNELS, BITS, SAMPLE_RATE, id, msg.getLong(24)));
                            break;
                        case 20025:
                            if (msg.getInt(4) > 0) mBlock = msg.getInt(4);
                            break;
                        case 20003:
                            send(encode(20004, 40004, 1, -1, mId, -1));
                            startTone();
                            break;
                        case 20005:
                            stopTone();
                            send(encode(20006, 40005, -1, -1, mId, -1));
                            break;
                        case 20007:
                            return;
                        default:
                            break;
                    }
                }
            } catch (EOFException e) {
                // the player closed the connection
            } catch (IOException e) {
                if (mRunning) log("tcp " + from + ": " + e);
            } finally {
                close();
                log("connection from " + from + " closed, listeners now " + listeners());
            }
        }

        void close() {
            stopTone();
            if (mId >= 0) mSessions.remove(mId);
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }

        synchronized void startTone() {
            if (mTone != null) return;
            mTone = new Thread(new Runnable() {
                @Override
                public void run() {
                    tone(Thread.currentThread());
                }
            }, "REMODIO tone " + mId);
            mTone.setDaemon(true);
            mTone.start();
        }

        synchronized void stopTone() {
            mTone = null;
        }

        /** Sends numbered PCM datagrams at the real rate until this thread is no longer the tone. */
        private void tone(Thread self) {
            int bytesPerFrame = CHANNELS * BITS / 8;
            long packet = 0;
            long frames = 0;
            long started = System.nanoTime();
            int sent = 0;
            while (mRunning && mTone == self) {
                SocketAddress target = mAudioTarget;
                int payload = Math.max(bytesPerFrame, mBlock - mBlock % bytesPerFrame);
                if (target != null) {
                    ByteBuffer data = ByteBuffer.allocate(8 + payload).order(ByteOrder.LITTLE_ENDIAN);
                    data.putLong(++packet);
                    for (int i = 0; i < payload / bytesPerFrame; i++) {
                        short sample = (short) (Math.sin(2 * Math.PI * TONE_HZ * (frames + i) / SAMPLE_RATE) * 8000);
                        for (int c = 0; c < CHANNELS; c++) data.putShort(sample);
                    }
                    try {
                        mStreamSocket.send(new DatagramPacket(data.array(), data.position(), target));
                        if (sent++ == 0) log("player " + mId + ": audio to " + target + ", " + payload + " bytes a datagram");
                    } catch (IOException e) {
                        if (mRunning) log("udp send: " + e);
                    }
                }
                frames += payload / bytesPerFrame;
                long due = started + frames * 1000000000L / SAMPLE_RATE;
                long wait = (due - System.nanoTime()) / 1000000L;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            log("player " + mId + ": audio stopped after " + sent + " datagrams");
        }
    }

    static byte[] encode(int message, int value1, int value2, int value3, long id, long longValue) {
        return ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(message).putInt(value1).putInt(value2).putInt(value3).putLong(id).putLong(longValue).array();
    }

    private static String describe(ByteBuffer msg) {
        return msg.getInt(0) + " [" + msg.getInt(4) + ", " + msg.getInt(8) + ", " + msg.getInt(12)
                + ", id " + msg.getLong(16) + ", " + msg.getLong(24) + "]";
    }

    private static void log(String text) {
        System.out.println("[REMODIO] " + text);
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }
}
