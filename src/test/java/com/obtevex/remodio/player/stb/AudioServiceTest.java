/*
 * Each test brings the Stage up and launches AudioMainActivity through Host. ShadowAudioTrack's
 * listener counts the bytes of non-silent buffers in toneBytes: playback checks wait for that
 * count to grow, and pause checks require it to stay still. The settings test opens a local
 * ServerSocket to see where the next player connects. The exit tests check that listeners on
 * stage.stb, windows, notifications and player threads are all gone.
 */
package com.obtevex.remodio.player.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.priralio.alonelisten.host.Host;
import com.priralio.alonelisten.host.RemodioStandIn;
import com.priralio.alonelisten.host.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** The REMODIO test player: its overlay, notification and settings against the STB stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Stage stage;
    private Host host;
    /**
     * Atomic because the listener adds on the player thread while the test thread reads.
     */
    private final AtomicLong toneBytes = new AtomicLong();   // audio bytes that are not silence

    @Before
    public void setUp() throws Exception {
        stage = Stage.up();
        host = stage.host;
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // A buffer counts in full once any byte is non-zero; an all-zero buffer adds nothing,
            // so silence written while paused leaves the count unchanged.
            for (byte b : data) if (b != 0) { toneBytes.addAndGet(data.length); return; }
        });
    }

    @After
    public void tearDown() throws Exception {
        stage.down();
    }

    private void waitForToneAbove(long bytes, long maxMs) throws InterruptedException {
        // Polls every 100 ms until the count passes bytes or maxMs runs out; the assert then turns
        // a timeout into a failure.
        for (long waited = 0; waited < maxMs && toneBytes.get() <= bytes; waited += 100) host.waitMs(100);
        assertTrue("the AudioTrack got the stand-in's tone", toneBytes.get() > bytes);
    }

    @Test
    public void launchShowsTheOverlayAndPlaysAndPlayPausesAndResumes() throws Exception {
        host.launch(AudioMainActivity.class);
        assertEquals("REMODIOPlayer(Rev-15952M)", ((TextView) host.find("title")).getText().toString());
        waitForToneAbove(0, 10000);
        // Exactly one listener on stage.stb: the launch must not connect twice.
        assertEquals(1, stage.stb.listeners());

        // Three rounds, so that repeated pauses and resumes are covered, not just the first.
        for (int resume = 1; resume <= 3; resume++) {
            host.waitMs(2500);
            host.click("image_play");
            host.waitMs(1500);
            assertEquals("PLAYER is paused", ShadowToast.getTextOfLatestToast());
            // While paused, the latency label must read "Latency : " followed by digits and "ms".
            assertTrue(((TextView) host.find("network_latency")).getText().toString().matches("Latency : \\d+ms"));
            long paused = toneBytes.get();
            host.waitMs(1000);
            // No new tone bytes for a full second shows that playback stopped, not merely slowed.
            assertEquals(paused, toneBytes.get());

            // the restarted stream, not the packets left from before: half a second of it at once
            host.click("image_play");
            // The threshold is counted from the paused total, and the wait is capped at 1.5 s.
            waitForToneAbove(paused + RemodioStandIn.SAMPLE_RATE * 2, 1500);
        }
    }

    @Test
    public void settingsShowAndStoreTheValuesAndTheNextPlayUsesThePort() throws Exception {
        host.launch(AudioMainActivity.class);
        host.clickNotification("imageSettings");
        assertTrue(host.top() instanceof SettingsActivity);
        // A local server on a free port; its accept shows where the relaunched player connects.
        try (ServerSocket stb = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String port = Integer.toString(stb.getLocalPort());
            host.click("Port");
            // The port shown before any change.
            assertEquals("50004", ((EditText) host.find("edit")).getText().toString());
            host.type("edit", port);
            host.click("OK");
            host.click("Buffer size");
            host.type("edit", "40960");
            host.click("OK");
            host.back();

            host.click("image_settings");
            host.click("Port");
            // Reopening settings must show the stored values, not the defaults.
            assertEquals(port, ((EditText) host.find("edit")).getText().toString());
            host.click("Cancel");
            host.click("Buffer size");
            assertEquals("40960", ((EditText) host.find("edit")).getText().toString());
            host.click("Cancel");
            host.back();

            // Exit and relaunch, so the new player reads the stored port.
            host.click("image_exit");
            host.waitMs(500);
            host.launch(AudioMainActivity.class);
            stb.setSoTimeout(10000);
            try (Socket player = stb.accept()) {
                // The player connected to the new port, from loopback.
                assertEquals(InetAddress.getByName("127.0.0.1"), player.getInetAddress());
            }
            // The buffer size is read back from the stored settings.
            assertEquals(40960, SettingsActivity.getBufferSize(host.app));
        }
    }

    @Test
    public void exitEndsThePlayerAndRemovesTheOverlayAndNotificationAndStopsTheService() throws Exception {
        host.launch(AudioMainActivity.class);
        waitForToneAbove(0, 10000);
        host.click("image_exit");
        host.waitMs(2000);
        // No listener left on stage.stb means the player disconnected.
        assertEquals(0, stage.stb.listeners());
        // No overlay window remains.
        assertTrue(host.windows().isEmpty());
        assertTrue(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // the destroyed service's receiver is gone: the notification's play action creates no player
        host.broadcast(" com.example.audiodump.PLAY");
        // Waiting gives a live receiver time to start a player; zero listeners shows none did.
        host.waitMs(1000);
        assertEquals(0, stage.stb.listeners());
    }

    /** The players' looper threads and their sessions' writer threads. */
    private static Set<Thread> playerThreads() {
        Set<Thread> found = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // A thread counts if it has the looper's name or has the session message class
            // anywhere in its current stack.
            if (thread.getKey().getName().equals("REMODIOService")) found.add(thread.getKey());
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().equals("com.lantalia.remodio.REMODIOSessionClient$SessionMessage")) found.add(thread.getKey());
        }
        return found;
    }

    @Test
    public void exitEndsThePlayersLooperAndSessionWriterThreads() throws Exception {
        // Threads already present before launch, e.g. from earlier tests, are left out of what
        // must end.
        Set<Thread> before = playerThreads();
        host.launch(AudioMainActivity.class);
        waitForToneAbove(0, 10000);
        host.click("image_exit");
        // removeAll runs only inside the loop, so this first snapshot just decides whether to wait
        // at all.
        Set<Thread> left = playerThreads();
        // Waits up to 5 s, in 100 ms steps, for the new threads to end.
        for (int waited = 0; waited < 5000 && !left.isEmpty(); waited += 100) {
            host.waitMs(100);
            left = playerThreads();
            left.removeAll(before);
        }
        assertTrue("threads left: " + left, left.isEmpty());
    }
}
