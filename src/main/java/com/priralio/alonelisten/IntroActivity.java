package com.priralio.alonelisten;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.priralio.alonelisten.manager.RemoconApplication;
import com.priralio.alonelisten.manager.RemoconManager;
import com.priralio.alonelisten.manager.ServerManager;
import com.priralio.alonelisten.manager.UserDataManager;
import com.priralio.alonelisten.manager.remote.RemoteControlManager;
import com.priralio.alonelisten.manager.remote.STBInfo;
import com.priralio.alonelisten.ui.component.MultiStbDIalog;
import com.priralio.alonelisten.ui.component.PermissionDialog;
import com.priralio.alonelisten.ui.component.PopupBluetoothConnectDialog;
import com.priralio.alonelisten.ui.component.PopupDialog;
import com.priralio.alonelisten.ui.component.PopupNewRemoconDialog;
import com.priralio.alonelisten.ui.component.PopupWifiConnectInfoDialog;
import com.priralio.alonelisten.ui.component.RemoconDialog;
import com.priralio.alonelisten.ui.component.RemoconFragmentActivity;
import com.priralio.alonelisten.ui.component.UplusWIFIConnectDialog;
import com.priralio.alonelisten.ui.component.WellcomeDialog;
import com.priralio.alonelisten.ui.component.WifiListDialog;
import com.priralio.alonelisten.utils.LogUtil;
import com.priralio.alonelisten.utils.SafetyUtil;
import com.priralio.alonelisten.utils.SystemUtil;
import com.priralio.alonelisten.utils.Util;
import com.priralio.onetouch.framework.network.NetStateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 인트로 화면은 기기에 설치된 U+Net 리모콘 First Page 입니다.
 * 디바이스의 Network 와 Wifi 등의 상태를 확인하며, 리모콘 사용을 위한 환경을 체크합니다.
 */
public class IntroActivity extends RemoconFragmentActivity
{
    //------------------------------------------------------------------------------------------------------------------------
    // Variables Value
    //------------------------------------------------------------------------------------------------------------------------
    // Find STB Try Count
    public static final int FIND_STB_MAX_COUNT = 4;
    
    // UplusNet WiFi Access Point Prefix
    public static final String PRIRALIO_AP_PREFIX = "U+Net";
    
    // Approved WiFi Access Point bbsid(MAC)
    public static final ArrayList<String> PRIRALIO_AP_BBSIDLIST = new ArrayList<String>()
    {
        {
            add("0090A2");
            add("702559");
            add("BC9680");
            add("000852");
            add("94FBB2");
            add("96FBB2");
            add("9AFBB2");
            add("1CA532");
            add("18C501");
            add("F42853");
            add("00271C");
            add("085DDD");
            add("883C1C");
            add("B4A94F");
        }
    };

    //------------------------------------------------------------------------------------------------------------------------
    // Variables Value
    //------------------------------------------------------------------------------------------------------------------------
    private PopupDialog mPopup;
    /**
     * Notice shown by showNewRoemoconAppNoti; a leftover instance is dismissed before a new one is
     * built, and back press or the continue button clear it before the step advances.
     */
    private PopupNewRemoconDialog mNewRemoconPopup;
    private PopupDialog mFinding;
    private WifiListDialog wPopup;
    private PopupWifiConnectInfoDialog mWifiPopup;
    /**
     * Bluetooth offer shown by findFail after the last allowed network search; its first button
     * starts the Bluetooth path and its second leads to a popup whose button exits.
     */
    private PopupBluetoothConnectDialog mBtPopup;
    /**
     * Progress popup shared by the network search in findPriralioSTB and by Bluetooth discovery;
     * each place that shows it dismisses the previous instance first, and discovery end, the
     * scan-mode receiver and addSTBConnectPopup close it.
     */
    private PopupDialog mFindSTBPopup;
    /**
     * Pairing-in-progress popup shown while connectToSelectedDevice runs; it is dismissed once
     * every connection attempt has failed, and on success it stays until the activity finishes.
     */
    private PopupDialog mConnectBTPopup;
    private Context mContext;
    private LocationManager locationManager;

    //------------------------------------------------------------------------------------------------------------------------
    // Firebase Analytics
    //------------------------------------------------------------------------------------------------------------------------
    private FirebaseAnalytics mFirebaseAnalytics;

    //------------------------------------------------------------------------------------------------------------------------
    // 원스토어 리모콘 Product ID 및 패키지명
    //------------------------------------------------------------------------------------------------------------------------
    public final String ONESTORE_REMOCON_PID = "0000719961";
    public final String ONESTORE_PACKAGENAME = "com.priralio.appstore";

    //------------------------------------------------------------------------------------------------------------------------
    // Static Data Fields
    //------------------------------------------------------------------------------------------------------------------------
    private String mPackageName;
    /**
     * Set by checkUpdate from the installed PackageInfo; checkVersion splits it, so a version
     * comparison needs checkUpdate to have run first in the same activity.
     */
    private String mVersionName;

    //------------------------------------------------------------------------------------------------------------------------
    // Macro Rooting File Path
    //------------------------------------------------------------------------------------------------------------------------
    private final String ROOT_PATH = Environment.getExternalStorageDirectory() + "";
    private final String ROOTING_PATH_1 = "/system/bin/su";
    private final String ROOTING_PATH_2 = "/system/xbin/su";
    private final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
    private final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";
    /**
     * Paths checked by isRootingFiles after the shell search finds nothing; any one of them
     * existing as a regular file marks the device as rooted, so the order only decides which path
     * ends the loop.
     */
    private String RootFilesPath[] = new String[]{ROOTING_PATH_1, ROOTING_PATH_2,
        ROOTING_PATH_3, ROOTING_PATH_4};

    //------------------------------------------------------------------------------------------------------------------------
    // Static Data Fields
    //------------------------------------------------------------------------------------------------------------------------
    private final int ERROR_UPDATE = -1;
    /**
     * Results of checkVersion, consumed by updateStore: NEED_MAJOR_UPDATE shows an update-or-exit
     * popup, NEED_MINOR_UPDATE adds a later option, and updateStore treats NO_UPDATE and
     * ERROR_UPDATE alike by moving to the next step.
     */
    private final int NEED_MAJOR_UPDATE = 0;
    private final int NEED_MINOR_UPDATE = 1;
    private final int NO_UPDATE = 2;

    //------------------------------------------------------------------------------------------------------------------------
    // ProcessWorker 용 flag
    //------------------------------------------------------------------------------------------------------------------------
    private int mInitStep;	    // looper 변수 (함수 호출 counter)
    private int mConnectStep;	// looper 변수 (함수 호출 counter)
    /**
     * Reset to 0 by each AP check before it jumps to FIND_STB, raised each time findPriralioSTB
     * shows its search popup, and compared with FIND_STB_MAX_COUNT in findFail; its value also
     * picks START or PRESS for the traffic log and goes to connectDevice and the retry popup.
     */
    private int mFindSTBCount;  // STB search count
    /**
     * Raised on every ACTION_DISCOVERY_STARTED and on every failed Bluetooth connection that
     * offers a retry; no code in this class resets it, so discovery retries stop once it reaches
     * FIND_STB_MAX_COUNT.
     */
    private int mFindBTSTBCount;  // STB search count(bluetooth)
    /**
     * Set by connectDevice when a non-fast connection fails with REMOCON_CONNECT_FAIL; findFail
     * reads it to pick the socket-failure message and clears it once the retry popup is built, so
     * it changes one popup only.
     */
    private boolean mIsSocketError;
    /**
     * Timeout for the store version check; started by checkUpdateOneStore and cancelled by
     * oneStoreUpdateReceiver, by its own task and by onDestroy.
     */
    private Timer mOneStoreTimer;
    /**
     * Ten-second timer from startWifiWaitTimer; cancelled by its own task and by onDestroy.
     */
    private Timer mWifiWaitTimer;
    /**
     * Set true by mFilterListener when the supplicant reaches COMPLETED; the wait timer shows the
     * must-have-Wi-Fi popup only while it is still false.
     */
    private boolean mWifiConnect;
    /**
     * Set by appFinish; onDestroy calls applicationDestroy only while it is false, that is, when
     * the activity is destroyed without going through appFinish.
     */
    private boolean mIsDestroyWork;
    /**
     * Guard for checkApprovedAP: set on its first entry, cleared by the scan-results receiver and
     * by the restart path in onResume; an entry while it is set returns without advancing.
     */
    private boolean mIsWifiScan;

    /**
     * Created with the activity on the main thread, so progressRunnable runs there; onDestroy
     * removes any pending run before the activity goes away.
     */
    private Handler mWifiHandler = new Handler();
    
    //------------------------------------------------------------------------------------------------------------------------
    // 리모콘 기본 정보 처리 instance
    //------------------------------------------------------------------------------------------------------------------------
    private RemoconManager mRemoteController = RemoconManager.getInstance();

    //------------------------------------------------------------------------------------------------------------------------
    // 인트로 환경설정 처리용 UI Dialog object
    //------------------------------------------------------------------------------------------------------------------------
    private WellcomeDialog mWellcomePopup = null;                   // 초기 인사말 팝업창
    private UplusWIFIConnectDialog mUplusPopup = null;              // 유플러스 AP 연결 안내 팝업
    private PermissionDialog mPermissionPopup = null;               // 권한 설정 팝업
    private PopupDialog mExitPopup = null;
    private PopupDialog mCompletePopup = null;
    /**
     * Holds the STB choice list for both the network search result and the Bluetooth discovery
     * result; the listener passed when it is shown decides which connection path a choice takes.
     */
    private MultiStbDIalog mMultiSTBPopup;
    /**
     * Nickname popup; on a restart or back press its typed text is copied into mLastModifyText so
     * a rebuilt popup starts with it.
     */
    private MultiStbDIalog mModifyPopup;
    
    //------------------------------------------------------------------------------------------------------------------------
    // PRIRALIO STB 장비 리스트
    //------------------------------------------------------------------------------------------------------------------------
    private ArrayList<STBInfo> mSTBList = null;                     // LG유플러스 통합 리모콘 앱 관련 STB 장비 리스트

    //------------------------------------------------------------------------------------------------------------------------
    // Google Play Update
    //------------------------------------------------------------------------------------------------------------------------
    private GoogleUpdateProcess mGoogleUpdater = null;

    /**
     * False until the first onResume starts the chain; later plain resumes see it true and leave
     * the running step to its own popup or callback.
     */
    private boolean mOnCreate = false;

    /**
     * Arguments for the STB_CONNECTION step, stored because initProcess takes only a step id; a
     * restart re-runs connectDevice with the same pair. Fast mode is true only for the
     * saved-pairing shortcut in findPriralioSTB, where a failure clears the saved pairing.
     */
    private STBInfo mLastSTBInfo = null;

    private boolean mLastFastMode = false;

    /**
     * Nickname typed so far, kept across a restart or back press and cleared once a name is
     * confirmed.
     */
    private String mLastModifyText = null;

    /**
     * When true, the CHECK_APPROVE_AP step skips checkApprovedAP and goes straight to the STB
     * search with the count reset.
     */
    private boolean undergoList = false;
    private boolean mIsUplusAP = false;

    //------------------------------------------------------------------------------------------------------------------------
    // 인트로 Activity Life-Cycle
    //------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up singletons, receivers and one ProcessWorker per step, but runs no step: the
        // chain begins in the first onResume.
        super.onCreate(savedInstanceState);

        // runtime data anti-debug
        SafetyUtil.startAntiDebug();

        // Firebase analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // 이미 실행하고 있는 애플리케이션 체크.
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        // The top task's activity count decides whether the sequence is needed: with more than one
        // activity the intro finishes without ending the process and opens RemoconActivity
        // directly. The return also skips the receiver registration and the worker list below.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if( tasks != null && tasks.size() > 0 ) {
            if ( tasks.get(0).numActivities > 1) {
                appFinish(false);
                startActivity(new Intent(this, RemoconActivity.class));
                return;
            }
        }

        // 화면 켜짐 유지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Layout allocation
        setContentView(R.layout.activity_intro);

        // 로딩화면 애니메이션
        try
        {
            // The spinner is decoration only; any failure, such as a missing view or a background
            // that is not an AnimationDrawable, is swallowed so start-up continues.
            ImageView spin = (ImageView)findViewById(R.id.intro_loading_img);
            AnimationDrawable anim = (AnimationDrawable) spin.getBackground();
            anim.start();
        }
        catch (Exception ex)
        {
        }

        //------------------------------------------------------------------------------------------------------------------------
        // SharedPreference 초기화. SingleTone
        //------------------------------------------------------------------------------------------------------------------------
        mContext = this;
        // UserDataManager has to be initialised before any step, since every step reads its flags
        // through UserDataManager.instance().
        UserDataManager.init(IntroActivity.this);
        RemoconManager.getInstance().initVibrate(IntroActivity.this);

        //------------------------------------------------------------------------------------------------------------------------
        // ServerManager 컨텍스트 설정
        //------------------------------------------------------------------------------------------------------------------------
        ServerManager.getInstance().setContext(getApplicationContext());
        // Both managers receive the application context rather than this activity.
        NetStateManager.getInstance().init(getApplicationContext());

        // Send UVPV
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ServerManager.getInstance().sendUVPVLog();
            }
        });

        //------------------------------------------------------------------------------------------------------------------------
        // 리모콘 처리 Activity 등록
        //------------------------------------------------------------------------------------------------------------------------
        mRemoteController.setContext(this);
        // Registers this activity with the base class; onDestroy and appFinish remove it again.
        addActivity(this);

        //------------------------------------------------------------------------------------------------------------------------
        // 화면 밝기 기본config(Setting) 값으로 설정
        //------------------------------------------------------------------------------------------------------------------------
        Util.SetWindowBrightness(getContentResolver(), getWindow());

        //------------------------------------------------------------------------------------------------------------------------
        // Intent filter 등록
        //------------------------------------------------------------------------------------------------------------------------
        IntentFilter filter = new IntentFilter();
        // mFilterListener acts only on the headset-plug and supplicant-state actions; the other
        // three registered actions reach it and fall through its switch.
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Unregistered in onDestroy together with the other receivers.
        registerReceiver(mFilterListener, filter);
        // Receives the store app's version-check reply; its handler cancels the store timeout and
        // chooses between a store update popup and the Google Play check.
        registerReceiver(oneStoreUpdateReceiver, new IntentFilter("com.priralio.appstore.VERSIONCHECK"));

        //------------------------------------------------------------------------------------------------------------------------
        // 인트로 관련 ProcessWorker 등록
        //------------------------------------------------------------------------------------------------------------------------
        mWorkerList = new ArrayList<ProcessWorker>();

        // Step ids double as list indexes, so mWorkerList.get(mInitStep) is the current step's
        // worker; initProcess calls get(idx) for any idx up to INTRO_WORK_ID_START_MAIN, so
        // INTRO_WORK_COUNT has to be larger than that id.
        for (int i = 0; i < ProcessWorker.INTRO_WORK_COUNT; i++) {
            ProcessWorker p = new ProcessWorker(ProcessWorker.WORK_PROCESS_ID_INTRO, i, ProcessWorker.WAIT);
            mWorkerList.add(p);
        }

        // Bluetooth candidates keyed by device address, so a device reported twice appears once;
        // GetListPairedDevice replaces this map and each discovery start clears it.
        mDataDevice = new HashMap<String, BluetoothDevice>();
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 신규 리모콘 표시.
    //------------------------------------------------------------------------------------------------------------------------
    private void showNewRoemoconAppNoti()
    {
        // A true preference skips the notice and advances at once; otherwise the step waits on the
        // popup, where back press and the first button advance and the second opens the store and
        // exits.
        if (UserDataManager.instance().getBoolean("pref_new_remocon_visible"))
        {
            LogUtil.d("Current Process\t\t","showNewRoemoconAppNoti\t" + mInitStep);
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            initProcess(++mInitStep);
        }
        else
        {
            // A leftover notice, for example from a re-run of this step after a restart, is
            // dismissed before a new one is built.
            if (mNewRemoconPopup != null)
            {
                mNewRemoconPopup.dismiss();
                mNewRemoconPopup = null;
            }

            // Back press continues the chain exactly as the first button does.
            mNewRemoconPopup = new PopupNewRemoconDialog(true, new RemoconDialog.onBackPressListener() {
                @Override
                public void onBackPressEvent() {
                    mNewRemoconPopup.dismiss();
                    mNewRemoconPopup = null;

                    LogUtil.d("Current Process\t\t","showNewRoemoconAppNoti\t" + mInitStep);
                    mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                    initProcess(++mInitStep);
                }
            });

            mNewRemoconPopup.show(IntroActivity.this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNewRemoconPopup.dismiss();
                    mNewRemoconPopup = null;

                    LogUtil.d("Current Process\t\t","showNewRoemoconAppNoti\t" + mInitStep);
                    mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                    initProcess(++mInitStep);
                }
            }, new View.OnClickListener() {
                // Ends the whole process right after launching the store, so the chain never
                // continues on this path.
                @Override
                public void onClick(View v) {
                    goStoreNoewRemoconApp();
                    appFinish(true);
                }
            });
        }
    }

    private void goStoreNoewRemoconApp()
    {
        // Opens the new app's store listing through a market: URI, which needs an installed app
        // that handles that scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.priralio.remocon"));
        startActivity(intent);
    }
    
    @Override
    protected void onResume()
    {
        // The root check runs on every resume before the chain is touched, so a rooted device is
        // stopped even on return from another screen.
        super.onResume();

        //------------------------------------------------------------------------------------------------------------------------
        // 루팅된 단말기 검사
        //------------------------------------------------------------------------------------------------------------------------
        if (isRootingDevice())
        {
            // 종료 안내 팝업
            PopupDialog popup = new PopupDialog(false);
            // The popup has a single close button that exits the process, and the return below
            // leaves mInitStep untouched.
            ArrayList<String> list = new ArrayList<String>();

            list.add(getString(R.string.close));
            popup.show(IntroActivity.this, getString(R.string.app_name), getString(R.string.super_user_err_msg), list, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    appFinish(true);
                }
            });

            return;
        }

        //------------------------------------------------------------------------------------------------------------------------
        // restart 케이스일 경우 각 팝업창을 해제함.
        //------------------------------------------------------------------------------------------------------------------------
        if( getIsRestartState() == true )
        {
            // Restart path: each step popup that can be open is dismissed and the current step
            // runs again, so the step rebuilds its own popup instead of keeping a stale one.
            // mIsWifiScan is cleared so a re-run of CHECK_APPROVE_AP is not blocked by its guard.
            mIsWifiScan = false;

            // stb search
            if( mPopup != null )
            {
                mPopup.dismiss();
                mPopup = null;
            }

            if( mFindSTBPopup != null )
            {
                mFindSTBPopup.dismiss();
                mFindSTBPopup = null;
            }

            if( mMultiSTBPopup != null )
            {
                mMultiSTBPopup.dismiss();
                mMultiSTBPopup = null;
            }

            if( mModifyPopup != null ) {
                // The typed nickname survives the restart; showSTBModifyPopup passes
                // mLastModifyText to the rebuilt popup.
                mLastModifyText = mModifyPopup.getModifyName();
                mModifyPopup.dismiss();
                mModifyPopup = null;

            }

            if( mExitPopup != null ) {
                mExitPopup.dismiss();
                mExitPopup = null;
            }

            // Drops a pending start-main message; with mInitStep already at START_MAIN, the
            // initProcess call below opens the main screen once instead of twice.
            mStartMainPageHandler.removeMessages(0);

            initProcess(mInitStep);

            setIsRestartState(false);
        }
        else
        {
            //------------------------------------------------------------------------------------------------------------------------
            // 현재 step 부터 진행 (mInitStep 값을 초기화하지 않음)
            //------------------------------------------------------------------------------------------------------------------------
            if( mOnCreate == true )
            {
                // 10초 후에도 대기 상태이면 로그 출력
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only logs; nothing here restarts a step that is still waiting.
                        if( mInitStep < ProcessWorker.INTRO_WORK_ID_START_MAIN && mWorkerList.get(mInitStep).getState() == ProcessWorker.WAIT ) {
                            LogUtil.e(TAG, "restart...");
                        }
                    }
                }, 10000);
            }
            else
            {
                // First resume: starts the chain at mInitStep, which is 0 for a new activity.
                initProcess(mInitStep);
                mOnCreate = true;
            }
        }
    }

    @Override
    protected void onPause()
    {
        // 인트로 팝업 제거
        if (wPopup != null)
        {
            // The Wi-Fi list popup does not survive a pause; it is dismissed and cleared before
            // the base class records the paused state.
            wPopup.dismiss();
            wPopup = null;
        }

        // After the base call the current worker is put back to WAIT, the state the delayed check
        // in onResume looks for.
        super.onPause();

        //------------------------------------------------------------------------------------------------------------------------
        // Worker Fail
        //------------------------------------------------------------------------------------------------------------------------
        mWorkerList.get(mInitStep).setState(ProcessWorker.WAIT);
    }

    //리소스 누수 관리
    @Override
    protected void onDestroy()
    {
        // Both timers and a pending progressRunnable are cancelled first so none can fire into a
        // destroyed activity. applicationDestroy is called only when the activity is destroyed
        // without going through appFinish, which sets mIsDestroyWork.
        cancleUpdateTimer();
        cancleWifiWaitTimer();
        mWifiHandler.removeCallbacks(progressRunnable);

        try
        {
            //------------------------------------------------------------------------------------------------------------------------
            // BroadcastReceiver 등록 해제
            //------------------------------------------------------------------------------------------------------------------------
            unregisterReceiver(mFilterListener);
            // The three Bluetooth receivers are registered only in findFail's Bluetooth branch.
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is caught below and ends this block at that call.
            unregisterReceiver(oneStoreUpdateReceiver);
            unregisterReceiver(mBluetoothStateReceiver);
            unregisterReceiver(mBluetoothSearchReceiver);
            unregisterReceiver(mBluetoothScanmodeReceiver);

            mFilterListener = null;
            oneStoreUpdateReceiver = null;
            mBluetoothStateReceiver = null;
            mBluetoothSearchReceiver = null;
            mBluetoothScanmodeReceiver = null;

            LogUtil.d("OnDestroy", "Unregister receiver");
        }
        catch (IllegalArgumentException e)
        {
            LogUtil.e(TAG, e.getMessage());
        }

        //------------------------------------------------------------------------------------------------------------------------
        // 리모콘 처리 Activity 등록해제
        //------------------------------------------------------------------------------------------------------------------------
        removeActivity(this);

        // 비정상 종료시에는 Activity가 남아 있으므로 정상 종료시에만 종료 서비스 동작 되도록 예외처리
        if( mIsDestroyWork == false )
            ((RemoconApplication) getApplication()).applicationDestroy();

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        //종료 팝업
        if(mExitPopup == null)
        {
            // A second back press while the exit popup is open does nothing, so only one exit
            // popup exists at a time.
            AddExitPopup();
        }
    }

    @Override
    protected void appFinish( boolean isExit )
    {
        super.appFinish( isExit );

        // Set before the activity finishes so onDestroy, which may follow, skips
        // applicationDestroy.
        mIsDestroyWork = true;

        removeActivity(this);

        // true ends the process: finishAffinity closes every activity of the task and System.exit
        // stops the process, so no code after this call runs. false only finishes this activity,
        // which is how the intro hands over to RemoconActivity.
        if( isExit == true ) {
            finishAffinity();
            System.runFinalization();
            System.exit(0);
        }
        else
            finish();
    }

    //------------------------------------------------------------------------------------------------------------------------
    // Intro Activity Interface Methods
    //------------------------------------------------------------------------------------------------------------------------
    private void initProcess(int idx)
    {
        // Runs the step named by idx. Ids above START_MAIN are ignored, and while the activity is
        // paused or stopped the step is only parked in WAIT so the restart path in onResume can
        // run it later. Many steps call back into initProcess before returning, so several quick
        // steps run as nested calls inside one call.
        LogUtil.d("initprocess index : " + idx);
        // 마지막 step(20)을 넘어가면 return
        if(idx > ProcessWorker.INTRO_WORK_ID_START_MAIN) {
            return;
        } else if (getActivityState() == ACTIVITY_STATE.ACTIVITY_PAUSE || getActivityState() == ACTIVITY_STATE.ACTIVITY_STOP) {
            mWorkerList.get(idx).setState(ProcessWorker.WAIT);
            return;
        }

        // Marked RUNNING before dispatch; AddExitPopup and mFilterListener act only on a step in
        // this state.
        mWorkerList.get(idx).setState(ProcessWorker.RUNNING);

        switch(idx) {
            case ProcessWorker.INTRO_WORK_ID_SHOW_NEW_REMOCON:
                //새로운 리모콘 앱으로 변경 안내 팝업
                showNewRoemoconAppNoti();
                break;
            case ProcessWorker.INTRO_WORK_ID_SHOW_WELLCOME_POPUP:
                // 인사글 팝업창
                showWellcomePopup();
                break;
            case ProcessWorker.INTRO_WORK_ID_CHECK_PERMISSION:
                // 권한 체크
                checkPermission();
                break;
            case ProcessWorker.INTRO_WORK_ID_START_REMODIO_SERVICE:
                // RemodioService 시작
                startRemodioService();
                break;
            case ProcessWorker.INTRO_WORK_ID_SHOW_WIFIINFO:
                // LG유플러스 인터넷 사용시 WIFI 접속 안내 팝업
                showUplusWifiPopup();
                break;
            case ProcessWorker.INTRO_WORK_ID_CHECK_INTERNET:
                // 와이파이 상태 체크
                checkWiFiEnable();
                break;
            case ProcessWorker.INTRO_WORK_ID_CHECK_UPDATE:
                // 업데이트 체크
                checkUpdate();
                break;
            case ProcessWorker.INTRO_WORK_ID_CHECK_LGUAP:
                //LG유플러스 AP 체크
                checkPriraLioAP();
                break;
            case ProcessWorker.INTRO_WORK_ID_SHOW_LOCATION_POPUP:
                //GPS 위치 설정 확인
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // GPS off shows a popup whose buttons both exit; GPS on jumps straight to
                // CHECK_SSID.
                if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
                {
                    showLocationPopup();
                    break;
                }
                mInitStep = ProcessWorker.INTRO_WORK_ID_CHECK_SSID;
                initProcess(mInitStep);
                break;
            case ProcessWorker.INTRO_WORK_ID_CHECK_SSID:
                //와이파이 SSID 체크
                checkWifiSSID();
                break;
            case ProcessWorker.INTRO_WORK_ID_SCAN_LOCATION_AP:
                //와이파이 스캔
                startWiFiScan();
                break;
            case ProcessWorker.INTRO_WORK_ID_CHECK_LOCATION_PERMISSION:
                //위치 권한 처리
                checkLocationPermission();
                break;
            case ProcessWorker.INTRO_WORK_ID_CHECK_APPROVE_AP:
                //허용된 AP 확인
                if( undergoList == false )
                    checkApprovedAP();
                else
                {
                    // Same jump as checkApprovedAP without the scan receiver: finish, reset the
                    // search count and start the STB search.
                    mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                    mFindSTBCount = 0;
                    mInitStep = ProcessWorker.INTRO_WORK_ID_FIND_STB;
                    initProcess(mInitStep);
                }
                break;
            case ProcessWorker.INTRO_WORK_ID_FIND_STB:
                // STB find
                findPriralioSTB();
                break;
            case ProcessWorker.INTRO_WORK_ID_FIND_STB_FAIL:
                // 장비 검색 실패 처리.
                findFail();
                break;
            case ProcessWorker.INTRO_WORK_ID_STB_CONNECTION:
                // 장비 연결.
                connectDevice( mLastSTBInfo, mLastFastMode );
                break;
            case ProcessWorker.INTRO_WORK_ID_SHOW_MULTI_STB_POPUP:
                // 다중 장비 페어링 선택.
                showMultiSTBPopup();
                break;
            case ProcessWorker.INTRO_WORK_ID_CHECK_STB_MODIFY_POPUP:
                // 페어링 완료
                connectedDevice();
                break;
            case ProcessWorker.INTRO_WORK_ID_SHOW_STB_MODIFY_POPUP:
                // 닉네임 설정 창.
                showSTBModifyPopup();
                break;
            case ProcessWorker.INTRO_WORK_ID_SHOW_COMPLETE_POPUP:
                // 연결 완료 팝업
                addSTBConnectPopup();
                break;
            case ProcessWorker.INTRO_WORK_ID_START_MAIN:
                //처리 완료 후 Main 으로 이동
                mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                appFinish(false);
                startActivity(new Intent(IntroActivity.this, RemoconActivity.class));
                break;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 인사말 단계 (팝업 없이 다음 단계로 진행)
    //------------------------------------------------------------------------------------------------------------------------
    private void showWellcomePopup()
    {
        // Advances at once; no greeting popup is shown by this step.
        mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
        initProcess(++mInitStep);
        LogUtil.d("showwelcomePopup\t" + mInitStep);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 인사말 팝업창 해제
    //------------------------------------------------------------------------------------------------------------------------
    final void closeWellcomePopup()
    {
        if (mWellcomePopup != null)
        {
            mWellcomePopup.dismiss();
            mWellcomePopup = null;
        }

        //앱을 재실행 했을 경우 다음부터 팝업이 뜨지 않도록
        UserDataManager.instance().putBoolean("PREF_WELLCOME_VISIBLE", true);

        // 팝업 close 후 다음 과정을 진행
        mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
        initProcess(++mInitStep);
        LogUtil.d("closeWellcomePopup\t" + mInitStep);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // LG유플러스 WIFI 연결 안내 팝업
    //------------------------------------------------------------------------------------------------------------------------
    private void showUplusWifiPopup()
    {
        // A stored true skips the notice; the flag is written only from the popup's button, using
        // the dialog's show_type.
        if (!(UserDataManager.instance().getBoolean("PREF_UPLUSWIFI_VISIBLE")))
        {
            // When a notice already exists, for example after a restart re-ran this step, nothing
            // new is shown and the step keeps waiting on that notice.
            if (mUplusPopup == null)
            {
                mUplusPopup = new UplusWIFIConnectDialog(true, new RemoconDialog.onBackPressListener() {
                    @Override
                    public void onBackPressEvent() {
                        closeUplusWifiPopup();
                    }
                });
                mUplusPopup.show(IntroActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // UserDefaults 값 정의
                        UserDataManager.instance().putBoolean("PREF_UPLUSWIFI_VISIBLE", mUplusPopup.show_type);
                        closeUplusWifiPopup();
                    }
                });
            }
        }
        else
        {
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            initProcess(++mInitStep);
            LogUtil.d("showUplusWifiPopup\t" + mInitStep);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // LG유플러스 WIFI 연결 안내 팝업 닫기
    //------------------------------------------------------------------------------------------------------------------------
    private void closeUplusWifiPopup()
    {
        // Shared by back press and the button: both close the notice and move to the next step.
        if (mUplusPopup != null)
        {
            mUplusPopup.dismiss();
            mUplusPopup = null;
        }

        // 다음 단계 진행
        mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
        initProcess(++mInitStep);
        LogUtil.d("closeUplusWIFIPopup\t" + mInitStep);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 와이파이 켜기 요청 안내 팝업.
    //------------------------------------------------------------------------------------------------------------------------
    void checkWiFiEnable()
    {
        // An available network advances at once. Otherwise the popup's only button exits, but the
        // chain can still move on: once Wi-Fi connects while this step is RUNNING, mFilterListener
        // schedules progressRunnable, which dismisses this popup and advances.
        if(SystemUtil.getNetwork(mContext))
        {
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            initProcess(++mInitStep);
            LogUtil.d("chechWifiEnable\t" + mInitStep);
        }
        else
        {
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.ok));

            if (mPopup != null)
            {
                mPopup.dismiss();
                mPopup = null;
            }

            mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                @Override
                public void onBackPressEvent() {
                    AddExitPopup();
                }
            });
            mPopup.show(IntroActivity.this, getString(R.string.popup_title_wifi_connect_info), getString(R.string.popup_message_must_wifi), list, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mPopup.dismiss();
                    mPopup = null;

                    appFinish(true);
                }
            });
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 개발 버전(00.00.00)은 업데이트 체크를 건너뛴다.
    //------------------------------------------------------------------------------------------------------------------------
    private void checkUpdate()
    {
        try
        {
            // Package name and version feed the store checks: mPackageName builds the Play query
            // and the market URI, and mVersionName is the installed side of checkVersion.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mPackageName = packageInfo.packageName;
            mVersionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // A version name of 00.00.00 skips every store query and advances; any other version goes
        // to the Google Play check, whose result advances the step later from onPostExecute or
        // updateStore.
        if (mVersionName.equalsIgnoreCase("00.00.00"))
        {
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            initProcess(++mInitStep);
            LogUtil.d("checkUpdate\t" + mInitStep);
        }
        else
        {
            //Check Google Store Version
            checkUpdateGoogle();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 필수 권한 체크
    //------------------------------------------------------------------------------------------------------------------------
    private void checkPermission()
    {
        // Chooses between advancing, asking the system directly, or first showing the explanation
        // popup; consent to that popup is kept in pref_noti_permission.
        LogUtil.d("checkpremission\t" + mInitStep);

        // Check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Runtime permission checks exist from Android M on; this branch collects every
            // required permission that is still denied.
            ArrayList<String> requestList = new ArrayList<String>();

            // must permission check
            ArrayList<String> mustList = new ArrayList<String>(Arrays.asList(UserDataManager.mMustPermissions));

            // The S list is tested first because an S device also passes the O test; below O the
            // default list stays.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                mustList = new ArrayList<String>(Arrays.asList(UserDataManager.mMustPermissions_os12));
            }
            else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                mustList = new ArrayList<String>(Arrays.asList(UserDataManager.mMustPermissions_os8));
            }

            for( String permission : mustList )
            {
                if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
                {
                    // A true rationale means the user has denied this permission before without
                    // blocking further prompts; the per-permission check_btn_visible flag records
                    // that, and onRequestPermissionsResult reads it after the next denial.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    {
                        String key = "pref_noti_permission_check_btn_visible?" + permission;
                        UserDataManager.instance().putBoolean(key, true);
                    }
                    else
                    {
                        // A false rationale follows either a first request or a permanent denial.
                        // If an earlier denial already set the again flag, check_btn_visible is
                        // cleared so the next denial is handled as permanent.
                        String key = "pref_noti_permission_again?" + permission;

                        if(UserDataManager.instance().getBoolean(key))
                        {
                            key = "pref_noti_permission_check_btn_visible?" + permission;
                            UserDataManager.instance().putBoolean(key, false);
                        }
                    }

                    // Every denied permission is requested, whatever the flags say.
                    requestList.add(permission);
                }
            }

            // Consent already given sends the request straight to the system; otherwise the
            // explanation popup comes first and its next button stores consent before requesting.
            if (requestList.size() > 0)
            {
                if( UserDataManager.instance().getBoolean("pref_noti_permission") == true )
                    requestMustPermissions(requestList);
                else
                    showPermissionPopup(PermissionDialog.PermissionType.PERMISSION_MUST, requestList);
            }
            else
            {
                mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                initProcess(++mInitStep);
                LogUtil.d("checkpremission\t" + mInitStep);
            }
        }
        else
        {
            // Below M there is nothing to request; only the consent flag decides between advancing
            // and the explanation popup, which then calls requestMustPermissions with null and so
            // advances.
            if( UserDataManager.instance().getBoolean("pref_noti_permission") == true )
            {
                mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                initProcess(++mInitStep);
                LogUtil.d("checkpremission\t" + mInitStep);
            }
            else
                showPermissionPopup(PermissionDialog.PermissionType.PERMISSION_MUST, null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // RemodioService 시작.
    //------------------------------------------------------------------------------------------------------------------------
    private void startRemodioService()
    {
        ((RemoconApplication)getApplication()).createREMODIOService();

        // The service is started and the chain moves on without waiting for any result from it.
        mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
        initProcess(++mInitStep);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // Step 3, PriraLio AP 검사
    //------------------------------------------------------------------------------------------------------------------------
    private void checkPriraLioAP()
    {
        // Shortcut for a known network: when the connected SSID equals the SSID saved with the
        // last pairing, the location and scan steps are skipped and the STB search starts with a
        // fresh count; otherwise the location step runs.
        LogUtil.d("checkPriraLioAP = "+mInitStep);
        mIsUplusAP = false;

        // 연결되어 있는 SSID Get
        String currentSSID  = SystemUtil.getSSID(this);
        // 기등록 SSID Get
        String pairedSSID  = Util.getDecryptData("pref_pairing_ssid");

        // Both SSIDs must be present; a missing saved SSID, as after a failed fast connection
        // cleared it, takes the location path.
        if( Util.isNull(currentSSID) == false && Util.isNull(pairedSSID) == false && currentSSID.equals(pairedSSID))
        {
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            mFindSTBCount = 0;
            mInitStep = ProcessWorker.INTRO_WORK_ID_FIND_STB;
            initProcess(mInitStep);
            LogUtil.d("checkPriraLioAP\t" + mInitStep);
        }
        else
        {
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            mInitStep = ProcessWorker.INTRO_WORK_ID_SHOW_LOCATION_POPUP;
            initProcess(mInitStep);
            return;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 와이파이 SSID 확인
    //------------------------------------------------------------------------------------------------------------------------
    private void checkWifiSSID()
    {
        // A readable SSID is needed to move on; null or a value containing unknown ssid, which the
        // platform reports when the SSID cannot be read, ends in the must-have-Wi-Fi popup whose
        // button exits.
        String SSID = SystemUtil.getSSID(mContext);

        LogUtil.d("IntroActivity", "checkWifiSSID : " + SSID);

        if ( SSID == null || SSID.contains("unknown ssid") )
        {
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.ok));

            if (mPopup != null)
            {
                mPopup.dismiss();
                mPopup = null;
            }

            mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                @Override
                public void onBackPressEvent() {
                    AddExitPopup();
                }
            });
            mPopup.show(IntroActivity.this, getString(R.string.popup_title_wifi_connect_info), getString(R.string.popup_message_must_wifi), list, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mPopup.dismiss();
                    mPopup = null;

                    appFinish(true);
                }
            });
        }
        else
        {
            // Jumps to CHECK_LOCATION_PERMISSION, which only routes by the network location
            // provider.
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            mInitStep = ProcessWorker.INTRO_WORK_ID_CHECK_LOCATION_PERMISSION;
            initProcess(mInitStep);
            LogUtil.d("checkWifiSSID\t" + mInitStep);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 위치 권한 체크
    //------------------------------------------------------------------------------------------------------------------------
    private void checkLocationPermission()
    {
        processLocation();
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 네트워크 위치 사용 여부에 따라 와이파이 스캔 또는 AP 확인으로 진행
    //------------------------------------------------------------------------------------------------------------------------
    private void processLocation()
    {
        // Network location on goes through a Wi-Fi scan first (SCAN_LOCATION_AP, whose results
        // lead to CHECK_APPROVE_AP); off goes straight to CHECK_APPROVE_AP.
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if( locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true )
        {
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            mInitStep = ProcessWorker.INTRO_WORK_ID_SCAN_LOCATION_AP;
        }
        else
        {
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            mInitStep = ProcessWorker.INTRO_WORK_ID_CHECK_APPROVE_AP;
        }

        initProcess(mInitStep);
        LogUtil.d("processLocation\t" + mInitStep);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 위치 설정 안내 팝업
    //------------------------------------------------------------------------------------------------------------------------
    private void showLocationPopup()
    {
        // Two buttons with tags 0 and 1: tag 0 opens the location settings, and both then exit the
        // process, so the user starts over after changing the setting. Used by the GPS check of
        // the chain and by the Bluetooth path in findFail.
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.ok));
        list.add(getString(R.string.close));

        if (mPopup != null)
        {
            mPopup.dismiss();
            mPopup = null;
        }

        mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
            @Override
            public void onBackPressEvent() {
                AddExitPopup();
            }
        });
        mPopup.show(IntroActivity.this, getString(R.string.popup_title_location), getString(R.string.popup_message_location), R.mipmap.img_popup_location_pin, list,
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    mPopup.dismiss();
                    mPopup = null;

                    int value = (Integer) view.getTag();

                    if (value == 0) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        appFinish(true);
                    } else if (value == 1) {
                        //------------------------------------------------------------------------------------------------------------------------
                        // 확인(종료하기)
                        //------------------------------------------------------------------------------------------------------------------------
                        appFinish(true);
                    }
                }
            });
    }

    private void startWiFiScan()
    {
        // A receiver is registered for each scan and checkApprovedAP unregisters it; the step
        // finishes only when a results broadcast arrives and moves the chain to CHECK_APPROVE_AP.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mWifiScanFilterListener, filter);

        // The return value of startScan is not checked; the chain continues only from the results
        // broadcast.
        WifiManager mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiManager.startScan();
    }
    
    private void checkApprovedAP()
    {
      LogUtil.d("checkApprovedAP\t" + mInitStep);

      // Returns at once while mIsWifiScan is set, so a repeated entry before the next scan result
      // cannot start a second STB search.
      if (mIsWifiScan) {
        return;
      }

      mIsWifiScan = true;

      // Unregistration can fail: when processLocation came straight here with network location
      // off, no scan receiver was registered, and the IllegalArgumentException is caught.
      try {
          mContext.unregisterReceiver(mWifiScanFilterListener);
      } catch(IllegalArgumentException e) {
          e.printStackTrace();
      }

        // STB 검색 단계로 진행.
        mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
        mFindSTBCount = 0;
        mInitStep = ProcessWorker.INTRO_WORK_ID_FIND_STB;
        initProcess(mInitStep);
        LogUtil.d("checkApprovedAP\t" + mInitStep);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // PriraLio STB 탐색
    //------------------------------------------------------------------------------------------------------------------------
    private void findPriralioSTB()
    {
        // 종료 팝업 노출 동작중이라면 더이상 진행하지 않도록 예외처리
        if (mExitPopup != null) {
            // With the exit popup showing, no search starts; closing that popup through its second
            // button calls initProcess for this step again.
            return;
        }

        STBInfo info = null;

        // 연결 장비 및 연결 대역 확인 Flow
        // 1. 연결된 장비가 있는지 확인함
        String jsonSTBInfo = Util.getDecryptData("pref_pairing_device");
        // A saved pairing is reused only for a network STB: a record with a non-empty
        // mBluetoothMac, written by savePairedBluetoothStb, leaves info null and falls through to
        // a search.
        if( jsonSTBInfo != null && jsonSTBInfo.length() > 0 ) {
            try {
                JSONObject jObj = new JSONObject(jsonSTBInfo);

                // JSONObject.getString throws JSONException for a missing key, so a record lacking
                // any of these fields also leaves info null.
                if( jObj.getString("mBluetoothMac") == null || "".equalsIgnoreCase(jObj.getString("mBluetoothMac")) ) {
                    String firmware = jObj.getString("mFirmwareVersion");
                    String ip = jObj.getString("mIp");
                    String name = jObj.getString("mName");
                    String strPort = jObj.getString("mPort");
                    String strMac = jObj.getString("mMacAddr");

                    // Rebuilt with an empty Bluetooth address; the port is stored as text in the
                    // record and parsed here.
                    info = new STBInfo(name, ip, Integer.parseInt(strPort), "");
                    info.setFirmwareVersion(firmware);
                    info.setMacAddr(strMac);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 2. 기기를 찾은 와이파이대역 정보와 현재 와이파이대역이 동일한지 확인함
        String currentSSID  = SystemUtil.getSSID(this);
        String pairedSSID  = Util.getDecryptData("pref_pairing_ssid");

        // Fast path: a saved network STB and an unchanged SSID go straight to STB_CONNECTION in
        // fast mode, with no popup and no search counted.
        if( info != null && Util.isNull(currentSSID) == false && Util.isNull(pairedSSID) == false && currentSSID.equals(pairedSSID) )
        {
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            mInitStep = ProcessWorker.INTRO_WORK_ID_STB_CONNECTION;
            mLastSTBInfo = info;
            mLastFastMode = true;

            initProcess(mInitStep);
            LogUtil.d("findPriralioSTB\t" + mInitStep);
            return;
        }

        if (mFindSTBPopup != null)
        {
            mFindSTBPopup.dismiss();
            mFindSTBPopup = null;
        }

        mFindSTBPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
            @Override
            public void onBackPressEvent() {
                AddExitPopup();
            }
        });
        // The popup appears before the count rises, so the first search of a round runs with
        // mFindSTBCount at 1.
        mFindSTBPopup.show(IntroActivity.this, getString(R.string.popup_title_find_stb), getString(R.string.popup_message_find_stb), R.mipmap.img_popup_serch, R.drawable.stb_search_loading_img, null);
        mFindSTBCount++;

        // The search starts from a posted message, after this step's call chain has returned.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mRemoteController.findSTBbyChromeCast(mContext, new RemoteControlManager.STBFindListener() {
                    @Override
                    public void findDeviceList(ArrayList<STBInfo> arrList, boolean bFinish) {
                        // A result arriving while the exit popup is open is dropped; closing that
                        // popup restarts this step.
                        if( mExitPopup != null )
                            return;

                        // The first search of a round is logged as START and later ones as PRESS,
                        // with the count sent along.
                        ServerManager.ACTION_START starter = mFindSTBCount == 1 ? ServerManager.ACTION_START.START : ServerManager.ACTION_START.PRESS;
                        ServerManager.getInstance().sendTrafficLog(null, starter, ServerManager.ACTION_TARGET.G001, ServerManager.ACTION_MENU.EH002, mFindSTBCount);               // 트래픽 CTC (Local Device 찾기)
                        mRemoteController.sendStbLogEvent("CTC is Sent", "EH002", null);

                        mFindSTBPopup.dismiss();
                        mSTBList = arrList;
                        mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);

                        LogUtil.d("mediarouter search STB Count\t" + mSTBList.size());

                        // Zero results go to FIND_STB_FAIL, exactly one connects to that STB
                        // without fast mode, and two or more open the choice popup.
                        if (mSTBList.size() < 1) {
                            mInitStep = ProcessWorker.INTRO_WORK_ID_FIND_STB_FAIL;
                        } else if (mSTBList.size() == 1) {
                            mLastSTBInfo = arrList.get(0);
                            mLastFastMode = false;

                            mInitStep = ProcessWorker.INTRO_WORK_ID_STB_CONNECTION;
                        } else {
                            mInitStep = ProcessWorker.INTRO_WORK_ID_SHOW_MULTI_STB_POPUP;
                        }

                        initProcess(mInitStep);
                        LogUtil.d("findPriralioSTB\t" + mInitStep);
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case BLUETOOTH_REQUEST_CODE:
            {
                // Reply to the Bluetooth enable request made from findFail: enabled leads to the
                // bonded-device lookup, anything else shows a toast.
                if(resultCode == Activity.RESULT_OK)
                {
                    GetListPairedDevice();
                }
                else
                {
                    Toast.makeText(this, "블루투스를 활성화해야 합니다.", Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    private void findFail()
    {
        // Step 14. mFindSTBCount counts only the searches that showed the search popup in
        // findPriralioSTB; the fast-connect path does not count. With FIND_STB_MAX_COUNT at 4,
        // searches 1 to 3 end in a Wi-Fi retry popup, and the fourth failure offers Bluetooth
        // instead.
        if( FIND_STB_MAX_COUNT <= mFindSTBCount )
        {
            ArrayList<String> list = new ArrayList<String>();
            // The code treats tag 1, the second entry, as cancel; any other tag starts the
            // Bluetooth path.
            list.add(getString(R.string.bluetooth_con_btn));
            list.add(getString(R.string.cancel));

            // Popup 창
            mBtPopup = new PopupBluetoothConnectDialog(true, new RemoconDialog.onBackPressListener()
            {
                @Override
                public void onBackPressEvent()
                {
                    AddExitPopup();
                }
            });
            mBtPopup.show(IntroActivity.this, list, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mBtPopup.dismiss();
                    mBtPopup = null;

                    // Cancel ends in a popup whose only button exits the process.
                    if ((Integer) view.getTag() == 1) //취소
                    {
                        ArrayList<String> list = new ArrayList<String>();
                        list.add(getString(R.string.ok));

                        if (mPopup != null)
                        {
                            mPopup.dismiss();
                            mPopup = null;
                        }

                        mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                            @Override
                            public void onBackPressEvent() {
                                AddExitPopup();
                            }
                        });
                        mPopup.show(IntroActivity.this, getString(R.string.popup_title_find_multi_stb_info), getString(R.string.popup_message_wifi_connect_fail), list, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                mPopup.dismiss();
                                mPopup = null;

                                appFinish(true);
                            }
                        });

                    }
                    else //블루투스 연결
                    {
                        // getDefaultAdapter returns null on hardware without Bluetooth; then only
                        // a toast appears.
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                        if(mBluetoothAdapter == null) // Device does not support Bluetooth
                        {
                            Toast.makeText(mContext,"블루투스를 지원하지 않는 단말기 입니다.",Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // GPS 위치 설정 체크
                            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            // GPS off shows the location popup, whose buttons exit; the receivers
                            // below are registered only with GPS on.
                            if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
                            {
                                showLocationPopup();
                            }
                            else
                            {
                                // The three Bluetooth receivers are registered here, each time
                                // this branch runs; onDestroy unregisters them.
                                IntentFilter mFilter = new IntentFilter();
                                mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                                registerReceiver(mBluetoothStateReceiver, mFilter);

                                IntentFilter mSearchFilter = new IntentFilter();
                                mSearchFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                                mSearchFilter.addAction(BluetoothDevice.ACTION_FOUND);
                                mSearchFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                                mSearchFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                                registerReceiver(mBluetoothSearchReceiver, mSearchFilter);

                                IntentFilter mScanFilter = new IntentFilter();
                                mScanFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
                                registerReceiver(mBluetoothScanmodeReceiver, mScanFilter);

                                // Bluetooth off: tag 1 of the popup asks the system to enable it
                                // and onActivityResult continues with the bonded list, while tag 0
                                // only closes the popup. Bluetooth on goes straight to the bonded
                                // list.
                                if(!mBluetoothAdapter.isEnabled()) // Prompt user to turn on Bluetooth
                                {
                                    ArrayList<String> list = new ArrayList<String>();
                                    list.add(getString(R.string.close));
                                    list.add(getString(R.string.bluetooth_turn_on));


                                    if (mPopup != null)
                                    {
                                        mPopup.dismiss();
                                        mPopup = null;
                                    }

                                    mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                                        @Override
                                        public void onBackPressEvent() {
                                            mPopup.dismiss();
                                            mPopup = null;
                                        }
                                    });
                                    mPopup.show(IntroActivity.this, getString(R.string.popup_title_wifi_connect), getString(R.string.popup_message_bluetooth_turn_on), R.mipmap.img_popup_bluetoothon, list, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mPopup.dismiss();
                                            mPopup = null;

                                            int value = (Integer) view.getTag();

                                            if (value == 0) {
                                                //------------------------------------------------------------------------------------------------------------------------
                                                // 취소
                                                //------------------------------------------------------------------------------------------------------------------------
                                            } else if (value == 1) {
                                                //------------------------------------------------------------------------------------------------------------------------
                                                // 설정
                                                //------------------------------------------------------------------------------------------------------------------------
                                                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                startActivityForResult(enableBTIntent, BLUETOOTH_REQUEST_CODE);
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    GetListPairedDevice();
                                }
                            }
                        }
                    }
                }
            });
        }
        else
        {
            // Fewer than FIND_STB_MAX_COUNT searches: the retry popup is built after 100 ms, and
            // only if mInitStep still names FIND_STB_FAIL, so a step change in between drops it.
            new Handler(getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mInitStep == ProcessWorker.INTRO_WORK_ID_FIND_STB_FAIL)
                    {
                        if( mPopup != null )
                        {
                            mPopup.dismiss();
                            mPopup = null;
                        }

                        ArrayList<String> list = new ArrayList<String>();
                        list.add(getString(R.string.retry));

                        mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                            @Override
                            public void onBackPressEvent() {
                            AddExitPopup();// go exit
                            }
                        });

                        String message = getString(R.string.popup_message_find_stb_re);

                        // 소켓 오류가 발생했으면 메시지를 변경한다.
                        if( mIsSocketError == true ) {
                            message = getString(R.string.popup_message_find_stb_sockeet_fail);
                        }

                        mPopup.showRetry(IntroActivity.this, getString(R.string.popup_title_find_stb), message, R.mipmap.img_popup_serch_fail, mFindSTBCount, list, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                mPopup.dismiss();
                                mPopup = null;

                                // Retry goes back to FIND_STB without resetting mFindSTBCount, so
                                // each retry brings the Bluetooth offer one search closer.
                                mInitStep = ProcessWorker.INTRO_WORK_ID_FIND_STB;
                                initProcess(mInitStep);
                                LogUtil.d("findFail\t" + mInitStep);
                            }
                        });

                        mIsSocketError = false;
                    }
                }
            }, 100);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // STB Control and Connect
    //------------------------------------------------------------------------------------------------------------------------
    private void connectDevice(STBInfo info, boolean isFastMode)
    {
        // Runs the connection through mRemoteController and continues in its callback;
        // mFindSTBCount travels with the request.
        mRemoteController.connectDevice(info, new RemoconManager.RemoconListener() {
            @Override
            public void connectComplete(boolean isComplete, RemoconResult result) {
                mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);

                if( isComplete == true )
                {
                    LogUtil.d("connectComplete", "와이파이 연결 성공");
                    // A network connection succeeded, so any Bluetooth socket held by the manager
                    // is dropped before the pairing check step.
                    mRemoteController.setBluetoothSocket(null);
                    mInitStep = ProcessWorker.INTRO_WORK_ID_CHECK_STB_MODIFY_POPUP;
                }
                else
                {
                    // 빠른 시작으로 진행하여 연결에 실패 했다면 저장된 정보를 삭제해야한다.
                    if( isFastMode )
                    {
                        // 그리고 다시 찾기를 하는 곳으로 보내야한다.
                        UserDataManager.instance().putString("pref_pairing_device", null);
                        UserDataManager.instance().putString("pref_pairing_ssid", null);

                        // Back to FIND_STB: with the saved pairing gone, findPriralioSTB skips the
                        // fast path and runs a real search, the first of the round.
                        mInitStep = ProcessWorker.INTRO_WORK_ID_FIND_STB;
                    }
                    else
                    {
                        // Only REMOCON_CONNECT_FAIL switches findFail to the socket-failure
                        // message; other failures keep the normal retry text.
                        if( result == RemoconResult.REMOCON_CONNECT_FAIL ) {
                            mIsSocketError = true;
                        }

                        mInitStep = ProcessWorker.INTRO_WORK_ID_FIND_STB_FAIL;
                    }
                }

                initProcess(mInitStep);
                LogUtil.d("Current Process\t\t","connectDevice\t" + mInitStep);
            }
        }, mFindSTBCount);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // Connect Device Success
    //------------------------------------------------------------------------------------------------------------------------
    private void connectedDevice()
    {
        // Routes by a per-host flag: a host that has never been named goes to the nickname popup,
        // a known host to the completion popup. The flag is set in showSTBModifyPopup once a name
        // is confirmed.
        mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);

        // 개별 STB 가 페어링된 적이 있는 지 확인.
        String key = mRemoteController.getDeviceInfo().getHostAddress() + "?pairing";

        // 페어링 기록이 없는 장치는 닉네임 설정 페이지로 넘어감.
        if( UserDataManager.instance().getBoolean(key) == false )
        {
            mInitStep = ProcessWorker.INTRO_WORK_ID_SHOW_STB_MODIFY_POPUP;
        }
        else
        {
            mInitStep = ProcessWorker.INTRO_WORK_ID_SHOW_COMPLETE_POPUP;

            // Paused or stopped: mInitStep already names SHOW_COMPLETE_POPUP, so returning here
            // leaves the completion popup to the restart path in onResume.
            if (getActivityState() == ACTIVITY_STATE.ACTIVITY_PAUSE || getActivityState() == ACTIVITY_STATE.ACTIVITY_STOP) {
                return;
            }
        }

        initProcess(mInitStep);
        LogUtil.d("Current Process\t\t","connectedDevice\t" + mInitStep);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 아래는 블루투스 STB 연결용 Method
    //------------------------------------------------------------------------------------------------------------------------
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Shared by the connect thread, mHandler and the bond-state receiver; the thread replaces it
     * on each attempt and the failure branch of mHandler closes and clears it.
     */
    BluetoothSocket mSocket ;
    /**
     * Streams of the connected socket, taken in mHandler just before the hand-over to
     * RemoconActivity.
     */
    OutputStream mOutputStream;
    InputStream mInputStream;

    /**
     * Device last passed to connectToSelectedDevice; the bond-state receiver saves this one, not
     * the device named in its broadcast.
     */
    BluetoothDevice mRemoteDevice;

    // 블루투스 연결 결과.
    static final int BLUETOOTH_REQUEST_CODE = 100;

    Set<BluetoothDevice> mDevices;
    HashMap<String, BluetoothDevice> mDataDevice;

    /**
     * Bluetooth variant of the choice popup: the rows are mSTBList as built from discovery, and
     * mMultiStbBTListener maps a choice back to a device by its Bluetooth address.
     */
    private void showMultiSTBBtPopup() {
        if( mMultiSTBPopup != null ) {
            mMultiSTBPopup.dismiss();
            mMultiSTBPopup = null;
        }

        mMultiSTBPopup = new MultiStbDIalog(true, new RemoconDialog.onBackPressListener() {
            @Override
            public void onBackPressEvent() {
                AddExitPopup();
            }
        });

        mMultiSTBPopup.ShowMultiStbDIalog(IntroActivity.this, getString(R.string.popup_title_multi_stb_select), R.mipmap.img_popup_select, null, mSTBList, mMultiStbBTListener);
    }

    private void connectToSelectedDevice(BluetoothDevice selectedDevice) {
        final BluetoothDevice device = selectedDevice;

        // Socket creation, sleeping and connect all block, so the work runs on a new thread and
        // reports through mHandler: message 1 for success, -1 for failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mRemoteDevice = device;

                // Fixed service UUID used by the two record-based attempts; the third attempt uses
                // channel 1 instead.
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                LogUtil.d("createRfcommSocketToServiceRecord\t" + mRemoteDevice.getAddress() +  mRemoteDevice.getName());
                try {
                    // Each attempt first closes the previous socket, so at most one socket is open
                    // at a time.
                    if( mSocket != null ) {
                        mSocket.close();
                    }

                    mSocket = mRemoteDevice.createRfcommSocketToServiceRecord(uuid);

                    // Discovery is cancelled before connecting, since an ongoing discovery slows
                    // down an RFCOMM connect.
                    if(mBluetoothAdapter.isDiscovering())
                    {
                        mBluetoothAdapter.cancelDiscovery();
                    }

                    // Three seconds pass before each connect call, so three failed attempts take
                    // more than nine seconds plus their connect timeouts.
                    Thread.sleep(3000);
                    mSocket.connect();

                    // The pairing is saved as soon as connect returns, before mHandler re-checks
                    // the socket.
                    savePairedBluetoothStb(mRemoteDevice);

                    if(mHandler != null)
                        mHandler.sendEmptyMessage(1);
                }
                catch (IOException eConnect) {
                    // The second attempt repeats the first with a new socket; an
                    // InterruptedException here is handled like an IOException and leads to the
                    // third attempt.
                    LogUtil.d("bluetooth connect socket error[try 1] : "+eConnect.getLocalizedMessage());

                    try {
                        if( mSocket != null )
                            mSocket.close();

                        mSocket = mRemoteDevice.createRfcommSocketToServiceRecord(uuid);

                        if(mBluetoothAdapter.isDiscovering())
                        {
                            mBluetoothAdapter.cancelDiscovery();
                        }

                        Thread.sleep(3000);
                        mSocket.connect();

                        savePairedBluetoothStb(mRemoteDevice);

                        if(mHandler != null)
                            mHandler.sendEmptyMessage(1);
                    } catch (IOException | InterruptedException eConnect2) {
                        LogUtil.d("Log for Io, InterruptException\t\t", "bluetooth connect socket error[try 2] : "+eConnect2.getLocalizedMessage());

                        try {
                            if( mSocket != null )
                                mSocket.close();
                            // The third attempt builds the socket by reflection on
                            // createRfcommSocket with channel 1, without the service record
                            // lookup.
                            Method mMethod = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                            mSocket = (BluetoothSocket)mMethod.invoke(device, 1);

                            if(mBluetoothAdapter.isDiscovering())
                            {
                                mBluetoothAdapter.cancelDiscovery();
                            }

                            Thread.sleep(3000);
                            mSocket.connect();

                            savePairedBluetoothStb(mRemoteDevice);

                            if(mHandler != null)
                                mHandler.sendEmptyMessage(1);
                        } catch (Exception eBT) {
                            // All three attempts failed: after a one-second pause the pairing
                            // popup is closed and mHandler is told of the failure.
                            LogUtil.d("bluetooth connect socket error[try 2] : "+eBT.getLocalizedMessage());

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException eSleep) {
                                eSleep.printStackTrace();
                            }

                            if( mConnectBTPopup != null )
                            {
                                mConnectBTPopup.dismiss();
                                mConnectBTPopup = null;
                            }

                            if(mHandler != null)
                                mHandler.sendEmptyMessage(-1);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Reached for any exception outside the first attempt's IOException handler,
                    // including an InterruptedException from its sleep; the outcome is the same
                    // failure report.
                    LogUtil.d("bluetooth socket error : "+e.getLocalizedMessage());

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException eSleep) {
                        eSleep.printStackTrace();
                    }

                    if( mConnectBTPopup != null )
                    {
                        mConnectBTPopup.dismiss();
                        mConnectBTPopup = null;
                    }

                    if(mHandler != null)
                        mHandler.sendEmptyMessage(-1);
                }
            }
        }).start();
    }

    private void savePairedBluetoothStb(BluetoothDevice device) {
        // Saved with an empty IP, port -1 and the Bluetooth address. With Gson's default naming
        // the JSON keys are STBInfo's field names. findPriralioSTB and GetListPairedDevice read
        // keys such as mBluetoothMac, so renaming those fields breaks reading of the saved
        // pairing.
        STBInfo info = new STBInfo(device.getName(), "", -1, device.getAddress());
        // Marked connected before saving, so the stored record carries that state.
        info.setConnectState(true);

        Gson gs = new Gson();
        String sJson = gs.toJson(info);

        LogUtil.d(TAG, "기 연결 디바이스 정보: "+sJson);

        if( sJson != null && sJson.length() > 0 ) {
            // Stored encrypted under the key that findPriralioSTB and GetListPairedDevice read,
            // and handed to the manager as the current device.
            Util.setEncryptData("pref_pairing_device", sJson);
            mRemoteController.setDeviceInfo(info);
        }
    }

    BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only logs the adapter state; no step depends on this receiver.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            if (state == BluetoothAdapter.STATE_ON)
            {
                LogUtil.d("Current Process\t\t", "블루투스 활성화\t");
            }
            else if (state == BluetoothAdapter.STATE_TURNING_ON)
            {
                LogUtil.d("Current Process\t\t", "블루투스 활성화 중\t");
            }
            else if (state == BluetoothAdapter.STATE_OFF)
            {
                LogUtil.d("Current Process\t\t", "블루투스 비활성화\t");
            }
            else if (state == BluetoothAdapter.STATE_TURNING_OFF)
            {
                LogUtil.d("Current Process\t\t", "블루투스 비활성화중\t");
            }
        }
    };

    BroadcastReceiver mBluetoothSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device;
            String action = intent.getAction();
            LogUtil.d(TAG, "bluetooth action receive: " + action);

            // For one search, discovery start, found devices, discovery end and bond changes
            // arrive here as separate broadcasts.
            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                    // Each discovery starts from an empty candidate map, so devices from an
                    // earlier search never mix in.
                    mDataDevice.clear();

                    // 이미 생성한 검색 팝업이 있다면 닫는다.
                    if( mFindSTBPopup != null ) {
                        mFindSTBPopup.dismiss();
                        mFindSTBPopup = null;
                    }

                    mFindSTBPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                        @Override
                        public void onBackPressEvent() {
                            AddExitPopup();
                        }
                    });

                    // Every discovery, including each retry, counts toward FIND_STB_MAX_COUNT.
                    mFindBTSTBCount++;
                    mFindSTBPopup.show(IntroActivity.this, getString(R.string.popup_title_find_stb), getString(R.string.popup_message_findbt_stb), R.mipmap.img_popup_serch_bluetooth, R.drawable.stb_search_loading_img, null);

                    LogUtil.d("Current Process\t\t","블루투스 검색시작\t");
                }
                break;

                case BluetoothDevice.ACTION_FOUND:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    LogUtil.d("Current Process\t\t","블루투스 기기 발견 \t name: " + device.getName() + " address:" + device.getAddress() + " uuid:" + (device.getUuids() != null && device.getUuids().length > 0 ? device.getUuids()[0] : "") + " bt class:" + device.getBluetoothClass());

                    // Only devices whose name passes checkLGUSTB_forBT are kept, and the address
                    // key drops repeats of the same device.
                    if( SystemUtil.checkLGUSTB_forBT(device.getName()) ) {
                        if (!mDataDevice.containsKey(device.getAddress()))
                            mDataDevice.put(device.getAddress(), device);
                    }
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    LogUtil.d("Current Process\t\t","블루투스 검색종료 count = "+"\t"+mDataDevice.size());

                    if( mFindSTBPopup != null ) {
                        mFindSTBPopup.dismiss();
                        mFindSTBPopup = null;
                    }

                    // Rebuilt from the map with an empty IP and port -1; a device with a null or
                    // empty name is left out, so mSTBList can be shorter than mDataDevice.
                    mSTBList = new ArrayList<STBInfo>();
                    if( mDataDevice != null && mDataDevice.size() > 0 ) {
                        for (Map.Entry<String, BluetoothDevice> entry : mDataDevice.entrySet())
                        {
                            // 이름 없는 장치 제외
                            String name = entry.getValue().getName();
                            LogUtil.d(TAG, "검색 완료: "+name);
                            if( name != null && !"".equalsIgnoreCase(name) ) {
                                STBInfo info = new STBInfo(name.toString(), "", -1, entry.getValue().getAddress());
                                mSTBList.add(info);
                            }
                        }
                    }

                    // 기기 없음
                    if( mSTBList.size() == 0 )
                    {
                        // Example with FIND_STB_MAX_COUNT at 4: an empty result after discoveries
                        // one to three offers a retry that starts discovery again, and after the
                        // fourth the final popup's button exits.
                        if( IntroActivity.FIND_STB_MAX_COUNT > mFindBTSTBCount )
                        {
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(getString(R.string.retry));

                            mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                                @Override
                                public void onBackPressEvent() {
                                    AddExitPopup();
                                }
                            });

                            String message = getString(R.string.popup_message_find_stb_re);
                            mPopup.showRetry(IntroActivity.this, getString(R.string.popup_title_find_stb), message, -1, mFindBTSTBCount, list, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    mPopup.dismiss();
                                    mBluetoothAdapter.startDiscovery();
                                }
                            });
                        }
                        else
                        {
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(getString(R.string.ok));

                            if( mPopup != null ) {
                                mPopup.dismiss();
                                mPopup = null;
                            }

                            mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                                @Override
                                public void onBackPressEvent() {
                                    AddExitPopup();
                                }
                            });
                            mPopup.show(IntroActivity.this, getString(R.string.popup_title_find_multi_stb_info), getString(R.string.popup_message_wifi_connect_fail), list, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    mPopup.dismiss();
                                    mPopup = null;

                                    appFinish(true);
                                }
                            });
                        }
                    }
                    else
                    {
                        // At least one named device: the choice popup is shown even when only one
                        // device was found.
                        showMultiSTBBtPopup();
                    }
                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bluetoothDevice == null) {
                        return;
                    }

                    // A device becoming bonded while mHandler exists counts as success for
                    // mRemoteDevice, the device last passed to connectToSelectedDevice, only once
                    // its socket is connected. While connect() is still running, the connect
                    // thread reports the result itself.
                    if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        LogUtil.d("블루투스 BONDED\t" + bluetoothDevice.getName());

                        if(mHandler != null && mSocket != null && mSocket.isConnected())
                        {
                            savePairedBluetoothStb(mRemoteDevice);
                            mHandler.sendEmptyMessage(1);
                        }
                    }

                    break;
                }
            }
        }
    };

    BroadcastReceiver mBluetoothScanmodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each of the three scan-mode changes closes the Bluetooth search popup.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);

            switch (state) {
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE: {
                    LogUtil.d("Current Process\t\t", "다른 블루투스 기기에서 내 휴대폰을 찾을 수 있습니다.\t");

                    if( mFindSTBPopup != null ) {
                        mFindSTBPopup.dismiss();
                        mFindSTBPopup = null;
                    }
                }
                break;

                case BluetoothAdapter.SCAN_MODE_CONNECTABLE: {
                    LogUtil.d("Current Process\t\t", "검색응답 모드 종료\t");

                    if( mFindSTBPopup != null ) {
                        mFindSTBPopup.dismiss();
                        mFindSTBPopup = null;
                    }
                }
                break;

                case BluetoothAdapter.SCAN_MODE_NONE:
                {
                    LogUtil.d("Current Process\t\t", "검색응답 모드 종료\t");

                    if( mFindSTBPopup != null ) {
                        mFindSTBPopup.dismiss();
                        mFindSTBPopup = null;
                    }
                }
                break;
            }
        }
    };

    private final MultiStbDIalog.MultiSTBInterface mMultiStbBTListener = new MultiStbDIalog.MultiSTBInterface() {
        @Override
        public void OnMultiSTBClickEvent(int position) {
            // Maps the chosen row back to a device: position indexes mSTBList, whose Bluetooth
            // address is the key into mDataDevice.
            LogUtil.d("MultiSTB Clicked\t\t", "clicked Device\t" + String .format("Multi Stb Click Index [ %d ] : %d", position, mDataDevice.size()));

            if( mConnectBTPopup != null )
            {
                mConnectBTPopup.dismiss();
                mConnectBTPopup = null;
            }

            mConnectBTPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                @Override
                public void onBackPressEvent() {
                    AddExitPopup();
                }
            });
            mConnectBTPopup.show(IntroActivity.this, getString(R.string.popup_title_pairing), getString(R.string.popup_message_connectbt_stb), R.mipmap.img_popup_serch_bluetooth, R.drawable.stb_search_loading_img, null);

            // The pairing popup is already showing; connectToSelectedDevice dismisses it only on
            // failure.
            connectToSelectedDevice(mDataDevice.get(mSTBList.get(position).getBluetoothMAC()));
        }
    };

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Message 1 is a reported success; any other value is a failure.
            if (msg.what == 1)
            {
                try
                {
                    // A success is re-checked on the main thread; a socket that is not connected
                    // is turned into a failure message.
                    if(mSocket.isConnected())
                    {
                        Toast.makeText(IntroActivity.this,"connect the device",Toast.LENGTH_SHORT).show();

                        mOutputStream = mSocket.getOutputStream();

                        mInputStream = mSocket.getInputStream();

                        // The connected socket goes to the manager before the hand-over, so
                        // RemoconActivity can reach it there.
                        mRemoteController.setBluetoothSocket(mSocket);
                        LogUtil.d("connectedDevice\t" + mSocket.getRemoteDevice().getAddress());
                        LogUtil.d("connectedDevice\t" + mSocket.isConnected());

                        // Cleared before finishing so any later report from the connect thread or
                        // the bond receiver is dropped by their null checks.
                        mHandler = null;
                        appFinish(false);
                        startActivity(new Intent(IntroActivity.this, RemoconActivity.class));
                    }
                    else
                    {
                        if( mHandler != null ) {
                            mHandler.sendEmptyMessage(-1);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    if( mHandler != null ) {
                        mHandler.sendEmptyMessage(-1);
                    }
                }
            }
            else
            {
                // Failure: the user is told, and the socket is closed and cleared.
                Toast.makeText(IntroActivity.this, "블루투스 연결이 실패하였습니다.\n각 기기의 상태를 확인 해 주세요.", Toast.LENGTH_SHORT).show();

                try
                {
                    if( mSocket != null )
                    {
                        mSocket.close();
                        mSocket = null;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                // A retry popup is offered only when exactly one candidate device is in the map;
                // with more candidates nothing further is shown here. The retry counts as a search
                // and starts discovery again.
                if(mDataDevice.size() == 1)
                {
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(getString(R.string.retry));

                    mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                        @Override
                        public void onBackPressEvent() {
                            AddExitPopup();
                        }
                    });

                    String message = getString(R.string.popup_message_find_stb_re);
                    mFindBTSTBCount++;


                    mPopup.showRetry(IntroActivity.this, getString(R.string.popup_title_find_stb), message, -1, mFindBTSTBCount, list, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            mPopup.dismiss();
                            mBluetoothAdapter.startDiscovery();
                        }
                    });
                }
            }
        }
    };
    
    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            try {
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            } catch (IOException e) {
                Toast.makeText(IntroActivity.this, "연결에 실패하였습니다.\n다시 시도하여 주세요", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            mSocket = tmp;
        }

        @Override
        public void run() {
            mBluetoothAdapter.cancelDiscovery();

            try {
                mSocket.connect();
            } catch (IOException connectException) {
                connectException.printStackTrace();
                LogUtil.d("createRfcommSocketToServiceRecord 1\t" + connectException.getLocalizedMessage());
                try {
                    if( mSocket != null )
                    {
                        mSocket.close();
                        mSocket = null;
                    }
                }
                catch (IOException  closeException) {
                    mSocket = null;
                    closeException.printStackTrace();
                    LogUtil.d("createRfcommSocketToServiceRecord 3\t" + closeException.getLocalizedMessage());
                }
            }

            if( mSocket != null )
                LogUtil.d("createRfcommSocketToServiceRecord 3\t" + mSocket.isConnected());
        }
    }

    private void addSTBConnectPopup()
    {
        // Completion step: stops the network search, closes the search popup and sets mInitStep to
        // START_MAIN before the popup appears, so a restart that re-runs the step goes straight to
        // the main screen.
        mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);

        // stop search
        mRemoteController.stopFindSTB();

        // find STB POPUP handler
        if( mFindSTBPopup != null ) {
            mFindSTBPopup.dismiss();
            mFindSTBPopup = null;
        }

        if (mCompletePopup != null)
        {
            mCompletePopup.dismiss();
            mCompletePopup = null;
        }

        mInitStep = ProcessWorker.INTRO_WORK_ID_START_MAIN;
        
        // The completion popup has no buttons and no listener; it closes only through
        // mStartMainPageHandler.
        mCompletePopup = new PopupDialog(false);
        mCompletePopup.show(IntroActivity.this, getString(R.string.popup_title_find_multi_stb), getString(R.string.popup_message_connect_complete), R.mipmap.img_popup_connected, new ArrayList<String>(), null);
        // After one second the handler closes the popup and runs START_MAIN; the restart path in
        // onResume removes this message when it runs that step itself.
        mStartMainPageHandler.sendEmptyMessageDelayed(0, 1000);

        mRemoteController.sendStbLogEvent("Pairing created", "", null);
        mRemoteController.sendStbLogEvent("App connected", "", null);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 다중 STB 선택 팝업
    //------------------------------------------------------------------------------------------------------------------------
    private void showMultiSTBPopup() {
        // Network variant of the choice popup; mMultiStbListener connects to the chosen entry.
        mMultiSTBPopup = new MultiStbDIalog(true, new RemoconDialog.onBackPressListener() {
            @Override
            public void onBackPressEvent() {
                AddExitPopup();
            }
        });

        mMultiSTBPopup.ShowMultiStbDIalog(IntroActivity.this, getString(R.string.popup_title_multi_stb_select), R.mipmap.img_popup_select, null, mSTBList, mMultiStbListener);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 멀티 STB 인경우 STB 수정 팝업 노출
    //------------------------------------------------------------------------------------------------------------------------
    private void showSTBModifyPopup()
    {
        if( mPopup != null ) {
            mPopup.dismiss();
        }

        if( mModifyPopup != null ) {
            mModifyPopup.dismiss();
            mModifyPopup = null;
        }
        
        mModifyPopup = new MultiStbDIalog(true, new RemoconDialog.onBackPressListener() {
            @Override
            public void onBackPressEvent() {
                mLastModifyText = mModifyPopup.getModifyName();
                AddExitPopup();
            }
        });

        // Restores text typed before a restart or back press.
        if( mLastModifyText != null )
            mModifyPopup.setModifyLastName(mLastModifyText);

        mModifyPopup.ShowMultiStbDialog(IntroActivity.this, getString(R.string.multi_stb_pairing_modify_dialog_title), mRemoteController.getDeviceInfo(), mRemoteController.getDeviceList(), new MultiStbDIalog.STBModifyInterface() {
            @Override
            public void OnModifySTBEvent(STBInfo info, String name) {
                // The per-host pairing flag makes connectedDevice skip this popup the next time
                // the same host connects.
                String key = info.getHostAddress() + "?pairing";
                UserDataManager.instance().putBoolean(key, true);

                // The nickname is stored with the host address itself as the key.
                UserDataManager.instance().putString(info.getHostAddress(), name);

                // A name containing the default-name text raises the stored pairing counter,
                // unless the stored value is negative.
                if (name.contains(mContext.getString(R.string.multi_stb_default_name)))
                {
                    int count = UserDataManager.instance().getInteger("pref_pairing_stb_count");

                    if (count > -1)
                        UserDataManager.instance().putInteger("pref_pairing_stb_count", count + 1);
                }

                mLastModifyText = null;
                mModifyPopup.dismiss();
                mRemoteController.sendStbLogEvent("nickname is set", name, null);
                
                // Paused or stopped: the popup is closed but the completion popup is not shown,
                // and mInitStep stays at SHOW_STB_MODIFY_POPUP.
                if (getActivityState() == ACTIVITY_STATE.ACTIVITY_PAUSE || getActivityState() == ACTIVITY_STATE.ACTIVITY_STOP) {
                
                }
                else
                {
                    addSTBConnectPopup();
                }
            }
        });
    }

    private MultiStbDIalog.MultiSTBInterface mMultiStbListener = new MultiStbDIalog.MultiSTBInterface() {
        @Override
        public void OnMultiSTBClickEvent(int position)
        {
            LogUtil.e("say", String.format("Multi Stb Click Index [ %d ]", position));

            if( mMultiSTBPopup != null )
            {
                mMultiSTBPopup.dismiss();
            }
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            // The chosen entry is stored for the STB_CONNECTION step; a choice from the list never
            // uses fast mode, so a failure goes to FIND_STB_FAIL rather than clearing the saved
            // pairing.
            mLastSTBInfo = mSTBList.get(position);
            mLastFastMode = false;
            mInitStep = ProcessWorker.INTRO_WORK_ID_STB_CONNECTION;

            initProcess(mInitStep);
            LogUtil.d("showMultiSTBPopup\t" + mInitStep);
        }
    };

    public void GetListPairedDevice() {
        // Builds candidates from bonded devices instead of discovery; a bonded device matching the
        // saved pairing is connected at once, anything else falls back to discovery.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        mDataDevice = new HashMap<String, BluetoothDevice>();

        // Address of the last Bluetooth pairing; stays empty when nothing is saved or the record
        // has no mBluetoothMac.
        String devJson = Util.getDecryptData("pref_pairing_device");
        String pairedDevice = "";

        if( devJson != null && devJson.length() > 0 ) {
            try {
                JSONObject jObj = new JSONObject(devJson);
                pairedDevice = jObj.getString("mBluetoothMac");
                LogUtil.d(TAG, "기연결 디바이스 "+pairedDevice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (BluetoothDevice bt : pairedDevices) {
            // LG유플러스 STB만 포함
            if( SystemUtil.checkLGUSTB_forBT(bt.getName()) ) {
                if (!mDataDevice.containsKey(bt.getAddress())) {
                    mDataDevice.put(bt.getAddress(), bt);

                    // 기검색된 장비 우선 감지. 로컬 여러대 처리 우선순위.
                    if( bt.getAddress().equalsIgnoreCase(pairedDevice) ) {
                        // A match with the saved address discards every other candidate and stops
                        // the loop. Example: bonded A and B with B saved: the map holds A, then
                        // only B, and B is connected. With C saved instead, the map keeps A and B
                        // and discovery runs.
                        mDataDevice.clear();
                        mDataDevice.put(bt.getAddress(), bt);
                        break;
                    }
                }
            }
        }

        // 장비 하나와 기검색된 장비가 있다면 1개짜리 바로 연결함.
        if( mDataDevice.size() == 1 && devJson != null && devJson.length() > 0 )
        {
            // Looked up by the saved address string; a single candidate that is not the saved
            // device gives null and leads to discovery.
            BluetoothDevice sendInfo = mDataDevice.get(pairedDevice);

            if( sendInfo != null ) {
                if( mConnectBTPopup != null ) {
                    mConnectBTPopup.dismiss();
                    mConnectBTPopup = null;
                }

                mConnectBTPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                    @Override
                    public void onBackPressEvent() {
                        AddExitPopup();
                    }
                });
                mConnectBTPopup.show(IntroActivity.this, getString(R.string.popup_title_pairing), getString(R.string.popup_message_connectbt_stb), R.mipmap.img_popup_serch_bluetooth, R.drawable.stb_search_loading_img, null);

                connectToSelectedDevice(sendInfo);
            }
            else
            {
                if(mBluetoothAdapter.isDiscovering())
                    mBluetoothAdapter.cancelDiscovery();

                mBluetoothAdapter.startDiscovery();
            }
        }
        else {
            // Discovery restarts from scratch; the search receiver clears the candidate map when
            // it starts.
            if(mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery();

            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Returns the first bonded device whose name equals name exactly, or null when none does.
     */
    BluetoothDevice getDeviceFromBondedList(String name) {
        BluetoothDevice selectedDevice = null;

        mDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice deivce : mDevices) {
            if (name.equals(deivce.getName())) {
                selectedDevice = deivce;
                break;
            }
        }

        return selectedDevice;
    }

    //------------------------------------------------------------------------------------------------------------------------
    // Recevier interface (이어폰 연결 및 와이파이 연결 상태 처리)
    //------------------------------------------------------------------------------------------------------------------------
    private BroadcastReceiver mFilterListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context contexts, Intent intent)
        {
            switch (intent.getAction())
            {
                case Intent.ACTION_HEADSET_PLUG:
                {
                    // A state extra above 0 means a headset is plugged in; pref_start_on_earphone
                    // follows every plug and unplug while this receiver is registered.
                    int headSetState = intent.getIntExtra("state", 0);

                    boolean enable = false;
                    if(headSetState > 0)
                        enable = true;
                    else
                        enable = false;

                    UserDataManager.instance().putBoolean("pref_start_on_earphone", enable);
                }
                break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                {
                    // Only the COMPLETED state counts as a Wi-Fi connection.
                    SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    if (supl_state == SupplicantState.COMPLETED)
                    {
                        mWifiConnect = true;

                        // 와이파이 연결 후 6초 뒤 다음 process 로 진행
                        if( mInitStep == ProcessWorker.INTRO_WORK_ID_CHECK_INTERNET && mWorkerList.get(mInitStep).getState() == ProcessWorker.RUNNING ) {
                            // Removing before posting keeps a single pending run: repeated
                            // COMPLETED events push it back so it fires 6 s after the last one.
                            // The same holds for CHECK_APPROVE_AP below, where progressRunnable
                            // jumps to the STB search.
                            mWifiHandler.removeCallbacks(progressRunnable);
                            mWifiHandler.postDelayed(progressRunnable, 6000);
                        }
                        // Scan Result 대기 상태인 경우에도 6초 뒤 다음 process 로 넘어감.
                        else if( mInitStep == ProcessWorker.INTRO_WORK_ID_CHECK_APPROVE_AP && mWorkerList.get(mInitStep).getState() == ProcessWorker.RUNNING ) {
                            mWifiHandler.removeCallbacks(progressRunnable);
                            mWifiHandler.postDelayed(progressRunnable, 6000);
                        }
                    }
                    break;
                }
            }
        }
    };

    //------------------------------------------------------------------------------------------------------------------------
    // 와이파이 리스너
    //------------------------------------------------------------------------------------------------------------------------
    private BroadcastReceiver mWifiScanFilterListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context contexts, Intent intent)
        {
            // A scan result moves the chain to CHECK_APPROVE_AP; clearing mIsWifiScan first lets
            // checkApprovedAP run its body.
            if( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()) )
            {
                // Cleared before the step changes so the guard in checkApprovedAP lets this entry
                // through.
                mIsWifiScan = false;

                mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                mInitStep = ProcessWorker.INTRO_WORK_ID_CHECK_APPROVE_AP;

                initProcess(mInitStep);
                LogUtil.d("BroadcastReceiver\t" + mInitStep);
            }
        }
    };

    //------------------------------------------------------------------------------------------------------------------------
    // 와이파이 상태 체크를 위한 Runnable. 현재 사용중
    //------------------------------------------------------------------------------------------------------------------------
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Wi-Fi off: nothing changes and the step waits for the next COMPLETED event.
            if( SystemUtil.isEnableWiFi(mContext) == false )
                return;

            // For a step other than the two below, mInitStep stays put and initProcess runs that
            // same step again.
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);

            // 와이파이 상태 체크 단계이면 다음 단계로 진행
            if( mInitStep == ProcessWorker.INTRO_WORK_ID_CHECK_INTERNET ) {
                // Step 5's must-have-Wi-Fi popup, whose button exits, closes as the step moves on.
                if( mPopup != null ) {
                    mPopup.dismiss();
                    mPopup = null;
                }
                mInitStep++;
            }
            // AP 확인 단계이면 STB 검색으로 진행
            else if ( mInitStep == ProcessWorker.INTRO_WORK_ID_CHECK_APPROVE_AP ) {
                mFindSTBCount = 0;
                mInitStep = ProcessWorker.INTRO_WORK_ID_FIND_STB;
            }

            initProcess(mInitStep);
            LogUtil.d("progressRunnable\t" + mInitStep);
        }
    };

    //------------------------------------------------------------------------------------------------------------------------
    // 필수 권한 요청
    //------------------------------------------------------------------------------------------------------------------------
    private void requestMustPermissions(ArrayList<String> deniedPermissions)
    {
        // A null list comes from the pre-M path through the explanation popup; there is nothing to
        // ask, so the step advances.
        if( deniedPermissions == null )
        {
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            initProcess(++mInitStep);
            LogUtil.d("requestMustPermissions\t" + mInitStep);
            return;
        }

        String[] strPermissions = new String[deniedPermissions.size()];

        for( int i = 0; i < deniedPermissions.size(); i++ )
        {
            strPermissions[i] = deniedPermissions.get(i);
        }

        // Request code 1 is the only one onRequestPermissionsResult handles.
        ActivityCompat.requestPermissions(IntroActivity.this, strPermissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first denied permission is examined, since the loop stops there. Trace for one
        // permission: a first denial leaves both flags false and the app exits; on the next launch
        // the rationale sets check_btn_visible, and the next denial sets the again flag and exits;
        // once the denial is permanent the rationale is false, checkPermission clears
        // check_btn_visible, and the next denial reads again as true and shows the popup that
        // opens settings.
        if(requestCode == 1)
        {
            boolean isVisible = false;      // 거부된 권한이 있는지 여부
            boolean isAgain = false;        // 다시 묻지 않음 체크 여부에 따라 별도 액션 필요

            for(int i = 0; i < permissions.length; i++)
            {
                LogUtil.e(TAG, String.format("Code [ %d ] Permissions [ %s ] result [ %d ]", requestCode, permissions[i], grantResults[i]));

                // 권한이 거부된 경우
                if( grantResults[i] == PackageManager.PERMISSION_DENIED )
                {
                    String key = "pref_noti_permission_check_btn_visible?" + permissions[i];

                    if (UserDataManager.instance().getBoolean(key))
                    {
                        key = "pref_noti_permission_again?" + permissions[i];
                        UserDataManager.instance().putBoolean(key, true);
                    }
                    else
                    {
                        key = "pref_noti_permission_again?" + permissions[i];
                        isAgain = UserDataManager.instance().getBoolean(key);
                    }

                    isVisible = true;
                    break;
                }
                else
                {
                    // A granted permission clears both of its flags, so a later revoke starts the
                    // trace from the beginning.
                    isVisible = false;
                    isAgain = false;

                    String key = "pref_noti_permission_check_btn_visible?" + permissions[i];
                    UserDataManager.instance().putBoolean(key, isAgain);

                    key = "pref_noti_permission_again?" + permissions[i];
                    UserDataManager.instance().putBoolean(key, isAgain);
                }
            }

            // 다시 묻지 않음 경우가 아니면 거부 시 종료, 모두 허용 시 다음 단계 진행
            if( isAgain == false ) {
                // Not a permanent denial: any denial exits the process, while all grants advance
                // after one second.
                if( isVisible == true )
                {
                    appFinish( true );
                }
                else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                            initProcess(++mInitStep);
                            LogUtil.d("onRequestPermissionsResult\t" + mInitStep);
                        }
                    }, 1000);
                }
            }
            else
            {
                // Permanent denial: the popup's first button opens the app's settings screen
                // instead of asking again.
                showPermissionPopup(PermissionDialog.PermissionType.PERMISSION_MUST_AGAIN, null);
            }
        }
        
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // apk가 설치되었는지 설치되지 않았는지 체크한다.
    //------------------------------------------------------------------------------------------------------------------------
    private boolean isInstalledOneStore()
    {
        // Scans every installed package for the store's package name and returns true on the first
        // match.
        PackageManager pacManager = getPackageManager();
        List<PackageInfo> list = pacManager.getInstalledPackages(0);

        for(int i= 0; i < list.size(); i++)
        {
            PackageInfo pack = list.get(i);

            if(pack.packageName.equals(ONESTORE_PACKAGENAME))
            {
                return true;
            }
        }

        return false;
    }

    private void checkUpdateGoogle() {
        // An AsyncTask instance can run only once, so a new task is created once the previous one
        // has reached end. While a task is still running, its own result advances the step.
        if( mGoogleUpdater == null ) {
            mGoogleUpdater = new GoogleUpdateProcess();
            mGoogleUpdater.executeOnExecutor(GoogleUpdateProcess.THREAD_POOL_EXECUTOR, mPackageName);
        } else {
            // State yet or start: the running task will advance the step itself, so nothing else
            // is started.
            String state = mGoogleUpdater.getProcessState();

            if( "end".equals(state) ) {
                mGoogleUpdater = null;
                mGoogleUpdater = new GoogleUpdateProcess();
                mGoogleUpdater.executeOnExecutor(GoogleUpdateProcess.THREAD_POOL_EXECUTOR, mPackageName);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 원스토어 업데이트 확인
    //------------------------------------------------------------------------------------------------------------------------
    private void checkUpdateOneStore()
    {
        //------------------------------------------------------------------------------------------------------------------------
        // 원스토어 인텐트 실행
        //------------------------------------------------------------------------------------------------------------------------
        try
        {
            // The store app answers by broadcast; if its deep link cannot be opened, the Google
            // Play check runs instead.
            registerReceiver(oneStoreUpdateReceiver, new IntentFilter("com.priralio.appstore.VERSIONCHECK"));

            Intent versionCheck = new Intent();
            versionCheck.setData(Uri.parse("onestore://uplusstore/versioncheck/" + mPackageName));
            startActivity(versionCheck);
        } catch(Exception e) {
            checkUpdateGoogle();
            return;
        }

        // Three seconds without a reply fall back to the Google Play check; the receiver cancels
        // this timer when the reply comes first.
        if( mOneStoreTimer == null )
        {
            mOneStoreTimer = new Timer();
            mOneStoreTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LogUtil.e(TAG, "OneStoreTimer timeout 3s");
                    checkUpdateGoogle();

                    // cancle
                    cancleUpdateTimer();
                }
            }, 3 * 1000);
        }
    }

    private void cancleUpdateTimer() {
        // Also called from the timer's own task, so the timer cancels itself after firing.
        if( mOneStoreTimer != null ) {
            mOneStoreTimer.cancel();
            mOneStoreTimer = null;
        }
    }

    private void updateStore(int checkFlag, final boolean isOneStore)
    {
        // Major update: tag 0 opens the store, and both buttons end the process, so an outdated
        // version cannot continue.
        if (checkFlag == NEED_MAJOR_UPDATE)
        {
            // 전체 업데이트 필요한 경우..
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.update));
            list.add(getString(R.string.exit));

            mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                @Override
                public void onBackPressEvent() {
                    AddExitPopup();
                }
            });
            mPopup.show(IntroActivity.this, getString(R.string.popup_title_update), getString(R.string.popup_message_major_update), list, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int value = (Integer) view.getTag();

                    if (value == 0)
                    {
                        // 업데이트 구문
                        if( isOneStore == true )
                            oneStoreUpdate();
                        else
                            playStoreUpdate();
                    }

                    appFinish( true );
                }
            });
        }
        else if (checkFlag == NEED_MINOR_UPDATE)
        {
            // 부분 업데이트인 경우
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.update));
            list.add(getString(R.string.later));

            mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
                @Override
                public void onBackPressEvent() {
                    AddExitPopup();
                }
            });
            mPopup.show(IntroActivity.this, getString(R.string.popup_title_update), getString(R.string.popup_message_minor_update), list, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Minor update: tag 0 opens the store and exits; the other button closes the
                    // popup and advances the step.
                    int value = (Integer) view.getTag();

                    if (value == 0)
                    {
                        // 업데이트 구문
                        if( isOneStore == true )
                            oneStoreUpdate();
                        else
                            playStoreUpdate();

                        appFinish( true );
                    } else {
                        //나중에 하기
                        mPopup.dismiss();

                        mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                        initProcess(++mInitStep);

                        LogUtil.d("updateStore\t" + mInitStep);
                    }
                }
            });
        }
        else
        {
            //업데이트 필요없음
            mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
            // Any other result, NO_UPDATE and ERROR_UPDATE included, advances.
            initProcess(++mInitStep);
            LogUtil.d("updateStore\t" + mInitStep);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 원스토어앱으로 이동
    //------------------------------------------------------------------------------------------------------------------------
    private void oneStoreUpdate()
    {
        // Opens the store app's product page through its own intent action and deep link.
        Intent intent = new Intent("ozstore.external.linked");
        intent.setData(Uri.parse("onestore://uplusstore/product/" + ONESTORE_REMOCON_PID + "?view_type=3"));
        startActivity(intent);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 마켓으로 이동
    //------------------------------------------------------------------------------------------------------------------------
    private void playStoreUpdate()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + mPackageName));
        startActivity(intent);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 현재 버전과 스토어 버전 비교
    //------------------------------------------------------------------------------------------------------------------------
    private int checkVersion(String version)
    {
        // Compares installed and store versions part by part as integers, so 1.10.0 counts as
        // newer than 1.9.0. Examples against 1.2.3: 2.0.0 and 1.3.0 give NEED_MAJOR_UPDATE, 1.2.4
        // gives NEED_MINOR_UPDATE, and 1.2.3 or 1.1.9 give NO_UPDATE.
        String str[] = mVersionName.split("\\.");
        String ver[] = version.split("\\.");

        if (str.length != 3 || ver.length != 3)
        {
            //버전 형식 오류
            return ERROR_UPDATE;
        }

        int oldMajor = Integer.parseInt(str[0]);
        int oldMinor = Integer.parseInt(str[1]);
        int oldFront = Integer.parseInt(str[2]);

        int newMajor = Integer.parseInt(ver[0]);
        int newMinor = Integer.parseInt(ver[1]);
        int newFront = Integer.parseInt(ver[2]);

        if (newMajor > oldMajor)
        {
            return NEED_MAJOR_UPDATE;
        }
        else if (newMajor == oldMajor)
        {
            // A higher middle part also counts as a major update; only a higher third part alone
            // yields NEED_MINOR_UPDATE.
            if (newMinor > oldMinor)
            {
                return NEED_MAJOR_UPDATE;
            }
            else if (newMinor == oldMinor)
            {
                if (newFront > oldFront)
                {
                    return NEED_MINOR_UPDATE;
                }
                else
                    return NO_UPDATE;
            }
            else
                return NO_UPDATE;
        }
        else
        {
            return NO_UPDATE;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 종료 팝업
    //------------------------------------------------------------------------------------------------------------------------
    private void AddExitPopup()
    {
        // STB 검색 중이면 검색 중지
        if( mInitStep == ProcessWorker.INTRO_WORK_ID_FIND_STB && mWorkerList.get(mInitStep).getState() == ProcessWorker.RUNNING )
        {
            // Stops an active search at step 13 so no result arrives behind the exit popup.
            // findPriralioSTB also drops results while mExitPopup is set.
            mRemoteController.stopFindSTB();
        }

        // Only one exit popup at a time; a second request while it is open is ignored.
        if(mExitPopup == null)
        {
            mExitPopup = new PopupDialog(false);

            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.ok));
            list.add(getString(R.string.close));

            mExitPopup.show(IntroActivity.this, getString(R.string.app_exit_title), getString(R.string.app_exit_msg), list, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Tag 0 exits; the other button closes the popup and runs the current
                            // step again, which rebuilds its own popup. At FIND_STB that re-run
                            // starts a new search and raises mFindSTBCount.
                            int value = (Integer)view.getTag();

                            if(value == 0)
                            {
                                appFinish( true );
                            }
                            else
                            {
                                // 종료 팝업을 닫고 현재 단계를 다시 진행
                                CloseExitPopup();

                                initProcess(mInitStep);
                                LogUtil.d("AddExitPopup\t" + mInitStep);
                            }
                        }
                    }
            );
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 종료 팝업 닫기
    //------------------------------------------------------------------------------------------------------------------------
    private void CloseExitPopup()
    {
        if (mExitPopup != null)
        {
            mExitPopup.dismiss();
            mExitPopup = null;
        }
    }

    private void startWifiWaitTimer()
    {
        // One timer at a time; after 10 seconds it shows the must-have-Wi-Fi popup unless a
        // COMPLETED event has set mWifiConnect.
        if( mWifiWaitTimer == null )
        {
            mWifiWaitTimer = new Timer();
            mWifiWaitTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 안내 팝업 추가
                    if( mWifiConnect == false ) {
                        showWifiPopup();
                    }

                    // timer 삭제
                    cancleWifiWaitTimer();
                }
            }, 10000);
        }
    }

    private void cancleWifiWaitTimer() {
        if( mWifiWaitTimer != null ) {
            mWifiWaitTimer.cancel();
            mWifiWaitTimer = null;
        }
    }

    /**
     * Same must-have-Wi-Fi popup as in checkWiFiEnable; its only button exits.
     */
    private void showWifiPopup() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.ok));

        if (mPopup != null)
        {
            mPopup.dismiss();
            mPopup = null;
        }

        mPopup = new PopupDialog(true, new RemoconDialog.onBackPressListener() {
            @Override
            public void onBackPressEvent() {
                AddExitPopup();
            }
        });
        mPopup.show(IntroActivity.this, getString(R.string.popup_title_wifi_connect_info), getString(R.string.popup_message_must_wifi), list, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mPopup.dismiss();
                mPopup = null;

                appFinish(true);
            }
        });
    }

    private void closeWifiPopup()
    {
        if (mPopup != null)
        {
            mPopup.dismiss();
            mPopup = null;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // 권한 안내 팝업
    //------------------------------------------------------------------------------------------------------------------------
    private void showPermissionPopup(PermissionDialog.PermissionType permissionType, final ArrayList<String> permisssions) {
        // Not shown behind the exit popup, and not a second time while one is open.
        if( mExitPopup != null ) {
            return;
        }

        if (mPermissionPopup == null )
        {
            mPermissionPopup = new PermissionDialog(false);

            ArrayList<String> btnList = new ArrayList<String>();

            // A must-again popup offers settings and close; a first request popup offers next and
            // close.
            if( permissionType == PermissionDialog.PermissionType.PERMISSION_MUST_AGAIN )
                btnList.add( getString(R.string.setting) );
            else
                btnList.add( getString(R.string.permission_next_btn) );

            if( permissionType == PermissionDialog.PermissionType.PERMISSION_MUST_AGAIN )
                btnList.add( getString(R.string.close) );
            else
                btnList.add( getString(R.string.permission_close_btn) );

            mPermissionPopup.show(IntroActivity.this, permissionType, btnList, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    closePermissionPopup();

                    // Tag 0 on a first request stores consent and asks the system; on a must-again
                    // popup it opens the app's settings. The other button exits.
                    if( (Integer)view.getTag() == 0 )
                    {
                        if( permissionType == PermissionDialog.PermissionType.PERMISSION_MUST )
                        {
                            UserDataManager.instance().putBoolean("pref_noti_permission", true);
                            requestMustPermissions(permisssions);
                        }
                        else
                        {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                            startActivity(intent);
                        }
                    }
                    else
                    {
                        appFinish(true);
                    }
                }
            });
        }
    }

    private void closePermissionPopup()
    {
        if( mPermissionPopup != null )
        {
            mPermissionPopup.dismiss();
            mPermissionPopup = null;
        }

    }
    
    //------------------------------------------------------------------------------------------------------------------------
    // Rooting 기기 검사 Start(su 파일 검사 방식)
    //------------------------------------------------------------------------------------------------------------------------
    private boolean isRootingDevice()
    {
        // Two checks: a shell find for files named su, then RootFilesPath. No output, or any
        // exception from the shell part, leaves rooted false and falls through to the file check.
        boolean rooted = false;

        try
        {
            // list su
            Process su = Runtime.getRuntime().exec("find / -name su");
            // Only the first output line is read; destroying the process right after stops the
            // filesystem-wide find instead of waiting for it to end.
            BufferedReader in = new BufferedReader(new InputStreamReader(su.getInputStream()));

            // check result
            String line = in.readLine();
            su.destroy();
            in.close();
            if (line != null)
            {
                // A first line containing /su marks the device as rooted.
                rooted = line.contains("/su");
            }
        }
        catch (Exception e) {}

        if (rooted == false)
            rooted = isRootingFiles(RootFilesPath);

        return rooted;
    }

    private boolean isRootingFiles(String[] files)
    {
        boolean rooted = false;

        for (String path : files)
        {
            File file = new File(path);

            if (file.exists())
            {
                // A path counts only when it names a regular file; a directory at a listed path
                // does not.
                if (file.isFile())
                {
                    rooted = true;
                    break;
                }
            }
        }

        return rooted;
    }
    //------------------------------------------------------------------------------------------------------------------------
    // Rooting 기기 검사 End(su 파일 검사 방식)
    //------------------------------------------------------------------------------------------------------------------------

    private Handler mStartMainPageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Reached one second after addSTBConnectPopup; the completion popup is closed in
            // either case.
            if( mCompletePopup != null )
            {
                mCompletePopup.dismiss();
                mCompletePopup = null;
            }

            // Paused or stopped: START_MAIN is not run here, and the restart path in onResume runs
            // it instead.
            if (getActivityState() == ACTIVITY_STATE.ACTIVITY_PAUSE || getActivityState() == ACTIVITY_STATE.ACTIVITY_STOP) {

            } else {
                initProcess(mInitStep);
                LogUtil.d("mStartMainPageHandler\t" + mInitStep);
                super.handleMessage(msg);
            }
        }
    };

    //------------------------------------------------------------------------------------------------------------------------
    // 원스토어 업데이트 확인 receiver
    //------------------------------------------------------------------------------------------------------------------------
    private BroadcastReceiver  oneStoreUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The store timeout is cancelled on any reply, so the timer fallback cannot run a
            // second Google Play check.
            LogUtil.e(TAG, "action = "+intent.getAction());

            // 타임아웃 타이머를 취소 시켜야한다.
            cancleUpdateTimer();

            Bundle bundle = intent.getExtras();

            if (intent.getAction().equals("com.priralio.appstore.VERSIONCHECK"))
            {
                // RESULT 000 with this app's product id means the reply carries a version to
                // compare; every other reply falls back to the Google Play check.
                String result = bundle.getString("RESULT");

                if(result.equals("000"))
                {
                    String PRODID = bundle.getString("PRODID");
                    String VERSION = bundle.getString("VERSION_NAME");

                    if (PRODID.equals(ONESTORE_REMOCON_PID))
                    {
                        updateStore(checkVersion(VERSION), true);
                    }
                    else
                    {
                        checkUpdateGoogle();
                    }
                }
                else
                {
                    checkUpdateGoogle();
                }
            }
            else
            {
                checkUpdateGoogle();
            }
        }
    };

    private class GoogleUpdateProcess extends AsyncTask<String, Object, Object> {
        private String TAG = getClass().getSimpleName();
        /**
         * Progress marker read by checkUpdateGoogle: yet before the task starts, start once
         * running, end after onPostExecute.
         */
        private String mProcessState = "yet";

        public String getProcessState() {
            return mProcessState;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.e(TAG, "==================== start ================");
            mProcessState = "start";
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(String... strings) {
            // Fetches the Google Play page for the package given as the first argument; the base
            // URL can be replaced through the store.url system property.
            String newVersion = "";

            LogUtil.e(TAG, "==================== working ================");
            try {
                //현재 구글앱스토어 최신버전명을 가져올 url
                Document doc = Jsoup.connect(System.getProperty("store.url", "https://play.google.com/store/apps/details?id=") + strings[0]).get();
                // Takes the first .htlgb element whose text looks like a version such as 1.2.3;
                // when none matches, the last element's text is returned, or an empty string when
                // there was no element.
                Elements Version = doc.select(".htlgb");

                for (Element v : Version) {
                    newVersion = v.text();

                    //버전명 형식이 맞을 경우에만 반환
                    //버전명이 아닌 공백과 같은 문자가 들어오면 다음 항목으로 넘김
                    if (Pattern.matches("^[0-9]{1,2}\\.[0-9]{1,2}\\.?[0-9]{1,2}?$", newVersion)) {
                        //newVersion에 버전이름이 넘어옴
                        LogUtil.d(TAG, "version: " + newVersion);
                        return newVersion;
                    }
                }

                LogUtil.d(TAG, "version: " + newVersion);
                return newVersion;

            } catch (IOException IOe) {
                // A network failure returns null, which onPostExecute treats as no update.
                LogUtil.e(TAG, IOe.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, so it may touch mWorkerList and popups. Null or empty text
            // advances; any other text is compared with the installed version, and text that does
            // not split into three parts gives ERROR_UPDATE and advances as well.
            if( o == null ){
                //업데이트 필요없음
                mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                initProcess(++mInitStep);
                LogUtil.d("Current Process\t\t","onPostExecute\t" + mInitStep);
            }
            else
            {
                String newVersion = o.toString();

                //신버전이 없으면 업데이트 필요없음
                if( newVersion == null || newVersion.length() == 0 ) {
                    //업데이트 필요없음
                    mWorkerList.get(mInitStep).setState(ProcessWorker.FINISH);
                    initProcess(++mInitStep);
                    LogUtil.d("Current Process\t\t","onPostExecute\t" + mInitStep);
                } else {
                    updateStore(checkVersion(newVersion), false);
                }
            }

            // Set last, so checkUpdateGoogle builds a new task only after this one has fully
            // finished.
            mProcessState = "end";
            LogUtil.e(TAG, "==================== end ================");
        }
    }
}
