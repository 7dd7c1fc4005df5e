/*
 * Stand-in for Google Maps' GoogleMap (Google Play services). The real map is a renderer fed by
 * Google's servers; this one keeps what the app gives it (markers, polylines, tile overlays,
 * camera, padding, map type, listeners) and draws it plainly on its view: a ground colour by map
 * type, the tiles, the lines and the markers, in the Web Mercator projection of its camera. The
 * my-location layer follows the platform LocationManager (GPS). The perform... methods are what a
 * user does on the map, which the real map makes out of touches; tests call them.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout view;
    private final TextView myLocationButton;
    private final float density;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean myLocationEnabled;
    private Location myLocation;
    private View infoWindow;

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerDragListener markerDragListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMapLoadedCallback mapLoadedCallback;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            view.invalidate();
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        view = new FrameLayout(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas);
            }
        };
        view.setWillNotDraw(false);
        myLocationButton = new TextView(context);
        myLocationButton.setText("ME");
        myLocationButton.setTextColor(Color.BLACK);
        myLocationButton.setBackgroundColor(Color.WHITE);
        int pad = Math.round(8 * density);
        myLocationButton.setPadding(pad, pad, pad, pad);
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performMyLocationButtonClick();
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    View getView() {
        return view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        ((FrameLayout.LayoutParams) myLocationButton.getLayoutParams()).setMargins(0, top, right, 0);
        myLocationButton.requestLayout();
        view.invalidate();
    }

    /** Turns the my-location layer on or off: it listens to the platform's GPS fixes. */
    @SuppressWarnings("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        } else if (!enabled && myLocationEnabled) {
            manager.removeUpdates(locationListener);
        }
        myLocationEnabled = enabled;
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last fix of the my-location layer, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    /** Removes every marker, polyline and tile overlay. */
    public void clear() {
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
        hideInfoWindow();
        view.invalidate();
    }

    /**
     * Google Maps' GoogleMap offers no getter for what was added; these copies (like the two
     * below) let tests see the markers, polylines and overlays, and changing a returned list
     * changes nothing on the map.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fit(update.bounds, update.padding);
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (update.zoom != null) {
                zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
            }
        }
        view.invalidate();
    }

    /** Moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Moves at once; the callback hears of the end from the main looper, as after an animation. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        // onCancel is never called here, since a move that ends at once cannot be interrupted,
        // whereas Google Maps calls it when another camera change cuts an animation short.
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /** The map has nothing to fetch, so it is rendered: the callback comes once, from the main looper. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mapLoadedCallback == callback) {
                        mapLoadedCallback = null;
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    /** Draws the map's view into a bitmap and hands it over from the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                        Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** A tap on the map away from markers: closes the info window. */
    public void performMapClick(LatLng point) {
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** A tap on a marker: unless the listener takes it, the camera centres on it and its info window opens. */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        showInfoWindow(marker);
    }

    /** The open info window (a tap on it reaches the info window listener), or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    /** A long press on a draggable marker, moved to a point and let go. */
    public void performMarkerDrag(Marker marker, LatLng to) {
        if (!marker.isDraggable()) {
            return;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (markerDragListener != null) {
            // One onMarkerDrag call stands for the stream of them that Google Maps sends while a
            // marker is moved.
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    /** The my-location button: unless the listener takes it, the camera centres on the last fix. */
    public void performMyLocationButtonClick() {
        if ((myLocationButtonClickListener == null || !myLocationButtonClickListener.onMyLocationButtonClick())
                && myLocation != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
        }
    }

    private void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null) {
                // Without an adapter, a marker with no title has no info window
                if (marker.getTitle() == null) {
                    return;
                }
                TextView title = new TextView(context);
                title.setTextColor(Color.BLACK);
                title.setText(marker.getTitle());
                contents = title;
            }
            FrameLayout frame = new FrameLayout(context);
            frame.setBackgroundColor(Color.WHITE);
            int pad = Math.round(8 * density);
            frame.setPadding(pad, pad, pad, pad);
            frame.addView(contents);
            window = frame;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        // Above the marker, which the camera has just centred
        window.setTranslationY(-48 * density);
        // The window stays a live view on top of the map, where Google Maps draws it as an image,
        // so views inside it can take touches of their own here.
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = window;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
    }

    // Web Mercator: the world is a square of side 1, x from the west, y from the north
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** Side of the world in pixels at the camera's zoom: 256 dp at zoom 0. */
    private double worldSize() {
        return 256 * density * Math.pow(2, zoom);
    }

    private PointF toScreen(LatLng point) {
        double world = worldSize();
        float centreX = paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2f;
        float centreY = paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2f;
        return new PointF((float) ((x(point.longitude) - x(target.longitude)) * world + centreX),
                (float) ((y(point.latitude) - y(target.latitude)) * world + centreY));
    }

    private void fit(LatLngBounds bounds, int padding) {
        // Bounds that cross the 180th meridian give east below west, so the span is negative and
        // the zoom is left alone, whereas Google Maps fits such bounds across the meridian.
        double west = x(bounds.southwest.longitude), east = x(bounds.northeast.longitude);
        double north = y(bounds.northeast.latitude), south = y(bounds.southwest.latitude);
        target = new LatLng(latitude((north + south) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double width = view.getWidth() - paddingLeft - paddingRight - 2 * padding;
        double height = view.getHeight() - paddingTop - paddingBottom - 2 * padding;
        double scale = Math.min(width / ((east - west) * 256 * density), height / ((south - north) * 256 * density));
        // A view not yet laid out gives a width of zero or less, so only the target moves and the
        // zoom stays; Google Maps throws IllegalStateException for this update before the map has
        // a size.
        if (scale > 0) {
            zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        }
    }

    private void drawMap(Canvas canvas) {
        canvas.drawColor(mapType == MAP_TYPE_HYBRID ? 0xff2e4a2e : 0xffe8e4d8);
        for (TileOverlay overlay : tileOverlays) {
            drawTiles(canvas, overlay.getTileProvider());
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : polylines) {
            Path path = new Path();
            for (LatLng point : line.getPoints()) {
                PointF p = toScreen(point);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        if (myLocationEnabled && myLocation != null) {
            PointF p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setColor(0xff1e88e5);
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }
        for (Marker marker : markers) {
            PointF p = toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null
                    : BitmapFactory.decodeResource(context.getResources(), marker.getIcon().getResourceId());
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y, 8 * density, paint);
            }
        }
    }

    /** The overlay's tiles at the zoom level nearest the camera's, each scaled to its place. */
    private void drawTiles(Canvas canvas, TileProvider provider) {
        int level = Math.round(zoom);
        int count = 1 << level;
        double size = worldSize() / count;
        PointF origin = toScreen(new LatLng(latitude(0), -180));
        int firstX = (int) Math.max(0, Math.floor(-origin.x / size));
        int lastX = (int) Math.min(count - 1, Math.floor((view.getWidth() - origin.x) / size));
        int firstY = (int) Math.max(0, Math.floor(-origin.y / size));
        int lastY = (int) Math.min(count - 1, Math.floor((view.getHeight() - origin.y) / size));
        // Tiles are drawn for one copy of the world only, while Google Maps repeats the world east
        // and west at low zoom.
        for (int tileX = firstX; tileX <= lastX; tileX++) {
            for (int tileY = firstY; tileY <= lastY; tileY++) {
                Tile tile = provider.getTile(tileX, tileY, level);
                Bitmap bitmap = tile == null || tile.data == null ? null
                        : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                if (bitmap != null) {
                    float left = (float) (origin.x + tileX * size), top = (float) (origin.y + tileY * size);
                    canvas.drawBitmap(bitmap, null, new RectF(left, top, (float) (left + size), (float) (top + size)), null);
                }
            }
        }
    }
}
