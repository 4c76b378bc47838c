package com.priralio.alonelisten.host;

import android.os.Debug;
import android.os.Process;

import com.priralio.alonelisten.utils.SafetyUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library libAloneSecuriter behind SafetyUtil, which is not in the
 * tree: the static loader loads nothing, getDecryptKey gives the key that Aes uses at both ends
 * (the app and the STB stand-in), antiDebug ends the process when a debugger is attached.
 */
@Implements(SafetyUtil.class)
public class ShadowSafetyUtil {
    static final String KEY = "PriralioOT2016Ky";

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static String getDecryptKey() {
        return KEY;
    }

    @Implementation
    public static void antiDebug() {
        if (Debug.isDebuggerConnected()) {
            Process.killProcess(Process.myPid());
        }
    }
}
