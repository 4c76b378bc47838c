package com.priralio.alonelisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.priralio.alonelisten.host.Host;
import com.priralio.alonelisten.host.Stage;
import com.priralio.alonelisten.host.WebStandIn;
import com.priralio.alonelisten.manager.UserDataManager;
import com.priralio.alonelisten.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private Stage stage;
    private Host host;

    @Before
    public void up() throws Exception {
        stage = Stage.up();
        host = stage.host;
    }

    @After
    public void down() {
        stage.down();
    }

    @Test
    public void firstLaunchPairsOverWifiAndOpensTheRemote() throws Exception {
        // connect returns the activity it ends on, so a first launch ending on the remote proves
        // the whole pairing flow ran.
        assertEquals(RemoconActivity.class, stage.connect().getClass());
        String received = String.join("\n", stage.stb.received());
        // The handshake, the REMODIO state setting and the R004 request must all have reached the
        // STB over Wi-Fi.
        assertTrue(received, received.contains("A000 ") && received.contains("R000 REMODIO=S") && received.contains("R004 "));
        String logs = String.join("\n", stage.web.trafficLogs());
        assertTrue(logs, logs.contains("ACT_TARGET_DTL=G001") && logs.contains("ACT_TARGET_DTL=G002"));
    }

    @Test
    public void secondLaunchConnectsStraightFromTheStoredPairing() throws Exception {
        stage.connect();
        String stored = UserDataManager.instance().getString("pref_pairing_device");
        // The stored pairing must not hold the STB address in plain text, while decrypting it
        // through Util must show it.
        assertFalse(stored, stored.contains("127.0.0.1"));
        assertTrue(Util.getDecryptData("pref_pairing_device").contains("127.0.0.1"));
        host.back();            // the coach view
        host.back();            // the exit popup
        // Confirming the exit popup ends the first run, so the next launch reads only the stored
        // pairing.
        host.click("확인");
        host.launch(IntroActivity.class);
        host.click("계속 사용");
        host.waitFor("Wi-Fi 연결 안내", 5000);
        host.click("확인");
        host.waitFor("remocon_top_button_power", 15000);
        String received = String.join("\n", stage.stb.received());
        // A000 is sent once per launch, so two launches give 2, while the search log and the
        // nickname log appear only once; a second search or naming on the relaunch would raise
        // either count to 2.
        assertEquals(received, 2, count(received, "A000 "));
        assertEquals(received, 1, count(received, "|CTC is Sent|EH002"));   // the search ran once
        assertEquals(received, 1, count(received, "|nickname is set|"));
    }

    @Test
    public void permissionsDeniedForGoodOfferTheSettings() throws Exception {
        // What two earlier launches left, each denied and ended by the app: the guide seen, and
        // "never ask again" marked.
        SharedPreferences.Editor prefs = host.app.getSharedPreferences("pref_app_mobile_remocon", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("pref_noti_permission", true);
        // Every permission of the OS 12 list gets its own key, so none of them is asked for again.
        for (String permission : UserDataManager.mMustPermissions_os12) prefs.putBoolean("pref_noti_permission_again?" + permission, true);
        // commit writes synchronously, so the values are in place before the launch reads them.
        prefs.commit();
        host.launch(IntroActivity.class);
        host.click("계속 사용");
        host.answerPermissions(false, false);
        assertTrue(host.screen(), host.screen().contains("권한 설정 안내"));
        host.click("설정");
        // After the settings button, neither the guide nor the Wi-Fi notice may be shown, so the
        // intro stops and does not go on without permissions.
        assertFalse(host.screen(), host.screen().contains("권한 설정 안내") || host.screen().contains("Wi-Fi 연결 안내"));
    }

    @Test
    public void optionalUpdateCanWait() throws Exception {
        // The store version set here decides the outcome: this one leads to the optional update
        // dialog with its later button.
        stage.web.setStoreVersion("01.06.01");
        launchToWifiNotice();
        host.click("확인");
        host.waitFor("새 버전이 있습니다.\n지금 업데이트하시겠습니까?", 5000);
        host.click("나중에");
        // Choosing later must let the STB search start within 2 s.
        host.waitFor("셋톱박스를 찾고 있습니다.", 2000);
    }

    @Test
    public void forcedUpdateHoldsTheIntro() throws Exception {
        // This store version leads to the forced dialog, which offers no way to carry on.
        stage.web.setStoreVersion("01.07.00");
        launchToWifiNotice();
        host.click("확인");
        host.waitFor("새 버전이 있습니다.\n업데이트해야 앱을 쓸 수 있습니다.", 5000);
        host.back();
        host.waitFor("앱을 종료하시겠습니까?", 2000);
        // Waits 3 s after the exit prompt to prove that the search never starts behind it.
        host.waitMs(3000);
        assertFalse(host.screen(), host.screen().contains("셋톱박스를 찾고 있습니다."));
    }

    @Test
    public void wifiSearchFailsFourTimesThenBluetoothPairsAndCarriesTheKeys() throws Exception {
        pickTheBluetoothStbAfterFourFailedSearches();
        host.waitFor("remocon_top_button_power", 15000);
        // The stored pairing must now name the Bluetooth address instead of an IP.
        assertTrue(Util.getDecryptData("pref_pairing_device").contains("00:1A:7D:DA:71:13"));
        host.click("coach_left_text");   // the remote's keys go as serial lines
        host.click("remocon_top_button_power");
        host.click("key_control_volume_up");
        String lines = "";
        // Polls up to 50 times, 100 ms apart, so about 5 s, and stops as soon as the volume key's
        // line arrives over the Bluetooth link.
        for (int i = 0; i < 50 && !lines.contains("KEYCODE=24"); i++, host.waitMs(100)) lines = String.join("\n", stage.bt().lines());
        // The power key must be followed directly by its SEND_LOG line, and the volume key must
        // arrive too.
        assertTrue(lines, lines.contains("KEYCODE=26\nSEND_LOG=") && lines.contains("KEYCODE=24"));
    }

    @Test
    public void rootedPhoneIsRefused() throws Exception {
        // Creates a su binary under the phone-root directory, from PHONE_ROOT or else
        // target/phone-root.
        File su = new File(System.getenv().getOrDefault("PHONE_ROOT", "target/phone-root"), "system/bin/su");
        su.getParentFile().mkdirs();
        su.createNewFile();
        try {
            host.launch(IntroActivity.class);
            String screen = host.screen();
            assertTrue(screen, screen.contains("루팅된 기기에서는 앱을 쓸 수 없습니다."));
            // The refusal must come instead of the intro's first notice, not after it.
            assertFalse(screen, screen.contains("새 리모컨 앱 안내"));
        } finally {
            // The file stays on disk, so it is deleted in finally, even when an assertion fails,
            // or later tests would see a rooted phone.
            su.delete();
        }
    }

    @Test
    public void leavingAndReturningDuringTheUpdateCheckRunsTheStepsOnce() throws Exception {
        // Port 0 picks a free loopback port; this socket is never answered, so the update check
        // hangs on it.
        try (java.net.ServerSocket store = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            // a store page that is slow to answer
            System.setProperty(WebStandIn.STORE_PROPERTY, "http://127.0.0.1:" + store.getLocalPort() + WebStandIn.STORE_PATH + "?id=");
            // accept gives up after 10 s, so the test fails rather than hangs if the app never
            // asks the store.
            store.setSoTimeout(10000);
            launchToWifiNotice();
            host.click("확인");
            // Once the app's request is accepted, the check is in flight; leaving and returning
            // then tests the resume path, and closing the socket afterwards ends the check.
            try (java.net.Socket check = store.accept()) {
                host.leaveAndReturn();
            }
        }
        host.waitFor("list_item_multi_stb_btn_view", 30000);
        host.waitMs(3000);
        String received = String.join("\n", stage.stb.received());
        // A second run of the intro steps after the resume would log the search twice.
        assertEquals(received, 1, count(received, "|CTC is Sent|EH002"));
        // Nor may a failed search's retry popup appear.
        assertFalse(host.screen(), host.screen().contains("다시 시도"));
    }

    @Test
    public void wifiBackAtTheMustHaveWifiPopupClosesItAndGoesOn() throws Exception {
        // Reads the text from the app's resources, so the test follows its wording.
        String mustWifi = host.app.getString(R.string.popup_message_must_wifi);
        stage.wifi("off");
        launchToWifiNotice();
        host.click("확인");
        host.waitFor(mustWifi, 5000);
        stage.wifi("on");
        host.waitFor("list_item_multi_stb_btn_view", 30000);
        // The popup text is compared with its newline replaced by a space, as the screen text
        // shows it.
        assertFalse(host.screen(), host.screen().contains(mustWifi.replace('\n', ' ')));
    }

    @Test
    public void bondedWhileTheBluetoothConnectRunsLeavesTheResultToIt() throws Exception {
        pickTheBluetoothStbAfterFourFailedSearches();
        host.waitMs(500);   // the connect thread has its socket and waits to connect
        android.bluetooth.BluetoothDevice stb = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
        // A bond-state broadcast arrives while the connect thread is still running; the remote
        // must still open, so the thread's own result decides the outcome.
        host.app.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, stb)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, android.bluetooth.BluetoothDevice.BOND_BONDED));
        host.settle();
        host.waitFor("remocon_top_button_power", 15000);
    }

    /** The STB off: four failed Wi-Fi searches, then the Bluetooth offer, and the STB picked from its list. */
    private void pickTheBluetoothStbAfterFourFailedSearches() throws Exception {
        stage.stbOff();
        launchToWifiNotice();
        host.click("확인");
        for (int failures = 1; failures < IntroActivity.FIND_STB_MAX_COUNT; failures++) {
            host.waitFor("재 시도 : " + failures + " 회", 20000);
            host.click("다시 시도");
        }
        host.waitFor("Wi-Fi로 셋톱박스를 찾지 못했습니다.\n블루투스로 셋톱박스에 연결할까요?", 20000);
        stage.bt();
        host.click("블루투스 연결");
        host.click("블루투스 켜기");
        host.waitFor("list_item_multi_stb_btn_view", 5000);
        host.click("list_item_multi_stb_btn_view");
    }

    private void launchToWifiNotice() throws Exception {
        host.launch(IntroActivity.class);
        host.click("계속 사용");
        host.click("다음");
        // Grants the asked permissions so that the Wi-Fi notice follows.
        host.answerPermissions(true, false);
        host.waitFor("Wi-Fi 연결 안내", 5000);
    }

    private static int count(String text, String part) {
        // Quoting is needed because messages contain "|", which as a regex would match empty
        // strings; the -1 limit keeps trailing empty pieces. For example, "xAAy" split on "A"
        // gives "x", "" and "y", and 3 pieces less 1 makes 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void introRecreatedUnderItsPopupsStartsOver() throws Exception {
        host.launch(IntroActivity.class);
        host.click("계속 사용");
        host.top().recreate();   // a configuration change while the permission guide shows
        host.settle();
        // Only two windows may remain, the activity and one popup, so the recreated intro must not
        // have kept the old popup as well.
        assertEquals(host.screen(), 2, host.windows().size());
        host.click("계속 사용");
        host.click("다음");
        host.answerPermissions(true, false);
        host.waitFor("Wi-Fi 연결 안내", 5000);
        host.top().recreate();   // and while the Wi-Fi notice shows
        host.settle();
        host.click("계속 사용");
        // The recreated intro starts over from the first notice but skips the guide already
        // answered, so it goes straight on to the Wi-Fi notice.
        host.waitFor("Wi-Fi 연결 안내", 5000);
        assertEquals(host.screen(), 2, host.windows().size());
        host.click("확인");
        host.waitFor("셋톱박스를 찾고 있습니다.", 5000);
    }

    @Test
    public void boxNameTypedPastTwentyBytesLosesTheLastCharacter() throws Exception {
        launchToWifiNotice();
        host.click("확인");
        host.waitFor("list_item_multi_stb_btn_view", 30000);
        host.click("list_item_multi_stb_btn_view");
        host.waitFor("popup_multi_pairing_input_edit", 10000);
        // Eleven Hangul syllables at 2 bytes each in EUC-KR make 22 bytes, 2 over the 20-byte
        // limit.
        host.type("popup_multi_pairing_input_edit", "가나다라마바사아자차카");   // 22 bytes in EUC-KR
        host.click("popup_multi_button");
        host.waitFor("remocon_top_button_power", 15000);
        String received = String.join("\n", stage.stb.received());
        // The whole last syllable is dropped, leaving 10 syllables of exactly 20 bytes, and the
        // newline right after proves nothing else follows.
        assertTrue(received, received.contains("|nickname is set|가나다라마바사아자차\n"));
    }
}
