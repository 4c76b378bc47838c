/*
 * Stand-in for com.app.jni.NEJni, the Java entry of a native app-protection SDK whose library is
 * not available here (called from RemoconApplication.onCreate). It does nothing.
 */
package com.app.jni;

import android.content.Context;

public class NEJni {
    public static void call__process2(Context context) {
    }
}
