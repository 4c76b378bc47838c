/*
 * Sends remote key codes to a set-top box over TCP port 5656, doing each network step on a new
 * background thread. connectSTB opens one lasting socket, which sendKeyEvent(int) reuses to write
 * the key code as a UTF string, and disconnectSTB closes it. sendKeyEvent(String, int) opens its
 * own short socket per key instead and prefixes a timestamp. connectSTB must finish before
 * sendKeyEvent(int) can see the socket; until then keys are only logged and dropped.
 */
package com.priralio.alonelisten.manager.remote;

import com.priralio.alonelisten.utils.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;

public class StbConnectManager {

    private String TAG = getClass().getSimpleName();

    /**
     * Volatile because the fields are written on the connect thread and read on the caller's
     * thread and key threads.
     */
    private volatile DataOutputStream mOutputStream;
    private volatile Socket mSocket;

    private final int PORT = 5656;

    /**
     * Returns at once. A failed connect is only logged, leaving both fields as they were.
     */
    public void connectSTB(final String ip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The stream is set before the socket, so a key sent once the socket is seen
                    // finds its stream.
                    Socket socket = new Socket(InetAddress.getByName(ip), PORT);
                    mOutputStream = new DataOutputStream(socket.getOutputStream());
                    mSocket = socket;
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        }).start();
    }

    public void disconnectSTB() {
        // Does nothing if no connection has been made.
        if (mSocket == null) {
            return;
        }
        try {
            mSocket.close();
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    public void sendKeyEvent(final int keyCode) {
        // This check runs on the caller's thread; each key that passes is written on its own new
        // thread.
        if (mSocket != null && mSocket.isConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = String.valueOf(keyCode);
                        // writeUTF sends a two-byte length, then the modified UTF-8 bytes; key 23
                        // goes out as length 2 followed by "23".
                        mOutputStream.writeUTF(msg);
                        mOutputStream.flush();
                    } catch (IOException e) {
                        LogUtil.e(TAG, e.getMessage());
                    }
                }
            }).start();
        } else {
            LogUtil.d("say", "Not Connected!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Opens a fresh socket for this one key, sends "<millis>:<keyCode>", for example
     * "<millis>:23", and closes it. The connection of connectSTB is left as it is.
     */
    public void sendKeyEvent(final String ip, final int keyCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Try-with-resources closes the socket even when the write fails.
                try (Socket socket = new Socket(InetAddress.getByName(ip), PORT)) {
                    DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
                    // With a time of 1000 ms and key 23, the message is "1000:23".
                    String msg = String.valueOf(Calendar.getInstance().getTimeInMillis()) + ":" + String.valueOf(keyCode);
                    outputStream.writeUTF(msg);
                    outputStream.flush();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
}
