/*
 * A plain mutable bean. Each getter and setter pair stores and returns one String field, with no
 * validation, conversion or defaults, so an unset field reads as null. The first nine accessors
 * keep the m prefix and the last three drop it, so callers must use each name exactly as declared.
 */
package com.priralio.onetouch.framework.data;

/**
 * One DEVICE_INFO row as DBQuery reads and
 * writes it; every column is a String.
 */
public class DeviceInfo {
    /**
     * Every field starts null. equals and hashCode are inherited from Object, so two rows holding
     * the same values are not equal.
     */
    private String mId;
    private String mIp;
    private String mDeviceType;
    private String mDeviceName;
    /**
     * Any yes/no or code meaning is up to the writer; it is stored as given.
     */
    private String mDenial;
    /**
     * Stored as text; its format is whatever the writer put in, and nothing here parses or
     * compares it.
     */
    private String mLastConnectTime;
    private String mPlace;
    /**
     * Held in memory as a plain String, like every other field.
     */
    private String mStbPw;
    private String mSSID;
    private String mRegId;
    private String mSaId;
    private String mFaVer;

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmIp() {
        return mIp;
    }

    public void setmIp(String mIp) {
        this.mIp = mIp;
    }

    public String getmDeviceType() {
        return mDeviceType;
    }

    public void setmDeviceType(String mDeviceType) {
        this.mDeviceType = mDeviceType;
    }

    public String getmDeviceName() {
        return mDeviceName;
    }

    public void setmDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

    public String getmDenial() {
        return mDenial;
    }

    public void setmDenial(String mDenial) {
        this.mDenial = mDenial;
    }

    public String getmLastConnectTime() {
        return mLastConnectTime;
    }

    public void setmLastConnectTime(String mLastConnectTime) {
        this.mLastConnectTime = mLastConnectTime;
    }

    public String getmPlace() {
        return mPlace;
    }

    public void setmPlace(String mPlace) {
        this.mPlace = mPlace;
    }

    public String getmStbPw() {
        return mStbPw;
    }

    public void setmStbPw(String mStbPw) {
        this.mStbPw = mStbPw;
    }

    public String getmSSID() {
        return mSSID;
    }

    public void setmSSID(String mSSID) {
        this.mSSID = mSSID;
    }

    public String getRegId() {
        return mRegId;
    }

    public void setRegId(String mRegId) {
        this.mRegId = mRegId;
    }

    public String getSaId() {
        return mSaId;
    }

    public void setSaId(String mSaId) {
        this.mSaId = mSaId;
    }

    public String getFaVer() {
        return mFaVer;
    }

    public void setFaVer(String mFaVer) {
        this.mFaVer = mFaVer;
    }
}
