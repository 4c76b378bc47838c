/*
 * Walks one DeviceInfo row through DBQuery's insert, select, update and delete under Robolectric,
 * checking the returned URI, the row counts and the fields read back.
 */
package com.priralio.onetouch.framework.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.priralio.onetouch.framework.data.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBQueryTest {

    /** A DeviceInfo row through DBProvider: insert, select all, select by id, update, delete. */
    @Test
    public void deviceInfoRowLifecycle() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInfo stb = new DeviceInfo();
        stb.setmId("02:1A:2B:3C:4D:5E");
        stb.setmIp("127.0.0.1");
        stb.setmDeviceType("101");
        stb.setmDeviceName("Living room");
        stb.setSaId("500012345678");

        Uri row = DBQuery.insertDeviceInfo(context, stb);
        // The returned URI is CONTENT_URI followed by a slash and the new row's part.
        assertTrue(String.valueOf(row), row.toString().startsWith(DBQuery.CONTENT_URI + "/"));
        // A second insert with the same ID, IP and type returns null and adds no row, as the size
        // check of 1 below confirms.
        assertNull("the same ID, IP and type again", DBQuery.insertDeviceInfo(context, stb));
        assertEquals(1, DBQuery.selectDeviceInfo(context).size());
        assertEquals("Living room", DBQuery.selectDeviceInfo(context, "02:1A:2B:3C:4D:5E").getmDeviceName());

        stb.setmDeviceName("Bedroom");
        // updateDeviceInfo returns the number of rows changed: 1 for the matching ID.
        assertEquals(1, DBQuery.updateDeviceInfo(context, stb));
        DeviceInfo read = DBQuery.selectDeviceInfo(context, "02:1A:2B:3C:4D:5E");
        // Reading back the name, SA id and type together checks that the update changed the name
        // and left the other columns as they were.
        assertEquals("Bedroom 500012345678 101", read.getmDeviceName() + " " + read.getSaId() + " " + read.getmDeviceType());

        assertEquals(1, DBQuery.deleteDeviceInfo(context, "02:1A:2B:3C:4D:5E"));
        assertTrue(DBQuery.selectDeviceInfo(context).isEmpty());
        // After the delete the list is empty and the by-id lookup returns null rather than
        // throwing.
        assertNull(DBQuery.selectDeviceInfo(context, "02:1A:2B:3C:4D:5E"));
    }
}
