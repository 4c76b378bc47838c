/*
 * Builds pipe-delimited traffic log records about the device, its Wi-Fi connection and a set-top
 * box, and posts each one as JSON to a collector URL on a background thread. A caller sets the
 * context once, then calls sendTrafficLog, which hands its arguments to a TrafficSending task. The
 * task calls getLogString, which queries the Wi-Fi, telephony and build helpers. getLogString is
 * synchronized because tasks run on a thread pool and share mStartTime, the one mutable field
 * written between sends, which spans records up to a G004 record.
 */
package com.priralio.alonelisten.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.manager.remote.STBInfo;
import com.priralio.alonelisten.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager {

    /**
     * Lazily created by getInstance; the same object, and so the same context and start time,
     * serves every caller.
     */
    private static ServerManager instance = null;

    /**
     * Must be set through setContext before any send or Wi-Fi helper runs, since each of them
     * calls getSystemService on it.
     */
    private Context mContext = null;

    /**
     * Default endpoint; when the traffic.url system property is set, it replaces this value at
     * send time.
     */
    public final static String TRAFFIC_URL = "https://collector.example/trafficapi/traffic/trafficlog";

    public enum ACTION_START {
        START,
        PRESS
    }

    /**
     * Chooses which values fill ACT_DTL1 to ACT_DTL5 in getLogString and whether MAC_ADDR is
     * filled; every target except G001 reads from the STBInfo, so callers must pass a non-null box
     * for those targets.
     */
    public enum ACTION_TARGET {
        G001,
        G002,
        G003,
        G004
    }

    /**
     * Start of an open span, in yyyyMMddHHmmss form: set by the first record built while it is
     * null, reported by G003 and G004 records, and cleared by G004 so the next record starts a new
     * span.
     */
    private String mStartTime = null;

    /**
     * Serves both as the fallback result and as the sign that the Wi-Fi service gave no usable
     * address.
     */
    private final String DEFAULT_MAC    = "02:00:00:00:00:00";

    private String TAG = "ServerManager";

    public static ServerManager getInstance() {
        if(instance == null) {
            instance = new ServerManager();
        }

        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns at once; the record is built and posted on AsyncTask's thread pool, so several sends
     * may run together. The five arguments go in the order doInBackground unpacks them, and page
     * is boxed to an Integer on the way.
     */
    public void sendTrafficLog(STBInfo stb, ACTION_START action_start, ACTION_TARGET action_target, ACTION_MENU action_menu, int page) {
        new TrafficSending().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stb, action_start, action_target, action_menu, page);
    }

    public void sendUVPVLog() {
        // Sends a START / G001 / EH002 record with no box; G001 never reads the STBInfo, so null
        // is allowed here.
        sendTrafficLog(null, ACTION_START.START, ACTION_TARGET.G001, ACTION_MENU.EH002, 0);
    }

    public int getRandomInteger() {
        // Math.random() is in [0, 1), so the product truncates to 0..8999 and the result is always
        // a four-digit number from 1000 to 9999.
        return ((int)(Math.random() * 9000)) + 1000;
    }

    public String getNetworkIP() {
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getIpAddress packs the IPv4 address with its first octet in the lowest byte, so the
        // shifts print the octets from low byte to high; for example 0x0101A8C0 becomes
        // 192.168.1.1.
        int wifiIPAddress = wifiInfo.getIpAddress();
        @SuppressLint("DefaultLocale") String wifiIp = String.format("%d.%d.%d.%d", (wifiIPAddress & 0xff), (wifiIPAddress >> 8 & 0xff),
                (wifiIPAddress >> 16 & 0xff),(wifiIPAddress >> 24 & 0xff));

        return wifiIp;
    }

    public String getMacAddress() {
        String mac = DEFAULT_MAC;

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        mac = wifiInfo.getMacAddress();

        // A null result is turned into the placeholder so the single check below covers both
        // cases.
        if(mac == null) {
            mac = DEFAULT_MAC;
        }

        // 자동으로 가져오지 못할 때 수동으로 가져옴.
        if(mac.equals(DEFAULT_MAC) == true) {
            try {
                // Only the interface named wlan0 is read; if none exists or the lookup throws, the
                // exception is dropped and mac keeps the placeholder.
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    if (!intf.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }

                    byte[] address = intf.getHardwareAddress();
                    // A wlan0 with no hardware address returns the placeholder at once instead of
                    // scanning further.
                    if (address == null)
                        return DEFAULT_MAC;
                    StringBuilder buf = new StringBuilder();
                    for (int i = 0; i < address.length; i++) {
                        byte b = address[i];
                        // Each byte is written as two hex digits, with a dot before every even
                        // index after the first, so six bytes AA BB CC DD EE FF give
                        // "AABB.CCDD.EEFF" rather than colon form.
                        if (i != 0) {
                            if (i % 2 == 0)
                                buf.append(".");
                        }
                        @SuppressLint("DefaultLocale") String str = String.format("%02X", b);
                        buf.append(str);
                    }
                    mac = buf.toString();
                }
            } catch (Exception ex) {

            }
        }

        return mac;
    }
    
    public String getSSID() {
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Removes every double quote, including the pair the platform wraps around a UTF-8 SSID.
        String ssid = wifiInfo.getSSID().replace("\"", "");

        return ssid;
    }

    /**
     * Builds one record as KEY=value fields, each ended by '|', in a fixed order. Empty fields are
     * still written as KEY=|. As a side effect it opens or closes the mStartTime span, one log at
     * a time.
     */
    private synchronized String getLogString(STBInfo stb, ACTION_START action_start, ACTION_TARGET action_target, ACTION_MENU action_menu, int page) {
        StringBuilder logBuilder = new StringBuilder("");

        Date date = new Date(System.currentTimeMillis());
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // SEQ_ID
        SimpleDateFormat seqDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String seqTime = seqDateFormat.format(date);
        int randomNumber1 = getRandomInteger();
        int randomNumber2 = getRandomInteger();
        // The 17-digit millisecond timestamp is followed by two four-digit random numbers, so
        // SEQ_ID is always 17 + 4 + 4 = 25 digits.
        String seqID = String.format("%s%d%d", seqTime, randomNumber1, randomNumber2);
        logBuilder.append("SEQ_ID=").append(seqID).append("|"); // sequence ID

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // LOG_TIME
        String currentTime = timeFormat.format(date);
        // Any record built while no span is open starts one, so a later G003 or G004 reports the
        // time of the earliest record since the last G004, not necessarily its own.
        if(mStartTime == null) {
            mStartTime = currentTime;
        }

        logBuilder.append("LOG_TIME=").append(currentTime).append("|");

        // LOG_TYPE
        logBuilder.append("LOG_TYPE=IPTV|");

        // SID
        logBuilder.append("SID=");
        // Falls back to the fixed SID when there is no box or its SAID is null or empty.
        if (stb != null) {
            String SAID = stb.getSAID();
            if (SAID != null && SAID.length() > 0) {
                logBuilder.append(SAID);
            } else {
                String temp = "RE" + "0000000001";
                logBuilder.append(temp);
            }
        } else {
            String temp = "RE" + "0000000001";
            logBuilder.append(temp);
        }
        logBuilder.append("|");

        // RESULT_CODE
        logBuilder.append("RESULT_CODE=20000000|");

        // REQ_TIME
        logBuilder.append("REQ_TIME=|");

        // RES_TIME
        logBuilder.append("RES_TIME=|");

        // CLIENT_IP
        logBuilder.append("CLIENT_IP=");
        logBuilder.append(getNetworkIP());

        logBuilder.append("|");

        // DEV_INFO
        logBuilder.append("DEV_INFO=");
        logBuilder.append(Build.MODEL);

        logBuilder.append("|");

        // OS_INFO
        logBuilder.append("OS_INFO=");
        logBuilder.append(String.format("android_%s", Build.VERSION.RELEASE));

        logBuilder.append("|");

        // NW_INFO
        logBuilder.append("NW_INFO=WIFI|");

        // SVC_NAME
        logBuilder.append("SVC_NAME=IPTV|");

        // DEV_MODEL
        logBuilder.append("DEV_MODEL=");
        // With no box, DEV_MODEL is written empty.
        if (stb != null) {
            logBuilder.append(stb.getName());
        }
        logBuilder.append("|");

        // CARRIER_TYPE
        logBuilder.append("CARRIER_TYPE=");

        // Seven listed operator codes map to one of three letters; an empty, null or unlisted code
        // leaves CARRIER_TYPE empty.
        String operator = telephony.getNetworkOperator();
        if (operator != null && operator.length() > 0) {
            if (operator.equals("45002") || operator.equals("45004")
                    || operator.equals("45007") || operator.equals("45008")) {
                logBuilder.append("K");
            } else if (operator.equals("45005") || operator.equals("45012")) {
                logBuilder.append("S");
            } else if (operator.equals("45006")) {
                logBuilder.append("L");
            }
        }
        logBuilder.append("|");

        // SESSION_ID
        logBuilder.append("SESSION_ID=|");
        // ONEID_EMAIL
        logBuilder.append("ONEID_EMAIL=|");
        // CTN
        logBuilder.append("CTN=|");
        // APP_EXE_PATH
        logBuilder.append("APP_EXE_PATH=|");
        // FIRMWARE_VER
        logBuilder.append("FIRMWARE_VER=|");
        // MAC_ADDR
        logBuilder.append("MAC_ADDR=");
        // Every target other than G001 calls stb.getMacAddr() here; a null or empty MAC leaves the
        // field empty.
        if (action_target != ACTION_TARGET.G001) {
            String mac = stb.getMacAddr();
            if (mac != null && mac.length() > 0) {
                logBuilder.append(mac);
            }
        }
        logBuilder.append("|");
        // CELLID
        logBuilder.append("CELLID=|");

        // ACT_START
        logBuilder.append("ACT_START=").append(action_start.toString()).append("|");
        // ACT_TARGET
        logBuilder.append("ACT_TARGET=").append(action_menu.toString()).append("|");
        // ACT_TARGET_DTL
        logBuilder.append("ACT_TARGET_DTL=").append(action_target.toString()).append("|");
        // VIEW_CURR
        logBuilder.append("VIEW_CURR=").append(action_menu.toString()).append("|");
        // VIEW_CURR_DTL
        logBuilder.append("VIEW_CURR_DTL=|");
        // VIEW_CURR_CONTS
        logBuilder.append("VIEW_CURR_CONTS=|");

        // The menu has already been written into both ACT_TARGET and VIEW_CURR and the target into
        // ACT_TARGET_DTL. Slots a target does not fill stay empty strings, so their fields are
        // still written as KEY=|; G003 fills three slots and G004 four.
        String ACT_DTL1 = "";
        String ACT_DTL2 = "";
        String ACT_DTL3 = "";
        String ACT_DTL4 = "";
        String ACT_DTL5 = "";

        // G001 and G002 both record the SSID and phone IP and end with the page in decimal; where
        // G002 puts the box address and name, G001 repeats the phone IP.
        switch (action_target) {
            case G001:
                ACT_DTL1 = getSSID();
                ACT_DTL2 = getNetworkIP();
                ACT_DTL3 = getNetworkIP();
                ACT_DTL4 = getNetworkIP();
                ACT_DTL5 = String.format("%d", page);
                break;
            case G002:
                ACT_DTL1 = getSSID();
                ACT_DTL2 = getNetworkIP();
                ACT_DTL3 = stb.getHostAddress();
                ACT_DTL4 = stb.getName();
                ACT_DTL5 = String.format("%d", page);
                break;
            case G003:
                ACT_DTL1 = getNetworkIP();  // ORG IP
                ACT_DTL2 = stb.getHostAddress();  // TARGET IP
                // G003 reports the open span start without closing it, so repeated G003 records
                // share one start time.
                ACT_DTL3 = mStartTime;   // TIME
                break;
            case G004:
                ACT_DTL1 = getNetworkIP();  // ORG IP
                ACT_DTL2 = stb.getHostAddress();  // TARGET IP
                ACT_DTL3 = mStartTime;   // TIME
                // G004 reports the span start and the current time together, then closes the span,
                // so a G003 opening at time A followed by a G004 at time B gives ACT_DTL3=A and
                // ACT_DTL4=B.
                ACT_DTL4 = currentTime;
                mStartTime = null;
                break;
        }
        // ACT_DTL1
        logBuilder.append("ACT_DTL1=").append(ACT_DTL1).append("|");

        // ACT_DTL2
        logBuilder.append("ACT_DTL2=").append(ACT_DTL2).append("|");

        // ACT_DTL3
        logBuilder.append("ACT_DTL3=").append(ACT_DTL3).append("|");

        // ACT_DTL4
        logBuilder.append("ACT_DTL4=").append(ACT_DTL4).append("|");

        // ACT_DTL5
        logBuilder.append("ACT_DTL5=").append(ACT_DTL5).append("|");

        // ACT_DTL6
        logBuilder.append("ACT_DTL6=|");

        // ACT_DTL7
        logBuilder.append("ACT_DTL7=|");

        // AGREE_YN
        logBuilder.append("AGREE_YN=Y|");

        // R3
        logBuilder.append("R3=|");

        // R4
        logBuilder.append("R4=|");

        // R5
        logBuilder.append("R5=|");

        // The record always holds the same keys in the same order whatever the target; only the
        // values vary.
        return logBuilder.toString();
    }

    /**
     * Written by toString() into both ACT_TARGET and VIEW_CURR of each record.
     */
    public enum ACTION_MENU {
        EH002,
        EH004,
        EH006,
        EH007,
        EH008,
        EH009,
        EH010,
        EH011
    }

    /**
     * Unpacks the five arguments by position, so the order in sendTrafficLog and the casts here
     * must stay in step.
     */
    private class TrafficSending extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... objects) {
            HttpURLConnection httpURLConnection = null;
            STBInfo stb = (STBInfo)objects[0];
            ACTION_START action_start = (ACTION_START)objects[1];
            ACTION_TARGET action_target = (ACTION_TARGET)objects[2];
            ACTION_MENU action_menu = (ACTION_MENU)objects[3];
            // page arrives boxed as an Integer and is unboxed by this cast.
            int page = (int)objects[4];

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("service_name", "iptv");
                jsonObject.put("detail_1", "action");
                jsonObject.put("detail_2", "etc");
                JSONArray jsonArray = new JSONArray();
                jsonArray.put("01");
                jsonArray.put("02");
                jsonObject.put("log_type", jsonArray);
                // The record is built on the worker thread; log_type is always the two-element
                // array "01", "02".
                jsonObject.put("log", getLogString(stb, action_start, action_target, action_menu, page));
                LogUtil.e(TAG, "service traffic body = " + jsonObject.toString());

                // Each task opens its own connection with 3-second connect and read timeouts and
                // posts the JSON body with output enabled.
                URL url = new URL(System.getProperty("traffic.url", TRAFFIC_URL));
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setConnectTimeout(3000);
                httpURLConnection.setReadTimeout(3000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Accept", "application/json");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream os = httpURLConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes());
                os.flush();
                os.close();

                // Only 200 reads the body; 400, 403, 404, 408 and 500 log a message from string
                // resources, and any other status logs nothing.
                int responseCode = httpURLConnection.getResponseCode();
                switch (responseCode) {
                    case 200:
                        InputStream is = httpURLConnection.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] byteBuffer = new byte[1024];
                        byte[] byteData = null;
                        int nLength = 0;
                        // Copies the stream in 1024-byte chunks until read returns -1, then
                        // decodes the whole buffer at once, so a multi-byte character split across
                        // chunks still decodes intact.
                        while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                            baos.write(byteBuffer, 0, nLength);
                        }
                        byteData = baos.toByteArray();

                        String response = new String(byteData);
                        String resultMsg = String.format("service traffic => result code [ %d ] msg [ %s ]",
                                responseCode, response);
                        LogUtil.e(TAG, resultMsg);
                        break;
                    case 400:
                        String errorMsg400 = String.format("service traffic => result code [ %d ] msg [ %s ]",
                                responseCode, mContext.getString(R.string.traffic_err_code_400));
                        LogUtil.e(TAG, errorMsg400);
                        break;
                    case 403:
                        String errorMsg403 = String.format("service traffic => result code [ %d ] msg [ %s ]",
                                responseCode, mContext.getString(R.string.traffic_err_code_403));
                        LogUtil.e(TAG, errorMsg403);
                        break;
                    case 404:
                        String errorMsg404 = String.format("service traffic => result code [ %d ] msg [ %s ]",
                                responseCode, mContext.getString(R.string.traffic_err_code_404));
                        LogUtil.e(TAG, errorMsg404);
                        break;
                    case 408:
                        String errorMsg408 = String.format("service traffic => result code [ %d ] msg [ %s ]",
                                responseCode, mContext.getString(R.string.traffic_err_code_408));
                        LogUtil.e(TAG, errorMsg408);
                        break;
                    case 500:
                        String errorMsg500 = String.format("service traffic => result code [ %d ] msg [ %s ]",
                                responseCode, mContext.getString(R.string.traffic_err_code_500));
                        LogUtil.e(TAG, errorMsg500);
                        break;
                }

            } catch (JSONException e) {
                // JSON and I/O failures, timeouts included, are only logged; nothing is retried.
                LogUtil.e(TAG, e.getMessage());
            } catch (IOException e) {
                LogUtil.e(TAG, e.getMessage());
            } finally {
                if (httpURLConnection != null) {
                    // Releases the connection whether the post succeeded or threw.
                    httpURLConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
