/*
 * Drives a remote-control screen for a set-top box. Button presses, the bottom panel's keycodes
 * and text, and speech results become commands: "NAME=value\n" lines over a connected Bluetooth
 * RFCOMM socket, or RemoconManager network calls otherwise. Each key, character or string command
 * is followed by a SEND_LOG entry sent the same way, and a timer repeats a connection log every 10
 * s while the screen is resumed. Receivers and listeners watch for Wi-Fi or Bluetooth loss and
 * start one of two reconnect loops, which mReConnecting keeps to one at a time. Most popups live
 * in nullable fields that are cleared on dismiss.
 */
package com.priralio.alonelisten;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;
import androidx.core.view.GestureDetectorCompat;

import com.priralio.alonelisten.manager.RemoconApplication;
import com.priralio.alonelisten.manager.RemoconManager;
import com.priralio.alonelisten.manager.ServerManager;
import com.priralio.alonelisten.manager.UserDataManager;
import com.priralio.alonelisten.manager.remote.REMODIOService;
import com.priralio.alonelisten.manager.remote.REMODIOService.ServiceListener.SERVICE_EVENT_ID;
import com.priralio.alonelisten.manager.remote.RemoteControlManager;
import com.priralio.alonelisten.manager.remote.STBInfo;
import com.priralio.alonelisten.ui.component.MultiStbDIalog;
import com.priralio.alonelisten.ui.component.NanumBoldTextView;
import com.priralio.alonelisten.ui.component.NanumTextView;
import com.priralio.alonelisten.ui.component.PermissionDialog;
import com.priralio.alonelisten.ui.component.PopupDialog;
import com.priralio.alonelisten.ui.component.RemoconDialog;
import com.priralio.alonelisten.ui.component.RemoconFragmentActivity;
import com.priralio.alonelisten.ui.remocon.CoachUserView;
import com.priralio.alonelisten.ui.remocon.RemoconBtnView;
import com.priralio.alonelisten.ui.remocon.RemoconBtnView.InnerListener.ResultInnerType;
import com.priralio.alonelisten.ui.setting.SettingUsingGuide;
import com.priralio.alonelisten.utils.LogUtil;
import com.priralio.alonelisten.utils.SystemUtil;
import com.priralio.alonelisten.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoconActivity extends RemoconFragmentActivity {
    /**
     * Sent as-is as a KEYCODE value by the menu button, while the option button sends the platform
     * KeyEvent.KEYCODE_MENU instead.
     */
    private final int KEY_CODE_MENU = 1100022;
    /**
     * Keycode the search button sends after it opens the bottom panel's search tab.
     */
    public static final int KEY_CODE_SEARCH = 1100006;
    private final int KEY_CODE_BACKSPACE = 1300001;

    /**
     * Fetched again on each onResume; disconnectedBTPairedDevice uses it to turn the stored MAC
     * address into a BluetoothDevice.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Refreshed from the current socket in onResume and in mHandler after a Bluetooth reconnect;
     * commands themselves are written through the socket that RemoconManager holds.
     */
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    private ImageView mSTBNameImage = null;
    private GestureDetectorCompat mGesture = null;

    /**
     * Two-position earphone switch: onStopTrackingTouch reads it as on above 50, and
     * mEarPhoneImgVisible snaps it to 100 or 0.
     */
    private SeekBar mEarphoneSeekbar = null;
    private NanumTextView mEarphoneTitle = null;
    private NanumBoldTextView mEarphoneOnText = null;
    private NanumBoldTextView mEarphoneOffText = null;

    /**
     * Group backgrounds that mBtnTouchListener swaps to a pressed image on ACTION_DOWN and back to
     * the normal image on ACTION_UP.
     */
    private RelativeLayout mVolumeBg = null;
    private RelativeLayout mChannelBg = null;
    private RelativeLayout mNavigationBg = null;

    /**
     * Bottom panel for keycodes, text and voice input; initUI adds it once, and it is hidden while
     * the coach overlay is shown.
     */
    private RemoconBtnView mBottomView = null;
    /**
     * Shared singleton holding the Bluetooth socket and the connected STBInfo; every send path
     * checks its socket first to pick the transport.
     */
    private RemoconManager mRemoteController = RemoconManager.getInstance();

    private Context mContext = null;
    /**
     * Non-null only while the first-run coach overlay is attached; onBackPressed closes it before
     * anything else.
     */
    private CoachUserView mCoachView = null;
    private PopupDialog mWifiPopup = null;
    private PopupDialog mExitPopup = null;
    private PermissionDialog mPermissionPopup = null;
    private SettingUsingGuide mGuideView = null;
    /**
     * Created on the first startSTT and destroyed by stopSTT, so at most one recognizer exists at
     * a time.
     */
    SpeechRecognizer  mSpeechRecognizer = null;
    /**
     * Set after the first initUI, so the coach overlay is only offered on that first pass even
     * though initUI runs on every onResume.
     */
    private boolean bInitView = false;

    /**
     * When appFinish has set it, onDestroy skips applicationDestroy; any other destroy path calls
     * it.
     */
    private boolean mIsDestroyWork = false;

    /**
     * Message codes for mEarPhoneImgVisible; the connect codes below reuse the values 1 and 2, but
     * those go to mHandler, a different handler, so the two pairs never meet.
     */
    private final int HANDLER_EARPHONE_ENABLE = 1;
    private final int HANDLER_EARPHONE_DISABLE = 2;
    private final int HANDLER_STB_CONNECT_ON = 1;
    private final int HANDLER_STB_CONNECT_OFF = 2;
    private DeadExcepter mDeadExcepter = null;
    /**
     * Bails out before inflating anything when the application has no bound service: it finishes
     * this screen and restarts the app's launch activity with CLEAR_TOP. Otherwise it inflates the
     * layout, applies the stored window brightness, and passes itself to addActivity, which
     * onDestroy undoes with removeActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(((RemoconApplication) getApplication()).getService() == null) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            // appFinish(false) runs before the restart; it sets mIsDestroyWork, so the onDestroy
            // that follows skips applicationDestroy.
            appFinish(false);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return;
        }

        setContentView(R.layout.activity_remocon);
        mContext = this;
        Util.SetWindowBrightness(getContentResolver(), getWindow());
        addActivity(this);
        mDeadExcepter = new DeadExcepter();
    }

    /**
     * A DeadObjectException subtype with only a TAG field; onCreate keeps one instance in
     * mDeadExcepter and onDestroy clears it.
     */
    public class DeadExcepter extends DeadObjectException {
        private String TAG = this.getClass().getSimpleName();
    }

	/**
	 * Writes one command line to the Bluetooth socket RemoconManager holds, encoded with the
	 * platform default charset, and does nothing when there is no connected socket. KEYCODE lines
	 * vibrate, so a key press followed by its SEND_LOG line vibrates once. An IOException is
	 * treated as a broken link and starts the Bluetooth reconnect through
	 * disconnectedBTPairedDevice.
	 */
	public void sendBluetoothCommand(String data) {
		try {
			if (mRemoteController.getBluetoothSocket() != null
					&& mRemoteController.getBluetoothSocket().isConnected()) {
				mRemoteController.getBluetoothSocket().getOutputStream()
						.write(data.getBytes());
				if (data.contains("KEYCODE=")) {
					mRemoteController.vibrate();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				disconnectedBTPairedDevice();
			} catch (IllegalArgumentException ee) {
				LogUtil.e(TAG, ee.getMessage());
				// Setting mReConnecting blocks every other reconnect path until the popup's OK
				// button clears it; EVENT_BT_BROKEN shows the default find-failure text and its OK
				// leads to the settings screen.
				mReConnecting = true;
				OpenWifiPopup(SERVICE_EVENT_ID.EVENT_BT_BROKEN);
			}catch (Exception ee){
                LogUtil.e(TAG, e.getMessage());
			}
		}
	}
	
    /**
     * Rebinds the UI and receivers on every resume. It then either starts a Wi-Fi reconnect and
     * returns early, or hooks this screen to RemoconManager and the service and starts the
     * periodic log timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
		// Refreshed here because the Bluetooth-off path later reads it to rebuild the saved paired
		// device.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
			if (mRemoteController.getBluetoothSocket() != null
					&& mRemoteController.getBluetoothSocket().isConnected()) {
				mOutputStream = mRemoteController.getBluetoothSocket().getOutputStream();
				mInputStream = mRemoteController.getBluetoothSocket().getInputStream();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		initUI();
		// Early exit when there is no Bluetooth socket and no connected STBInfo; the condition
		// reduces to socket == null && (info == null || !connected). Example: no socket plus an
		// info whose connect state is false goes in, while a socket that exists but is closed
		// skips this branch. On this path the context, service listener and timer below are not
		// set up.
		if(mRemoteController.getBluetoothSocket() == null && (mRemoteController.getDeviceInfo() == null || (mRemoteController.getDeviceInfo() != null && !mRemoteController.getDeviceInfo().getConnectState()))) {
			// Skipped while a reconnect loop or its failure popup holds mReConnecting, so resuming
			// does not start a second loop.
			if(!mReConnecting) {
				ReConnectDevice(mRemoteController.getDeviceInfo(), SERVICE_EVENT_ID.EVENT_WIFI_OFF);
			}
			return;
		}

        mRemoteController.setContext(this);
		// Puts the switch in its off look before the service listener is attached; an
		// EVENT_EARPHONE_ON from that listener turns it back on.
		mEarPhoneImgVisible.sendEmptyMessage(HANDLER_EARPHONE_DISABLE);
		RemoconApplication application = (RemoconApplication) getApplication();
		if (application.getService() != null) {
			application.setServiceListener(this, mServiceListener);
			application.getService().RefreshREMODIOImage();
		}
        
        // Cancels any timer left from an earlier resume so only one repeats at a time; onPause
        // does the same.
        if(mStbLogTimer != null){
            mStbLogTimer.cancel();
            mStbLogTimer = null;
		}
		// First run 10 s after resume, then every 10 s. The timer thread hands the work to the UI
		// thread because sendBluetoothCommand can open popups and a failed network send can start
		// a reconnect that shows one.
		mStbLogTimer = new Timer();
		mStbLogTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
						// The Bluetooth path writes a SEND_LOG line; otherwise the log goes out
						// over the network with mControlerCommandListener, so a failed send starts
						// a Wi-Fi reconnect.
						if (mRemoteController.getBluetoothSocket() != null
								&& mRemoteController.getBluetoothSocket().isConnected()) {
							String keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("App connecting",""));
							sendBluetoothCommand(keyCommand);
						} else {
							mRemoteController.sendStbLogEvent("App connecting","",mControlerCommandListener);
						}
				    }
				});
			}
		}, 10000, 10000);
	}    
    @Override
     protected void onPause() {
        super.onPause();        
        if(mStbLogTimer != null){
            mStbLogTimer.cancel();
            mStbLogTimer = null;
        } 
     }

    @Override
    protected void onDestroy() {
        removeActivity(this);
		if(mDeadExcepter != null){
			mDeadExcepter = null;
		}
		
        try {
            unregisterReceiver(mBluetoothStateReceiver);
            unregisterReceiver(mWIFIFilterListener);
        } catch (IllegalArgumentException e) {
			LogUtil.e(TAG, e.getMessage());
		}
        
        // Runs the application-wide teardown only when the screen is destroyed without going
        // through appFinish.
        if(!mIsDestroyWork)
            ((RemoconApplication) getApplication()).applicationDestroy();
        super.onDestroy();
    }

    @Override
    protected void appFinish(boolean isWorkForStartMain) {
        super.appFinish(isWorkForStartMain);
        mIsDestroyWork = true;
        stopSTT();
        finish();
    }

    @Override
    public void onBackPressed() {
        if(mCoachView != null){
            // When isAgainVisible is set, stores the preference that keeps initUI from offering
            // the coach overlay again.
            if(mCoachView.isAgainVisible()) { // 최초1회
                UserDataManager.instance().putBoolean("pref_coach_visible", true);
            }
            
            CloseCoachView();
            return;
        }else if(mBottomView != null && mBottomView.isBottomViewVisible()){
            // Resets the panel's state instead of leaving the screen.
            mBottomView.clearUI();
            mBottomView.setClovaSearch(false);
            return;
        }

        if(mGuideView != null) {
            closeGuideView();
            return;
        }
        
        if(mExitPopup == null){
            AddExitPopup();
        } 
    }
 
    
    /**
     * Runs on every onResume. It rebinds views and listeners, picks the mode icon from the
     * Bluetooth socket state, adds the bottom panel once, offers the coach overlay on the first
     * pass, and registers both receivers.
     */
    private void initUI() {
    	mSTBNameImage = (ImageView) findViewById(R.id.remocon_top_name_img);
        
        ((Button) findViewById(R.id.remocon_top_button_power)).setOnClickListener(mBtnClickListener);
        ((Button) findViewById(R.id.remocon_top_button_guide)).setOnClickListener(mBtnClickListener);
		((Button) findViewById(R.id.remocon_top_button_setting)).setOnClickListener(mBtnClickListener);
		
        (mEarphoneSeekbar = (SeekBar) findViewById(R.id.remocon_earphone_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            	// Haptic feedback on release, skipped when the configured time is 0 or less; the
            	// VibrationEffect API is used from Android O, the millisecond overload below it.
            	if(RemoconManager.REMOTE_CONTROL_VIBRATE_TIME > 0){
                    Vibrator vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibe.vibrate(VibrationEffect.createOneShot(RemoconManager.REMOTE_CONTROL_VIBRATE_TIME, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibe.vibrate(RemoconManager.REMOTE_CONTROL_VIBRATE_TIME);
                    }
				}
            	
                RemoconApplication application = (RemoconApplication) getApplication();
                 // Above 50 asks for earphone audio; 50 or below asks to stop it. Example:
                 // released at 70 with a live Bluetooth socket, the switch snaps back off and the
                 // info popup appears instead of audio starting.
                 if(mEarphoneSeekbar.getProgress() > 50) {
                    if (mRemoteController.getBluetoothSocket() != null
                            && mRemoteController.getBluetoothSocket().isConnected()) {
                        mEarPhoneImgVisible.sendEmptyMessage(HANDLER_EARPHONE_DISABLE);
                        // Reuses an info popup that is already open; both its back press and its
                        // OK button dismiss it and clear the field.
                        if(mBTDisconnPopup == null){
                            mBTDisconnPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {

                                @Override
                                public void onBackPressEvent() {
                                    if(mBTDisconnPopup != null) {
                                        mBTDisconnPopup.dismiss();
                                        mBTDisconnPopup = null;
                                    }
                                }
                            });
                        }

                        ArrayList<String> btns = new ArrayList<>();
                        btns.add(getString(R.string.ok));

                        mBTDisconnPopup.show(RemoconActivity.this, getString(R.string.popup_title_wifi_connect_info) , getString(R.string.popup_message_wifi_mode_change_info), btns, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mBTDisconnPopup.dismiss();
                                mBTDisconnPopup = null;
                            }
                        });
                    } else {
                        mEarPhoneImgVisible.sendEmptyMessage(HANDLER_EARPHONE_ENABLE);
                        // Returns when the service already reports playing, so btnREMODIOPlay() is
                        // reached only when the service is missing or not playing.
                        if (application.getService() != null && application.getService().GetRemodioState())
                            return;

                        // 현재 재생중인 이어폰 오디어 시작
                        application.btnREMODIOPlay();
                    }
				}else{
					mEarPhoneImgVisible.sendEmptyMessage(HANDLER_EARPHONE_DISABLE);
					// Mirror of the on side: btnREMODIOPlay() is reached only when the service is
					// missing or still playing.
					if(application.getService() != null && !application.getService().GetRemodioState())
						return;
					
					// 현재 재생중인 이어폰 오디어 중지.
					application.btnREMODIOPlay();
				}
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
				LogUtil.e(TAG,"onStartTrackingTouch");
			}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				LogUtil.e(TAG,"onProgressChanged");
			}
        });
        
        mEarphoneTitle = (NanumTextView) findViewById(R.id.remocon_earphone_title);
		mEarphoneOnText = (NanumBoldTextView) findViewById(R.id.remocon_earphone_on_text);
        mEarphoneOffText = (NanumBoldTextView) findViewById(R.id.remocon_earphone_off_text);
        mVolumeBg = (RelativeLayout) findViewById(R.id.remocon_volume_bg);
        mChannelBg = (RelativeLayout) findViewById(R.id.remocon_channel_bg);
        mNavigationBg = (RelativeLayout) findViewById(R.id.remocon_navigation_bg);
        
        ((Button) findViewById(R.id.key_control_volume_up)).setOnTouchListener(mBtnTouchListener);
        ((Button) findViewById(R.id.key_control_volume_down)).setOnTouchListener(mBtnTouchListener);
        ((RelativeLayout) findViewById(R.id.key_control_menu)).setOnClickListener(mBtnClickListener);
        ((Button) findViewById(R.id.key_control_channel_up)).setOnTouchListener(mBtnTouchListener);
        ((Button) findViewById(R.id.key_control_channel_down)).setOnTouchListener(mBtnTouchListener);
		((RelativeLayout) findViewById(R.id.key_control_ok)).setOnClickListener(mBtnClickListener);
        
        ((Button) findViewById(R.id.key_control_dpad_up)).setOnTouchListener(mBtnTouchListener);
        ((Button) findViewById(R.id.key_control_dpad_left)).setOnTouchListener(mBtnTouchListener);
        ((Button) findViewById(R.id.key_control_dpad_down)).setOnTouchListener(mBtnTouchListener);
        ((Button) findViewById(R.id.key_control_dpad_right)).setOnTouchListener(mBtnTouchListener);

        ((RelativeLayout) findViewById(R.id.input_search_btn)).setOnClickListener(mBtnClickListener);
        
        ((RelativeLayout) findViewById(R.id.key_control_back)).setOnClickListener(mBtnClickListener);
        ((RelativeLayout) findViewById(R.id.key_control_close)).setOnClickListener(mBtnClickListener);
		((RelativeLayout) findViewById(R.id.key_control_option)).setOnClickListener(mBtnClickListener);
        
    	// The mode icon shows the transport commands will use: Bluetooth when its socket is
    	// connected, Wi-Fi otherwise.
    	if(mRemoteController.getBluetoothSocket() != null && mRemoteController.getBluetoothSocket().isConnected()) {
			((ImageView) findViewById(R.id.remocon_top_mode_img)).setBackgroundResource(R.mipmap.icon_connect_bluetooth);
		}else{
			((ImageView) findViewById(R.id.remocon_top_mode_img)).setBackgroundResource(R.mipmap.icon_connect_wifi);
		}
        
        // STT
		if(mBottomView == null && mCoachView == null) {
        addContentView(mBottomView = new RemoconBtnView(this, new RemoconBtnView.InnerListener() {
            @Override
            public void onResultInnerView(ResultInnerType type, Object value) {
                LogUtil.d("Log for OutofBound Exception\t\t", "onResultInnerView\t" + type);
                // SEND_CODE carries an Integer keycode. Example: value 66 becomes "KEYCODE=66\n"
                // followed by a SEND_LOG line with "66", or the same pair through sendKeyCode and
                // sendStbLogEvent when there is no Bluetooth link.
                if (type == ResultInnerType.SEND_CODE) {
                    if (value != null) {
                        int keycode = (Integer) value;
                        if (mRemoteController.getBluetoothSocket() != null
                                && mRemoteController.getBluetoothSocket().isConnected()) {
                            String keyCommand = String.format("%s=%d\n", "KEYCODE", keycode);
                            sendBluetoothCommand(keyCommand);
                            keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", ((Integer) value).toString()));
                            sendBluetoothCommand(keyCommand);
                        } else {
                            mRemoteController.sendKeyCode(keycode, mControlerCommandListener);
                            mRemoteController.sendStbLogEvent("Key Sent", ((Integer) value).toString(), mControlerCommandListener);
                        }
                    }
                } else if (type == ResultInnerType.SEND_CHAR) {
                    if (value != null) {
                        String sendText = value.toString();
                        if (mRemoteController.getBluetoothSocket() != null
                                && mRemoteController.getBluetoothSocket().isConnected()) {
                            String keyCommand = String.format("%s=%s\n", "SEND_CHAR", sendText);
                            sendBluetoothCommand(keyCommand);
                            keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", sendText));
                            sendBluetoothCommand(keyCommand);
                        } else {
                            mRemoteController.sendCharKeyEvent(sendText, mControlerCommandListener);
                            mRemoteController.sendStbLogEvent("Key Sent", sendText, mControlerCommandListener);
                        }
                    }
                } else if (type == ResultInnerType.SEND_STRING) {
                    if (value != null) {
                        String searchText = value.toString();
                        if (mRemoteController.getBluetoothSocket() != null
                                && mRemoteController.getBluetoothSocket().isConnected()) {
                            String keyCommand = String.format("%s=%s\n", "SEND_STRING", searchText);
                            sendBluetoothCommand(keyCommand);
                            keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", searchText));
                            sendBluetoothCommand(keyCommand);
                        } else {
                            mRemoteController.sendStringEvent(searchText, mControlerCommandListener);
                            mRemoteController.sendStbLogEvent("Key Sent", searchText, mControlerCommandListener);
                        }
                    }
                } else if (type == ResultInnerType.SEND_SOUND) {
                    checkRecordPermission();
                } else if (type == ResultInnerType.STOP_SOUND) {
                    stopSTT();
                }
			}
    
        }), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		
		// Offered only when the coach preference is unset and this is the first initUI; the
		// overlay's click or a back press closes it.
		if(!UserDataManager.instance().getBoolean("pref_coach_visible") && !bInitView){ // 최초1회
        	AddCoachhView();
		}
        
        // Adapter state changes go to mBluetoothStateReceiver, which acts only on STATE_OFF.
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    	registerReceiver(mBluetoothStateReceiver, stateFilter);
    	
    	// Wi-Fi state changes go to mWIFIFilterListener, which can start the Wi-Fi reconnect.
    	IntentFilter mWifiFilter = new IntentFilter();
    	mWifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    	registerReceiver(mWIFIFilterListener, mWifiFilter);
    	
    	if(!bInitView)
    	    bInitView = true;
    }
    
    private void REMODIOBtnPlay() {
        ((RemoconApplication) getApplication()).btnREMODIOPlay();
    }
    
    /**
     * Opens SettingActivity on top of this screen without finishing it, unlike the OK path of
     * OpenWifiPopup.
     */
    private void LoadSettingPage() {
    	Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
    }
    
    /**
     * Adds the coach overlay over the whole content and hides the bottom panel; does nothing when
     * an overlay is already attached.
     */
    private void AddCoachhView(){
        if(mCoachView == null){
            mCoachView = new CoachUserView(mContext, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloseCoachView();
                }
            });
            mBottomView.setVisibility(View.GONE);
            addContentView(mCoachView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }
    
    /**
     * Detaches the overlay from its parent and shows the bottom panel again; with no overlay open
     * it does nothing.
     */
    private void CloseCoachView(){
        if(mCoachView != null) {
            ((ViewManager)mCoachView.getParent()).removeView(mCoachView);
            mCoachView = null;
            mBottomView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Two-button exit confirmation. The clicked button's tag is its index in btns, so tag 0 (OK)
     * exits through appFinish(true); any other tag, or a back press, only closes the popup.
     */
    private void AddExitPopup(){
    	if (mExitPopup == null) {
			mExitPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
				@Override
				public void onBackPressEvent() {
					CloseExitPopup();
				}
			});
			ArrayList<String> btns = new ArrayList<>();
			btns.add(getString(R.string.ok));
			btns.add(getString(R.string.close));
			mExitPopup.show(this, getString(R.string.app_exit_title), getString(R.string.app_exit_msg), btns, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int tag = (Integer) v.getTag();
					if (tag == 0) {
						appFinish(true);
					} else {
						CloseExitPopup();
					}
				}
			});
		}
    }
    
	private void CloseExitPopup(){
		if (mExitPopup != null) {
			mExitPopup.dismiss();
			mExitPopup = null;
		}
	}

    /**
     * Failure popup shown after a reconnect gives up. A popup already attached to the activity
     * wins and this call returns; a detached leftover is dismissed first. Its OK button forgets
     * the stored pairing, the Bluetooth socket and the device, finishes this screen and opens
     * SettingActivity.
     */
    private void OpenWifiPopup(SERVICE_EVENT_ID id) {
        
		if (mWifiPopup != null && mWifiPopup.isAdded())
            return;

		CloseWifiPopup();
        
        mWifiPopup = new PopupDialog(false);
		ArrayList<String> btns = new ArrayList<>();
		btns.add(getString(R.string.ok));
		String showMsg = getString(R.string.popup_message_find_stb_fail);
		// EVENT_WIFI_POWER_LOW picks the weak-signal text; EVENT_WIFI_OFF and every other id,
		// including EVENT_BT_BROKEN, keep the find-failure text.
		if(id == SERVICE_EVENT_ID.EVENT_WIFI_POWER_LOW)
			showMsg = getString(R.string.wifi_rssi_state_low);
		else if(id == SERVICE_EVENT_ID.EVENT_WIFI_OFF)
			showMsg = getString(R.string.popup_message_find_stb_fail);
		
		mWifiPopup.show(this, getString(R.string.popup_title_find_stb), showMsg, R.mipmap.img_popup_serch_fail, btns, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Releases mReConnecting, which a failed reconnect or the Bluetooth-broken path
				// leaves set while this popup is up.
				mReConnecting = false;
				UserDataManager.instance().putString("pref_pairing_device", null);
				mRemoteController.setBluetoothSocket(null);
				mRemoteController.setDeviceInfo(null);
				CloseWifiPopup();
				appFinish(false);
				Intent intent = new Intent();
				intent.setClass(RemoconActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
    }
    /**
     * Informational weak Wi-Fi popup. It shares mWifiPopup with the failure popups, so whichever
     * is attached first blocks the other; OK only closes it.
     */
    private void LowPowerWifiPopup(SERVICE_EVENT_ID id) {
		if (mWifiPopup != null && mWifiPopup.isAdded())
            return;

		CloseWifiPopup();
        
        mWifiPopup = new PopupDialog(false);
		ArrayList<String> btns = new ArrayList<>();
		btns.add(getString(R.string.ok));
		String showMsg = getString(R.string.popup_message_wifi_low);
		
		mWifiPopup.show(this, getString(R.string.popup_title_wifi_low), showMsg, btns, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseWifiPopup();
			}
		});
    }    
    /**
     * Dismisses and forgets whichever popup mWifiPopup holds.
     */
    private void CloseWifiPopup(){
    	if (mWifiPopup != null) {
			mWifiPopup.dismiss();
			mWifiPopup = null;
		}
    }
    
    /**
     * Fixed EH006 value that identifies this screen to callers of getPageIndex.
     */
    public ServerManager.ACTION_MENU getPageIndex() { // PageIndex
        return ServerManager.ACTION_MENU.EH006;
    }
    
    /**
     * A null list starts recognition at once. Otherwise the names are copied into an array and
     * requested with code 2, which onRequestPermissionsResult matches.
     */
    private void requestPermission(ArrayList<String> list){
        if(list == null) {
        	startSTT();
        	return;
        }
            
        String[] permissoins = new String[list.size()];
        for(int i = 0; i< list.size(); i++){
            permissoins[i] = list.get(i);
        }
        ActivityCompat.requestPermissions(this, permissoins, 2);
    }
    
    /**
     * Before Android M, permissions are granted at install time, so recognition starts directly.
     * From M on, a denied RECORD_AUDIO updates two per-permission preference flags and is
     * requested again; a granted one starts recognition.
     */
    private void checkRecordPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> exceptionList = new ArrayList<>();
            
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
	            // The rationale is offered after a plain earlier denial, so the visible flag
	            // records that state; onRequestPermissionsResult reads it to tell a plain denial
	            // from a lasting one.
	            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
	                UserDataManager.instance().putBoolean("pref_noti_permission_check_btn_visible?"+Manifest.permission.RECORD_AUDIO, true);
	            } else {
	                // No rationale after a recorded repeat denial means the system will not ask
	                // again. Clearing the visible flag makes the next result take the again branch
	                // and open the settings popup.
	                boolean bAgainPermission = UserDataManager.instance().getBoolean("pref_noti_permission_again?"+Manifest.permission.RECORD_AUDIO);
	                if(bAgainPermission){
	                    UserDataManager.instance().putBoolean("pref_noti_permission_check_btn_visible?"+Manifest.permission.RECORD_AUDIO, false);
	                }
	            }
	            exceptionList.add(Manifest.permission.RECORD_AUDIO);
	        }
            
            if(exceptionList.size() > 0)
                requestPermission(exceptionList);
            else
            	startSTT();
        }else{
        	startSTT();
        }
    }
    /**
     * Settings/close popup, created only when none is open. Tag 0 opens this app's details page in
     * system settings as a new task; any other tag only closes it.
     */
    private void showPermissionPopup(PermissionDialog.PermissionType type, ArrayList<String> exceptionList){
        if(mPermissionPopup == null) {
            mPermissionPopup = new PermissionDialog(true, new RemoconDialog.onBackPressListener() {
                @Override
                public void onBackPressEvent() {
                    closePermissionPopup();
                }
            });
            ArrayList<String> btns = new ArrayList<>();
            btns.add(getString(R.string.setting));
            btns.add(getString(R.string.close));

            mPermissionPopup.show(this, type, btns, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePermissionPopup();
                    int tag = (Integer) v.getTag();
                    if (tag == 0) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("package:"+mContext.getPackageName()));
                        startActivity(intent);
                    }
                }
            });
        }
    }
    
    private void closePermissionPopup(){
        if(mPermissionPopup != null) {
            mPermissionPopup.dismiss();
            mPermissionPopup = null;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// The first denied permission decides the outcome because the loop breaks there; each
    	// granted one before it clears both flags. Example for RECORD_AUDIO: visible=true and
    	// denied sets again=true and stays quiet; visible=false with again=true sets bAgainCheck
    	// and opens the settings popup; both false is a plain refusal. Recognition starts only
    	// when nothing was denied.
    	if(requestCode == 2){
    	    boolean bAgainCheck = false;
    	    boolean result = true;
			for (int i = 0; i < permissions.length; i++) {
				LogUtil.e(TAG, String.format("Code [ %d ] Permissions [ %s ] result [ %d ]", requestCode, permissions[i], grantResults[i]));
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
		            String keyVisible = "pref_noti_permission_check_btn_visible?"+permissions[i];
		            if(UserDataManager.instance().getBoolean(keyVisible)) {
		                result = false;
		                String keyAgain = "pref_noti_permission_again?"+permissions[i];
		                UserDataManager.instance().putBoolean(keyAgain, true);
		                bAgainCheck = false;
		            }else{
		                String keyAgain = "pref_noti_permission_again?"+permissions[i];
		                if(UserDataManager.instance().getBoolean(keyAgain)) {
		                    result = false;
		                    bAgainCheck = true;
		                }else
		                    result = false;
		            }

					break;
				}else{
					String keyVisible = "pref_noti_permission_check_btn_visible?"+permissions[i];
					UserDataManager.instance().putBoolean(keyVisible, false);
					keyVisible = "pref_noti_permission_again?"+permissions[i];
					UserDataManager.instance().putBoolean(keyVisible, false);
				}
			}
			
            if(!bAgainCheck) { // 거부
                if(result){ // 승인
					startSTT();
				}
            }else{ // 다시묻지 않기
                showPermissionPopup(PermissionDialog.PermissionType.PERMISSION_MUST_AGAIN, null);
            }
		}
		// The superclass call comes after the local handling, for every request code.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
    
    /**
     * Sends an empty SEND_STRING and its log to the box first, then starts Korean speech
     * recognition, whose callbacks arrive in mVoiceListner. The recognizer is created on first use
     * and reused until stopSTT destroys it.
     */
    private void startSTT(){
		LogUtil.e(TAG, "stt start");
        if (mRemoteController.getBluetoothSocket() != null
                && mRemoteController.getBluetoothSocket().isConnected()) {
            String keyCommand = String.format("%s=%s\n", "SEND_STRING", "");
            sendBluetoothCommand(keyCommand);
            keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", ""));
            sendBluetoothCommand(keyCommand);
        } else {
			mRemoteController.sendStringEvent("", mControlerCommandListener);
			mRemoteController.sendStbLogEvent("Key Sent", "", mControlerCommandListener);
        }
		
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
		
		if(mSpeechRecognizer == null) {
			mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
			mSpeechRecognizer.setRecognitionListener(mVoiceListner);
        }
		mSpeechRecognizer.startListening(intent);
		
    }
    
    /**
     * Calls stopListening, cancel and destroy in turn, then clears the field so the next startSTT
     * builds a new recognizer; with none active it does nothing.
     */
    private void stopSTT(){
        if(mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.cancel();
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
        }
    }
    
    /**
     * Adds the usage guide over the whole content; its click or a back press closes it.
     */
    private void addGuideView(){
		mGuideView = new SettingUsingGuide(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeGuideView();
			}
		});
		addContentView(mGuideView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * Clears the field only when the view was attached and removed; any exception thrown during
     * removal is swallowed.
     */
    private void closeGuideView(){
        if(mGuideView != null){
			try{
				if(mGuideView.getParent() != null) {
					((ViewManager)mGuideView.getParent()).removeView(mGuideView);
					mGuideView = null;
				}
			}catch (Exception e){
				
			}
        }
	}
	
	// worker states: 0 = stopped, 1 = started, 2 = complete
	private void SearchSTBProcess() {
		// A search already under way is left alone: with workers present, this returns unless the
		// find-STB worker reports FINISH. Otherwise both counters reset and SETTING_WORK_COUNT
		// workers are created in WAIT, worker i with id i, so a step number serves as both a list
		// index and a work id.
		if (mWorkerList != null && mWorkerList.size() > 0) {
			if (mWorkerList.get(ProcessWorker.SETTING_WORK_ID_FIND_STB).getState() != ProcessWorker.FINISH)
				return;
		}
		mInitStep = 0;
		mFindSTBCount = 0;

		if (mWorkerList == null)
			mWorkerList = new ArrayList<>();
		else
			mWorkerList.clear();

		for (int i = 0; i < ProcessWorker.SETTING_WORK_COUNT; i++) {
			ProcessWorker worker = new ProcessWorker(ProcessWorker.WORK_PROCESS_ID_SETTING, i, ProcessWorker.WAIT);
			mWorkerList.add(worker);
		}

		// Starts at step 0; each step that succeeds advances mInitStep and calls initProcess
		// again.
		initProcess(mInitStep);
	}
    
    /**
     * Runs one step of the search chain. While the activity is paused, the step is parked in WAIT
     * and nothing runs; otherwise it is marked RUNNING and dispatched by id. An id other than the
     * two handled leaves the worker RUNNING with no action.
     */
    private void initProcess(int step) {
		if (getActivityState() == ACTIVITY_STATE.ACTIVITY_PAUSE) {
			mWorkerList.get(step).setState(ProcessWorker.WAIT);
			return;
		}

		mWorkerList.get(step).setState(ProcessWorker.RUNNING);

		switch (step) {
		case ProcessWorker.SETTING_WORK_ID_CHECK_INTERNET: // 와이파이 체크
			checkWiFiEnable();
			break;
		case ProcessWorker.SETTING_WORK_ID_FIND_STB: // STB 찾기
			findPriraLioSTB();
			break;
		}
    }
	
	/**
	 * With Wi-Fi on, the current step finishes and the chain moves to the next step in the same
	 * call. With Wi-Fi off, the worker list is emptied so a later SearchSTBProcess can start over,
	 * and a popup appears whose OK finishes the app and whose back press opens the exit popup.
	 */
	private void checkWiFiEnable() {
		if (SystemUtil.isEnableWiFi(this)) {
			mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
			mInitStep++;
			initProcess(mInitStep);
		} else {
			if (mWorkerList != null)
				mWorkerList.clear();
			ArrayList<String> btns = new ArrayList<>();
			btns.add(getString(R.string.ok));
			// mPopup is shared with FindSTBFail; an open popup is replaced.
			if (mPopup != null) {
				mPopup.dismiss();
				mPopup = null;
			}
			mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {

				@Override
				public void onBackPressEvent() {
					AddExitPopup();
				}
			});
			mPopup.show(this, getString(R.string.popup_title_find_multi_stb_info),
					getString(R.string.popup_message_wifi_on_not_connect), btns, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPopup.dismiss();
							mPopup = null;
							appFinish(true);
						}
					});
		}
	}
	
	/**
	 * Shows a search popup with no buttons, then posts discovery to the main looper so it runs
	 * after this call returns. The listener logs the search, dismisses the popup, and either
	 * reports failure for an empty list or offers a picker; picking an entry calls ConnectDevice
	 * through mMultiStbListener.
	 */
	private void findPriraLioSTB() {
		mFindSTBCount = 1;
		mFindSTBPopup = new PopupDialog(false);
		mFindSTBPopup.show(this, getString(R.string.popup_title_find_stb),
				getString(R.string.popup_message_find_stb), R.mipmap.img_popup_serch,
				R.drawable.stb_search_loading_img, null);

		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mRemoteController.findSTBbyChromeCast(mContext, new RemoteControlManager.STBFindListener() {
					@Override
					public void findDeviceList(ArrayList<STBInfo> stbList, boolean isWiFi) {
						ServerManager.ACTION_START start = ServerManager.ACTION_START.START;
						// START is logged when mFindSTBCount is 1, PRESS otherwise; the same count
						// goes in as the last log argument.
						if (mFindSTBCount != 1)
							start = ServerManager.ACTION_START.PRESS;
						ServerManager.getInstance().sendTrafficLog(null, start, ServerManager.ACTION_TARGET.G001, ServerManager.ACTION_MENU.EH002, mFindSTBCount);
						mRemoteController.sendStbLogEvent("CTC is Sent", "EH002", null);
						mFindSTBPopup.dismiss();

						mSTBList = stbList;
						if (mSTBList.size() < 1) {
							FindSTBFail();
						} else {
							// A picker already open is not replaced; the index it reports is
							// looked up in mSTBList.
							if (mMultiSTBPopup == null) {
								mMultiSTBPopup = new MultiStbDIalog(true, new RemoconDialog.onBackPressListener() {

									@Override
									public void onBackPressEvent() {
										// Back in the picker ends the search: the current worker
										// is marked FINISH, ignoring a missing index, and the list
										// is cleared so SearchSTBProcess may start again.
										if (mWorkerList != null) {
											try {
												mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
											} catch (Exception e) {

											}
											mWorkerList.clear();
										}
										mMultiSTBPopup.dismiss();
										mMultiSTBPopup = null;
									}
								});
								mMultiSTBPopup.ShowMultiStbDIalog(RemoconActivity.this,
										getString(R.string.popup_title_find_multi_stb),
										R.mipmap.img_popup_select, mRemoteController.getDeviceInfo(), mSTBList,
										mMultiStbListener);
							}
						}
					}
				});
			}
		});
	}
    
    /**
     * Retry/cancel popup in mPopup, with buttons tagged by order. Tag 0 retries discovery
     * directly, without going back through SearchSTBProcess. Tag 1 and a back press finish the
     * current worker and clear the list.
     */
    private void FindSTBFail() {
        ArrayList<String> btns = new ArrayList<>();
        btns.add(getString(R.string.retry));
        btns.add(getString(R.string.cancel));

        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
        mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
            @Override
            public void onBackPressEvent() {
                mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                mWorkerList.clear();
                mPopup.dismiss();
                mPopup = null;
            }
        });
        mPopup.show(this, getString(R.string.popup_title_find_stb), getString(R.string.popup_message_find_stb_re), R.mipmap.img_popup_serch_fail, btns, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopup.dismiss();
                mPopup = null;
                if ((int) v.getTag() == 0) {
                    // 재시도
                    findPriraLioSTB();
                } else if ((int) v.getTag() == 1) {
                    // 취소
                    mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                    mWorkerList.clear();
                }
            }
        });
    }
    
    /**
     * Only STATE_OFF acts, by trying to reconnect the saved paired device; the other states are
     * only logged, and the -1 default for a missing extra matches none of them.
     */
    BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            int BTState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (BTState == BluetoothAdapter.STATE_ON) {
                LogUtil.d("Log for OutofBound Exception\t\t","블루투스 활성화\t");
            } else if (BTState == BluetoothAdapter.STATE_TURNING_ON) {
                LogUtil.d("Log for OutofBound Exception\t\t","블루투스 활성화 중\t");
            } else if (BTState == BluetoothAdapter.STATE_OFF) {
                LogUtil.d("Log for OutofBound Exception\t\t","블루투스 비활성화\t");
                disconnectedBTPairedDevice();
            } else if (BTState == BluetoothAdapter.STATE_TURNING_OFF) {
                LogUtil.d("Log for OutofBound Exception\t\t","블루투스 비활성화중\t");
            }
        }
    };
    
    /**
     * Wi-Fi reconnect to device on a background thread, behind a buttonless progress popup. Each
     * pass asks RemoconManager to connect; the callback either marks success and hands
     * ConnectedDevice to the UI thread, or counts a failure. When the loop ends, the popup closes
     * and either mReConnecting is cleared or the failure popup for id opens.
     */
    private void ReConnectDevice(final STBInfo device, final SERVICE_EVENT_ID id) {
        mReConnecting = true;
        mReConnectCount = 0;
        // A one-element array because the callback is an anonymous class, which can only capture
        // effectively final locals; the callback writes it and the loop reads it.
        final boolean[] isReconnect = {false};
        mFindSTBPopup = new PopupDialog(false);
        mFindSTBPopup.show(this, getString(R.string.popup_title_re_con_stb),
                getString(R.string.popup_message_re_con_stb), R.mipmap.img_popup_serch,
                R.drawable.stb_search_loading_img, null);

        new Thread() {
            @Override
            public void run() {
                // The loop ends on success or once mReConnectCount reaches 4. The count lives in a
                // field that both reconnect methods share and reset when they start.
                while(mReConnectCount < 4 && !isReconnect[0]) {
                    mRemoteController.connectDevice(device, new RemoconManager.RemoconListener() {

                        @Override
                        public void connectComplete(boolean isSuccess, RemoconManager.RemoconListener.RemoconResult state) {
                            LogUtil.d(TAG, "reConnecting["+mReConnectCount+"]..");
                            if(isSuccess){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConnectedDevice();
                                    }
                                });
                                isReconnect[0] = true;
                            }else{
                                mReConnectCount++;
                            }
                        }
                    }, mFindSTBCount);
                    try {
                        // Each pass waits 2 s. Example: if every failure callback lands within its
                        // wait, four passes and about 8 s go by before the popup closes.
                        sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                // The popups belong to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mFindSTBPopup != null) {
                            mFindSTBPopup.dismiss();
                            mFindSTBPopup = null;
                        }
                        if(!isReconnect[0])
                            OpenWifiPopup(id);
                        else
                            mReConnecting = false;
                    }
                });
            }
        }.start();
    }
    
    /**
     * Does nothing while a reconnect holds mReConnecting. Otherwise it reads the saved pairing
     * record as JSON and takes its mBluetoothMac value. A missing record, empty text, bad JSON or
     * a missing key leaves the address empty, and nothing happens; a non-empty address starts the
     * Bluetooth reconnect to that device.
     */
    private void disconnectedBTPairedDevice(){
        if(!mReConnecting) {
            String lastPairingDeviceMac = "";
            String decryptData = Util.getDecryptData("pref_pairing_device");
            if (decryptData != null && decryptData.length() > 0) {
                try {
                    JSONObject jsonData = new JSONObject(decryptData);
                    lastPairingDeviceMac = jsonData.getString("mBluetoothMac");
                    LogUtil.d(TAG,"기연결 디바이스 "+lastPairingDeviceMac);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            if(!"".equals(lastPairingDeviceMac)){
                // getRemoteDevice throws IllegalArgumentException for a malformed address;
                // sendBluetoothCommand catches that case.
                BluetoothDevice preDevice = mBluetoothAdapter.getRemoteDevice(lastPairingDeviceMac);
                ReConnectBTPairedDevice(preDevice);
            }
        }
    }
    /**
     * Bluetooth reconnect on a worker thread, behind a progress popup that replaces any open one.
     * Each pass closes the socket RemoconManager holds, opens a new RFCOMM socket, waits 3 s and
     * connects; success posts HANDLER_STB_CONNECT_ON so that mHandler stores the socket on the UI
     * thread. The count rises on every pass, so there are at most four attempts and at least 12 s
     * of waiting before giving up.
     */
    private void ReConnectBTPairedDevice(final BluetoothDevice device) {
        mReConnecting = true;
        mReConnectCount = 0;
        final boolean[] isReconnect = {false};
        if(mFindSTBPopup != null) {
            mFindSTBPopup.dismiss();
            mFindSTBPopup = null;
        }
        mFindSTBPopup = new PopupDialog(false);
        mFindSTBPopup.show(this, getString(R.string.popup_title_re_con_stb), getString(R.string.popup_message_re_con_stb), R.mipmap.img_popup_serch, R.drawable.stb_search_loading_img, null);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while(mReConnectCount < 4 && !isReconnect[0]) {
                    // The same fixed service UUID is used for every attempt.
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                    LogUtil.d("Log for OutofBound Exception\t\t", "createRfcommSocketToServiceRecord\t"+" address:"+device.getAddress()+" name:"+device.getName() + " uuid:"+uuid);
                    try {
                        // mSocket is a field because mHandler reads it on the UI thread after the
                        // success message is posted.
                        mSocket = mRemoteController.getBluetoothSocket();
                        if(mSocket != null)
                            mSocket.close();

                        mSocket = device.createRfcommSocketToServiceRecord(uuid);
                        // The pause comes after the old socket is closed and before connect() is
                        // called.
                        Thread.sleep(3000);
                        mSocket.connect();
                        // After success the loop exits and no longer touches mSocket, so the
                        // socket that mHandler reads later is this one.
                        mHandler.sendEmptyMessage(HANDLER_STB_CONNECT_ON);
                        isReconnect[0] = true;
                    } catch (Exception e) {
                        LogUtil.d("Log for OutofBound Exception\t\t", "bluetooth socket error : " + e.getLocalizedMessage());
                        // -1 makes mHandler close whatever socket RemoconManager still holds; the
                        // socket of this pass is closed here.
                        mHandler.sendEmptyMessage(-1);
                        isReconnect[0] = false;
                        try {
                            if(mSocket != null)
                                mSocket.close();
                        } catch (IOException ce) {
                            ce.printStackTrace();
                        }
                    }
                    mReConnectCount ++;
                }
                // The popups belong to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mFindSTBPopup != null) {
                            mFindSTBPopup.dismiss();
                            mFindSTBPopup = null;
                        }
                        
                        if(!isReconnect[0])
                            OpenWifiPopup(SERVICE_EVENT_ID.EVENT_BT_BROKEN);
                        else
                            mReConnecting = false;
                    }
                });
            }
        });
        worker.start();
    }
    
    /**
     * Socket of the current Bluetooth reconnect attempt; the worker thread writes it and mHandler
     * reads it.
     */
    BluetoothSocket mSocket;
    /**
     * Created while the activity is built on the main thread, so its messages are handled there.
     * HANDLER_STB_CONNECT_ON takes the new socket's streams and hands the socket to
     * RemoconManager, which moves the send paths back to Bluetooth. Any other code closes the
     * socket RemoconManager still holds.
     */
    final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == HANDLER_STB_CONNECT_ON) {
                try {
                    mOutputStream = mSocket.getOutputStream();
                    mInputStream = mSocket.getInputStream();
                    mRemoteController.setBluetoothSocket(mSocket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    if(mRemoteController.getBluetoothSocket() != null)
                        mRemoteController.getBluetoothSocket().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    };
    
    /**
     * Connects to the picked box over the network: success continues into ConnectedDevice, failure
     * reopens the retry/cancel popup.
     */
    private void ConnectDevice(STBInfo stbInfo) {
        mRemoteController.connectDevice(stbInfo, new RemoconManager.RemoconListener() {
            @Override
            public void connectComplete(boolean status, RemoconManager.RemoconListener.RemoconResult state) {
                if (status) {
                    ConnectedDevice();
                } else {
                    FindSTBFail();
                }
            }
        }, mFindSTBCount);
    }
    
    /**
     * Keeps a per-box pairing flag under "<host address>?pairing". The first connection shows a
     * rename dialog whose confirm stores the flag and the chosen name under the host address;
     * later connections skip the dialog. Both paths call btnREMODIOPlay(false) and show the
     * completion popup.
     */
    private void ConnectedDevice() {
        String pairingKey = mRemoteController.getDeviceInfo().getHostAddress() + "?pairing";
        boolean isPairing = UserDataManager.instance().getBoolean(pairingKey);
        if(!isPairing){
            if(mPopup != null)
                mPopup.dismiss();

            // The rename dialog is kept in mModifyPopup and dismissed from its own confirm
            // callback.
            mModifyPopup = new MultiStbDIalog(false);
            mModifyPopup.ShowMultiStbDialog(this, getString(R.string.multi_stb_pairing_modify_dialog_title), mRemoteController.getDeviceInfo(), mRemoteController.getDeviceList(), new MultiStbDIalog.STBModifyInterface() {

                @Override
                public void OnModifySTBEvent(STBInfo info, String modifyName) {
                    String pairingKey = info.getHostAddress() + "?pairing";
                    UserDataManager.instance().putBoolean(pairingKey, true);
                    UserDataManager.instance().putString(info.getHostAddress(), modifyName);
                    
                    // Names that contain the default name bump the stored counter, but only while
                    // it is above -1; example: 2 becomes 3, and -1 stays -1.
                    if(modifyName.contains(mContext.getString(R.string.multi_stb_default_name))){
                        int cnt = UserDataManager.instance().getInteger("pref_pairing_stb_count");
                        if(cnt > -1)
                            UserDataManager.instance().putInteger("pref_pairing_stb_count", ++cnt);
                    }
                    
                    ((RemoconApplication) getApplication()).btnREMODIOPlay(false);
                    mModifyPopup.dismiss();
                    
                    addSTBConnectPopup();
                }
            });
        }else{
            ((RemoconApplication) getApplication()).btnREMODIOPlay(false);
            addSTBConnectPopup();
        }
    }
    /**
     * Buttonless completion popup that replaces any earlier one; mStartMainPageHandler closes it
     * one second later.
     */
    private void addSTBConnectPopup(){
        if(mCompletePopup != null){
            mCompletePopup.dismiss();
            mCompletePopup = null;
        }
        mCompletePopup = new PopupDialog(false);
        mCompletePopup.show(this, getString(R.string.popup_title_find_multi_stb), getString(R.string.popup_message_connect_complete), R.mipmap.img_popup_connected, new ArrayList<String>(), null);
        mStartMainPageHandler.sendEmptyMessageDelayed(0, 1000);
    }
    
    /**
     * Same attach check and failure text as OpenWifiPopup, but OK only closes the popup and resets
     * nothing.
     */
    private void openWifiPopup() {
        
        if (mWifiPopup != null && mWifiPopup.isAdded())
            return;
        
        closeWifiPopup();
        
        mWifiPopup = new PopupDialog(false);
        ArrayList<String> btns = new ArrayList<>();
        btns.add(getString(R.string.ok));
        mWifiPopup.show(this, getString(R.string.popup_title_find_stb), getString(R.string.popup_message_find_stb_fail), R.mipmap.img_popup_serch_fail, btns, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWifiPopup();
            }
        });
    }

    private void closeWifiPopup(){
        if (mWifiPopup != null) {
            mWifiPopup.dismiss();
            mWifiPopup = null;
        }
    }
    
	/**
	 * Any message closes the completion popup; the what value is not read.
	 */
	private Handler mStartMainPageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		    if (mCompletePopup != null) {
		        mCompletePopup.dismiss();
		        mCompletePopup = null;
		    }
		    super.handleMessage(msg);
		}
	};
	
	/**
	 * Service events drive the earphone switch and Wi-Fi recovery. EVENT_WIFI_OFF is ignored while
	 * a Bluetooth socket is connected, because commands then go over Bluetooth; otherwise the
	 * switch turns off and a Wi-Fi reconnect starts unless one is running. Ids not listed are
	 * ignored.
	 */
	private REMODIOService.ServiceListener mServiceListener = new REMODIOService.ServiceListener() {

		@Override
		public void OnREMODIOServiceCallback(final SERVICE_EVENT_ID id) {
			LogUtil.d("onREMODIOServiceCallback >> " + id);
			switch (id) {
			case EVENT_EARPHONE_ON:
				mEarPhoneImgVisible.sendEmptyMessage(HANDLER_EARPHONE_ENABLE);
				break;
			case EVENT_EARPHONE_OFF:
				mEarPhoneImgVisible.sendEmptyMessage(HANDLER_EARPHONE_DISABLE);
				break;
			case EVENT_WIFI_OFF:
				if (mRemoteController.getBluetoothSocket() == null
						|| !mRemoteController.getBluetoothSocket().isConnected()) {
					mEarPhoneImgVisible.sendEmptyMessage(HANDLER_EARPHONE_DISABLE);
					if (!mReConnecting)
						ReConnectDevice(mRemoteController.getDeviceInfo(), id);
				}
				break;
			case EVENT_WIFI_POWER_LOW:
				mEarPhoneImgVisible.sendEmptyMessage(HANDLER_EARPHONE_DISABLE);
				LowPowerWifiPopup(id);
				break;
			}
		}
	};
	
	/**
	 * Sets the switch look on the UI thread. HANDLER_EARPHONE_ENABLE shows the on text and
	 * drawables with progress 100; any other code shows the off look with progress 0. Setting the
	 * progress from code does not call onStopTrackingTouch, so it does not start or stop audio.
	 */
	private Handler mEarPhoneImgVisible = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == HANDLER_EARPHONE_ENABLE) {
            mEarphoneTitle.setText(R.string.earphone_off);
			mEarphoneSeekbar.setBackgroundResource(R.mipmap.img_connect_bg);
				mEarphoneSeekbar.setThumb(Util.getDrawable(mContext, R.drawable.earphone_on_seekbar));
				mEarphoneOnText.setVisibility(View.VISIBLE);
            mEarphoneOffText.setVisibility(View.GONE);
            mEarphoneSeekbar.setProgress(100);
        } else {
            mEarphoneTitle.setText(R.string.earphone_on);
			mEarphoneSeekbar.setBackgroundResource(R.mipmap.img_end_bg);
				mEarphoneSeekbar.setThumb(Util.getDrawable(mContext, R.drawable.earphone_off_seekbar));
            mEarphoneOnText.setVisibility(View.GONE);
            mEarphoneOffText.setVisibility(View.VISIBLE);
            mEarphoneSeekbar.setProgress(0);
        }
        super.handleMessage(msg);
		};
	};
	
	/**
	 * Maps each clicked view id to one key. With a connected Bluetooth socket, the key goes out as
	 * a "KEYCODE=<n>\n" line plus a SEND_LOG line; otherwise sendKeyCode and sendStbLogEvent use
	 * the network and report failures to mControlerCommandListener. The guide and setting buttons
	 * open screens instead.
	 */
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RemoconApplication application = ((RemoconApplication) getApplication());
			REMODIOService service = application.getService();
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			String keyCommand = "";
			switch (v.getId()) {

			case R.id.remocon_top_button_power:
				// Called before the power key is sent, for both transports.
				application.btnREMODIOPlay(false);

				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_POWER);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_POWER)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_POWER, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_POWER), mControlerCommandListener);
				}
				break;
				
			case R.id.remocon_top_button_guide:
				addGuideView();
				break;
			case R.id.remocon_top_button_setting:
			    LoadSettingPage();
				break;
				
			case R.id.key_control_ok:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_DPAD_CENTER);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_DPAD_CENTER)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_DPAD_CENTER, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_DPAD_CENTER), mControlerCommandListener);
				}
				break;
			case R.id.key_control_option:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_MENU);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_MENU)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_MENU, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_MENU), mControlerCommandListener);
				}
				break;
				
			
			case R.id.key_control_close:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					// The close button sends KEYCODE_TV.
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_TV);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_TV)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_TV, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_TV), mControlerCommandListener);
				}
				break;
			
			case R.id.key_control_menu:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					// This sends the custom KEY_CODE_MENU, while the option button above sends the
					// platform KEYCODE_MENU.
					keyCommand = String.format("%s=%d\n", "KEYCODE", KEY_CODE_MENU);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KEY_CODE_MENU)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KEY_CODE_MENU, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KEY_CODE_MENU), mControlerCommandListener);
				}
				break;
				
			case R.id.key_control_media_play_pause:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), mControlerCommandListener);	
				}
				break;
				
			case R.id.key_control_media_stop:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_MEDIA_STOP);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_MEDIA_STOP)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_MEDIA_STOP, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_MEDIA_STOP), mControlerCommandListener);	
				}
				break;
				
			case R.id.key_control_media_fast_forward:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD), mControlerCommandListener);	
				}
				break;
				
			case R.id.key_control_media_rewind:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_MEDIA_REWIND);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_MEDIA_REWIND)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_MEDIA_REWIND, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_MEDIA_REWIND), mControlerCommandListener);	
				}
				break;
				
			case R.id.key_control_back:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_BACK);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_BACK)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_BACK, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_BACK), mControlerCommandListener);	
				}
				break;
				
			case R.id.input_keyboard_del:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_DEL);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_DEL)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_DEL, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_DEL), mControlerCommandListener);	
				}
				break;
			case R.id.input_keyboard_num0:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_0);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_0)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_0, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_0), mControlerCommandListener);
				}
				break;
			case R.id.input_keyboard_num1:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					// Digits are KEYCODE_0 plus the digit, which matches the platform's
					// consecutive digit codes; example: num3 gives 7 + 3 = 10, which is KEYCODE_3.
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_0 + 1);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 1)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_0 + 1, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 1), mControlerCommandListener);
				}
				break;
			case R.id.input_keyboard_num2:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_0 + 2);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 2)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_0 + 2, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 2), mControlerCommandListener);
				}
				break;
			case R.id.input_keyboard_num3:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_0 + 3);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 3)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_0 + 3, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 3), mControlerCommandListener);
				}
				break;
			case R.id.input_keyboard_num4:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_0 + 4);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 4)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_0 + 4, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 4), mControlerCommandListener);
				}
				break;
			case R.id.input_keyboard_num5:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_0 + 5);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 5)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_0 + 5, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 5), mControlerCommandListener);
				}
				break;
			case R.id.input_keyboard_num6:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_0 + 6);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 6)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_0 + 6, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 6), mControlerCommandListener);
				}
				break;
			case R.id.input_keyboard_num7:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_0 + 7);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 7)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_0 + 7, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 7), mControlerCommandListener);
				}
				break;
			case R.id.input_keyboard_num8:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_0 + 8);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 8)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_0 + 8, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 8), mControlerCommandListener);
				}
				break;
			case R.id.input_keyboard_num9:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_0 + 9);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 9)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_0 + 9, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_0 + 9), mControlerCommandListener);
				}
				break;
			case R.id.input_keyboard_ok:
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_ENTER);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_ENTER)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KeyEvent.KEYCODE_ENTER, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_ENTER), mControlerCommandListener);
				}
				break;
			case R.id.input_search_btn:
				// The search tab opens on the phone before the search key is sent.
				mBottomView.openSearchTab(true);
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%d\n", "KEYCODE", KEY_CODE_SEARCH);
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KEY_CODE_SEARCH)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendKeyCode(KEY_CODE_SEARCH, mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KEY_CODE_SEARCH), mControlerCommandListener);
				}
				break;
			}
		}
	};
    
    
	/**
	 * Buttons with a pressed look: ACTION_DOWN swaps in the group's pressed background, and
	 * ACTION_UP restores it and sends the key. A key is therefore sent on release, once per press.
	 */
	private View.OnTouchListener mBtnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v.getId() == R.id.key_control_volume_up) {
					mVolumeBg.setBackgroundResource(R.mipmap.btn_a_top_press);
				} else if (v.getId() == R.id.key_control_volume_down) {
					mVolumeBg.setBackgroundResource(R.mipmap.btn_a_down_press);
				} else if (v.getId() == R.id.key_control_channel_up) {
					mChannelBg.setBackgroundResource(R.mipmap.btn_a_top_press);
				} else if (v.getId() == R.id.key_control_channel_down) {
					mChannelBg.setBackgroundResource(R.mipmap.btn_a_down_press);
				} else if (v.getId() == R.id.key_control_dpad_up) {
					mNavigationBg.setBackgroundResource(R.mipmap.btn_direction_top_press);
				} else if (v.getId() == R.id.key_control_dpad_left) {
					mNavigationBg.setBackgroundResource(R.mipmap.btn_direction_left_press);
				} else if (v.getId() == R.id.key_control_dpad_right) {
					mNavigationBg.setBackgroundResource(R.mipmap.btn_direction_right_press);
				} else if (v.getId() == R.id.key_control_dpad_down) {
					mNavigationBg.setBackgroundResource(R.mipmap.btn_direction_bottom_press);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				RemoconApplication application = ((RemoconApplication) getApplication());
				REMODIOService service = application.getService();
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				String keyCommand = "";
				
				if (v.getId() == R.id.key_control_volume_up) {
					mVolumeBg.setBackgroundResource(R.mipmap.btn_a_nor);					
					// While earphone audio is playing, the volume keys change the phone's music
					// stream and show the system volume UI instead of sending anything to the box.
					if(service != null && service.GetRemodioState()) { 
						am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					}else if (mRemoteController.getBluetoothSocket() != null
							&& mRemoteController.getBluetoothSocket().isConnected()) {
						keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_VOLUME_UP);
						sendBluetoothCommand(keyCommand);
						keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)));
						sendBluetoothCommand(keyCommand);
					} else {
						mRemoteController.sendKeyCode(KeyEvent.KEYCODE_VOLUME_UP, mControlerCommandListener);
						mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_VOLUME_UP), mControlerCommandListener);
					}

				} else if (v.getId() == R.id.key_control_volume_down) {
					mVolumeBg.setBackgroundResource(R.mipmap.btn_a_nor);

					if(service != null && service.GetRemodioState()) { 
						am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
					}else if (mRemoteController.getBluetoothSocket() != null
							&& mRemoteController.getBluetoothSocket().isConnected()) {
						keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_VOLUME_DOWN);
						sendBluetoothCommand(keyCommand);
						keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN)));
						sendBluetoothCommand(keyCommand);
					} else {
						mRemoteController.sendKeyCode(KeyEvent.KEYCODE_VOLUME_DOWN, mControlerCommandListener);
						mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN), mControlerCommandListener);
					}
				} else if (v.getId() == R.id.key_control_channel_up) {
					mChannelBg.setBackgroundResource(R.mipmap.btn_a_nor);
					if (mRemoteController.getBluetoothSocket() != null
							&& mRemoteController.getBluetoothSocket().isConnected()) {
						keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_CHANNEL_UP);
						sendBluetoothCommand(keyCommand);
						keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_CHANNEL_UP)));
						sendBluetoothCommand(keyCommand);
					} else {
						mRemoteController.sendKeyCode(KeyEvent.KEYCODE_CHANNEL_UP, mControlerCommandListener);
						mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_CHANNEL_UP), mControlerCommandListener);
					}
				} else if (v.getId() == R.id.key_control_channel_down) {
					mChannelBg.setBackgroundResource(R.mipmap.btn_a_nor);
					if (mRemoteController.getBluetoothSocket() != null
							&& mRemoteController.getBluetoothSocket().isConnected()) {
						keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_CHANNEL_DOWN);
						sendBluetoothCommand(keyCommand);
						keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_CHANNEL_DOWN)));
						sendBluetoothCommand(keyCommand);
					} else {
						mRemoteController.sendKeyCode(KeyEvent.KEYCODE_CHANNEL_DOWN, mControlerCommandListener);
						mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_CHANNEL_DOWN), mControlerCommandListener);
					}
				} else if (v.getId() == R.id.key_control_dpad_up) {
					mNavigationBg.setBackgroundResource(R.mipmap.btn_direction_nor);
					if (mRemoteController.getBluetoothSocket() != null
							&& mRemoteController.getBluetoothSocket().isConnected()) {
						keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_DPAD_UP);
						sendBluetoothCommand(keyCommand);
						keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_DPAD_UP)));
						sendBluetoothCommand(keyCommand);
					} else {
						mRemoteController.sendKeyCode(KeyEvent.KEYCODE_DPAD_UP, mControlerCommandListener);
						mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_DPAD_UP), mControlerCommandListener);
					}
				} else if (v.getId() == R.id.key_control_dpad_left) {
					mNavigationBg.setBackgroundResource(R.mipmap.btn_direction_nor);
					if (mRemoteController.getBluetoothSocket() != null
							&& mRemoteController.getBluetoothSocket().isConnected()) {
						keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_DPAD_LEFT);
						sendBluetoothCommand(keyCommand);
						keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_DPAD_LEFT)));
						sendBluetoothCommand(keyCommand);
					} else {
						mRemoteController.sendKeyCode(KeyEvent.KEYCODE_DPAD_LEFT, mControlerCommandListener);
						mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_DPAD_LEFT), mControlerCommandListener);
					}
				} else if (v.getId() == R.id.key_control_dpad_right) {
					mNavigationBg.setBackgroundResource(R.mipmap.btn_direction_nor);
					if (mRemoteController.getBluetoothSocket() != null
							&& mRemoteController.getBluetoothSocket().isConnected()) {
						keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_DPAD_RIGHT);
						sendBluetoothCommand(keyCommand);
						keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_DPAD_RIGHT)));
						sendBluetoothCommand(keyCommand);
					} else {
						mRemoteController.sendKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT, mControlerCommandListener);
						mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_DPAD_RIGHT), mControlerCommandListener);
					}
				} else if (v.getId() == R.id.key_control_dpad_down) {
					mNavigationBg.setBackgroundResource(R.mipmap.btn_direction_nor);
					if (mRemoteController.getBluetoothSocket() != null
							&& mRemoteController.getBluetoothSocket().isConnected()) {
						keyCommand = String.format("%s=%d\n", "KEYCODE", KeyEvent.KEYCODE_DPAD_DOWN);
						sendBluetoothCommand(keyCommand);
						keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", String.valueOf(KeyEvent.KEYCODE_DPAD_DOWN)));
						sendBluetoothCommand(keyCommand);
					} else {
						mRemoteController.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN, mControlerCommandListener);
						mRemoteController.sendStbLogEvent("Key Sent", String.valueOf(KeyEvent.KEYCODE_DPAD_DOWN), mControlerCommandListener);
					}
				} 
			}
			// Not consuming the event lets the button's own touch handling run after this
			// listener.
			return false;
		}
	};
	
	/**
	 * Each callback only logs; those that return a value return false.
	 */
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			LogUtil.e(TAG, "onSingleTapUp");
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {
			LogUtil.e(TAG, "onShowPress");
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			LogUtil.e(TAG, "onScroll");
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			LogUtil.e(TAG, "onLongPress");
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			LogUtil.e(TAG, "onFling");
			return false;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			LogUtil.e(TAG, "onDown");
			return false;
		}
	};
    
    /**
     * Reacts to Wi-Fi state changes only when RemoconManager holds a Bluetooth socket that is not
     * connected and Wi-Fi is now off. In that case, unless a reconnect is running, it tears down
     * the player, marks the device disconnected, turns the switch off and starts the Wi-Fi
     * reconnect with EVENT_WIFI_OFF.
     */
    private final BroadcastReceiver mWIFIFilterListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
    	    LogUtil.e(TAG, "onReceive action = "+intent.getAction());
            String action = intent.getAction();
    	    // Only WIFI_STATE_CHANGED_ACTION is registered for this receiver, so the single case
    	    // covers every broadcast it gets.
    	    switch(action){
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
    	            if((mRemoteController.getBluetoothSocket() != null && !mRemoteController.getBluetoothSocket().isConnected())){
			            if (!SystemUtil.isEnableWiFi(mContext)) {
    	                    LogUtil.d(TAG, "와이파이 연결 상태 끊김");
    	                    if(!mReConnecting) {
							UserDataManager.instance().destroyPlayer();
							if (mRemoteController.getDeviceInfo() != null) {
								mRemoteController.getDeviceInfo().setConnectState(false);
							}
    		            	mEarPhoneImgVisible.sendEmptyMessage(HANDLER_EARPHONE_DISABLE);
    				        ReConnectDevice(mRemoteController.getDeviceInfo(), SERVICE_EVENT_ID.EVENT_WIFI_OFF);
    				    }
    	            }
    	        }
    	        
    	        break;
    	    }
		}
        
    };
	
	/**
	 * Callback for the network sends on this screen. Success is ignored; a failure is treated as a
	 * lost link, so the player is torn down, the device is marked disconnected, the switch turns
	 * off, and a reconnect starts unless mReConnecting is already set.
	 */
	private RemoconManager.RemoconListener mControlerCommandListener = new RemoconManager.RemoconListener() {
		@Override
		public void connectComplete(boolean status, RemoconManager.RemoconListener.RemoconResult state) {
			LogUtil.w("연결 여부 체크[" + state + "] : " + status);
			if (!status) {
				UserDataManager.instance().destroyPlayer();
				if (mRemoteController.getDeviceInfo() != null) {
					mRemoteController.getDeviceInfo().setConnectState(false);
				}
				mEarPhoneImgVisible.sendEmptyMessage(HANDLER_EARPHONE_DISABLE);
				// 와이파이 연결 끊김.
				if(!mReConnecting) {
				    ReConnectDevice(mRemoteController.getDeviceInfo(), SERVICE_EVENT_ID.EVENT_WIFI_OFF);
				}
			}
		}
	};
	
	/**
	 * Closes the picker and connects to the chosen entry; index is read against mSTBList, the list
	 * from the last discovery.
	 */
	private MultiStbDIalog.MultiSTBInterface mMultiStbListener = new MultiStbDIalog.MultiSTBInterface() {
		@Override
		public void OnMultiSTBClickEvent(int index) {
			LogUtil.e("say", String.format("Multi Stb Click Index [ %d ]", index));
			if (mMultiSTBPopup != null) {
				mMultiSTBPopup.dismiss();
				mMultiSTBPopup = null;
			}
			ConnectDevice(mSTBList.get(index));
		}
	};
	
	/**
	 * Speech callbacks: the start and end of speech update the panel text and animation, errors
	 * reset them and show a toast, and results send a candidate to the box.
	 */
	private RecognitionListener mVoiceListner = new RecognitionListener() {

		@Override
 		public void onBeginningOfSpeech() {
			LogUtil.e(TAG, "onBeginningOfSpeech");
			mBottomView.setVoiceResultText(getString(R.string.voice_text_start));
			mBottomView.setVoiceAnimationVisible(true);
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			LogUtil.e(TAG, "onBufferReceived");
		}

		@Override
		public void onEndOfSpeech() {
			LogUtil.e(TAG, "onEndOfSpeech");
			mBottomView.setVoiceResultText(getString(R.string.voice_text_ready));
			mBottomView.setVoiceAnimationVisible(false);
		}

		@Override
		public void onError(int error) {
			// Every error code resets the panel and shows the same toast; the switch below only
			// picks a log line.
			mBottomView.setVoiceResultText(getString(R.string.voice_text_ready));
			mBottomView.setVoiceAnimationVisible(false);
			Util.ShowToast(mContext, getString(R.string.voice_text_fail));
			
	        switch (error)
	        {
            case SpeechRecognizer.ERROR_AUDIO:
                LogUtil.e(TAG, "onError [ ERROR_AUDIO ]");
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                LogUtil.e(TAG, "onError [ ERROR_CLIENT ]");
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                LogUtil.e(TAG, "onError [ ERROR_INSUFFICIENT_PERMISSIONS ]");
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                LogUtil.e(TAG, "onError [ ERROR_NETWORK ]");
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                LogUtil.e(TAG, "onError [ ERROR_NETWORK_TIMEOUT ]");
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                LogUtil.e(TAG, "onError [ ERROR_NO_MATCH ]");
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                LogUtil.e(TAG, "onError [ ERROR_RECOGNIZER_BUSY ]");
                break;
            case SpeechRecognizer.ERROR_SERVER:
                LogUtil.e(TAG, "onError [ ERROR_SERVER ]");
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                LogUtil.e(TAG, "onError [ ERROR_SPEECH_TIMEOUT ]");
                break;
	        }
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
			LogUtil.e(TAG, "onReadyForSpeech");
		}

		@Override
		public void onResults(Bundle results) {
			// Only the first entry is sent as SEND_STRING; the full list is just logged, and a
			// null list sends nothing.
			ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			String keyCommand = "";
			if (resultList != null) {
				if (mRemoteController.getBluetoothSocket() != null
						&& mRemoteController.getBluetoothSocket().isConnected()) {
					keyCommand = String.format("%s=%s\n", "SEND_STRING", resultList.get(0));
					sendBluetoothCommand(keyCommand);
					keyCommand = String.format("%s=%s\n", "SEND_LOG", mRemoteController.makeStbLogParam("Key Sent", resultList.get(0)));
					sendBluetoothCommand(keyCommand);
				} else {
					mRemoteController.sendStringEvent(resultList.get(0), mControlerCommandListener);
					mRemoteController.sendStbLogEvent("Key Sent", resultList.get(0), mControlerCommandListener);
				}

				for (String str : resultList) {
					LogUtil.e(TAG, "stt result : " + str);
				}
			}
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			LogUtil.e(TAG, "onRmsChanged");
		}

	};

	/**
	 * Index of the search step now running; it is also the index into mWorkerList.
	 */
	private int mInitStep = 0;
	/**
	 * Set to 1 when findPriraLioSTB starts a search; also passed to connectDevice.
	 */
	private int mFindSTBCount = 0;
	
	/**
	 * Shared by the Wi-Fi-off popup in checkWiFiEnable and by FindSTBFail; ConnectedDevice also
	 * dismisses it.
	 */
	private PopupDialog mPopup = null;
	/**
	 * Progress popup used by discovery and by both reconnect loops.
	 */
	private PopupDialog mFindSTBPopup = null;
	/**
	 * Result of the last discovery; mMultiStbListener indexes into it.
	 */
	private ArrayList<STBInfo> mSTBList = null;
	private MultiStbDIalog mMultiSTBPopup = null;
	private MultiStbDIalog mModifyPopup = null;
	private PopupDialog mCompletePopup = null;
	private PopupDialog mBTDisconnPopup = null;

	/**
	 * Set while a reconnect loop runs or its failure popup is open; every call site that starts a
	 * reconnect checks it, so only one runs at a time.
	 */
	private boolean mReConnecting = false;
	/**
	 * Counts attempts for both reconnect loops; each loop starts it at 0 and stops once it
	 * reaches 4.
	 */
	private int mReConnectCount = 0;

	/**
	 * Repeating log timer that onResume creates and onPause cancels.
	 */
	Timer mStbLogTimer;
	
}
