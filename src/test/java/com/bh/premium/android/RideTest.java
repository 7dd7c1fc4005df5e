/*
 * Drives the ride screen of ActivityMain end to end under Robolectric, as a rider uses it. Setup
 * starts RideService, builds the activity and taps Home's RIDE tile. Helpers start a ride through
 * the countdown, stop and save it through the pause menu and the name dialog, press the ride
 * notification, read grid cells and reach the map. Activity, service and tests share state through
 * the AppClass held by ActivityMain.selfApp, which the tests set and read directly. Teardown stops
 * the service's timer.
 */
package com.bh.premium.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.fragments.DiagnoseFragment;
import com.bh.premium.android.fragments.MyRoutesFragment;
import com.bh.premium.android.fragments.RideFragment;
import com.bh.premium.android.models.MenuItemModel;
import com.bh.premium.android.models.Parameter;
import com.bh.premium.android.services.RideService;
import com.bh.premium.android.views.CustomHeartImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AppDriver;
import stubs.MenuServer;

/** The ride, from Home's RIDE tile, as a rider uses it. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    /**
     * Started in setup before the activity is built, and kept when a test opens the activity
     * again.
     */
    private ServiceController<RideService> service;
    /**
     * Replaced together with main when a test opens the activity again.
     */
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;
    /**
     * Read from ActivityMain's static field after the activity is set up.
     */
    private AppClass app;

    @Before
    public void openTheRide() {
        // Granted before both the service and the activity start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = AppDriver.runRideService();
        openMain();
    }

    // The service's timer thread would go on into the next test
    @After
    public void stopTheTimer() {
        // Guarded so that a test whose timer has already stopped skips stopTimer.
        if (service.get().isTimerRunning())
            service.get().stopTimer();
    }

    private void openMain() {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        app = ActivityMain.selfApp;
        // The first idle runs the work posted during start before the tile is tapped; the second
        // lets the ride screen's fragment be added.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_ride_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Play, then the tap on the countdown that starts at once; runs until the first second. */
    private void startRiding() {
        main.findViewById(R.id.ib_play_pause).performClick();
        // Waits up to 3 s for the overlay to show, then up to 5 s for the first trip second.
        AppDriver.runUntil(() -> main.findViewById(R.id.fl_start_countdown).getVisibility() == View.VISIBLE, 3000);
        main.findViewById(R.id.fl_start_countdown).performClick();
        AppDriver.runUntil(() -> app.intTripTime >= 1, 5000);
    }

    /** Stop from the pause menu, then the name and OK in the dialog it asks with. */
    private void stopAndSave(String name) {
        // While riding, play/pause opens the pause menu; the 400 ms of animation lets it finish
        // before Stop is tapped.
        main.findViewById(R.id.ib_play_pause).performClick();
        AppDriver.playAnimations(main, 400);
        main.findViewById(R.id.fl_pause_stop).performClick();
        AppDriver.playAnimations(main, 400);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field sits in the dialog's custom frame: its first child is a box, and the
        // box's first child is the EditText.
        ViewGroup nameBox = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        ((EditText) nameBox.getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Notification rideNotification() {
        // The ride's notification, read under id 101.
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private void pressNotificationAction() throws Exception {
        // Action 0 is Pause or Play, according to the ride's state; after its intent is sent,
        // deliverStarts hands the started intents to the service, then the screen's posted updates
        // run.
        rideNotification().actions[0].actionIntent.send();
        AppDriver.deliverStarts(service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String cell(int id, int part) {
        // id picks a grid cell, and part picks a view inside it, such as its value or its title.
        return ((TextView) main.findViewById(id).findViewById(part)).getText().toString();
    }

    private Fragment shown() {
        // The fragment content_frame holds now, which tells Home, the ride, My rides and side menu
        // screens apart.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The map on the ride's map page. */
    private GoogleMap rideMap() {
        // The ride fragment, tagged "fragment", holds its pager pages as child fragments; index 1
        // is the map page, whose child tagged "mapFragment" holds the map.
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("fragment")
                .getChildFragmentManager().getFragments().get(1).getChildFragmentManager()
                .findFragmentByTag("mapFragment")).getMap();
    }

    @Test
    public void countdownEndStartsTheTimedRideAndItsNotification() {
        main.findViewById(R.id.ib_play_pause).performClick();
        // Waits for the count to show 10, so it is running when the overlay is checked.
        AppDriver.runUntil(() -> "10".equals(((TextView) main.findViewById(R.id.textViewCountDown)).getText().toString()), 3000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_start_countdown).getVisibility());

        // Reporting 0 ends the count without waiting for it.
        main.onCountDownProgress(0);
        assertEquals(View.GONE, main.findViewById(R.id.fl_start_countdown).getVisibility());
        // Two trip seconds show that the timer keeps running after the count, beyond a single
        // tick.
        AppDriver.runUntil(() -> app.intTripTime >= 2, 5000);
        assertTrue(app.isRouting && service.get().isTimerRunning());
        assertTrue(main.findViewById(R.id.ib_play_pause).isSelected());
        Notification notification = rideNotification();
        // A ride started this way is titled as the manual ride.
        assertEquals(main.getString(R.string.manual_ride_selector), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(main.getString(R.string.pause), notification.actions[0].title.toString());
        // The live cells, refreshed each second: time from start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String time = cell(R.id.ic_1c, R.id.tv_cell_value);
        // Format h:mm:ss, with 1 to 9 seconds since the start.
        assertTrue(time, time.matches("0:00:0[1-9]"));
    }

    @Test
    public void notificationPausesAndResumesTheRideAndLeadsBackToIt() throws Exception {
        startRiding();
        // The first press pauses: the button loses its selected state, and the action turns into
        // Play.
        pressNotificationAction();
        assertTrue(app.isPaused);
        assertTrue(!main.findViewById(R.id.ib_play_pause).isSelected());
        assertEquals(main.getString(R.string.play), rideNotification().actions[0].title.toString());
        int pausedAt = app.intTripTime;
        // More than a second while paused, so a timer still ticking would have moved the trip time
        // on.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pausedAt, app.intTripTime);

        // The second press resumes the ride.
        pressNotificationAction();
        assertTrue(app.isRouting && main.findViewById(R.id.ib_play_pause).isSelected());
        AppDriver.runUntil(() -> app.intTripTime > pausedAt, 3000);

        // Back to Home while riding; a tap on the notification returns to the ride
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back removed the ride fragment, tagged "fragment", and left Home.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment"));
        rideNotification().contentIntent.send();
        // The notification starts the activity again; newIntent hands that intent to the existing
        // activity, which shows the ride once more.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment"));
    }

    @Test
    public void notificationLeavesAloneARideScreenThatUnboundAndWentAway() throws Exception {
        startRiding();
        // Kept from before the activity goes, so its state can be checked afterwards.
        View playPause = main.findViewById(R.id.ib_play_pause);
        controller.pause().stop().destroy();
        // With the screen's connection gone, the service has no screen to update.
        service.unbind();
        pressNotificationAction();
        // The pause still reaches the shared state, while the old button stays selected.
        assertTrue(app.isPaused);
        assertTrue(playPause.isSelected());
    }

    @Test
    public void stopAsksTheNameAndSavesTheRideWithItsTrackAndMap() throws Exception {
        startRiding();
        List<LatLng> track = new ArrayList<>();
        // Four fixes 0.0003 degrees of latitude apart, about 33 m each: three moves make about 100
        // m, which is saved below as "0.1".
        for (int i = 0; i < 4; i++) {
            track.add(new LatLng(43.0 + i * 0.0003, -2.0));
            AppDriver.gpsFix(track.get(i).latitude, track.get(i).longitude, 5);
        }
        // Read now to check the page it shows after saving.
        ViewPager pager = main.findViewById(R.id.pager);
        // The track on the map page, the yellow line (its fix may come before the service's)
        List<LatLng> shown = null;
        for (Polyline line : rideMap().getPolylines()) {
            if (line.getColor() == Color.YELLOW)
                shown = line.getPoints();
        }
        // At least three of the four points, as the start of the track in order.
        assertTrue(shown.size() >= 3);
        assertEquals(track.subList(0, shown.size()), shown);

        // Back closes the pause menu first
        main.findViewById(R.id.ib_play_pause).performClick();
        AppDriver.playAnimations(main, 400);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_pause_selector).getVisibility());
        main.onBackPressed();
        AppDriver.playAnimations(main, 400);
        // Back hid the pause menu and left the ride screen in place.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ll_pause_selector).getVisibility());

        stopAndSave("Evening ride");
        // After saving, the pager stays on its map page.
        assertEquals(1, pager.getCurrentItem());
        // Saving clears the track, so an empty track marks the save as done.
        AppDriver.runUntil(() -> app.trayectoRealizado.isEmpty(), 5000);

        DBManager db = new DBManager(main);
        db.openDataBase();
        Cursor ride = db.getHistory();
        assertTrue(ride.moveToFirst());
        assertEquals("Evening ride", ride.getString(ride.getColumnIndex("title")));
        assertEquals("0.1", ride.getString(ride.getColumnIndex("distance")));
        String snapshot = ride.getString(ride.getColumnIndex("snapshot"));
        List<LatLng> saved = new ArrayList<>();
        // seq keys the ride's polyline rows; decoding each row and joining them gives back all
        // four fixes in order.
        Cursor polylines = db.getHistory_detial(ride.getInt(ride.getColumnIndex("seq")));
        while (polylines.moveToNext()) {
            saved.addAll(Util.decodePoly(polylines.getString(polylines.getColumnIndex("polyline"))));
        }
        db.close();
        assertEquals(track, saved);
        // snapshot names a file in the app's files directory that holds the map snapshot.
        assertTrue(new File(main.getFilesDir(), snapshot).length() > 0);
        // A saved ride is ended: neither routing nor paused.
        assertTrue(!app.isRouting && !app.isPaused);

        // The save opened My rides; Back from it gives a new ride screen
        AppDriver.runUntil(() -> shown() instanceof MyRoutesFragment, 5000);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof RideFragment);
    }

    @Test
    public void aRideTheDatabaseRefusesStaysStoppedWithItsTrack() throws Exception {
        startRiding();
        AppDriver.gpsFix(43.0, -2.0, 5);
        AppDriver.gpsFix(43.0003, -2.0, 5);
        // The database refuses the ride: its history table is gone
        DBManager db = new DBManager(main);
        db.openDataBase();
        // Dropped outside the app's own code, so the ride cannot be written on Stop.
        db.getWritableDatabase().execSQL("DROP TABLE history");
        db.close();

        stopAndSave("Evening ride");
        shadowOf(Looper.getMainLooper()).idle();
        // The ride is not saved: a toast says so, the screen stays and the track is kept.
        assertEquals(main.getString(R.string.ride_not_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof RideFragment);
        assertFalse(app.trayectoRealizado.isEmpty());
        // Play resumes it, so that Stop can save it again
        assertTrue(app.isPaused && !app.isRouting);
    }

    @Test
    public void leavingTheRideUnbindsTheServiceAndStopsItsIconsRefresh() throws Exception {
        // Captured before Back, while the screen is still bound.
        ServiceConnection connection = app.mConnection;
        ImageView battery = main.findViewById(R.id.iv_battery);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection));

        // The battery, GPS and heart icons were refreshed every 5 s; no timer goes on doing so
        app.intBatLevel = 90;
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_batery_0, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backFromASideMenuScreenReturnsToTheRideGoingOn() throws Exception {
        // Opened from the splash, which stores the menu server's side menu
        controller.pause().stop().destroy();
        // The server has to be up before the splash, which gets the side menu from it.
        MenuServer.start();
        AppDriver.startSplash();
        // Picks up the activity that the splash started.
        controller = AppDriver.openStartedMain();
        main = controller.get();
        main.findViewById(R.id.btn_ride_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        startRiding();

        ListView menu = main.findViewById(R.id.left_drawer);
        // The menu fills from the server, so the wait allows up to 10 s.
        AppDriver.runUntil(() -> menu.getAdapter().getCount() > 0, 10000);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks every item whose controller type is Diagnose.
            if (DbContract.ControllerTypes.CONTROLLER_DIAGNOSE.equals(((MenuItemModel) menu.getAdapter().getItem(i)).controllerType))
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof DiagnoseFragment);

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof RideFragment);
        // The ride is still playing after the return.
        assertTrue(main.findViewById(R.id.ib_play_pause).isSelected());
        // Its time goes on in the cells, refreshed each second
        String time = cell(R.id.ic_1c, R.id.tv_cell_value);
        int at = app.intTripTime;
        AppDriver.runUntil(() -> app.intTripTime > at, 5000);
        // One more second of idling lets the cell refresh show the new trip time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(time, cell(R.id.ic_1c, R.id.tv_cell_value));
    }

    @Test
    public void theHeartBeatsToTheStrapsRateUntilBackLeavesTheRide() throws Exception {
        CustomHeartImageView heart = main.findViewById(R.id.iv_heart);
        app.floatHearthRateValue = 120;
        // Cleared, so a drawable set later can only come from the screen's refresh.
        heart.setImageDrawable(null);
        // The screen's refresh hands the heart the rate, and it beats
        AppDriver.runUntil(() -> heart.getDrawable() != null, 5000);

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        heart.setImageDrawable(null);
        // Two beats' time at 120 a minute
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(heart.getDrawable());
    }

    @Test
    public void lockCoversTheRideUntilSlidAwayAndThenFreesTheNotification() throws Exception {
        startRiding();
        main.findViewById(R.id.ib_lock).performClick();
        View lock = main.findViewById(R.id.fl_bloqueo);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // While the screen is locked, the notification's action carries no intent, so it cannot
        // pause the ride.
        assertNull(rideNotification().actions[0].actionIntent);
        // Back does nothing under the lock: the ride fragment stays.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment"));

        long now = SystemClock.uptimeMillis();
        // A drag across the lock from x 10 to 10 px short of its right edge, at y 200, with one
        // timestamp for all three events.
        lock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, lock.getWidth() - 10, 200, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, lock.getWidth() - 10, 200, 0));
        assertEquals(View.INVISIBLE, lock.getVisibility());
        // Once unlocked, the action gets its intent back within 3 s.
        AppDriver.runUntil(() -> rideNotification().actions[0].actionIntent != null, 3000);
    }

    @Test
    public void chosenCellShowsAtOnceAndIsKeptAcrossARestart() {
        // Tapping a cell opens the list of values it can show.
        main.findViewById(R.id.ic_1a).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(android.R.id.list);
        // A fling goes on while a dialog over the screen pauses it
        controller.pause();
        list.scrollListBy(list.getHeight());
        controller.resume();
        String maxSpeed = main.getString(R.string.grid_speed_trip_max);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (maxSpeed.equals(((Parameter) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a value closes the list, and the cell's title shows it in upper case.
        assertNull(main.findViewById(android.R.id.list));
        assertEquals(maxSpeed.toUpperCase(), cell(R.id.ic_1a, R.id.tv_cell_title));

        // The map type, on the map page
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The hybrid tile on the map page sets the map type.
        main.findViewById(R.id.frameHybridMap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, rideMap().getMapType());

        controller.pause().stop().destroy();
        // Clearing the cell values held in memory makes the reopened screen read the choice from
        // what was stored.
        app.CELLVALUES = null;
        openMain();
        // The chosen cell is still max speed after the restart.
        assertEquals(maxSpeed.toUpperCase(), cell(R.id.ic_1a, R.id.tv_cell_title));
    }
}
