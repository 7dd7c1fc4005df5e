/*
 * Stand-in for Google Analytics' Tracker (Google Play services). It keeps the screen views it is
 * sent instead of posting them to Google's servers.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String screenName;
    private final List<String> screensSent = Collections.synchronizedList(new ArrayList<String>());

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** A screen view hit records the current screen name. */
    public void send(Map<String, String> hit) {
        if (HitBuilders.SCREEN_VIEW.equals(hit.get(HitBuilders.HIT_TYPE))) {
            screensSent.add(screenName);
        }
    }

    /** The screen names sent so far, oldest first. */
    public List<String> getScreensSent() {
        return new ArrayList<>(screensSent);
    }
}
