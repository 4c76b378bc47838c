/*
 * onCreate makes the activity the manager's listener and shows the device list. A selected TV
 * starts pairing, the manager's PIN request swaps in PairingFragment, and the entered code or a
 * cancel goes back to the manager. pairingResult either finishes the activity or returns to the
 * list. mPinShown records whether the PIN screen is current.
 */
package com.google.android.tv.support.remote.widget;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.priralio.alonelisten.manager.RemoteControlManager;

import java.util.ArrayList;

/** The README's example: hosts the list of TVs, then the PIN entry, and pairs through RemoteControlManager. */
public class TvPairingActivity extends FragmentActivity implements DeviceListFragment.Listener,
        PairingFragment.Listener, RemoteControlManager.RemoteControlListener {
    private final RemoteControlManager mRemote = RemoteControlManager.getInstance();
    private boolean mPinShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRemote.findDevice(this, this);  // gives the manager its context, handler and listener
        show(new DeviceListFragment());
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override public void onDeviceSelected(DeviceInfo tv) { mRemote.pairingDevice(tv); }
    @Override public void inputPairingCode(Device device) { mPinShown = true; show(new PairingFragment()); }
    /**
     * The flag is cleared before the code is handed on, so the fragment's pause as it leaves does
     * not also cancel.
     */
    @Override public void onPairingCompleted(String code) { mPinShown = false; mRemote.inputPairingCode(code); }
    // Also called on every pause of the PIN screen: only a Cancel tap while it shows cancels.
    @Override public void onPairingCancelled() { if (mPinShown) { mPinShown = false; mRemote.cancelPairing(); } }
    /**
     * A failed pairing replaces the PIN screen with a new list; nothing is added to the back
     * stack.
     */
    @Override public void pairingResult(boolean paired) { if (paired) finish(); else show(new DeviceListFragment()); }

    /**
     * Discovery and connection callbacks play no part in this pairing flow and are left empty.
     */
    @Override public void onNoConnectivity() { }
    @Override public void onNoDevices() { }
    @Override public void onDevicesUpdated() { }
    @Override public void findDeviceList(ArrayList<DeviceInfo> deviceList) { }
    @Override public void disconnectDevice() { }
}
