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
        // A new process: the preferences holder and the media router an earlier test in this JVM left are dropped.
        fresh(com.priralio.alonelisten.manager.UserDataManager.class, "instance");
        fresh(MediaRouter.class, "sGlobal");
        stage.stb.start();
        stage.web.start(0);
        stage.tv.start();
        System.setProperty(WebStandIn.TRAFFIC_PROPERTY, stage.web.trafficUrl());
        System.setProperty(WebStandIn.STORE_PROPERTY, stage.web.storeUrl());
        System.setProperty("stb.host", StbStandIn.HOST);
        System.setProperty("tv.host", "127.0.0.1");
        stage.host.setUpPhone();
        MediaRouter.getInstance(stage.host.app).addProvider(new CastRouteProvider(stage.host.app));
        return stage;
    }

    private static void fresh(Class<?> owner, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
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

    public void down() {
        stb.stop();
        web.stop();
        tv.stop();
    }
}
