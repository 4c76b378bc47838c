/*
 * Shows a feedback page in a WebView that loads a bundled HTML asset. Once the page has loaded, it
 * calls a script function on that page, and a frame animation covers the wait until then. onCreate
 * first checks that RemoconApplication already holds its bound service; if it does not, the
 * activity finishes and relaunches the package's launch activity instead of building any UI.
 * Otherwise InitUI sets up the WebView, the loader and the back button, and the activity registers
 * itself through addActivity, which onDestroy undoes with removeActivity.
 */
package com.priralio.alonelisten;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priralio.alonelisten.manager.RemoconApplication;
import com.priralio.alonelisten.manager.remote.STBInfo;
import com.priralio.alonelisten.ui.component.MultiStbDIalog;
import com.priralio.alonelisten.ui.component.NanumTextView;
import com.priralio.alonelisten.ui.component.PopupDialog;
import com.priralio.alonelisten.ui.component.RemoconFragmentActivity;
import com.priralio.alonelisten.ui.component.STBInfoDialog;
import com.priralio.alonelisten.ui.setting.SettingUsingGuide;

import java.util.ArrayList;

public class VocActivity extends RemoconFragmentActivity {
    private Button vibrateSwitch;
    private RelativeLayout mMenuView = null;
    private RelativeLayout mContentView = null;
    private RelativeLayout mLoadingView = null;
    private ImageView mLoadingImg = null;
    private NanumTextView mTitleView = null;
    private NanumTextView mConnectSTB = null;
    private RelativeLayout mConnectBtnView = null;
    private STBInfoDialog mSTBInfoDialog = null;
    private Context mContext = null;
    private boolean mIsDestroyWork = false;
    private SettingUsingGuide mGuideView = null;
    private String mChangeAPssID = null;
    private Handler mWifiHandler = new Handler();
    private int mFindSTBCount = 0;
    private ArrayList<STBInfo> mSTBList = null;
    private PopupDialog mPopup = null;
    private PopupDialog mWifiPopup = null;
    private PopupDialog mFindSTBPopup = null;
    private PopupDialog mExitPopup = null;
    private PopupDialog mCompletePopup;
    private MultiStbDIalog mMultiSTBPopup = null;
    private MultiStbDIalog mModifyPopup = null;
    private int mInitStep = 0;
    private WebView mWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getService stays null until the application's ServiceConnection reports a connection. On
        // this path the early return skips setContentView and InitUI, so no view field is set.
        if(((RemoconApplication)getApplication()).getService() == null) {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            appFinish(false);
            // CLEAR_TOP brings the launch activity to the front if it is already in the task, and
            // finishes the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        mContext = this;
        setContentView(R.layout.activity_voc);
        InitUI();
        addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        removeActivity(this);
        super.onDestroy();
    }

    /*
     * 화면 구성
     */
    private void InitUI() {
        mLoadingView = (RelativeLayout) this.findViewById(R.id.loading_view);
        mLoadingImg = (ImageView) this.findViewById(R.id.loading_indicator);
        mWebview = (WebView) findViewById(R.id.webview);

        mWebview.setWebViewClient(new WebViewClient());

        WebSettings webSettings = mWebview.getSettings();
        // JavaScript must stay enabled because both the page script and the later javascript: URL
        // call depend on it; DOM storage lets that script use web storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);

        // Loading is asynchronous, so the client set below in this same main-thread call is the
        // one that receives this page's onPageFinished.
        mWebview.loadUrl("file:///android_asset/test.html");


        // The loading indicator's background must be an AnimationDrawable; start begins a frame
        // loop that runs until the page has finished.
        AnimationDrawable loading_ani = (AnimationDrawable) mLoadingImg.getBackground();
        loading_ani.start();

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Posting defers the script call to a later main-loop message instead of running
                // it inside the callback. onPageFinished can fire for each finished load, so each
                // load repeats the call and hides the loader again.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs a function that the loaded page defines, passing a service id and a
                        // JavaScript options object for height, banner and bottom layout.
                        mWebview.loadUrl("javascript:uvocInlineClickDirectCall('uplusvoc', {vocSvcId : 'A0020', height : '2560px', isBanner : true, isBottom : false});");

                        // getBackground returns the same drawable instance that InitUI started; it
                        // is stopped here, and GONE removes the loading overlay from layout.
                        AnimationDrawable loading_ani = (AnimationDrawable) mLoadingImg.getBackground();
                        loading_ani.stop();
                        mLoadingView.setVisibility(View.GONE);
                    }
                });
            }
        });

        // The back control only finishes this activity; the WebView's own page history is not
        // consulted.
        findViewById(R.id.setting_voc_back_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }
        );
    }
}
