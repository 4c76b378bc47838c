/*
 * Runs AndroidTVManager through discovery, pairing and every send method against a TV on free
 * ports, then compares the TV's received lines with the expected sequence. The system property set
 * in setUp points discovery at that TV's discovery port, and tearDown clears it before stopping
 * the TV.
 */
package com.priralio.alonelisten.manager.remote;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.host.Stage;
import com.priralio.alonelisten.host.TvStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidTVManagerTest {
    private Stage stage;
    /** AndroidTVManager takes no PIN: a TV that has no pairing code, on free ports, which discovery asks. */
    private final TvStandIn tv = new TvStandIn(TvStandIn.DEFAULT_NAME, 0, 0, null);

    @Before
    public void setUp() throws Exception {
        stage = Stage.up();
        tv.start();
        // Read only after tv.start(), once the TV has its port; the constructor was given 0 for
        // both ports.
        System.setProperty("tv.discovery.port", String.valueOf(tv.getDiscoveryPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("tv.discovery.port");
        tv.stop();
        stage.down();
    }

    /** Found after its 3 s window, connected and configured, then keys, a tap, an intent, a motion and an editor action. */
    @Test
    public void findsPairsAndSendsToTheTV() throws Exception {
        AndroidTVManager manager = new AndroidTVManager();
        final List<STBInfo> found = new ArrayList<>();
        manager.findDevice(stage.host.app, new RemoteControlManager.STBFindListener() {
            @Override
            public void findDeviceList(ArrayList<STBInfo> list, boolean finishSearch) {
                found.addAll(list);
            }
        });
        // 3500 ms covers the 3 s search window with half a second to spare; a shorter wait could
        // assert before the list arrives.
        stage.host.waitMs(3500);
        assertEquals(1, found.size());
        assertEquals(stage.host.app.getString(R.string.stb_model_name_uhd2), found.get(0).getName());

        manager.pairingDevice(stage.host.app, found.get(0));
        stage.host.waitMs(500);
        manager.sendKeyEvent(stage.host.app, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
        // A touch with ACTION_DOWN and then ACTION_UP is expected to become KEY 4 0 and KEY 4 1:
        // BACK's key code with the matching action.
        manager.touchEventToKeyEvent(stage.host.app, KeyEvent.KEYCODE_BACK, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        manager.touchEventToKeyEvent(stage.host.app, KeyEvent.KEYCODE_BACK, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        manager.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/")));
        manager.sendMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 20, 0));
        manager.performEditorAction(EditorInfo.IME_ACTION_DONE);
        stage.host.waitMs(500);

        // 19 is DPAD_UP and 6 is IME_ACTION_DONE. The MOTION line carries ACTION_MOVE (2) and the
        // event's x and y. The intent arrives in its intent: URI form. No SECRET line appears
        // because this TV has no pairing code.
        assertEquals(Arrays.asList("CONFIGURE 1280 720 1.3312501", "KEY 19 0", "KEY 4 0", "KEY 4 1",
                "INTENT intent://127.0.0.1/#Intent;scheme=http;end",
                "MOTION 2 10.0 20.0", "EDITOR_ACTION 6"), tv.received());
    }
}
