/*
 * Keeps app-wide state for one process: a preference store for simple key/value settings, the
 * current REMODIO player, and a list of open activities that can be finished together. init must
 * run once with a context before instance() returns anything but null, and the constructor opens
 * the preference file and its editor. The constants name preference keys, permission request codes
 * and the permission sets to request.
 */
package com.priralio.alonelisten.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lantalia.remodio.REMODIOPlayer;
import com.lantalia.remodio.REMODIOPlayerListener;

import java.net.SocketException;
import java.util.ArrayList;

public class UserDataManager {
    /**
     * init only creates it while it is null, so later init calls keep the first context's
     * preferences.
     */
    public static UserDataManager instance = null;

    public static final String PREF_FIRST_PAIRING   = "?pairing";
    public static final String PREF_MENU_ORDER      = "pref_menu_order";
    public static final String PREF_COACH_VISIBLE   = "pref_coach_visible";
    public static final String PREF_NEW_REMOCON_VISIBLE = "pref_new_remocon_visible";
    public static final String PREF_KT_APP          = "pref_app_mobile_remocon";
    public static final String PREF_PAIRING_DEVICE  = "pref_pairing_device";
    public static final String PREF_PAIRING_STB_COUNT  = "pref_pairing_stb_count";

    public static final String PREF_PAIRING_SSID    = "pref_pairing_ssid";

    public static final String PREF_UPLUSWIFI_VISIBLE = "PREF_UPLUSWIFI_VISIBLE";
    public static final String PREF_WELLCOME_VISIBLE = "PREF_WELLCOME_VISIBLE";
    public static final String PREF_VIBRATE_ONOFF = "PREF_VIBRATE_ONOFF";

    // 단말에서 음성 시작하기
    public static final String PREF_START_ON_EARPHONE = "pref_start_on_earphone";

    public static final String PREF_NOTI_PERMISSION = "pref_noti_permission";

    public static final String PREF_NOTI_PERMISSION_AGAIN = "pref_noti_permission_again?";

    public static final String PREF_NOTI_PERMISSION_CHECK_BTN_VISIBLE = "pref_noti_permission_check_btn_visible?";

    /**
     * A colon-separated default of four entries.
     */
    public static final String DEFAULT_MENU         = "채널:숫자:방향키:재생";

    public static final int         REQUEST_MUST_PERMISSION = 1;

    /**
     * Each later array is a superset of the one before: the os8 set adds READ_PHONE_NUMBERS and
     * the os12 set adds the two Bluetooth permissions.
     */
    public static final String[]    mMustPermissions    = new String[] {Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String[]    mMustPermissions_os8    = new String[] {Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_NUMBERS};
    public static final String[]    mMustPermissions_os12   = new String[] {Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Codes 1 and 2 let a permission result tell the required set apart from the microphone
     * request.
     */
    public static final int REQUEST_NEED_PERMISSION = 2;
    // MIC
    public static final String[]    mNeedPermissions    = new String[] {Manifest.permission.RECORD_AUDIO};

    private Context mContext = null;

    private SharedPreferences mPrefs = null;
    private SharedPreferences.Editor mEditor = null;

    private ArrayList<Activity> mActivityList = null;

    private REMODIOPlayer mPlayer = null;

    /**
     * With a null context, prefs and editor stay null, so every put does nothing and every get
     * returns its fallback; the field null checks always pass here since both start null.
     */
    public UserDataManager(Context context) {
        if(context != null) {
            if(mPrefs == null) {
                mPrefs = context.getSharedPreferences(PREF_KT_APP, Context.MODE_PRIVATE);
            }

            if(mEditor == null) {
                mEditor = mPrefs.edit();
            }
        }
    }

    public static void init(Context context) {
        if(instance == null) {
            instance = new UserDataManager(context);
        }
    }

    public static UserDataManager instance() {
        return instance;
    }

    public REMODIOPlayer getPlayer() {
        return mPlayer;
    }

    public void createPlayer(int port, String remodioUrl, REMODIOPlayerListener remodioListener) throws SocketException {
        // The session timeout property is set globally on each call, before create; if create
        // throws SocketException, it reaches the caller and mPlayer keeps its previous value.
        REMODIOPlayer.setProperty(REMODIOPlayer.SERVICE_SESSION_TIMEOUT, "5000");
        mPlayer = REMODIOPlayer.create(port, remodioUrl, remodioListener);
    }

    public void destroyPlayer() {
        if(mPlayer != null) {
            // A started player is paused before destroy; afterwards getPlayer returns null until
            // createPlayer runs again.
            if(mPlayer.getState() == REMODIOPlayer.REMODIO_PLAYER_STARTED) {
                mPlayer.pause();
            }
            mPlayer.destroy();
            mPlayer = null;
        }
    }

    public void putString(String key, String value) {
        if(mEditor == null) {
            return;
        }
        mEditor.putString(key, value);
        // commit writes synchronously on the calling thread, and each put commits on its own, so
        // several puts mean several writes.
        mEditor.commit();
    }

    public String getString(String key) {
        if(mPrefs == null) {
            return "";
        }

        return mPrefs.getString(key, "");
    }

    public void putBoolean(String key, boolean value) {
        if(mEditor == null) {
            return;
        }
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    public boolean getBoolean(String key) {
        if(mPrefs == null) {
            return false;
        }

        return mPrefs.getBoolean(key, false);
    }

    public void putInteger(String key, int value) {
        if(mEditor == null) {
            return;
        }
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    public int getInteger(String key) {
        if(mPrefs == null) {
            // -1 means no preference store, while a missing key returns 0.
            return -1;
        }

        return mPrefs.getInt(key, 0);
    }

    public void addActivity(Activity activity) {
        if(mActivityList == null) {
            mActivityList = new ArrayList<Activity>();
        }
        // Duplicates are allowed; the list holds its references until removeActivity drops them.
        mActivityList.add(activity);
    }

    public ArrayList<Activity> getActivityList() {
        if(mActivityList == null) {
            return null;
        }

        return mActivityList;
    }

    public void removeActivity(Activity activity) {
        if(mActivityList == null) {
            return;
        }

        if(activity == null) {
            return;
        }

        // Only the first entry equal to the argument is removed, so an activity added twice stays
        // in the list once.
        int findIndex = -1;
        for(int i=0; i<mActivityList.size(); i++) {
            if(mActivityList.get(i).equals(activity)) {
                findIndex = i;
                break;
            }
        }

        if(findIndex > -1) {
            mActivityList.remove(findIndex);
        }
    }

    public void finishAllActivity() {
        if(mActivityList == null) {
            return;
        }

        // Finishes each activity but leaves every one in the list; entries go only when
        // removeActivity is called for each.
        for(Activity activity : mActivityList) {
            activity.finish();
        }
    }
}
