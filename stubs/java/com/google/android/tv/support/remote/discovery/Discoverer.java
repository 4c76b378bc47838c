/*
 * Stand-in for com.google.android.tv.support.remote.discovery.Discoverer of Google's Android TV
 * remote library (not available here). Finds TVs with a UDP probe:
 *   probe  (to tv.host:tv.discovery.port)  "ATV_DISCOVER"
 *   answer (to the probe's source)         "ATV_DEVICE <tcpPort> <name>"
 * The probe is repeated every second until stopDiscovery. Each answering TV is reported once per
 * discovery as DeviceInfo(name, "tcp://<answer's source address>:<tcpPort>").
 * System properties: tv.host (default 255.255.255.255), tv.discovery.port (default 6465).
 * Callbacks run on the Handler given to startDiscovery.
 */
package com.google.android.tv.support.remote.discovery;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class Discoverer {
    private static final String TAG = "Discoverer";

    public static final String PROBE = "ATV_DISCOVER";
    public static final String ANSWER = "ATV_DEVICE";
    public static final int DEFAULT_DISCOVERY_PORT = 6465;
    private static final long PROBE_INTERVAL = 1000;  // ms

    /** Error code of onStartDiscoveryFailed: the probe socket could not be opened. */
    public static final int ERROR_SOCKET = 1;

    public abstract static class DiscoveryListener {
        public abstract void onDiscoveryStarted();

        public abstract void onStartDiscoveryFailed(int error);

        public void onDiscoveryStopped() {
        }

        public abstract void onDeviceFound(DeviceInfo device);

        /**
         * Never called by this stub, so a TV that stops answering stays found until the discovery
         * stops; the real Discoverer calls it when a found TV goes away.
         */
        public abstract void onDeviceLost(DeviceInfo device);
    }

    private final Context mContext;
    private Session mSession;

    public Discoverer(Context context) {
        mContext = context;
    }

    /** Stops any running discovery first. */
    public synchronized void startDiscovery(DiscoveryListener listener, Handler handler) {
        stopDiscovery();
        mSession = new Session(listener, handler != null ? handler : new Handler(Looper.getMainLooper()));
        mSession.start();
    }

    /** No effect when no discovery runs. */
    public synchronized void stopDiscovery() {
        if (mSession != null) {
            mSession.finish();
            mSession = null;
        }
    }

    public void destroy() {
        stopDiscovery();
    }

    private static class Session extends Thread {
        private final DiscoveryListener mListener;
        private final Handler mHandler;
        private final Set<DeviceInfo> mFound = new HashSet<DeviceInfo>();
        private volatile boolean mRunning = true;
        private DatagramSocket mSocket;

        Session(DiscoveryListener listener, Handler handler) {
            super("Discoverer");
            setDaemon(true);
            mListener = listener;
            mHandler = handler;
        }

        void finish() {
            mRunning = false;
            synchronized (this) {
                if (mSocket != null) mSocket.close();
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDiscoveryStopped();
                }
            });
        }

        @Override
        public void run() {
            DatagramSocket socket;
            InetAddress target;
            int port = Integer.getInteger("tv.discovery.port", DEFAULT_DISCOVERY_PORT);
            try {
                target = InetAddress.getByName(System.getProperty("tv.host", "255.255.255.255"));
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                socket.setSoTimeout((int) PROBE_INTERVAL);
            } catch (IOException e) {
                Log.e(TAG, "cannot probe: " + e);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onStartDiscoveryFailed(ERROR_SOCKET);
                    }
                });
                return;
            }
            synchronized (this) {
                mSocket = socket;
                if (!mRunning) socket.close();
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDiscoveryStarted();
                }
            });

            byte[] probe = PROBE.getBytes(StandardCharsets.UTF_8);
            byte[] buffer = new byte[1024];
            long nextProbe = 0;
            while (mRunning) {
                try {
                    if (System.currentTimeMillis() >= nextProbe) {
                        nextProbe = System.currentTimeMillis() + PROBE_INTERVAL;
                        try {
                            socket.send(new DatagramPacket(probe, probe.length, target, port));
                        } catch (IOException e) {
                            if (!mRunning) break;
                            Log.w(TAG, "probe not sent: " + e);
                        }
                    }
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    socket.receive(answer);
                    onAnswer(answer);
                } catch (SocketTimeoutException e) {
                    // probe again
                } catch (IOException e) {
                    if (mRunning) Log.w(TAG, "discovery ended: " + e);
                    break;
                }
            }
            socket.close();
        }

        private void onAnswer(DatagramPacket answer) {
            String text = new String(answer.getData(), answer.getOffset(), answer.getLength(), StandardCharsets.UTF_8).trim();
            String[] parts = text.split(" ", 3);
            if (parts.length < 3 || !ANSWER.equals(parts[0])) return;
            int tcpPort;
            try {
                tcpPort = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return;
            }
            Uri uri = Uri.parse("tcp://" + answer.getAddress().getHostAddress() + ":" + tcpPort);
            final DeviceInfo device = new DeviceInfo(parts[2], uri);
            if (!mFound.add(device)) return;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRunning) mListener.onDeviceFound(device);
                }
            });
        }
    }
}
