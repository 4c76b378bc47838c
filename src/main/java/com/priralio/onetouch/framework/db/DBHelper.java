/*
 * Creates and versions the SQLite file that holds one table of device records. getInstance hands
 * out one shared helper built on the application context. The first open runs onCreate to create
 * the table. Opening a file stored at a lower version runs onUpgrade, which drops the table and
 * recreates it empty.
 */
package com.priralio.onetouch.framework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static String TAG = DBHelper.class.getSimpleName();
    public static final String DB_NAME = "onetouch.db";
    /**
     * Raising this number makes the next open call onUpgrade, which discards every stored device
     * row.
     */
    protected static int DB_VERSION = 3;

    private static DBHelper mInstance = null;

    /**
     * ID, IP and DEVICE_TYPE are NOT NULL and together form the primary key, so one ID may appear
     * in several rows with different addresses or types.
     */
    private static final String DB_DEVICE_INFO = "CREATE TABLE "
            + DBHelper.TABLE_DEVICE_INFO + " ("
            + DEVICE_INFO.ID.name() + " TEXT NOT NULL,"
            + DEVICE_INFO.IP.name() + " TEXT NOT NULL, "
            + DEVICE_INFO.DEVICE_TYPE.name() + " TEXT NOT NULL, "
            + DEVICE_INFO.DEVICE_NAME.name() + " TEXT, "
            + DEVICE_INFO.DENIAL.name() + " TEXT, "
            + DEVICE_INFO.LAST_CONNECT_TIME.name() + " TEXT, "
            + DEVICE_INFO.PLACE.name() + " TEXT, "
            + DEVICE_INFO.STB_PW.name() + " TEXT, "
            + DEVICE_INFO.REG_ID.name() + " TEXT, "
            + DEVICE_INFO.SA_ID.name() + " TEXT, "
            + DEVICE_INFO.FA_VER.name() + " TEXT, "
            + DEVICE_INFO.SSID.name() + " TEXT, "
            + "CONSTRAINT"+" []"+" PRIMARY KEY" + " (" + DEVICE_INFO.ID.name() + ", " + DEVICE_INFO.IP.name() + ", " + DEVICE_INFO.DEVICE_TYPE.name() + ")" + ");";

    public static final String TABLE_DEVICE_INFO = "DEVICE_INFO";

    /**
     * The constant names are the column names, and DBQuery reads columns by them, so renaming or
     * removing one changes the schema and needs a version bump to rebuild the table.
     */
    public enum DEVICE_INFO {
        ID,
        IP,  // ip address
        DEVICE_TYPE, // device type
        DEVICE_NAME,// device name
        DENIAL,
        LAST_CONNECT_TIME,
        PLACE,
        STB_PW,
        SSID,
        REG_ID,
        SA_ID,
        FA_VER,
    }

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; keeping the application
     * context stops the singleton from holding an Activity.
     */
    public static synchronized DBHelper getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new DBHelper(ctx.getApplicationContext());
        }

        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_DEVICE_INFO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DBHelper.TABLE_DEVICE_INFO);
        onCreate(db);
    }

}
