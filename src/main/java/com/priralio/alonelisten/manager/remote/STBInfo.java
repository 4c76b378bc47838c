/*
 * Holds what is known about one set-top box. The name, IP address, port and Bluetooth address are
 * fixed at construction. Firmware version, discovery DeviceInfo, connection flag, SAID and MAC
 * address are filled in later through setters.
 */
package com.priralio.alonelisten.manager.remote;

import android.bluetooth.BluetoothSocket;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

public class STBInfo {

    /**
     * The empty-string defaults are overwritten by the constructor with whatever it is passed,
     * including null.
     */
    private String mName = "";
    private String mIp = "";
    private int mPort;
    private String mFirmwareVersion;
    private DeviceInfo mDeviceInfo;
    /**
     * Set only by the constructor; no setter exists.
     */
    private String mBluetoothMac;
    private boolean mIsConnect;
    /**
     * Both mSAID and mMacAddr stay null until their setters are called.
     */
    private String mSAID;
    private String mMacAddr;
    private transient BluetoothSocket mBluetoothSocket; // a live socket is not stored with the pairing

    public STBInfo(String name, String ip, int port, String bluetoothMac) {
        mName = name;
        mIp = ip;
        mPort = port;
        // Starts as an empty string rather than null, so getFirmwareVersion returns "" until
        // setFirmwareVersion runs.
        mFirmwareVersion = "";
        mBluetoothMac = bluetoothMac;
        // A new box counts as not connected; only setConnectState changes this flag.
        mIsConnect = false;
    }

    public String getName() {
        return mName;
    }

    public String getHostAddress() {
        return mIp;
    }

    public int getPort() {
        return mPort;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setFirmwareVersion(String version) {
        mFirmwareVersion = version;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setConnectState(boolean bConnect) {
        mIsConnect = bConnect;
    }

    public boolean getConnectState() {
        return mIsConnect;
    }

    public void setMacAddr(String addr) {
        mMacAddr = addr;
    }
    public String getMacAddr() {
        return mMacAddr;
    }

    public void setSAID(String id) {
        mSAID = id;
    }

    public String getSAID() {
        return mSAID;
    }

    public String getBluetoothMAC() {
        return mBluetoothMac;
    }
}
