/*
 * Robolectric tests that launch TvPairingActivity on the Stage, drive it through Host's click,
 * type and wait helpers, and check what stage.tv received. setUp brings the stage up before each
 * test and tearDown takes it down after.
 */
package com.google.android.tv.support.remote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.host.Host;
import com.priralio.alonelisten.host.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** DeviceListFragment and PairingFragment as the README's example (TvPairingActivity) hosts them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Stage stage;
    private Host host;

    @Before
    public void setUp() throws Exception {
        stage = Stage.up();
        host = stage.host;
    }

    @After
    public void tearDown() {
        stage.down();
    }

    /** The TV found is listed; tapping it asks for the PIN the TV shows; the right PIN pairs. */
    @Test
    public void tvIsListedAndPairedWithItsPin() throws Exception {
        host.launch(TvPairingActivity.class);
        // Gives discovery time to list the TV before it is clicked.
        host.waitMs(1500);
        host.click("Living room S60UPI");
        host.waitMs(500);
        host.type("pairing_pin", "1234");
        host.click("pairing_ok");
        host.waitMs(800);

        // The TV must have received the PIN line and then the configure line, in that order. top()
        // being null shows the activity finished after pairing succeeded.
        assertEquals(Arrays.asList("SECRET 1234", "CONFIGURE 1280 720 1.3312501"), stage.tv.received());
        assertNull(host.top());
    }

    /** No TV answers: the no-device overlay after its delay; then Wi-Fi goes: the no-Wi-Fi overlay. */
    @Test
    public void overlaysTellOfNoDeviceThenNoWifi() throws Exception {
        // With the TV stopped before launch, discovery gets no answers.
        stage.tv.stop();
        host.launch(TvPairingActivity.class);
        // Longer than the delay before the no-device overlay appears.
        host.waitMs(4500);
        assertTrue(host.screen(), host.screen().contains("error_message \"" + host.app.getString(R.string.empty_message)));

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and broadcasting the connectivity change makes the app see
        // Wi-Fi as gone.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(host.screen(), host.screen().contains("error_message \"" + host.app.getString(R.string.no_wifi_message)));
    }
}
