package com.obtevex.remodio.player.stb;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioDumpJavaAPITest {

    /** A chunk: 16-byte header (frames, channels, bits, sample rate) and its stereo 16-bit PCM. */
    private static byte[] chunk(int frames, int channels, int firstSample) {
        ByteBuffer chunk = ByteBuffer.allocate(16 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        chunk.putInt(frames).putInt(channels).putInt(16).putInt(48000);
        for (int i = 0; i < frames * 2; i++) chunk.putShort((short) (firstSample + i));
        return chunk.array();
    }

    private static byte[] pcm(byte[] chunk) {
        return Arrays.copyOfRange(chunk, 16, chunk.length);
    }

    @Test
    public void chunkedStreamPlaysEachChunksPcmAcrossDatagramsAndSkipsABadHeader() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) { played.write(data, 0, data.length); }
        });
        int port;
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        AudioDumpJavaAPI dump = new AudioDumpJavaAPI("127.0.0.1", true, port, 65536);
        dump.start("127.0.0.1", 48000);
        Thread.sleep(500);   // the player thread clears the ring buffer as it starts

        byte[] a = chunk(100, 2, 1), b = chunk(60, 2, 1000), bad = Arrays.copyOf(chunk(10, 3, 0), 16), c = chunk(40, 2, 5000);
        ByteBuffer stream = ByteBuffer.allocate(a.length + b.length + bad.length + c.length).put(a).put(b).put(bad).put(c);
        int[] cuts = {0, a.length + 8, a.length + b.length - 100, stream.capacity()};   // b's header and PCM split
        try (DatagramSocket out = new DatagramSocket()) {
            for (int i = 1; i < cuts.length; i++) {
                out.send(new DatagramPacket(stream.array(), cuts[i - 1], cuts[i] - cuts[i - 1], InetAddress.getByName("127.0.0.1"), port));
                Thread.sleep(100);
            }
        }
        Thread.sleep(500);
        dump.stop();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(pcm(a));
        expected.write(pcm(b));
        expected.write(pcm(c));
        synchronized (played) {
            assertArrayEquals(expected.toByteArray(), played.toByteArray());
        }
    }
}
