/*
 * Owns the application's binding to REMODIOService and exposes the bound instance to screens. The
 * ServiceConnection built in the constructor fills mService once the bind from
 * createREMODIOService completes, and clears it on disconnect. Until then, getService and the play
 * helpers see null. applicationDestroy reverses the setup: it cancels the service notification,
 * unbinds, stops the service and drops the reference.
 */
package com.priralio.alonelisten.manager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;

import com.app.jni.NEJni;
import com.priralio.alonelisten.manager.remote.REMODIOService;
import com.priralio.alonelisten.utils.LogUtil;

/**
 * Application 클래스
 */
public class RemoconApplication extends MultiDexApplication {
	private ServiceConnection mServiceConnection = null;
	private REMODIOService mService = null;

	public RemoconApplication() {
		try {
			mService = null;
			mServiceConnection = new ServiceConnection() {

                public void onServiceConnected(ComponentName className, IBinder service) {
                    LogUtil.e("ServiceConnection", "onServiceConnected");
						// The cast requires the service's onBind to return a
						// REMODIOService.REMODIOBinder; any other binder type throws
						// ClassCastException here.
						REMODIOService.REMODIOBinder binder = (REMODIOService.REMODIOBinder) service;
                        mService = binder.GetService();
                    mService.SetServiceListener(null, null);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    LogUtil.e("ServiceConnection", "onServiceDisconnected");
                    mService = null;
                }
            };
		} catch (Throwable t) {

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // 네이티브 라이브러리 호출
        NEJni.call__process2(this);
	}

	public void createREMODIOService () {
		Intent intent = new Intent(getApplicationContext(), REMODIOService.class);
        intent.setPackage("remodio.service.start");
		// Binding is asynchronous: BIND_AUTO_CREATE starts the service if needed, and mService is
		// set only later in onServiceConnected.
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);


	}

	public void applicationDestroy() {

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(REMODIOService.NOTIFICATION_ID);
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound, for
			// example if createREMODIOService never ran; ignoring it lets stopService and the
			// reset still run.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
		}
		stopService(new Intent(getApplicationContext(), REMODIOService.class));

		mService = null;
	}

	/**
	 * Here and in both play helpers, calls made while no service is connected are dropped, not
	 * queued.
	 */
	public void setServiceListener (Activity activity, REMODIOService.ServiceListener listener) {
		if(mService != null) {
			mService.SetServiceListener(activity, listener);}
	}

	public REMODIOService getService () {
		return mService;
	}

	public void btnREMODIOPlay () {
		if (mService != null)
			mService.REMODIOBtnPlay();
	}

	public void btnREMODIOPlay (boolean play) {
		if (mService != null)
			mService.REMODIOIntentPlay(play);
	}
}
