/*
 * Stand-in for Google Maps' (Google Play services) Polyline: a line the map shows; it redraws the
 * map when its points change.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final View map;
    private final float width;
    private final int color;
    private List<LatLng> points;

    public Polyline(PolylineOptions options, View map) {
        this.map = map;
        this.width = options.width;
        this.color = options.color;
        this.points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /** Copies the points, as the real polyline does. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        map.invalidate();
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
