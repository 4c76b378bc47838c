/*
 * Stand-in for com.google.android.tv.support.remote.core.NetworkHelper of Google's Android TV
 * remote library (not available here): discovery needs a connected Wi-Fi or Ethernet network.
 */
package com.google.android.tv.support.remote.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
    public static boolean canDiscover(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        return info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET;
    }
}
