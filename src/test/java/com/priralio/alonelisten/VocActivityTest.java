/*
 * Opens the web form page from the settings and checks that it loads, calls the page's form
 * function and closes with back. The flow goes from a completed first pairing through the remote's
 * settings button, then reads the WebView's history and the last URL recorded by its Robolectric
 * shadow.
 */
package com.priralio.alonelisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.priralio.alonelisten.host.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VocActivityTest {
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
    public void loadsThePageThenCallsItsFormAndClosesWithBack() throws Exception {
        stage.connect();
        stage.host.back();   // closes the coach overlay of the first use
        stage.host.click("remocon_top_button_setting");
        stage.host.click("setting_voc_btn");
        WebView web = (WebView) stage.host.find("webview");
        // The page loaded first is the bundled test asset.
        assertEquals("file:///android_asset/test.html", web.copyBackForwardList().getCurrentItem().getUrl());
        // After the page finishes loading, a javascript URL calls its inline form function with
        // these arguments; it is the last URL loaded.
        assertEquals("javascript:uvocInlineClickDirectCall('uplusvoc', {vocSvcId : 'A0020', height : '2560px', isBanner : true, isBottom : false});",
                shadowOf(web).getLastLoadedUrl());
        // The loading view is hidden once the page is done.
        assertEquals(View.GONE, stage.host.top().findViewById(R.id.loading_view).getVisibility());
        stage.host.click("setting_voc_back_btn");
        assertTrue(stage.host.top() instanceof SettingActivity);
    }
}
