/*
 * Edits and reads the player settings kept in one private SharedPreferences file named by
 * PREFERENCE_NAME. The activity binds its preference screen to that file and seeds each
 * EditTextPreference's default from the stored value. The static getters, called by
 * AudioService.createPlayer, read a stored string and parse it, returning a fixed fallback number
 * when parsing fails.
 */
package com.obtevex.remodio.player.stb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * The screen and every static getter must name this same file, or edits would not reach the
	 * player.
	 */
	protected static final String PREFERENCE_NAME = "PREFERENCE_NAME";

	/**
	 * These keys must match the keys in the preferences resource, since findPreference looks them
	 * up by these strings.
	 */
	protected static final String STB_IP = "ip_key";
	protected static final String BUFFER = "buffer_key";
	protected static final String AUDIO = "audio_key";
	protected static final String PORT = "port_key";
	protected static final String TIMEOUT = "timeout_key";
	protected static final String PERIOD = "period_key";
	protected static final String LATENCY = "latency_key";
	protected static final String LATENCY_PACKET = "latency_packet_key";

	protected static final String VERSION = "version_key";
	protected static final String BUILD = "build_key";
	
	private EditTextPreference mIPPref;	
	private EditTextPreference mBufferPref;
	private EditTextPreference mAudioPref; 
	private EditTextPreference mPortPref;	
	private EditTextPreference mTimeoutPref;	
	private EditTextPreference mPeriodPref;
	private EditTextPreference mLatencyPref;
	private EditTextPreference mLatencyPacketPref;	
	
	
	private EditTextPreference mVersionPref;	
	private EditTextPreference mBuildPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before addPreferencesFromResource so the inflated preferences read and write
		// PREFERENCE_NAME rather than the default preferences file.
		getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
		getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
		addPreferencesFromResource(R.xml.preferences);

		PreferenceScreen screen = getPreferenceScreen();
		SharedPreferences customSharedPreference = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		
		mIPPref = (EditTextPreference)screen.findPreference(STB_IP);
		// Each default is the stored value when one exists, otherwise the same literal the
		// matching getter uses when the key is absent.
		mIPPref.setDefaultValue(customSharedPreference.getString(STB_IP, "192.168.10.93"));
		
		mPortPref = (EditTextPreference)screen.findPreference(PORT);
		mPortPref.setDefaultValue(customSharedPreference.getString(PORT, "50004"));
		
		mTimeoutPref = (EditTextPreference)screen.findPreference(TIMEOUT);
		mTimeoutPref.setDefaultValue(customSharedPreference.getString(TIMEOUT, "10000"));
		
		mPeriodPref = (EditTextPreference)screen.findPreference(PERIOD);
		mPeriodPref.setDefaultValue(customSharedPreference.getString(PERIOD, "250"));
		
		mLatencyPacketPref = (EditTextPreference)screen.findPreference(LATENCY_PACKET);
		mLatencyPacketPref.setDefaultValue(customSharedPreference.getString(LATENCY_PACKET, "10"));
		
		mLatencyPref = (EditTextPreference)screen.findPreference(LATENCY);
		mLatencyPref.setDefaultValue(customSharedPreference.getString(LATENCY, "100"));
		
		mBufferPref = (EditTextPreference)screen.findPreference(BUFFER);
		mBufferPref.setDefaultValue(customSharedPreference.getString(BUFFER, "20480"));
		
		mAudioPref = (EditTextPreference)screen.findPreference(AUDIO);
		mAudioPref.setDefaultValue(customSharedPreference.getString(AUDIO, "20480"));
		
		mVersionPref = (EditTextPreference)screen.findPreference(VERSION);
		mVersionPref.setDefaultValue(customSharedPreference.getString(VERSION, "15952M"));
		// The version and build rows get their titles in code, not from the resource.
		mVersionPref.setTitle("Revision-15952M");
		
		mBuildPref = (EditTextPreference)screen.findPreference(BUILD);
		mBuildPref.setDefaultValue(customSharedPreference.getString(BUILD, "2018-03-30T08:16:23Z"));
		mBuildPref.setTitle("Build :2018-03-30T08:16:23Z");
				
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the screen is visible, paired with the unregister in onPause.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// For the port key the stored string is written back unchanged into the same file, for
		// example "50010" stays "50010"; for other keys commit runs with no edits.
		SharedPreferences customSharedPreference = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		if (key.equals(PORT)) {			
				editor.putString(key, customSharedPreference.getString(key, "50004"));				
		}
		editor.commit();
	}

	/**
	 * Returns aDefaultValue when the key is absent from the file.
	 */
	private static boolean getBooleanPref(Context aContext, String aPrefKey, boolean aDefaultValue) {
		SharedPreferences customSharedPreference = aContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		return customSharedPreference.getBoolean(aPrefKey, aDefaultValue);
	}
	
	public static String getSTBIP(Context aContext) {		
		SharedPreferences customSharedPreference = aContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		return customSharedPreference.getString(STB_IP, "192.168.10.93");
	}

	/**
	 * Non-numeric text such as "abc", or a number beyond the int range, makes parseInt throw, and
	 * the method returns 50004.
	 */
	public static int getPort(Context aContext) {		
		SharedPreferences customSharedPreference = aContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);		
		String value = customSharedPreference.getString(PORT, "50004");
		int port = 50004;
		try {
			port = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}
		return port;
	}
	
	public static long getTimeout(Context aContext) {
		SharedPreferences customSharedPreference = aContext
				.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		// A missing key gives "10000", parsed to 10000; text that fails to parse returns 5000
		// instead.
		String value = customSharedPreference.getString(TIMEOUT, "10000");
		long timeout = 5000;
		try {
			timeout = Long.parseLong(value);
		} catch (NumberFormatException e) {
		}
		return timeout;
	}

	public static long getPeriod(Context aContext) {
		SharedPreferences customSharedPreference = aContext
				.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		// Missing or unparsable values both give 250.
		String value = customSharedPreference.getString(PERIOD, "250");
		long period = 250;
		try {
			period = Long.parseLong(value);
		} catch (NumberFormatException e) {
		}
		return period;
	}
	
	public static int getLatencyPacket(Context aContext) {
		SharedPreferences customSharedPreference = aContext
				.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		// Missing or unparsable values both give 10.
		String value = customSharedPreference.getString(LATENCY_PACKET, "10");
		int latencyPacket = 10;
		try {
			latencyPacket = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}
		return latencyPacket;
	}
	
	public static long getLatency(Context aContext) {
		SharedPreferences customSharedPreference = aContext.getSharedPreferences(PREFERENCE_NAME,
				MODE_PRIVATE);
		// Missing or unparsable values both give 100.
		String value = customSharedPreference.getString(LATENCY, "100");
		long latency = 100;
		try {		
			latency = Long.parseLong(value);			
		} catch (NumberFormatException e) {			
		}
		return latency;
	}
	
	public static int getBufferSize(Context aContext) {
		SharedPreferences customSharedPreference = aContext
				.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		// Missing or unparsable values both give 20480; the result becomes the RecvBufferSize
		// property.
		String value = customSharedPreference.getString(BUFFER, "20480");
		int bufferSize = 20480;
		try {
			bufferSize = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}
		return bufferSize;
	}

	public static int getAudioSize(Context aContext) {
		SharedPreferences customSharedPreference = aContext
				.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		// Same fallback as getBufferSize, 20480, but stored under its own key and passed as
		// AudioBufferSize.
		String value = customSharedPreference.getString(AUDIO, "20480");
		int audioSize = 20480;
		try {
			audioSize = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}
		return audioSize;
	}
}
