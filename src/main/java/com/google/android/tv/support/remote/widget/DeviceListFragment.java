/*
 * Shows the devices found by network discovery in a list sorted by name, and tells the hosting
 * activity about selection, lost connectivity and an empty result. The activity must implement
 * Listener. onAttach builds the adapter over mHubList, onCreateView binds it, onStart creates the
 * Discoverer and onResume starts discovery, so restartDiscovery needs all three to have run.
 * Discovery callbacks add or remove entries and recheck the error overlay. That check also runs on
 * Wi-Fi broadcasts and once, four seconds after each resume.
 */
package com.google.android.tv.support.remote.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.tv.support.remote.R;
import com.google.android.tv.support.remote.core.NetworkHelper;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.android.tv.support.remote.discovery.Discoverer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * A discoverable hub list.
 */
public class DeviceListFragment extends Fragment {
    private static final String TAG = "ATVRemote.HubListFragment";
    private static final boolean DEBUG = false;

    /**
     * Broadcasts that arrive within this many milliseconds of onResume are dropped by
     * mWifiChangeReceiver.
     */
    private static final long IGNORE_INTENT_DELAY = 200;  // ms
    /**
     * Delay after onResume before the timed error check, so an empty list right after resume is
     * not reported before then.
     */
    private static final long ERROR_DELAY = 4000;  // ms

    /**
     * The callback interface for atvremote fragment communication.
     */
    public interface Listener {
        /**
         * Called when the user selects a hub to connect to.
         */
        void onDeviceSelected(DeviceInfo hub);

        /**
         * Called when the network connectivity of this device does not permit discovery, i.e.
         * Wi-Fi is not reachable.
         */
        void onNoConnectivity();

        /**
         * Called when no reachable hubs are found via discovery.
         */
        void onNoDevices();

        /**
         * Called when list of devices has been updated.
         */
        void onDevicesUpdated();
    }

    private ArrayAdapter<DeviceInfo> mHubAdapter;
    private ListView mHubListView;
    private Discoverer mDiscoverer;
    /**
     * Backing list shared with mHubAdapter: adapter add and sort change it, and direct changes
     * here, such as clear or remove, need notifyDataSetChanged before the list shows them.
     */
    private ArrayList<DeviceInfo> mHubList = new ArrayList<DeviceInfo>();

    private final HubDiscoveryListener mDiscoveryListener = new HubDiscoveryListener();
    private Listener mListener;

    /**
     * Read only when the view is created, to pick VISIBLE or GONE for the root view.
     */
    private boolean mShowView = true;

    private TextView mErrorMessage;
    private RelativeLayout mErrorOverlay;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted once per onResume and removed in onPause; when it fires, an empty list is reported as
     * empty_message and onNoDevices.
     */
    private Runnable mErrorTimer = new Runnable() {
        @Override
        public void run() {
            updateErrorStates();
        }
    };

    // The time when the fragment start receiving intent
    private long mStartTime = System.currentTimeMillis();
    /**
     * Rechecks the error state on Wi-Fi and connectivity broadcasts. For example, a broadcast 150
     * ms after onResume is ignored, while one at 250 ms runs updateErrorStates.
     */
    private final BroadcastReceiver mWifiChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore the intent if it was sent within 200ms right after launch.
            if ((System.currentTimeMillis() - mStartTime) > IGNORE_INTENT_DELAY) {
                updateErrorStates();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Check whether the activity implements the callback interface in order to
        // send events to the activity.
        if (activity instanceof Listener) {
            // The activity is kept as the listener; every later callback goes through it without a
            // null check.
            mListener = (Listener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSelectListener");
        }

        // The -1 resource is never inflated because getView is overridden. The adapter wraps
        // mHubList itself, so its add and sort change that same list.
        mHubAdapter = new ArrayAdapter<DeviceInfo>(activity, -1 /* res */, mHubList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the ListView passes one, and inflates a new row
                // otherwise.
                LinearLayout layout = (LinearLayout) convertView;
                if (layout == null) {
                    layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                            R.layout.list_item_hub, parent, false);
                }
                DeviceInfo device = getItem(position);
                TextView textView = (TextView) layout.findViewById(R.id.list_item_hub);
                textView.setText(device.getName());
                return layout;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_hub_list, container, false);

        // Looks up the ListView and associates the array adapter to feed it
        mHubListView = (ListView) root.findViewById(R.id.hubs);
        mHubListView.setAdapter(mHubAdapter);
        mHubListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
                // The position indexes the sorted adapter, so the same ordering decides which
                // device is reported.
                DeviceInfo device = mHubAdapter.getItem(position);
                mListener.onDeviceSelected(device);
            }
        });

        // Show/hide the layout
        root.setVisibility(mShowView ? View.VISIBLE : View.GONE);

        mErrorOverlay = (RelativeLayout) root.findViewById(R.id.error_overlay);
        mErrorMessage = (TextView) root.findViewById(R.id.error_message);

        Button wifiButton = (Button) root.findViewById(R.id.wifi_settings_button);
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created on each start and destroyed in onStop, so restartDiscovery and onPause rely on
        // being called between onStart and onStop.
        mDiscoverer = new Discoverer(getActivity());
    }

    @Override
    public void onStop() {
        mDiscoverer.destroy();
        mDiscoverer = null;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the window in which mWifiChangeReceiver ignores broadcasts.
        mStartTime = System.currentTimeMillis();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.getActivity().registerReceiver(mWifiChangeReceiver, filter);

        // Starts from the list view, then shows the no-Wi-Fi message at once instead of waiting
        // for mErrorTimer.
        dismissErrorScreen();

        if (!NetworkHelper.canDiscover(getActivity())) {
            showErrorScreen(R.string.no_wifi_message);
            mListener.onNoConnectivity();
        }

        mHandler.postDelayed(mErrorTimer, ERROR_DELAY);

        // Drops results from any earlier session before discovery starts again.
        restartDiscovery();
    }

    @Override
    public void onPause() {
        // Unregistering here matches the registration in onResume, so each resume registers the
        // receiver exactly once.
        mDiscoverer.stopDiscovery();
        this.getActivity().unregisterReceiver(mWifiChangeReceiver);

        mHandler.removeCallbacks(mErrorTimer);

        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void restartDiscovery() {
        // The list is emptied and the listener told before discovery restarts, so stale devices
        // never mix with new ones; stop comes before start.
        mHubList.clear();
        mHubAdapter.notifyDataSetChanged();
        mListener.onDevicesUpdated();

        mDiscoverer.stopDiscovery();
        // mHandler, bound to the main looper, is passed along with the listener.
        mDiscoverer.startDiscovery(mDiscoveryListener, mHandler);
    }

    /**
     * Connectivity is checked first, then emptiness, so the no-Wi-Fi message wins over the empty
     * message. For example, Wi-Fi up with 0 devices shows empty_message and calls onNoDevices,
     * while 2 devices dismiss the overlay.
     */
    private void updateErrorStates() {
        if (!NetworkHelper.canDiscover(getActivity())) {
            showErrorScreen(R.string.no_wifi_message);
            mListener.onNoConnectivity();
        } else if (mHubAdapter == null || mHubAdapter.getCount() <= 0) {
            showErrorScreen(R.string.empty_message);
            mListener.onNoDevices();
        } else {
            dismissErrorScreen();
        }
    }

    /**
     * id is a string resource; the list is hidden while the overlay shows.
     */
    private void showErrorScreen(int id) {
        mErrorMessage.setText(getString(id));
        mHubListView.setVisibility(View.GONE);
        mErrorOverlay.setVisibility(View.VISIBLE);
    }

    private void dismissErrorScreen() {
        mErrorOverlay.setVisibility(View.GONE);
        mHubListView.setVisibility(View.VISIBLE);
    }

    private class HubDiscoveryListener extends Discoverer.DiscoveryListener {

        @Override
        public void onDiscoveryStarted() {
        }

        @Override
        public void onStartDiscoveryFailed(int errorCode) {
        }

        @Override
        public void onDiscoveryStopped() {
        }

        @Override
        public void onDeviceFound(DeviceInfo hub) {
            // Duplicates are detected with contains, which uses DeviceInfo equality. Each new
            // device re-sorts the whole list by name: adding "Den" to ["Attic", "Kitchen"] gives
            // ["Attic", "Den", "Kitchen"].
            if (!mHubList.contains(hub)) {
                mHubAdapter.add(hub);
                mHubAdapter.sort(mComparator);
                mHubAdapter.notifyDataSetChanged();

                updateErrorStates();
                mListener.onDevicesUpdated();
            }
        }

        @Override
        public void onDeviceLost(DeviceInfo hub) {
            // remove returns false for a device not in the list, so an unknown loss changes
            // nothing and fires no callbacks.
            if (mHubList.remove(hub)) {
                mHubAdapter.notifyDataSetChanged();

                updateErrorStates();
                mListener.onDevicesUpdated();
            }
        }
    }

    /**
     * Orders devices by name with the default-locale Collator, which compares names by the rules
     * of the current language.
     */
    private final Comparator<DeviceInfo> mComparator = new Comparator<DeviceInfo>() {
        Collator mCollator = Collator.getInstance();

        @Override
        public int compare(DeviceInfo lhs, DeviceInfo rhs) {
            return mCollator.compare(lhs.getName(), rhs.getName());
        }
    };

}
