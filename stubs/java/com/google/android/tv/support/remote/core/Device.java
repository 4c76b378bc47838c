/*
 * Stand-in for com.google.android.tv.support.remote.core.Device of Google's Android TV remote
 * library (not available here): the remote-control connection to one TV.
 * Device.from connects at once over TCP to the DeviceInfo's URI host:port and speaks UTF-8 lines:
 *   TV -> phone, right after connecting:  "PAIRING_REQUIRED" or "CONNECTED"
 *   phone -> TV  "SECRET <code>"           TV -> phone "CONNECTED" or "PAIRING_FAILED" (and closes)
 *   phone -> TV  "CANCEL"                  (the phone then closes)
 *   phone -> TV  "CONFIGURE <width> <height> <density>"
 *                                          TV -> phone "CONFIGURE_OK" or "CONFIGURE_FAILED <status>"
 *   phone -> TV  "KEY <keyCode> <action>", "INTENT <intent URI>", "MOTION <action> <x> <y>",
 *                "EDITOR_ACTION <actionId>"  (no reply)
 * Listener callbacks run on the Handler given to from(): onConnecting, then onPairingRequired or
 * onConnected, onConfigureSuccess/onConfigureFailure; when the connection ends, onDisconnected if
 * it had been connected, else onConnectFailed; onException when a line cannot be sent.
 */
package com.google.android.tv.support.remote.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class Device {
    private static final int CONNECT_TIMEOUT = 5000;  // ms

    public interface Listener {
        void onConnecting(Device device);

        void onConnected(Device device);

        void onConnectFailed(Device device);

        void onDisconnected(Device device);

        void onPairingRequired(Device device);

        /**
         * This stub never calls onShowIme, onHideIme, onCompletionInfo or the voice callbacks,
         * because it reads no such lines from the TV; the real library calls them when the TV
         * reports those events over its remote protocol.
         */
        void onShowIme(Device device, EditorInfo editorInfo, boolean fullEditor);

        void onHideIme(Device device);

        void onCompletionInfo(Device device, CompletionInfo[] completionInfos);

        void onStartVoice(Device device);

        void onVoiceSoundLevel(Device device, int level);

        void onStopVoice(Device device);

        void onConfigureSuccess(Device device);

        void onConfigureFailure(Device device, int status);

        void onException(Device device, Exception exception);
    }

    private final DeviceInfo mDeviceInfo;
    private final Listener mListener;
    private final Handler mHandler;
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private volatile Socket mSocket;
    private volatile Writer mWriter;
    private volatile boolean mConnected;

    private Device(DeviceInfo deviceInfo, Listener listener, Handler handler) {
        mDeviceInfo = deviceInfo;
        mListener = listener;
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /** Creates the device and starts connecting to it. */
    public static Device from(Context context, DeviceInfo deviceInfo, Listener listener, Handler handler) {
        Device device = new Device(deviceInfo, listener, handler);
        device.connect();
        return device;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void configure(int width, int height, float density) {
        send("CONFIGURE " + width + " " + height + " " + density);
    }

    public void setPairingSecret(String secret) {
        send("SECRET " + secret);
    }

    public void cancelPairing() {
        send("CANCEL");
        submit(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    public void sendKeyEvent(int keyCode, int action) {
        send("KEY " + keyCode + " " + action);
    }

    public void sendIntent(Intent intent) {
        send("INTENT " + intent.toUri(Intent.URI_INTENT_SCHEME));
    }

    public void sendMotionEvent(MotionEvent event) {
        send("MOTION " + event.getAction() + " " + event.getX() + " " + event.getY());
    }

    public void performEditorAction(int actionId) {
        send("EDITOR_ACTION " + actionId);
    }

    private void connect() {
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onConnecting(Device.this);
            }
        });
        submit(new Runnable() {
            @Override
            public void run() {
                Uri uri = mDeviceInfo.getUri();
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), CONNECT_TIMEOUT);
                    mWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    mSocket = socket;
                } catch (IOException e) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    mSender.shutdown();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onConnectFailed(Device.this);
                        }
                    });
                    return;
                }
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read();
                    }
                }, "Device reader");
                reader.setDaemon(true);
                reader.start();
            }
        });
    }

    /** Reads the TV's lines until the connection ends, then reports how it ended. */
    private void read() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                onLine(line.trim());
            }
        } catch (IOException e) {
            // the connection ended
        }
        close();
        mSender.shutdown();
        final boolean wasConnected = mConnected;
        mConnected = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (wasConnected) mListener.onDisconnected(Device.this);
                else              mListener.onConnectFailed(Device.this);
            }
        });
    }

    private void onLine(String line) {
        if (line.equals("PAIRING_REQUIRED")) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onPairingRequired(Device.this);
                }
            });
        } else if (line.equals("CONNECTED")) {
            mConnected = true;
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConnected(Device.this);
                }
            });
        } else if (line.equals("CONFIGURE_OK")) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConfigureSuccess(Device.this);
                }
            });
        } else if (line.startsWith("CONFIGURE_FAILED")) {
            int status = -1;
            try {
                status = Integer.parseInt(line.substring("CONFIGURE_FAILED".length()).trim());
            } catch (NumberFormatException ignored) {
            }
            final int reason = status;
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConfigureFailure(Device.this, reason);
                }
            });
        }
        // PAIRING_FAILED: the TV closes the connection, which read() reports.
    }

    private void send(final String line) {
        submit(new Runnable() {
            @Override
            public void run() {
                Writer writer = mWriter;
                try {
                    if (writer == null) throw new IOException("not connected");
                    writer.write(line + "\n");
                    writer.flush();
                } catch (final IOException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onException(Device.this, e);
                        }
                    });
                }
            }
        });
    }

    private void submit(Runnable task) {
        try {
            mSender.execute(task);
        } catch (RejectedExecutionException e) {
            // the connection has ended; nothing more is sent
        }
    }

    private void close() {
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void post(Runnable callback) {
        mHandler.post(callback);
    }
}
