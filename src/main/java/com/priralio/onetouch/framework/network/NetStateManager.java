/*
 * Tracks the device's connectivity as one of three states (none, Wi‑Fi, other) through one lazily
 * created shared instance, and holds Wi‑Fi and partial wake locks while doing so. init stores the
 * context, refreshes state through update and then takes the wake lock. update re-reads the system
 * connectivity and Wi‑Fi info, takes or releases the Wi‑Fi lock, and sets the state.
 * setConnectivityState raises a change flag whenever the state differs, which callers read and
 * reset through the synchronized accessors. destroy releases both locks and drops the instance, so
 * the next getInstance builds a fresh one.
 */
package com.priralio.onetouch.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.priralio.onetouch.framework.util.LogUtil;
import com.priralio.onetouch.framework.util.NetUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetStateManager
{
    /**
     * Values held in mCurrentState; any connection that is available but has no usable SSID counts
     * as CONNECTIVITY_3G.
     */
    public static final int CONNECTIVITY_NONE = 0;
    public static final int CONNECTIVITY_WIFI = 1;
    public static final int CONNECTIVITY_3G = 2;
    
    /**
     * Address-family selectors for getLocalIpAddress; any other value makes that lookup return
     * null.
     */
    public final static int INET4ADDRESS = 1;
    public final static int INET6ADDRESS = 2;
   
    /**
     * Created on the first getInstance call and cleared by destroy.
     */
    private static NetStateManager mInstance;
    
    private Context mContext = null;
    private ConnectivityManager mConnectivityManager = null;
    /**
     * Snapshot refreshed only by update; isAvailable, getSSID, getMacAddress and getLocalIpAddress
     * read this cached value, so their answers reflect the last update, not the live network.
     */
    private NetworkInfo mNetworkInfo = null;
    private WifiManager mWifiManager = null;
    private WifiInfo mWifiInfo = null;
    private WifiManager.WifiLock mWifiLock = null;
    private PowerManager.WakeLock mWakeLock = null;
    
    private int mCurrentState = CONNECTIVITY_NONE;
    /**
     * Starts true, so the first read after construction reports a change even though the state is
     * still CONNECTIVITY_NONE.
     */
    private boolean mIsStateChange = true;

    public static NetStateManager getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new NetStateManager();
        }
        return mInstance;
    }
    
    public void init(Context context)
    {
        mContext = context;
        // mContext must already be set here because regWakeLock returns without locking when it is
        // null.
        update(mContext);
        regWakeLock();
    }
    
    public void destroy()
    {
        releaseWifiLock();
        releaseWakwLock();
        
        if(mInstance != null)
        {
            mInstance = null;
        }
    }
    
    public void update(Context context)
    {
        mContext = context;
        // The managers are fetched first so getActiveNetworkInfo and getWifiInfo reuse them
        // instead of fetching again.
        mConnectivityManager = getConnectivityManager(mContext);
        mNetworkInfo = getActiveNetworkInfo(mContext);
        mWifiManager = getWifiManager(mContext);
        mWifiInfo = getWifiInfo(mContext);
        if(mNetworkInfo!=null)
        	LogUtil.i("mNetworkInfo="+mNetworkInfo.toString());
        if(mWifiInfo!=null)
        	LogUtil.i("mWifiInfo="+mWifiInfo.toString());
        
        //WIFI가 ON 되어 있는지 체크
        if(!isAvailable())
        {
        	// No usable network: drop any held Wi‑Fi lock and report no connectivity.
        	releaseWifiLock();
        	 setConnectivityState(CONNECTIVITY_NONE);
        }
        else if(isWIFI())
        {
        	// Available with a readable SSID: keep the Wi‑Fi lock held while on Wi‑Fi.
        	regWifiLock(mWifiManager);   
        	 setConnectivityState(CONNECTIVITY_WIFI);
        }else
        {
            // Available but not on a known SSID, so no Wi‑Fi lock is needed.
            releaseWifiLock();
            
            setConnectivityState(CONNECTIVITY_3G);
        }
    }
            
    public ConnectivityManager getConnectivityManager(Context context)
    {
       return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public NetworkInfo getActiveNetworkInfo(Context context)
    {
        if(mConnectivityManager == null)
        {
            mConnectivityManager = getConnectivityManager(context);
        }
        // Returns null when there is no active network, which makes isAvailable fall back to the
        // SSID check.
        return mConnectivityManager.getActiveNetworkInfo();
    }
   
    public WifiManager getWifiManager(Context context)
    {
    	// A null context yields a null manager, which getWifiInfo and regWifiLock treat as absent.
    	if(context!=null)
	       return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	else
    		return null;
    }
    
    public WifiInfo getWifiInfo(Context context)
    {
        if(mWifiManager == null)
        {
            mWifiManager = getWifiManager(context);
        }
        
        if(mWifiManager != null)
        {
            return mWifiManager.getConnectionInfo();
        }
        else
        {
            return null;
        }        
    }
    
    public boolean isAvailable()
    {
        // When network info exists its answer decides, even if an SSID is also known.
        if(mNetworkInfo != null)
        {
            return mNetworkInfo.isAvailable();
        }
        
        // With no network info at all, a usable SSID alone counts as available.
        if(getSSID()!=null)
        	return true;
        
        return false;
    }
    
    //인터넷이 가능할때 SSID값이 있으면 true 없으면 false를 반환한다.
    public boolean isWIFI()
    {
        // Example: network available and SSID "home" gives true; SSID "<unknown ssid>" makes
        // getSSID return null, so the result is false and update chooses CONNECTIVITY_3G.
        boolean result = (isAvailable() && getSSID() != null)?true:false;
        LogUtil.d("isWIFI="+result);
        return result;
    }

    public void setConnectivityState(int state)
    {
    	LogUtil.d("state="+state);
        // The flag is only raised here, never lowered; repeating the same state leaves it as it
        // was.
        if(state != mCurrentState)
        {
            setmIsStateChange(true);
        }
        mCurrentState = state;
    }
    
    public int getmCurrentState()
    {
        return mCurrentState;
    }

    public synchronized boolean ismIsStateChange()
    {
        return mIsStateChange;
    }
    
    public synchronized void setmIsStateChange(boolean mIsStateChange)
    {
    	LogUtil.d("mIsStateChange="+mIsStateChange);
        this.mIsStateChange = mIsStateChange;
    }
    
    public boolean isWifiConnected(Context context)
    {
    	// Logs the full call stack on every call to show who asked.
    	for (final StackTraceElement ste : Thread.currentThread().getStackTrace())
    	{
    		LogUtil.d(ste.toString());
    		LogUtil.d( ste.getClassName()+" : "+ste.getMethodName());
    	}
    	mContext = context;
    	// Answers from the state set by the last update, not from a live query.
    	if(mCurrentState == CONNECTIVITY_WIFI)
    	{
    		LogUtil.d("WIFI ON");
    		return true;
    	}else
    	{
    		LogUtil.d("WIFI OFF");
    		if(mWifiManager == null) mWifiManager = getWifiManager(context);
    		// Turns the Wi‑Fi radio on but still returns false; the state only changes on a later
    		// update.
    		if(mWifiManager!=null) mWifiManager.setWifiEnabled(true);
    		return false;
    	}
    }
    
    public void regWifiLock(WifiManager wifiManager)
    {
        if(wifiManager == null)
        {
            return;
        }
        
        // Only one lock is held at a time; calls while it is held do nothing, and the single
        // acquire is balanced by the single release in releaseWifiLock.
        if(mWifiLock == null)
        {
            mWifiLock = wifiManager.createWifiLock("regWifiLock");
            mWifiLock.setReferenceCounted(true);
            mWifiLock.acquire();
        }
    }
    
    public void releaseWifiLock()
    {
        if(mWifiLock != null)
        {
            mWifiLock.release();
            // Clearing the field lets a later regWifiLock create and acquire a new lock.
            mWifiLock = null;
        }
    }
    
    public void regWakeLock()
    {
        // Needs the context stored by init or update.
        if(mContext == null)
        {
            return;
        }
        
        if(mWakeLock == null)
        {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may be off; it stays held
            // until destroy.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "regWakeLock");
            mWakeLock.acquire();
        }
    }
    
    public void releaseWakwLock()
    {
        if(mWakeLock != null)
        {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
    /**
     * mac address를 구한다.
     * @param context
     * @return mac address
     */
    public String getMacAddress(Context context)
    {
    	String result = null;
    	
        // For one specific package name the MAC comes from NetUtil; otherwise it comes from the
        // cached WifiInfo, or null if there is none.
        if(context.getPackageName().equals("com.priralio.iptv3.onetouchstb"))
        {
            NetUtil netUtil = new NetUtil();
            
            result = netUtil.getMacAddressOnThread(context);
            
            return result;
        }
        
        if(mWifiInfo != null)
        {
        	return mWifiInfo.getMacAddress();
        }else
        	return result;
    }
    
    public String getSSID()
    {
    	if(mWifiInfo== null)
    		return null;
    	
    	String buff = mWifiInfo.getSSID();
    	LogUtil.d("wifi ssid="+buff);
    	String result=null;
    	// Placeholder values mean no SSID is known; any other value is returned exactly as
    	// reported.
    	if(!"<unknown ssid>".equals(buff) && !"0x".equals(buff))
    		result=buff;
    	
    	LogUtil.d("wifi ssid="+result);
    	
        return result;
    }
    
    public String getLocalIpAddress(int type, boolean isWifi)
    {
        if(isWifi)
        {
            if(mWifiInfo != null)
            {
                int ip = mWifiInfo.getIpAddress();
                return (ip & 0xFF) + "." + ((ip >> 8 ) & 0xFF) + "." + ((ip >> 16 ) & 0xFF) + "." + (ip >> 24 & 0xFF);
            }
        }else
        {
            try
            {
                // Returns the first non-loopback address of the requested family in interface
                // enumeration order; if none matches, or the lookup throws a SocketException
                // (logged), the result is null.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
                {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress())
                        {
                            switch(type)
                            {
                                case INET4ADDRESS:
                                    
                                    if(inetAddress instanceof Inet4Address)
                                    {
                                        return inetAddress.getHostAddress().toString();
                                    }
                                    break;
                                    
                                case INET6ADDRESS:
                                    
                                    if(inetAddress instanceof Inet6Address)
                                    {
                                        return inetAddress.getHostAddress().toString();
                                    }
                                    break;
                            }
                        }
                    }
                }
            }catch (SocketException ex)
            {
                ex.printStackTrace();
            }
        }
        
        return null;
    }
    
    
    public static String loadFileAsString(String path) throws java.io.IOException
    {
        // Reads the whole file in 1024-char chunks; the finally block closes the reader even if a
        // read fails, while a failure to open throws before the try.
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try
        {
            char[] buf = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(buf)) != -1)
            {
                String readData = String.valueOf(buf, 0, numRead);
                
                fileData.append(readData);
            }
        }
        finally
        {
            reader.close();
        }
        
        return fileData.toString();
    }

}
