package com.priralio.alonelisten.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.host.Stage;
import com.priralio.alonelisten.host.StbStandIn;
import com.priralio.alonelisten.manager.remote.RemoteControlManager.STBFindListener;
import com.priralio.alonelisten.manager.remote.STBInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RemoconManagerTest {
    private Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = Stage.up();
    }

    @After
    public void tearDown() {
        stage.down();
    }

    /** findSTB: the Android TV search, then the Anymote search, reported once as one list. */
    @Test
    public void findSTBListsTheAndroidTVThenTheSTB() throws Exception {
        // Copies each reported list, so later changes to the manager's list cannot alter what was
        // reported.
        final List<ArrayList<STBInfo>> reports = new ArrayList<>();
        RemoconManager.getInstance().findSTB(stage.host.app, new STBFindListener() {
            @Override
            public void findDeviceList(ArrayList<STBInfo> list, boolean finished) {
                reports.add(new ArrayList<>(list));
            }
        });
        // Waits 7.5 s, long enough for both searches to end; only one report may come.
        stage.host.waitMs(7500);

        assertEquals(1, reports.size());
        List<STBInfo> found = reports.get(0);
        assertEquals(2, found.size());
        assertEquals(stage.host.app.getString(R.string.stb_model_name_uhd2), found.get(0).getName());
        assertEquals(stage.tv.getPort(), found.get(0).getPort());
        assertEquals(StbStandIn.HOST, found.get(0).getHostAddress());
        assertEquals(stage.host.app.getString(R.string.stb_model_name_tvg), found.get(1).getName());
        // The second entry is the STB found by the second search, on port 20202.
        assertEquals(StbStandIn.HOST + ":20202", found.get(1).getHostAddress() + ":" + found.get(1).getPort());
    }

    /**
     * A request OneTouchConnection builds goes to the STB's DefaultServiceControllerImpl, whose
     * RequestMessageParser reads it and whose R003 handler answers; the decrypted reply reaches
     * the listener as a table.
     */
    @Test
    public void remodioStateRequestIsAnsweredWithTheStbTable() throws Exception {
        stage.stb.set("STB_SLEEP_MODE_STATE", "on");
        Object answer = remodioAnswer(RemoconManager.REMODIO_METHOD_ID.REMODIO_STB_STATE);

        // The request must have reached the STB as R003 REMODIO=CHECK.
        assertTrue(stage.stb.received().contains("R003 REMODIO=CHECK"));
        Hashtable<String, String> table = new Hashtable<>();
        table.put("STB_SLEEP_MODE_STATE", "on");
        table.put("LONG_DISTANCE_SETTING_RESULT", "off");
        table.put("REMODIO_HARWARE_EARPHONE_STATE", "disconnect");
        // The listener is told success, the request's id, and the STB's answer as a table.
        assertEquals("true REMODIO_STB_STATE " + table, answer);
    }

    /** A play count that is no number is reported to the listener as a failed request. */
    @Test
    public void aPlayCountThatIsNoNumberIsReportedAsFailed() throws Exception {
        // An empty play count cannot be parsed as a number.
        stage.stb.set("REMODIO_PLAY_COUNT", "");
        Object answer = remodioAnswer(RemoconManager.REMODIO_METHOD_ID.REMODIO_CURRENT_PLAY_COUNT);

        // The failure comes with the request's id and a null value.
        assertEquals("false REMODIO_CURRENT_PLAY_COUNT null", answer);
    }

    /** Two STBs answering the search are both listed, each once however often it answers. */
    @Test
    public void findSTBListsEveryStbThatAnswers() throws Exception {
        final List<ArrayList<STBInfo>> reports = new ArrayList<>();
        RemoconManager.getInstance().findSTB(stage.host.app, new STBFindListener() {
            @Override
            public void findDeviceList(ArrayList<STBInfo> list, boolean finished) {
                reports.add(new ArrayList<>(list));
            }
        });
        stage.host.waitMs(4000);    // the STB search runs from 3 s, and this STB has answered
        // Changing the ID and IP makes later answers come from what looks like a second STB.
        stage.stb.set("ID", "02:1A:2B:3C:4D:5F");
        stage.stb.set("IP", "127.0.0.2");   // now another STB answers the repeated queries
        stage.host.waitMs(3500);

        assertEquals(1, reports.size());
        List<STBInfo> found = reports.get(0);
        // Three entries in all: the TV first, then each STB once, although the first STB answered
        // more than once.
        assertEquals(3, found.size());
        assertEquals(StbStandIn.HOST, found.get(1).getHostAddress());
        assertEquals("127.0.0.2", found.get(2).getHostAddress());
    }

    /** What the listener of one REMODIO request to the STB stand-in is told: success, id and value. */
    private Object remodioAnswer(RemoconManager.REMODIO_METHOD_ID request) throws Exception {
        // The callback runs on another thread, so the answer is passed through an AtomicReference
        // to be seen here.
        final AtomicReference<Object> answer = new AtomicReference<>();
        RemoconManager manager = RemoconManager.getInstance();
        manager.setContext(stage.host.app);
        manager.setDeviceInfo(new STBInfo("TV", StbStandIn.HOST, 20202, ""));
        manager.requestRemodioCommand(request, new RemoconManager.RemodioListener() {
            @Override
            public void onRemodioCallback(boolean success, RemoconManager.REMODIO_METHOD_ID id, Object o) {
                answer.set(success + " " + id + " " + o);
            }
        });
        stage.host.waitMs(1500);
        // Null if no callback came within 1.5 s.
        return answer.get();
    }
}
