/*
 * Tests for the My rides list and a ride's detail screen, driven through ActivityMain the way a
 * rider uses them. storeRide writes a synthetic 16-point ride straight through
 * DBManager.appendRecord, along with a one-byte snapshot file, so the tests control every figure
 * shown. openMyRides, listed and openDetail click through the screens, play their animations and
 * wait for asynchronous loading. row, text and cell read the resulting views. The Streets geocoder
 * shadow makes address lookups predictable. Several expected values, such as interval figures and
 * colours, are traced from the track's fixed spacing, timing, altitude and speed.
 */
package com.bh.premium.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.asynctasks.NewGetAddressTask;
import com.bh.premium.android.fragments.MyRoutesFragment;
import com.bh.premium.android.fragments.RouteFragment;
import com.bh.premium.android.models.MenuItemModel;
import com.bh.premium.android.models.RoutePoint;
import com.bh.premium.android.views.CustomPolyLineOverlay;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.AppDriver;
import stubs.ElevationServer;
import stubs.MenuServer;

/** My rides and a ride's detail, from Home's MY RIDES tile, as a rider uses them. */
@RunWith(RobolectricTestRunner.class)
public class MyRidesTest {

    /** The device's geocoder: each place lies on the street named after its coordinates. */
    @Implements(Geocoder.class)
    public static class Streets {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            // Three decimals in US format, so the track's ends give "43.000 -2.000 street" and
            // "43.000 -1.970 street".
            address.setAddressLine(0, String.format(Locale.US, "%.3f %.3f street", latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    // The track: 16 points 0.002° (163 m) apart eastwards, 20 s apart, 3 m higher and 2 km/h faster each
    static final int POINTS = 16;
    /**
     * The last point lies at -2.0 + 15 * 0.002 = -1.97 longitude.
     */
    static final double LAT = 43.0, LNG = -2.0, STEP = 0.002;

    private ActivityMain main;
    private AppClass app;

    @Before
    public void openMain() {
        // Location permission is granted before the activity is built, so it is already in place
        // when the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Read after setup; the tests use it for the screen tracker and the user configuration.
        app = ActivityMain.selfApp;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A ride stored as RideFragment stores it (its line in one piece), with its track's points or
     * (withPoints false) its line only.
     */
    static void storeRide(ActivityMain main, String title, String snapshot, boolean withPoints) throws Exception {
        ArrayList<RoutePoint> points = new ArrayList<>();
        ArrayList<LatLng> line = new ArrayList<>();
        // Point i sits at longitude LNG + i * STEP, at altitude 100 + 3i m, with speed 10 + 2i,
        // and 20 s after point i - 1.
        for (int i = 0; i < POINTS; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(LAT);
            location.setLongitude(LNG + i * STEP);
            location.setAltitude(100 + 3 * i);
            location.setTime(1700000000000L + i * 20000);
            RoutePoint point = new RoutePoint();
            point.setLocation(location);
            point.setSpeed(String.valueOf(10 + 2 * i));
            points.add(point);
            line.add(new LatLng(LAT, LNG + i * STEP));
        }
        ArrayList<String> polylines = new ArrayList<>();
        // The same coordinates, encoded into strings in polylines, which appendRecord stores as
        // the ride's line.
        Util.encodePoly(line, 1000, polylines);
        try (FileOutputStream out = main.openFileOutput(snapshot, 0)) {
            // A one-byte file is enough for the snapshot to exist, so its deletion can be checked.
            out.write(1);
        }
        DBManager db = new DBManager(main);
        db.openDataBase();
        // The list and detail show these figures: 2.4 km distance, 25.0 average speed, 150.0 W
        // average power, 40.0 top speed and 45.0 m ascent. Points are stored only when withPoints
        // is true.
        db.appendRecord("2.4", "0h05'00\"", "25.0", polylines, "0.0", "120.0", "150.0", "40.0", "45.0",
                snapshot, title, withPoints ? points : null);
        db.close();
    }

    static RecyclerView openMyRides(ActivityMain main) {
        main.findViewById(R.id.btn_my_rides_home).performClick();
        return listed(main);
    }

    /** My rides once it has slid in and loaded the rides. */
    static RecyclerView listed(ActivityMain main) {
        // Plays the 400 ms slide-in, waits until the progress bar is gone (the rides are loaded),
        // then plays a little more so the rows are laid out.
        AppDriver.playAnimations(main, 400);
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        AppDriver.runUntil(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE, 10000);
        AppDriver.playAnimations(main, 50);
        return list;
    }

    static View row(RecyclerView list, int position) {
        // Only positions whose view holder is currently bound can be read.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String cell(View parent, int id) {
        // Value and unit joined by a space, for example "2.4 Km".
        return text(parent.findViewById(id), R.id.tv_cell_value) + " " + text(parent.findViewById(id), R.id.tv_cell_unit);
    }

    @Test
    @Config(shadows = Streets.class)
    public void homeTileListsTheRidesWithTheirFiguresAndAddresses() throws Exception {
        // Stored without points, so the start and end addresses must come from the ride's line.
        storeRide(main, "Morning ride", "snapshot_1.png", false);
        RecyclerView list = openMyRides(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyRoutesFragment);
        assertTrue(app.getTracker().getScreensSent().contains(app.TR_ACT_HISTORY));
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("Morning ride", text(row, R.id.tv_title));
        assertEquals("2.4 Km", cell(row, R.id.ic_distance));
        assertEquals("40.0 Km/h", cell(row, R.id.ic_speed_max));
        assertEquals("150.0 W", cell(row, R.id.ic_power_avg));
        assertEquals("0h05'00\"", text(row.findViewById(R.id.ic_trip_time), R.id.tv_cell_value));
        assertEquals(View.GONE, main.findViewById(R.id.textViewNoResults).getVisibility());
        // Its own options menu, as the window builds it: no Strava token yet
        Menu menu = new PopupMenu(main, list).getMenu();
        // The PopupMenu only supplies an empty Menu; the activity fills it as the window would.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.findItem(R.id.action_connect).isVisible());
        assertFalse(menu.findItem(R.id.action_disconnect).isVisible());
        // Start and end of the ride's line, looked up and stored with it
        AppDriver.runUntil(() -> text(row, R.id.tv_start).length() > 0 && text(row, R.id.tv_destination).length() > 0, 5000);
        // The first and last points of the line, at -2.000 and -1.970.
        assertEquals("43.000 -2.000 street", text(row, R.id.tv_start));
        assertEquals("43.000 -1.970 street", text(row, R.id.tv_destination));
        DBManager db = new DBManager(main);
        db.openDataBase();
        Cursor ride = db.getHistory();
        ride.moveToFirst();
        // The looked-up addresses are also written back to the ride's history row.
        assertEquals("43.000 -2.000 street", ride.getString(ride.getColumnIndex("start_address")));
        assertEquals("43.000 -1.970 street", ride.getString(ride.getColumnIndex("end_address")));
        db.close();
    }

    @Test
    public void addressLookupOfARideWithoutStoredPointsEndsQuietly() throws Exception {
        storeRide(main, "Morning ride", "snapshot_1.png", false);
        DBManager db = new DBManager(main);
        db.openDataBase();
        Cursor ride = db.getHistory();
        ride.moveToFirst();
        // The ride's key in the history table, which the address task takes.
        int seq = ride.getInt(ride.getColumnIndex("seq"));
        db.close();
        // Its run ends with nothing to look up
        new NewGetAddressTask(main, seq).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
    }

    @Test
    public void sideMenuEntryShowsThatThereAreNoRides() throws Exception {
        MenuServer.start();
        AppDriver.startSplash();
        // The menu comes from the stub server through the splash; no rides are stored in this
        // test.
        main = AppDriver.openStartedMain().get();
        ListView menu = main.findViewById(R.id.left_drawer);
        AppDriver.runUntil(() -> menu.getAdapter().getCount() > 0, 10000);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (DbContract.ControllerTypes.CONTROLLER_MY_RIDES.equals(((MenuItemModel) menu.getAdapter().getItem(i)).controllerType))
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        }
        AppDriver.playAnimations(main, 400);
        // Once the fragment has slid in, the empty-list message must appear with the progress bar
        // gone.
        AppDriver.runUntil(() -> main.findViewById(R.id.textViewNoResults).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }

    /** Three rides, First to Third, in My rides (newest first). */
    private RecyclerView threeRidesListed() throws Exception {
        storeRide(main, "First", "snapshot_1.png", false);
        storeRide(main, "Second", "snapshot_2.png", false);
        storeRide(main, "Third", "snapshot_3.png", false);
        // Stored First to Third, so row 0 is Third and row 2 is First.
        return openMyRides(main);
    }

    @Test
    public void longPressThenDeleteRemovesTheRideItsSnapshotAndItsRowOnly() throws Exception {
        RecyclerView list = threeRidesListed();
        // Newest first; the options of the second and of the first row are opened
        row(list, 1).findViewById(R.id.fr_item).performLongClick();
        row(list, 0).findViewById(R.id.fr_item).performLongClick();
        AppDriver.playAnimations(main, 400);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ll_options).getVisibility());
        // Deletes Third, the ride in row 0.
        row(list, 0).findViewById(R.id.fr_delete).performClick();
        AppDriver.playAnimations(main, 400);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Second", text(row(list, 0), R.id.tv_title));
        // Only Third's snapshot is removed; First's remains.
        assertFalse(new File(main.getFilesDir(), "snapshot_3.png").exists());
        assertTrue(new File(main.getFilesDir(), "snapshot_1.png").exists());
        // The options stay on the row they were opened on
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ll_options).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.ll_options).getVisibility());
        DBManager db = new DBManager(main);
        db.openDataBase();
        Cursor rides = db.getHistory();
        assertEquals(2, rides.getCount());
        rides.moveToFirst();
        // The first remaining history row is now Second.
        assertEquals("Second", rides.getString(rides.getColumnIndex("title")));
        db.close();
    }

    @Test
    public void deleteTappedOnTwoRowsAtOnceRemovesEachItsOwnRideAndSnapshot() throws Exception {
        RecyclerView list = threeRidesListed();
        row(list, 0).findViewById(R.id.fr_item).performLongClick();
        row(list, 1).findViewById(R.id.fr_item).performLongClick();
        AppDriver.playAnimations(main, 400);
        // Both before either slide-out ends
        row(list, 0).findViewById(R.id.fr_delete).performClick();
        row(list, 1).findViewById(R.id.fr_delete).performClick();
        AppDriver.playAnimations(main, 400);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("First", text(row(list, 0), R.id.tv_title));
        assertFalse(new File(main.getFilesDir(), "snapshot_3.png").exists());
        assertFalse(new File(main.getFilesDir(), "snapshot_2.png").exists());
        // Only First and its snapshot remain.
        assertTrue(new File(main.getFilesDir(), "snapshot_1.png").exists());
    }

    /** Opens the stored ride's detail from My rides. */
    private RouteFragment openDetail() throws Exception {
        // Stored with points, so the detail has a track and intervals to show.
        storeRide(main, "Morning ride", "snapshot_1.png", true);
        RecyclerView list = openMyRides(main);
        row(list, 0).findViewById(R.id.fr_item).performClick();
        // 600 ms covers the transition from the list to the detail.
        AppDriver.playAnimations(main, 600);
        return (RouteFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private List<String> intervalRow(int index) {
        ViewGroup intervals = main.findViewById(R.id.intervalContainer);
        // Interval rows are built asynchronously, so the test waits up to 5000 ms for the first
        // one.
        AppDriver.runUntil(() -> intervals.getChildCount() > 0, 5000);
        View row = intervals.getChildAt(index);
        // Distance, time, speed and ascent, in that order.
        return List.of(text(row, R.id.textViewDistance), text(row, R.id.textViewTime), text(row, R.id.textViewSpeed),
                text(row, R.id.textViewAscent));
    }

    @Test
    public void rowOpensTheRideWithItsFiguresTrackAndIntervals() throws Exception {
        RouteFragment detail = openDetail();
        assertTrue(app.getTracker().getScreensSent().contains(app.TR_ACT_HIS_DETAIL));
        View page = detail.getView();
        assertEquals("Morning ride", text(page, R.id.tv_route_title));
        assertEquals("route0", page.findViewById(R.id.iv_snapshot).getTransitionName());
        // The detail gives the distance with two decimals where the list gave "2.4".
        assertEquals("2.40 Km", cell(page, R.id.hi_distance));
        assertEquals("25.0 Km/h", cell(page, R.id.hi_speed_avg));
        assertEquals("40.0 Km/h", cell(page, R.id.hi_max_speed));
        assertEquals("45.0 m", cell(page, R.id.hi_ascent));
        ViewPager pager = page.findViewById(R.id.viewpager);
        assertEquals("Graph", pager.getAdapter().getPageTitle(1));

        // The track, speed-coloured, once the map has faded in
        GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentMapLayer)).getMap();
        AppDriver.runUntil(() -> map.getTileOverlays().size() == 1, 5000);
        // The track is drawn as a single tile overlay rather than as polylines.
        assertTrue(map.getPolylines().isEmpty());
        AppDriver.playAnimations(main, 400);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fl_map).getVisibility());

        // Per km: the first km closes at 1.14 km, 7 points of 20 s later, 7 * 3 m higher, at 17 km/h on average
        assertEquals(List.of("1.1", "02'20\"", "17", "21"), intervalRow(0));
        // Three rows for 2.4 km: closing at 1.1 and 2.3 km, then the remainder.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.intervalContainer)).getChildCount());
        assertEquals("2.3", intervalRow(1).get(0));
    }

    @Test
    public void aPointStoredWithoutItsSpeedCountsAsAStopInTheIntervals() throws Exception {
        storeRide(main, "Morning ride", "snapshot_1.png", true);
        DBManager db = new DBManager(main);
        db.openDataBase();
        // Blanks the speed of point 0, whose time is 1700000000000.
        db.getWritableDatabase().execSQL("update history_route_points set speed = ? where timestamp = ?",
                new Object[]{"", "1700000000000"});
        db.close();
        row(openMyRides(main), 0).findViewById(R.id.fr_item).performClick();
        AppDriver.playAnimations(main, 600);
        // The first point's 10 km/h counts as 0
        assertEquals(List.of("1.1", "02'20\"", "15.8", "21"), intervalRow(0));
    }

    @Test
    public void intervalsGoPerMileInUsUnits() throws Exception {
        // Set before the detail opens, so its figures are built in US units.
        app.selfAppConfigure.boolUserUnit = true;
        RouteFragment detail = openDetail();
        // 2.4 km is about 1.49 miles.
        assertEquals("1.49 mi", cell(detail.getView(), R.id.hi_distance));
        // Speeds are stored in mi/h with US units; the ascent of 10 points (30 m) in feet
        assertEquals(List.of("1", "03'20\"", "20", new DecimalFormat("#.#").format(Util.MToFt(30.0))), intervalRow(0));
        // The second mile closes at the track's end, 1.49 miles shown as "1.5".
        assertEquals("1.5", intervalRow(1).get(0));
    }

    @Test
    public void chartGivesTheElevationFigures() throws Exception {
        // Serves the elevation samples the chart is built from.
        ElevationServer.start();
        View page = openDetail().getView();
        // The chart's figures are ready once the loading indicator is no longer visible.
        AppDriver.runUntil(() -> page.findViewById(R.id.loading_auto).getVisibility() != View.VISIBLE, 10000);
        // Drawn as the screen would draw it
        View chart = page.findViewById(R.id.bb_elevation);
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // The service's 16 samples from the track's start to its end
        List<Float> elevations = new ArrayList<>();
        for (int i = 0; i < POINTS; i++) {
            // STEP * (POINTS - 1) * i / (POINTS - 1) equals STEP * i, so sample i is at point i's
            // longitude.
            elevations.add((float) ElevationServer.elevation(LAT, LNG + STEP * (POINTS - 1) * i / (POINTS - 1)));
        }
        float startToEnd = elevations.get(POINTS - 1) - elevations.get(0);
        assertEquals(Math.round(startToEnd) + " m", cell(page, R.id.hi_elevation));
        assertEquals(Math.round(Collections.max(elevations)) + " m", cell(page, R.id.hi_max_elevation));
        assertEquals(Math.round(Collections.min(elevations)) + " m", cell(page, R.id.hi_min_elevation));
        // The ramp is start-to-end elevation over the stored 2.4 km (2400 m), as a percentage.
        assertEquals(new DecimalFormat("#.#").format(100f * startToEnd / 2400f) + " %", cell(page, R.id.hi_average_ramp));
    }

    @Test
    public void editedTitleIsSavedAndListed() throws Exception {
        View page = openDetail().getView();
        page.findViewById(R.id.frameLayoutEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Custom frame, then its first child group, then that group's first child: the title
        // field.
        EditText name = (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0);
        // The field opens holding the current title.
        assertEquals("Morning ride", name.getText().toString());
        name.setText("Coast ride");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Coast ride", text(page, R.id.tv_route_title));

        main.onBackPressed();
        // Back in My rides, the reloaded row shows the saved title.
        assertEquals("Coast ride", text(row(listed(main), 0), R.id.tv_title));
    }

    @Test
    public void trackRunsFromRedWhereSlowToGreenWhereFast() throws Exception {
        openDetail();
        GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentMapLayer)).getMap();
        AppDriver.runUntil(() -> map.getTileOverlays().size() == 1, 5000);
        // The colours of the track's inner points, west (slow) to east (fast), as a tile draws them
        List<Integer> colours = new ArrayList<>();
        // A canvas that draws nothing and records the paint colour of each circle in drawing
        // order.
        Canvas tile = new Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colours.add(paint.getColor());
            }
        };
        Paint gradient = new Paint();
        // Red at x = 0 to green at x = 1, clamped outside that range.
        gradient.setShader(new LinearGradient(0, 0, 1, 0, Color.RED, Color.GREEN, Shader.TileMode.CLAMP));
        ((CustomPolyLineOverlay<?>) map.getTileOverlays().get(0).getTileProvider()).renderTrail(tile, new Matrix(), gradient, new Paint(), 1, 0, 0);
        // One circle per inner point: 16 points minus the two ends gives 14.
        assertEquals(POINTS - 2, colours.size());
        // The first and last recorded colours, at the slow west end and the fast east end.
        int slow = colours.get(0), fast = colours.get(POINTS - 3);
        assertTrue(Integer.toHexString(slow), Color.red(slow) > Color.green(slow));
        assertTrue(Integer.toHexString(fast), Color.green(fast) > Color.red(fast));
    }
}
