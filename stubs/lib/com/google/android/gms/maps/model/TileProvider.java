/*
 * Stand-in for Google Maps' (Google Play services) TileProvider: the images of a tile overlay, by
 * tile x, y (from the top left of the world) and zoom level.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
