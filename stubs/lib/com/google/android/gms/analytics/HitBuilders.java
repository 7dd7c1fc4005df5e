/*
 * Stand-in for Google Analytics' hit builders (Google Play services): a hit is a map of
 * parameters, as in the measurement protocol.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    static final String HIT_TYPE = "&t";
    static final String SCREEN_VIEW = "screenview";

    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(HIT_TYPE, SCREEN_VIEW);
            return hit;
        }
    }
}
