/*
 * Stand-in for the STB at the far end of the Bluetooth serial (SPP) link, which cannot be had here.
 * The app writes text lines to its BluetoothSocket ("KEYCODE=n", "SEND_STRING=...", "SEND_LOG=...",
 * each ending in "\n"); under Robolectric that socket's output goes into a pipe, which this reads
 * (ShadowBluetoothSocket.getOutputStreamSink()) and prints line by line as "[BT-STB] ...".
 * Usage: BluetoothStbStandIn bt = BluetoothStbStandIn.attach(socket); ... bt.stop();
 * Robolectric's BluetoothDevice.createRfcommSocketToServiceRecord gives every caller the same
 * socket (one per run), so the start can attach to it before the app connects:
 *   attach(adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID)).
 * The reading thread must stay alive: a pipe refuses writes once its reader thread has ended.
 */
package com.priralio.alonelisten.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BluetoothStbStandIn {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final InputStream mSink;
    private final List<String> mLines = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean mRunning = true;

    private BluetoothStbStandIn(BluetoothSocket socket) {
        mSink = shadowOf(socket).getOutputStreamSink();
    }

    /** Starts reading what the app writes to this socket. */
    public static BluetoothStbStandIn attach(BluetoothSocket socket) {
        final BluetoothStbStandIn standIn = new BluetoothStbStandIn(socket);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                standIn.read();
            }
        }, "BT STB reader");
        thread.setDaemon(true);
        thread.start();
        System.out.println("[BT-STB] listening on the SPP socket");
        return standIn;
    }

    public void stop() {
        mRunning = false;
    }

    /** The lines received so far, without their "\n". */
    public List<String> lines() {
        synchronized (mLines) {
            return new ArrayList<String>(mLines);
        }
    }

    private void read() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (mRunning) {
            int b;
            try {
                b = mSink.read();
            } catch (IOException e) {
                // "Write end dead" / "Pipe broken": the thread that last wrote has ended. The pipe
                // takes writes from any other thread later, so wait and read again.
                pause();
                continue;
            }
            if (b < 0) {
                pause();
            } else if (b == '\n') {
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                line.reset();
                mLines.add(text);
                System.out.println("[BT-STB] " + text);
            } else {
                line.write(b);
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException ignored) {
        }
    }
}
