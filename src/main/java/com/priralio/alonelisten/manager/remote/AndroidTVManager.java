/*
 * Finds Android TV boxes on the network and then drives one of them as a remote through the
 * Android TV remote support library. findDevice starts a Discoverer whose found devices are
 * collected without duplicates into mDeviceList. After DISCOVERY_TIME, a delayed message on
 * mFindHandler stops discovery and reports the list, unless stopFindDevice removed that message
 * first. pairingDevice then opens a Device for a chosen STBInfo, configures its display once
 * connected and records the box's host when configuration succeeds. The send methods forward input
 * only while that Device exists and is connected.
 */
package com.priralio.alonelisten.manager.remote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.android.tv.support.remote.discovery.Discoverer;
import com.priralio.alonelisten.R;
import com.priralio.alonelisten.utils.LogUtil;

import java.util.ArrayList;

public class AndroidTVManager extends RemoteControlManager {
	/**
	 * -1 means no key is waiting; findDevice resets it to -1. A value above -1 is pressed once,
	 * down then up, when configuration succeeds.
	 */
	private int waitKeyCode;
	/**
	 * These three values go to Device.configure in onConnected as width, height and density.
	 */
	private final int DEVICE_DISPLAY_INFO_WIDTH = 1280;
	private final int DEVICE_DISPLAY_INFO_HEIGHT = 720;
	private final float DEVICE_DISPLAY_INFO_DENSITY = 1.3312501f;
	private String mStbIP;
	private Device mDevice = null;
	private Discoverer mDiscoverer;
	private STBFindListener mListener = null;
	private boolean mFindSTB = false;
	private ArrayList<STBInfo> mDeviceList;
	private MsgHandler mMsgHandler;
    private Context mContext;

	/**
	 * Built with no Looper, so it runs on the looper of the thread that constructs this manager.
	 * It handles message 0 that findDevice posts.
	 */
	private Handler mFindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.d("say", "[mFindHandler] mDiscoverer = " + mDiscoverer);
			// The list is reported even if stopping throws IllegalArgumentException.
			if( mDiscoverer != null) {
				try {
					mDiscoverer.stopDiscovery();
					mDiscoverer.destroy();
				}catch(IllegalArgumentException iae)
				{

				}

				// Reports with true. mListener was set by findDevice before the message was
				// posted, so it is set whenever this runs.
				mListener.findDeviceList(mDeviceList, true);
			}
			super.handleMessage(msg);
		}
	};


	public void stopFindDevice(){
		// Removing message 0 cancels the timed report, so a search stopped here never calls
		// findDeviceList.
		mFindHandler.removeMessages(0);
		if( mDiscoverer != null) {
			try {
				mDiscoverer.stopDiscovery();
				mDiscoverer.destroy();

				// Reached only when both calls succeed. On IllegalArgumentException, the reference
				// is kept.
				mDiscoverer = null;
			}catch(IllegalArgumentException iae)
			{

			}
		}
	}

	@Override
	public void findDevice(Context context, STBFindListener listener) {
		waitKeyCode = -1;
		mContext = context;

		mDiscoverer = new Discoverer(mContext);
		// Passed to startDiscovery and to Device.from as the handler for their callbacks.
		mMsgHandler = new MsgHandler(Looper.getMainLooper());

		mDeviceList = new ArrayList<STBInfo>();
		mListener = listener;
		mFindSTB = false;

		// Posted before discovery starts, so the search window counts from this point.
		mFindHandler.sendEmptyMessageDelayed(0, DISCOVERY_TIME);

		// Start discovery using DiscoveryListener Interface.
		mDiscoverer.startDiscovery(new Discoverer.DiscoveryListener() {

			@Override
			public void onDiscoveryStarted() {
				LogUtil.d("say", "info. onDiscoveryStarted");
			}

			@Override
			public void onDeviceFound(DeviceInfo device) {
				LogUtil.d("mDiscoverer", "[Name] " + device.getName());
				addDeviceInfo(device);
			}

			@Override
			public void onDeviceLost(DeviceInfo device) {
				LogUtil.d("mDiscoverer", "info. onDeviceLost = " + device.toString());
			}

			@Override
			public void onStartDiscoveryFailed(int error) {
				LogUtil.d("mDiscoverer", "info. onStartDiscoveryFailed = " + error);
			}

			@Override
			public void onDiscoveryStopped() {
				super.onDiscoveryStopped();
				LogUtil.d("mDiscoverer", "info. onDiscoveryStopped");
			}
		}, mMsgHandler);
	}
	
	public void pairingDevice(final Context context, STBInfo stbInfo) {
		final DeviceInfo deviceInfo = stbInfo.getDeviceInfo();

		mDevice = Device.from(context, deviceInfo, new Device.Listener() {
			@Override
			public void onConnecting(Device device) {
				LogUtil.d("say", "[onConnecting]" + device.toString());
			}

			@Override
			public void onConnected(Device device) {
				LogUtil.d("say", "[onConnected]");
				// Display settings are sent only after a connection exists. The waiting key is
				// replayed only after onConfigureSuccess.
				mDevice.configure(DEVICE_DISPLAY_INFO_WIDTH, DEVICE_DISPLAY_INFO_HEIGHT, DEVICE_DISPLAY_INFO_DENSITY);

			}

			@Override
			public void onConnectFailed(Device device) {
				LogUtil.d("say", "[onConnectFailed]");
			}

			@Override
			public void onDisconnected(Device device) {
				LogUtil.d("say", "[onDisconnected]");
			}

			@Override
			public void onPairingRequired(Device device) {
				LogUtil.d("say", "[onPairingRequired] " + device.getDeviceInfo().getUri());
			}

			@Override
			public void onShowIme(Device device, EditorInfo editorInfo, boolean active) {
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
			public void onVoiceSoundLevel(Device device, int level) {
				LogUtil.d("say", "[onVoiceSoundLevel]");
			}

			@Override
			public void onStopVoice(Device device) {
				LogUtil.d("say", "[onStopVoice]");
			}

			@Override
			public void onConfigureSuccess(Device device) {
				LogUtil.d("say", "[onConfigureSuccess]");

                Uri stbUri = deviceInfo.getUri();
                // mStbIP comes from the chosen DeviceInfo's URI, not from the Device passed to the
                // callback.
                mStbIP = stbUri.getHost();

                if(waitKeyCode > -1 ){
					sendKeyEvent(context, waitKeyCode, KeyEvent.ACTION_DOWN);
					sendKeyEvent(context, waitKeyCode, KeyEvent.ACTION_UP);
				}
			}

			@Override
			public void onConfigureFailure(Device device, int status) {
				LogUtil.d("say", "[onConfigureFailure]");
			}

			@Override
			public void onException(Device device, Exception exception) {
				LogUtil.d("say", "[onException]" + exception.toString());
			}
		}, mMsgHandler);
	}

	@Override
	public void touchEventToKeyEvent(Context context, int keyCode, MotionEvent event) {
		// Only ACTION_UP sends anything, as a full down-then-up press, so one tap yields one key
		// press. Down and move events are ignored.
		if(event.getAction() == MotionEvent.ACTION_UP){
			sendKeyEvent(context, keyCode, KeyEvent.ACTION_DOWN);
			sendKeyEvent(context, keyCode, KeyEvent.ACTION_UP);
		}
	}
	
	public void sendKeyEvent(Context context, int keyCode, int action){
		// The event is dropped with no error when there is no Device or it is not connected.
		// sendIntent, sendMotionEvent and performEditorAction use the same guard.
		if(mDevice != null && mDevice.isConnected()){
			mDevice.sendKeyEvent(keyCode, action);
		}
	}

	public void sendIntent(Intent intent){
		if(mDevice != null && mDevice.isConnected()){
			mDevice.sendIntent(intent);
		}
	}

	public void sendMotionEvent(MotionEvent event){
		if(mDevice != null && mDevice.isConnected()){
			mDevice.sendMotionEvent(event);
		}
	}

	public void performEditorAction(int actionId){
		if(mDevice != null && mDevice.isConnected()){
			mDevice.performEditorAction(actionId);
		}
	}
	
	/**
	 * The STBInfo is built before the duplicate check. Duplicates are detected with
	 * DeviceInfo.equals, so the first report of a device is kept and later ones are discarded.
	 * Host and port come from the device URI, and the name passes through getModelName.
	 */
	private void addDeviceInfo(DeviceInfo deviceInfo) {
		Uri stbUri = deviceInfo.getUri();
		STBInfo foundDeviceInfo = new STBInfo(getModelName(deviceInfo.getName().toString()), stbUri.getHost(), stbUri.getPort(),"");

		foundDeviceInfo.setDeviceInfo(deviceInfo);
		for(STBInfo stbOne : mDeviceList){
			if(stbOne.getDeviceInfo().equals(deviceInfo))
				return;
		}

		mDeviceList.add(foundDeviceInfo);
	}

	private String getModelName(String deviceName){
		// 기기 이름에 포함된 모델 코드로 표시할 모델명을 정한다.
		String modelName = deviceName;
		// Checks are upper-case substring matches tried in order, and the first match wins. For
		// example, "Living ST940i-UP" becomes the stb_model_name_uhd string. A name matching none
		// keeps the raw name. This needs mContext, which findDevice sets before discovery starts.
		if(deviceName.toUpperCase().contains("ST940I-UP")){
			modelName = mContext.getString(R.string.stb_model_name_uhd);
		}else if(deviceName.toUpperCase().contains("LAP250U")){
			modelName = mContext.getString(R.string.stb_model_name_woofer);
		}else if(deviceName.toUpperCase().contains("LAP255U")){
			modelName = mContext.getString(R.string.stb_model_name_woofer_iot);
		}else if(deviceName.toUpperCase().contains("S60UPI")){
			modelName = mContext.getString(R.string.stb_model_name_uhd2);
		}else if(deviceName.toUpperCase().contains("S60UPA")){
			modelName = mContext.getString(R.string.stb_model_name_soundbar);
		}else if(deviceName.toUpperCase().contains("UIE4027LGU")){
			modelName = mContext.getString(R.string.stb_model_name_uhd3);
		}
		return modelName;
	}

	/**
	 * Only logs what, arg1 and arg2, then falls back to default Handler handling.
	 */
	private class MsgHandler extends Handler {
		public MsgHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			LogUtil.d("say", "info. handle message arg( "+ msg.arg1 + " = " + msg.arg2 + " = " + msg.what + " ).");
			super.handleMessage(msg);
		}
	};
	
	
	
}
