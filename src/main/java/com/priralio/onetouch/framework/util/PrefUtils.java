/*
 * Stores and reads the app's settings in one private SharedPreferences file named "one_touch",
 * using typed getters and setters that every named wrapper calls with a fixed key. Each public
 * getter and setter first saves the caller's Context in a static field, and getPreferences opens
 * the file from it once and then reuses that cached handle. When no Context has ever been
 * available, writes return false and reads return fixed defaults: null for strings, -1 for int and
 * long, and true for booleans. init writes a set of starting values in one pass, with one commit
 * per key.
 */
package com.priralio.onetouch.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.priralio.onetouch.framework.consts.PrefConsts;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class PrefUtils extends PrefConsts
{
	/**
	 * Holds the last Context given to any getter or setter. getPreferences uses it only while
	 * mPreferences is still null, so once the file is open, a later Context changes nothing.
	 */
	private static Context mContext;
	/**
	 * Set once on the first successful open and reused from then on; this class never resets it to
	 * null.
	 */
	private static SharedPreferences mPreferences;

	/**
	 * Defaults for missing keys. Because DEFAULT_BOOLEAN is true, every boolean wrapper reports
	 * true for a flag that was never written; for example, isFirstExec returns true on a fresh
	 * install.
	 */
	private static final String DEFAULT_STRING = null;
	private static final int DEFAULT_INTEGER = -1;
	private static final boolean DEFAULT_BOOLEAN = true;

	/**
	 * Returns null until some caller has passed a non-null Context. Mode 0 is
	 * Context.MODE_PRIVATE, so the file belongs only to this app.
	 */
	public static SharedPreferences getPreferences()
	{
		if (mContext == null)
		{
			return null;
		}

		if (mPreferences == null)
		{
			mPreferences = mContext.getSharedPreferences("one_touch", 0);
		}

		return mPreferences;
	}

	/**
	 * Each call returns a new Editor, and values reach the file only when that same editor is
	 * committed. That is why each setter puts and commits on one instance.
	 */
	public static SharedPreferences.Editor getPreferencesEditor()
	{
		SharedPreferences preferences = getPreferences();
		if (preferences == null)
		{
			return null;
		}
		return preferences.edit();
	}

	/**
	 * This shows the pattern all setters follow: remember the Context, get an editor, put one
	 * value, then commit. The result is commit's success flag, or false when no Context is known.
	 */
	public static boolean setString(Context context, String key, String value)
	{
		mContext = context;
		SharedPreferences.Editor editor = getPreferencesEditor();
		if (editor == null)
		{
			return false;
		}
		editor.putString(key, value);
		// commit writes synchronously and reports success, unlike apply, so the returned boolean
		// reflects the actual write.
		return editor.commit();
	}

	/**
	 * Returns null both when the key is absent and when the file cannot be opened, so a caller
	 * cannot tell these two cases apart.
	 */
	public static String getString(Context context, String key)
	{
		mContext = context;
		String value = null;
		if (getPreferences() != null)
		{
			// The second getPreferences call returns the handle cached by the check just above.
			value = getPreferences().getString(key, DEFAULT_STRING);
		}
		return value;
	}

	/**
	 * -1 doubles as "unset", so a stored -1 cannot be told apart from a missing key.
	 */
	public static int getInt(Context context, String key)
	{
		mContext = context;
		int value = DEFAULT_INTEGER;
		if (getPreferences() != null)
		{
			value = getPreferences().getInt(key, DEFAULT_INTEGER);
		}
		return value;
	}

	public static boolean setInt(Context context, String key, int value)
	{
		mContext = context;
		SharedPreferences.Editor editor = getPreferencesEditor();
		if (editor == null)
		{
			return false;
		}
		editor.putInt(key, value);
		return editor.commit();
	}

	/**
	 * Uses the literal -1 as its default, so a missing long reads the same as a missing int.
	 */
	public static long getLong(Context context, String key)
	{
		mContext = context;
		long value = -1;
		if (getPreferences() != null)
		{
			value = getPreferences().getLong(key, value);
		}
		return value;
	}

	public static boolean setLong(Context context, String key, long value)
	{
		mContext = context;
		SharedPreferences.Editor editor = getPreferencesEditor();
		if (editor == null)
		{
			return false;
		}
		editor.putLong(key, value);
		return editor.commit();
	}

	/**
	 * A missing key yields true, not false, which every boolean wrapper below inherits.
	 */
	public static boolean getBoolean(Context context, String key)
	{
		mContext = context;
		boolean value = DEFAULT_BOOLEAN;
		if (getPreferences() != null)
		{
			value = getPreferences().getBoolean(key, DEFAULT_BOOLEAN);
		}
		return value;
	}

	public static boolean setBoolean(Context context, String key, boolean value)
	{
		mContext = context;
		SharedPreferences.Editor editor = getPreferencesEditor();
		if (editor == null)
		{
			return false;
		}
		editor.putBoolean(key, value);
		return editor.commit();
	}

	/**
	 * Replaces MY_ID with a new timestamp string on every call, so a second call changes the id.
	 * It also overwrites the version, device name, tag mode, search values and OEM flags
	 * unconditionally.
	 */
	public static void init(Context context)
	{

		// This pattern produces a 17-digit string: a 4-digit year, two digits each for month, day,
		// hour, minute and second, then 3 for milliseconds.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// java.sql.Date extends java.util.Date, so SimpleDateFormat formats it with the full time
		// of day taken from the millisecond value.
		Date now = new Date(System.currentTimeMillis());

		String time = df.format(now);
		String version = null;
		try
		{
			// Reads versionName for this package. If the lookup throws, version stays null and is
			// passed to setAppVersion as null.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		setMyId(context, time);
		// The tag mode and the three search values are stored as fixed literals, and their getters
		// return them until something overwrites them.
		setTagMode(context, 98);
		setMyDeviceName(context, Build.MODEL);
		setAppVersion(context, version);
		setSearchIpClass(context, 219);
		setSearchMinIp(context, 21);
		setSearchMaxIp(context, 25);

		//Default OEM EVENT OFF
		setOemEventCheck(context, false);
		// Storing false here and in the next line means these flags read false after init, instead
		// of the true returned for unset keys.
		setOemEventSubCheck(context, false);
		setOemEventShowSenderCheck(context, false);
	}

	public static void setFirstExec(Context context, boolean isFirst)
	{
		// The wrapper setters drop setBoolean's result, so a failed commit goes unnoticed by their
		// callers.
		setBoolean(context, "FIRST_EXEC", isFirst);
	}

	public static boolean isFirstExec(Context context)
	{
		return getBoolean(context, "FIRST_EXEC");
	}

	public static void setDeviceType(Context context, int type)
	{
		setInt(context, "DEVICE_TYPE", type);
	}

	/**
	 * Returns -1 until a device type has been stored.
	 */
	public static int getDeviceType(Context context)
	{
		return getInt(context, "DEVICE_TYPE");
	}

	public static void setSupportDualScreen(Context context, boolean supportDualScreen)
	{
		setBoolean(context, "IS_SUPPORT_DUALSCREEN", supportDualScreen);
	}

	public static boolean isSupportDualScreen(Context context)
	{
		return getBoolean(context, "IS_SUPPORT_DUALSCREEN");
	}

	public static void setTagMode(Context context, int mode)
	{
		setInt(context, "TAG_MODE", mode);
	}

	public static int getTagMode(Context context)
	{
		return getInt(context, "TAG_MODE");

	}

	public static void setMyDeviceName(Context context, String deviceName)
	{
		setString(context, "MY_DEVICE_NAME", deviceName);
	}

	public static String getMyDeviceName(Context context)
	{
		return getString(context, "MY_DEVICE_NAME");
	}

	/**
	 * Stores its argument under MY_ID regardless of the parameter name; init passes a timestamp
	 * string here.
	 */
	public static void setMyId(Context context, String deviceName)
	{
		setString(context, "MY_ID", deviceName);
	}

	public static String getMyId(Context context)
	{
		return getString(context, "MY_ID");
	}

	public static void setConnectStbId(Context context, String stbId)
	{
		setString(context, "CONNECT_STB_ID", stbId);
	}

	public static String getConnectStbId(Context context)
	{
		return getString(context, "CONNECT_STB_ID");
	}

	public static void setAppVersion(Context context, String version)
	{
		setString(context, "APP_VERSION", version);
	}

	public static String getAppVersion(Context context)
	{
		return getString(context, "APP_VERSION");
	}

	public static void setUBoxId(Context context, String uBoxId)
	{
		setString(context, "UBOX_ID", uBoxId);
	}

	public static String getUBoxId(Context context)
	{
		return getString(context, "UBOX_ID");
	}

	/**
	 * Stores the argument under UBOX_PW; the parameter name does not match the key.
	 */
	public static void setUBoxPw(Context context, String uBoxId)
	{
		setString(context, "UBOX_PW", uBoxId);
	}

	public static String getUBoxPw(Context context)
	{
		return getString(context, "UBOX_PW");
	}

	public static void setUBoxStatus(Context context, String status)
	{
		setString(context, "UBOX_STATUS", status);
	}

	public static String getUBoxStatus(Context context)
	{
		return getString(context, "UBOX_STATUS");
	}

	public static void setUBoxImory(Context context, String uBoxImoryId)
	{
		setString(context, "UBOX_IMORY", uBoxImoryId);
	}

	public static String getUBoxImory(Context context)
	{
		return getString(context, "UBOX_IMORY");
	}

	public static void setUBoxType(Context context, String uBoxType)
	{
		setString(context, "UBOX_TYPE", uBoxType);
	}

	public static String getUBoxType(Context context)
	{
		return getString(context, "UBOX_TYPE");
	}

	public static void setFamilyId(Context context, String familyId)
	{
		setString(context, "FAMILY_ID", familyId);
	}

	public static String getFamilyId(Context context)
	{
		return getString(context, "FAMILY_ID");
	}

	public static void setFamilyImoryId(Context context, String familyId)
	{
		setString(context, "FAMILY_IMORY_ID", familyId);
	}

	public static String getFamilyImoryId(Context context)
	{
		return getString(context, "FAMILY_IMORY_ID");
	}

	/**
	 * Min and max are written and read independently, and each reads -1 until set. init stores 21
	 * and 25.
	 */
	public static void setSearchMinIp(Context context, int min)
	{
		setInt(context, "STB_SEARCH_MIN_IP", min);
	}

	public static int getSearchMinIp(Context context)
	{
		return getInt(context, "STB_SEARCH_MIN_IP");
	}

	public static void setSearchMaxIp(Context context, int max)
	{
		setInt(context, "STB_SEARCH_MAX_IP", max);
	}

	public static int getSearchMaxIp(Context context)
	{
		return getInt(context, "STB_SEARCH_MAX_IP");
	}

	public static void setSearchIpClass(Context context, int ipClass)
	{
		setInt(context, "STB_SEARCH_CLASS", ipClass);
	}

	/**
	 * Returns -1 until a class value is stored; init writes 219.
	 */
	public static int getSearchIpClass(Context context)
	{
		return getInt(context, "STB_SEARCH_CLASS");
	}

	public static void setSTBVersion(Context context, String version)
	{
		setString(context, "STB_VERSION", version);
	}

	public static String getSTBVersion(Context context)
	{
		return getString(context, "STB_VERSION");
	}

	public static void setConnectSTBVersion(Context context, String version)
	{
		setString(context, "CONNECT_STB_VERSION", version);
	}

	public static String getConnectSTBVersion(Context context)
	{
		return getString(context, "CONNECT_STB_VERSION");
	}

	public static void setSaId(Context context, String id)
	{
		setString(context, "STB_SA_ID", id);
	}

	public static String getSaId(Context context)
	{
		return getString(context, "STB_SA_ID");
	}

	public static void setShowMobileNetMsg(Context context, boolean isShow)
	{
		setBoolean(context, "SHOW_MOBILE_NETWORK_MSG", isShow);
	}

	public static boolean getShowMobileNetMsg(Context context)
	{
		return getBoolean(context, "SHOW_MOBILE_NETWORK_MSG");
	}


	/**
	 * STB 보내요 설치 여부 확인 설정값 관리.
	 *
	 */
	public static void setRemoteCheckPopup(Context context, boolean isShow)
	{
		// The value is stored exactly as passed, so isRemoteCheckPopup returns what was written
		// here, or true if nothing has been written yet.
		setBoolean(context, "DO_NOT_SHOW_AGAIN_REMOTE_INSTALL_POP", isShow);
	}

	public static boolean isRemoteCheckPopup(Context context)
	{
		return getBoolean(context, "DO_NOT_SHOW_AGAIN_REMOTE_INSTALL_POP");
	}

	//TV Player
	public static void setWakeupTvPlayer(Context context, boolean isRun)
	{
		setBoolean(context, "WAKE_UP_TV_PLAYER", isRun);
	}

	public static boolean isWakeupTvPlayer(Context context)
	{
		return getBoolean(context, "WAKE_UP_TV_PLAYER");
	}

	public static void setPauseCheck(Context context, boolean isRun)
	{
		setBoolean(context, "PAUSE_ON_OFF", isRun);
	}

	public static boolean isPauseCheck(Context context)
	{
		return getBoolean(context, "PAUSE_ON_OFF");
	}

	public static void setOtherPauseCheck(Context context, boolean isRun)
	{
		setBoolean(context, "PAUSE_OTHER_ON_OFF", isRun);
	}

	public static boolean isOtherPauseCheck(Context context)
	{
		return getBoolean(context, "PAUSE_OTHER_ON_OFF");
	}

	//STB connect launcher popup
	public static void setSTBConnectLauncherPopup(Context context, boolean isRun)
	{
		setBoolean(context, "STB_CONNECT_LAUNCHER_POPUP", isRun);
	}

	public static boolean isSTBConnectLauncherPopup(Context context)
	{
		return getBoolean(context, "STB_CONNECT_LAUNCHER_POPUP");
	}

	//STB connect launcher start
	public static void setSTBConnectLauncherStart(Context context, boolean isRun)
	{
		setBoolean(context, "STB_CONNECT_LAUNCHER_START", isRun);
	}

	public static boolean isSTBConnectLauncherStart(Context context)
	{
		return getBoolean(context, "STB_CONNECT_LAUNCHER_START");
	}

	public static void setNFCStart(Context context, boolean isStart)
	{
		setBoolean(context, "NFC_START", isStart);
	}

	public static boolean isNFCStart(Context context)
	{
		return getBoolean(context, "NFC_START");
	}

	public static void setHomeShareRun(Context context, boolean isRun)
	{
		setBoolean(context, "RUN_HOME_SHARE", isRun);
	}

	public static boolean isHomeShareRun(Context context)
	{
		return getBoolean(context, "RUN_HOME_SHARE");
	}

	public static void setFindStb(Context context, boolean isDiscover)
	{
		setBoolean(context, "FIND_STB", isDiscover);
	}

	/**
	 * Like every flag here, this reads true until false is written explicitly.
	 */
	public static boolean isFindStb(Context context)
	{
		return getBoolean(context, "FIND_STB");
	}


	/**
	 * OEM EVENT 설정 : 메인 체크박스
	 */
	public static void setOemEventCheck(Context context, boolean eventCheck)
	{
		setBoolean(context, "OEM_EVENT_CHECK", eventCheck);
	}

	public static boolean isOemEventCheck(Context context)
	{
		return getBoolean(context, "OEM_EVENT_CHECK");
	}


	/**
	 * OEM EVENT 설정 : 서브 체크박스
	 */
	public static void setOemEventSubCheck(Context context, boolean eventCheck)
	{
		setBoolean(context, "OEM_EVENT_SUB_CHECK", eventCheck);
	}

	public static boolean isOemEventSubCheck(Context context)
	{
		return getBoolean(context, "OEM_EVENT_SUB_CHECK");
	}


	/**
	 * OEM EVENT 설정 : 주인장 이름 노출 체크박스
	 */
	public static void setOemEventShowSenderCheck(Context context, boolean eventCheck)
	{
		setBoolean(context, "OEM_EVENT_SHOW_SENDER", eventCheck);
	}

	public static boolean isOemEventShowSenderCheck(Context context)
	{
		return getBoolean(context, "OEM_EVENT_SHOW_SENDER");
	}


	/**
	 * MY NAME 이름이 초기화가 되었는지의 대한 설정
	 */
	public static void setMyNameReset(Context context, boolean myNameReset)
	{
		setBoolean(context, "MY_NAME_RESET", myNameReset);
	}

	public static boolean isMyNameReset(Context context)
	{
		return getBoolean(context, "MY_NAME_RESET");
	}


	/**
	 * 서버에 등록된 앱 버전 정보 설정
	 */
	public static void setAppVersionServer(Context context, String version)
	{
		setString(context, "APP_VERSION_SERVER", version);
	}

	public static String getAppVersionServer(Context context)
	{
		return getString(context, "APP_VERSION_SERVER");
	}


	// Ulsan Rock
	public static void setUlsanRockCID(Context context, boolean ulsanRockCID)
	{
		setBoolean(context, "ULSAN_ROCK_CID", ulsanRockCID);
	}

	public static boolean isUlsanRockCID(Context context)
	{
		return getBoolean(context, "ULSAN_ROCK_CID");
	}

	//Reg_ID
	public static void setRegId(Context context, String regId)
	{
		setString(context, "REG_ID", regId);
	}

	public static String getRegId(Context context)
	{
		return getString(context, "REG_ID");
	}

	//Ulsan Rock popup
	public static void setUlsanRockPopContent(Context context, String content)
	{
		setString(context, "ULSAN_ROCK_POPUP_CONTENT", content);
	}

	public static String getUlsanRockPopContent(Context context)
	{
		return getString(context, "ULSAN_ROCK_POPUP_CONTENT");
	}


	/**
	 *  STB 정보 저장
	 */
	public static void setConnectStbIp(Context context, String ip)
	{
		setString(context, "CONNECT_STB_IP", ip);
	}

	public static String getConnectStbIp(Context context)
	{
		return getString(context, "CONNECT_STB_IP");
	}

	public static void setEPGUpdateTime(Context context, String updateTime)
	{
		// The setter and getter share this exact key string. Changing it in only one place would
		// make stored values unreachable.
		setString(context, "EPG_UDATE_TIME", updateTime);
	}

	public static String getEPGUpdateTime(Context context)
	{
		return getString(context, "EPG_UDATE_TIME");
	}

	public static void setHomeBarUpdateTime(Context context, String updateTime)
	{
		setString(context, "HOMEBAR_UDATE_TIME", updateTime);
	}

	public static String getHomeBarUpdateTime(Context context)
	{
		return getString(context, "HOMEBAR_UDATE_TIME");
	}

	/**
	 * Times are kept as caller-supplied strings, which this class never parses or checks.
	 */
	public static void setChannelChangeTime(Context context, String changeTime)
	{
		setString(context, "CHANNEL_CHANGE_TIME", changeTime);
	}

	public static String getChannelChangeTime(Context context)
	{
		return getString(context, "CHANNEL_CHANGE_TIME");
	}

	public static void setVolumeChangeTime(Context context, String changeTime)
	{
		setString(context, "VOLUME_CHANGE_TIME", changeTime);
	}

	public static String getVolumeChangeTime(Context context)
	{
		return getString(context, "VOLUME_CHANGE_TIME");
	}

	public static void setStandbyEntryTime(Context context, String changeTime)
	{
		setString(context, "STANDBY_ENTRY_TIME", changeTime);
	}

	public static String getStandbyEntryTime(Context context)
	{
		return getString(context, "STANDBY_ENTRY_TIME");
	}

	public static void setIMEChangeTime(Context context, String changeTime)
	{
		setString(context, "IME_CHANGE_TIME", changeTime);
	}

	public static String getIMEChangeTime(Context context)
	{
		return getString(context, "IME_CHANGE_TIME");
	}

	public static void setFirmwareVersion(Context context, String version)
	{
		setString(context, "FIRMWARE_VERSION", version);
	}

	/**
	 * Returns null until a firmware version has been stored.
	 */
	public static String getFirmwareVersion(Context context)
	{
		return getString(context, "FIRMWARE_VERSION");
	}
}
