/*
 * Stand-in for com.google.android.tv.support.remote.discovery.DeviceInfo of Google's Android TV
 * remote library (not available here): one TV found by Discoverer, its name and its address as a
 * URI "tcp://host:port" (the port of the TV's remote-control connection, see Device).
 * The address is kept as a string so the record serialises plainly (STBInfo holds one).
 */
package com.google.android.tv.support.remote.discovery;

import android.net.Uri;

public class DeviceInfo {
    private final String mName;
    private final String mUri;

    public DeviceInfo(String name, Uri uri) {
        mName = name;
        mUri = uri.toString();
    }

    public String getName() {
        return mName;
    }

    public Uri getUri() {
        return Uri.parse(mUri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfo)) return false;
        DeviceInfo other = (DeviceInfo) o;
        return mUri.equals(other.mUri) && (mName == null ? other.mName == null : mName.equals(other.mName));
    }

    @Override
    public int hashCode() {
        return 31 * mUri.hashCode() + (mName == null ? 0 : mName.hashCode());
    }

    @Override
    public String toString() {
        return "DeviceInfo{" + mName + " " + mUri + "}";
    }
}
