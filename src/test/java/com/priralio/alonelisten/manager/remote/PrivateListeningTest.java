/*
 * Exercises private listening end to end: moving the earphone slider to 100 asks the STB for its
 * audio stream, which the phone plays through AudioTrack, and moving it to 0 pauses it. A listener
 * registered with Robolectric's ShadowAudioTrack counts loud samples written to any AudioTrack, so
 * tests judge playback by whether that count grows or stands still across a wait. Other checks
 * read the slider's progress, the STB's listener count and received lines, the web traffic log,
 * notifications and popups through Stage. The listener is added after stage.connect() and removed
 * before stage.down(), so each test counts only its own audio.
 */
package com.priralio.alonelisten.manager.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.host.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PrivateListeningTest {
    private static final String SLIDER = "remocon_earphone_seekbar";
    private Stage stage;
    /** Loud 16-bit samples the phone's AudioTrack was given (the tone's peaks are 8000). */
    private final AtomicInteger toneSamples = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            for (int i = 0; i + 1 < data.length; i += 2) {
                // Samples are 16-bit little-endian: the low byte is masked to 0..255, the high
                // byte is shifted into place, and the short cast restores the sign. For example,
                // bytes 0x40,0x1F give 8000, and 0xC0,0xE0 give -8000, whose absolute value also
                // counts. The loop bound skips a trailing odd byte.
                int sample = Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
                // The 7000..8000 window counts only samples near the tone's peaks, so quiet or
                // silent buffers add nothing.
                if (sample > 7000 && sample <= 8000) toneSamples.incrementAndGet();
            }
        }
    };

    @Before
    public void up() throws Exception {
        stage = Stage.up();
        stage.connect();
        ShadowAudioTrack.addAudioDataListener(audio);
    }

    @After
    public void down() {
        ShadowAudioTrack.removeAudioDataListener(audio);
        stage.down();
    }

    private int slider() {
        return ((SeekBar) stage.host.find(SLIDER)).getProgress();
    }

    private String trafficLogs() {
        return String.join("\n", stage.web.trafficLogs());
    }

    /**
     * Slides to 100 and waits 3 s for the stream to start. Every test that needs audio playing
     * begins here.
     */
    private void slideOn() throws Exception {
        stage.host.slide(SLIDER, 100);
        stage.host.waitMs(3000);
    }

    @Test
    public void slidingOnPlaysTheStbTone() throws Exception {
        slideOn();
        assertEquals(100, slider());
        assertEquals(1, stage.stb.listeners());
        // More than 10000 peak samples within the 3 s wait shows the tone is actually written to
        // the AudioTrack, not just requested.
        assertTrue("tone samples " + toneSamples, toneSamples.get() > 10000);
        // G003 in the web traffic log, plus an R003 line marked Earphone Connected at the STB,
        // show the slide reached both sides.
        assertTrue(trafficLogs(), trafficLogs().contains("ACT_TARGET_DTL=G003"));
        String received = String.join("\n", stage.stb.received());
        assertTrue(received, received.contains("R003 ") && received.contains("|Earphone Connected|"));
        NotificationManager notifications = (NotificationManager) stage.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(REMODIOService.NOTIFICATION_ID);
        assertEquals(R.layout.notification_remodio_layout, shown.contentView.getLayoutId());
    }

    @Test
    public void slidingOffPausesItAndOnResumesIt() throws Exception {
        slideOn();
        // Three rounds show that pausing and resuming repeat, not just work once.
        for (int resume = 1; resume <= 3; resume++) {
            stage.host.slide(SLIDER, 0);
            stage.host.waitMs(1000);
            // The count is read 1 s after pausing and must stay equal over the next 1.5 s, which
            // shows no sound is written while paused.
            int heard = toneSamples.get();
            stage.host.waitMs(1500);
            assertEquals(heard, toneSamples.get());
            assertEquals(0, slider());
            assertTrue(trafficLogs(), trafficLogs().contains("ACT_TARGET_DTL=G004"));
            // Pausing keeps the phone registered as an STB listener; only ending the player, as in
            // the later tests, drops the count to 0.
            assertEquals(1, stage.stb.listeners());

            // the restarted stream, not the packets left from before: half a second of it at once
            stage.host.slide(SLIDER, 100);
            // Polls in 100 ms steps for up to 1.5 s and stops as soon as 15000 new samples have
            // arrived, so a quick resume is not held to the full wait.
            for (int waited = 0; waited < 1500 && toneSamples.get() <= heard + 15000; waited += 100) stage.host.waitMs(100);
            assertTrue("tone samples " + (toneSamples.get() - heard), toneSamples.get() > heard + 15000);
            // Lets the resumed stream run before the next round pauses it.
            stage.host.waitMs(2500);
        }
    }

    @Test
    public void aFourthListenerIsRefused() throws Exception {
        // Three other listeners already on the STB make this phone the fourth. The refusal is
        // expected to show as R002 at the STB, the user-count popup, the slider back at 0 and not
        // one tone sample.
        stage.stb.remodio().setOtherListeners(3);
        stage.host.slide(SLIDER, 100);
        stage.host.waitFor(stage.host.app.getString(R.string.popup_message_remodio_user_count), 10000);
        assertEquals(0, slider());
        assertEquals(0, toneSamples.get());
        assertTrue(String.join("\n", stage.stb.received()).contains("R002 "));
    }

    @Test
    public void aLostSessionTurnsListeningOff() throws Exception {
        slideOn();
        // The 15 s given to waitFor is three times the session timeout, enough for the not-found
        // state text to appear.
        stage.stb.remodio().dropSessions();
        // The player's session times out after 5 s without an alive answer (206).
        stage.host.waitFor(stage.host.app.getString(R.string.remodio_service_state_service_not_found), 15000);
        assertEquals(0, slider());
    }

    @Test
    public void aCallPausesListeningAndItsEndResumesItButAnotherAppsSoundDoesNot() throws Exception {
        slideOn();
        // Ringing and then offhook is an answered call: the slider should drop to 0 and the sound
        // stop, and idle afterwards should restore both.
        stage.host.call("ringing");
        stage.host.call("offhook");
        stage.host.waitMs(1000);
        assertEquals(0, slider());
        int heard = toneSamples.get();
        stage.host.waitMs(1000);
        assertEquals(heard, toneSamples.get());
        stage.host.call("idle");
        stage.host.waitMs(3000);
        assertEquals(100, slider());
        assertTrue("tone samples " + (toneSamples.get() - heard), toneSamples.get() > heard + 10000);

        // Unlike a call, losing audio focus and then regaining it leaves listening off.
        stage.host.focus(AudioManager.AUDIOFOCUS_LOSS);
        stage.host.waitMs(1000);
        stage.host.focus(AudioManager.AUDIOFOCUS_GAIN);
        stage.host.waitMs(2000);
        assertEquals(0, slider());
    }

    @Test
    public void theStbAsksForItsStateThenPausesThenEndsThePlayer() throws Exception {
        slideOn();
        // Counts the R003 lines already sent, so the request can be shown to add exactly one.
        long asked = stage.stb.received().stream().filter(r -> r.startsWith("R003 ")).count();
        // After 10003 the phone answers with one more R003 and keeps playing. After 10005 it
        // pauses but stays a listener. After 10007 it stops and the listener count falls to 0.
        stage.stb.remodio().request(10003);
        stage.host.waitMs(1500);
        assertEquals(asked + 1, stage.stb.received().stream().filter(r -> r.startsWith("R003 ")).count());
        assertEquals(100, slider());
        stage.stb.remodio().request(10005);
        stage.host.waitMs(1500);
        assertEquals(0, slider());
        assertEquals(1, stage.stb.listeners());

        slideOn();
        stage.stb.remodio().request(10007);
        stage.host.waitMs(1500);
        assertEquals(0, slider());
        assertEquals(0, stage.stb.listeners());
    }

    @Test
    public void aWeakWifiSignalEndsListeningWithItsPopup() throws Exception {
        slideOn();
        // A -90 reading on the phone's Wi-Fi is expected to end listening, show the low-signal
        // popup text and remove the STB listener.
        stage.host.wifi("-90");
        TextView message = (TextView) stage.host.waitFor("popup_message_text", 15000);
        assertEquals(stage.host.app.getString(R.string.popup_message_wifi_low), message.getText().toString());
        assertEquals(0, slider());
        assertEquals(0, stage.stb.listeners());
    }

    @Test
    public void volumeKeysSetThePhonesVolumeWhileListeningAndTheStbsOtherwise() throws Exception {
        AudioManager audio = (AudioManager) stage.host.app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        stage.host.click("coach_left_text");
        slideOn();
        stage.host.click("key_control_volume_up");
        stage.host.click("key_control_volume_up");
        stage.host.click("key_control_volume_down");
        // Up, up, down while listening nets one step on the phone's music stream and sends no
        // volume key to the STB.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        stage.host.slide(SLIDER, 0);
        stage.host.waitMs(1000);
        stage.host.click("key_control_volume_up");
        stage.host.waitMs(1000);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 24 is KEYCODE_VOLUME_UP. Exactly one such line means only the click made while paused
        // went to the STB, and the phone's volume stayed where it was.
        assertEquals(1, stage.stb.received().stream().filter(r -> r.startsWith("R001 KEY_CODE=24")).count());
    }

    /** Threads reading a REMODIO session's messages. */
    private static Set<Thread> sessionReaders() {
        // Scans every live thread's stack for a frame in REMODIOSessionClient.run. Taking the set
        // before and after a slide lets a test isolate the reader started by its own session.
        Set<Thread> found = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().equals("com.lantalia.remodio.REMODIOSessionClient") && frame.getMethodName().equals("run"))
                    found.add(thread.getKey());
        return found;
    }

    @Test
    public void aSessionTheStbDropsIsReleasedAtOnce() throws Exception {
        Set<Thread> before = sessionReaders();
        slideOn();
        Set<Thread> reading = sessionReaders();
        // Removing the readers that already existed leaves only the one this slide started;
        // exactly one is expected.
        reading.removeAll(before);
        assertEquals(1, reading.size());
        Thread reader = reading.iterator().next();
        stage.stb.remodio().dropSessions();
        // well before the 5 s session timeout
        for (int waited = 0; waited < 3000 && reader.isAlive(); waited += 100) stage.host.waitMs(100);
        assertTrue("the session's reader ended", !reader.isAlive());
        // the session's timeout still ends listening
        stage.host.waitFor(stage.host.app.getString(R.string.remodio_service_state_service_not_found), 15000);
        assertEquals(0, slider());
    }

    /** The notification's buttons send this app's own broadcasts, which no one can change; its play button pauses. */
    @Test
    public void theNotificationsButtonsAreTheAppsOwnAndUnchangeable() throws Exception {
        slideOn();
        for (String action : new String[] {"play", "close", "dismiss"}) {
            // Each intent is scoped to this package. FLAG_NO_CREATE makes getBroadcast return null
            // unless an equal PendingIntent with request code 0 already exists, so a non-null
            // result shows the notification registered it.
            Intent own = new Intent("priralio.notififaction.action." + action).setPackage(stage.host.app.getPackageName());
            PendingIntent sent = PendingIntent.getBroadcast(stage.host.app, 0, own, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            assertNotNull(action, sent);
            assertTrue(action, shadowOf(sent).isImmutable());
        }
        // Pressing the play button on the shown notification pauses listening, leaving the slider
        // at 0.
        stage.host.clickNotification("noti_play_btn");
        stage.host.waitMs(1000);
        assertEquals(0, slider());
    }
}
