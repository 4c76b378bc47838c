/*
 * Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics (not available here).
 * The app only obtains the instance (IntroActivity); nothing is recorded or sent.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    /**
     * Context is ignored in this stub, unlike Firebase, which uses it.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new FirebaseAnalytics();
        return sInstance;
    }
}
