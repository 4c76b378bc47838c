/*
 * Base activity that records its own lifecycle position, tags its logs with the name of the
 * subclass that created it, and holds a nested ProcessWorker record that describes one step of an
 * intro or setting sequence. Each lifecycle callback moves the current state into
 * mLastActivityState before storing the new one, so subclasses can compare where they came from
 * with where they are. onRestart only raises a flag, which stays set until setIsRestartState
 * clears it. Helper methods hand activity registration and app shutdown to the UserDataManager
 * singleton and the application object.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.priralio.alonelisten.manager.RemoconApplication;
import com.priralio.alonelisten.manager.UserDataManager;
import com.priralio.alonelisten.utils.LogUtil;

import java.util.ArrayList;

public class RemoconFragmentActivity extends FragmentActivity {
    /**
     * Pairs a worker ID with the process it belongs to and its progress state. The process ID is
     * needed to read the worker ID, because intro and setting IDs reuse the same numbers: 1 is
     * both INTRO_WORK_ID_SHOW_WELLCOME_POPUP and SETTING_WORK_ID_FIND_STB.
     */
    public static class ProcessWorker {
        /*
         * Worker process ID
         */
        public static final int WORK_PROCESS_ID_NONE = 0;
        public static final int WORK_PROCESS_ID_INTRO = 1;
        public static final int WORK_PROCESS_ID_SETTING = 2;

        /*
         * INTRO Worker ID
         * 인트로 작업에 대한 ID를 정의한다.
         */
        public static final int INTRO_WORK_ID_SHOW_NEW_REMOCON = 0; //최초 앱의 실행의 경 환영 메시지 팝업을 보여 주는 작업
        public static final int INTRO_WORK_ID_SHOW_WELLCOME_POPUP = 1;
        public static final int INTRO_WORK_ID_CHECK_PERMISSION = 2; // 필수 적인 권한 체크 작업
        public static final int INTRO_WORK_ID_START_REMODIO_SERVICE = 3; //리모디오 Service 를 실행
        public static final int INTRO_WORK_ID_SHOW_WIFIINFO = 4; //WIFI 정보를 보여준다.
        public static final int INTRO_WORK_ID_CHECK_INTERNET = 5; //인터넷 연결 체크
        public static final int INTRO_WORK_ID_CHECK_UPDATE =  6; //최신 버전 여부 확인
        public static final int INTRO_WORK_ID_CHECK_LGUAP = 7; //LGUAP 정보 확인
        public static final int INTRO_WORK_ID_SHOW_LOCATION_POPUP = 8; //위치 권한정보 설정 팝업
        public static final int INTRO_WORK_ID_CHECK_SSID = 9; //SSID 확인
        public static final int INTRO_WORK_ID_SCAN_LOCATION_AP = 10; //위치 기반 AP 스캔
        public static final int INTRO_WORK_ID_CHECK_LOCATION_PERMISSION = 11; //위치정보 관련 권한 확인
        public static final int INTRO_WORK_ID_CHECK_APPROVE_AP = 12; //연결가능한 AP 가 있는지 확인
        public static final int INTRO_WORK_ID_FIND_STB = 13; //STB를 검색한다.
        public static final int INTRO_WORK_ID_FIND_STB_FAIL = 14; //STB 검색에 실패 하였을 경우
        public static final int INTRO_WORK_ID_STB_CONNECTION = 15; //찾은 STB 와 연결한다.
        public static final int INTRO_WORK_ID_SHOW_MULTI_STB_POPUP = 16; //연결가능한 STB 리스트 팝업
        public static final int INTRO_WORK_ID_CHECK_STB_MODIFY_POPUP = 17; //STB 리스트 갱신 팝업이 필요한지 여부 체크
        public static final int INTRO_WORK_ID_SHOW_STB_MODIFY_POPUP = 18; //STB 리스트 갱신 및 변경을 위해서 보여지는 팝업
        public static final int INTRO_WORK_ID_SHOW_COMPLETE_POPUP = 19; //완료 팝업
        public static final int INTRO_WORK_ID_START_MAIN = 20; //메인 시작

        /**
         * Intro IDs run from 0 to 20 without gaps, so this equals the highest intro ID plus one
         * and can size an array indexed by intro worker ID.
         */
        public static final int INTRO_WORK_COUNT = 21; //인트로 worker 의 개수(ID 값)

        /*
         * SETTING  Worker ID
         */
        public static final int SETTING_WORK_ID_CHECK_INTERNET = 0; //인터넷 연결 체크
        public static final int SETTING_WORK_ID_FIND_STB = 1; //STB 다시 검색

        /**
         * Follows the same rule for settings: IDs 0 and 1 give a count of 2.
         */
        public static final int SETTING_WORK_COUNT = 2; //세팅 Worker(ID값) 의 개수

        /**
         * Marks a worker with no assigned ID; it matches no case in getOutputString, so the ID
         * part prints empty.
         */
        public static final int WORK_ID_NONE = -1;

        /*
         * WorkerState
         * 각 worker별로 STATE 선언
         */
        public static final int WORK_STATE_WAIT = 0; //대기 상태 (미실행)
        public static final int WORK_STATE_PROGRESS = 1; //진행중 상태
        public static final int WORK_STATE_COMPLETE = 2; // 완료 상태
        /**
         * Short aliases with the same values as the three WORK_STATE constants, so either name can
         * be passed to setState or compared with getState.
         */
        public static final int WAIT = WORK_STATE_WAIT;
        public static final int RUNNING = WORK_STATE_PROGRESS;
        public static final int FINISH = WORK_STATE_COMPLETE;

        /* ID */
        private int mCalledID = WORK_PROCESS_ID_NONE;
        private int mWorkerID = WORK_ID_NONE;
        private int mWorkerState = WORK_STATE_WAIT;

        /**
         * No range check is made and any ints are stored as given; the caller ID cannot change
         * afterwards, because only the worker ID and the state have setters.
         */
        public ProcessWorker(int calleid, int workerid, int state) {
            mCalledID = calleid;
            mWorkerID = workerid;
            mWorkerState = state;
        }

        public void setID(int id){
            mWorkerID = id;
        }

        public int getID(){
            return mWorkerID;
        }

        public void setState(int state) { mWorkerState = state; }

        public int getState(){
            return mWorkerState;
        }

        /**
         * Builds a one-line description for logging. Each part starts empty and stays empty when
         * its value matches no case. For example, caller INTRO, worker 13 and state 1 give "Call [
         * INTRO ] ID [ WORK_ID_FIND_STB ] STATE [ WORK_STATE_PROGRESS ]", while caller
         * WORK_PROCESS_ID_NONE leaves the first two brackets blank.
         */
        public String getOutputString(){
            String outputstr = "";
            String calleridstr = "";
            String workeridstr = "";
            String statestr = "";

            if(mCalledID == WORK_PROCESS_ID_INTRO){
                calleridstr = "INTRO";
                switch (mWorkerID){
                    // Only this first intro label keeps the INTRO_ prefix; the others drop it, so
                    // intro and setting labels for the same step read alike and only the Call part
                    // tells them apart.
                    case INTRO_WORK_ID_SHOW_NEW_REMOCON :
                        workeridstr = "INTRO_WORK_ID_SHOW_NEW_REMOCON";
                        break;
                    case INTRO_WORK_ID_SHOW_WELLCOME_POPUP : workeridstr = "WORK_ID_SHOW_WELLCOME_POPUP";
                        break;

                    case INTRO_WORK_ID_CHECK_PERMISSION : workeridstr = "WORK_ID_CHECK_PERMISSION";
                        break;
                    case INTRO_WORK_ID_START_REMODIO_SERVICE : workeridstr = "WORK_ID_START_REMODIO_SERVICE";
                        break;
                    case INTRO_WORK_ID_SHOW_WIFIINFO : workeridstr = "WORK_ID_SHOW_WIFIINFO";
                        break;

                    case INTRO_WORK_ID_CHECK_INTERNET : workeridstr = "WORK_ID_CHECK_INTERNET";
                        break;
                    case INTRO_WORK_ID_CHECK_UPDATE : workeridstr = "WORK_ID_CHECK_UPDATE";
                        break;
                    case INTRO_WORK_ID_CHECK_LGUAP : workeridstr = "WORK_ID_CHECK_LGUAP";
                        break;
                    case INTRO_WORK_ID_SHOW_LOCATION_POPUP : workeridstr = "WORK_ID_SHOW_LOCATION_POPUP";
                        break;
                    case INTRO_WORK_ID_CHECK_SSID : workeridstr = "WORK_ID_CHECK_SSID";
                        break;
                    case INTRO_WORK_ID_SCAN_LOCATION_AP : workeridstr = "WORK_ID_SCAN_LOCATION_AP";
                        break;
                    case INTRO_WORK_ID_CHECK_LOCATION_PERMISSION : workeridstr = "WORK_ID_CHECK_LOCATION_PERMISSION";
                        break;
                    case INTRO_WORK_ID_CHECK_APPROVE_AP : workeridstr = "WORK_ID_CHECK_APPROVE_AP";
                        break;
                    case INTRO_WORK_ID_FIND_STB : workeridstr = "WORK_ID_FIND_STB";
                        break;
                    case INTRO_WORK_ID_FIND_STB_FAIL : workeridstr = "WORK_ID_FIND_STB_FAIL";
                        break;
                    case INTRO_WORK_ID_STB_CONNECTION : workeridstr = "WORK_ID_STB_CONNECTION";
                        break;
                    case INTRO_WORK_ID_SHOW_MULTI_STB_POPUP: workeridstr = "WORK_ID_SHOW_MULTI_STB_POPUP";
                        break;
                    case INTRO_WORK_ID_CHECK_STB_MODIFY_POPUP: workeridstr = "WORK_ID_CHECK_STB_MODIFY_POPUP";
                        break;
                    case INTRO_WORK_ID_SHOW_STB_MODIFY_POPUP : workeridstr = "WORK_ID_SHOW_STB_MODIFY_POPUP";
                        break;
                    case INTRO_WORK_ID_SHOW_COMPLETE_POPUP :
                        workeridstr = "WORK_ID_SHOW_COMPLETE_POPUP";
                        break;
                    case INTRO_WORK_ID_START_MAIN : workeridstr = "WORK_ID_START_MAIN";
                        break;
                }
            }
            else if(mCalledID == WORK_PROCESS_ID_SETTING){
                calleridstr = "SETTING";
                switch (mWorkerID){
                    case SETTING_WORK_ID_CHECK_INTERNET : workeridstr = "WORK_ID_CHECK_INTERNET";
                        break;
                    case SETTING_WORK_ID_FIND_STB : workeridstr = "WORK_ID_FIND_STB";
                        break;
                }
            }

            // The state switch runs for any caller ID, so the state is still named when the caller
            // and ID parts are empty.
            switch (mWorkerState){
                case WORK_STATE_WAIT : statestr = "WORK_STATE_WAIT";
                    break;

                case WORK_STATE_PROGRESS : statestr = "WORK_STATE_PROGRESS";
                    break;

                case WORK_STATE_COMPLETE : statestr = "WORK_STATE_COMPLETE";
                    break;

            }

            outputstr = String.format("Call [ %s ] ID [ %s ] STATE [ %s ]", calleridstr, workeridstr, statestr);
            return outputstr;
        }
    }

    /*
     * Activity 상태 정의
     *
     * ACTIVITY_STATE.ACTIVITY_NONE=0; //처음 선언된 activity. 아직 어떠한 이벤트도 발생하지 않았다
     * ACTIVITY_STATE.ACTIVITY_CREATE=1;//onCreate() 가 실행됨
     * ACTIVITY_STATE.ACTIVITY_START=2;//onStart() 가 실행됨
     * ACTIVITY_STATE.ACTIVITY_RESUME=3;//onResume() 가 실행
     * ACTIVITY_STATE.ACTIVITY_PAUSE=4;//onPause() 가 실행
     * ACTIVITY_STATE.ACTIVITY_STOP=5;//onStop() 가 실행
     * ACTIVITY_STATE.ACTIVITY_DESTROY=6;//onDestroy() 가 실행
     */
    public enum ACTIVITY_STATE
    {
        ACTIVITY_NONE,
        ACTIVITY_CREATE,
        ACTIVITY_START,
        ACTIVITY_RESUME,
        ACTIVITY_PAUSE,
        ACTIVITY_STOP,
        ACTIVITY_DESTROY
    }

	/* 처리할 작업(worker) 목록 */
    protected ArrayList<ProcessWorker> mWorkerList = null;

    /**
     * Together these fields give the previous and current lifecycle step. Coming back from the
     * background, current is STOP before onRestart runs; onRestart leaves both fields alone, and
     * onStart then sets last to STOP and current to START.
     */
    protected ACTIVITY_STATE mLastActivityState = ACTIVITY_STATE.ACTIVITY_NONE;
    protected ACTIVITY_STATE mActivityState = ACTIVITY_STATE.ACTIVITY_NONE;
    /**
     * Set by onRestart and never cleared by this class; subclasses reset it through
     * setIsRestartState.
     */
    protected boolean mRestart = false;

    /**
     * Null until onCreate has run past its stack lookup.
     */
    protected String TAG = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pop-ups (RemoconDialog) get their content and listeners from show() alone, so the
        // ones the system saved are not restored; the screen shows again what it needs.
        if(savedInstanceState != null) savedInstanceState.remove("android:fragments");
        super.onCreate(savedInstanceState);

        // A new Throwable captures the call stack. Frame 0 is this onCreate and frame 1 is its
        // caller; for a subclass that calls super.onCreate, that caller is the subclass's own
        // onCreate, so the logs carry the subclass's name.
        Throwable thr = new Throwable();
        StackTraceElement[] ex = thr.getStackTrace();
        String loggerName = ex[1].getClassName(); //Activity 이름에 따라서 로그 태그 지정

        if(loggerName != null) {
            // Keeps the text after the last dot, so "pkg.sub.MainActivity" becomes "MainActivity".
            // A name without a dot gives lastIndexOf -1, and adding 1 keeps the whole name.
            TAG = loggerName.substring(loggerName.lastIndexOf(".") + 1);
        }else {
            TAG = this.getClass().getSimpleName();
        }

        LogUtil.e(TAG, "onCreate");
        // Here and in onStart and onResume the fields change after the super call. In onPause,
        // onStop and onDestroy they change before it, so code that runs inside the super call sees
        // the new state only for those closing callbacks.
        mLastActivityState = mActivityState;
        mActivityState = ACTIVITY_STATE.ACTIVITY_CREATE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.e(TAG, "onRestart");
        // Leaves the state fields unchanged; the restart shows only through getIsRestartState.
        mRestart = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.e(TAG, "onStart");
        mLastActivityState = mActivityState;
        mActivityState = ACTIVITY_STATE.ACTIVITY_START;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e(TAG, "onResume");
        mLastActivityState = mActivityState;
        mActivityState = ACTIVITY_STATE.ACTIVITY_RESUME;
    }

    @Override
    protected void onPause() {
        LogUtil.e(TAG, "onPause");
        mLastActivityState = mActivityState;
        mActivityState = ACTIVITY_STATE.ACTIVITY_PAUSE;
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.e(TAG, "onStop");
        mLastActivityState = mActivityState;
        mActivityState = ACTIVITY_STATE.ACTIVITY_STOP;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.e(TAG, "onDestroy");
        mLastActivityState = mActivityState;
        mActivityState = ACTIVITY_STATE.ACTIVITY_DESTROY;
        super.onDestroy();
    }

    /**
     * Passing false does nothing. Passing true asks the application object to shut down, which
     * requires the Application to be a RemoconApplication, or the cast throws ClassCastException.
     */
    protected void appFinish(boolean bRemodioServiceClose)
    {
        if(bRemodioServiceClose)
        {
            //애플리케이션 종료 처리
            ((RemoconApplication)this.getApplication()).applicationDestroy();
        }
    }

    protected boolean getIsRestartState() {
        return mRestart;
    }

    protected void setIsRestartState(boolean restart) {
        mRestart = restart;
    }

    public ACTIVITY_STATE getLastActivityState() {
        return mLastActivityState;
    }

    public ACTIVITY_STATE getActivityState() {
        return mActivityState;
    }

    /**
     * These three helpers delegate to the UserDataManager singleton and do nothing when instance()
     * returns null.
     */
    protected void addActivity(Activity activity) {
        if(UserDataManager.instance() != null) {
            UserDataManager.instance().addActivity(activity);
        }
    }

    protected void removeActivity(Activity activity) {
        if(UserDataManager.instance() != null) {
            UserDataManager.instance().removeActivity(activity);
        }
    }

    protected void finishAllActivity() {
        if(UserDataManager.instance() != null) {
            UserDataManager.instance().finishAllActivity();
        }
    }
}
