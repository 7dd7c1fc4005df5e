/*
 * Summarises a slice of recorded RoutePoints. After setRoutePointsInInterval, calculateData fills
 * the time, speed and ascent strings from those points, while distance is only stored through its
 * setter. Each calculation reads the list on its own, so their order does not matter, and each
 * falls back to a zero string when there are fewer than two points. selfApp supplies the unit
 * setting, used only for ascent.
 */
package com.bh.premium.android.models;

import android.location.Location;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class HistoryInterval {
    private String distance;
    private ArrayList<RoutePoint> routePointsInInterval;
    private String ascent;
    private String speed;
    private String time;
    /**
     * May be null; then ascent is never converted.
     */
    private AppClass selfApp;

    public HistoryInterval(AppClass selfApp) {
        this.selfApp = selfApp;
    }

    public String getAscent() { return ascent; }
    public void setAscent(String ascent) { this.ascent = ascent; }
    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }
    public String getSpeed() { return speed; }
    public void setSpeed(String speed) { this.speed = speed; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public ArrayList<RoutePoint> getRoutePointsInInterval() { return routePointsInInterval; }
    public void setRoutePointsInInterval(ArrayList<RoutePoint> routePointsInInterval) {
        this.routePointsInInterval = routePointsInInterval;
    }

    public void calculateData()
    {
        // With no list the three result fields keep their earlier values, which are null on a new
        // instance.
        if (routePointsInInterval == null) {
            return;
        }

        calculateIntervalTime();
        calculateSpeed();
        calculateAscent();
    }

    /**
     * Uses only the first and last timestamps, so points must be in time order. Minutes and
     * seconds are the remainders after removing whole hours and minutes: under an hour 125000 ms
     * gives 02'05", and from an hour up 3725000 ms gives 01h02'05".
     */
    private void calculateIntervalTime()
    {
        if (routePointsInInterval == null || routePointsInInterval.size() <= 1) {
            time = "00h00\'00\"";
            return;
        }
        long startTime = routePointsInInterval.get(0).getTimeStamp();
        long endTime = routePointsInInterval.get(routePointsInInterval.size() - 1).getTimeStamp();
        long duration = endTime - startTime;

        if (duration > 0) {
            if (duration < 3600000) {
                time = String.format("%02d\'%02d\"", TimeUnit.MILLISECONDS.toMinutes(duration),
                        TimeUnit.MILLISECONDS.toSeconds(duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
            } else {
                time = String.format("%02dh%02d\'%02d\"", TimeUnit.MILLISECONDS.toHours(duration),
                        TimeUnit.MILLISECONDS.toMinutes(duration) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                        TimeUnit.MILLISECONDS.toSeconds(duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
            }
        } else {
            // A zero or negative span, as with equal or out-of-order end timestamps, gets the same
            // zero string as a too-short list.
            time = "00h00\'00\"";
        }
    }

    /**
     * Averages the stored speed of every point, including the first. Float.parseFloat throws on a
     * null, empty or non-numeric speed. The points already hold mi/h when boolUserUnit was set
     * (RideService), so no conversion is made. The result is formatted with at most one decimal:
     * 12.34 becomes "12.3" and 0 becomes "0".
     */
    private void calculateSpeed() {
        if (routePointsInInterval == null || routePointsInInterval.size() <= 1) {
            // This fallback is "0.0" while the formatter below prints "0", so callers may see
            // either string for a zero speed.
            speed = "0.0";
            return;
        }
        float speedSum = 0;
        for(RoutePoint point : routePointsInInterval){
            speedSum += Float.parseFloat(point.getSpeed());
        }
        float avgSpeed = speedSum / routePointsInInterval.size();
        speed = new DecimalFormat("#.#").format(avgSpeed);
    }

    /**
     * Net change from first to last point, not a sum of climbs: altitudes 100 then 85 give "-15",
     * whatever happened between them.
     */
    private void calculateAscent()
    {
        if (routePointsInInterval == null || routePointsInInterval.size() <= 1) {
            ascent = "0.0";
            return;
        }
        Location firstLocation = routePointsInInterval.get(0).getLocation();
        Location lastLocation = routePointsInInterval.get(routePointsInInterval.size() - 1).getLocation();
        double altitude1 = firstLocation.getAltitude();
        double altitude2 = lastLocation.getAltitude();
        double temp_ascent = altitude2 - altitude1;

        // Without the unit flag the difference stays in metres, as Location reports altitude; with
        // it, the value is passed through Util.MToFt.
        if (selfApp != null && selfApp.selfAppConfigure.boolUserUnit) {
            temp_ascent = Util.MToFt(temp_ascent);
        }
        ascent = new DecimalFormat("#.#").format(temp_ascent);
    }
}
