/*
 * Robolectric tests of the settings screens reached from the side menu, of the diagnose and
 * products tiles on home, and of the Util unit conversions. Every test builds its own activity.
 * The settings tests go through the splash against the stub MenuServer and open the Settings
 * entry, and openRow then opens one of its rows. Each screen check also looks at the screen name
 * last sent to the tracker. Stored values are checked only after back(), on ActivityMain.selfApp
 * and its selfAppConfigure.
 */
package com.bh.premium.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.fragments.BikeProfileFragment;
import com.bh.premium.android.fragments.ConnectionsStatusFragment;
import com.bh.premium.android.fragments.DiagnoseFragment;
import com.bh.premium.android.fragments.SettingsFragment;
import com.bh.premium.android.fragments.UserProfileFragment;
import com.bh.premium.android.fragments.WebSiteFragment;
import com.bh.premium.android.models.MenuItemModel;
import com.bh.premium.android.views.HistoryInfoCell;
import com.bh.premium.android.views.SettingsField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.AppDriver;
import stubs.MenuServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void idle() {
        // This runs the main looper's queued work, so clicks and fragment transactions have taken
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Starts the app from its splash, opens Settings from the side menu (controller type 5), then one of its rows. */
    private static ActivityMain openSettingsRow(int rowId, Class<?> screen, String screenName) throws Exception {
        MenuServer.start();
        AppDriver.startSplash();
        ActivityMain main = AppDriver.openStartedMain().get();
        ListView menu = main.findViewById(R.id.left_drawer);
        // The side menu fills from the stub server, so the test waits up to 10 s for entries.
        AppDriver.runUntil(() -> menu.getAdapter().getCount() > 0, 10000);
        // Every entry whose controller type is Settings gets a click, through a fresh view built
        // by the adapter.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (DbContract.ControllerTypes.CONTROLLER_SETTINGS.equals(((MenuItemModel) menu.getAdapter().getItem(i)).controllerType))
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        }
        idle();
        assertTrue(shown(main) instanceof SettingsFragment);
        assertTrue(ActivityMain.selfApp.getTracker().getScreensSent().contains(ActivityMain.selfApp.TR_ACT_SETTINGS));
        openRow(main, rowId, screen, screenName);
        return main;
    }

    private static void openRow(ActivityMain main, int rowId, Class<?> screen, String screenName) {
        main.findViewById(rowId).performClick();
        idle();
        assertTrue(screen.isInstance(shown(main)));
        List<String> sent = ActivityMain.selfApp.getTracker().getScreensSent();
        // Only the last screen sent is compared, so the row must report its own name when it
        // opens.
        assertEquals(screenName, sent.get(sent.size() - 1));
    }

    private static void back(ActivityMain main) {
        main.onBackPressed();
        idle();
    }

    @Test
    public void userProfileConvertsOnUnitSwitchAndSavesInSIWithTheCellUnits() throws Exception {
        ActivityMain main = openSettingsRow(R.id.fl_user_profile, UserProfileFragment.class, "SETTINGS USER PROFILE");
        AppClass app = ActivityMain.selfApp;
        SettingsField weight = main.findViewById(R.id.sf_weight);
        SettingsField height = main.findViewById(R.id.sf_height);
        weight.setValue("70");
        height.setValue("180");

        // Switching to US converts the fields shown: 70 kg × 2.2046 ≈ 154.3 gives "154", and 180
        // cm / 30.48 ≈ 5.905 gives "5.91".
        main.findViewById(R.id.rb_US).performClick();
        assertEquals("154", weight.getValue());
        assertEquals("5.91", height.getValue());
        assertEquals(main.getString(R.string.user_weight_lbs), ((TextView) weight.findViewById(R.id.tv_field_title)).getText().toString());

        back(main);
        assertTrue(shown(main) instanceof SettingsFragment);
        // Although US units were on, the stored values stay in kg and cm.
        assertEquals(70, app.selfAppConfigure.intUserWeight);
        assertEquals(180, app.selfAppConfigure.intUserHeight);
        assertTrue(app.selfAppConfigure.boolUserUnit);
        // The ride cells' unit label follows the saved unit setting.
        assertEquals("mi", app.CELLVALUES[0][0][2]);

        // Shown again in US units from the saved SI values
        openRow(main, R.id.fl_user_profile, UserProfileFragment.class, "SETTINGS USER PROFILE");
        // Opening the row again converts the stored 70 kg to lbs once more.
        assertEquals("154", ((SettingsField) main.findViewById(R.id.sf_weight)).getValue());
    }

    @Test
    public void bikeProfileWheelSizeListWritesTheCircumferenceAndTheMotorMode() throws Exception {
        ActivityMain main = openSettingsRow(R.id.fl_bike_profile, BikeProfileFragment.class, "SETTINGS BIKE PROFILE");
        HistoryInfoCell wheel = main.findViewById(R.id.hi_wheel_size);
        assertEquals("2050", wheel.getValue());

        wheel.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listDialogSelect);
        // The wheel dialog offers nine sizes, and the sixth one (index 5) writes 2155.
        assertEquals(9, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        assertFalse(dialog.isShowing());
        assertEquals("2155", wheel.getValue());

        ((SettingsField) main.findViewById(R.id.sf_crank_length)).setValue("175");
        // The front motor button is stored as motor mode 1.
        main.findViewById(R.id.rb_front).performClick();
        back(main);
        assertEquals(2155, ActivityMain.selfApp.selfAppConfigure.intBikeWheelSize);
        assertEquals(175, ActivityMain.selfApp.selfAppConfigure.intBikeCrankLength);
        assertEquals(1, ActivityMain.selfApp.intMotorMode);
        // A new start (the constructor's Full) reads the stored mode with the other settings
        ActivityMain.selfApp.intMotorMode = 3;
        ActivityMain.selfApp.doInitAppConfigure();
        assertEquals(1, ActivityMain.selfApp.intMotorMode);
    }

    @Test
    public void connectionStatusShowsTheLinksAndSavesTheSensorToggles() throws Exception {
        AppClass app = (AppClass) RuntimeEnvironment.getApplication();
        app.boolBLEBikeConnect = true;
        app.boolCADENCE = true;
        ActivityMain main = openSettingsRow(R.id.fl_connection, ConnectionsStatusFragment.class, "SETTINGS CONNECTION STATUS");
        assertTrue(main.findViewById(R.id.iv_bluetooth).isSelected());
        assertTrue(main.findViewById(R.id.iv_sensor_connection_cadence).isSelected());
        assertFalse(main.findViewById(R.id.iv_sensor_connection_hr).isSelected());

        // Touching a checked toggle unchecks it
        assertTrue(main.findViewById(R.id.rb_spd).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        back(main);
        assertFalse(app.selfAppConfigure.boolAntConnectToSPD);
        // Only the toggle that was touched changes, so BMP stays on.
        assertTrue(app.selfAppConfigure.boolAntConnectToBMP);
    }

    /**
     * The activity is built directly, without the splash, and one home tile is clicked. The
     * controller is returned so tests can drive the lifecycle.
     */
    private static ActivityController<ActivityMain> mainFromHome(int tileId) {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        controller.get().findViewById(tileId).performClick();
        idle();
        return controller;
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void showCode(ActivityMain main, int code) {
        ActivityMain.selfApp.intDeviceErrorID = code;
        // The screen picks up the code by itself, so the test waits up to 5 s for the code text to
        // show it, or empty text for 0.
        AppDriver.runUntil(() -> text(main, R.id.tv_error_code).equals(code == 0 ? "" : String.valueOf(code)), 5000);
    }

    private static int gaugePixel(ActivityMain main, int id, float y) {
        Bitmap gauge = ((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap();
        // The pixel is sampled at the bitmap's horizontal centre and at fraction y of its height,
        // so 0.15 is near the top.
        return gauge.getPixel(gauge.getWidth() / 2, (int) (gauge.getHeight() * y));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void diagnoseShowsTheGaugesAndExplainsTheErrorCode() throws Exception {
        ActivityController<ActivityMain> controller = mainFromHome(R.id.btn_diagnose_home);
        ActivityMain main = controller.get();
        AppClass app = ActivityMain.selfApp;
        assertTrue(shown(main) instanceof DiagnoseFragment);
        assertTrue(app.getTracker().getScreensSent().contains(app.TR_ACT_SYS_DIAGNOSTIC));

        app.floatDeviceVoltage = 20;
        app.floatDeviceBatterySOH = 1.5f;
        // Pausing and resuming makes the screen show the values set above.
        controller.pause().resume();
        idle();
        assertEquals("100", text(main, R.id.tv_soc));
        // An SOH of 1.5 is shown as "15".
        assertEquals("15", text(main, R.id.tv_soh));
        // Laid out views: the fill still starts at 12% of the gauge's height
        assertTrue(main.findViewById(R.id.iv_soc).getTop() > 0);
        // A green pixel near the top means the SOC fill reaches there, and for SOH only a pixel
        // near the bottom is red.
        assertEquals(main.getResources().getColor(R.color.green), gaugePixel(main, R.id.iv_soc, 0.15f));
        assertEquals(main.getResources().getColor(R.color.red), gaugePixel(main, R.id.iv_soh, 0.9f));

        showCode(main, 3);
        assertEquals("Torque Sensor Signal Abnormal", text(main, R.id.tv_error_description));
        assertEquals(View.VISIBLE, main.findViewById(R.id.torqueSensorCalibrationLayout).getVisibility());
        assertTrue(main.findViewById(R.id.iv_torque_sensor).isSelected());
        showCode(main, 0);
        assertEquals(View.GONE, main.findViewById(R.id.ll_errors).getVisibility());
        List<String> sent = app.getTracker().getScreensSent();
        // Each code shown sends a screen name with its description, and no error sends "sin
        // errores".
        assertEquals("SETTINGS SYSTEM DIAGNOSTIC SYSTEM ERRORS (Torque Sensor Signal Abnormal)", sent.get(sent.size() - 2));
        assertEquals("SETTINGS SYSTEM DIAGNOSTIC SYSTEM ERRORS (sin errores)", sent.get(sent.size() - 1));

        // Back from the background, the panel follows the bike again
        controller.pause().stop().restart().resume();
        // This passes only if the panel updates from the bike again after the restart.
        showCode(main, 8);
    }

    @Test
    public void errorCodesHighlightTheirPartsAndUnknownCodesKeepThePanel() throws Exception {
        ActivityMain main = mainFromHome(R.id.btn_diagnose_home).get();
        // The order of the parts is the order of the digits in each table row's string. For
        // example, "10010" means the controller and the motor are highlighted.
        int[] parts = {R.id.iv_controller, R.id.iv_display, R.id.iv_torque_sensor, R.id.iv_motor, R.id.iv_battery};
        Object[][] table = {
                {1, "System Overcurrent", "10010"},
                {2, "System Overcurrent", "10000"},
                {8, "Battery Low", "00001"},
                {13, "Communication Error", "01000"},
                {26, "Torque Sensor Out Of Range", "00100"},
                {6, "Torque Sensor Out Of Range", "00100"},
        };
        // The codes follow one another without a clear in between, so each row also checks that
        // the last code's highlights are gone.
        for (Object[] row : table) {
            showCode(main, (Integer) row[0]);
            assertEquals(View.VISIBLE, main.findViewById(R.id.ll_errors).getVisibility());
            assertEquals(row[1], text(main, R.id.tv_error_description));
            StringBuilder selected = new StringBuilder();
            for (int part : parts)
                selected.append(main.findViewById(part).isSelected() ? '1' : '0');
            // The message carries the code, so a failure names the row.
            assertEquals("code " + row[0], row[2], selected.toString());
        }
    }

    @Test
    public void productsTileLoadsTheWebSite() {
        ActivityMain main = mainFromHome(R.id.fl_products).get();
        assertTrue(shown(main) instanceof WebSiteFragment);
        WebView web = main.findViewById(R.id.selfWebView);
        assertEquals(AppClass.WEBVIEW_URL, shadowOf(web).getLastLoadedUrl());
        List<String> sent = ActivityMain.selfApp.getTracker().getScreensSent();
        // The web screen must be reported exactly once.
        assertEquals(1, sent.stream().filter(ActivityMain.selfApp.TR_ACT_WEB::equals).count());
    }

    @Test
    public void unitConversionsRoundToTheShownPrecision() {
        assertEquals("154", Util.KgToLbs("70"));
        assertEquals("70", Util.LbsToKg("154"));
        assertEquals("5.91", Util.CmToFt("180"));
        assertEquals("180", Util.FtToCm("5.91"));
        // A kg value with decimals gives "0".
        assertEquals("0", Util.KgToLbs("70.5"));
    }
}
