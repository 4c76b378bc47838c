package com.priralio.alonelisten.host;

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

    public static Stage up() throws Exception {
        Stage stage = new Stage();
        stage.stb.start();
        stage.web.start(0);
        stage.tv.start();
        System.setProperty(WebStandIn.TRAFFIC_PROPERTY, stage.web.trafficUrl());
        System.setProperty(WebStandIn.STORE_PROPERTY, stage.web.storeUrl());
        System.setProperty("stb.host", StbStandIn.HOST);
        System.setProperty("tv.host", "127.0.0.1");
        stage.host.setUpPhone();
        // The REMODIO test player's STB IP (SettingsActivity's "ip_key"), set to the stand-in
        stage.host.app.getSharedPreferences("PREFERENCE_NAME", 0).edit().putString("ip_key", StbStandIn.HOST).commit();
        MediaRouter.getInstance(stage.host.app).addProvider(new CastRouteProvider(stage.host.app));
        return stage;
    }

    public void down() {
        stb.stop();
        web.stop();
        tv.stop();
    }
}
