/*
 * Stand-in for Google Play services' com.google.android.gms.cast.CastDevice (not available here).
 * Holds only what RemoconManager reads: a Cast device record carried in a MediaRouter route's
 * extras. Written from the callers; putInBundle is the counterpart used by
 * com.google.android.gms.cast.framework.CastRouteProvider.
 */
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CastDevice implements Parcelable {

    /** Key of the record in a route's extras. */
    public static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String mDeviceId;
    private final String mDeviceVersion;
    private final String mFriendlyName;
    private final InetAddress mIpAddress;
    private final String mModelName;
    private final int mServicePort;

    /**
     * Public in this stub so a record can be built directly; in Google Play services CastDevice
     * has no public constructor, and records come only from the Cast framework's route extras.
     */
    public CastDevice(String deviceId, String deviceVersion, String friendlyName,
                      InetAddress ipAddress, String modelName, int servicePort) {
        mDeviceId = deviceId;
        mDeviceVersion = deviceVersion;
        mFriendlyName = friendlyName;
        mIpAddress = ipAddress;
        mModelName = modelName;
        mServicePort = servicePort;
    }

    /** The record stored by putInBundle, or null when the bundle holds none. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) return null;
        extras.setClassLoader(CastDevice.class.getClassLoader());
        Object device = extras.getParcelable(EXTRA_CAST_DEVICE);
        return (device instanceof CastDevice) ? (CastDevice) device : null;
    }

    public void putInBundle(Bundle extras) {
        if (extras != null) extras.putParcelable(EXTRA_CAST_DEVICE, this);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public InetAddress getIpAddress() {
        return mIpAddress;
    }

    public String getModelName() {
        return mModelName;
    }

    public int getServicePort() {
        return mServicePort;
    }

    /** Same device when the device ids are equal. */
    public boolean isSameDevice(CastDevice other) {
        if (other == null) return false;
        return mDeviceId == null ? other.mDeviceId == null : mDeviceId.equals(other.mDeviceId);
    }

    @Override
    public String toString() {
        return "CastDevice{" + mFriendlyName + " (" + mDeviceId + ") "
                + (mIpAddress == null ? null : mIpAddress.getHostAddress()) + ":" + mServicePort + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeString(mDeviceVersion);
        dest.writeString(mFriendlyName);
        dest.writeByteArray(mIpAddress == null ? null : mIpAddress.getAddress());
        dest.writeString(mModelName);
        dest.writeInt(mServicePort);
    }

    public static final Creator<CastDevice> CREATOR = new Creator<CastDevice>() {
        @Override
        public CastDevice createFromParcel(Parcel in) {
            String deviceId = in.readString();
            String deviceVersion = in.readString();
            String friendlyName = in.readString();
            byte[] address = in.createByteArray();
            InetAddress ipAddress = null;
            if (address != null) {
                try {
                    // Raw address bytes: no name lookup.
                    ipAddress = InetAddress.getByAddress(address);
                } catch (UnknownHostException e) {
                    ipAddress = null;
                }
            }
            String modelName = in.readString();
            int servicePort = in.readInt();
            return new CastDevice(deviceId, deviceVersion, friendlyName, ipAddress, modelName, servicePort);
        }

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };
}
