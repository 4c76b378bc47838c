/*
 * Finds set-top boxes on the local network, remembers the paired one, and sends it key presses,
 * text, log records and status queries as OneTouch requests. There are two discovery routes.
 * findSTB runs the AndroidTV search and then the Anymote search through mFindListener and
 * completeFindDevice. findSTBbyChromeCast gathers Cast routes from MediaRouter for five seconds
 * and then appends Anymote results in findCompleteHandler. Both routes hand the merged mDeviceList
 * to the caller's STBFindListener. connectDevice stores the target in mPairingDevice, and the key,
 * text, log and status sends read their host address from that field. Each send runs a
 * OneTouchConnection on a new thread, AES-decrypts the reply with SafetyUtil's key, parses it into
 * a Hashtable and reports through whichever listener field is set at that moment.
 */
package com.priralio.alonelisten.manager;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.gson.Gson;
import com.priralio.alonelisten.manager.onetouch.DataPack;
import com.priralio.alonelisten.manager.onetouch.OneTouchConnection;
import com.priralio.alonelisten.manager.onetouch.OneTouchConnection.OneTouchConnectionListener;
import com.priralio.alonelisten.manager.remote.AndroidTVManager;
import com.priralio.alonelisten.manager.remote.AnymoteManager;
import com.priralio.alonelisten.manager.remote.RemoteControlManager.STBFindListener;
import com.priralio.alonelisten.manager.remote.STBInfo;
import com.priralio.alonelisten.utils.LogUtil;
import com.priralio.alonelisten.utils.SafetyUtil;
import com.priralio.alonelisten.utils.SystemUtil;
import com.priralio.alonelisten.utils.Util;
import com.priralio.onetouch.framework.network.message.NetMessage;
import com.priralio.onetouch.framework.util.Aes;
import com.priralio.onetouch.framework.util.BodyParserUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * The paired box, the found-device lists and the current listeners all live in instance fields, so
 * every caller of getInstance shares them and each new request replaces the listener left by the
 * one before.
 */
@SuppressWarnings("ALL")
public class RemoconManager {

    private String TAG = getClass().getSimpleName();

    /**
     * Vibration length in milliseconds before the user setting is applied; it starts at 10 and
     * initVibrate sets it to 10 or 70 depending on the vibrator.
     */
    public static int BASE_VIBRATE_TIME = 10;
    private static final int NEW_VIBRATE_TIME = 10;
    private static final int OLD_VIBRATE_TIME = 70;
    /**
     * Duration actually used by sendKeyCode and vibrate; 0 means the user turned vibration off and
     * both methods then skip the vibrator.
     */
    public static int REMOTE_CONTROL_VIBRATE_TIME = BASE_VIBRATE_TIME;


    // ACTION MENU
    public static final String ACTION_MENU_EH002 = "EH002";
    /**
     * Menu IDs become the last field of the pipe-separated record built by makeStbLogParam; EH004
     * is the one this class sends itself, after a successful pairing reply.
     */
    public static final String ACTION_MENU_EH004 = "EH004";
    public static final String ACTION_MENU_EH006 = "EH006";
    public static final String ACTION_MENU_EH007 = "EH007";
    public static final String ACTION_MENU_EH008 = "EH008";
    public static final String ACTION_MENU_EH009 = "EH009";


    public static final String ACTION_MENU_EH010 = "EH010";
    public static final String ACTION_MENU_EH011 = "EH011";

    // STB Log Action
    public static final String STB_LOG_KEY_SENT = "Key Sent";
    /**
     * Action strings become the thirteenth field of the STB log record; STB_LOG_CTC_SENT is sent
     * automatically once pairing succeeds.
     */
    public static final String STB_LOG_APP_CONNECTED = "App connected";
    public static final String STB_LOG_APP_DISCONNECTED = "App Disconnected";
    public static final String STB_LOG_EARPHONE_CONNECTED = "Earphone Connected";
    public static final String STB_LOG_EARPHONE_DISCONNECTED = "Earphone Disconnected";
    public static final String STB_LOG_PAIRING_CREATED = "Pairing created";
    public static final String STB_LOG_NICKNAME_SET = "nickname is set";
    public static final String STB_LOG_CTC_SENT = "CTC is Sent";
    public static final String STB_LOG_APP_CONNECTING = "App connecting";

    /*
     * 리모콘 콜백 인터페이스
     *
     */
    public interface RemoconListener{
        /**
         * success is true only with REMOCON_NONE; the failure codes tell a missing or
         * undecryptable reply apart from an empty parsed one.
         */
        void connectComplete(boolean success, RemoconResult result);

        /**
         * REMOCON_CONNECT_FAIL covers a null reply (timeout) and a decrypt exception;
         * REMOCON_RECV_DATA_ERROR means the reply decrypted but parsed to an empty table.
         */
        enum RemoconResult {
            REMOCON_NONE,
            REMOCON_CONNECT_FAIL,
            REMOCON_RECV_DATA_ERROR
        }
    }

    /**
     * Overwritten by connectDevice and by every send that takes a listener, including
     * sendStbLogEvent, so the null it receives after pairing clears this field until another call
     * sets it; a null field makes replies go unreported.
     */
    private RemoconListener mRemoconListener;

    public interface RemodioListener{
        /**
         * o is the parsed reply Hashtable for REMODIO_STB_STATE, a boxed Integer for
         * REMODIO_CURRENT_PLAY_COUNT, and null on any failure.
         */
        void onRemodioCallback(boolean success, REMODIO_METHOD_ID id, Object o);
    }

    /**
     * Set by requestRemodioCommand; a second request before the first reply arrives redirects both
     * replies to the newer listener.
     */
    private RemodioListener mRemodioListener;



    // 데이터 전달용
    // id : 각각의 method id
    public enum REMODIO_METHOD_ID {
        /**
         * Selects which request requestRemodioCommand sends and tags the callback so one listener
         * can handle both kinds.
         */
        REMODIO_STB_STATE,
        REMODIO_CURRENT_PLAY_COUNT
    }

    private static RemoconManager instance;
    /**
     * Creates the instance on first use; later calls return the same object, so state set by one
     * screen is seen by all others.
     */
    public static RemoconManager getInstance() {
        if (instance == null) instance = new RemoconManager();
        return instance;
    }

    /**
     * Needed for the vibrator, telephony and Wi-Fi lookups; set by setContext, findSTB or
     * findSTBbyChromeCast, and it must be set before sendKeyCode, vibrate or makeStbLogParam run.
     */
    private Context mContext;
    public void setContext(Context context) {
        mContext = context;
    }


    /**
     * The box chosen in connectDevice; the SEARCH reply in sendCommand fills in its MAC, SA ID,
     * firmware version and connect state on this same object.
     */
    private STBInfo mPairingDevice;
    /**
     * Result list handed to STBFindListener; initData clears it in place rather than replacing it,
     * so a list kept from an earlier search empties when a new search starts.
     */
    private ArrayList<STBInfo> mDeviceList;

    private STBFindListener mSTBFindListener;

    /**
     * Only read by makeStbLogParam, where a connected socket changes the connection field from
     * WIFI to BT.
     */
    private BluetoothSocket mBluetoothSocket;
    /**
     * Search count passed in by connectDevice and forwarded unchanged to the traffic log once
     * pairing succeeds.
     */
    private int mFindCnt = 0;

    private MediaRouter mMediaRouter = null;
    private MediaRouteSelector mSelector = null;
    /**
     * Cast devices from MediaRouter callbacks that passed SystemUtil.checkLGUSTB, each stored
     * once; findCompleteHandler converts them to STBInfo.
     */
    private ArrayList<CastDevice> mCastDeviceList;

    /**
     * Holds the pending findCompleteHandler post so stopFindSTB or a new Cast search can cancel
     * it.
     */
    private Handler mChromeCastHandler = null;

    /**
     * Picks the base duration from the vibrator's abilities, then applies the stored user switch.
     * For example, API 30 with amplitude control gives 10 ms, API 24 gives 70 ms, and a stored
     * value of N makes the remote-control time 0 whatever the base is.
     */
    public void initVibrate(Context context) {
        try{
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

            // hasAmplitudeControl exists only from API 26, so the version test comes first and
            // short-circuits the call on older devices.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl() == true){
                BASE_VIBRATE_TIME = NEW_VIBRATE_TIME;
            }else{
                BASE_VIBRATE_TIME = OLD_VIBRATE_TIME;
            }

            REMOTE_CONTROL_VIBRATE_TIME = BASE_VIBRATE_TIME;
        }catch(Exception e){
            // Any failure while querying the vibrator falls back to the API level alone, so an API
            // 26+ device is given the short duration even if amplitude control was never
            // confirmed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BASE_VIBRATE_TIME = NEW_VIBRATE_TIME;
            } else {
                BASE_VIBRATE_TIME = OLD_VIBRATE_TIME;
            }
            REMOTE_CONTROL_VIBRATE_TIME = BASE_VIBRATE_TIME;
        }

        // An empty stored value is treated as first run and saved as Y; afterwards any value other
        // than Y turns remote-control vibration off.
        if(UserDataManager.instance().getString("PREF_VIBRATE_ONOFF").equals("") == true)     UserDataManager.instance().putString("PREF_VIBRATE_ONOFF", "Y");
        if(UserDataManager.instance().getString("PREF_VIBRATE_ONOFF").equals("Y") == true)        REMOTE_CONTROL_VIBRATE_TIME = BASE_VIBRATE_TIME;
        else                                                                                      REMOTE_CONTROL_VIBRATE_TIME = 0;
    }

    /*
     * 페어링 기기 이름 반환
     *
     */
    public String getDeviceName() {
        // With nothing paired a fixed default label is returned instead of null, so callers can
        // display the result directly.
        if (mPairingDevice == null) {
            return "우리집 TV";
        } else {
            return mPairingDevice.getName().toString();
        }
    }

    /*
     * 페어링 정보 설정
     *
     */
    public void setDeviceInfo(STBInfo device) {
        mPairingDevice = device;
    }

    /*
     * 페어링 정보 반환
     *
     */
    public STBInfo getDeviceInfo() {
        return mPairingDevice;
    }

    /**
     * Returns the live list, which is cleared and refilled by the next search.
     */
    public ArrayList<STBInfo> getDeviceList() { return mDeviceList; }

    /*
     * 리모콘 연결 해지
     *
     */
    public void disconnectDevice() {
    }

    /**
     * Stops both manager searches, cancels a Cast search that has not yet reached
     * findCompleteHandler so no results are delivered, and unregisters the MediaRouter callback.
     * It can be called when no search is running, since every field is null-checked.
     */
    public void stopFindSTB() {

        mAndroidTVManager.stopFindDevice();
        mAnymoteManager.stopFindDevice();

        // ChromeCast
        if (mChromeCastHandler != null) {
            mChromeCastHandler.removeCallbacks(findCompleteHandler);
            mChromeCastHandler = null;
        }

        if (mMediaRouter != null) {
            // An exception from removeCallback is swallowed; the router reference is dropped
            // either way, so the next Cast search starts with a fresh lookup.
            try{
                mMediaRouter.removeCallback(mMediaRouterCB);
                mMediaRouter = null;
            } catch(Exception e) {
                mMediaRouter = null;
            }
        }
        if (mSelector != null) {
            mSelector = null;
        }
    }


    /**
     * Runs once, five seconds after findSTBbyChromeCast, on that method's thread. It ends Cast
     * discovery, turns each collected Cast device into an STBInfo, then runs an Anymote search and
     * reports Cast devices first and Anymote devices after them.
     */
    private Runnable findCompleteHandler = new Runnable() {

        @Override
        public void run() {
            // Unregistering before the loop below means no further routes are added to
            // mCastDeviceList once conversion starts.
            if (mMediaRouter != null) {
                try{
                    mMediaRouter.removeCallback(mMediaRouterCB);
                    mMediaRouter = null;
                } catch(Exception e) {
                    mMediaRouter = null;
                }
            }

            if (mSelector != null) {
                mSelector = null;
            }

            for (CastDevice deviceInfo : mCastDeviceList) {
                // Each Cast device becomes an STBInfo from its mapped model name, IP address and
                // service port, with an empty fourth argument.
                STBInfo info = new STBInfo(
                        SystemUtil.getModelName(RemoconManager.this.mContext, deviceInfo.getModelName()),
                        deviceInfo.getIpAddress().getHostAddress(),
                        deviceInfo.getServicePort(),
                        ""
                );

                mDeviceList.add(info);
            }

            // The Anymote flag argument is ignored here; the merged list is always reported with
            // true, and this route never runs an AndroidTV search.
            mAnymoteManager.findDevice(RemoconManager.this.mContext, new STBFindListener() {
                @Override
                public void findDeviceList(ArrayList<STBInfo> deviceList, boolean b) {
                    for (STBInfo info : deviceList) {
                        mDeviceList.add(info);
                    }

                    // Reports to the listener stored by findSTBbyChromeCast; stopFindSTB stops the
                    // Anymote manager, but a report from an Anymote search still under way reaches
                    // this line.
                    mSTBFindListener.findDeviceList(mDeviceList, true);
                }
            });
        }
    };

    /**
     * Only onRouteAdded and onRouteChanged collect devices; every other callback just logs.
     */
    private final MediaRouter.Callback mMediaRouterCB = new MediaRouter.Callback () {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            LogUtil.d(TAG, "onRouteAdded: route=" + route);

            //Cast SDK를 이용해서 device 정보를 얻어옵니다.
            CastDevice deviceInfo = CastDevice.getFromBundle(route.getExtras());

            // Routes whose extras carry no CastDevice are skipped.
            if (deviceInfo == null) {
                LogUtil.e(TAG, "[onRouteAdded] device is null");
                return;
            }

            LogUtil.e(TAG, "==============================================");
            LogUtil.e(TAG, String.format("id = %s", deviceInfo.getDeviceId()));
            LogUtil.e(TAG, String.format("version = %s", deviceInfo.getDeviceVersion()));
            LogUtil.e(TAG, String.format("friendlyName = %s", deviceInfo.getFriendlyName()));
            LogUtil.e(TAG, String.format("ip = %s", deviceInfo.getIpAddress().getHostAddress()));
            LogUtil.e(TAG, String.format("model name = %s", deviceInfo.getModelName()));
            LogUtil.e(TAG, String.format("port = %d", deviceInfo.getServicePort()));
            LogUtil.e(TAG, "==============================================");


            // Only model names accepted by SystemUtil.checkLGUSTB are kept; all other Cast devices
            // are dropped after logging.
            if(SystemUtil.checkLGUSTB(deviceInfo.getModelName()) == false)             return;

            // isSameDevice removes duplicates, so a device reported by both onRouteAdded and
            // onRouteChanged, or changed several times, is stored once.
            for (CastDevice _device : mCastDeviceList) {
                if (_device.isSameDevice(deviceInfo) == true) {
                    return;
                }
            }

            mCastDeviceList.add(deviceInfo);
            LogUtil.e(TAG, "cast device count : " + mCastDeviceList.size());
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            LogUtil.d(TAG, "onRouteChanged: route=" + route);
            // Cast SDK를 이용해서 device 정보를 얻어옵니다.
            CastDevice deviceInfo = CastDevice.getFromBundle(route.getExtras());

            if (deviceInfo == null) {
                LogUtil.e(TAG, "[onRouteChanged] device is null");
                return;
            }

            LogUtil.e(TAG, "==============================================");
            LogUtil.e(TAG, String.format("id = %s", deviceInfo.getDeviceId()));
            LogUtil.e(TAG, String.format("version = %s", deviceInfo.getDeviceVersion()));
            LogUtil.e(TAG, String.format("friendlyName = %s", deviceInfo.getFriendlyName()));
            LogUtil.e(TAG, String.format("ip = %s", deviceInfo.getIpAddress().getHostAddress()));
            LogUtil.e(TAG, String.format("model name = %s", deviceInfo.getModelName()));
            LogUtil.e(TAG, String.format("port = %d", deviceInfo.getServicePort()));
            LogUtil.e(TAG, "==============================================");

            if(SystemUtil.checkLGUSTB(deviceInfo.getModelName()) == false)             return;

            for (CastDevice _device : mCastDeviceList) {
                if (_device.isSameDevice(deviceInfo) == true) {
                    return;
                }
            }

            mCastDeviceList.add(deviceInfo);
            LogUtil.e(TAG, "cast device count : " + mCastDeviceList.size());
        }


        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            LogUtil.d(TAG, "onRouteRemoved: route=" + route);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            LogUtil.d(TAG, "onRouteSelected: route=" + route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            LogUtil.d(TAG, "onRouteUnselected: route=" + route);
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            LogUtil.d(TAG, "onRouteVolumeChanged: route=" + route);
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            LogUtil.d(TAG, "onRoutePresentationDisplayChanged: route=" + route);
        }

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            LogUtil.d(TAG, "onRouteProviderAdded: provider=" + provider);
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            LogUtil.d(TAG, "onRouteProviderRemoved: provider=" + provider);
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            LogUtil.d(TAG, "onRouteProviderChanged: provider=" + provider);
        }
    };

    /*
     * 기기 검색
     */
    public void findSTBbyChromeCast(Context context, final STBFindListener listener) {

        // Resets the shared result lists and flags first, so the final report holds only this
        // search's devices.
        initData();

        // Cleared in place on later searches; the first search creates it.
        if (mCastDeviceList != null) mCastDeviceList.clear();
        else                        mCastDeviceList = new ArrayList<>();

        mContext = context;
        mSTBFindListener = listener;

        mMediaRouter = MediaRouter.getInstance(context);
        // Only routes that support remote playback are discovered.
        mSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();

        // Handler() binds to the calling thread's Looper, so this method must run on a thread that
        // has one, and findCompleteHandler later runs on that thread. A search still pending
        // from an earlier call is not completed as well.
        if (mChromeCastHandler != null) mChromeCastHandler.removeCallbacks(findCompleteHandler);
        mChromeCastHandler = new Handler();
        // Fixed five-second discovery window; everything found by then is reported, and nothing
        // after it is.
        mChromeCastHandler.postDelayed(findCompleteHandler, 5000);

        // CALLBACK_FLAG_REQUEST_DISCOVERY makes MediaRouter actively scan rather than report only
        // routes it already knows.
        mMediaRouter.addCallback(mSelector, mMediaRouterCB, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /**
     * Both managers are used by both discovery routes; stopFindSTB stops the two of them together.
     */
    private AndroidTVManager mAndroidTVManager = new AndroidTVManager();
    private AnymoteManager mAnymoteManager = new AnymoteManager();

    /**
     * One listener serves both managers; the isAndroidTV flag decides which list receives the
     * results and which done-flag is set, then completeFindDevice decides the next step.
     */
    private STBFindListener mFindListener = new STBFindListener() {
        @Override
        public void findDeviceList(ArrayList<STBInfo> deviceList, boolean isAndroidTV) {

            // 검색한 기기를 List에 저장
            for (STBInfo stbInfo : deviceList) {
                if (isAndroidTV) mAndroidTVList.add(stbInfo);
                else             mAnymoteList.add(stbInfo);
            }

            if (isAndroidTV) isFindAndroidTV = true;
            else             isFindAnymote = true;

            completeFindDevice();
        }
    };

    private ArrayList<STBInfo> mAndroidTVList;
    private ArrayList<STBInfo> mAnymoteList;

    /**
     * Done-flags for the two searches of findSTB; initData resets both to false.
     */
    private boolean isFindAndroidTV;
    private boolean isFindAnymote;

    /**
     * Clearing lists in place keeps any references to them valid, and resetting both flags to
     * false is what lets completeFindDevice start the chain again.
     */
    private void initData() {
        isFindAndroidTV = false;
        isFindAnymote = false;

        if (mDeviceList != null) mDeviceList.clear();
        else                     mDeviceList = new ArrayList<>();

        if (mAndroidTVList != null)   mAndroidTVList.clear();
        else                          mAndroidTVList = new ArrayList<>();

        if (mAnymoteList != null)     mAnymoteList.clear();
        else                          mAnymoteList = new ArrayList<>();
    }

    /**
     * Starts only the AndroidTV search; completeFindDevice starts the Anymote search once
     * AndroidTV results arrive, so the two searches run one after the other.
     */
    public void findSTB(Context context, final STBFindListener listener) {
        initData();
        mContext = context;
        mSTBFindListener = listener;

        mAndroidTVManager.findDevice(context, mFindListener);
    }

    /**
     * Works from the two flags. After the AndroidTV report the state is (true, false) and the
     * Anymote search starts; after the Anymote report it is (true, true) and the AndroidTV
     * devices, then the Anymote devices, are merged and reported with true. A state of (false,
     * true) does nothing, and each AndroidTV report that arrives while Anymote is pending starts
     * another Anymote search.
     */
    private void completeFindDevice() {
        if (isFindAndroidTV && !isFindAnymote) {
            mAnymoteManager.findDevice(mContext, mFindListener);
        }

        if (isFindAndroidTV && isFindAnymote) {
            for (STBInfo info : mAndroidTVList) {
                mDeviceList.add(info);
            }

            for (STBInfo info : mAnymoteList) {
                mDeviceList.add(info);
            }

            mSTBFindListener.findDeviceList(mDeviceList, true);
        }
    }

    /**
     * Linear search of the AndroidTV results by STBInfo.equals; returns false when the list is
     * empty.
     */
    private boolean checkAndroidTV(STBInfo info) {
        for (STBInfo i : mAndroidTVList) {
            if (i.equals(info)) {
                return true;
            }
        }

        return false;
    }



    /*
     * 기기 연결
     *
     */
    public void connectDevice(STBInfo info, final RemoconListener listener, int findCnt) {
        // The device is stored before the reply arrives, so sendCommand's SEARCH branch updates
        // this same object, and it stays stored even when the search fails.
        mRemoconListener = listener;
        mPairingDevice = info;
        mFindCnt = findCnt;

        // The outcome comes later and asynchronously through listener.connectComplete, from the
        // SEARCH branch of sendCommand.
        sendCommand(
                OneTouchConnection.ONETOUCH_PROTOCOL_SEARCH,
                OneTouchConnection.getSearchDataPack(info.getHostAddress())
        );
    }

    /*
     * 리모디오 미연동으로 설정
     */
    public void requestRemodioDisable(STBInfo info) {
        // Uses the given device's address rather than mPairingDevice. sendCommand's switch has no
        // REMODIO case, so only a missing or undecryptable reply calls mRemoconListener, with
        // REMOCON_CONNECT_FAIL.
        DataPack dataPack = OneTouchConnection.getRemodioDataPack(info.getHostAddress(), false);
        sendCommand(OneTouchConnection.ONETOUCH_PROTOCOL_REMODIO, dataPack);
    }

    /*
     * 리모디오 STB 상태 / 재생 수 요청
     */
    public void requestRemodioCommand(REMODIO_METHOD_ID id, RemodioListener listener) {
        // With nothing paired, both requests go out with an empty host address.
        mRemodioListener = listener;

        switch (id) {
            case REMODIO_STB_STATE:
                sendRemodioCommand(
                        OneTouchConnection.getRemodioStateDataPack(
                                mPairingDevice != null ? mPairingDevice.getHostAddress() : ""
                        )
                );
                break;
            case REMODIO_CURRENT_PLAY_COUNT:
                sendRemodioServiceCountCommand(
                        OneTouchConnection.getRemodioServiceCountDataPack(
                                mPairingDevice != null ? mPairingDevice.getHostAddress() : ""
                        )
                );
                break;
        }
    }

    public void touchEventToKeyEvent(int keyCode, MotionEvent event, RemoconListener listener) {
        // getAction is compared whole, so moves, cancels and second-finger pointer actions are not
        // sent.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            sendKeyEvent(keyCode, KeyEvent.ACTION_DOWN, listener);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            sendKeyEvent(keyCode, KeyEvent.ACTION_UP, listener);
        }
    }

    /**
     * Sends a fixed command string. The TEST protocol has no case in sendCommand, so the reply
     * produces a callback only on timeout or decrypt failure.
     */
    public void sendTestCode() {

        String hostAddress = "";

        if (mPairingDevice != null) {
            hostAddress = mPairingDevice.getHostAddress();
        }

        DataPack dataPack = OneTouchConnection.getDataPack(OneTouchConnection.ONETOUCH_PROTOCOL_TEST, hostAddress, "CMD=EPG_UPDATE&SDTVER=70&CGVER=251");
        sendCommand(OneTouchConnection.ONETOUCH_PROTOCOL_TEST, dataPack);
    }

    public void sendChannelInfo() {

        // Unlike the other sends, there is no empty-address fallback here, so a device must be
        // paired first.
        DataPack dataPack = OneTouchConnection.getDataPack(OneTouchConnection.ONETOUCH_PROTOCOL_TEST, mPairingDevice.getHostAddress(), "CMD=CHANNEL");
        sendCommand(OneTouchConnection.ONETOUCH_PROTOCOL_TEST, dataPack);
    }

    public void sendKeyCode(int keyCode, RemoconListener listener) {

        // Stored before sending, so this call's listener gets the result unless another send
        // replaces the field before the reply arrives.
        mRemoconListener = listener;

        String hostAddress = "";
        if (mPairingDevice != null) hostAddress = mPairingDevice.getHostAddress();

        DataPack dataPack = OneTouchConnection.getKeyDataPack(hostAddress, keyCode);
        // The send is asynchronous; the vibration below runs at once, without waiting for the
        // reply or depending on its outcome.
        sendKeyCommand(OneTouchConnection.ONETOUCH_PROTOCOL_REMOTE_CONTROL, dataPack);

        if(REMOTE_CONTROL_VIBRATE_TIME > 0){
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

            // VibrationEffect needs API 26; older devices use the plain millisecond overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(REMOTE_CONTROL_VIBRATE_TIME, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(REMOTE_CONTROL_VIBRATE_TIME);
            }
        }
    }

    /**
     * keyEvent is a KeyEvent action such as ACTION_DOWN or ACTION_UP, letting the box see press
     * and release separately; no vibration is made here.
     */
    public void sendKeyEvent(int keyCode, int keyEvent, RemoconListener listener) {

        mRemoconListener = listener;

        String hostAddress = "";
        if (mPairingDevice != null) hostAddress = mPairingDevice.getHostAddress();

        DataPack dataPack = OneTouchConnection.getKeyEventDataPack(hostAddress, keyCode, keyEvent);
        sendKeyCommand(OneTouchConnection.ONETOUCH_PROTOCOL_REMOTE_CONTROL, dataPack);
    }

    /**
     * Sends a key given as a string rather than a numeric key code, through the same
     * remote-control protocol and reply handling.
     */
    public void sendCharKeyEvent(String keyCode, RemoconListener listener) {

        mRemoconListener = listener;

        String hostAddress = "";
        if (mPairingDevice != null) hostAddress = mPairingDevice.getHostAddress();

        DataPack dataPack = OneTouchConnection.getCharacterDataPack(hostAddress, keyCode);
        sendKeyCommand(OneTouchConnection.ONETOUCH_PROTOCOL_REMOTE_CONTROL, dataPack);
    }

    /**
     * Sends a whole string in one request, through the same remote-control protocol and reply
     * handling.
     */
    public void sendStringEvent(String keyEvent, RemoconListener listener) {

        mRemoconListener = listener;

        String hostAddress = "";
        if (mPairingDevice != null) hostAddress = mPairingDevice.getHostAddress();

        DataPack dataPack = OneTouchConnection.getStringDataPack(hostAddress, keyEvent);
        sendKeyCommand(OneTouchConnection.ONETOUCH_PROTOCOL_REMOTE_CONTROL, dataPack);
    }

    /**
     * The listener stored here also becomes the one for any later key replies; a null listener
     * silences them.
     */
    public void sendStbLogEvent(String action, String menu, RemoconListener listener) {
        mRemoconListener = listener;

        String hostAddress = "";
        if (mPairingDevice != null)     hostAddress = mPairingDevice.getHostAddress();

        DataPack dataPack = OneTouchConnection.getStbLogDataPack(hostAddress, makeStbLogParam(action, menu));
        sendStbLogCommand(OneTouchConnection.ONETOUCH_PROTOCOL_STB_LOG, dataPack);
    }

    /**
     * Builds 14 fields joined by a pipe, in this order: time, model, OS release, operator letter,
     * connection type, Wi-Fi MAC, phone number, SSID, phone IP, STB IP, SA ID, STB MAC, action and
     * menu ID. The time is 14 digits from year to second in the default time zone. String.format
     * prints a null field as the text null, for example when the line number is not available.
     */
    public String makeStbLogParam(String action, String menuID) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf.format(new Date());

        String model = android.os.Build.MODEL;
        String os = android.os.Build.VERSION.RELEASE;
        // Fallback operator letter when the network operator code is empty, null or not one of the
        // codes listed below.
        String op = "E";                                            // ETC
        String connect = "WIFI";
        String phoneNumber = "";
        String netSSID = "";
        String netIP = "";
        String stbIP = "";
        String said = "";
        String stbMac = "";
        String wifiMac = "";

        TelephonyManager tManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String codeName = tManager.getNetworkOperator();
        // getNetworkOperator returns the MCC plus MNC digits; only the exact codes listed map to
        // L, K or S.
        if (codeName != null && codeName.length() > 0) {
            if (codeName.equals("45006")) {                         // LG U+
                op = "L";
            }
            else if (codeName.equals("45002")
                    || codeName.equals("45004")
                    || codeName.equals("45007")
                    || codeName.equals("45008")) {                  // KT
                op = "K";
            }
            else if (codeName.equals("45005")
                    || codeName.equals("45012")) {                  // SKT
                op = "S";
            } else {                                                // else
                op = "E";
            }
        }

        wifiMac = ServerManager.getInstance().getMacAddress();

        // BT is reported only when a socket has been set and is still connected; otherwise the
        // record says WIFI.
        if (getBluetoothSocket() != null && getBluetoothSocket().isConnected()) {
            connect = "BT";                       // BT
        } else {
            connect = "WIFI";                     // WIFI
        }


        phoneNumber = tManager.getLine1Number();                                // phone number
        netSSID = ServerManager.getInstance().getSSID();                        // SSID
        netIP = ServerManager.getInstance().getNetworkIP();                     // IP(phone)

        // With nothing paired, the STB IP, SA ID and STB MAC fields stay empty strings.
        if (mPairingDevice != null) {
            stbIP = mPairingDevice.getHostAddress();                            // IP(stb)
            said = mPairingDevice.getSAID();                                    // SAID
            stbMac = mPairingDevice.getMacAddr();                               // STB MAC
        }

        return String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                time,
                model,
                os,
                op,
                connect,            // BT, WIFI
                wifiMac,
                phoneNumber,        // 전화번호
                netSSID,            // SSID
                netIP,              // IP(phone)
                stbIP,              // IP(stb)
                said,               // SAID
                stbMac,             // STB MAC
                action,
                menuID              // ex)EH001
        );
    }

    /**
     * Each call starts its own thread. A null reply counts as a timeout and a decrypt exception as
     * a connection failure, and both report REMOCON_CONNECT_FAIL. Only SEARCH replies are
     * interpreted; after a successful SEARCH this method calls itself again to send the REMODIO
     * enable request.
     */
    private void sendCommand(final int protocol, DataPack dataPack) {
        new Thread(new OneTouchConnection(dataPack, new OneTouchConnectionListener() {
            @Override
            public void result(NetMessage responseMessage) {

                if (responseMessage != null) {
                    try {
                        // The body is replaced with its plaintext before parsing, because
                        // BodyParserUtil reads the raw data from the message.
                        byte[] decryptStringByte = Aes.decrypt(responseMessage.getBody().getRawData(), SafetyUtil.getKey());
                        responseMessage.getBody().setRawData(decryptStringByte);
                    } catch (Exception exception) {
                        LogUtil.e("sendCommand", exception.getMessage());

                        if (mRemoconListener != null)
                            mRemoconListener.connectComplete(false, RemoconListener.RemoconResult.REMOCON_CONNECT_FAIL);

                        return;
                    }

                    Hashtable<String, String> dataTable = BodyParserUtil.bodyParserHashTable(responseMessage);
                    LogUtil.d("sendCommand", "dataTable = " + dataTable.toString());

                    // APP_VER is only logged, never stored.
                    String deliveryData = dataTable.get("APP_VER");
                    LogUtil.d("sendCommand", "deliveryData = " + deliveryData);

                    // Only SEARCH has a case, so REMODIO and TEST replies that decrypt fine report
                    // nothing.
                    switch (protocol) {
                        case OneTouchConnection.ONETOUCH_PROTOCOL_SEARCH: {
                            // Any non-empty table counts as success; each field is applied only
                            // when present and non-empty, so a reply without ID keeps the MAC
                            // address already stored.
                            if (dataTable != null && dataTable.size() > 0) {


                                String macAddr = dataTable.get("ID");
                                if (macAddr != null && macAddr.length() > 0) {
                                    mPairingDevice.setMacAddr(macAddr);
                                }

                                String said = dataTable.get("SA_ID");
                                if (said != null && said.length() > 0) {
                                    mPairingDevice.setSAID(said);
                                }

                                String firmwareVer = dataTable.get("FIRMWARE_VER");
                                if (firmwareVer != null && firmwareVer.length() > 0) {
                                    mPairingDevice.setFirmwareVersion(firmwareVer);
                                }

                                // The updated device is saved as JSON under pref_pairing_device,
                                // and the phone's current Wi-Fi SSID under pref_pairing_ssid.
                                Gson gson = new Gson();
                                String json = gson.toJson(mPairingDevice);

                                if (json != null && json.length() > 0) {
                                    Util.setEncryptData("pref_pairing_device", json);
                                }

                                String ssid = SystemUtil.getSSID(mContext);
                                if (ssid != null && ssid.length() > 0) {
                                    Util.setEncryptData("pref_pairing_ssid", ssid);
                                }


                                // The enable request goes to the IP in the reply, not to the
                                // address used for the search, and runs on its own thread while
                                // this one continues.
                                String ipAddr = dataTable.get("IP");
                                if (ipAddr != null && ipAddr.length() > 0) {
                                    DataPack dataPack = OneTouchConnection.getRemodioDataPack(ipAddr, true);
                                    sendCommand(OneTouchConnection.ONETOUCH_PROTOCOL_REMODIO, dataPack);
                                }

                                UserDataManager.instance().destroyPlayer();

                                // The connect state is set before the listener runs, so the
                                // listener sees the device as connected.
                                mPairingDevice.setConnectState(true);
                                // The listener is called before the traffic and STB logs go out;
                                // the log send below passes null, which overwrites
                                // mRemoconListener.
                                if (mRemoconListener != null)
                                    mRemoconListener.connectComplete(true, RemoconListener.RemoconResult.REMOCON_NONE);

                                // traffic log
                                ServerManager.getInstance().sendTrafficLog(
                                        mPairingDevice,
                                        ServerManager.ACTION_START.PRESS,
                                        ServerManager.ACTION_TARGET.G002,
                                        ServerManager.ACTION_MENU.EH004,
                                        mFindCnt
                                );

                                // stb log
                                sendStbLogEvent(STB_LOG_CTC_SENT, ACTION_MENU_EH004, null);

                            } else {
                                // An empty reply marks the device disconnected and reports
                                // REMOCON_RECV_DATA_ERROR; the fields from any earlier pairing
                                // stay on the object.
                                mPairingDevice.setConnectState(false);
                                if (mRemoconListener != null) {
                                    mRemoconListener.connectComplete(false, RemoconListener.RemoconResult.REMOCON_RECV_DATA_ERROR);
                                }
                            }

                        }
                        break;
                    }
                } else {
                    // A null reply is treated as a connection or socket timeout.
                    LogUtil.d("sendCommand", ">>>> connectionTimeout or SocketTimeout Exception <<<<");
                    if (mRemoconListener != null)
                        mRemoconListener.connectComplete(false, RemoconListener.RemoconResult.REMOCON_CONNECT_FAIL);
                }
            }
        })).start();
    }

    /**
     * Any non-empty parsed reply counts as success; its contents are not checked.
     */
    private void sendKeyCommand(final int protocol, DataPack dataPack) {
        new Thread(new OneTouchConnection(dataPack, new OneTouchConnectionListener() {
            @Override
            public void result(NetMessage responseMessage) {
                if (responseMessage != null) {
                    try {
                        byte[] decryptStringByte = Aes.decrypt(responseMessage.getBody().getRawData(), SafetyUtil.getKey());
                        responseMessage.getBody().setRawData(decryptStringByte);
                    } catch (Exception exception) {
                        LogUtil.e("sendKeyCommand", exception.getMessage());

                        if (mRemoconListener != null)
                            mRemoconListener.connectComplete(false, RemoconListener.RemoconResult.REMOCON_CONNECT_FAIL);

                        return;
                    }

                    Hashtable<String, String> dataTable = BodyParserUtil.bodyParserHashTable(responseMessage);

                    if (dataTable != null && dataTable.size() >= 1) {
                        if (mRemoconListener != null)
                            mRemoconListener.connectComplete(true, RemoconListener.RemoconResult.REMOCON_NONE);
                    } else {
                        if (mRemoconListener != null)
                            mRemoconListener.connectComplete(false, RemoconListener.RemoconResult.REMOCON_RECV_DATA_ERROR);
                    }
                } else {
                    LogUtil.d("sendKeyCommand", ">>>> connectionTimeout or SocketTimeout Exception <<<<");
                    if (mRemoconListener != null)
                        mRemoconListener.connectComplete(false, RemoconListener.RemoconResult.REMOCON_CONNECT_FAIL);
                }
            }
        })).start();
    }

    /**
     * A decrypt failure is only logged, with no callback; a reply that decrypts reports success
     * without being parsed.
     */
    private void sendStbLogCommand(final int protocol, DataPack dataPack) {
        new Thread(new OneTouchConnection(dataPack, new OneTouchConnectionListener() {

            @Override
            public void result(NetMessage responseMessage) {
                if (responseMessage != null) {
                    try {
                        byte[] decryptStringByte = Aes.decrypt(responseMessage.getBody().getRawData(), SafetyUtil.getKey());
                        responseMessage.getBody().setRawData(decryptStringByte);
                    } catch (Exception exception) {
                        LogUtil.e("sendStbLogCommand", exception.getMessage());
                        return;
                    }

                    if (mRemoconListener != null)
                        mRemoconListener.connectComplete(true, RemoconListener.RemoconResult.REMOCON_NONE);

                } else {
                    LogUtil.d("sendStbLogCommand", ">>>> connectionTimeout or SocketTimeout Exception <<<<");
                    if (mRemoconListener != null)
                        mRemoconListener.connectComplete(false, RemoconListener.RemoconResult.REMOCON_CONNECT_FAIL);
                }
            }
        })).start();
    }

    /**
     * Every outcome is tagged REMODIO_STB_STATE, and on success the whole parsed table is passed
     * to the listener.
     */
    private void sendRemodioCommand(DataPack dataPack) {
        new Thread(new OneTouchConnection(dataPack, new OneTouchConnectionListener() {

            @Override
            public void result(NetMessage responseMessage) {
                if (responseMessage != null) {
                    try {
                        byte[] decryptStringByte = Aes.decrypt(responseMessage.getBody().getRawData(), SafetyUtil.getKey());
                        responseMessage.getBody().setRawData(decryptStringByte);
                    } catch (Exception exception) {
                        LogUtil.e("sendRemodioCommand", exception.getMessage());

                        if (mRemodioListener != null)
                            mRemodioListener.onRemodioCallback(false, REMODIO_METHOD_ID.REMODIO_STB_STATE, null);

                        return;
                    }

                    Hashtable<String, String> dataTable = BodyParserUtil.bodyParserHashTable(responseMessage);

                    if (dataTable != null && dataTable.size() >= 1) {
                        if (mRemodioListener != null)
                            mRemodioListener.onRemodioCallback(true, REMODIO_METHOD_ID.REMODIO_STB_STATE, dataTable);
                    } else {
                        if (mRemodioListener != null)
                            mRemodioListener.onRemodioCallback(false, REMODIO_METHOD_ID.REMODIO_STB_STATE, null);
                    }

                } else {
                    LogUtil.d("sendRemodioCommand", ">>>> connectionTimeout or SocketTimeout Exception <<<<");
                    if (mRemodioListener != null)
                        mRemodioListener.onRemodioCallback(false, REMODIO_METHOD_ID.REMODIO_STB_STATE, null);
                }
            }
        })).start();
    }

    /**
     * Every outcome is tagged REMODIO_CURRENT_PLAY_COUNT; only one field of the reply is read.
     */
    private void sendRemodioServiceCountCommand(DataPack dataPack) {
        new Thread(new OneTouchConnection(dataPack, new OneTouchConnectionListener() {

            @Override
            public void result(NetMessage responseMessage) {
                if (responseMessage != null) {
                    try {
                        byte[] decryptStringByte = Aes.decrypt(responseMessage.getBody().getRawData(), SafetyUtil.getKey());
                        responseMessage.getBody().setRawData(decryptStringByte);
                    } catch (Exception exception) {
                        LogUtil.e("REMODIO_PLAY_COUNT", exception.getMessage());

                        if (mRemodioListener != null)
                            mRemodioListener.onRemodioCallback(false, REMODIO_METHOD_ID.REMODIO_CURRENT_PLAY_COUNT, null);

                        return;
                    }

                    Hashtable<String, String> dataTable = BodyParserUtil.bodyParserHashTable(responseMessage);
                    // REMODIO_PLAY_COUNT must be a decimal integer: any other text, like a missing
                    // field, is reported as a failure. The count is passed boxed as an Integer.
                    String deliveryData = dataTable.get("REMODIO_PLAY_COUNT");
                    if (deliveryData != null) {
                        int result;
                        try {
                            result = Integer.parseInt(deliveryData);
                        } catch (NumberFormatException exception) {
                            if (mRemodioListener != null)
                                mRemodioListener.onRemodioCallback(false, REMODIO_METHOD_ID.REMODIO_CURRENT_PLAY_COUNT, null);

                            return;
                        }

                        if (mRemodioListener != null)
                            mRemodioListener.onRemodioCallback(true, REMODIO_METHOD_ID.REMODIO_CURRENT_PLAY_COUNT, result);
                    } else {
                        if (mRemodioListener != null)
                            mRemodioListener.onRemodioCallback(false, REMODIO_METHOD_ID.REMODIO_CURRENT_PLAY_COUNT, null);
                    }
                } else {
                    LogUtil.d("REMODIO_PLAY_COUNT", ">>>> connectionTimeout or SocketTimeout Exception <<<<");
                    if (mRemodioListener != null)
                        mRemodioListener.onRemodioCallback(false, REMODIO_METHOD_ID.REMODIO_CURRENT_PLAY_COUNT, null);
                }
            }
        })).start();
    }

    /**
     * Same vibration as sendKeyCode without sending anything, for UI feedback; needs mContext set
     * and does nothing when vibration is switched off.
     */
    public void vibrate() {
        if (REMOTE_CONTROL_VIBRATE_TIME > 0) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(REMOTE_CONTROL_VIBRATE_TIME, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(REMOTE_CONTROL_VIBRATE_TIME);
            }
        }
    }

    /**
     * Read by makeStbLogParam to choose between BT and WIFI in the log record.
     */
    public BluetoothSocket getBluetoothSocket() {
        return mBluetoothSocket;
    }

    /**
     * Stored as given; makeStbLogParam checks both null and isConnected, so passing null labels
     * later records WIFI.
     */
    public void setBluetoothSocket(BluetoothSocket socket) {
        mBluetoothSocket = socket;
    }
}
