/*
 * Runs the app under Robolectric as a device would, for the start example and the tests: the main
 * looper is run while background work (network loads, timers) goes on in real time.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.activities.HelloDisplay;
import com.bh.premium.android.services.RideService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper until done holds; fails after timeoutMs of real time. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity and runs it until it opens the next screen or shows a dialog. */
    public static ActivityController<HelloDisplay> startSplash() {
        ActivityController<HelloDisplay> splash = Robolectric.buildActivity(HelloDisplay.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                || (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()), 20000);
        return splash;
    }

    /** Opens the activity the splash started, as the system would. */
    public static ActivityController<ActivityMain> openStartedMain() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Plays the view animations running in the activity's window for ms of the app's clock, frame
     * by frame as the screen's drawing would (Robolectric draws no frames, so they never end).
     */
    public static void playAnimations(Activity activity, long ms) {
        for (long played = 0; played <= ms; played += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            playFrame(activity.getWindow().getDecorView(), SystemClock.uptimeMillis());
        }
    }

    private static void playFrame(View view, long now) {
        Animation animation = view.getAnimation();
        if (animation != null && !animation.getTransformation(now, new Transformation()) && !animation.getFillAfter()) {
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                playFrame(((ViewGroup) view).getChildAt(i), now);
            }
        }
    }

    /** Draws the activity's window, and a dialog shown over it, into target/name.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Runs the ride service as the system would: Robolectric neither creates a started service nor
     * hands its binder to bindService, so this creates it and registers its binder.
     */
    public static ServiceController<RideService> runRideService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RideService> service = Robolectric.buildService(RideService.class).create();
        ComponentName component = new ComponentName(app, RideService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RideService.class), component,
                service.get().onBind(null));
        return service;
    }

    /** Hands the service the start requests made since (by the app or a notification action). */
    public static void deliverStarts(ServiceController<RideService> service) {
        Intent start;
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(start).startCommand(0, 1);
        }
    }

    /**
     * A GPS fix (altitude 100 m) 3 s of the app's clock after the last, past the fastest interval
     * that the app asks for, as the device's receiver would give it.
     */
    public static void gpsFix(double latitude, double longitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(100);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
