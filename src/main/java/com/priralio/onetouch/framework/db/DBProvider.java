/*
 * Serves the device table through the ContentProvider interface, passing each operation straight
 * to SQLiteDatabase on DBHelper's table whatever the URI path. onCreate opens the writable
 * database into mDB, which query, update and delete reuse, while insert fetches it again from the
 * helper each time. Errors inside the database calls are logged and turned into null or 0 results.
 */
package com.priralio.onetouch.framework.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.priralio.onetouch.framework.util.Logger;

public class DBProvider extends ContentProvider {
    private static String TAG = DBProvider.class.getSimpleName();
    private SQLiteDatabase mDB = null;

    @Override
    public boolean onCreate() {
        Logger.d(TAG, "onCreate()");

        // Opening here creates or upgrades the database when the provider starts; returning false
        // reports that the provider failed to start.
        mDB = DBHelper.getInstance(getContext()).getWritableDatabase();
        if (null == mDB) {
            return false;
        }

        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Logger.d(TAG, "insert()");

        Uri contentUri = null;

        mDB = DBHelper.getInstance(getContext()).getWritableDatabase();
        long rowId = 0;
        try {
            // SQLiteDatabase.insert returns -1 when the row is rejected, e.g. on a duplicate key,
            // so only a positive id builds a result such as the request URI with /5 appended.
            rowId = mDB.insert(DBHelper.TABLE_DEVICE_INFO, "", values);
            if (0 < rowId) {
                contentUri = ContentUris.appendId(uri.buildUpon(), rowId).build();
                // Observers of the new row's URI are told it now exists.
                getContext().getContentResolver().notifyChange(contentUri, null);
            }
        } catch (Exception e) {
            Logger.e(TAG, "insert error=" + e);
            e.printStackTrace();
        }

        return contentUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.d(TAG, "query()");

        Cursor c = null;
        try {
            // On failure the cursor stays null and null is returned; the notification URI lets the
            // cursor's owner hear changes announced for the request URI.
            c = mDB.query(DBHelper.TABLE_DEVICE_INFO, projection, selection, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            Logger.e(TAG, "query error=" + e);
            e.printStackTrace();
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.d(TAG, "update()");

        int result = 0;

        try {
            // Returns the number of rows changed, or 0 after an error.
            result = mDB.update(DBHelper.TABLE_DEVICE_INFO, values, selection, selectionArgs);
        } catch (Exception e) {
            Logger.e(TAG, "update error=" + e);
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.d(TAG, "delete()");

        int result = 0;

        try {
            // As with update: the row count, or 0 after an error, with the URI ignored.
            result = mDB.delete(DBHelper.TABLE_DEVICE_INFO, selection, selectionArgs);
        } catch (Exception e) {
            Logger.e(TAG, "delete error=" + e);
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        Logger.d(TAG, "getType()");
        // No MIME type is reported for any URI.
        return null;
    }

}
