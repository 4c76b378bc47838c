/*
 * Robolectric tests of AudioDumpJavaAPI over loopback. ShadowAudioTrack's data listener records
 * what the player writes to its AudioTrack, while the test sends UDP chunks or accepts a TCP
 * connection. chunk builds the chunked format, freePort picks an unused UDP port, and pcm strips a
 * chunk's header to give the expected output. The constructor's boolean chooses chunked UDP (true)
 * or a stream over a connection to a server (false).
 */
package com.obtevex.remodio.player.stb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioDumpJavaAPITest {

    /** A chunk: 16-byte header (frames, channels, bits, sample rate) and its stereo 16-bit PCM. */
    private static byte[] chunk(int frames, int channels, int firstSample) {
        // Each frame is two 16-bit samples, so e.g. 100 frames take 16 + 400 = 416 bytes. The
        // channels argument only goes into the header, so channels 3 still carries stereo-sized
        // PCM.
        ByteBuffer chunk = ByteBuffer.allocate(16 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        chunk.putInt(frames).putInt(channels).putInt(16).putInt(48000);
        // Consecutive sample values starting at firstSample make each chunk's PCM distinct, so a
        // misplaced or repeated fragment changes the bytes played.
        for (int i = 0; i < frames * 2; i++) chunk.putShort((short) (firstSample + i));
        return chunk.array();
    }

    /** A UDP port on loopback that nobody holds. */
    private static int freePort() throws Exception {
        // Binding port 0 lets the OS choose; the socket closes on return, which leaves the port
        // free for the player to bind.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return free.getLocalPort();
        }
    }

    private static byte[] pcm(byte[] chunk) {
        return Arrays.copyOfRange(chunk, 16, chunk.length);
    }

    @Test
    public void chunkedStreamPlaysEachChunksPcmAcrossDatagramsAndSkipsABadHeader() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // The listener runs on the player thread; synchronizing on played pairs it with the
            // read in the final assertion.
            synchronized (played) { played.write(data, 0, data.length); }
        });
        int port = freePort();
        AudioDumpJavaAPI dump = new AudioDumpJavaAPI("127.0.0.1", true, port, 65536);
        dump.start("127.0.0.1", 48000);
        Thread.sleep(500);   // the player thread clears the ring buffer as it starts

        // bad is only the 16-byte header of a 10-frame, 3-channel chunk, with no PCM after it. The
        // player has to skip it and still play c, which follows directly.
        byte[] a = chunk(100, 2, 1), b = chunk(60, 2, 1000), bad = Arrays.copyOf(chunk(10, 3, 0), 16), c = chunk(40, 2, 5000);
        ByteBuffer stream = ByteBuffer.allocate(a.length + b.length + bad.length + c.length).put(a).put(b).put(bad).put(c);
        // With a = 416, b = 256, bad = 16 and c = 176 bytes, the cuts are 0, 424, 572, 864. The
        // first datagram holds a and half of b's header, the second the rest of b except its last
        // 100 bytes, the third those 100 bytes, bad and c.
        int[] cuts = {0, a.length + 8, a.length + b.length - 100, stream.capacity()};   // b's header and PCM split
        try (DatagramSocket out = new DatagramSocket()) {
            for (int i = 1; i < cuts.length; i++) {
                out.send(new DatagramPacket(stream.array(), cuts[i - 1], cuts[i] - cuts[i - 1], InetAddress.getByName("127.0.0.1"), port));
                // Spacing the sends lets the player take in each datagram before the next arrives.
                Thread.sleep(100);
            }
        }
        // Waiting before stop lets the last PCM reach the AudioTrack.
        Thread.sleep(500);
        dump.stop();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(pcm(a));
        expected.write(pcm(b));
        expected.write(pcm(c));
        synchronized (played) {
            // Exact equality: any byte of bad, or a lost or repeated fragment, fails the test.
            assertArrayEquals(expected.toByteArray(), played.toByteArray());
        }
    }

    @Test
    public void stopWhileTheNextChunksPcmIsAwaitedEndsThePlayerThreadWithoutAnError() throws Exception {
        AtomicReference<Thread> player = new AtomicReference<>();
        // Records the thread that writes to the AudioTrack so it can be joined after stop.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> player.set(Thread.currentThread()));
        AtomicReference<Throwable> error = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches an exception thrown on the player thread after stop; the original handler is
        // restored in finally so other tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> error.set(e));
        try {
            int port = freePort();
            AudioDumpJavaAPI dump = new AudioDumpJavaAPI("127.0.0.1", true, port, 65536);
            dump.start("127.0.0.1", 48000);
            Thread.sleep(500);   // the player thread clears the ring buffer as it starts
            // header alone announces another 100-frame chunk whose PCM is never sent, leaving the
            // player waiting for it.
            byte[] a = chunk(100, 2, 1), header = Arrays.copyOf(chunk(100, 2, 1), 16);
            try (DatagramSocket out = new DatagramSocket()) {
                out.send(new DatagramPacket(a, a.length, InetAddress.getByName("127.0.0.1"), port));
                out.send(new DatagramPacket(header, 16, InetAddress.getByName("127.0.0.1"), port));
            }
            // reads logged: a's header and PCM, then the second header; its PCM never comes
            for (int waited = 0; waited < 10000 && ShadowLog.getLogsForTag("AloneHearClient").stream()
                    .filter(log -> log.msg.startsWith("Read buffering size")).count() < 3; waited += 100) Thread.sleep(100);
            dump.stop();
            // join has a timeout, so the isAlive check is what proves the thread ended rather than
            // the wait running out.
            player.get().join(10000);
            assertFalse(player.get().isAlive());
            assertNull(error.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void rawStreamsStopClosesItsServerConnection() throws Exception {
        // Port 0 on loopback gives a free port for the player to connect to; the backlog is 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            AudioDumpJavaAPI dump = new AudioDumpJavaAPI("127.0.0.1", false, server.getLocalPort(), 65536);
            dump.start("127.0.0.1", 48000);
            server.setSoTimeout(10000);
            // accept returns only once the player has connected, so stop comes after the
            // connection exists.
            try (Socket connection = server.accept()) {
                dump.stop();
                connection.setSoTimeout(10000);
                // -1 means the player closed its end. With the 10 s timeout, a connection that
                // stays open fails the test with SocketTimeoutException.
                assertEquals(-1, connection.getInputStream().read());
            }
        }
    }
}
