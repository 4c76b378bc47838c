package com.priralio.alonelisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.priralio.alonelisten.host.Stage;
import com.priralio.alonelisten.manager.UserDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;


@RunWith(RobolectricTestRunner.class)
public class RemoconActivityTest {
    private Stage stage;
    /**
     * The remote activity that connect ended on, kept to compare against host.top and to read its
     * resources.
     */
    private Activity remote;

    @Before
    public void up() throws Exception {
        stage = Stage.up();
        remote = stage.connect();
    }

    @After
    public void down() {
        stage.down();
    }

    private void assertSent(String... bodies) throws InterruptedException {
        stage.host.waitMs(1000);
        String received = String.join("\n", stage.stb.received());
        // Checks containment only, so order and duplicates do not matter; the message shows the
        // whole log on failure.
        for (String body : bodies) assertTrue(body + " in\n" + received, received.contains(body));
    }

    private void press(String... ids) throws InterruptedException {
        for (String id : ids) {
            stage.host.click(id);
            // The 200 ms gap lets each key's message go out before the next click.
            stage.host.waitMs(200);
        }
    }

    @Test
    public void eachKeyReachesTheStbWithItsCodeAndALog() throws Exception {
        // Clears the coach overlay so that the key buttons can be clicked.
        stage.host.click("coach_left_text");
        press("remocon_top_button_power", "key_control_ok", "key_control_option", "key_control_close", "key_control_menu",
                "key_control_back", "key_control_volume_up", "key_control_volume_down", "key_control_channel_up",
                "key_control_channel_down", "key_control_dpad_up", "key_control_dpad_left", "key_control_dpad_right",
                "key_control_dpad_down", "input_search_btn");
        // Codes are checked only for presence, not matched to each press; the two key logs stand
        // for the first and last keys pressed.
        assertSent("R001 KEY_CODE=26", "R001 KEY_CODE=23", "R001 KEY_CODE=82", "R001 KEY_CODE=170", "R001 KEY_CODE=1100022",
                "R001 KEY_CODE=4", "R001 KEY_CODE=1100006", "R001 KEY_CODE=24", "R001 KEY_CODE=25", "R001 KEY_CODE=166",
                "R001 KEY_CODE=167", "R001 KEY_CODE=19", "R001 KEY_CODE=21", "R001 KEY_CODE=22", "R001 KEY_CODE=20",
                "|Key Sent|26", "|Key Sent|20");
    }

    @Test
    public void panelsSendVodAndNumberKeysAndTypedText() throws Exception {
        stage.host.click("coach_left_text");
        press("remocon_menu_vod_tab", "key_control_media_rewind", "key_control_media_stop", "key_control_media_play_pause",
                "key_control_media_fast_forward", "remocon_menu_number_tab", "input_keyboard_num0", "input_keyboard_num9",
                "input_keyboard_del", "input_keyboard_ok", "remocon_menu_text_tab");
        stage.host.type("search_edit_text_view", "news");
        // Waits before the enter key so the typed text has been taken up by the field.
        stage.host.waitMs(1500);
        stage.host.enter("search_edit_text_view");
        // The number panel's keys and the text typed into the search field are sent as codes, and
        // the text as a KEY_STRING.
        assertSent("KEY_CODE=89", "KEY_CODE=86", "KEY_CODE=85", "KEY_CODE=90", "KEY_CODE=7", "KEY_CODE=16",
                "KEY_CODE=67", "KEY_CODE=66", "R001 KEY_STRING=news");
    }

    @Test
    public void voiceSearchAsksForTheMicrophoneAgainAfterADenialAndSendsWhatWasSaid() throws Exception {
        stage.host.click("coach_left_text");
        press("remocon_menu_stt_tab", "remocon_stt_btn");
        stage.host.answerPermissions(false, true);
        // After the denial no speech recognizer may have been created.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Object denied = shadowOf(remote).getLastRequestedPermission();
        press("remocon_stt_btn");
        // Pressing the mic again must make a new permission request rather than fail silently.
        assertNotSame(denied, shadowOf(remote).getLastRequestedPermission());
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        stage.host.answerPermissions(true, false);
        // 0 is PackageManager.PERMISSION_GRANTED.
        assertEquals(0, stage.host.app.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
        stage.host.speak("뉴스");
        // Spoken text is sent URL-encoded as UTF-8.
        assertSent("R001 KEY_STRING=" + java.net.URLEncoder.encode("뉴스", "UTF-8"));
    }

    @Test
    public void lostWifiReconnectsOnceItIsBack() throws Exception {
        stage.host.click("coach_left_text");
        stage.wifi("off");
        stage.host.waitFor(remote.getString(R.string.popup_message_re_con_stb), 2000);
        // Keeps Wi-Fi off for 3 s so that reconnect attempts fail while it is down.
        stage.host.waitMs(3000);
        stage.wifi("on");
        stage.host.waitFor(remote.getString(R.string.popup_message_connect_complete), 8000);
        press("key_control_ok");
        // A key after the reconnect must reach the STB over the new connection.
        assertSent("R001 KEY_CODE=23");
    }

    @Test
    public void aSecondWifiLossGetsItsOwnReconnectAttempts() throws Exception {
        stage.host.click("coach_left_text");
        // The second loss would find no attempts left if the first reconnect's attempts carried
        // over.
        for (int loss = 0; loss < 2; loss++) {
            stage.wifi("off");
            stage.host.waitFor(remote.getString(R.string.popup_message_re_con_stb), 2000);
            stage.host.waitMs(3000);
            stage.wifi("on");
            stage.host.waitFor(remote.getString(R.string.popup_message_connect_complete), 8000);
            stage.host.waitMs(3000);   // the reconnect ends
        }
        press("key_control_ok");
        assertSent("R001 KEY_CODE=23");
    }

    @Test
    public void guideOpensAndExitEndsTheAppAndItsService() throws Exception {
        stage.host.click("coach_left_text");
        press("remocon_top_button_guide");
        stage.host.find("setting_version_text");
        stage.host.back();
        stage.host.back();
        stage.host.click("확인");
        assertTrue(remote.isFinishing() || remote.isDestroyed());
        assertFalse(stage.host.top() == remote);
        // Exiting must also stop the application's service, so getService returns null.
        assertEquals(null, ((com.priralio.alonelisten.manager.RemoconApplication) stage.host.app).getService());
    }

    @Test
    public void coachPagesStepThroughAndDontShowAgainIsKept() throws Exception {
        // Three clicks on the right button step to the last coach page.
        for (int page = 0; page < 3; page++) stage.host.click("coach_right_text");
        stage.host.click("coach_left_text");   // on the last page: "don't show again"
        stage.host.click("coach_right_text");
        // The don't-show-again choice is kept in the stored preferences.
        assertTrue(UserDataManager.instance().getBoolean("pref_coach_visible"));
        press("remocon_top_button_setting");
        stage.host.back();
        // Coming back from settings, the remote must be the same instance and show no coach
        // overlay.
        assertTrue(stage.host.top() == remote && !stage.host.screen().contains("coach_right_text"));
    }

    @Test
    public void heartbeatThenALostStbEndsInThePopupThatClearsThePairing() throws Exception {
        stage.host.click("coach_left_text");
        // Waits 10.5 s, long enough for the app to send at least one heartbeat log.
        stage.host.waitMs(10500);
        assertSent("|App connecting|");
        // With the STB stopped, the power key's send fails and the remote starts looking for the
        // STB.
        stage.stb.stop();
        press("remocon_top_button_power");
        stage.host.waitFor(remote.getString(R.string.popup_message_find_stb_fail), 20000);
        stage.host.click(remote.getString(R.string.ok));
        assertEquals(SettingActivity.class, stage.host.top().getClass());
        // Confirming the failure popup opens the settings and clears the stored pairing.
        assertTrue(android.text.TextUtils.isEmpty(UserDataManager.instance().getString("pref_pairing_device")));
    }

    @Test
    public void searchReopenedWithItsKeptTextSendsItAgain() throws Exception {
        stage.host.click("coach_left_text");
        press("remocon_menu_text_tab");
        stage.host.type("search_edit_text_view", "news");
        stage.host.waitMs(1500);
        stage.host.enter("search_edit_text_view");
        press("remocon_menu_text_tab");
        stage.host.waitMs(1500);
        String last = null;   // what the STB's search field holds
        // Keeps the last KEY_STRING line, which is what the STB's search field holds now.
        for (String line : stage.stb.received()) if (line.startsWith("R001 KEY_STRING=")) last = line;
        // Reopening the text tab must send the kept text again, so the last line is still news.
        assertEquals("R001 KEY_STRING=news", last);
    }
}
