/*
 * Drives discovery, pairing and key input for a networked TV device through the Google Android TV
 * remote support library, using one shared instance. findDevice scans for a fixed time and hands
 * the deduplicated DeviceInfo list to a RemoteControlListener. pairingDevice then connects to the
 * chosen entry, passes pairing-code requests to the listener, and configures the display once
 * connected. A key sent while disconnected is held in waitKeyCode, triggers a reconnect to the
 * last device, and is replayed after configuration succeeds. findDevice or rePairingDevice must
 * run first, because they set the context and listener that later callbacks use.
 */
package com.priralio.alonelisten.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.android.tv.support.remote.discovery.Discoverer;
import com.priralio.alonelisten.utils.LogUtil;

import java.util.ArrayList;

/**
 * 리모트컨트롤러 기능관리 클래스
 */
public class RemoteControlManager {

	/**
	 * Created on the first call and reused afterwards, so the device, listener and held key are
	 * shared by every caller.
	 */
	public static RemoteControlManager getInstance() {

		if (instance == null) {
			instance = new RemoteControlManager();
		}

		return instance;
	}

	/**
	 * Each call resets the pending key, stops the previous discoverer and creates a new discoverer
	 * and device list. Create Handler needs a Looper on the calling thread, and results arrive
	 * through findDeviceList after DISCOVERY_TIME.
	 */
	public void findDevice(Context context, final RemoteControlListener remoteControlListener) {

		waitKeyCode = -1;
		this.mContext = context;
		this.mRemoteControlListener = remoteControlListener;
		if (mDiscoverer != null) mDiscoverer.stopDiscovery();
		mDiscoverer = new Discoverer(mContext);
		mMsgHandler = new MsgHandler();
		mDeviceList = new ArrayList<DeviceInfo>();

		// The timer does not depend on discovery callbacks, so findDeviceList fires even when
		// nothing was found, in that case with an empty list.
		Handler timerHandler = new Handler();
		timerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				resultDiscovery();
			}
		}, DISCOVERY_TIME );

		// Discovery callbacks are delivered through mMsgHandler. Each found device passes through
		// addDeviceInfo, while lost devices are only logged and stay in the list.
		mDiscoverer.startDiscovery(new Discoverer.DiscoveryListener() {

			@Override
			public void onDiscoveryStarted() {
				LogUtil.d("say", "info. onDiscoveryStarted");
			}

			@Override
			public void onStartDiscoveryFailed(final int error) {
				LogUtil.d("say", "info. onStartDiscoveryFailed = " + error);
			}

			@Override
			public void onDiscoveryStopped() {
				super.onDiscoveryStopped();
				LogUtil.d("say", "info. onDiscoveryStopped");
			}

			@Override
			public void onDeviceFound(final DeviceInfo deviceInfo) {
				LogUtil.d("say", "[Name] " + deviceInfo.getName());
				addDeviceInfo(deviceInfo);
			}

			@Override
			public void onDeviceLost(DeviceInfo deviceInfo) {
				LogUtil.d("say", "info. onDeviceLost = " + deviceInfo.toString());
			}

		}, mMsgHandler);
	}

	public void pairingDevice(DeviceInfo deviceInfo) {

		// Stored before connecting so that sendKeyEvent and rePairingDevice can reconnect to the
		// same device. Each call builds a fresh Device from mContext, which findDevice or
		// rePairingDevice must have set.
		mConnectDeviceInfo = deviceInfo;
		mDevice = Device.from(mContext, deviceInfo, new Device.Listener() {
			@Override
			public void onConnecting(Device device) {
				LogUtil.d("say", "[onConnecting]" + device.toString());
			}
			@Override
			public void onConnected(Device device) {
				LogUtil.d("say", "[onConnected]");
                // Connecting alone does not report success: configure sends the 1280x720 display
                // size and density, and only onConfigureSuccess calls pairingResult(true).
                mDevice.configure(DEVICE_DISPLAY_INFO_WIDTH, DEVICE_DISPLAY_INFO_HEIGHT, DEVICE_DISPLAY_INFO_DENSITY);
			}
			@Override
			public void onConnectFailed(Device device) {
				LogUtil.d("say", "[onConnectFailed]");

				// A key waiting for this reconnect is dropped, so the next key tries again.
				waitKeyCode = -1;
				mRemoteControlListener.pairingResult(false);
			}

			@Override
			public void onDisconnected(Device device) {
				LogUtil.d("say", "[onDisconnected]");

				// No reconnect starts here; the next key-up sent while disconnected starts one.
				mRemoteControlListener.disconnectDevice();

			}

			@Override
			public void onPairingRequired(Device device) {
				LogUtil.d("say", "[onPairingRequired] " + device.getDeviceInfo().getUri());
				// device에서 확인 코드를 보여주므로 단말에서도 해당 설정값을 입력 받는다.
				mRemoteControlListener.inputPairingCode(device);

			}
			@Override
			public void onShowIme(Device device, EditorInfo editorInfo, boolean fullEditor) {
				LogUtil.d("say", "[onShowIme]");
			}

			@Override
			public void onHideIme(Device device) {
				LogUtil.d("say", "[onHideIme]");
			}

			@Override
			public void onCompletionInfo(Device device, CompletionInfo[] completionInfos) {
				LogUtil.d("say", "[onCompletionInfo]");
			}

			@Override
			public void onStartVoice(Device device) {
				LogUtil.d("say", "[onStartVoice]");
			}

			@Override
			public void onVoiceSoundLevel(Device device, int i) {
				LogUtil.d("say", "[onVoiceSoundLevel]");
			}

			@Override
			public void onStopVoice(Device device) {
				LogUtil.d("say", "[onStopVoice]");
			}

			@Override
			public void onConfigureSuccess(Device device) {
				LogUtil.d("say", "[onConfigureSuccess]");
				mRemoteControlListener.pairingResult(true);


				// waitKeyCode is above -1 only when a key-up arrived while disconnected. Example:
				// key 23 is held, connect and configure succeed, then 23 is sent as down and up,
				// and the first send resets waitKeyCode to -1.
				if(waitKeyCode > -1) {
					// 첫 전송에서 waitKeyCode 가 초기화되므로 미리 보관
					int keyCode = waitKeyCode;
					sendKeyEvent(keyCode, KeyEvent.ACTION_DOWN);
					sendKeyEvent(keyCode, KeyEvent.ACTION_UP);
				}
			}

			@Override
			public void onConfigureFailure(Device device, int reason) {
				LogUtil.d("say", "[onConfigureFailure]");
				// As with a failed connect, the held key is discarded so that a later key can
				// start a new attempt.
				waitKeyCode = -1;
				mRemoteControlListener.pairingResult(false);
			}

			@Override
			public void onException(Device device, Exception e) {
				LogUtil.d("say", "[onException]" + e.toString());
			}
		}, mMsgHandler);
	}

	public void rePairingDevice(Context context, RemoteControlListener remoteControlListener) {

		this.mContext = context;
		this.mRemoteControlListener = remoteControlListener;
		// Reuses the device from the last pairingDevice call, so mConnectDeviceInfo must already
		// be set.
		pairingDevice(mConnectDeviceInfo);
	}

	public void setRemoteControlListener(RemoteControlListener remoteControlListener) {
		mRemoteControlListener = remoteControlListener;
	}

	public void inputPairingCode(String pairingCode) {
		// Works only after pairingDevice has created mDevice, normally in answer to the listener's
		// inputPairingCode callback.
		mDevice.setPairingSecret(pairingCode);
	}

	public void cancelPairing() {

		mDevice.cancelPairing();
	}

	public DeviceInfo getDeviceInfo() {

		return mConnectDeviceInfo;
	}

	public String getDeviceName() {

		// mConnectDeviceInfo is read without a null check, so a device must already have been
		// chosen through pairingDevice.
		return mConnectDeviceInfo.getName().toString();
	}

	public ArrayList<DeviceInfo> getDeviceList() {

		return mDeviceList;
	}

	public void touchEventToKeyEvent(int keyCode, MotionEvent motionEvent) {

		// Only ACTION_DOWN produces a full press (down then up). Move, up and cancel touches send
		// nothing, so holding a finger does not repeat the key.
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			sendKeyEvent(keyCode, KeyEvent.ACTION_DOWN);
			sendKeyEvent(keyCode, KeyEvent.ACTION_UP);
		}
	}

	public void sendKeyEvent(int keyCode, int action) {

		// While connected, every event clears any held key and goes straight to the device.
		if(mDevice != null && mDevice.isConnected()) {
			waitKeyCode = -1;
			mDevice.sendKeyEvent(keyCode, action);
		} else {
			// While disconnected, key-down events are dropped, and only a key-up with nothing held
			// starts a reconnect. Example: key 19 is pressed offline; the down is ignored, and the
			// up stores 19 and calls pairingDevice. A second press before configuration finishes
			// is ignored because waitKeyCode is still 19.
			if (action == KeyEvent.ACTION_UP && waitKeyCode < 0) {
				waitKeyCode = keyCode;
				pairingDevice(mConnectDeviceInfo);
			}
		}
	}

	public void sendIntent(Intent intent) {

		// Intents, motion events and editor actions are dropped when not connected; unlike keys,
		// they never trigger a reconnect.
		if(mDevice != null && mDevice.isConnected()) {
			mDevice.sendIntent(intent);
		}
	}

	public void sendMotionEvent(MotionEvent motionEvent) {

		if(mDevice != null && mDevice.isConnected()) {
			mDevice.sendMotionEvent(motionEvent);
		}
	}

	public void performEditorAction(int editorAction) {

		if(mDevice != null && mDevice.isConnected()) {
			mDevice.performEditorAction(editorAction);
		}
	}

	private void addDeviceInfo(DeviceInfo deviceInfo) {
		// Duplicates are found with DeviceInfo.equals in a linear scan, so a device reported twice
		// in one scan appears only once.
		for(DeviceInfo _deviceInfo : mDeviceList) {
			if(_deviceInfo.equals(deviceInfo)) {
				return;
			}
		}
		mDeviceList.add(deviceInfo);
	}

	private void resultDiscovery() {

		// The listener receives the same list object that getDeviceList returns; the next
		// findDevice replaces mDeviceList with a new list instead of clearing this one.
		mDiscoverer.stopDiscovery();

		mRemoteControlListener.findDeviceList(mDeviceList);
	}

	private class MsgHandler extends Handler {
		/**
		 * Logs what, arg1 and arg2 of each message the library posts, then applies default
		 * handling.
		 */
		@Override
		public void handleMessage (Message msg) {
			LogUtil.d("say", "info. handle message arg( "+msg.arg1 + " = " + msg.arg2 + " = "+msg.what+" ).");
			super.handleMessage(msg);
		}
	}

	/**
	 * In use, the callbacks arrive in this order: findDeviceList after discovery, inputPairingCode
	 * when the device shows a code, pairingResult after configuration or failure, and
	 * disconnectDevice when the link drops.
	 */
	public interface RemoteControlListener{

		public void findDeviceList(ArrayList<DeviceInfo> deviceList);
		public void inputPairingCode(Device device);
		public void pairingResult(boolean pairingResult);
		public void disconnectDevice();
	}

	private static RemoteControlManager instance = null;
	private RemoteControlListener mRemoteControlListener;

	/**
	 * Display geometry sent to the device through configure after every connection.
	 */
	private final int DEVICE_DISPLAY_INFO_WIDTH = 1280;
	private final int DEVICE_DISPLAY_INFO_HEIGHT = 720;
	private final float DEVICE_DISPLAY_INFO_DENSITY = 1.3312501f;
	/**
	 * Discovery duration in milliseconds before resultDiscovery reports the list.
	 */
	private final int DISCOVERY_TIME = 1000;

	private Discoverer mDiscoverer;
	private Device mDevice = null;

	private Handler mMsgHandler;

	/**
	 * Key code held for replay after reconnecting. findDevice, sends made while connected, and
	 * connect or configure failures reset it to -1, meaning no key is held.
	 */
	private int waitKeyCode;

	private Context mContext;
	private ArrayList<DeviceInfo> mDeviceList;
	/**
	 * The last device handed to pairingDevice, reused for every reconnect.
	 */
	private DeviceInfo mConnectDeviceInfo;
}
