/*
 * Runs the settings screen of a remote-control app: it searches the network for set-top boxes,
 * lets the user pick and name one, toggles key vibration, and opens a usage guide or a feedback
 * screen. A search is a chain of worker steps built by SearchSTBProcess. initProcess marks a step
 * RUNNING and hands it to checkWiFiEnable, which on success finishes that step and advances to the
 * next one, findPriraLioSTB. That step's callback leads either to FindSTBFail or to a picker, and
 * a pick flows through ConnectDevice, ConnectedDevice and addSTBConnectPopup, whose delayed
 * message opens RemoconActivity. If the screen is paused, a step is parked as WAIT and onResume
 * restarts it, and the vibration setting is shared through the static
 * RemoconManager.REMOTE_CONTROL_VIBRATE_TIME and stored as "Y"/"N" under PREF_VIBRATE_ONOFF.
 */
package com.priralio.alonelisten;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.priralio.alonelisten.manager.RemoconApplication;
import com.priralio.alonelisten.manager.RemoconManager;
import com.priralio.alonelisten.manager.ServerManager;
import com.priralio.alonelisten.manager.UserDataManager;
import com.priralio.alonelisten.manager.remote.REMODIOService;
import com.priralio.alonelisten.manager.remote.RemoteControlManager;
import com.priralio.alonelisten.manager.remote.STBInfo;
import com.priralio.alonelisten.ui.component.MultiStbDIalog;
import com.priralio.alonelisten.ui.component.NanumTextView;
import com.priralio.alonelisten.ui.component.PopupDialog;
import com.priralio.alonelisten.ui.component.RemoconDialog;
import com.priralio.alonelisten.ui.component.RemoconFragmentActivity;
import com.priralio.alonelisten.ui.component.STBInfoDialog;
import com.priralio.alonelisten.ui.setting.SettingUsingGuide;
import com.priralio.alonelisten.utils.LogUtil;
import com.priralio.alonelisten.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends RemoconFragmentActivity {
    /**
     * Shared singleton holding the current device; getDeviceInfo() is null or not connected before
     * any connection, and every connection check below reads it.
     */
    private RemoconManager mRemoteController = RemoconManager.getInstance();

    private RelativeLayout mMenuView = null;
    private RelativeLayout mContentView = null;
    private NanumTextView mTitleView = null;
    private NanumTextView mConnectSTB = null;
    private RelativeLayout mConnectBtnView = null;
    private STBInfoDialog mSTBInfoDialog = null;
    private Context mContext = null;
    /**
     * Set by appFinish so that onDestroy skips the application-wide teardown when this screen
     * closed itself; any other destruction path runs that teardown.
     */
    private boolean mIsDestroyWork = false;
    private SettingUsingGuide mGuideView = null;
    private String mChangeAPssID = null;
    private Handler mWifiHandler = new Handler();
    /**
     * Number of search attempts in the current search: SearchSTBProcess resets it to 0 and each
     * findPriraLioSTB call adds one, so 1 means the first search and higher values mean retries.
     */
    private int mFindSTBCount = 0;
    /**
     * Result of the latest search; OnMultiSTBClickEvent indexes it with the position picked in the
     * dialog, so it must not be replaced while the picker is open.
     */
    private ArrayList<STBInfo> mSTBList = null;

    private PopupDialog mPopup = null;
    private PopupDialog mWifiPopup = null;
    private PopupDialog mFindSTBPopup = null;
    private PopupDialog mExitPopup = null;
    private MultiStbDIalog mMultiSTBPopup = null;
    private MultiStbDIalog mModifyPopup = null;

    private Button vibrateSwitch;
    private PopupDialog mCompletePopup;

    /**
     * Index into mWorkerList of the step now running; reset to 0 when a search starts and advanced
     * by checkWiFiEnable, and read by the retry, cancel and back handlers to finish the right
     * worker.
     */
    private int mInitStep = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoconApplication app = (RemoconApplication)getApplication();
        // Without the application's service the screen cannot work, so the app is relaunched from
        // its launcher intent with CLEAR_TOP. appFinish(false) runs first so that onDestroy sees
        // mIsDestroyWork and does not tear down the whole application.
        if(app.getService() == null) {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            appFinish(false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        mContext = this;
        setContentView(R.layout.activity_setting);
        InitUI();
        addActivity(this);
    }

    @Override 
    protected void onResume() {
        super.onResume();
        // Context and service listener are set again on every resume, because they are shared and
        // another screen may have replaced them while this one was hidden.
        mRemoteController.setContext(this);
        
        ((RemoconApplication)getApplication()).setServiceListener(this, mServiceListener);
        // The connection may have changed while the screen was away, so the connected-device row
        // is redrawn.
        changeStbConnectView();
        
        ServerManager.getInstance().setContext(getApplicationContext());
        
        // Only the find worker's state is checked. Every worker starts as WAIT, so that worker
        // reads WAIT whether the find step itself was parked or the check step before it was, and
        // initProcess(mInitStep) resumes whichever step was parked. A RUNNING search is left
        // alone, and an empty list means the search ended, so a leftover search popup is dropped.
        if(getIsRestartState()) {
            if(mWorkerList != null && mWorkerList.size() > 0) {
                if(mWorkerList.get(ProcessWorker.SETTING_WORK_ID_FIND_STB).getState() == ProcessWorker.RUNNING) {
                    return;
                } else if(mWorkerList.get(ProcessWorker.SETTING_WORK_ID_FIND_STB).getState() == ProcessWorker.WAIT) {
                    initProcess(mInitStep);
                }
            } else {
                if(mFindSTBPopup != null) {
                    mFindSTBPopup.dismiss();
                    mFindSTBPopup = null;
                }
            }
            setIsRestartState(false);
        }
    }
    
    @Override
    protected void onDestroy() {
        removeActivity(this);

        // Application-wide teardown runs only when the screen was not closed through appFinish.
        if(!mIsDestroyWork) {
            ((RemoconApplication)getApplication()).applicationDestroy();
        }
        
        super.onDestroy();
    }

    @Override
    protected void appFinish(boolean isAppClose) {
        // Sets the flag that onDestroy reads; true closes every registered activity through
        // finishAllActivity, false closes only this screen.
        super.appFinish(isAppClose);
        mIsDestroyWork = true;
        if(isAppClose) {
            finishAllActivity();
        } else {
            finish();
        }
    }
    
    @Override
    public void onBackPressed() {
    	checkBackPress();
    }
    
    /**
     * Checks run in a fixed order. An open guide is closed first, and back is ignored while a
     * search is still in progress (the find worker not FINISH). If this is the task's only
     * activity or no device is connected, an exit confirmation is shown instead of leaving;
     * otherwise the screen closes and goes back.
     */
    public void checkBackPress() {
    	// 사용 가이드 화면이 열려 있으면 가이드 화면을 닫는다.
        if(mGuideView != null){
            DeleteUsingGuideView();
            return;
        }
        
        if(mWorkerList != null && mWorkerList.size() > 0 && mWorkerList.get(ProcessWorker.SETTING_WORK_ID_FIND_STB).getState() != ProcessWorker.FINISH) {
            return;
        }
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Looks at the top task only; numActivities == 1 means leaving would close the app, so the
        // user is asked first.
        List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);

        if(info != null) {
            if (info.get(0).numActivities == 1) {
                AddExitPopup();
                return;
            } else if(!(mRemoteController.getDeviceInfo() != null && mRemoteController.getDeviceInfo().getConnectState())) {
                // 디바이스 연결 상태가 아닐 때 백버튼 누르면 종료 팝업 출현
                AddExitPopup();
                return;
            } else {
                appFinish(false);
                super.onBackPressed();	
                return;
            }
        }
        
        // Reached only when the task list is null; the screen then closes without asking.
        appFinish(false);
        super.onBackPressed();
    }
    
    private void InitUI() {
        mMenuView = (RelativeLayout) findViewById(R.id.setting_basic_menu);
        mContentView = (RelativeLayout) findViewById(R.id.setting_content_view);
        // Content area stays hidden until AddUsingGuideView puts the guide in it.
        mContentView.setVisibility(View.GONE);
        mTitleView = (NanumTextView) findViewById(R.id.setting_connecting_stb_name_view);
        mConnectSTB = (NanumTextView) findViewById(R.id.setting_connecting_stb_name);

        Button backBtn = (Button) findViewById(R.id.setting_back_btn);
        backBtn.setOnClickListener(mBtnClickListener);
        
        RelativeLayout searchSTB = (RelativeLayout) findViewById(R.id.setting_search_stb_btn);
        searchSTB.setOnClickListener(mBtnClickListener);
        
        RelativeLayout usingGuide = (RelativeLayout) findViewById(R.id.setting_guide_btn);
        usingGuide.setOnClickListener(mBtnClickListener);
        
        RelativeLayout voc = (RelativeLayout) findViewById(R.id.setting_voc_btn);
        voc.setOnClickListener(mBtnClickListener);
        
        // For Vibrating Toggle
        RelativeLayout vibrate_btn = (RelativeLayout) findViewById(R.id.setting_vibrate_btn);
        vibrate_btn.setOnClickListener(mBtnClickListener);
        
        mConnectBtnView = (RelativeLayout) findViewById(R.id.setting_connecting_stb_btn);
        
        vibrateSwitch = (Button)findViewById(R.id.vibrate_switch);
        // The switch shows "on" only when the shared time equals the base value, so the screen
        // starts in step with the stored setting.
        if (RemoconManager.REMOTE_CONTROL_VIBRATE_TIME == RemoconManager.BASE_VIBRATE_TIME) {
        	vibrateSwitch.setBackgroundResource(R.mipmap.btn_setting_list_toggle_on);
        } else {
        	vibrateSwitch.setBackgroundResource(R.mipmap.btn_setting_list_toggle_off);
        }
        vibrateSwitch.setOnClickListener(new View.OnClickListener() {
        	/**
        	 * On / Off Toggle Event (Button)
        	 */
			@Override
			public void onClick(View v) {
				LogUtil.d("FromSettingActivity", "	vibrate_btn(btn)");
				// Time 0 means off, so the toggle turns vibration on with the base time; any other
				// value turns it off. Each branch also stores the choice.
				if(RemoconManager.REMOTE_CONTROL_VIBRATE_TIME == 0){
					// Turn On
					vibrateSwitch.setBackgroundResource(R.mipmap.btn_setting_list_toggle_on);
					RemoconManager.REMOTE_CONTROL_VIBRATE_TIME = RemoconManager.BASE_VIBRATE_TIME;
					UserDataManager.instance().putString("PREF_VIBRATE_ONOFF", "Y");
				} else {
					// Turn Off
					vibrateSwitch.setBackgroundResource(R.mipmap.btn_setting_list_toggle_off);
					RemoconManager.REMOTE_CONTROL_VIBRATE_TIME = 0;
					UserDataManager.instance().putString("PREF_VIBRATE_ONOFF", "N");
				}
			}
        });
    }
    
    private void CheckState() {
        if(RemoconManager.REMOTE_CONTROL_VIBRATE_TIME == RemoconManager.BASE_VIBRATE_TIME) {
        	vibrateSwitch.setBackgroundResource(R.mipmap.btn_setting_list_toggle_off);
            RemoconManager.REMOTE_CONTROL_VIBRATE_TIME = 0;
        } else {
        	vibrateSwitch.setBackgroundColor(R.mipmap.btn_setting_list_toggle_on);
            RemoconManager.REMOTE_CONTROL_VIBRATE_TIME = RemoconManager.BASE_VIBRATE_TIME;
        }
    }
    
    private void changeStbConnectView() {
        // Connected: dark title, and the saved name for the host address (written by the rename
        // dialog), falling back to the device's own name. Not connected: grey title, name hidden
        // and the row disabled.
        if(mRemoteController.getDeviceInfo() != null && mRemoteController.getDeviceInfo().getConnectState()) {
            mTitleView.setTextColor(Color.parseColor("#333333"));
            mConnectSTB.setVisibility(View.VISIBLE);
            String pairingSTBName = UserDataManager.instance().getString(mRemoteController.getDeviceInfo().getHostAddress());
            if(pairingSTBName == null || pairingSTBName.length() < 1) {
                mConnectSTB.setText(mRemoteController.getDeviceName());
            } else {
                mConnectSTB.setText(pairingSTBName);
            }
            // The row's click listener is attached only here, so the info dialog is reachable only
            // while connected without a live Bluetooth socket.
            if(mRemoteController.getBluetoothSocket() == null || !mRemoteController.getBluetoothSocket().isConnected()) {
                mConnectBtnView.setEnabled(true);
                mConnectBtnView.setOnClickListener(mBtnClickListener);
            }
            
        } else {
            mTitleView.setTextColor(Color.parseColor("#cacaca"));
            mConnectSTB.setVisibility(View.GONE);
            mConnectBtnView.setEnabled(false);
        }
    }
    
    /**
     * Requires a connected device: it dereferences getDeviceInfo(), and the row that calls it is
     * enabled only while one exists.
     */
    private void OpenSTBInfoDialog() {
        STBInfo stbInfo = mRemoteController.getDeviceInfo();
        String pairingSTBName = UserDataManager.instance().getString(stbInfo.getHostAddress());
        String title = null;
        // Title is the user's saved name, or the device name if none was saved, plus a fixed
        // suffix, so a box saved as "Den" shows "Den" followed by the stb_info_title text.
        if(pairingSTBName == null || pairingSTBName.length() < 1) {
            title = String.format("%s %s", stbInfo.getName(), getString(R.string.stb_info_title));

        } else {
            title = String.format("%s %s", pairingSTBName, getString(R.string.stb_info_title));
        }
        ArrayList<String> btnText = new ArrayList<String>();
        btnText.add(getString(R.string.ok));
        mSTBInfoDialog = new STBInfoDialog();
        mSTBInfoDialog.ShowSTBInfoDialog(this, title, stbInfo, btnText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSTBInfoDialog != null) {    
                    mSTBInfoDialog.dismiss();	
                }
            }
        });
    }

    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all rows, told apart by view id; the vibration switch button has
            // its own listener.
            switch(v.getId()) {
                    case R.id.setting_search_stb_btn :
                        SearchSTBProcess();
                        break;
                    case R.id.setting_guide_btn :
                        AddUsingGuideView();
                        break;
                    case R.id.setting_back_btn :
                        checkBackPress();
                        break;
                        
                    case R.id.setting_connecting_stb_btn :
                        OpenSTBInfoDialog();
                        break;

                    case R.id.setting_voc_btn :
                        Intent intent = new Intent(SettingActivity.this, VocActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.setting_vibrate_btn :
                    	LogUtil.d("FromSettingActivity", "	vibrate_btn(layout)");
                        // Row tap toggles the same shared time and stored flag as the switch's own
                        // listener, but tests for the base value rather than for 0.
                        if(RemoconManager.REMOTE_CONTROL_VIBRATE_TIME == RemoconManager.BASE_VIBRATE_TIME) {
                        	vibrateSwitch.setBackgroundResource(R.mipmap.btn_setting_list_toggle_off);
                            RemoconManager.REMOTE_CONTROL_VIBRATE_TIME = 0;
                            UserDataManager.instance().putString("PREF_VIBRATE_ONOFF", "N");
                        } else {
                        	vibrateSwitch.setBackgroundResource(R.mipmap.btn_setting_list_toggle_on);
                            RemoconManager.REMOTE_CONTROL_VIBRATE_TIME = RemoconManager.BASE_VIBRATE_TIME;
                            UserDataManager.instance().putString("PREF_VIBRATE_ONOFF", "Y");
                        }
                        break;
            }
        }
    };
    
    private void SearchSTBProcess() {
        // worker state: 0 ready, 1 in process, 2 complete
        if(mWorkerList != null && mWorkerList.size() > 0 && mWorkerList.get(ProcessWorker.SETTING_WORK_ID_FIND_STB).getState() != ProcessWorker.FINISH) {
            return;
        }
        mInitStep = 0;
        mFindSTBCount = 0;
        if(mWorkerList == null) {
            mWorkerList = new ArrayList<ProcessWorker>();
            
        } else {
            mWorkerList.clear();
        }
        // Builds SETTING_WORK_COUNT fresh workers, all WAIT, indexed by step so
        // mWorkerList.get(step) matches the step ids in initProcess.
        for(int i=0; i<ProcessWorker.SETTING_WORK_COUNT; i++) {
            ProcessWorker worker = new ProcessWorker(ProcessWorker.WORK_PROCESS_ID_SETTING, i, ProcessWorker.WAIT);
            mWorkerList.add(worker);
        }
        
        initProcess(mInitStep);
    }

    private void initProcess(int step) {
        // While paused, the step is parked as WAIT and nothing is shown; onResume sees the restart
        // state and calls initProcess(mInitStep) again.
        if(getActivityState() == ACTIVITY_STATE.ACTIVITY_PAUSE) {
            mWorkerList.get(step).setState(ProcessWorker.WAIT);
            return;
        }
        // RUNNING blocks new searches and back presses until the step ends as FINISH or the list
        // is cleared.
        mWorkerList.get(step).setState(ProcessWorker.RUNNING);
        switch(step) {
            case ProcessWorker.SETTING_WORK_ID_CHECK_INTERNET : checkWiFiEnable();
                break;
            case ProcessWorker.SETTING_WORK_ID_FIND_STB : findPriraLioSTB();
                break;
            default : 
                break;
        }
    }

    private void checkWiFiEnable() {
        // With a network, this step is finished and the next index is run at once; ++mInitStep
        // also keeps mInitStep pointing at the new step.
        if(SystemUtil.getNetwork(this)){
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            initProcess(++mInitStep);
            
        } else {
            // Clearing the list stops onResume from resuming and lets back and search work again.
            if (mWorkerList != null) {
                mWorkerList.clear();
            }

            ArrayList<String> btnStrings = new ArrayList<String>();
            btnStrings.add(getString(R.string.ok));
            
            if(mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
            }
            // Back on this popup asks whether to exit, and OK closes the whole app, because the
            // app cannot be used without Wi-Fi.
            mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                @Override
                public void onBackPressEvent() {
                    AddExitPopup();
                }
            });
            mPopup.show(this, getString(R.string.popup_title_wifi_connect_info), getString(R.string.popup_message_must_wifi),
                    btnStrings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPopup.dismiss();
                            mPopup = null;
                            appFinish(true);
                        }
                    });
        }
    }
    
    private void findPriraLioSTB() {
        
        // SearchSTBProcess resets the count to 0, so the first search counts 1 and each retry from
        // FindSTBFail one more. The traffic log below and connectDevice both receive this count.
        mFindSTBCount++;
        mFindSTBPopup = new PopupDialog(false);
        mFindSTBPopup.show(this, getString(R.string.popup_title_find_stb), getString(R.string.popup_message_find_stb),
                R.mipmap.img_popup_serch, R.drawable.stb_search_loading_img, null);

        // Posted to the main looper so the search starts after the loading popup's show call has
        // returned.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mRemoteController.findSTBbyChromeCast(mContext, new RemoteControlManager.STBFindListener() {
                    @Override
                    public void findDeviceList(ArrayList<STBInfo> stbList, boolean isFind) {
                      // recnetd_stb_search 로그
						ServerManager.ACTION_START start = (mFindSTBCount == 1) ?
								ServerManager.ACTION_START.START : ServerManager.ACTION_START.PRESS;
						ServerManager.getInstance().sendTrafficLog(null, start, ServerManager.ACTION_TARGET.G001, ServerManager.ACTION_MENU.EH002, mFindSTBCount);
						
					  // CTC 관련
						mRemoteController.sendStbLogEvent("CTC is Sent","EH002",null);
						
                        // Loading popup is dismissed before either outcome is shown, so it never
                        // stays open under the result dialog.
                        mFindSTBPopup.dismiss();
                        mSTBList = stbList;
                        // No boxes found leads to the retry prompt; otherwise the picker opens,
                        // but only if it is not already open.
                        if(mSTBList.size() < 1) {
                            FindSTBFail(false);
                        } else if(mMultiSTBPopup == null) {
                            mMultiSTBPopup = new MultiStbDIalog(true, new RemoconDialog.onBackPressListener() {
                                @Override
                                public void onBackPressEvent() {
                                    // Back on the picker ends the search: the current step is
                                    // finished and the list cleared so that a new search can start
                                    // and onResume will not restart this one.
                                    if(mWorkerList != null) {
                                        try{
                                            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                                        }catch(Exception e) {}
                                        mWorkerList.clear();
                                    }
                                	mMultiSTBPopup.dismiss();
                                	mMultiSTBPopup = null;
                                }
                            });
                            mMultiSTBPopup.ShowMultiStbDIalog(SettingActivity.this, getString(R.string.popup_title_find_multi_stb), 
                                    R.mipmap.img_popup_select, mRemoteController.getDeviceInfo(), mSTBList, mMultiStbListener);
                        }
                    }
                });
            }   
        });
    }
    
    /**
     * Called with false when a search found nothing and with true when connecting failed; the flag
     * picks the message text.
     */
    private void FindSTBFail(boolean isSocketFail) {
        ArrayList<String> btnStrings = new ArrayList<String>();
        btnStrings.add(getString(R.string.retry));
        btnStrings.add(getString(R.string.cancel));
        
        if(mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
        // Back also counts as ending the search, so a screen that restarts after a failure while
        // paused does not search again by itself.
        mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
            @Override
            public void onBackPressEvent() {
            	// paused 상태에서 디바이스 찾다 실패 경우 백버튼에 의한 재시작시 반복적으로 검색하지 않도록 작업 완료 처리
                mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                mWorkerList.clear();
                mPopup.dismiss();
                mPopup = null;
            }
        });
        mPopup.show(this, getString(R.string.popup_title_find_stb), 
                getString(isSocketFail ? R.string.popup_message_find_stb_sockeet_fail : R.string.popup_message_find_stb_re),
                R.mipmap.img_popup_serch_fail, btnStrings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopup.dismiss();
                        mPopup = null;
                        // Tags follow the button order: 0 is retry, which searches again without
                        // resetting the workers (mFindSTBCount goes up by one), and 1 is cancel,
                        // which finishes the step and clears the list.
                        if ((Integer)v.getTag() == 0) {
                            findPriraLioSTB();

                        } else if ((Integer)v.getTag() == 1) {
                            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                            mWorkerList.clear();
                        }
                    }
                }); 
    }
    
    private void addSTBConnectPopup() {
        if(mCompletePopup != null) {
            mCompletePopup.dismiss();
            mCompletePopup = null;
        }
        // Popup has no buttons; it closes itself when mStartMainPageHandler fires one second
        // later.
        mCompletePopup = new PopupDialog(false);
        mCompletePopup.show(this, getString(R.string.popup_title_find_multi_stb), getString(R.string.popup_message_connect_complete),
                R.mipmap.img_popup_connected, new ArrayList<String>(), null);
        mStartMainPageHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private REMODIOService.ServiceListener mServiceListener = new REMODIOService.ServiceListener() {
        @Override
        public void OnREMODIOServiceCallback(REMODIOService.ServiceListener.SERVICE_EVENT_ID eventId) {
            // Only Wi-Fi off and low Wi-Fi power are handled: the row is redrawn to show the lost
            // connection and the Wi-Fi warning is raised.
            switch(eventId) {
                case EVENT_WIFI_POWER_LOW:
                case EVENT_WIFI_OFF:
                    changeStbConnectView();
                    openWifiPopup();
                    break;
                default:
                    break;
            }
        }
    };
    
    private MultiStbDIalog.MultiSTBInterface mMultiStbListener = new MultiStbDIalog.MultiSTBInterface() {
        @Override
        public void OnMultiSTBClickEvent(int index) {
            // Index is the position picked in the picker and is used directly on mSTBList below.
            LogUtil.e("say", String.format("Multi Stb Click Index [ %d ]", index));
            if(mMultiSTBPopup != null) {
                mMultiSTBPopup.dismiss();
                mMultiSTBPopup = null;
            }
            ConnectDevice(mSTBList.get(index));
        }
    };
    
    private void ConnectDevice(STBInfo deviceInfo) {
        
        // mFindSTBCount is passed along with the device, so the connect call knows which search
        // attempt this was.
        mRemoteController.connectDevice(deviceInfo, new RemoconManager.RemoconListener() {
            @Override
            public void connectComplete(boolean result, RemoconManager.RemoconListener.RemoconResult resultCode) {
                if(result){
                    LogUtil.d("connectComplete", "와이파이 연결 성공");
                    // After a successful Wi-Fi connection the stored Bluetooth socket is cleared,
                    // so the connected row's click listener gets attached on its next redraw.
                    mRemoteController.setBluetoothSocket(null);
                    ConnectedDevice();
                    
                } else {
                    FindSTBFail(true);
                }
            }
        } , mFindSTBCount);
    }
    
    private void ConnectedDevice() {

        // Pairing flag is stored under the host address plus "?pairing", next to the name stored
        // under the bare address; a missing flag means this box has not been named yet, so the
        // rename dialog opens.
        String pairingKey = mRemoteController.getDeviceInfo().getHostAddress()+"?pairing";
        
        if(!UserDataManager.instance().getBoolean(pairingKey)) {
            if(mPopup != null) {
                mPopup.dismiss();
            }
            mModifyPopup = new MultiStbDIalog(false);
            mModifyPopup.ShowMultiStbDialog(this, getString(R.string.multi_stb_pairing_modify_dialog_title),
                    mRemoteController.getDeviceInfo(), mRemoteController.getDeviceList(), new MultiStbDIalog.STBModifyInterface() {
                @Override
                public void OnModifySTBEvent(STBInfo deviceInfo, String newName) {
                    String pairingKey = deviceInfo.getHostAddress()+"?pairing"; 
                    UserDataManager.instance().putBoolean(pairingKey, true);
                    UserDataManager.instance().putString(deviceInfo.getHostAddress(), newName);
                    // Names containing the default STB name raise the stored default-name counter,
                    // e.g. 2 becomes 3; the counter is left alone when the stored value is below
                    // 0.
                    if(newName.contains(mContext.getString(R.string.multi_stb_default_name))) {
                        int stbCount = UserDataManager.instance().getInteger("pref_pairing_stb_count");
                        if(stbCount > -1) {
                            UserDataManager.instance().putInteger("pref_pairing_stb_count", stbCount + 1);
                        }
                    }
                    
                    ((RemoconApplication)getApplication()).btnREMODIOPlay(false);
                    mModifyPopup.dismiss();
                    addSTBConnectPopup();
                }
            });
        } else {
            ((RemoconApplication)getApplication()).btnREMODIOPlay(false);
            addSTBConnectPopup(); 
        }
    }
    
    
    private void AddUsingGuideView() {
        // Guide view takes over the content area and the menu is hidden; either its own close
        // action or back (through checkBackPress) removes it.
        mGuideView = new SettingUsingGuide(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteUsingGuideView();
            }
        });
        mMenuView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);
        mContentView.addView(mGuideView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    
    private void DeleteUsingGuideView() {
        // Clearing mGuideView is what tells checkBackPress that the guide is no longer open.
        mContentView.removeView(mGuideView);
        mGuideView = null;
        mContentView.setVisibility(View.GONE);
        mMenuView.setVisibility(View.VISIBLE);
    }
    
    private void AddExitPopup() {
    	LogUtil.d("FromSettingActivity", "	AddExitPopup(Enter)");
        // At most one exit popup exists; a repeat call while it is open does nothing.
        if(mExitPopup == null) {
            mExitPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                @Override
                public void onBackPressEvent() {
                    CloseExitPopup();	
                }
            });
            ArrayList<String> btnText = new ArrayList<String>();
            btnText.add(getString(R.string.ok));
            btnText.add(getString(R.string.close));
            mExitPopup.show(this, getString(R.string.app_exit_title),  getString(R.string.app_exit_msg)  ,  btnText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag 0 is OK and closes every activity; any other tag only closes the popup.
                    if((Integer)v.getTag() == 0) {
                        appFinish(true);
                    } else {
                        CloseExitPopup();	
                    }
                }
            });	   
        }
    }    

    /**
     * Clearing the field lets AddExitPopup build a new popup next time.
     */
    private void CloseExitPopup() {
        if(mExitPopup != null) {
            mExitPopup.dismiss();
            mExitPopup = null;
        }
    }
    
    /**
     * No-argument Handler binds to the looper of the thread that creates the activity; it receives
     * the one-second message from addSTBConnectPopup.
     */
    private Handler mStartMainPageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(mCompletePopup != null) {
                mCompletePopup.dismiss();
                mCompletePopup = null;
            }
            // This screen is closed without the app teardown, then the remote screen is opened;
            // SINGLE_TOP reuses it if it is already on top.
            appFinish(false);
            Intent intent = new Intent(SettingActivity.this, RemoconActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            super.handleMessage(msg);
        }
    };
    
    private void openWifiPopup() {
        // A popup already attached is left as it is, so repeated Wi-Fi events show only one
        // warning.
        if(mWifiPopup != null && mWifiPopup.isAdded()) return;
        closeWifiPopup();
        mWifiPopup = new PopupDialog(false);
        ArrayList<String> btnStrings = new ArrayList<String>();
        btnStrings.add(getString(R.string.ok));
        mWifiPopup.show(this, getString(R.string.popup_title_find_stb), getString(R.string.popup_message_find_stb_fail),
                R.mipmap.img_popup_serch_fail, btnStrings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeWifiPopup();
                    }
                });
    }

    /**
     * Dismisses and forgets the popup, so openWifiPopup builds a new one next time.
     */
    private void closeWifiPopup() {
        if(mWifiPopup != null) {
            mWifiPopup.dismiss();
            mWifiPopup = null;
        }
    }
    
}
