/*
 * Stand-in for the Flurry analytics service: the served versions have no
 * onStartSession(Context, String). It sends nothing; it keeps whether a session is open.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static boolean sessionOpen = false;

    public static void onStartSession(Context context, String apiKey) {
        sessionOpen = true;
    }

    public static void onEndSession(Context context) {
        sessionOpen = false;
    }
}
