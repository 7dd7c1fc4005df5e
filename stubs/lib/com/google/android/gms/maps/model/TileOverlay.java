/*
 * Stand-in for Google Maps' (Google Play services) TileOverlay: tiles the map draws over itself.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.tileProvider;
    }

    /** Not in the real API: for the stand-in map's drawing and for tests. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
