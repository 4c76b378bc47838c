package com.priralio.alonelisten.host;

import android.bluetooth.BluetoothDevice;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastRouteProvider;

/**
 * Host part (not the app's code): the phone, the STB, the TV and the two web servers, all on
 * loopback, as the start and the tests set them up before a program is launched.
 */
public class Stage {
    public final Host host = new Host();
    public final StbStandIn stb = new StbStandIn();
    public final WebStandIn web = new WebStandIn();
    public final TvStandIn tv = new TvStandIn();
    private CastRouteProvider cast;
    private BluetoothStbStandIn btStb;

    public static Stage up() throws Exception {
        newProcess();
        Stage stage = new Stage();
        try {
            for (int tries = 0; ; tries++) {
                try {   // the ports of the stage before are freed once its threads have let go
                    stage.stb.start();
                    stage.tv.start();
                    break;
                } catch (java.net.BindException e) {
                    stage.stb.stop();
                    if (tries == 50) throw e;
                    Thread.sleep(100);
                }
            }
            stage.web.start(0);
        } catch (Exception e) {
            stage.down();
            throw e;
        }
        System.setProperty(WebStandIn.TRAFFIC_PROPERTY, stage.web.trafficUrl());
        System.setProperty(WebStandIn.STORE_PROPERTY, stage.web.storeUrl());
        System.setProperty("stb.host", StbStandIn.HOST);
        System.setProperty("tv.host", "127.0.0.1");
        stage.host.setUpPhone();
        // The REMODIO test player's STB IP (SettingsActivity's "ip_key"), set to the stand-in
        stage.host.app.getSharedPreferences("PREFERENCE_NAME", 0).edit().putString("ip_key", StbStandIn.HOST).commit();
        stage.cast = new CastRouteProvider(stage.host.app);
        MediaRouter.getInstance(stage.host.app).addProvider(stage.cast);
        return stage;
    }

    /**
     * A first launch of the phone app, with the clicks its popups ask for, up to the remote
     * control screen connected over Wi-Fi to the STB stand-in (the first STB of the list).
     */
    public android.app.Activity connect() throws Exception {
        host.launch(com.priralio.alonelisten.IntroActivity.class);
        host.click("popup_button_left");
        host.click("다음");
        host.answerPermissions(true, false);
        host.waitFor("확인", 5000);
        host.click("확인");
        host.waitFor("list_item_multi_stb_btn_view", 30000);
        host.click("list_item_multi_stb_btn_view");
        host.waitFor("popup_multi_button", 10000);
        host.click("popup_multi_button");
        host.waitMs(2000);
        return host.top();
    }

    /** The STB switched off: no answer to the search, neither on the network nor as a Cast route. */
    public void stbOff() {
        stb.stop();
        MediaRouter.getInstance(host.app).removeProvider(cast);
    }

    private boolean stbOutOfReach;

    /**
     * The phone's Wi-Fi (Host.wifi): a signal level, or the connection lost ("off": the STB and its
     * Cast route are out of the phone's reach) and back ("on").
     */
    public void wifi(String state) throws Exception {
        if ("off".equals(state) && !stbOutOfReach) {
            stbOutOfReach = true;
            stbOff();
        } else if ("on".equals(state) && stbOutOfReach) {
            stbOutOfReach = false;
            for (int tries = 0; ; tries++) {
                try {   // its ports are free once the threads of the stopped one have let go
                    stb.start();
                    break;
                } catch (java.net.BindException e) {
                    stb.stop();
                    if (tries == 50) throw e;
                    Thread.sleep(100);
                }
            }
            MediaRouter.getInstance(host.app).addProvider(cast);
        }
        host.wifi(state);
    }

    /**
     * The STB's Bluetooth side (after the app holds Bluetooth permission): bonded to the phone, in
     * reach of its discovery, its serial port read by BluetoothStbStandIn.
     */
    public BluetoothStbStandIn bt() throws java.io.IOException {
        if (btStb != null) return btStb;
        BluetoothDevice device = host.bluetoothDevice("UHD2 STB", "00:1A:7D:DA:71:13");
        android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothStbStandIn.SPP_UUID);
        // Robolectric's shared socket has no far end: this STB is it.
        org.robolectric.util.ReflectionHelpers.setField(socket, "mDevice", device);
        return btStb = BluetoothStbStandIn.attach(socket);
    }

    /**
     * The app's singletons start over, as in a new process: Robolectric keeps the statics of an
     * earlier test in the same JVM, with that test's context and prefs.
     */
    private static void newProcess() throws ReflectiveOperationException {
        String[][] singletons = {
                {"androidx.mediarouter.media.MediaRouter", "sGlobal"},
                {"com.priralio.alonelisten.manager.UserDataManager", "instance"},
                {"com.priralio.alonelisten.manager.RemoconManager", "instance"},
                {"com.priralio.alonelisten.manager.ServerManager", "instance"},
                {"com.priralio.alonelisten.manager.RemoteControlManager", "instance"},
                {"com.priralio.onetouch.framework.network.NetStateManager", "mInstance"},
                {"com.priralio.onetouch.framework.db.DBHelper", "mInstance"},
                {"com.priralio.onetouch.framework.util.PrefUtils", "mContext"},
                {"com.priralio.onetouch.framework.util.PrefUtils", "mPreferences"},
                {"com.priralio.onetouch.framework.network.message.RequestMessageParser", "instance"},
                {"com.lantalia.remodio.REMODIOPlayer", "sPlayer"}};
        for (String[] singleton : singletons) {
            java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        com.priralio.alonelisten.manager.RemoconManager.REMOTE_CONTROL_VIBRATE_TIME = com.priralio.alonelisten.manager.RemoconManager.BASE_VIBRATE_TIME;
    }

    public void down() {
        try {
            host.end();
            if (btStb != null) btStb.stop();
            // The app's REMODIO player ends its session threads, as the process's end would.
            if (com.priralio.alonelisten.manager.UserDataManager.instance() != null)
                com.priralio.alonelisten.manager.UserDataManager.instance().destroyPlayer();
        } finally {
            stb.stop();
            web.stop();
            tv.stop();
        }
    }
}
