/*
 * Drives a started RideService directly under Robolectric and checks what it keeps in the shared
 * AppClass: the distance and track built from GPS fixes, the ascent, the per-second speed average
 * and competitor distance, the assistance output in each mode, and the round trip of a track
 * through Util's encoding. Setup grants fine location, marks a ride as routing and not paused,
 * starts the service and then its timer. Each test feeds fixes or waits whole trip seconds, and
 * teardown stops the timer.
 */
package com.bh.premium.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.bh.premium.android.fragments.RideFragment;
import com.bh.premium.android.services.RideService;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.AppDriver;

/** What RideService works out while a ride runs, and the saved track's encoding. */
@RunWith(RobolectricTestRunner.class)
public class RideRulesTest {

    /**
     * The running application, whose fields the service reads and writes; tests set their inputs
     * and read the results here.
     */
    private AppClass app;
    private ServiceController<RideService> controller;
    private RideService service;

    @Before
    public void ride() {
        // Granted first, so the service is created with location permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app = (AppClass) RuntimeEnvironment.getApplication();
        // Set before the service runs, so it starts into a ride that is routing and not paused.
        app.isRouting = true;
        app.isPaused = false;
        controller = AppDriver.runRideService();
        service = controller.get();
        // Runs the work the service's start posted to the main thread before its timer is started.
        shadowOf(Looper.getMainLooper()).idle();
        service.startTimer();
    }

    // The service's timer thread would go on into the next test
    @After
    public void stopTheTimer() {
        // Guarded so that a test whose timer has already stopped skips stopTimer.
        if (service.isTimerRunning())
            service.stopTimer();
    }

    private void runSeconds(int seconds) {
        // Waits for trip time to reach its current value plus seconds, with 3 s of margin:
        // runSeconds(1) at trip time 5 waits until 6, for at most 4000 ms.
        int end = app.intTripTime + seconds;
        AppDriver.runUntil(() -> app.intTripTime >= end, seconds * 1000 + 3000);
    }

    @Test
    public void distanceAddsAccurateMovesOfOverTenMetres() {
        AppDriver.gpsFix(43.0, -2.0, 5);
        AppDriver.gpsFix(43.0, -2.0001, 5);   // 8 m: waits for a longer move
        AppDriver.gpsFix(43.0, -2.0003, 5);   // 24 m from the first fix
        AppDriver.gpsFix(43.0, -2.0013, 80);  // too inaccurate
        AppDriver.gpsFix(43.0, -2.0006, 5);   // 24 m more
        // Expected total: the straight distance from the first fix to the last accepted one, about
        // 49 m at 43 N, which the service keeps in km; 0.0005 km allows half a metre.
        float[] metres = new float[1];
        Location.distanceBetween(43.0, -2.0, 43.0, -2.0006, metres);
        assertEquals(metres[0] / 1000, app.floatDistanceTotal, 0.0005);
        // The three accepted fixes: the first one, -2.0003 and -2.0006.
        assertEquals(3, app.trayectoRealizado.size());
    }

    @Test
    public void ascentOfARideStartedWithoutAltitudeCountsFromItsFirstReading() throws Exception {
        // No data either, so the missing altitude cannot be looked up
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The pool that AsyncTask work runs on; its task count shows whether another altitude
        // lookup was queued.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Altitude 0 means no altitude was given.
        service.onLocationChanged(fix(-2.0, 0));
        // Counted after the first fix, so only lookups queued later change it.
        long lookups = pool.getTaskCount();
        // About 200 ms of sleeps and main-thread idles, giving the failed lookup time to end and
        // be queued again.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failed lookup is not started again
        assertEquals(lookups, pool.getTaskCount());
        // Ascent counts from 100 m, the first reading, and not from 0: 130 - 100 = 30.
        service.onLocationChanged(fix(-2.0003, 100));
        service.onLocationChanged(fix(-2.0006, 130));
        assertEquals(30, app.floatAscentRoute, 0.001);
    }

    /** An accurate fix on the parallel 43 N, at altitude metres (0: none given). */
    private static Location fix(double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(43.0);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        // 5 m keeps the fix among the accurate ones the distance rules accept, while 80 m is
        // rejected.
        location.setAccuracy(5);
        return location;
    }

    @Test
    public void destroyedServiceStopsTimingAndTracking() throws Exception {
        // One tick first, so the timer is known to have run before the service is destroyed.
        runSeconds(1);
        controller.destroy();
        // Fixes sent after destroy must not reach the track.
        AppDriver.gpsFix(43.0, -2.0, 5);
        AppDriver.gpsFix(43.0, -2.0003, 5);
        int at = app.intTripTime;
        // Longer than a second, so a timer still running would have moved the trip time on.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(at, app.intTripTime);
        assertTrue(app.trayectoRealizado.isEmpty());
    }

    @Test
    public void eachSecondAveragesTheSpeedAndMovesTheCompetitor() {
        // A steady 20 km/h makes the trip average 20 however many seconds pass.
        app.floatSpeedValue = 20;
        app.intCompetitorSpeed = 25;
        app.floatPlanDistance = 10;
        app.RoutingPassFirstIndex = 0;
        app.opMode = RideFragment.OP_MODE_MANUAL;
        runSeconds(3);
        assertEquals(20, app.floatSpeedTripAvg, 0.001);
        // Expected: 25 km/h over the trip time in hours, so at 3 s, 25 × 3 / 3600 ≈ 0.0208 km;
        // intTripTime is used because the wait can end past 3 s.
        assertEquals(app.intTripTime * 25 / 3600f, app.floatCompetitorDistanceToGo, 0.0001);
    }

    @Test
    public void assistanceFollowsTheMode() {
        app.opMode = RideFragment.OP_MODE_HR;
        app.boolBLEHRConnect = true;
        // Heart rate 5 above the configured maximum, then 25 below it, with a second each for the
        // output to change.
        app.floatHearthRateValue = app.selfAppConfigure.intRideHRMaxSet + 5;
        runSeconds(1);
        assertEquals(33, app.intPWMOut);
        app.floatHearthRateValue = app.selfAppConfigure.intRideHRMaxSet - 25;
        runSeconds(1);
        assertEquals(16, app.intPWMOut);

        app.opMode = RideFragment.OP_MODE_MANUAL;
        // Manual mode leaves a value set by hand as it is.
        app.intPWMOut = 42;
        runSeconds(1);
        assertEquals(42, app.intPWMOut);

        // GPS: 10 Ah at 10 V for 80 kg with 80 km to go
        app.opMode = RideFragment.OP_MODE_GPS;
        app.floatDeviceVoltage = 10;
        app.floatDistanceToGo = 80;
        runSeconds(1);
        assertEquals(56, app.intPWMOut);
    }

    @Test
    public void encodedTrackDecodesToEveryPointAcrossChunks() {
        ArrayList<LatLng> track = new ArrayList<>();
        // Points 0.00123 and 0.00071 degrees apart, so a point lost or repeated at a chunk joint
        // would shift every later comparison.
        for (int i = 0; i < 30; i++) {
            track.add(new LatLng(43.0 + i * 0.00123, -2.0 - i * 0.00071));
        }
        ArrayList<String> chunks = new ArrayList<>();
        Util.encodePoly(track, 50, chunks);
        List<LatLng> decoded = new ArrayList<>();
        for (String chunk : chunks) {
            List<LatLng> points = Util.decodePoly(chunk);
            // Each chunk after the first starts again at the last point of the one before
            decoded.addAll(decoded.isEmpty() ? points : points.subList(1, points.size()));
        }
        assertEquals(track.size(), decoded.size());
        for (int i = 0; i < track.size(); i++) {
            // A tolerance of 1e-5 degrees allows for the encoding's rounding.
            assertEquals(track.get(i).latitude, decoded.get(i).latitude, 1e-5);
            assertEquals(track.get(i).longitude, decoded.get(i).longitude, 1e-5);
        }
    }
}
