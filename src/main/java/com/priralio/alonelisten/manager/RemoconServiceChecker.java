/*
 * Runs as a started service that tears down playback when the app's task is removed from recents.
 * On Android O and later it moves itself to the foreground at creation, with a notification on the
 * RemoconService channel. onTaskRemoved pauses a playing player, destroys it through
 * UserDataManager, cancels REMODIOService's notification and stops itself. The service cannot be
 * bound, and it is not restarted after its process is killed.
 */
package com.priralio.alonelisten.manager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.lantalia.remodio.REMODIOPlayer;
import com.priralio.alonelisten.Constants;
import com.priralio.alonelisten.R;
import com.priralio.alonelisten.manager.remote.REMODIOService;
import com.priralio.alonelisten.utils.LogUtil;

import java.util.List;

/**
 * RemoconServiceChecker 클래스
 */
public class RemoconServiceChecker extends Service {
    private Context mContext = null;
    private String TAG = this.getClass().getSimpleName();
    private REMODIOPlayer mPlayer = null;

    public void onCreate() {
        super.onCreate();
        LogUtil.e(TAG, "onCreate");
        mContext = this;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // On O and later a notification needs an existing channel, so the
            // CHANNEL_ID_REMOCONSERVICE channel must be created before this service starts; id 1
            // identifies this foreground notification.
            startForeground(1, new Notification.Builder(this, Constants.CHANNEL_ID_REMOCONSERVICE).setContentTitle(getString(R.string.app_name)).setContentText("ServiceStart").setAutoCancel(true).build());
        }
    }
 
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.e(TAG, "onStartCommand");
		// START_NOT_STICKY means the system does not recreate the service after killing its
		// process unless a new start request arrives.
		return START_NOT_STICKY;
	}

	public IBinder onBind(Intent intent) {
		LogUtil.e(TAG, "onBind");
        return null;
	}
	
	@Override
	public void onDestroy() {
		LogUtil.e(TAG, "onDestroy");
		super.onDestroy();
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
		LogUtil.e(TAG, "onTaskRemoved");
        // Both the manager instance and its player are null-checked, so the notification is still
        // cancelled and the service still stops when no player exists. The player is paused only
        // when it is in the STARTED state, and always before destroyPlayer.
        if (UserDataManager.instance() != null && UserDataManager.instance().getPlayer() != null) {
            if (UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_STARTED)
                UserDataManager.instance().getPlayer().pause();
            UserDataManager.instance().destroyPlayer();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(REMODIOService.NOTIFICATION_ID);
        // stopSelf ends this started service, which also removes its foreground notification.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private boolean isRunningProcess() {
	    // Asks ActivityManager for the running app processes and logs each process name between
	    // start and end markers.
	    ActivityManager am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
	    
	    LogUtil.e(TAG, "================ start =============");
	    
	    for (ActivityManager.RunningAppProcessInfo info : list) {
	    	LogUtil.e(TAG, "name = " +info.processName);
	    	if (info.processName.equals(mContext.getPackageName())) {
	    		
	    	}
	    }
	    LogUtil.e(TAG, "================ end =============");

	    return false; 
    }
    
    private class DetectThread extends AsyncTask<Void, Void, Void> {

	    public DetectThread() {}

	    @Override
	    protected Void doInBackground(Void... params) {
    		// Polls isRunningProcess every 3000 ms, ignores interruptions, and leaves the loop
    		// only once it reports true.
    		while(true) {
    			if (isRunningProcess() == true)
    				break;
    			try {
    				Thread.sleep(3000);
    			} catch (InterruptedException e) {

    			}
    		}

            // This cleanup mirrors onTaskRemoved, but it calls destroy on the player directly
            // instead of going through UserDataManager.destroyPlayer.
            if (UserDataManager.instance() != null && UserDataManager.instance().getPlayer() != null) {
                if (UserDataManager.instance().getPlayer().getState() == REMODIOPlayer.REMODIO_PLAYER_STARTED)
                    UserDataManager.instance().getPlayer().pause();
                UserDataManager.instance().getPlayer().destroy();
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(REMODIOService.NOTIFICATION_ID);
            stopSelf();

	    	return null;
	    }
	}
}
