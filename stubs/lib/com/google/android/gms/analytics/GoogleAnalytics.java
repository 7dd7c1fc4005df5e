/*
 * Stand-in for Google Analytics' client (Google Play services), which needs the Play services app
 * and Google's servers. It hands out trackers that keep what they are sent on this device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's settings (res/xml/tracking.xml); nothing here reads them. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
