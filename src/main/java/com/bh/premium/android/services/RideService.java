/*
 * Runs a ride session as an Android service that can be both started and bound, keeping most of
 * its state in fields of the shared AppClass application object. A java.util.Timer fires every
 * second and posts myRunnable1sec to the main-thread Handler. That tick advances the trip
 * counters, recomputes the assistance output in doSetPWMOut and refreshes the ongoing
 * notification. Fused location fixes from a GoogleApiClient arrive in onLocationChanged, which
 * adds up distance and ascent, records route points and works out the distance left to the end of
 * the planned route. startTimer and stopTimer switch the tick and the location updates on and off
 * together. The notification's play/pause action sends an intent back into onStartCommand, which
 * flips isRouting and isPaused, starts or stops the timer and tells the bound fragment.
 */
package com.bh.premium.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;

import com.bh.premium.android.APPConfigure;
import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;
import com.bh.premium.android.Util;
import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.asynctasks.GetRoutePointElevationTask;
import com.bh.premium.android.fragments.RideFragment;
import com.bh.premium.android.interfaces.OnServiceActionClicked;
import com.bh.premium.android.models.RoutePoint;
import com.bh.premium.android.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RideService extends Service implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,LocationListener{

    private static final String TAG = RideService.class.getSimpleName();

    /**
     * A new Timer is built on each startTimer because a cancelled java.util.Timer cannot schedule
     * tasks again.
     */
    private Timer timer1Sec;
    /**
     * Guards startTimer and stopTimer so that a repeated call only logs an error and does not
     * create a second timer or cancel a missing one.
     */
    private boolean isTimerRunning;
    /**
     * Wall-clock milliseconds of the last start and the last stop; elapsedTime derives seconds
     * from them.
     */
    private long startTime,endTime;
    private boolean isInTheBackground;
    private final IBinder serviceBinder = new RunServiceBinder();
    /**
     * The bound fragment that hears about play/pause taps; onUnbind sets it to null, so every use
     * checks for null first.
     */
    private OnServiceActionClicked mCallback;
    /**
     * While true, updateNotification builds the play/pause action with no PendingIntent, so
     * tapping it does nothing.
     */
    private boolean mLocked=false;
    private AppClass selfApp;

    /**
     * Created when the service is constructed, which Android does on the main thread, so posted
     * runnables run there too.
     */
    private Handler myHandler=new Handler();

    private GoogleApiClient mGoogleApiClient;
    private Location mLocation;
    private LocationRequest mLocationRequest;
    /**
     * Records that a ride wants location updates, so that onConnected can start them if the client
     * finishes connecting after startTimer was called.
     */
    private boolean mRequestUpdate=false;
    /**
     * Both intervals are in milliseconds: 10 000 ms is the normal update interval and 2 000 ms the
     * fastest.
     */
    private static final long POLLING_FREQ = 1000 * 10;
    private static final long FASTEST_UPDATE_FREQ = 1000 * 2;

    /**
     * Local binder: a client in the same process casts the IBinder it receives to get this service
     * instance directly.
     */
    public class RunServiceBinder extends Binder {
        public RideService getService() {
            return RideService.this;
        }
    }

    /**
     * Runs on the Timer's own thread and only posts, so the tick's reads and writes of selfApp
     * happen on the handler's thread.
     */
    public class myTimerTaskClass1sec extends TimerTask {
        public void run() {
            myHandler.post(myRunnable1sec);
        }
    }

    /**
     * Builds a new client on every call, letting the one before go. The result always arrives
     * through onConnected or onConnectionFailed, never through the return value.
     */
    public boolean startConnection() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        // The connection is asynchronous, so this returns true before the outcome is known.
        return true;
    }

    /**
     * Does nothing unless a ride is routing and not paused, so a paused ride freezes every counter
     * below.
     */
    final Runnable myRunnable1sec = new Runnable() {
        public void run() {
            String CurTime;
            float floatSpeed;
            float floatPWM;

            if (selfApp.isRouting && !selfApp.isPaused) {

                // Each tick adds one second to both the route time and the trip time.
                selfApp.intRouteTime += 1;
                // The pair holds (sum of motor power, number of ticks), so the average is first
                // divided by second. Power is read before doSetPWMOut runs below, so each tick
                // adds the value set on the previous tick.
                selfApp.floatAvgPowerTrip=new Pair(selfApp.floatAvgPowerTrip.first+selfApp.floatMotorPowerValue,selfApp.floatAvgPowerTrip.second+1);
                selfApp.intTripTime += 1;
                Log.d(TAG, "intTripTime=" + selfApp.intTripTime);

                CurTime = Utils.getTripTimeFormated(selfApp.intTripTime);


                // The simulated competitor moves only while it is short of the planned distance
                // and RoutingPassFirstIndex is not -1.
                if (selfApp.floatCompetitorDistanceToGo < selfApp.floatPlanDistance && selfApp.RoutingPassFirstIndex != -1) {
                    // Converts km/h to metres per tick; for example, 36 km/h gives 10 m per tick
                    // and adds 0.01 km to the competitor distance.
                    // In floats, so 25 km/h gives 6.94 m a tick
                    floatSpeed = selfApp.intCompetitorSpeed * 1000f / 60 / 60;
                    selfApp.floatCompetitorDistanceToGo = selfApp.floatCompetitorDistanceToGo + floatSpeed / 1000;
                }


                // Recomputes intPWMOut every tick from the current mode, heart rate, battery and
                // route state.
                doSetPWMOut();

                // Ticks at zero speed are left out so stops don't pull the average down. For
                // example, with an average of 20 over 2 ticks, a speed of 26 makes the count 3 and
                // the average 20 + 6/3 = 22.
                if (selfApp.floatSpeedValue > 0) {
                    selfApp.intSpeedCount++;
                    // Running mean of the moving ticks' speeds
                    selfApp.floatSpeedTripAvg += (selfApp.floatSpeedValue - selfApp.floatSpeedTripAvg) / selfApp.intSpeedCount;


                    floatPWM = selfApp.floatSpeedValue;

                }
                // Rebuilt every second so that the elapsed trip time shown in the notification
                // keeps counting.
                updateNotification(CurTime);
            }
        }
    };

    public boolean onUnbind(Intent arg){

        // Lets the application know no client is bound any more, and lets the client fragment go.
        selfApp.serviceBound=false;
        mCallback = null;

        // The base Service.onUnbind returns false, so later binds get onBind again rather than
        // onRebind.
        return super.onUnbind(arg);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Only reconnections during a running ride start updates; the connection made in onCreate
        // leaves them off.
        if(mRequestUpdate)
            startLocationUpdates();
    }

    protected void startLocationUpdates() {
        // Either permission is enough; with neither granted it returns without requesting
        // anything.
        if (ContextCompat.checkSelfPermission(this.getBaseContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this.getBaseContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // If the client is not yet connected nothing is requested here; onConnected makes the
        // request later while mRequestUpdate is true.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }
    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
    }

    /**
     * Nothing is done here; the next startTimer calls startConnection if the client is not
     * connected.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public void setConnectionCallback(Fragment callback){
        // A fragment that does not implement OnServiceActionClicked is ignored and any earlier
        // callback is kept.
        if (callback instanceof OnServiceActionClicked) {
            this.mCallback = (OnServiceActionClicked) callback;
        }
    }

    public void setScreenLock(boolean isScreenLock){
        this.mLocked=isScreenLock;

        // Rebuilt at once so the action's tappable or inert state matches the new lock setting.
        updateNotification(Utils.getTripTimeFormated(selfApp.intTripTime));
    }

    @Override
    public void onLocationChanged(Location location) {
        // The latest fix is kept even while paused; all the processing below runs only during an
        // active ride.
        this.mLocation=location;
        double latitude=location.getLatitude();
        double longitude=location.getLongitude();
        LatLng tmpLatLng=new LatLng(latitude,longitude);

        if (this.selfApp.isRouting && !this.selfApp.isPaused) {
            // On the ride's first fix the total distance is reset and this fix becomes the anchor
            // for later distance checks. A zero-speed start point is also recorded if the point
            // list exists.
            if (this.selfApp.lastLocation == null) {
                this.selfApp.floatDistanceTotal=0;
                this.selfApp.lastLocation = tmpLatLng;
                this.selfApp.lastAltitude = location.getAltitude();
                if (this.selfApp.trayectoRealizado != null) {
                    RoutePoint point = new RoutePoint();
                    point.setLocation(mLocation);
                    point.setTimeStamp(Calendar.getInstance().getTimeInMillis());
                    point.setSpeed("0.0");
                    this.selfApp.trayectoRealizado.add(point);
                    checkAltitude(point);
                }
            }

            float[] results = new float[1];

            Location.distanceBetween(this.selfApp.lastLocation.latitude, this.selfApp.lastLocation.longitude, tmpLatLng.latitude, tmpLatLng.longitude, results);
            // Filters out GPS jitter: a fix counts only if it is more than 10 m from the last
            // accepted point and accurate to 50 m or better. A rejected fix leaves lastLocation in
            // place, so slow movement adds up until it passes 10 m from that anchor.
            if (results[0] > 10 && location.getAccuracy()<=50) {

                // distanceBetween gives metres, and the totals are kept in km, so a 25 m step adds
                // 0.025.
                this.selfApp.floatDistanceTotal += (results[0]/1000);

                this.selfApp.lastLocation = tmpLatLng;
                RoutePoint point = new RoutePoint();
                point.setLocation(location);
                point.setTimeStamp(Calendar.getInstance().getTimeInMillis());
                // Speed is stored as text with one decimal, in miles when boolUserUnit is set.
                // Locale.US keeps the decimal separator a point whatever the device locale.
                if (this.selfApp.selfAppConfigure.boolUserUnit) {
                    point.setSpeed(String.format(Locale.US,"%.1f", Util.KmToMiles(this.selfApp.floatSpeedValue)));
                } else {
                    point.setSpeed(String.format(Locale.US,"%.1f",this.selfApp.floatSpeedValue));
                }

                this.selfApp.trayectoRealizado.add(point);

                if (this.selfApp.isRouting && !this.selfApp.isPaused) {
                    // The trip distance grows by the same accepted step as the total distance.
                    this.selfApp.floatDistanceTrip += (results[0]/1000);
                    // Height gained since lastAltitude, which holds the last level counted towards
                    // the ascent.
                    double trackAltitude = location.getAltitude() - this.selfApp.lastAltitude;

                    // An altitude of exactly 0 counts as no reading. lastAltitude moves only on a
                    // climb, so after a descent only the height above the earlier level adds to
                    // the ascent; while it holds no reading, it takes the first one.
                    if (trackAltitude > 0 && location.getAltitude() != 0 && this.selfApp.lastAltitude != 0) {
                        this.selfApp.floatAscentRoute += trackAltitude;
                        this.selfApp.lastAltitude = location.getAltitude();
                    } else if (this.selfApp.lastAltitude == 0) {
                        this.selfApp.lastAltitude = location.getAltitude();
                    }
                }

                // Each accepted point with an altitude of exactly 0 gets an elevation lookup.
                checkAltitude(point);
            }

            if (this.selfApp.opMode == RideFragment.OP_MODE_GPS) {
                if (this.selfApp.RoutingPoints != null) {
                    if (this.selfApp.RoutingPoints.size() > 0) {
                        LatLng lastPoint = this.selfApp.RoutingPoints.get(this.selfApp.RoutingPoints.size() - 1);

                        float[] distanceToDestination = new float[1];

                        Location.distanceBetween(lastPoint.latitude, lastPoint.longitude, tmpLatLng.latitude, tmpLatLng.longitude, distanceToDestination);
                    }
                }
            }

            if (this.selfApp.altitudes.size() > 0) {
                // Picks the profile sample that matches the share of the plan covered so far. For
                // example, with 100 samples, a 20 km plan and 5 km ridden, index = 5*100/20 = 25.
                // The index is clamped to the valid range.
                int index = (int) ((this.selfApp.floatDistanceTotal * this.selfApp.altitudes.size()) / this.selfApp.floatPlanDistance);
                if (index > (this.selfApp.altitudes.size() - 1)) {
                    index = this.selfApp.altitudes.size() - 1;
                }
                if (index < 0) {
                    index = 0;
                }

                // Planned height gain from the start of the profile to the current position; it is
                // negative where the rider is below the start.
                this.selfApp.floatAscentTrip = this.selfApp.altitudes.get(index) - this.selfApp.altitudes.get(0);
            }

            // The distance-to-go logic needs a route with at least two points.
            if (this.selfApp.RoutingPoints != null && this.selfApp.RoutingPoints.size() > 1) {
                // The first time a route is seen, tracking starts at its first point with
                // RoutingPassIndex 0 and RoutingPassFirstIndex -1.
                if (this.selfApp.RoutingPassPoint == null) {
                    this.selfApp.RoutingPassPoint = this.selfApp.RoutingPoints.get(0);
                    this.selfApp.RoutingPassIndex = 0;
                    this.selfApp.RoutingPassFirstIndex = -1;
                }

                results = new float[1];

                Location.distanceBetween(this.selfApp.RoutingPassPoint.latitude, this.selfApp.RoutingPassPoint.longitude, tmpLatLng.latitude, tmpLatLng.longitude, results);

                // Distance to go is recomputed only when the rider is more than 65 m from
                // RoutingPassPoint; nearer than that, the previous value stands.
                if (results[0] > 65 ) {
                    results = new float[1];

                    Location.distanceBetween(tmpLatLng.latitude, tmpLatLng.longitude, this.selfApp.RoutingPoints.get(0).latitude, this.selfApp.RoutingPoints.get(0).longitude, results);
                    float floatLastDistance = results[0];
                    // The search starts with point 0's distance as the best found and
                    // RoutingPassIndex as the candidate. It then scans only points after
                    // RoutingPassIndex, and the strict comparison keeps the earliest of equally
                    // near points.
                    int intPointNext = this.selfApp.RoutingPassIndex;

                    if (this.selfApp.RoutingPoints.size() > (this.selfApp.RoutingPassIndex + 1)) {
                        for (int i = this.selfApp.RoutingPassIndex + 1; i < this.selfApp.RoutingPoints.size(); i++) {
                            Location.distanceBetween(tmpLatLng.latitude, tmpLatLng.longitude, this.selfApp.RoutingPoints.get(i).latitude, this.selfApp.RoutingPoints.get(i).longitude, results);
                            if (results[0] < floatLastDistance) {
                                floatLastDistance = results[0];
                                intPointNext = i;
                            }
                        }
                    }

                    // toIndex is exclusive, so the sum runs from the nearest point to the last route
                    // point included.
                    List<LatLng> lsTmpPoint = this.selfApp.RoutingPoints.subList(intPointNext, this.selfApp.RoutingPoints.size());
                    selfApp.floatDistanceToGo = 0;

                    if (lsTmpPoint != null) {
                        if (lsTmpPoint.size() > 0) {
                            // Adds the segment lengths from the nearest point to the end. For
                            // example, with nearest index 3 of 6 points, it sums the legs 3–4 and
                            // 4–5 in km. When the nearest point is the last one, the sublist has
                            // one element and the result stays 0.
                            for (int ii = 1; ii < lsTmpPoint.size(); ii++) {
                                results = new float[1];
                                Location.distanceBetween(lsTmpPoint.get(ii - 1).latitude, lsTmpPoint.get(ii - 1).longitude, lsTmpPoint.get(ii).latitude, lsTmpPoint.get(ii).longitude, results);
                                this.selfApp.floatDistanceToGo += (results[0]/1000);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Requests the elevation for a point that was recorded without altitude. */
    private void checkAltitude(RoutePoint routePoint){
        if (routePoint != null) {
            Location location = routePoint.getLocation();
            // An altitude of exactly 0.0 is taken to mean the fix had no altitude.
            if (location != null && location.getAltitude() == 0.0) {
                GetRoutePointElevationTask task = new GetRoutePointElevationTask(this.selfApp);
                // THREAD_POOL_EXECUTOR lets several lookups run in parallel rather than queueing
                // on AsyncTask's default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, routePoint);
            }
        }
    }

    @Override
    public void onCreate() {
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Creating service");
    }

    // No ride is timed yet; startTimer sets these again when a ride starts.
    this.startTime = 0;
    this.endTime = 0;
    this.isTimerRunning = false;
        // Every ride counter this service touches lives on this application object, shared with
        // the rest of the app.
        selfApp=((AppClass) this.getApplication());

        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 10 seconds
        mLocationRequest.setInterval(POLLING_FREQ);
        // Set the fastest update interval to 2 seconds
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_FREQ);

        // Connects early so the client is likely ready by startTimer; no updates are requested
        // because mRequestUpdate is still false.
        startConnection();

}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int intActionType=-1;
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Starting service");
        }
        // The intent is null when the system restarts a sticky service, and then only START_STICKY
        // is returned.
        if(intent != null){
            // A "PAUSE" value of 1 pauses the ride and stops the timer; any other value except -1
            // resumes it. The value comes from the notification action built in
            // updateNotification.
            intActionType = intent.getIntExtra("PAUSE", -1);
            if(intActionType != -1){
                if (intActionType == 1) {
                    selfApp.isPaused = true;
                    selfApp.isRouting =false;
                    stopTimer();
                }else{
                    selfApp.isRouting = true;
                    selfApp.isPaused = false;
                    startTimer();
                }
                updateNotification(Utils.getTripTimeFormated(selfApp.intTripTime));
                if (mCallback != null) {
                    // The bound fragment gets the same action value, so its screen can follow a
                    // tap made in the notification.
                    mCallback.onActionClicked(intActionType);
                }
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed, delivering a null
        // intent.
        return Service.START_STICKY;
}

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Binding service");
        }
        // Every client gets the same binder instance.
        return serviceBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Destroying service");
        }
        // A ride still timed ends with the service: its timer, location updates and client
        if (this.isTimerRunning)
            stopTimer();
        // onCreate always builds a client, so this is not null by the time the service is
        // destroyed.
        mGoogleApiClient.disconnect();
    }

    public void startTimer() {
        if (!this.isTimerRunning) {
            this.startTime = System.currentTimeMillis();
            this.isTimerRunning = true;
            timer1Sec = new Timer();
            // The first tick comes after 1 s, then one every 1 s; schedule with a period uses
            // fixed delay, so ticks can drift later.
            timer1Sec.schedule(new myTimerTaskClass1sec(), 1000, 1000);
            // Must be set before startConnection, so that onConnected sees it and starts the
            // updates once the new client connects.
            mRequestUpdate=true;
            if(mGoogleApiClient.isConnected())
            startLocationUpdates();
            else
                startConnection();
        } else {
            Log.e(TAG, "startTimer request for an already running timer");
        }
    }

    public void stopTimer() {
        if (this.isTimerRunning) {
            this.endTime = System.currentTimeMillis();
            this.isTimerRunning = false;
            timer1Sec.cancel();
            // Cleared first, so a connection that completes later won't restart updates for a
            // stopped ride.
            mRequestUpdate=false;
            stopLocationUpdates();
        } else {
            Log.e(TAG, "stopTimer request for a timer that isn't running");
        }
    }

    public boolean isTimerRunning() {
        return isTimerRunning;
    }

    public long elapsedTime() {
        // After a stop, endTime is later than startTime, so the stopped duration is returned; for
        // example, 1 000 ms to 61 000 ms gives 60 s. After a restart the old endTime is earlier,
        // so the live duration is used. Before any start both are 0, so it returns the current
        // epoch time in seconds.
        if (this.endTime > this.startTime) {
            return (this.endTime - this.startTime) / 1000;
        } else {
            return (System.currentTimeMillis() - this.startTime) / 1000;
        }
    }

    public void foreground() {
        this.isInTheBackground = true;
        // Requests location updates whether or not a ride is running, subject to the permission
        // and connection checks in startLocationUpdates.
        startLocationUpdates();
    }

    public void background() {
        this.isInTheBackground = false;
    }

    public boolean isInTheBackground() {
        return isInTheBackground;
    }

    public void setIsInTheBackground(boolean isInTheBackground) {
        this.isInTheBackground = isInTheBackground;
    }

    /**
     * Builds the notification without posting it. Tapping it opens ActivityMain with an extra
     * whose key and value are both this class's simple name.
     */
    public Notification createNotification(){
        boolean boolLollopop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        // Lollipop and later get the notifications drawable as small icon; older versions get the
        // preload icon.
        int iconSmall = boolLollopop ? R.drawable.notifications : R.drawable.preload_bh_icon_300 ;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle("Session active")
                .setContentText(getTextMode(selfApp.opMode))
                .setAutoCancel(true)
                .setSmallIcon(iconSmall);
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, ActivityMain.class);
        notifyIntent.putExtra(RideService.class.getSimpleName(), RideService.class.getSimpleName());
        // Request code 1 with FLAG_UPDATE_CURRENT matches the activity PendingIntent in
        // updateNotification, so both share one PendingIntent and the latest extras replace the
        // old ones.
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        this,
                        1,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // Sets the content Intent of the notification
        builder.setContentIntent(notifyPendingIntent);
        return builder.build();

    }

    public void updateNotification(String time) {

        boolean boolLollopop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        int iconSmall = boolLollopop ? R.drawable.notifications : R.drawable.preload_bh_icon_300 ;
        String actionStatus;
        int actionIcon = 0;
        Intent intent = new Intent(this, RideService.class);
        // The action offers the opposite of the current state: while running it sends PAUSE=1 so a
        // tap pauses, and otherwise PAUSE=0 so a tap resumes.
        if(selfApp.isRouting && !selfApp.isPaused){
            actionStatus = getString(R.string.pause);
            intent.putExtra("PAUSE", 1);
            actionIcon = android.R.drawable.ic_media_pause;
        }else{
            actionStatus = getString(R.string.play);
            intent.putExtra("PAUSE", 0);
            actionIcon = R.drawable.ic_media_play;
        }
        // A single service PendingIntent is reused, and FLAG_UPDATE_CURRENT swaps in this call's
        // PAUSE extra.
        PendingIntent pendingPlayPauseIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action playPause = null;
        if(mLocked)
            playPause = new NotificationCompat.Action.Builder(actionIcon, actionStatus, null).build();
        else
            playPause = new NotificationCompat.Action.Builder(actionIcon, actionStatus, pendingPlayPauseIntent).build();


        NotificationManager notific =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Puts the status into the Content
        int notId = 101;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getTextMode(selfApp.opMode))
                .setContentText(time)
                .setAutoCancel(true)
                .addAction(playPause)
                .setSmallIcon(iconSmall);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, ActivityMain.class);
        notifyIntent.putExtra(RideService.class.getSimpleName(), RideService.class.getSimpleName());
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        this,
                        1,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // Sets the content Intent of the notification
        builder.setContentIntent(notifyPendingIntent);

        // Send the notification.
        // This will immediately display the notification icon in the
        // status bar.
        notific.notify(notId, builder.build());
    }

    private String getTextMode(int intMode) {
        String strRet = null;
        // Any mode other than manual, GPS or heart rate gives null, which then becomes the
        // notification's title or text.
        switch (intMode) {
            case RideFragment.OP_MODE_MANUAL:
                strRet = getBaseContext().getText(R.string.manual_ride_selector).toString();
                break;
            case RideFragment.OP_MODE_GPS:
                strRet = getBaseContext().getText(R.string.automatic_gps_selector).toString();
                break;
            case RideFragment.OP_MODE_HR:
                strRet = getBaseContext().getText(R.string.automatic_heart_rate_selector).toString();
                break;
        }

        return strRet;
    }

    private void doSetPWMOut() {
    int intPWMSet = 0;
    float floatPWM;
    float floatVoltage = 10;
    APPConfigure selfAppConfigure = selfApp.selfAppConfigure;

        // In heart-rate mode the band factor sets both motor power and output. The factor times
        // 100 runs from 0 to 300, motor power is floatDeviceManPower times the factor, and the
        // output is that value rescaled to 0–100. For example, factor 1.5 gives power 1.5 ×
        // floatDeviceManPower and output 150*100/300 = 50.
        if (selfApp.opMode == RideFragment.OP_MODE_HR) {
            // Without a connected heart-rate sensor the rate counts as 0, which lands in the
            // lowest band whenever the set maximum is at least 40.
            float floatHRRef = (selfApp.boolBLEHRConnect) ? selfApp.floatHearthRateValue:0;
            // Factor by heart rate against intRideHRMaxSet (M): up to M-40 gives 0, M-30 gives
            // 0.25, M-20 gives 0.5, M-10 gives 0.75, above M-10 and below M+10 gives 1, then 1.5, 2,
            // 2.5 and 3 from M+10, M+20, M+30 and M+40.
            if (floatHRRef <= selfAppConfigure.intRideHRMaxSet - 40) {
                floatPWM = 0;
            }else if (floatHRRef <= selfAppConfigure.intRideHRMaxSet - 30) {
                floatPWM = 0.25f;
            }else if (floatHRRef <= selfAppConfigure.intRideHRMaxSet - 20) {
                floatPWM = 0.50f;
            }else if (floatHRRef <= selfAppConfigure.intRideHRMaxSet - 10) {
                floatPWM = 0.75f;
            }else if (floatHRRef < selfAppConfigure.intRideHRMaxSet + 10) {
                floatPWM = 1;
            }else if (floatHRRef >= selfAppConfigure.intRideHRMaxSet + 40) {
                floatPWM = 3;
            }else if (floatHRRef >= selfAppConfigure.intRideHRMaxSet + 30) {
                floatPWM = 2.50f;
            }else if (floatHRRef >= selfAppConfigure.intRideHRMaxSet + 20) {
                floatPWM = 2;
            }else if (floatHRRef >= selfAppConfigure.intRideHRMaxSet + 10) {
                floatPWM = 1.50f;
            }else{
                floatPWM=0;
            }

            floatPWM = floatPWM * 100;
            intPWMSet = (int) floatPWM;
            selfApp.floatMotorPowerValue = selfApp.floatDeviceManPower * (floatPWM/100);
            floatPWM = ((floatPWM * 100 )/300 );
            selfApp.intPWMOut = (int)floatPWM;
            Log.d("ASISTENCIA", "ASISTENCIA---->> "+ selfApp.intPWMOut);
            Log.d("CURRENT BPM", "PULSACIONES---->> "+ floatHRRef);
        }else if (selfApp.opMode != RideFragment.OP_MODE_MANUAL) {


            int intBikeBatteryAH = selfAppConfigure.intBikeBatteryAH;

            // The voltage term is capped at 10, so WH = AH * min(voltage, 10) / 10 never exceeds
            // the AH setting.
            if (selfApp.floatDeviceVoltage > 10) {
                floatVoltage = 10;
            }else{
                floatVoltage = selfApp.floatDeviceVoltage;
            }

            int intBikeBatteryWH = (int) (intBikeBatteryAH * floatVoltage/10);

            if (selfApp.floatSpeedTripAvg == 0) {
                // Until the average speed is known the speed factor is left out. For example, with
                // AH 14, voltage 10, weight 80, 80 km to go and an average of 10 km/h: 14/8.8*100
                // = 159.1, times 80/80, 40/80 and 10/20, gives 39.8, stored as 39.
                floatPWM = (intBikeBatteryWH /8.8f) * 100 * ((float) 80/selfAppConfigure.intUserWeight) * (40/selfApp.floatDistanceToGo);
            }else{
                floatPWM = (intBikeBatteryWH /8.8f) * 100 * ((float) 80/selfAppConfigure.intUserWeight) * (40/selfApp.floatDistanceToGo) *  (selfApp.floatSpeedTripAvg /20);
            }

            intPWMSet = (int) floatPWM;

            // The result is clamped to the 0–100 range that intPWMOut holds in this mode.
            if (intPWMSet > 100) {
                intPWMSet = 100;
            }
            if (intPWMSet < 0) {
                intPWMSet = 0;
            }
            selfApp.intPWMOut = intPWMSet;

        }
    }
}
