/*
 * Runs a bound background Service that drives the audio-listening player held by UserDataManager
 * for a remote set-top box. It reacts to headset-plug, Wi-Fi, shutdown and notification-button
 * broadcasts, and to audio-focus and call-state callbacks. Play requests go from REMODIOBtnPlay or
 * REMODIOIntentPlay into checkProcess, whose check handler first queries the box state through
 * RemoconManager and only then creates or starts the player; stop requests go through
 * mREMODIOStopHandler. Player events come back on mREMODIOListener, which updates mPlayerPaused,
 * audio focus, toasts and error popups. The activity given to SetServiceListener receives
 * ServiceListener events, and CheckActivityUI both refreshes the status-bar notification and
 * decides whether that activity should be told.
 */
package com.priralio.alonelisten.manager.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lantalia.remodio.REMODIOPlayer;
import com.lantalia.remodio.REMODIOPlayerListener;
import com.priralio.alonelisten.Constants;
import com.priralio.alonelisten.IntroActivity;
import com.priralio.alonelisten.R;
import com.priralio.alonelisten.RemoconActivity;
import com.priralio.alonelisten.SettingActivity;
import com.priralio.alonelisten.manager.RemoconManager;
import com.priralio.alonelisten.manager.RemoconManager.REMODIO_METHOD_ID;
import com.priralio.alonelisten.manager.ServerManager;
import com.priralio.alonelisten.manager.UserDataManager;
import com.priralio.alonelisten.ui.component.PopupDialog;
import com.priralio.alonelisten.ui.component.RemoconDialog;
import com.priralio.alonelisten.ui.component.RemoconFragmentActivity;
import com.priralio.alonelisten.utils.LogUtil;
import com.priralio.alonelisten.utils.REMODIOStatus;
import com.priralio.alonelisten.utils.SystemUtil;
import com.priralio.alonelisten.utils.Util;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Every Handler field below is built with the no-argument constructor, so it is bound to the
 * looper of the thread that constructs the service, the main thread for a normal Service. Their
 * messages therefore run one at a time on that thread, which is why state fields such as
 * mPlayerPaused and mCountTimer are read and written without locking.
 */
public class REMODIOService extends Service {
    /**
     * One id is shared by notify, cancel and startForeground, so each cancel in this class removes
     * the same status-bar entry the handler posted.
     */
    public static final int NOTIFICATION_ID = 12345;

    /**
     * Single callback channel to the bound screen; only one listener is held at a time and
     * SetServiceListener replaces it.
     */
    public interface ServiceListener {
        void OnREMODIOServiceCallback(SERVICE_EVENT_ID id);
        enum SERVICE_EVENT_ID {
            EVENT_EARPHONE_ON,
            EVENT_EARPHONE_OFF,
            EVENT_WIFI_ON,
            EVENT_WIFI_OFF,
            EVENT_WIFI_POWER_LOW,
            EVENT_WIFI_ACCESS_NOW,
            EVENT_BT_BROKEN
        }
    }

    /**
     * Set to the service itself in onCreate; every receiver, handler and listener below reads it,
     * so none of them may run before onCreate.
     */
    private Context mContext = null;
    private IBinder mBinder = new REMODIOBinder();
    private ServiceListener mListener = null;
    private String TAG = getClass().getSimpleName();
    /**
     * Singleton that sends commands to the box and holds its device info; a null device info or a
     * false connect state blocks every play request.
     */
    private RemoconManager mRemoteController = RemoconManager.getInstance();

    /**
     * The activity last passed to SetServiceListener. Its class decides whether listener events
     * are sent (CheckActivityUI), which page is logged, and which screen the notification reopens.
     * The Wi-Fi disconnect branch casts it to RemoconFragmentActivity, so any activity registered
     * here must be such a subclass.
     */
    private Activity mActivity = null;

    /**
     * Non-null only while the popup is on screen; each show path checks it for null first, so at
     * most one of each popup is open at a time.
     */
    private PopupDialog mBluetoothPopup = null;
    private PopupDialog mErrPopup = null;

    /**
     * Written from each headset-plug broadcast. The check handler also ORs in a connected
     * bluetooth headset and stores the result, so once a headset is seen this stays true until the
     * next plug broadcast sets it again.
     */
    private boolean mIsEarphoneOn = false;
    /**
     * Set by onDestroy and onTaskRemoved before the player is dropped, so the destroy event sends
     * no EARPHONE_OFF and CheckActivityUI posts no new notification during teardown.
     */
    private boolean mIsDestroyWork = false;

    // system
    private AudioManager mAudioMng = null;
    private TelephonyManager mTelephoneMng = null;

    private boolean mEventByUser = false;
    /**
     * True after the player reports pause (105) and false again after start (103). While true,
     * the service-state events 202, 203 and 204 are ignored.
     */
    private boolean mPlayerPaused = false;

    // listener handler
    private final int REMODIO_BTN_PLAY = 1;
    /**
     * Passed as msg.obj through checkProcess; only REMODIO_BTN_PLAY makes the check handler test
     * for an earphone before playing, the intent path skips that test.
     */
    private final int REMODIO_INTENT_PLAY = 2;

    /**
     * Background wait for other music to stop; cleared by setFlag when focus returns or the
     * service ends, and nulled by its own onPostExecute.
     */
    private AudioCheckAsync mAudioChecker = null;
    /**
     * True after an incoming or active call paused playback. The phone listener sets it, the
     * audio-focus gain cases read and clear it to resume exactly once, and onDestroy resets it.
     */
    private boolean mLastListeningState = false;

    // timer
    private CountDownTimer mCountTimer = null;
    //--------------------------------------------------------------------------------------------//
    //  Intent Broadcast Receiver
    //--------------------------------------------------------------------------------------------//
    private final int HEADSET_PLUG_ACTION = 0;
    /**
     * Private codes for the receiver's second switch; they only need to be distinct. An action not
     * listed in the first switch keeps nStatus at -1 and lands in default.
     */
    private final int CALL_IN_STATE = 1;
    private final int BLUETOOTH_STATE_CHANGED = 2;
    private final int SUPPLICANT_STATE_CHANGED_ACTION = 4;
    private final int WIFI_STATE_CHANGED = 3;
    private final int RSSI_CHANGED_ACTION = 5;
    private final int NOTIFICATION_PLAY_BTN = 6;
    private final int NOTIFICATION_DISMISS = 7;
    private final int NOTIFICATION_CLOSE_BTN = 8;
    private final int SHUTDOWN = 9;

    /**
     * These action strings must match both the filter registered in onCreate and the intents built
     * for the notification buttons; each intent is limited to this app with setPackage.
     */
    private final String INTENT_NOTIFICATION_PLAY_BTN = "priralio.notififaction.action.play";
    private final String INTENT_NOTIFICATION_CLOSE_BTN = "priralio.notififaction.action.close";
    private final String INTENT_NOTIFICATION_DISMISS = "priralio.notififaction.action.dismiss";

    /**
     * Delay in milliseconds handed to sendMessageDelayed by checkProcess; 1 ms queues the check
     * behind the current message instead of running it inline.
     */
    private final long HANDLER_DELAY_DEFAULT = 1;
    private final long HANDLER_DELAY_PLAY = 200;
    /**
     * What codes for mREMODIOCheckHandler: the STB_STATE step queries the box and, if every check
     * passes, re-posts itself as MEDIA_PLAY_STATE, which then creates or starts the player.
     */
    private final int REMODIO_CHECKER_STB_STATE = 1;
    private final int REMODIO_CHECKER_MEDIA_PLAY_STATE = 2;

    /**
     * Two-stage dispatch: the first switch maps the action string to a local code, the second acts
     * on it. Both switches must be edited together when an action is added, and the action must
     * also be added to the filter in onCreate or it is never delivered.
     */
    private BroadcastReceiver mFilterListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.e(TAG, "action = " + intent.getAction());
            int nStatus = -1;
            switch (intent.getAction()) {
                case Intent.ACTION_HEADSET_PLUG: {
                    nStatus = HEADSET_PLUG_ACTION;
                    break;
                }

                case Intent.ACTION_CALL: {
                    nStatus = CALL_IN_STATE;
                    break;
                }

                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    nStatus = BLUETOOTH_STATE_CHANGED;
                    break;
                }

                case WifiManager.WIFI_STATE_CHANGED_ACTION: {
                    nStatus = WIFI_STATE_CHANGED;
                    break;
                }

                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {
                    nStatus = SUPPLICANT_STATE_CHANGED_ACTION;
                    break;
                }

                case WifiManager.RSSI_CHANGED_ACTION: {
                    nStatus = RSSI_CHANGED_ACTION;
                    break;
                }

                case INTENT_NOTIFICATION_PLAY_BTN: {
                    nStatus = NOTIFICATION_PLAY_BTN;
                    break;
                }

                case INTENT_NOTIFICATION_DISMISS: {
                    nStatus = NOTIFICATION_DISMISS;
                    break;
                }

                case INTENT_NOTIFICATION_CLOSE_BTN: {
                    nStatus = NOTIFICATION_CLOSE_BTN;
                    break;
                }

                case Intent.ACTION_SHUTDOWN: {
                    nStatus = SHUTDOWN;
                    break;
                }
            }

            switch (nStatus) {
                case SUPPLICANT_STATE_CHANGED_ACTION: {
                    // The new supplicant state travels as a Parcelable extra of the broadcast;
                    // states other than DISCONNECTED and COMPLETED fall through with no action.
                    SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    LogUtil.e(TAG, "SUPPLICANT_STATE_CHANGED_ACTION = " + supl_state);

                    // On Wi-Fi disconnect the toast appears only if the player was playing and the
                    // registered screen is stopped or paused, but the player is dropped and the
                    // box marked unconnected in every case. With the connect state false, the next
                    // play request fails fast with the find-box toast instead of querying the box.
                    if (supl_state == SupplicantState.DISCONNECTED) {
                        // 103: player started
                        if(UserDataManager.instance().getPlayer() != null
                                && UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_STARTED
                            && mActivity != null
                            && (((RemoconFragmentActivity) mActivity).getActivityState() == RemoconFragmentActivity.ACTIVITY_STATE.ACTIVITY_STOP
                                || ((RemoconFragmentActivity) mActivity).getActivityState() == RemoconFragmentActivity.ACTIVITY_STATE.ACTIVITY_PAUSE)) {
                            Util.ShowToast(mContext, mContext.getString(R.string.popup_message_find_stb_fail));
                        }

                        UserDataManager.instance().destroyPlayer();

                        if (mRemoteController.getDeviceInfo() != null) {
                            mRemoteController.getDeviceInfo().setConnectState(false);
                        }

                        // Called for its notification refresh; its result is ignored here because
                        // the listener is checked directly, so the WIFI_OFF event also reaches a
                        // listener registered from a screen other than RemoconActivity.
                        CheckActivityUI();
                        if(mListener != null){
                            mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_WIFI_OFF);
                        }

                    } else if (supl_state == SupplicantState.COMPLETED) {
                        // setting
                        if(mActivity != null){
                            // Only the setting screen is told that Wi-Fi came back; other screens
                            // get nothing on COMPLETED.
                            String activityName = mActivity.getClass().getSimpleName();
                            if (activityName.equals(SettingActivity.class.getSimpleName()) && mListener != null) {
                                mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_WIFI_ON);
                            }
                        }
                    }

                    break;
                }

                case HEADSET_PLUG_ACTION: {
                    // The headset-plug broadcast carries 1 in "state" when plugged and 0 when
                    // unplugged; a missing extra defaults to 0 and counts as unplugged.
                    mIsEarphoneOn = intent.getIntExtra("state", 0) > 0;
                    LogUtil.e(TAG, "earphone state : " + (mIsEarphoneOn ? "On" : "Off"));

                    // One-shot skip: while the preference is true, this broadcast is consumed and
                    // the preference cleared, so exactly one headset event is ignored before
                    // normal handling resumes.
                    if (UserDataManager.instance().getBoolean("pref_start_on_earphone")) {
                        UserDataManager.instance().putBoolean("pref_start_on_earphone", false);
                        break;
                    }

                    // Plugging in while already playing does nothing. Otherwise a plug-in asks to
                    // play and an unplug asks to stop; for example, unplugging during playback
                    // calls REMODIOIntentPlay(false), and the stop handler pauses the player.
                    if (mIsEarphoneOn && GetRemodioState()) {
                        break;
                    }

                    REMODIOIntentPlay(mIsEarphoneOn);
                    break;
                }

                case CALL_IN_STATE: {
                    // Stops only if the player is actually started; the stop handler repeats that
                    // check, so this guard just avoids an empty message.
                    if (GetRemodioState()) {
                        REMODIOIntentPlay(false);
                    }
                    break;
                }

                case BLUETOOTH_STATE_CHANGED: {
                    break;
                }

                case RSSI_CHANGED_ACTION: {
                    // RSSI broadcasts can arrive while Wi-Fi is being turned off, so the reading
                    // is taken only when Wi-Fi is enabled.
                    if (!SystemUtil.isEnableWiFi(mContext)) break;

                    final WifiManager wmgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    final int nPower = wmgr.getConnectionInfo().getRssi();

                    LogUtil.e(TAG, "wifi power = " + nPower);
                    // RSSI is in dBm, so -80 is weaker than -75 and triggers the watch.
                    // weakWifiChkTimer only builds the timer, so start must be called here; the
                    // null check keeps one watch running at a time, because onFinish and
                    // onDestroyEvent set the field back to null.
                    if (nPower < -75) {
                        if (mCountTimer == null) {
                            weakWifiChkTimer();
                            mCountTimer.start();
                        } else {
                            LogUtil.e(TAG, "already timer ");
                        }
                    }

                    break;
                }

                // The notification is posted only while the player is started, so these three
                // actions normally reach the stop branch of REMODIOBtnPlay. Swiping the
                // notification away therefore pauses playback as well. Nothing happens when no
                // screen is registered.
                case NOTIFICATION_PLAY_BTN:
                case NOTIFICATION_CLOSE_BTN:
                case NOTIFICATION_DISMISS: {
                    // remodio state check and control
                    if (mActivity != null)
                        REMODIOBtnPlay();

                    break;
                }

                case SHUTDOWN: {
                    // Drops the player as the device shuts down; the case then falls into default,
                    // which only breaks.
                    UserDataManager.instance().destroyPlayer();
                }

                default:
                    break;
            }
        }
    };

    /**
     * Loss of focus, whether short or permanent, pauses playback with a toast. A later gain
     * resumes only when a call caused the pause: the flag is cleared before
     * REMODIOIntentPlay(true) so the resume runs once, and any pending AudioCheckAsync wait is
     * stopped so it cannot request play a second time.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtil.e(TAG, "onAudioFocusChange : " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    LogUtil.e(TAG, "onAudioFocusChange : LOSS_TRANSIENT");

                    if (GetRemodioState()) {
                        Util.ShowToast(mContext, mContext.getString(R.string.err_msg_earphone_call_media));
                        REMODIOIntentPlay(false);
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    LogUtil.e(TAG, "onAudioFocusChange : LOSS");

                    if (GetRemodioState()) {
                        Util.ShowToast(mContext, mContext.getString(R.string.err_msg_earphone_call_media));
                        REMODIOIntentPlay(false);
                    }

                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    LogUtil.e(TAG, "onAudioFocusChange : GAIN_TRANSIENT");

                    // Already playing: returns straight out and leaves mLastListeningState as it
                    // was.
                    if(GetRemodioState()){
                        return;
                    }

                    if (mLastListeningState) {
                        mLastListeningState = false;
                        REMODIOIntentPlay(true);

                        if (mAudioChecker != null) {
                            mAudioChecker.setFlag(false);
                            mAudioChecker = null;
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    LogUtil.e(TAG, "onAudioFocusChange : GAIN");

                    if(GetRemodioState()){
                        return;
                    }

                    if (mLastListeningState) {
                        mLastListeningState = false;
                        REMODIOIntentPlay(true);

                        if (mAudioChecker != null) {
                            mAudioChecker.setFlag(false);
                            mAudioChecker = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ringing and off-hook both pause playback. Because mLastListeningState is set before the stop
     * request, a ringing event followed by off-hook pauses and toasts only once. The idle state is
     * ignored here; playback comes back through the audio-focus gain path instead.
     */
    private PhoneStateListener mTelephoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            LogUtil.e(TAG, "onCallStateChanged : " + state);

            if (TelephonyManager.CALL_STATE_OFFHOOK == state || TelephonyManager.CALL_STATE_RINGING == state) {
                if(mLastListeningState){
                    return;
                }

                // stop listening while a call is active
                if (GetRemodioState()) {
                    Util.ShowToast(mContext, mContext.getString(R.string.err_msg_earphone_call_media));
                    mLastListeningState = true;
                    REMODIOIntentPlay(false);
                }
            }
        }
    };

    //--------------------------------------------------------------------------------------------//
    //  Handler
    //--------------------------------------------------------------------------------------------//
    @SuppressLint("HandlerLeak")
    private Handler mREMODIOCheckHandler = new Handler() {
        // First stage, what = REMODIO_CHECKER_STB_STATE: asks the box for its state and vets the
        // reply. Second stage, what = REMODIO_CHECKER_MEDIA_PLAY_STATE: starts or creates the
        // player and sends the start logs. Example: REMODIOBtnPlay calls checkProcess(1,
        // REMODIO_BTN_PLAY, 1); this handler sends the STB_STATE request; a clean reply calls
        // checkProcess(2, same obj, 1); the second run sets check and reaches the play code below.
        public void handleMessage(final Message msg) {
            Object obj = msg.obj;
            int what  = msg.what;
            RemoconManager.REMODIO_METHOD_ID nStatus = null;
            boolean check = false;
            switch (what) {
                case REMODIO_CHECKER_STB_STATE:{
                    nStatus = RemoconManager.REMODIO_METHOD_ID.REMODIO_STB_STATE;
                    break;
                }

                case REMODIO_CHECKER_MEDIA_PLAY_STATE:{
                    check = true;
                    break;
                }
            }

            if(check){
                // The bluetooth popup can open for button and intent plays alike, whenever the
                // adapter is on; it does not block playback.
                ShowBluetoothDialog();
                // msg.obj is unboxed to int for the comparison. Only button presses check for an
                // earphone, and a missing one only raises a toast: playback still goes on.
                if ((Integer) obj == REMODIO_BTN_PLAY) {
                    // a connected bluetooth headset counts as an earphone
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    boolean bluetoothConnected = false;
                    if (adapter != null && adapter.isEnabled() && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                        bluetoothConnected = true;
                    }
                    mIsEarphoneOn = mIsEarphoneOn || bluetoothConnected;

                    if(!mIsEarphoneOn){
                        Util.ShowToast(mContext, getString(R.string.err_msg_earphone_state_on));
                    }
                }

                // The connect log is sent before the player is started or created, so it is
                // recorded even if creation then fails.
                mRemoteController.sendStbLogEvent(RemoconManager.STB_LOG_EARPHONE_CONNECTED, "", null);
                // 107: player destroyed
                if(UserDataManager.instance().getPlayer() != null && UserDataManager.instance().getPlayer().getState() != REMODIOPlayer.REMODIO_PLAYER_DESTROYED){
                    mREMODIOPlayHandler.sendEmptyMessage(0);
                }
                else{

                    String hostAddr = mRemoteController.getDeviceInfo().getHostAddress();
                    try {

                        UserDataManager.instance().createPlayer(REMODIOStatus.REMODIO_PORT, hostAddr, mREMODIOListener);
                    } catch (SocketException e) {
                        // A socket failure reports earphone off and returns before any traffic or
                        // category log is sent.
                        LogUtil.e(TAG, e.getMessage());

                        if(CheckActivityUI()){
                            mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                        }

                        return;
                    }
                }

                // Page to log: for the remote screen, stopped maps to EH011, otherwise its current
                // page index; for the setting screen, stopped maps to EH011, otherwise EH010; any
                // other screen or none gives null. The stop handler repeats the same rule for its
                // own log.
                final ServerManager.ACTION_MENU page;
                if(mActivity != null){
                    final String activityName = mActivity.getClass().getSimpleName();
                    if (activityName.equals(RemoconActivity.class.getSimpleName())) {
                        page = ((RemoconActivity) mActivity).getActivityState() == RemoconFragmentActivity.ACTIVITY_STATE.ACTIVITY_STOP ? ServerManager.ACTION_MENU.EH011 : ((RemoconActivity) mActivity).getPageIndex();
                    } else if (activityName.equals(SettingActivity.class.getSimpleName())) {
                        page = ((SettingActivity) mActivity).getActivityState() == RemoconFragmentActivity.ACTIVITY_STATE.ACTIVITY_STOP ? ServerManager.ACTION_MENU.EH011 : ServerManager.ACTION_MENU.EH010;
                    } else {
                        page = null;
                    }
                } else {
                    page = null;
                }

                ServerManager.getInstance().sendTrafficLog(mRemoteController.getDeviceInfo(), ServerManager.ACTION_START.PRESS, ServerManager.ACTION_TARGET.G003, page, 0);

                // The category is the constant's own name for the eight listed pages; a null page
                // or any other constant leaves it empty.
                String category = "";
                if (page != null) {
                    switch (page) {
                        case EH002: {
                            category = "EH002";
                            break;
                        }

                        case EH004: {
                            category = "EH004";
                            break;
                        }

                        case EH006: {
                            category = "EH006";
                            break;
                        }

                        case EH007: {
                            category = "EH007";
                            break;
                        }

                        case EH008: {
                            category = "EH008";
                            break;
                        }

                        case EH009: {
                            category = "EH009";
                            break;
                        }

                        case EH010: {
                            category = "EH010";
                            break;
                        }

                        case EH011: {
                            category = "EH011";
                            break;
                        }
                    }
                }

                mRemoteController.sendStbLogEvent(RemoconManager.STB_LOG_CTC_SENT, category, null);
            }
            else if (nStatus != null) {
                // Checks run in a fixed order: sleep mode, then long-distance setting, then the
                // box's hardware earphone. A missing key gives a network-error toast; "on", or
                // "connect" for the earphone, gives its own message; each ends the request with
                // EARPHONE_OFF. Only a reply like {STB_SLEEP_MODE_STATE=off,
                // LONG_DISTANCE_SETTING_RESULT=off, REMODIO_HARWARE_EARPHONE_STATE=disconnect}
                // reaches the second stage.
                mRemoteController.requestRemodioCommand(nStatus, new RemoconManager.RemodioListener() {

                    @Override
                    public void onRemodioCallback(boolean success, RemoconManager.REMODIO_METHOD_ID id, Object result) {
                        if (success) {
                            if (id == RemoconManager.REMODIO_METHOD_ID.REMODIO_STB_STATE) {
                                if (result != null) {

                                    // Unchecked cast: the STB_STATE reply is taken to be a map of
                                    // string keys to string values.
                                    Hashtable<String, String> ret = (Hashtable<String, String>) result;
                                    if (ret != null && ret.size() >= 1) {
                                        // stb sleep state
                                        final String sleepState = ret.get("STB_SLEEP_MODE_STATE");
                                        if (sleepState != null) {

                                            if (sleepState.equalsIgnoreCase("on")) {
                                                mToastHandler.sendEmptyMessage(REMODIOStatus.REMODIO_STB_SLEEP_MODE);

                                                if (CheckActivityUI()) {
                                                    mListener.OnREMODIOServiceCallback(
                                                            ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                                                }

                                                return;
                                            }
                                        } else {
                                            mToastHandler.sendEmptyMessage(REMODIOStatus.REMODIO_STB_NETWORK_ERR);

                                            if (CheckActivityUI()) {
                                                mListener.OnREMODIOServiceCallback(
                                                        ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                                            }

                                            return;
                                        }

                                        // long distance setting
                                        final String longDistState = ret.get("LONG_DISTANCE_SETTING_RESULT");
                                        if (longDistState != null) {

                                            if (longDistState.equalsIgnoreCase("on")) {
                                                mToastHandler.sendEmptyMessage(REMODIOStatus.REMODIO_STB_DISITANCE_VOICE_ON);

                                                if (CheckActivityUI()) {
                                                    mListener.OnREMODIOServiceCallback(
                                                            ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                                                }

                                                return;
                                            }
                                        } else {
                                            mToastHandler.sendEmptyMessage(REMODIOStatus.REMODIO_STB_NETWORK_ERR);

                                            if (CheckActivityUI()) {
                                                mListener.OnREMODIOServiceCallback(
                                                        ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                                            }

                                            return;
                                        }

                                        // stb-earphone helthy state
                                        final String earphoneStb = ret.get("REMODIO_HARWARE_EARPHONE_STATE");
                                        if (earphoneStb != null) {

                                            if (earphoneStb.equalsIgnoreCase("connect")) {
                                                // A busy box earphone is shown as a popup through
                                                // the status-error handler rather than a toast; that
                                                // handler queries the box once more before showing
                                                // it.
                                                mREMODIOStatusErrorHandler.sendEmptyMessage(REMODIOStatus.REMODIO_CURRENT_STB_PLAYING);

                                                if (CheckActivityUI()) {
                                                    mListener.OnREMODIOServiceCallback(
                                                            ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                                                }

                                                return;
                                            }

                                        } else {
                                            mToastHandler.sendEmptyMessage(REMODIOStatus.REMODIO_STB_NETWORK_ERR);

                                            if (CheckActivityUI()) {
                                                mListener.OnREMODIOServiceCallback(
                                                        ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                                            }

                                            return;
                                        }

                                        // Second stage is queued with the same obj, so the
                                        // button-versus-intent distinction survives into the play
                                        // code.
                                        checkProcess(REMODIO_CHECKER_MEDIA_PLAY_STATE, obj, HANDLER_DELAY_DEFAULT);
                                    } else {
                                        //stb response fail
                                        mToastHandler.sendEmptyMessage(REMODIOStatus.REMODIO_STB_NETWORK_ERR);
                                        if (CheckActivityUI()) {
                                            mListener.OnREMODIOServiceCallback(
                                                    ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                                        }
                                    }
                                } else {
                                    //stb response fail
                                    mToastHandler.sendEmptyMessage(REMODIOStatus.REMODIO_STB_NETWORK_ERR);
                                    if (CheckActivityUI()) {
                                        mListener.OnREMODIOServiceCallback(
                                                ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                                    }
                                }
                            }
                        } else {
                            // Any failed request is treated as a lost box connection: the connect
                            // state is cleared and WIFI_OFF sent, so later plays fail fast until
                            // the connection is marked again.
                            if (mRemoteController.getDeviceInfo() != null) {
                                mRemoteController.getDeviceInfo().setConnectState(false);
                            }

                            CheckActivityUI();
                            if(mListener != null) {
                                mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_WIFI_OFF);
                            }
                        }
                    }
                });
            }

            super.handleMessage(msg);
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mREMODIOPlayHandler = new Handler() {
        // Start outcomes arrive later through onStartEvent. An IllegalStateException from start
        // means the player can't be used: it is dropped, the screen shows off, and the error
        // handler looks up the play count to pick a popup or a toast.
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            try {
                if(UserDataManager.instance().getPlayer() != null) {
                    UserDataManager.instance().getPlayer().start();
                }
            } catch (IllegalStateException e){
                if(UserDataManager.instance().getPlayer() != null) {
                    UserDataManager.instance().destroyPlayer();
                }

                if (CheckActivityUI()) {
                    mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                }

                mREMODIOErrorHandler.sendEmptyMessage(0);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mREMODIOStopHandler = new Handler() {
        // Does nothing unless the player is started, which also guarantees getPlayer() is non-null
        // for the pause. mActivity is copied first so the page is worked out from a single
        // reference even if SetServiceListener changes it. The pause result comes back through
        // onPauseEvent.
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            if (GetRemodioState()) {
                Activity activity = mActivity;
                mRemoteController.sendStbLogEvent(RemoconManager.STB_LOG_EARPHONE_DISCONNECTED, "", null);
                UserDataManager.instance().getPlayer().pause();
                final ServerManager.ACTION_MENU page;
                if(activity != null) {
                    String activityName = activity.getClass().getSimpleName();
                    if (activityName.equals(RemoconActivity.class.getSimpleName())) {
                        page = ((RemoconActivity) activity).getActivityState() == RemoconFragmentActivity.ACTIVITY_STATE.ACTIVITY_STOP ? ServerManager.ACTION_MENU.EH011 : ((RemoconActivity) activity).getPageIndex();
                    } else if (activityName.equals(SettingActivity.class.getSimpleName())) {
                        page = ((SettingActivity) activity).getActivityState() == RemoconFragmentActivity.ACTIVITY_STATE.ACTIVITY_STOP ? ServerManager.ACTION_MENU.EH011 : ServerManager.ACTION_MENU.EH010;
                    } else {
                        page = null;
                    }
                } else {
                    page = null;
                }

                ServerManager.getInstance().sendTrafficLog(mRemoteController.getDeviceInfo(), ServerManager.ACTION_START.PRESS, ServerManager.ACTION_TARGET.G004, page, 0);

                String category = "";
                if (page != null) {
                    switch (page) {
                        case EH002: {
                            category = "EH002";
                            break;
                        }
                        case EH004: {
                            category = "EH004";
                            break;
                        }
                        case EH006: {
                            category = "EH006";
                            break;
                        }
                        case EH007: {
                            category = "EH007";
                            break;
                        }
                        case EH008: {
                            category = "EH008";
                            break;
                        }
                        case EH009: {
                            category = "EH009";
                            break;
                        }
                        case EH010: {
                            category = "EH010";
                            break;
                        }
                        case EH011: {
                            category = "EH011";
                            break;
                        }
                    }
                }

                mRemoteController.sendStbLogEvent(RemoconManager.STB_LOG_CTC_SENT, category, null);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mREMODIOErrorHandler = new Handler() {
        // Takes no status code; showRemodioErrPopup() chooses between the user-count popup and the
        // create-error toast from the box's play count.
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            showRemodioErrPopup();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mREMODIOStatusErrorHandler = new Handler() {
        // msg.what is the status code itself, such as the NETWORK_BAD or NOT_FOUND service codes,
        // and it becomes the popup text.
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            showRemodioErrPopup(msg.what);
        }
    };

    // REMODIO player events: ready 101, started 103, paused 105, destroyed 107
    private REMODIOPlayerListener mREMODIOListener = new REMODIOPlayerListener() {
        // A created code makes the play handler start the new player; any other code drops the
        // player, shows off, and runs the play-count error flow.
        @Override
        public void onCreateEvent(final int code) {
            LogUtil.e(TAG, "onCreateEvent >> " + REMODIOStatus.REMODIOStatusString(mContext, code));
            if (code == REMODIOPlayer.REMODIO_PLAYER_CREATED) {
                mREMODIOPlayHandler.sendEmptyMessage(0);
            } else {
                UserDataManager.instance().destroyPlayer();

                if (CheckActivityUI()) {
                    mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                }

                mREMODIOErrorHandler.sendEmptyMessage(0);
            }
        }

        // On a start, the paused flag is cleared so service-state events are handled again, and
        // audio focus is requested so later loss callbacks can pause playback. Any other code
        // drops the player and toasts that code's text.
        @Override
        public void onStartEvent(final int code) {
            LogUtil.e(TAG, "onStartEvent >> " + REMODIOStatus.REMODIOStatusString(mContext, code));
            if (code == REMODIOPlayer.REMODIO_PLAYER_STARTED) {
                mPlayerPaused = false;
                mAudioMng.requestAudioFocus(mAudioListener, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);

                if (CheckActivityUI()) {
                    mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_ON);
                }
            } else {
                UserDataManager.instance().destroyPlayer();

                if (CheckActivityUI()) {
                    mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                }

                mToastHandler.sendEmptyMessage(code);
            }
        }

        // On a pause, mPlayerPaused is set so service-state events that follow this pause are
        // ignored; any other code drops the player and toasts it.
        @Override
        public void onPauseEvent(final int code) {
            LogUtil.e(TAG, "onPauseEvent >> " + REMODIOStatus.REMODIOStatusString(mContext, code));
            if (code == REMODIOPlayer.REMODIO_PLAYER_PAUSED) {
                mPlayerPaused = true;

                if (CheckActivityUI()) {
                    mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                }
            } else {
                UserDataManager.instance().destroyPlayer();

                if (CheckActivityUI()) {
                    mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                }

                mToastHandler.sendEmptyMessage(code);
            }
        }

        // During service teardown the EARPHONE_OFF event is held back. The weak-Wi-Fi timer is
        // cancelled for any destroy code, so it cannot fire later and drop a player that no longer
        // exists.
        @Override
        public void onDestroyEvent(final int code) {
            LogUtil.e(TAG, "onDestroyEvent >> " + REMODIOStatus.REMODIOStatusString(mContext, code));
            if (code == REMODIOPlayer.REMODIO_PLAYER_DESTROYED) {
                if (!mIsDestroyWork && CheckActivityUI()) {
                    mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                }
            }

            if (mCountTimer != null) {
                mCountTimer.cancel();
                mCountTimer = null;
            }
        }

        // Events the box side sends while a player exists; they are acted on only while this
        // service has not paused the player itself.
        @Override
        public void onServiceStateEvent(final int code) {
            LogUtil.e(TAG, "onServiceStateEvent >> " + REMODIOStatus.REMODIOStatusString(mContext, code));
            switch (code) {
                case REMODIOPlayer.REMODIO_SERVICE_DESTROYED: {
                    // A service that reports 204 after this service paused the player is left alone.
                    if(!mPlayerPaused){
                        UserDataManager.instance().destroyPlayer();

                        if (CheckActivityUI()) {
                            mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                        }

                        mToastHandler.sendEmptyMessage(REMODIOPlayer.REMODIO_PLAYER_DESTROY_ERROR);
                    }

                    break;
                }

                // When the box side starts and its hardware earphone reads "disconnect" while an
                // earphone is on here, the SERVICE_STARTED status text is toasted. A failed
                // request marks the connection lost.
                case REMODIOPlayer.REMODIO_SERVICE_STARTED: {
                    if (!mPlayerPaused) {
                        mRemoteController.requestRemodioCommand(REMODIO_METHOD_ID.REMODIO_STB_STATE, new RemoconManager.RemodioListener() {
                            @Override
                            public void onRemodioCallback(boolean success, RemoconManager.REMODIO_METHOD_ID id, Object result) {
                                if (success) {
                                    if (id == RemoconManager.REMODIO_METHOD_ID.REMODIO_STB_STATE) {
                                        if (result != null) {
                                            Hashtable<String, String> ret = (Hashtable<String, String>) result;
                                            LogUtil.d(TAG, "\uc774\uc5b4\ud3f0 \ub4e3\uae30 \uc0c1\ud0dc \ubcc0\ud654" + ret);
                                            final String earphoneState = ret.get("REMODIO_HARWARE_EARPHONE_STATE");
                                            if (earphoneState != null) {
                                                if (earphoneState.equalsIgnoreCase("disconnect")) {

                                                    if (mIsEarphoneOn) {
                                                        mToastHandler.sendEmptyMessage(REMODIOPlayer.REMODIO_SERVICE_STARTED);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (mRemoteController.getDeviceInfo() != null) {
                                        mRemoteController.getDeviceInfo().setConnectState(false);
                                    }

                                    CheckActivityUI();
                                    if(mListener != null){
                                        mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_WIFI_OFF);
                                    }
                                }
                            }
                        });
                    }

                    break;
                }

                // The box side paused the player first, so the local player is paused to match; a
                // throw from pause ends the handling. With Wi-Fi on, the box is asked why, and
                // sleep mode or a connected box earphone each give a toast. With Wi-Fi off, the
                // access-point popup opens and its tag-1 button sends WIFI_OFF. When this service
                // had already paused the player, the event only toasts its code.
                case REMODIOPlayer.REMODIO_SERVICE_PAUSED: {
                    LogUtil.d("state: 203");
                    if (!mPlayerPaused) {
                        LogUtil.d("state: " + mPlayerPaused);
                        try {
                            UserDataManager.instance().getPlayer().pause();
                        } catch (IllegalStateException e) {
                            break;
                        }

                        if (SystemUtil.isEnableWiFi(mContext)) {
                            LogUtil.d("state: wifi true");
                            mRemoteController.requestRemodioCommand(REMODIO_METHOD_ID.REMODIO_STB_STATE, new RemoconManager.RemodioListener() {
                                @Override
                                public void onRemodioCallback(boolean success, RemoconManager.REMODIO_METHOD_ID id, Object result) {
                                    LogUtil.d("state: " + success);

                                    if (success) {
                                        if (id == RemoconManager.REMODIO_METHOD_ID.REMODIO_STB_STATE) {
                                            if (result != null) {
                                                final Hashtable<String, String> ret = (Hashtable<String, String>) result;
                                                final String sleepState = ret.get("STB_SLEEP_MODE_STATE");

                                                if (sleepState != null) {
                                                    LogUtil.d("STB_SLEEP_MODE_STATE : " + sleepState);
                                                    if (sleepState.equalsIgnoreCase("on")) {
                                                        mToastHandler.sendEmptyMessage(REMODIOStatus.REMODIO_STB_SLEEP_MODE);
                                                    }
                                                }

                                                final String earphoneState = ret.get("REMODIO_HARWARE_EARPHONE_STATE");
                                                if (earphoneState != null) {

                                                    if (earphoneState.equalsIgnoreCase("connect")) {
                                                        mToastHandler.sendEmptyMessage(REMODIOStatus.REMODIO_STB_PLAYING_MOBILE_STOP);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (mRemoteController.getDeviceInfo() != null) {
                                            mRemoteController.getDeviceInfo().setConnectState(false);
                                        }

                                        CheckActivityUI();
                                        if(mListener != null){
                                            mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_WIFI_OFF);
                                        }
                                    }
                                }
                            });
                        } else {
                            LogUtil.d("state: wifi false");

                            Util.ShowAPPopup(mContext, mActivity, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if ((Integer) view.getTag() == 1) {
                                        if (CheckActivityUI()) {
                                            mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_WIFI_OFF);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        mToastHandler.sendEmptyMessage(code);
                    }

                    break;
                }

                // EARPHONE_OFF is sent first so the screen updates even if the pause throws. The
                // player is paused and destroyed only when it is playing; the popup for the code
                // follows, and a throw skips it.
                case REMODIOPlayer.REMODIO_SERVICE_NETWORK_BAD:
                case REMODIOPlayer.REMODIO_SERVICE_NOT_FOUND: {
                    if (CheckActivityUI()) {
                        mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                    }

                    if (GetRemodioState()) {
                        try {
                            // The pause's error event may drop the held player meanwhile.
                            REMODIOPlayer player = UserDataManager.instance().getPlayer();
                            player.pause();
                            player.destroy();
                            mREMODIOStatusErrorHandler.sendEmptyMessage(code);
                        } catch (IllegalStateException e) {
                            break;
                        }
                    }

                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    /**
     * Rebuilds the notification from scratch on every message. API 21 to 25 uses the compat
     * builder and plain notify; API 26 and up creates the channel and also enters or leaves the
     * foreground state; below 21 nothing is posted. The notification is shown only while the
     * player is started and removed otherwise.
     */
    private Handler mNotificationPlayState = new Handler() {
        @Override
        public void handleMessage(final Message msg) {

            final RemoteViews remoteView = CreateNotiContentView();

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O){
                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext, Constants.CHANNEL_ID)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.mipmap.icon_status_bar);

                notiBuilder.setContent(remoteView);

                Intent dismissIntent = new Intent(INTENT_NOTIFICATION_DISMISS).setPackage(getPackageName());

                PendingIntent dismissPendingIntent = null;
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    dismissPendingIntent = PendingIntent.getBroadcast(mContext, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    dismissPendingIntent = PendingIntent.getBroadcast(mContext, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                if (dismissPendingIntent != null) {
                    notiBuilder.setDeleteIntent(dismissPendingIntent);
                }

                // Tapping reopens the registered screen if it is RemoconActivity or
                // SettingActivity, or the intro screen when none is registered; any other
                // registered class leaves the notification with no tap action.
                Intent intent = null;
                if (mActivity != null) {
                    if (mActivity.getClass() == RemoconActivity.class) {
                        intent = new Intent(REMODIOService.this, RemoconActivity.class);
                    } else if (mActivity.getClass() == SettingActivity.class) {
                        intent = new Intent(REMODIOService.this, SettingActivity.class);
                    }
                } else {
                    intent = new Intent(REMODIOService.this, IntroActivity.class);
                }

                if (intent != null) {
                    PendingIntent activityPendingIntent = null;
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        activityPendingIntent = PendingIntent.getActivity(REMODIOService.this, 0, intent, PendingIntent.FLAG_MUTABLE);
                    }else{
                        activityPendingIntent = PendingIntent.getActivity(REMODIOService.this, 0, intent, 0);
                    }
                    notiBuilder.setContentIntent(activityPendingIntent);
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // A missing player cancels the notification before any state is read, so getState
                // is reached only for a live player.
                if (UserDataManager.instance().getPlayer() == null) {
                    notificationManager.cancel(NOTIFICATION_ID);
                } else if (UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_STARTED) {
                    remoteView.setTextViewText(R.id.noti_state_text, mContext.getString(R.string.noti_earphone_play));
                    remoteView.setImageViewResource(R.id.noti_play_btn, R.mipmap.img_noti_pause);

                    notiBuilder.setTicker(mContext.getString(R.string.noti_earphone_play));
                    notificationManager.notify(NOTIFICATION_ID, notiBuilder.build());
                } else {
                    notificationManager.cancel(NOTIFICATION_ID);
                }
            }
            else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                // Re-creating a channel with an id that already exists is allowed, so running this
                // on every refresh does not add channels.
                final String CHANNEL_ID = "com.priralio.alonelisten.remodio";

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "title",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);

                Notification.Builder notiBuilder = new Notification.Builder(mContext, CHANNEL_ID)
                        .setContentTitle("")
                        .setContentText("")
                        .setSmallIcon(R.mipmap.icon_status_bar)
                        .setCustomContentView(remoteView)
                        .setAutoCancel(true);

                Intent dismissIntent = new Intent(INTENT_NOTIFICATION_DISMISS).setPackage(getPackageName());

                PendingIntent dismissPendingIntent = null;
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    dismissPendingIntent = PendingIntent.getBroadcast(mContext, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    dismissPendingIntent = PendingIntent.getBroadcast(mContext, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                if (dismissPendingIntent != null) {
                    notiBuilder.setDeleteIntent(dismissPendingIntent);
                }

                Intent intent = null;
                if (mActivity != null) {
                    if (mActivity.getClass() == RemoconActivity.class) {
                        intent = new Intent(REMODIOService.this, RemoconActivity.class);
                    } else if (mActivity.getClass() == SettingActivity.class) {
                        intent = new Intent(REMODIOService.this, SettingActivity.class);
                    }
                } else {
                    intent = new Intent(REMODIOService.this, IntroActivity.class);
                }

                if (intent != null) {
                    PendingIntent activityPendingIntent = null;
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        activityPendingIntent = PendingIntent.getActivity(REMODIOService.this, 0, intent, PendingIntent.FLAG_MUTABLE);
                    }else{
                        activityPendingIntent = PendingIntent.getActivity(REMODIOService.this, 0, intent, 0);
                    }
                    notiBuilder.setContentIntent(activityPendingIntent);
                }

                if (UserDataManager.instance().getPlayer() == null) {
                    notificationManager.cancel(NOTIFICATION_ID);
                    // STOP_FOREGROUND_REMOVE also removes the foreground notification.
                    stopForeground(STOP_FOREGROUND_REMOVE);
                } else if (UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_STARTED) {
                    remoteView.setTextViewText(R.id.noti_state_text, mContext.getString(R.string.noti_earphone_play));
                    remoteView.setImageViewResource(R.id.noti_play_btn, R.mipmap.img_noti_pause);

                    notiBuilder.setTicker(mContext.getString(R.string.noti_earphone_play));
                    StatusBarNotification[] statusNotifications = notificationManager.getActiveNotifications();

                    // getActiveNotifications lists this app's posted notifications, so the
                    // notification is posted and the service made foreground only when none is
                    // showing; while one is, a refresh leaves it as it was.
                    if(statusNotifications.length == 0){
                        notificationManager.notify(NOTIFICATION_ID, notiBuilder.build());
                        startForeground(NOTIFICATION_ID, notiBuilder.build());
                    }
                } else {
                    notificationManager.cancel(NOTIFICATION_ID);
                    stopForeground(STOP_FOREGROUND_REMOVE);
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * msg.what is a status code, not a message id; REMODIOStatusString turns it into the toast
     * text.
     */
    private Handler mToastHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            final String msgString = REMODIOStatus.REMODIOStatusString(mContext, msg.what);

            LogUtil.d("remodio message: " + msgString);

            Util.ShowToast(mContext, msgString);

            super.handleMessage(msg);
        }
    };

    /**
     * Waits one second, then polls isMusicActive once a second until other audio stops, and then
     * asks to play. Returns false when stopped by setFlag, so a cancelled wait never starts
     * playback. onPostExecute runs on the main thread and clears mAudioChecker.
     */
    private class AudioCheckAsync extends AsyncTask<Void, Void, Boolean>{
        private boolean mFlag = true;

        /**
         * Ends both wait loops at their next check of mFlag; the task then returns false and no
         * play is requested.
         */
        public void setFlag(final boolean flag){
            mFlag = false;
        }

        @Override
        protected void onPreExecute(){
            LogUtil.e(TAG, "================= AudioCheckAsync start =================");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean nRet = false;

            while(mFlag){
                try {
                    // One fixed one-second pause; an interrupt skips the break and sleeps again
                    // while mFlag holds.
                    Thread.sleep(1000);
                    break;
                } catch (InterruptedException e) {

                }
            }

            // wait until other music playback stops
            while(mFlag){
                // Checked about once a second: as soon as no music stream is active the result
                // turns true.
                if(mAudioMng.isMusicActive()){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                    }
                }
                else{
                    nRet = true;
                    break;
                }
            }

            return nRet;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            LogUtil.e(TAG, "================= AudioCheckAsync end =================");

            if(result){
                REMODIOIntentPlay(true);
            }

            mAudioChecker = null;
            super.onPostExecute(result);
        }
    }

    /**
     * mContext is set first because the receiver and every listener read it. Audio focus is
     * requested at once so loss callbacks can arrive before the first play. The headset-plug
     * broadcast is sticky, so the receiver gets the last plug state right after it is registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.e(TAG, "onCreate");
        mContext = this;

        // broadcast reciever register
        IntentFilter filter = new IntentFilter();
        // earphone plug
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // bluetooth state
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // wifi state
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // wifi --> disconnected
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // wifi signal strength
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // notification player action
        filter.addAction(INTENT_NOTIFICATION_PLAY_BTN);
        // notification player stop
        filter.addAction(INTENT_NOTIFICATION_CLOSE_BTN);
        // notification player dismiss
        filter.addAction(INTENT_NOTIFICATION_DISMISS);
        // shut down
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mFilterListener, filter);

        mAudioMng = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioMng.requestAudioFocus(mAudioListener, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);

        mTelephoneMng = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // call state check
        mTelephoneMng.listen(mTelephoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * mIsDestroyWork is set before the player is dropped so its destroy event sends no
     * EARPHONE_OFF and CheckActivityUI posts no notification. A playing player is paused before it
     * is destroyed, and the watcher task and Wi-Fi timer are stopped so neither acts after the
     * service ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.e(TAG, "onDestroy");
        mIsDestroyWork = true;
        mLastListeningState = false;

        if(UserDataManager.instance().getPlayer() != null){
            if(GetRemodioState()){
                UserDataManager.instance().getPlayer().pause();
            }

            UserDataManager.instance().destroyPlayer();
        }

        if(mAudioChecker != null){
            mAudioChecker.setFlag(false);
            mAudioChecker = null;
        }

        if(mCountTimer != null){
            mCountTimer.cancel();
            mCountTimer = null;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        unregisterReceiver(mFilterListener);
        // The focus and call-state listeners of onCreate are released as well.
        mAudioMng.abandonAudioFocus(mAudioListener);
        mTelephoneMng.listen(mTelephoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Runs the same player teardown as onDestroy when the app's task is swiped away, then
     * stopSelf, which leads to onDestroy; that is where the timer, receiver and listeners are
     * released.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.e(TAG, "onTaskRemoved");

        mIsDestroyWork = true;
        if(UserDataManager.instance().getPlayer() != null){
            if(GetRemodioState()){
                UserDataManager.instance().getPlayer().pause();
            }

            UserDataManager.instance().destroyPlayer();
        }

        if(mAudioChecker != null){
            mAudioChecker.setFlag(false);
            mAudioChecker = null;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        stopSelf();

        super.onTaskRemoved(rootIntent);
    }

    /**
     * START_NOT_STICKY: the system does not restart this service after killing it, so the player
     * only comes back through a new start or bind.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * In-process binder; the bound screen calls GetService to reach the public methods such as
     * SetServiceListener and REMODIOBtnPlay directly.
     */
    public class REMODIOBinder extends Binder {
        public REMODIOService GetService(){
            return REMODIOService.this;
        }
    }

    /**
     * Replaces both the screen and the listener; passing null detaches them. With a screen,
     * CheckActivityUI refreshes the notification so its tap target follows the new screen.
     */
    public void SetServiceListener(Activity activity, ServiceListener listener){
        mActivity = activity;
        mListener = listener;

        if(mActivity != null) {
            LogUtil.e(TAG, "service = " + mActivity.getClass().getSimpleName());
            CheckActivityUI();
        }
    }

    /**
     * Builds a 10 s watch that reads RSSI every 2 s but does not start it; the RSSI branch starts
     * it. Example: with ticks at roughly 10, 8, 6, 4 and 2 s left, three or more readings below
     * -75 dBm drop the player and send WIFI_POWER_LOW, while two weak readings leave it playing.
     * onFinish always resets mCountTimer so a new watch can start.
     */
    public void weakWifiChkTimer(){
        mCountTimer = new CountDownTimer(10000, 2000){
            private WifiManager wmgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            private int weakCount = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                final int nPower = wmgr.getConnectionInfo().getRssi();
                LogUtil.e(TAG, "on tick wifi power = " + nPower);

                if(nPower < -75){
                    weakCount++;
                }
            }

            @Override
            public void onFinish() {
                if(weakCount >= 3){
                    LogUtil.e(TAG, "on tick wifi weakCount = " + weakCount);
                    UserDataManager.instance().destroyPlayer();

                    if (mRemoteController.getDeviceInfo() != null) {
                        mRemoteController.getDeviceInfo().setConnectState(false);
                    }

                    CheckActivityUI();
                    if(mListener != null){
                        mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_WIFI_POWER_LOW);
                    }
                }

                mCountTimer = null;
            }
        };
    }

    /**
     * Both button intents use request code 0, but their actions differ, so they stay two separate
     * PendingIntents; FLAG_UPDATE_CURRENT reuses each one across rebuilds.
     */
    private RemoteViews CreateNotiContentView(){
        final RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_remodio_layout);

        Intent tempIntent = new Intent(INTENT_NOTIFICATION_PLAY_BTN).setPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, tempIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingIntent = PendingIntent.getBroadcast(this, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if(pendingIntent != null){
            remoteView.setOnClickPendingIntent(R.id.noti_play_btn, pendingIntent);
        }

        Intent closeIntent = new Intent(INTENT_NOTIFICATION_CLOSE_BTN).setPackage(getPackageName());
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if(pendingIntent != null){
            remoteView.setOnClickPendingIntent(R.id.noti_close_btn, pendingIntent);
        }

        return remoteView;
    }

    /**
     * A play request needs a known, connected box; otherwise it ends with a toast and EARPHONE_OFF
     * without querying. A stop request goes straight to the stop handler, which ignores it unless
     * the player is started.
     */
    public void REMODIOIntentPlay(final boolean play){
        if (play) {
            if (mRemoteController.getDeviceInfo() != null && mRemoteController.getDeviceInfo().getConnectState()) {
                checkProcess(REMODIO_CHECKER_STB_STATE, REMODIO_INTENT_PLAY, HANDLER_DELAY_DEFAULT);
            } else {
                Util.ShowToast(mContext, mContext.getString(R.string.popup_message_find_stb_fail));

                if (CheckActivityUI()) {
                    mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
                }
            }
        } else {
            mREMODIOStopHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Toggle: no player, a paused one or a destroyed one leads into the box check and play path; a
     * started player, or any other state, is sent to the stop handler.
     */
    public void REMODIOBtnPlay(){
        if (mRemoteController.getDeviceInfo() != null && mRemoteController.getDeviceInfo().getConnectState()) {
            if (UserDataManager.instance().getPlayer() != null) {
                LogUtil.e(TAG, "get state = " + UserDataManager.instance().getPlayer().getState());
            }

            // paused (105) or destroyed (107)
            if (UserDataManager.instance().getPlayer() == null || UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_PAUSED ||
                    UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_DESTROYED) {
                checkProcess(REMODIO_CHECKER_STB_STATE, REMODIO_BTN_PLAY, HANDLER_DELAY_DEFAULT);
            } else {
                mREMODIOStopHandler.sendEmptyMessage(0);
            }
        } else {
            Util.ShowToast(mContext, mContext.getString(R.string.popup_message_find_stb_fail));

            if (CheckActivityUI()) {
                mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
            }
        }
    }

    private boolean isPlayingRemodio() {
        // is other music stream is playing
        return !((mTelephoneMng != null && (mTelephoneMng.getCallState() == TelephonyManager.CALL_STATE_RINGING || mTelephoneMng.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)) ||
                (mAudioMng != null && mAudioMng.isMusicActive()));
    }

    /**
     * Carries the step in what and the button-or-intent marker in obj; a fresh Message is built
     * for each call.
     */
    private void checkProcess(final int process, final Object obj, final long delay) {
        Message msg = new Message();
        msg.what = process;
        msg.obj = obj;
        mREMODIOCheckHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Re-sends the player's current state to the screen: missing, paused or destroyed gives
     * EARPHONE_OFF, started gives EARPHONE_ON, and any other state sends nothing.
     */
    public void RefreshREMODIOImage(){
        if(UserDataManager.instance().getPlayer() == null || UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_PAUSED || UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_DESTROYED){
            if(CheckActivityUI()){
                mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_OFF);
            }
        }
        else if(UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_STARTED){
            if(CheckActivityUI()){
                mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_EARPHONE_ON);
            }
        }
    }

    /**
     * Two jobs: refreshes the notification unless the service is shutting down or no screen is
     * registered, and returns true only when the registered screen is RemoconActivity and a
     * listener is set. Callers use true as the guard before calling mListener, so events sent this
     * way reach the remote screen only.
     */
    private boolean CheckActivityUI() {
        mEventByUser = true;

        if(!mIsDestroyWork && mActivity != null) {
            mNotificationPlayState.sendEmptyMessage(0);
        }

        if(mActivity == null){
            return false;
        }
        else{
            String activityName = mActivity.getClass().getSimpleName();
            if(activityName.equals(RemoconActivity.class.getSimpleName()) && mListener != null){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Opens only when bluetooth is on, a screen is registered and the popup isn't already showing.
     * The settings button (tag 0) opens bluetooth settings with FLAG_ACTIVITY_NEW_TASK, which a
     * start from a Service context needs, and leaves the popup open; the other button closes it.
     */
    private void ShowBluetoothDialog(){

        if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON
                && mActivity != null && mBluetoothPopup == null){
            mBluetoothPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                @Override
                public void onBackPressEvent() {
                    mBluetoothPopup.dismiss();
                    mBluetoothPopup = null;
                }
            });

            ArrayList<String> btnArray = new ArrayList<String>();
            btnArray.add(getString(R.string.setting));
            btnArray.add(getString(R.string.close));

            mBluetoothPopup.show(mActivity, getString(R.string.popup_title_bluetooth),
                    getString(R.string.err_msg_bluetooth_state_on),
                    btnArray, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if((Integer)view.getTag() == 0){
                                Intent settings = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(settings);
                            }
                            else {
                                mBluetoothPopup.dismiss();
                                mBluetoothPopup = null;
                            }
                        }
                    });
        }
    }

    /**
     * Asks the box how many devices are playing. At three or more, for example 3, the user-count
     * popup opens if a screen is registered and no error popup is showing; below three, for
     * example 2, only the create-error toast appears. The reply is unboxed to int.
     */
    private void showRemodioErrPopup(){
        mRemoteController.requestRemodioCommand(REMODIO_METHOD_ID.REMODIO_CURRENT_PLAY_COUNT, new RemoconManager.RemodioListener() {
            @Override
            public void onRemodioCallback(boolean success, REMODIO_METHOD_ID id, Object result) {
                if(success){
                    if(id == REMODIO_METHOD_ID.REMODIO_CURRENT_PLAY_COUNT){
                        if(result != null) {
                            final int cnt = (int)result;
                            LogUtil.e(TAG, "remodio count = " + cnt);
                            if(cnt >= 3){
                                if (mActivity != null && mErrPopup == null) {
                                    mErrPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                                        @Override
                                        public void onBackPressEvent() {
                                            mErrPopup.dismiss();
                                            mErrPopup = null;
                                        }
                                    });

                                    ArrayList<String> btnArray = new ArrayList<String>();
                                    btnArray.add(getString(R.string.ok));

                                    mErrPopup.show(mActivity, getString(R.string.popup_title_remodio), getString(R.string.popup_message_remodio_user_count), btnArray, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mErrPopup.dismiss();
                                            mErrPopup = null;
                                        }
                                    });
                                }
                            }
                            else{
                                mToastHandler.sendEmptyMessage(REMODIOPlayer.REMODIO_PLAYER_CREATE_ERROR);
                            }
                        }
                    }
                }
                else{
                    if(mRemoteController.getDeviceInfo() != null){
                        mRemoteController.getDeviceInfo().setConnectState(false);
                    }

                    CheckActivityUI();
                    if(mListener != null){
                        mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_WIFI_OFF);
                    }
                }
            }
        });
    }

    /**
     * The STB_STATE request is only a reachability check: its reply content is not read. On
     * success, the popup shows the text for nStatus and is skipped when that text is null; on
     * failure, the connection is marked lost.
     */
    private void showRemodioErrPopup(final int nStatus){
        mRemoteController.requestRemodioCommand(REMODIO_METHOD_ID.REMODIO_STB_STATE, new RemoconManager.RemodioListener() {
            @Override
            public void onRemodioCallback(boolean success, REMODIO_METHOD_ID id, Object result) {
                if(success){
                    if (mActivity != null && mErrPopup == null) {
                        mErrPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                            @Override
                            public void onBackPressEvent() {
                                mErrPopup.dismiss();
                                mErrPopup = null;
                            }
                        });

                        ArrayList<String> btnArray = new ArrayList<String>();
                        btnArray.add(getString(R.string.ok));
                        final String msg = REMODIOStatus.REMODIOStatusString(mContext, nStatus);

                        if(msg != null) {

                            mErrPopup.show(mActivity, getString(R.string.popup_title_remodio), msg, btnArray, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mErrPopup.dismiss();
                                    mErrPopup = null;
                                }
                            });
                        }
                    }
                }
                else{
                    if(mRemoteController.getDeviceInfo() != null){
                        mRemoteController.getDeviceInfo().setConnectState(false);
                    }

                    CheckActivityUI();
                    if(mListener != null){
                        mListener.OnREMODIOServiceCallback(ServiceListener.SERVICE_EVENT_ID.EVENT_WIFI_OFF);
                    }
                }
            }
        });
    }

    /**
     * True only for an existing player in the started state; a missing player or any other state
     * reads as not playing.
     */
    public boolean GetRemodioState(){
        boolean ret = false;

        // 103: player started
        if(UserDataManager.instance().getPlayer() != null && UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_STARTED) {
            ret = true;
        }

        return ret;
    }
}
