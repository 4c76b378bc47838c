/*
 * Loads the AloneSecuriter native library when the class initializes and exposes its key and
 * anti-debug functions through static wrappers.
 */
package com.priralio.alonelisten.utils;

public class SafetyUtil {
    static {
        System.loadLibrary("AloneSecuriter");
    }

    public static native String getDecryptKey();

    public static String getKey() {
        return getDecryptKey();
    }

    public static native void antiDebug();

    public static void startAntiDebug() {
        antiDebug();
    }
}
