/*
 * Runs a floating overlay bar and a foreground notification that both control one REMODIOPlayer.
 * Taps on the overlay buttons and broadcasts from the notification buttons all end in
 * onClick(int), which creates the player, toggles play and pause, opens settings, or tears
 * everything down. The player reports back through the listener callbacks, which update mStart and
 * mPlayer and post icon changes and toasts to the main-thread handler. A background thread started
 * in onCreate also creates the player, then refreshes the latency text each second until onDestroy
 * sets mDestroyed. mPlayer is read and cleared from the main thread, that thread and the player
 * callbacks.
 */
package com.obtevex.remodio.player.stb;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalia.remodio.REMODIOPlayer;
import com.lantalia.remodio.REMODIOPlayerListener;

/**
 * One object serves as the click listener for the three overlay buttons, the listener passed to
 * REMODIOPlayer.create, and the Runnable of its own polling thread.
 */
public class AudioService extends Service
	implements View.OnClickListener, REMODIOPlayerListener, Runnable
{

	/**
	 * Reusing this id in every startForeground call replaces the shown notification instead of
	 * adding another.
	 */
	private static final int MY_NOTIFICATION_ID = 1;
	/**
	 * Broadcast actions that the notification buttons send and onCreate filters for; the receiver
	 * compares them with equals, so the filter, the PendingIntents and the receiver must all use
	 * these same constants.
	 */
	private static final String ACTION_PLAY = " com.example.audiodump.PLAY";
	private static final String ACTION_SETTINGS = " com.example.audiodump.SETTINGS";
	private static final String ACTION_EXIT = " com.example.audiodump.EXIT";

	private Handler mHandler;
	/**
	 * Set true by onStartEvent and false by onPauseEvent or onDestroyEvent; a click never sets it
	 * directly, it only chooses between start and pause in playOrStop and picks the notification
	 * icon.
	 */
	private boolean mStart;
	/** Ends the background thread's loop. */
	private volatile boolean mDestroyed;
	private REMODIOPlayer mPlayer;
	/**
	 * Static so the posted toast runnables can reach a context without holding the service.
	 */
	private static Context sContext;
	/**
	 * Written by each event before it posts a toast; the runnable reads it when it runs, not when
	 * it was posted.
	 */
	private static String sToastMsg;
	private WindowManager mWindowManager;
	private View mTopView;
	private ImageButton mPlayImageButton;
	private ImageButton mSettingImageButton;
	private ImageButton mExitImageButton;
	private TextView mTitle;
	private TextView mLatency;

	/**
	 * Rebuilt by the polling thread each second and read later by the runnable posted to the main
	 * thread.
	 */
	private StringBuffer latencyStr;

	private SettingsContentObserver mSettingsContentObserver;

	/**
	 * Built in an instance initializer so it exists before onCreate registers it. Each action maps
	 * to the matching overlay button id, so a notification tap runs exactly the same path as an
	 * overlay tap.
	 */
	private BroadcastReceiver mControlBroadcastReceiver;
	{
		try {
			mControlBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context aContext, Intent aIntent) {
					if ((aIntent == null) | (aIntent.getAction() == null)) {
						return;
					}

					String action = aIntent.getAction();
					if (action.equals(ACTION_PLAY)) {
						onClick(R.id.image_play);
					} else if (action.equals(ACTION_SETTINGS)) {
						onClick(R.id.image_settings);
					} else if (action.equals(ACTION_EXIT)) {
						onClick(R.id.image_exit);
					}
				}
			};
		} catch (Throwable t) {
		}
	}

    /**
     * Tracks the music stream volume whenever any system setting changes, keeping previousVolume
     * as the last seen level.
     */
    private class SettingsContentObserver extends ContentObserver {
        int previousVolume;
        Context context;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            Log.d("REMODIPlayerTest", "SettingsContentObserver");
            context = c;


            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Baseline for the first onChange comparison.
            previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        }

        @Override
        public boolean deliverSelfNotifications() {
            boolean deliver = super.deliverSelfNotifications();
            Log.d("REMODIPlayerTest", "deliverSelfNotifications");
            return deliver;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d("REMODIPlayerTest", "onChange");

            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Example: volume lowered from 7 to 5 gives delta 2, raised from 7 to 9 gives -2; both
            // branches store the new level as the baseline, and an equal level leaves it as is.
            int delta = previousVolume - currentVolume;

            if (delta > 0) {
                previousVolume = currentVolume;
            } else if (delta < 0) {
                previousVolume = currentVolume;
            }
        }
    }

	@Override
	public void onClick(View aClickedView) {
		onClick(aClickedView.getId());
	}

	/**
	 * Dispatch for both input routes. Play creates the player on first use, otherwise toggles it;
	 * exit pauses, destroys and forgets the player, removes the overlay, then stops the service.
	 */
	private void onClick(final int aViewId) {
		if (aViewId == R.id.image_play) {
			if (mPlayer == null) {
				createPlayer();
			} else {
				playOrStop();
			}
			// Redraws the notification from mStart as it stands now; mStart itself only moves when
			// a player event arrives.
			showUpdateNotification(mStart);
		} else if (aViewId == R.id.image_settings) {
			showSettings();
		} else if (aViewId == R.id.image_exit) {
			// A player event may null mPlayer on another thread during the wait.
			REMODIOPlayer player = mPlayer;
			if (player != null) {
				try {
					// The pause gets up to 100 ms before destroy; Object.wait needs the player's
					// monitor, hence the synchronized block, and a notify on that monitor would
					// end the wait sooner.
					player.pause();
					synchronized (player) {
						try {
							player.wait(100);
						} catch (Exception e) {
							Log.e("AudioService", e.toString());
						}
					}
				} catch (Exception e) {
					Log.e("AudioService", e.toString());
				}

				player.destroy();
				mPlayer = null;
			}
			// Nulling mTopView after removal keeps onDestroy from removing the same view a second
			// time.
			if (mTopView != null) {
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				windowManager.removeView(mTopView);
				mTopView = null;
			}
			mPlayer = null;
			// stopSelf leads to onDestroy, which unregisters the receiver and observer.
			stopService();
		}
	}

	/**
	 * stopForeground(true) also removes the notification; the SDK check matches the one around
	 * startForeground in showUpdateNotification.
	 */
	private void stopService() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				stopForeground(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopSelf();
	}

	private void showSettings() {
		// 시스템 다이얼로그를 닫고 설정 창을 띄우자.
		Context context = getApplicationContext();
		context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

		Intent intent = new Intent(context, SettingsActivity.class);
		// A service context has no activity task, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Requests the opposite of the state mStart records; errors are swallowed, and mStart and the
	 * button icon change only when the matching start or pause event comes back.
	 */
	private void playOrStop() {
		if (!mStart) {
			if (mPlayer != null) {
				try {
					mPlayer.start();
				} catch (Exception e) {
				}
			}
		} else {
			if (mPlayer != null) {
				try {
					mPlayer.pause();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads every setting fresh, so edits in SettingsActivity apply on the next creation.
	 * Properties are set statically before create; if any step throws, mPlayer keeps its previous
	 * value. The outcome arrives in onCreateEvent.
	 */
	private void createPlayer() {
		String ip = SettingsActivity.getSTBIP(getApplicationContext());
		int port = SettingsActivity.getPort(getApplicationContext());
		long timeout = SettingsActivity.getTimeout(getApplicationContext());
		long period = SettingsActivity.getPeriod(getApplicationContext());
		int buffer = SettingsActivity.getBufferSize(getApplicationContext());
		int audioSize = SettingsActivity.getAudioSize(getApplicationContext());
		int latencyPacket = SettingsActivity.getLatencyPacket(getApplicationContext());
		long latency = SettingsActivity.getLatency(getApplicationContext());

		try {
			REMODIOPlayer.setProperty("ServiceSessionTimeout", Long.toString(timeout));
			REMODIOPlayer.setProperty("SessionAlivePeriod", Long.toString(period));
			REMODIOPlayer.setProperty("NetworkLatencyPacket", Integer.toString(latencyPacket));
			REMODIOPlayer.setProperty("NetworkLatency", Long.toString(latency));
			REMODIOPlayer.setProperty("RecvBufferSize", Integer.toString(buffer));
			REMODIOPlayer.setProperty("AudioBufferSize", Integer.toString(audioSize));

			mPlayer = REMODIOPlayer.create(port, ip, this);
		} catch (Exception e) {
		}
	}

	/**
	 * Background thread. It creates the player, then every second copies the player's latency into
	 * the overlay text through the main-thread handler, until the service is destroyed.
	 */
	public void run() {
		createPlayer();
		while(!mDestroyed) {
			try {
				// Interrupts are ignored; the loop ends only through mDestroyed, checked after
				// each sleep.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
	
			// Other threads may null mPlayer at any moment.
			REMODIOPlayer player = mPlayer;
			if (player != null) {
				latencyStr = new StringBuffer();
				latencyStr.append("Latency : ");
				latencyStr.append(player.getLatency());
				latencyStr.append("ms");
				
				// TextViews must be changed on the main thread, so the update goes through
				// mHandler.
				mHandler.post(new Runnable() {
					public void run() {
						mLatency.setText(latencyStr.toString());
					}
				});
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = null;
		mStart = false;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PLAY);
		filter.addAction(ACTION_SETTINGS);
		filter.addAction(ACTION_EXIT);
		// Registered before onStartCommand first shows the notification whose buttons send these
		// actions.
		registerReceiver(mControlBroadcastReceiver, filter);

		mHandler = new Handler();
		sContext = getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(sContext);
		// No parent is given because the view is added straight to the WindowManager below.
		mTopView = inflater.inflate(R.layout.notification_bar_top, null);

		mPlayImageButton = (ImageButton) mTopView.findViewById(R.id.image_play);
		mSettingImageButton = (ImageButton) mTopView.findViewById(R.id.image_settings);
		mExitImageButton = (ImageButton) mTopView.findViewById(R.id.image_exit);
		mTitle = (TextView) mTopView.findViewById(R.id.title);
		mTitle.setText("REMODIOPlayer(Rev-15952M)");
		mLatency = (TextView) mTopView.findViewById(R.id.network_latency);

		mPlayImageButton.setOnClickListener(this);
		mSettingImageButton.setOnClickListener(this);
		mExitImageButton.setOnClickListener(this);

		// TYPE_SYSTEM_ALERT draws the bar above other apps; NOT_FOCUSABLE and NOT_TOUCH_MODAL let
		// key input and touches outside the bar go to the windows beneath it.
		WindowManager.LayoutParams wmLayoutParam = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
		wmLayoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		wmLayoutParam.setTitle("Solo Listening");

		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(mTopView, wmLayoutParam);

		// Started only after mHandler and mLatency are set, since the thread's posted updates use
		// both.
		new Thread(AudioService.this).start();
		mSettingsContentObserver = new SettingsContentObserver( this,new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, mSettingsContentObserver );}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The polling thread sees this after its current sleep and exits its loop.
		mDestroyed = true;
		unregisterReceiver(mControlBroadcastReceiver);
		getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		if (mPlayer != null) {
			mPlayer.destroy();
		}
		mPlayer = null;
		if (mTopView != null) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(mTopView);
			mTopView = null;
		}
	}

	/**
	 * Each button fires a broadcast PendingIntent that the receiver turns back into onClick. All
	 * three use request code 0 but differ in action, so they stay distinct; FLAG_UPDATE_CURRENT
	 * refreshes them on each redraw.
	 */
	private void showUpdateNotification(boolean aPlaying) {
		// The play slot shows the pause icon when aPlaying is true, and the play icon
		// otherwise.
		Notification notification = new Notification(android.R.drawable.ic_media_play,
				"", System.currentTimeMillis());
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_bar);
		if (!aPlaying) {
			contentView.setImageViewResource(R.id.imagePlay, android.R.drawable.ic_media_play);
		} else {
			contentView.setImageViewResource(R.id.imagePlay, android.R.drawable.ic_media_pause);
		}

		contentView.setImageViewResource(R.id.imageSettings, android.R.drawable.ic_menu_manage);
		contentView.setImageViewResource(R.id.imageExit, android.R.drawable.btn_dialog);

		Intent actionIntent;
		PendingIntent pendingIntent;

		actionIntent = new Intent(ACTION_PLAY);
		pendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.imagePlay, pendingIntent);

		actionIntent = new Intent(ACTION_SETTINGS);
		pendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.imageSettings, pendingIntent);

		actionIntent = new Intent(ACTION_EXIT);
		pendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.imageExit, pendingIntent);

		notification.contentView = contentView;
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			startForeground(MY_NOTIFICATION_ID, notification);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start request redraws the notification, which also moves the service into the
		// foreground.
		showUpdateNotification(mStart);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreateEvent(final int aEventID) {
		Log.d("REMODIOPlayerListener", "onCreateEvent : " + aEventID);
		if (aEventID == REMODIOPlayer.REMODIO_PLAYER_CREATED) {
			mPlayer.start();
		} else {
			if (mPlayer != null) {
				mPlayer.destroy();
			}
			mPlayer = null;
		}
	}

	@Override
	public void onStartEvent(final int aEventID) {
		Log.d("REMODIOPlayerListener", "onStartEvent : " + aEventID);
		// Set before posting so a click arriving right away already chooses pause; the icon and
		// toast are posted so views are touched on the main thread.
		mStart = true;
		mHandler.post(new Runnable() {
			public void run() {
				mPlayImageButton.setImageResource(android.R.drawable.ic_media_pause);
			}
		});
		AudioService.sToastMsg = "PLAYER is started";
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(AudioService.sContext, AudioService.sToastMsg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	public void onPauseEvent(final int aEventID) {
		Log.d("REMODIOPlayerListener", "onPauseEvent : " + aEventID);
		mStart = false;
		mHandler.post(new Runnable() {
			public void run() {
				mPlayImageButton.setImageResource(android.R.drawable.ic_media_play);
			}
		});
		AudioService.sToastMsg = "PLAYER is paused";
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(AudioService.sContext, AudioService.sToastMsg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	public void onDestroyEvent(final int aEventID) {
		Log.d("REMODIOPlayerListener", "onDestroyEvent : " + aEventID);
		// Only resets mStart and the icon; every place that calls destroy nulls mPlayer itself.
		mStart = false;
		AudioService.sToastMsg = "PLAYER is destroyed";
		mHandler.post(new Runnable() {
			public void run() {
				mPlayImageButton.setImageResource(android.R.drawable.ic_media_play);
				Toast.makeText(AudioService.sContext, AudioService.sToastMsg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	public void onServiceStateEvent(final int aEventID) {
		Log.d("REMODIOPlayerListener", "onServiceEvent : " + aEventID);

		// PAUSED pauses only a STARTED player, and drops the player if the pause throws.
		// DESTROYED and NOT_FOUND destroy the player. The other ids only set the toast text.
		switch (aEventID) {
		case REMODIOPlayer.REMODIO_SERVICE_CREATED:
			AudioService.sToastMsg = "SERVICE_CREATED event is never received!!!!!!!! Why??";
			break;
		case REMODIOPlayer.REMODIO_SERVICE_STARTED:
			AudioService.sToastMsg = "Service is started.";
			if (mPlayer != null && mPlayer.getState() != REMODIOPlayer.REMODIO_PLAYER_PAUSED) {
				mPlayer.getState();
			}
			break;
		case REMODIOPlayer.REMODIO_SERVICE_PAUSED:
			AudioService.sToastMsg = "Service is paused.";
			if (mPlayer != null) {
				int state = mPlayer.getState();
				if (state == REMODIOPlayer.REMODIO_PLAYER_STARTED) {
					try {
						mPlayer.pause();
					} catch (Exception e) {
						mPlayer.destroy();
						mPlayer = null;
					}
				}
			}
			break;
		case REMODIOPlayer.REMODIO_SERVICE_DESTROYED:
			AudioService.sToastMsg = "Service is destroyed.";
			if (mPlayer != null) {
				mPlayer.destroy();
				mPlayer = null;
			}
			break;
		case REMODIOPlayer.REMODIO_SERVICE_NOT_FOUND:
			AudioService.sToastMsg = "Service may be destroyed.";
			if (mPlayer != null) {
				mPlayer.destroy();
				mPlayer = null;
			}
			break;
		case REMODIOPlayer.REMODIO_SERVICE_NETWORK_BAD:
			AudioService.sToastMsg = "WI-FI Quality is not good.";
			break;
		default:
			AudioService.sToastMsg = "Unknown ServiceStateEvent";
			break;
		}
		// Each case, the default included, sets the toast text, so a toast always follows.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(AudioService.sContext, AudioService.sToastMsg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
