/*
 * Robolectric tests that drive the ride screen of ActivityMain through its mode menu: GPS route
 * planning on a map, the heart-rate and competitor pickers, the ascent chart, and the parsing of a
 * directions answer. Before each test, openTheRide starts the stub directions and elevation
 * servers, runs the ride service and opens the ride from home. Tests then click through helpers
 * such as chooseMode, put and planRoute, and check the state held on the shared AppClass instance.
 * After each test, stopTheTimer stops the service's timer if it is still running.
 */
package com.bh.premium.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.fragments.RideFragment;
import com.bh.premium.android.fragments.RouteSelectionFragment;
import com.bh.premium.android.fragments.SeekbarFragment;
import com.bh.premium.android.services.RideService;
import com.bh.premium.android.views.BBDrawOverChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.AppDriver;
import stubs.DirectionsServer;
import stubs.ElevationServer;

/** The ride's modes and the route planning, from the ride's mode menu. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanTest {

    /**
     * VIA lies 0.01° north of START, about 1.1 km. END lies 0.01° east of VIA, about 0.8 km at
     * this latitude, so the planned route turns once.
     */
    private static final LatLng START = new LatLng(43.0, -2.0), VIA = new LatLng(43.01, -2.0), END = new LatLng(43.01, -1.99);

    private ServiceController<RideService> service;
    private ActivityMain main;
    private AppClass app;

    @Before
    public void openTheRide() throws Exception {
        DirectionsServer.start();
        ElevationServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = AppDriver.runRideService();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // selfApp is a static field that the activity fills in, so it is read only after setup().
        app = ActivityMain.selfApp;
        // The main looper is idled so work posted during setup has run before the home ride button
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_ride_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The service's timer thread would go on into the next test
    @After
    public void stopTheTimer() {
        if (service.get().isTimerRunning())
            service.get().stopTimer();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * This opens the mode menu and plays 400 ms of animation so the options can be clicked. It
     * plays the same time again after the choice so the menu's closing and the screen change
     * finish.
     */
    private void chooseMode(int option) {
        main.findViewById(R.id.iv_shuffle).performClick();
        AppDriver.playAnimations(main, 400);
        main.findViewById(option).performClick();
        AppDriver.playAnimations(main, 400);
    }

    private GoogleMap planMap() {
        // The result is null until the shown fragment has its map fragment, which is why planRoute
        // polls for it.
        return ((SupportMapFragment) shown().getChildFragmentManager().findFragmentById(R.id.fragmentMapLayer)).getMap();
    }

    /** A flag, then a tap on the map; waits for the route when one is asked for. */
    private void put(int flag, LatLng at) {
        main.findViewById(flag).performClick();
        planMap().performMapClick(at);
        // This waits up to 10 s for the latest dialog to be gone or hidden, which covers a route
        // request that shows one. If no dialog was ever shown, it returns at once.
        AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    private Marker marker(String title) {
        // The search is linear by title. A missing title fails the test and names the title.
        for (Marker marker : planMap().getMarkers()) {
            if (marker.getTitle().equals(title))
                return marker;
        }
        throw new AssertionError("No marker " + title);
    }

    private void removePoint(String title) {
        // Clicking the marker opens its info window, and clicking that window removes the point.
        planMap().performMarkerClick(marker(title));
        planMap().getInfoWindow().performClick();
    }

    private static float metres(LatLng a, LatLng b) {
        // distanceBetween writes the distance in metres into results[0].
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }

    /** GPS mode without a plan opens the route selection: start, destination, a point between, confirm. */
    private void planRoute() {
        chooseMode(R.id.fl_mode_gps);
        AppDriver.runUntil(() -> shown() instanceof RouteSelectionFragment && planMap() != null, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        // The flags go in the order start, destination, then intermediate. The test that follows
        // expects the intermediate to sit between the two, not after the destination.
        put(R.id.rl_start_flag, START);
        put(R.id.rl_destination_flag, END);
        put(R.id.rl_intermediate_flag, VIA);
        // This confirms the selected route, which returns to the ride screen.
        main.findViewById(R.id.fl_selected_route).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plannedRouteReturnsToTheRideInGpsModeWithItsDistance() {
        planRoute();
        assertTrue(shown() instanceof RideFragment);
        assertEquals(RideFragment.OP_MODE_GPS, app.opMode);
        // VIA was added last but is stored second, between START and END.
        assertEquals(Arrays.asList(START, VIA, END), Arrays.asList(app.listPlanPoint.get(0).first, app.listPlanPoint.get(1).first, app.listPlanPoint.get(2).first));
        // Each leg's km from the directions, the plan's along the route drawn
        assertEquals(metres(START, VIA) / 1000, app.listPlanPoint.get(1).second, 0.005);
        // The tolerance is 0.005 km, so each leg must match the straight distance within 5 m.
        assertEquals(metres(VIA, END) / 1000, app.listPlanPoint.get(2).second, 0.005);
        // The plan's total is the sum of both legs, about 1.1 + 0.8 ≈ 1.9 km.
        assertEquals((metres(START, VIA) + metres(VIA, END)) / 1000, app.floatPlanDistance, 0.005);
        // Before riding, nothing has been covered, so the distance to go equals the full plan
        // exactly.
        assertEquals(app.floatPlanDistance, app.floatDistanceToGo, 0);
        // With a plan, the ride pager has three pages, and index 2 is the ascent page used in a
        // later test.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void gpsRideCountsTheRouteDownAndDrawsItsPassedPart() {
        planRoute();
        // With the plan, GPS is chosen in place again after Manual
        chooseMode(R.id.fl_mode_manual);
        chooseMode(R.id.fl_mode_gps);
        assertEquals(RideFragment.OP_MODE_GPS, app.opMode);
        // Choosing the mode paused the ride: play resumes it
        main.findViewById(R.id.ib_play_pause).performClick();
        // This waits until the trip clock has counted a second, to be sure the ride is running
        // before fixes arrive.
        AppDriver.runUntil(() -> app.intTripTime >= 1, 5000);

        List<LatLng> route = app.RoutingPoints;
        // The fix indices are a third, a half, and three before the end of the route. For 30
        // points they are 10, 15 and 27.
        int[] at = {route.size() / 3, route.size() / 2, route.size() - 3};
        float toGo = 0;
        // toGo adds every segment after point at[0], which is the distance expected once the rider
        // stands on that point.
        for (int i = at[0] + 1; i < route.size(); i++) {
            toGo += metres(route.get(i - 1), route.get(i)) / 1000;
        }
        // The fixes go in route order, so each one is further along than the last.
        for (int i : at) {
            AppDriver.gpsFix(route.get(i).latitude, route.get(i).longitude, 5);
            // The first fix away from the start: what is left of the route, its last segment too
            if (i == at[0])
                assertEquals(toGo, app.floatDistanceToGo, 0.001);
        }
        // The passed part is the light-red polyline on the map of the ride pager's second
        // fragment.
        List<LatLng> passed = null;
        for (Polyline line : ((SupportMapFragment) shown().getChildFragmentManager().getFragments().get(1)
                .getChildFragmentManager().findFragmentByTag("mapFragment")).getMap().getPolylines()) {
            if (line.getColor() == main.getResources().getColor(R.color.light_red))
                passed = line.getPoints();
        }
        // After the fix at at[2], the passed line ends on the route point just before it.
        assertEquals(route.get(at[2] - 1), passed.get(passed.size() - 1));
    }

    @Test
    public void pointsAreCappedRemovedAndMoved() {
        chooseMode(R.id.fl_mode_gps);
        AppDriver.runUntil(() -> shown() instanceof RouteSelectionFragment && planMap() != null, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's own list is held by reference, so the assertions below see each change as
        // it happens.
        List<Pair<LatLng, Float>> points = ((RouteSelectionFragment) shown()).localListPlanPoint;
        put(R.id.rl_start_flag, START);
        put(R.id.rl_destination_flag, END);
        // Nine intermediates at 43.001 … 43.009 are added after a start and a destination, 11
        // points in all.
        for (int i = 1; i <= 9; i++) {
            put(R.id.rl_intermediate_flag, new LatLng(43.0 + i * 0.001, -2.0));
        }
        // Ten points at most with the free key
        assertEquals(10, points.size());
        // The cap keeps 10 points: START, 43.001 … 43.008 and END, so the ninth intermediate,
        // 43.009, is not added.
        assertEquals(new LatLng(43.008, -2.0), points.get(8).first);

        // A new destination after the old one's removal keeps the start
        removePoint(main.getString(R.string.route_selection_destination));
        // The new destination takes the last slot, index 9, after the eight intermediates.
        put(R.id.rl_destination_flag, VIA);
        assertEquals(START, points.get(0).first);
        assertEquals(VIA, points.get(9).first);

        // Intermediate numbers match list indices because the start holds index 0, so "3" is
        // points.get(3).
        planMap().performMarkerDrag(marker(main.getString(R.string.route_selection_intermediate) + " 3"), END);
        assertEquals(END, points.get(3).first);

        // Without start and destination (cleared from the menu) the last point can go and move
        shadowOf(main).clickMenuItem(R.id.action_clear_route);
        // After the clear, intermediate flags are the only points: START becomes "1" and VIA
        // becomes "2".
        put(R.id.rl_intermediate_flag, START);
        put(R.id.rl_intermediate_flag, VIA);
        removePoint(main.getString(R.string.route_selection_intermediate) + " 2");
        assertEquals(1, points.size());
        planMap().performMarkerDrag(marker(main.getString(R.string.route_selection_intermediate) + " 1"), END);
        assertEquals(END, points.get(0).first);

        // Back: a new ride, no plan taken
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof RideFragment);
        assertTrue(app.listPlanPoint.isEmpty());
    }

    @Test
    public void heartRateMaximumIsSavedAndCancelRestoresTheMode() {
        chooseMode(R.id.fl_mode_hr);
        assertTrue(shown() instanceof SeekbarFragment);
        ((SeekBar) main.findViewById(R.id.sb_value_selected)).setProgress(170 - 80);
        main.findViewById(R.id.fl_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof RideFragment);
        assertEquals(RideFragment.OP_MODE_HR, app.opMode);
        // The in-memory value is zeroed and then reloaded, so 170 can only come from what was
        // saved.
        app.selfAppConfigure.intRideHRMaxSet = 0;
        app.selfAppConfigure.doLoadAPPConfigure();
        assertEquals(170, app.selfAppConfigure.intRideHRMaxSet);

        // With HR mode already set, the menu is left through Manual so that choosing HR opens the
        // picker again.
        chooseMode(R.id.fl_mode_manual);
        chooseMode(R.id.fl_mode_hr);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof RideFragment);
        // Back from the picker cancels it, so the mode chosen just before, Manual, is kept.
        assertEquals(RideFragment.OP_MODE_MANUAL, app.opMode);
        assertEquals(170, app.selfAppConfigure.intRideHRMaxSet);
    }

    @Test
    public void competitorSpeedIsPickedInMilesWithUsUnits() {
        // US units are turned on before the picker opens, so its values are shown in miles.
        app.selfAppConfigure.boolUserUnit = true;
        // A two-point plan is put in place directly, without the planning screen.
        app.listPlanPoint = new ArrayList<>(Arrays.asList(new Pair<>(START, 0f), new Pair<>(END, 1f)));
        chooseMode(R.id.fl_mode_competitor);
        assertEquals("15", ((TextView) main.findViewById(R.id.tv_value_selected)).getText().toString());
        assertEquals("28", ((TextView) main.findViewById(R.id.tv_max)).getText().toString());
        ((SeekBar) main.findViewById(R.id.sb_value_selected)).setProgress(20 - 3);
        main.findViewById(R.id.fl_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.competitorMode);
        // The speed is stored in km: 20 mi × 1.609 ≈ 32.2, which becomes 32.
        assertEquals(32, app.intCompetitorSpeed);
        // The ride screen shows the speed back in miles, "20".
        assertEquals("20", ((TextView) main.findViewById(R.id.textViewCompetitorSpeed)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_competitor).getVisibility());

        // Riding in GPS mode (in place, with the plan), a route change to none, confirmed, leaves GPS mode too
        chooseMode(R.id.fl_mode_gps);
        // Play and then pause bring up the pause menu that holds the route change.
        main.findViewById(R.id.ib_play_pause).performClick();
        main.findViewById(R.id.ib_play_pause).performClick();
        AppDriver.playAnimations(main, 400);
        main.findViewById(R.id.fl_pause_change_route).performClick();
        AppDriver.playAnimations(main, 400);
        main.findViewById(R.id.fl_no_route).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RideFragment.OP_MODE_MANUAL, app.opMode);
    }

    @Test
    public void ascentPageChartsTheRouteProfileAndZooms() {
        planRoute();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        BBDrawOverChart chart = main.findViewById(R.id.selfDrawOverChartView);
        AppDriver.runUntil(() -> !app.altitudes.isEmpty(), 10000);
        // The first altitude is the elevation at the route's start.
        assertEquals(ElevationServer.elevation(START.latitude, START.longitude), app.altitudes.get(0), 0.01);
        assertEquals(Collections.max(app.altitudes), chart.getMaxElevation(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the chart has been laid out at the width it asked for.
        assertEquals(chart.getLayoutParams().width, chart.getWidth());

        // The zoom steps are measured against this first width, within 1 px: double after the menu
        // item, triple after a long click.
        int width = chart.getLayoutParams().width;
        shadowOf(main).clickMenuItem(R.id.action_zoom);
        assertEquals(2 * width, chart.getLayoutParams().width, 1);
        chart.performLongClick();
        assertEquals(3 * width, chart.getLayoutParams().width, 1);
    }

    @Test
    public void riderIsMarkedOnTheProfileWhereHeIsOnTheRouteAndWhereHeLeftItWhenBesideIt() {
        // A straight route north, 11 points 111 m apart; the rider has passed the third point
        app.RoutingPoints = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            app.RoutingPoints.add(new LatLng(43.0 + i * 0.001, -2.0));
        }
        // Index 1 is the first point passed and index 2 the latest, so the rider is past the third
        // point.
        app.RoutingPassFirstIndex = 1;
        app.RoutingPassIndex = 2;
        // The chart is built without attributes or a parent, and its size comes only from the
        // layout call below.
        BBDrawOverChart chart = new BBDrawOverChart(main, null);
        // 980 px of chart for 49 points, 20 px apart from x = 60
        chart.layout(0, 0, 1060, 400);
        // The profile has 49 altitudes, 100 … 148 m, which gives 48 intervals across the chart.
        ArrayList<Float> profile = new ArrayList<>();
        for (int i = 0; i < 49; i++) {
            profile.add(100f + i);
        }
        // Ten segments of 0.001° latitude give about 1.11 km of route.
        float km = metres(app.RoutingPoints.get(0), app.RoutingPoints.get(10)) / 1000;
        chart.doSetChartValue(profile, new ArrayList<>(), km, "KM", "M", true);

        // On the route 50 m past the sixth point: 5.45 of 10 segments, the 26th point
        assertEquals(60 + 26 * 20, markX(chart, 43.005 + 0.00045, -2.0), 0.5);
        // 100 m east of the sixth point: nearer to it than its segment is long, but off the
        // route, so the mark stays at the third point passed (2 of 10 segments)
        assertEquals(60 + 9 * 20, markX(chart, 43.005, -2.0 + 0.00123), 0.5);
    }

    /** The x of the rider's mark that the chart draws for a rider at the given place. */
    private static float markX(BBDrawOverChart chart, double latitude, double longitude) {
        // The rider is a plain GPS-provider Location that carries only a latitude and a longitude.
        Location rider = new Location(LocationManager.GPS_PROVIDER);
        rider.setLatitude(latitude);
        rider.setLongitude(longitude);
        chart.doUpdateChartOP(0, 0, rider);
        List<Float> marks = new ArrayList<>();
        // The canvas records the x of every circle instead of drawing it, and the first circle
        // drawn is taken as the rider's mark.
        chart.draw(new Canvas(Bitmap.createBitmap(1060, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                marks.add(cx);
            }
        });
        return marks.get(0);
    }

    @Test
    public void profileSamplesEachPolylineByItsLengthWithinTheFreeBudget() {
        // The longest of 150 points gets the 100 samples of the free key, one half as long 50
        List<LatLng> longest = new ArrayList<>(), half = new ArrayList<>();
        // The points are 0.0002° apart, about 22 m, so 149 segments make about 3.3 km.
        for (int i = 0; i < 150; i++) {
            longest.add(new LatLng(43.0 + i * 0.0002, -2.0));
        }
        // The second line runs 0.0149° north, about 1.66 km, which is half of the first line's
        // 0.0298°.
        half.add(new LatLng(43.1, -2.0));
        half.add(new LatLng(43.1149, -2.0));
        app.RoutingPolylines = new ArrayList<>();
        Util.encodePoly(new ArrayList<>(longest), 1000, app.RoutingPolylines);
        Util.encodePoly(new ArrayList<>(half), 1000, app.RoutingPolylines);
        app.altitudes = new ArrayList<>();
        BBDrawOverChart chart = new BBDrawOverChart(main, null);
        // The elevation task runs on its own, with a progress bar that is never attached to a
        // screen.
        new ElevationAsyncTask(chart, app, new android.support.v4.widget.ContentLoadingProgressBar(main)).execute();
        AppDriver.runUntil(() -> !app.altitudes.isEmpty(), 10000);
        // The two lines get 100 + 50 altitudes, with one either way allowed for rounding.
        assertEquals(150, app.altitudes.size(), 1);
        // The samples include each line's ends: the first altitude is the first line's start and
        // the last is the second line's end.
        assertEquals(ElevationServer.elevation(43.0, -2.0), app.altitudes.get(0), 0.01);
        assertEquals(ElevationServer.elevation(43.1149, -2.0), app.altitudes.get(app.altitudes.size() - 1), 0.01);
    }

    @Test
    public void directionsGiveEachLegsKmToItsStopAndTheStepsPolylines() throws Exception {
        // The answer has two legs, 2350 m and 800 m, and three step polylines, "a" and "b" in the
        // first leg and "c" in the second.
        String json = "{\"routes\":[{\"legs\":["
                + "{\"distance\":{\"value\":2350},\"steps\":[{\"polyline\":{\"points\":\"a\"}},{\"polyline\":{\"points\":\"b\"}}]},"
                + "{\"distance\":{\"value\":800},\"steps\":[{\"polyline\":{\"points\":\"c\"}}]}]}],\"status\":\"OK\"}";
        // The -1 km values only mark stops whose distance has yet to be filled in by the parse.
        ArrayList<Pair<LatLng, Float>> stops = new ArrayList<>(Arrays.asList(new Pair<>(START, 0f), new Pair<>(VIA, -1f), new Pair<>(END, -1f)));
        // The step polylines come back in leg order and then step order within each leg.
        assertEquals(Arrays.asList("a", "b", "c"), new DirectionsJSONParser().parse(new JSONObject(json), stops));
        assertEquals(0f, stops.get(0).second, 0);
        // The first leg's 2350 m gives VIA 2.35 km, and the second leg gives END 0.8 km.
        assertEquals(2.35f, stops.get(1).second, 0.0001);
        assertEquals(0.8f, stops.get(2).second, 0.0001);
        // The parse changes only the km of a stop and leaves its place as it was.
        assertEquals(VIA, stops.get(1).first);
    }
}
