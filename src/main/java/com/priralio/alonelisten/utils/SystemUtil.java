/*
 * Answers questions about connectivity, the Wi-Fi access point, the SIM operator and a product id
 * by querying Android system services on each call. getNetwork reduces the active network to one
 * boolean. getSSID and getBBSID return null unless Wi-Fi is on and association has completed.
 * getModelName turns a product id into a display name from resources, and both checkLGUSTB methods
 * accept any name.
 */
package com.priralio.alonelisten.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.priralio.alonelisten.R;

public class SystemUtil {
    /**
     * Reports only whether the Wi-Fi radio is switched on, not whether it is connected to a
     * network.
     */
    public static boolean isEnableWiFi(Context mContext) {
        WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if(wm.isWifiEnabled()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The result is true only for Wi-Fi, plus Bluetooth on the older path. On the legacy path the
     * Wi-Fi result is stored in isLTE, which is the value returned at the end. Any exception is
     * printed and the value reached so far is returned.
     */
    public static boolean getNetwork(Context context) {
        boolean isLTE = false;
        boolean isWiFi = false;
        boolean isETHER = false;

        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null) {
                return false;
            }
            // API 29 이상
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                LogUtil.d("NETWORK", "getNetwork type check");
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

                // Once capabilities exist they decide the answer alone. Cellular is checked first,
                // so a network reporting both cellular and Wi-Fi gives false. With no
                // capabilities, or below API 29, the NetworkInfo path runs instead.
                if (networkCapabilities != null) {
                    // 셀룰러, WiFi, 이더넷 순으로 하나만 판정하며 WiFi일 때만 true를 반환합니다.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        isLTE = true;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        isWiFi = true;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        isETHER = true;
                    }

                    LogUtil.d("NETWORK", "getNetwork type check LTE/WIFI/ETHERNET: " + isLTE + "/" + isWiFi + "/" + isETHER);
                    return isWiFi;
                }
            }

            NetworkInfo info = null;
            // getActiveNetwork exists only from API 23, so earlier devices use
            // getActiveNetworkInfo.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                info = connectivityManager.getNetworkInfo(connectivityManager.getActiveNetwork());
            }
            else {
                info = connectivityManager.getActiveNetworkInfo();
            }

            // info null 이면 접속이 끊어진 상태로 판단하면 됨.
            if (info != null) {
                LogUtil.e("NETWORK"," connected:" + info.isConnected() + ", getDetailedState:" + info.getDetailedState()
                        + ", getReason:" + info.getReason() + ", getSubtype():" + info.getSubtype());

                // Results on this path: connected or connecting Wi-Fi gives true, Bluetooth true,
                // Ethernet false, and mobile false whatever its subtype. Any other type defers to
                // the separate Wi-Fi state.
                if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnectedOrConnecting()) {
                    isLTE = true;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) { // 모바일
                    if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
                        // 모바일 연결은 LTE여도 연결됨으로 보지 않습니다.
                    } else {
                        int subtype = info.getSubtype();
                    }
                } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    return true;
                } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    return false;
                } else {
                    // WIFI와 MOBILE의 연결상태를 임시 진단합니다.
                    final NetworkInfo wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    final NetworkInfo mobileState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    if (wifiState.isConnected()) {
                        isLTE = true;
                    } else if (mobileState.isConnected()) {
                        // 모바일만 연결된 경우는 연결됨으로 보지 않습니다.
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return isLTE;
    }

    /**
     * Returns null when Wi-Fi is off or the supplicant state is not COMPLETED. Otherwise it
     * returns the SSID as WifiInfo reports it, which Android wraps in double quotes for UTF-8
     * names.
     */
    public static String getSSID(Context context)
    {
        WifiManager am = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(am.isWifiEnabled()) {
            WifiInfo w = am.getConnectionInfo();
            if (w.getSupplicantState() != SupplicantState.COMPLETED) {
                LogUtil.d("SystemUtil", "getSSID return null");

                return null;
            }

            LogUtil.d("SystemUtil", "getSSID : " + w.getSSID());
            return w.getSSID();
        }
        LogUtil.d("SystemUtil", "getSSID wifi enabled false");
        return null;
    }

    /**
     * Uses the same checks as getSSID but returns the access point's BSSID.
     */
    public static String getBBSID(Context context)
    {
        WifiManager am = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if(am.isWifiEnabled()) {
            WifiInfo w = am.getConnectionInfo();
            if (w.getSupplicantState() != SupplicantState.COMPLETED) {
                LogUtil.d("SystemUtil", "getBBSID return null");

                return null;
            }

            LogUtil.d("SystemUtil", "getBBSID : " + w.getSSID());
            return w.getBSSID();
        }
        LogUtil.d("SystemUtil", "getBBSID wifi enabled false");
        return null;
    }

    /**
     * Compares the SIM operator code, which is MCC plus MNC, with two fixed values. It returns
     * false early when Util.isNull accepts the operator.
     */
    public static boolean checkLG(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        manager.getNetworkOperatorName();
        String operator = manager.getSimOperator();
        if(Util.isNull(operator))
            return false;

        if(Util.isEqual(operator, "45006")|| Util.isEqual(operator,"450006") ) {
            return true;
        }

        return false;
    }

    /**
     * Tests substrings of the upper-cased pid in the order listed and returns the first match's
     * resource string; a pid that matches nothing is returned unchanged. For example, "x-s60upi"
     * matches S60UPI and gives the stb_model_name_uhd2 string. A null pid throws
     * NullPointerException.
     */
    public static String getModelName(Context context, String pid) {
        if (pid.toUpperCase().contains("ST940I-UP")) {
            return context.getString(R.string.stb_model_name_uhd);
        }
        else if (pid.toUpperCase().contains("LAP250U")) {
            return context.getString(R.string.stb_model_name_woofer);
        }
        else if (pid.toUpperCase().contains("LAP255U")) {
            return context.getString(R.string.stb_model_name_woofer_iot);
        }
        else if (pid.toUpperCase().contains("S60UPI")) {
            return context.getString(R.string.stb_model_name_uhd2);
        }
        else if (pid.toUpperCase().contains("S60UPA")) {
            return context.getString(R.string.stb_model_name_soundbar);
        }
        else if (pid.toUpperCase().contains("UIE4027LGU")) {
            return context.getString(R.string.stb_model_name_uhd3);
        }
        else if (pid.toUpperCase().contains("UTE7057LGU")) {
            return context.getString(R.string.stb_model_name_homecinema);
        }

        return pid;
    }

    /**
     * Returns true for every name, including null; the argument is never read.
     */
    public static boolean checkLGUSTB (final String name) {
        return true;
    }

    /**
     * Like checkLGUSTB, this returns true for any name without reading it.
     */
    public static boolean checkLGUSTB_forBT(final String name) {
        return true;
    }
}
