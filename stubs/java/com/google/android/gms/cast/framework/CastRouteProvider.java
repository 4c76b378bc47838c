/*
 * Stand-in for Google Play services' Cast media route provider (not available here), which
 * publishes Cast devices found on the network as androidx.mediarouter routes.
 * This one publishes a single route for the STB stand-in while a discovery request asks for
 * android.media.intent.category.REMOTE_PLAYBACK (the selector of
 * RemoconManager.findSTBbyChromeCast), and withdraws it when the request ends, so each search
 * sees onRouteAdded again. The route's extras carry a CastDevice (CastDevice.EXTRA_CAST_DEVICE)
 * with model name S60UPI, address from the system property "stb.host" (default 127.0.0.1) and
 * service port 8009.
 * Register it on the main thread: MediaRouter.getInstance(context).addProvider(new CastRouteProvider(context));
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CastRouteProvider extends MediaRouteProvider {
    private static final String TAG = "CastRouteProvider";

    public static final String STB_MODEL_NAME = "S60UPI";
    public static final int CAST_SERVICE_PORT = 8009;

    private final CastDevice mDevice;

    public CastRouteProvider(Context context) {
        super(context);
        String host = System.getProperty("stb.host", "127.0.0.1");
        CastDevice device = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            device = new CastDevice(STB_MODEL_NAME + "-" + address.getHostAddress(), "1.0",
                    "STB " + STB_MODEL_NAME, address, STB_MODEL_NAME, CAST_SERVICE_PORT);
        } catch (UnknownHostException e) {
            Log.e(TAG, "stb.host " + host + " unknown: no route is published");
        }
        mDevice = device;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        MediaRouteProviderDescriptor.Builder routes = new MediaRouteProviderDescriptor.Builder();
        if (mDevice != null && request != null
                && request.getSelector().hasControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            filter.addAction(MediaControlIntent.ACTION_PLAY);

            Bundle extras = new Bundle();
            mDevice.putInBundle(extras);

            routes.addRoute(new MediaRouteDescriptor.Builder(mDevice.getDeviceId(), mDevice.getFriendlyName())
                    .setDescription(mDevice.getModelName())
                    .addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setExtras(extras)
                    .build());
        }
        setDescriptor(routes.build());
    }
}
