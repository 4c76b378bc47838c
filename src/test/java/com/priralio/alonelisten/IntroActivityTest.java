package com.priralio.alonelisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priralio.alonelisten.host.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private Stage stage;

    @Before
    public void up() throws Exception {
        stage = Stage.up();
    }

    @After
    public void down() {
        stage.down();
    }

    @Test
    public void firstLaunchPairsOverWifiAndOpensTheRemote() throws Exception {
        assertEquals(RemoconActivity.class, stage.connect().getClass());
        String received = String.join("\n", stage.stb.received());
        assertTrue(received, received.contains("A000 ") && received.contains("R000 REMODIO=S") && received.contains("R004 "));
        String logs = String.join("\n", stage.web.trafficLogs());
        assertTrue(logs, logs.contains("ACT_TARGET_DTL=G001") && logs.contains("ACT_TARGET_DTL=G002"));
    }
}
