/*
 * Finds set-top boxes by broadcasting on the local Wi-Fi subnet and reports them as one list.
 * findDevice works out the subnet broadcast address from the Wi-Fi DHCP info, starts an STBFinder
 * on its own thread and posts a delayed message. Each foundSTB callback adds a host and port pair
 * to mDeviceList once. When the message fires after DISCOVERY_TIME, the finder is stopped and the
 * list is reported with false. stopFindDevice cancels both the pending report and the finder.
 */
package com.priralio.alonelisten.manager.remote;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.utils.LogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class AnymoteManager extends RemoteControlManager {
    private String TAG = getClass().getSimpleName();
    private STBFinder mSTBFinder;
    private STBFindListener mListener = null;
    private boolean mFindSTB = false;
    private ArrayList<STBInfo> mDeviceList;
    private Context mContext;

    private Handler mFindHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reports only when a finder exists and mFindSTB is false; findDevice sets it to
            // false. Unlike stopFindDevice, this keeps the mSTBFinder reference.
            if( mSTBFinder != null && !mFindSTB) {
                mSTBFinder.stop();
                mListener.findDeviceList(mDeviceList, false);
            }
            super.handleMessage(msg);
        }
    };


    public void stopFindDevice() {
        mFindHandler.removeMessages(0);
        if( mSTBFinder != null){
            mSTBFinder.stop();
            mSTBFinder = null;
        }
    }

    @Override
    public void findDevice(Context context, STBFindListener listener) {
        // A search still running is ended first, so only this one reports.
        stopFindDevice();
        mContext = context;
        mListener = listener;
        mFindSTB = false;

        InetAddress broadcastAddress = null;
        try {
            broadcastAddress = getBroadcastAddress();
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
            // Returns before the list is created or the timer is posted, so the listener gets no
            // report for this call.
            return;
        }
        mDeviceList = new ArrayList<STBInfo>();

        mSTBFinder = new STBFinder(broadcastAddress, new STBFinder.STBFinderListener() {

            @Override
            public void foundSTB(String stbID, String host, int port) {
                addDevice(stbID, host, port);
            }

        });

        // The finder runs on its own thread. The timed report is posted only after it has started.
        new Thread(mSTBFinder).start();

        mFindHandler.sendEmptyMessageDelayed(0, DISCOVERY_TIME);

    }

    /**
     * Every entry gets the same display name, so the host and port check keeps each device once
     * however often it answers. stbID is not stored.
     */
    private void addDevice(String stbID, String host, int port) {
        STBInfo deviceInfo = new STBInfo(mContext.getString(R.string.stb_model_name_tvg), host, port,"");
        for(STBInfo stbInfo : mDeviceList){
            if(stbInfo.getHostAddress().equals(deviceInfo.getHostAddress()) && stbInfo.getPort() == deviceInfo.getPort()) {
                return;
            }
        }

        mDeviceList.add(deviceInfo);
    }

    private InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    @Override
    public void touchEventToKeyEvent(int keyCode, MotionEvent event) {

    }

    @Override
    public void touchEventToKeyEvent(Context context, int keyCode, MotionEvent event) {

    }
}
