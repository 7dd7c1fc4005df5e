/*
 * Stand-in for Google Maps' (Google Play services) Marker: a point the map shows; it redraws the
 * map when it moves.
 */
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {

    private final View map;
    private final BitmapDescriptor icon;
    private final String title;
    private final boolean draggable;
    private LatLng position;

    public Marker(MarkerOptions options, View map) {
        this.map = map;
        this.icon = options.icon;
        this.title = options.title;
        this.draggable = options.draggable;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public String getTitle() {
        return title;
    }

    /** MarkerOptions has no snippet here: nothing sets one. */
    public String getSnippet() {
        return null;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /** Not in the real API: for the stand-in map's drawing and for tests. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
