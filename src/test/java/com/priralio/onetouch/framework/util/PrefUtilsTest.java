/*
 * Checks under Robolectric that PrefUtils.init writes its first-run values, and that a value set
 * through PrefUtils can be read back both through its getter and straight from the "one_touch"
 * SharedPreferences under the key CONNECT_STB_IP, so setter, getter and that file must agree.
 */
package com.priralio.onetouch.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {

    /** init stores the defaults; a value set is read back; a key never set gives the default. */
    @Test
    public void initThenGetAndSet() {
        Context context = RuntimeEnvironment.getApplication();
        PrefUtils.init(context);

        // Only the shape of the id is checked, seventeen digits, and the id is passed as the
        // failure message so that a mismatch shows it.
        assertTrue(PrefUtils.getMyId(context), PrefUtils.getMyId(context).matches("\\d{17}"));
        assertEquals("01.06.00", PrefUtils.getAppVersion(context));
        assertEquals(98, PrefUtils.getTagMode(context));
        assertEquals("219 21 25", PrefUtils.getSearchIpClass(context) + " " + PrefUtils.getSearchMinIp(context) + " " + PrefUtils.getSearchMaxIp(context));
        assertFalse(PrefUtils.isOemEventCheck(context));

        PrefUtils.setConnectStbIp(context, "127.0.0.1");
        assertEquals("127.0.0.1", PrefUtils.getConnectStbIp(context));
        assertEquals("127.0.0.1", context.getSharedPreferences("one_touch", 0).getString("CONNECT_STB_IP", null));
        assertTrue(PrefUtils.isFirstExec(context));
        assertEquals(-1, PrefUtils.getDeviceType(context));
    }
}
