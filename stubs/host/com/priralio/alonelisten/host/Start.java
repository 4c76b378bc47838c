/*
 * Runs the chosen activity under Robolectric as one JUnit test, then turns each line of standard
 * input into a touch or device event until "quit" or end of input. main sets start.program before
 * the run and start.ended after it, so only its own final System.exit gets past the exit check.
 */
package com.priralio.alonelisten.host;

import android.content.Context;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastRouteProvider;
import com.obtevex.remodio.player.stb.AudioMainActivity;
import com.priralio.alonelisten.IntroActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Host start (not the app's code): runs one program of this tree under Robolectric, with the
 * stand-ins of stubs/ on loopback, and reads typed commands from standard input as a person's
 * touches. `bash stubs/start.sh phone` starts the phone app, `bash stubs/start.sh player` the
 * REMODIO test player.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String HELP = "commands: screen | click <id or text> | notification <id> | type <id> <text> | slide <id> <progress> | back | wait <ms>"
            + " | allow | deny [never] | speak <text> | enter <id> | wifi <rssi>|off|on | call ringing|offhook|idle | focus loss|gain"
            + " | broadcast <action> [key=value ...] | stb <key>=<value> | stb off | stb listeners <n> | stb drop | stb remodio start|pause|destroy"
            + " | bt | store <version> | launch | quit";

    public static void main(String[] args) {
        System.setProperty("start.program", args.length > 0 ? args[0] : "phone");
        Result result = new JUnitCore().run(Start.class);
        System.setProperty("start.ended", "true");
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static class AppExit extends SecurityException {
        AppExit(int status) {
            super("the app ended its process (System.exit(" + status + ")); `launch` starts it again");
        }
    }

    @Test
    public void run() throws Exception {
        Stage stage = Stage.up();
        Host host = stage.host;
        host.echo = true;
        host.say(HELP);
        Class<? extends android.app.Activity> program = "player".equals(System.getProperty("start.program")) ? AudioMainActivity.class : IntroActivity.class;
        // The app's System.exit ends its process, not the start: the phone keeps what the app
        // stored, and `launch` starts the app again.
        System.setSecurityManager(new SecurityManager() {
            // Both permission checks are empty, so they allow everything, unlike
            // java.lang.SecurityManager, which throws when the access controller denies a
            // permission.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkPermission(java.security.Permission permission, Object context) {
            }

            // Unlike the base class, which checks the exitVM runtime permission, this throws
            // AppExit for every exit until start.ended is set.
            @Override
            public void checkExit(int status) {
                if (!Boolean.getBoolean("start.ended")) throw new AppExit(status);
            }
        });
        host.launch(program);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "": host.settle(); break;
                    case "screen": host.settle(); host.say(host.screen()); break;
                    case "click": host.click(line.trim().split("\\s+", 2)[1]); break;
                    case "notification": host.clickNotification(words[1]); break;
                    case "type": host.type(words[1], line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : ""); break;
                    case "slide": host.slide(words[1], Integer.parseInt(words[2])); break;
                    case "back": host.back(); break;
                    case "wait": host.waitMs(Long.parseLong(words[1])); break;
                    case "allow": host.answerPermissions(true, false); break;
                    case "deny": host.answerPermissions(false, words.length < 2 || !"never".equals(words[1])); break;
                    case "speak": host.speak(line.trim().split("\\s+", 2)[1]); break;
                    case "enter": host.enter(words[1]); break;
                    case "wifi": stage.wifi(words[1]); break;
                    case "call": host.call(words[1]); break;
                    case "focus": host.focus("gain".equals(words[1]) ? android.media.AudioManager.AUDIOFOCUS_GAIN : android.media.AudioManager.AUDIOFOCUS_LOSS); break;
                    case "broadcast": host.broadcast(words[1], Arrays.copyOfRange(words, 2, words.length)); break;
                    case "launch": host.launch(program); break;
                    case "bt": stage.bt(); host.settle(); break;
                    case "store": stage.web.setStoreVersion(words[1]); break;
                    case "stb": if ("off".equals(words[1])) { stage.stbOff(); host.settle(); break; }
                        if ("listeners".equals(words[1])) { stage.stb.remodio().setOtherListeners(Integer.parseInt(words[2])); break; }
                        if ("drop".equals(words[1])) { stage.stb.remodio().dropSessions(); host.settle(); break; }
                        if ("remodio".equals(words[1])) {
                            stage.stb.remodio().request("start".equals(words[2]) ? 10003 : "pause".equals(words[2]) ? 10005 : 10007);
                            host.settle();
                            break;
                        }
                        String[] kv = words[1].split("=", 2); stage.stb.set(kv[0], kv[1]); host.settle(); break;
                    case "quit": stage.down(); return;
                    default: host.say(HELP);
                }
            } catch (AppExit e) {
                host.say("(" + e.getMessage() + ")");
                host.settle();
            } catch (RuntimeException e) {
                host.say("! " + e);
            }
        }
        stage.down();
    }
}
