/*
 * Stand-in for Google Maps' (Google Play services) BitmapDescriptor: the image of a marker, here
 * a drawable resource that the map decodes when it draws.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Not in the real API: for the stand-in map's drawing and for tests. */
    public int getResourceId() {
        return resourceId;
    }
}
