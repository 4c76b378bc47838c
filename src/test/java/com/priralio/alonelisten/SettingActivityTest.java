package com.priralio.alonelisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priralio.alonelisten.host.Host;
import com.priralio.alonelisten.host.Stage;
import com.priralio.alonelisten.manager.RemoconManager;
import com.priralio.alonelisten.manager.UserDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Stage stage;
    private Host host;
    private Activity remote;

    /** Paired and connected at the first launch (the box named "셋톱박스"), then the remote's settings button. */
    @Before
    public void up() throws Exception {
        stage = Stage.up();
        host = stage.host;
        remote = stage.connect();
        host.back();   // closes the coach overlay of the first use
        host.click("remocon_top_button_setting");
        assertTrue(host.top() instanceof SettingActivity);
    }

    @After
    public void down() {
        stage.down();
    }

    private String text(String id) {
        // host.find looks the id up on the top screen, and the cast fails if the view is no
        // TextView.
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void connectedRowOpensTheBoxInfo() {
        assertEquals("셋톱박스", text("setting_connecting_stb_name"));
        host.click("setting_connecting_stb_btn");
        // The SSID comes from the host's Wi-Fi, so the popup shows the phone's network.
        assertTrue(text("popup_stb_info_wifi_name").contains(Host.SSID));
        assertEquals("연결됨", text("popup_stb_info_wifi_state"));
        assertEquals("UHD2 셋톱박스", text("popup_stb_info_model"));
        assertEquals(stage.stb.get("FIRMWARE_VER"), text("popup_stb_info_frimware"));
        host.click("popup_stb_info_button");
        // Closing the info popup leaves only the settings window.
        assertEquals(1, host.windows().size());
    }

    @Test
    public void searchConnectsTheChosenBoxAfterItIsNamed() throws Exception {
        stage.stb.set("IP", "localhost");   // the finder's answer names the box at another address
        host.click("setting_search_stb_btn");
        assertEquals("셋톱박스를 찾고 있습니다.", text("popup_message_text"));
        host.waitFor("list_item_multi_stb_btn_view", 15000);
        assertEquals(2, ((ListView) host.find("popup_multi_list_view")).getCount());   // the Cast route and the finder's box
        host.click("tvG 셋톱박스");
        host.waitFor("popup_multi_pairing_input_edit", 5000);
        // Two handshakes, one from setup and one now, show that the chosen box is being connected
        // before the naming popup appears.
        assertTrue(String.join("\n", stage.stb.received()).matches("(?s).*A000 .*A000 .*"));
        host.type("popup_multi_pairing_input_edit", "거실");
        host.click("popup_multi_button");
        assertEquals("셋톱박스와 연결되었습니다.", text("popup_message_text"));
        host.waitMs(1500);
        // After the success message, the settings close back onto the same remote instance.
        assertSame(remote, host.top());
        host.click("remocon_top_button_setting");
        // The new name must replace the first one in the connected row.
        assertEquals("거실", text("setting_connecting_stb_name"));
    }

    @Test
    public void aFailedConnectOffersToSearchAgain() throws Exception {
        stage.stb.set("IP", "127.0.0.9");   // nothing answers there
        host.click("setting_search_stb_btn");
        host.waitFor("list_item_multi_stb_btn_view", 15000);
        host.click("tvG 셋톱박스");
        host.waitFor("다시 시도", 10000);
        // Compares with the app's string resource, whose id is spelt sockeet.
        assertEquals(host.app.getString(R.string.popup_message_find_stb_sockeet_fail), text("popup_message_text"));
        host.click("다시 시도");
        // Retry starts a new search straight away.
        assertEquals("셋톱박스를 찾고 있습니다.", text("popup_message_text"));
        host.waitFor("list_item_multi_stb_btn_view", 15000);
    }

    @Test
    public void searchWithoutWifiAsksForItAndCloses() {
        // A null active network makes the app see no Wi-Fi at all.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.click("setting_search_stb_btn");
        assertEquals(host.app.getString(R.string.popup_message_must_wifi), text("popup_message_text"));
        host.click("확인");
        // Confirming the must-have-Wi-Fi popup ends the app, so no activity is left on top.
        assertNull(host.top());
    }

    @Test
    public void vibrationSwitchIsKeptForTheNextStart() throws Exception {
        host.click("vibrate_switch");
        // The switch writes "N" and sets the static vibrate time to 0 at once.
        assertEquals("N", UserDataManager.instance().getString(UserDataManager.PREF_VIBRATE_ONOFF));
        assertEquals(0, RemoconManager.REMOTE_CONTROL_VIBRATE_TIME);
        // The row's button flips the same setting back to "Y" and the base time.
        host.click("setting_vibrate_btn");
        assertEquals("Y", UserDataManager.instance().getString(UserDataManager.PREF_VIBRATE_ONOFF));
        assertEquals(RemoconManager.BASE_VIBRATE_TIME, RemoconManager.REMOTE_CONTROL_VIBRATE_TIME);
        // Switches vibration off again, the state that the rest of the test checks.
        host.click("vibrate_switch");

        host.click("setting_back_btn");   // connected: back to the same remote
        assertSame(remote, host.top());
        host.click("key_control_ok");
        // With vibration off, a key press must not start the vibrator.
        assertFalse(shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        host.back();
        host.click("확인");   // the remote's exit popup
        assertNull(host.top());

        // Resetting the static value to the base time stands for a fresh process; the launch must
        // then read the stored "N" and set it back to 0.
        RemoconManager.REMOTE_CONTROL_VIBRATE_TIME = RemoconManager.BASE_VIBRATE_TIME;   // as a new process starts
        host.launch(IntroActivity.class);
        assertEquals(0, RemoconManager.REMOTE_CONTROL_VIBRATE_TIME);
    }

    @Test
    public void guideOpensInTheContentViewAndClosesWithBack() {
        host.click("setting_guide_btn");
        // The guide takes over the content view and hides the basic menu.
        assertEquals(View.GONE, host.top().findViewById(R.id.setting_basic_menu).getVisibility());
        assertTrue(text("setting_version_text").length() > 0);
        host.click("setting_guide_back_btn");
        assertEquals(View.VISIBLE, host.find("setting_basic_menu").getVisibility());
        host.click("setting_guide_btn");
        // Back closes the guide, and the settings stay on top.
        host.back();   // the back key closes the guide, not the settings
        assertTrue(host.top() instanceof SettingActivity);
        assertEquals(View.VISIBLE, host.find("setting_basic_menu").getVisibility());
    }

    @Test
    public void lostWifiGreysTheRowWarnsAndBackThenAsksToExit() {
        Intent lost = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
        host.app.sendBroadcast(lost);
        host.settle();
        assertEquals(host.app.getString(R.string.popup_message_find_stb_fail), text("popup_message_text"));
        // The connected row loses its box name and its button is disabled, so the box info cannot
        // be opened without a connection.
        assertEquals(View.GONE, host.top().findViewById(R.id.setting_connecting_stb_name).getVisibility());
        assertFalse(host.find("setting_connecting_stb_btn").isEnabled());
        host.click("확인");

        host.back();
        // Back after the loss asks to exit instead of returning to the remote.
        assertEquals(host.app.getString(R.string.app_exit_msg), text("popup_message_text"));
        host.click("닫기");
        // After closing that prompt, the back button leads to a popup whose confirm ends the app.
        host.click("setting_back_btn");
        host.click("확인");
        assertNull(host.top());
    }
}
