/*
 * Reads and writes device records through the ContentResolver at CONTENT_URI, mapping each cursor
 * row to a DeviceInfo and each DeviceInfo to ContentValues keyed by the DBHelper column names.
 * Lookups, updates and deletes select rows by the ID column alone, so they act on every row with
 * that ID whatever its IP or device type. getContentValues is shared by insert and update and
 * rejects records without an ID or IP. Each method catches its own exceptions, logs them and falls
 * back to a partial list, null, 0 or -1.
 */
package com.priralio.onetouch.framework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.priralio.onetouch.framework.data.DeviceInfo;
import com.priralio.onetouch.framework.db.DBHelper.DEVICE_INFO;
import com.priralio.onetouch.framework.util.Logger;

import java.util.ArrayList;

public class DBQuery {
    private static String TAG = DBQuery.class.getSimpleName();

    /**
     * The authority ContentResolver uses to find the provider for every call in this class.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://com.priralio.onetouch");

    public static ArrayList<DeviceInfo> selectDeviceInfo(Context context) {
        ArrayList<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();

        Cursor c = null;
        try {
            // An empty projection and null selection request all rows. Each column read below must
            // be in the cursor: getColumnIndex gives -1 for a missing one, and getString then
            // throws.
            c = context.getContentResolver().query(CONTENT_URI, new String[]{}, null, null, null);

            // A null cursor ends the loop at once and yields an empty list.
            while (c != null && c.moveToNext()) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setmId(c.getString(c.getColumnIndex(DEVICE_INFO.ID.name())));
                // ip address
                deviceInfo.setmIp(c.getString(c.getColumnIndex(DEVICE_INFO.IP.name())));
                // device type
                deviceInfo.setmDeviceType(c.getString(c.getColumnIndex(DEVICE_INFO.DEVICE_TYPE.name())));
                deviceInfo.setmDeviceName(c.getString(c.getColumnIndex(DEVICE_INFO.DEVICE_NAME.name())));
                deviceInfo.setmDenial(c.getString(c.getColumnIndex(DEVICE_INFO.DENIAL.name())));
                deviceInfo.setmLastConnectTime(c.getString(c.getColumnIndex(DEVICE_INFO.LAST_CONNECT_TIME.name())));
                deviceInfo.setmPlace(c.getString(c.getColumnIndex(DEVICE_INFO.PLACE.name())));
                deviceInfo.setmStbPw(c.getString(c.getColumnIndex(DEVICE_INFO.STB_PW.name())));
                deviceInfo.setmSSID(c.getString(c.getColumnIndex(DEVICE_INFO.SSID.name())));
                deviceInfo.setRegId(c.getString(c.getColumnIndex(DEVICE_INFO.REG_ID.name())));
                deviceInfo.setSaId(c.getString(c.getColumnIndex(DEVICE_INFO.SA_ID.name())));
                deviceInfo.setFaVer(c.getString(c.getColumnIndex(DEVICE_INFO.FA_VER.name())));

                deviceInfoList.add(deviceInfo);
            }
        } catch (Exception e) {
            // Rows read before the error stay in the returned list, and the finally block closes
            // the cursor either way.
            Logger.e(TAG, "selectDeviceInfo error=" + e.toString());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return deviceInfoList;
    }

    public static DeviceInfo selectDeviceInfo(Context context, String macAdress) {
        // A null address returns null without querying.
        if (macAdress == null) {
            return null;
        }

        DeviceInfo deviceInfo = null;

        Cursor c = null;
        try {
            // Matches on ID only; no matching row, a null cursor or an error all give null.
            c = context.getContentResolver().query(CONTENT_URI, new String[]{}, DEVICE_INFO.ID.name() + "=?", new String[]{macAdress}, null);

            // every matching row is read; the last one is returned
            while (c != null && c.moveToNext()) {
                deviceInfo = new DeviceInfo();
                deviceInfo.setmId(c.getString(c.getColumnIndex(DEVICE_INFO.ID.name())));
                // ip address
                deviceInfo.setmIp(c.getString(c.getColumnIndex(DEVICE_INFO.IP.name())));
                // device type
                deviceInfo.setmDeviceType(c.getString(c.getColumnIndex(DEVICE_INFO.DEVICE_TYPE.name())));
                deviceInfo.setmDeviceName(c.getString(c.getColumnIndex(DEVICE_INFO.DEVICE_NAME.name())));
                deviceInfo.setmDenial(c.getString(c.getColumnIndex(DEVICE_INFO.DENIAL.name())));
                deviceInfo.setmLastConnectTime(c.getString(c.getColumnIndex(DEVICE_INFO.LAST_CONNECT_TIME.name())));
                deviceInfo.setmPlace(c.getString(c.getColumnIndex(DEVICE_INFO.PLACE.name())));
                deviceInfo.setmStbPw(c.getString(c.getColumnIndex(DEVICE_INFO.STB_PW.name())));
                deviceInfo.setmSSID(c.getString(c.getColumnIndex(DEVICE_INFO.SSID.name())));
                deviceInfo.setRegId(c.getString(c.getColumnIndex(DEVICE_INFO.REG_ID.name())));
                deviceInfo.setSaId(c.getString(c.getColumnIndex(DEVICE_INFO.SA_ID.name())));
                deviceInfo.setFaVer(c.getString(c.getColumnIndex(DEVICE_INFO.FA_VER.name())));
            }
        } catch (Exception e) {
            Logger.e(TAG, "selectDeviceInfo error=" + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return deviceInfo;
    }

    public static Uri insertDeviceInfo(Context context, DeviceInfo deviceInfo) {
        // getContentValues returns null when the ID or IP is missing, and then nothing is sent to
        // the resolver.
        ContentValues values = getContentValues(deviceInfo);
        if (values == null) {
            return null;
        }

        Uri uri = null;

        try {
            // The provider's URI for the new row, or null when the provider reports failure or the
            // call throws.
            uri = context.getContentResolver().insert(CONTENT_URI, values);
        } catch (Exception e) {
            Logger.e(TAG, "insertDeviceInfo error=" + e.toString());
            e.printStackTrace();
        }

        return uri;
    }

    public static int deleteDeviceInfo(Context context, String macAdress) {

        int result = 0;

        try {
            // Removes every row whose ID matches, across all IPs and device types, and returns how
            // many; 0 also covers an error.
            result = context.getContentResolver().delete(CONTENT_URI, DEVICE_INFO.ID.name() + "=?", new String[]{macAdress});
        } catch (Exception e) {
            Logger.e(TAG, "deleteDeviceInfo error=" + e.toString());
            e.printStackTrace();
        }

        return result;
    }

    public static int updateDeviceInfo(Context context, DeviceInfo deviceInfo) {
        ContentValues values = getContentValues(deviceInfo);
        if (values == null) {
            // -1 marks an invalid record and is kept apart from 0, which means no row matched or
            // the call failed.
            return -1;
        }
        int result = 0;

        try {
            // Every row with this ID gets the new values, including its IP and device type.
            result = context.getContentResolver().update(CONTENT_URI, values, DEVICE_INFO.ID.name() + "=?", new String[]{deviceInfo.getmId()});
        } catch (Exception e) {
            Logger.e(TAG, "updateDeviceInfo error=" + e.toString());
            e.printStackTrace();
        }

        return result;
    }

    private static ContentValues getContentValues(DeviceInfo deviceInfo) {

        // deviceInfo itself must not be null; a null ID or IP makes both insert and update return
        // early.
        if (deviceInfo.getmId() == null ||  deviceInfo.getmIp() == null ) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(DEVICE_INFO.ID.name(), deviceInfo.getmId());
        // ip address
        values.put(DEVICE_INFO.IP.name(), deviceInfo.getmIp());
        // device type
        values.put(DEVICE_INFO.DEVICE_TYPE.name(), deviceInfo.getmDeviceType());

        // Optional columns are added only when non-null (an empty string is non-null and is
        // stored), so an update leaves a stored value in place when the field is null.
        if(deviceInfo.getmDeviceName() != null || "".equals(deviceInfo.getmDeviceName()))
            values.put(DEVICE_INFO.DEVICE_NAME.name(), deviceInfo.getmDeviceName());
        if(deviceInfo.getmDenial() != null || "".equals(deviceInfo.getmDenial()))
            values.put(DEVICE_INFO.DENIAL.name(), deviceInfo.getmDenial());
        if(deviceInfo.getmLastConnectTime() != null || "".equals(deviceInfo.getmLastConnectTime()))
            values.put(DEVICE_INFO.LAST_CONNECT_TIME.name(), deviceInfo.getmLastConnectTime());
        if(deviceInfo.getmPlace() != null || "".equals(deviceInfo.getmPlace()))
            values.put(DEVICE_INFO.PLACE.name(), deviceInfo.getmPlace());
        if(deviceInfo.getmStbPw() != null || "".equals(deviceInfo.getmStbPw()))
            values.put(DEVICE_INFO.STB_PW.name(), deviceInfo.getmStbPw());
        if(deviceInfo.getmSSID() != null || "".equals(deviceInfo.getmSSID()))
            values.put(DEVICE_INFO.SSID.name(), deviceInfo.getmSSID());
        if(deviceInfo.getRegId() != null || "".equals(deviceInfo.getRegId()))
            values.put(DEVICE_INFO.REG_ID.name(), deviceInfo.getRegId());
        if(deviceInfo.getSaId() != null || "".equals(deviceInfo.getSaId()))
            values.put(DEVICE_INFO.SA_ID.name(), deviceInfo.getSaId());
        // FA_VER, like DEVICE_TYPE, is always put, so a null value writes NULL over the stored one
        // on update.
        values.put(DEVICE_INFO.FA_VER.name(), deviceInfo.getFaVer());
        return values;
    }

}
