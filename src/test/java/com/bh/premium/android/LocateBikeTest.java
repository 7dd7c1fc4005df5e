/*
 * Robolectric tests that drive ActivityMain through the locate-my-bike flow. This covers the
 * tracker number kept in the "GPS_TRACKER" preferences, the SEND_SMS permission round-trip before
 * the locate command is texted, and the tracker's answers arriving as SMS broadcasts. startMain
 * starts the menu stub server and commits the stored number before the splash runs, so the main
 * activity starts with both in place. receiveSms turns each text part into a raw PDU, broadcasts
 * them together as the system does, and then runs the main looper so receivers act before the
 * assertions. A map link from the tracker opens LocateBikeInMapFragment or is rebroadcast as
 * LOCATION_RECEIVED, other text from it opens ShowSMSDisplay, and SMS from other numbers change
 * nothing.
 */
package com.bh.premium.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.fragments.HomeFragment;
import com.bh.premium.android.fragments.LocateBikeInMapFragment;
import com.bh.premium.android.models.MenuItemModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.AppDriver;
import stubs.DirectionsServer;
import stubs.MenuServer;

@RunWith(RobolectricTestRunner.class)
public class LocateBikeTest {

    /**
     * Kept in international form; pdu drops its first character and encodes the rest as the
     * sender's digits, so a sender passed to receiveSms must start with a one-character prefix.
     */
    private static final String TRACKER = "+34600111222";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as dialog updates and broadcast
        // deliveries, so effects can be checked right after an action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(ActivityMain main) {
        // Whatever fragment currently fills the main content frame, used to tell which screen the
        // app switched to.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static ActivityMain startMain(String trackerNumber) throws Exception {
        // The stub menu server is started before the splash so the menu load that follows has an
        // answer.
        MenuServer.start();
        // commit writes synchronously, so the number is stored before the splash and main activity
        // read it.
        app().getSharedPreferences("GPS_TRACKER", 0).edit().putString("GPS_NUM", trackerNumber).commit();
        AppDriver.startSplash();
        return AppDriver.openStartedMain().get();
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) from an international number, its text in UCS-2. */
    private static byte[] pdu(String from, String text) {
        // Strips the leading '+'; for "+34600111222" this leaves the 11 digits "34600111222".
        String digits = from.substring(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);       // no service centre address
        out.write(0x04);    // SMS-DELIVER, no more messages waiting
        // The address length counts digits, not octets: 11 here, although 6 octets follow.
        out.write(digits.length());
        out.write(0x91);    // international number
        for (int i = 0; i < digits.length(); i += 2) {
            // Semi-octet order: the second digit of each pair goes in the high nibble; with an odd
            // count the last digit is paired with the 0xF filler.
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            // Traced: "34" becomes 0x43, "60" becomes 0x06, and the lone final "2" becomes 0xF2.
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0);       // protocol identifier
        out.write(0x08);    // UCS-2
        out.write(new byte[]{0x52, 0x40, 0x21, 0x21, 0, 0, 0}, 0, 7);   // sent 2025-04-12 12:00:00 UTC
        // UCS-2 is written as big-endian UTF-16, two octets per character, so "Battery low" gives
        // 22 octets.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user data length counts octets and takes a single byte, so each part must
        // stay within 127 characters.
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** The phone receives an SMS in parts, as the system broadcasts it. */
    private static void receiveSms(String from, String... parts) {
        // Each part becomes its own PDU, kept in order in the "pdus" extra, which is how a
        // multi-part message reaches the receiver.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i]);
        }
        // sendBroadcast only queues the delivery; the idle call that follows is what runs the
        // receivers.
        app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus));
        idle();
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        // The last text SMS recorded by Robolectric's SmsManager shadow, or null when none was
        // sent since start or since the last clear.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void locateAsksForTheTrackerNumberOnceThenSendsTheCommandFromEachEntry() throws Exception {
        // With an empty stored number, the locate tile is expected to ask for one in a dialog.
        ActivityMain main = startMain("");
        main.findViewById(R.id.btn_locate_home).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The AppCompat dialog's custom-view frame; its first child is the field for the number.
        FrameLayout custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(TRACKER);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button stores the typed number under the same preference key that startMain
        // writes.
        assertEquals(TRACKER, app().getSharedPreferences("GPS_TRACKER", 0).getString("GPS_NUM", ""));

        // SEND_SMS is asked for first
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.SEND_SMS));
        // Nothing may be sent while the permission request is still open.
        assertNull(lastSms());
        // The shadow application must grant the permissions, and the result callback is called by
        // hand with every entry granted, because the request itself only records what was asked.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(TRACKER, lastSms().getDestinationAddress());
        assertEquals(main.getString(R.string.locate_bike_command), lastSms().getText());

        // The side menu's entry and Settings' row send it at once to the stored number
        ListView menu = main.findViewById(R.id.left_drawer);
        // Menu entries arrive from the stub server asynchronously, so the adapter is polled for up
        // to 10000 ms.
        AppDriver.runUntil(() -> menu.getAdapter().getCount() > 0, 10000);
        for (String type : new String[]{DbContract.ControllerTypes.CONTROLLER_LOCATE_MY_BIKE, DbContract.ControllerTypes.CONTROLLER_SETTINGS}) {
            // Cleared on each round so the destination checked afterwards comes only from the
            // entry clicked in that round.
            shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                // Clicks every entry of the wanted controller type, passing the view the adapter
                // builds for that position.
                if (type.equals(((MenuItemModel) menu.getAdapter().getItem(i)).controllerType))
                    menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
            idle();
            // The Settings entry only opens its screen; its locate row is what sends the command.
            if (type.equals(DbContract.ControllerTypes.CONTROLLER_SETTINGS)) {
                main.findViewById(R.id.fl_locate).performClick();
            }
            assertEquals(TRACKER, lastSms().getDestinationAddress());
        }
        // The number dialog is closed and no newer dialog was opened, so both entries reused the
        // stored number.
        assertFalse(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    /** Robolectric's geocoder with an address for every point: its coordinates. */
    @Implements(Geocoder.class)
    public static class ShadowAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns one address whose first line is the coordinates in default double
            // formatting; 43.0 and -2.0 give "43.0 -2.0". maxResults is ignored.
            Address address = new Address(Locale.US);
            address.setAddressLine(0, latitude + " " + longitude);
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ShadowAddressGeocoder.class)
    public void trackerAnswerOpensTheMapWithTheWayToTheBikeAndItsDistance() throws Exception {
        // Serves the directions whose points the map draws as the way to the bike.
        DirectionsServer.start();
        ActivityMain main = startMain(TRACKER);
        // Fine location is granted so the map screen can use the position fed below.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // The tracker's answer, whose map link carries the bike's position 43.01,-2.02 after "q=".
        receiveSms(TRACKER, "Lat:43.01 Lon:-2.02 http://maps.google.com/maps?q=43.01,-2.02");
        assertTrue(shown(main) instanceof LocateBikeInMapFragment);
        GoogleMap map = ((SupportMapFragment) shown(main).getChildFragmentManager().findFragmentById(R.id.fragmentMapLayer)).getMap();
        // The phone's own position; the way is drawn from here to the bike.
        AppDriver.gpsFix(43.0, -2.0, 5);
        // The route request is asynchronous, so the test waits up to 10000 ms for the first
        // polyline.
        AppDriver.runUntil(() -> !map.getPolylines().isEmpty(), 10000);

        List<LatLng> way = map.getPolylines().get(0).getPoints();
        // The way starts at the phone and ends at the bike.
        assertEquals(new LatLng(43.0, -2.0), way.get(0));
        assertEquals(new LatLng(43.01, -2.02), way.get(way.size() - 1));
        float[] metres = new float[1];
        // The expected distance comes from the platform's own calculation in metres and is
        // compared in km with a 0.02 km tolerance.
        Location.distanceBetween(43.0, -2.0, 43.01, -2.02, metres);
        TextView distance = main.findViewById(R.id.tv_distance);
        assertEquals(metres[0] / 1000, Float.parseFloat(distance.getText().toString()), 0.02);
        assertEquals("KM", ((TextView) main.findViewById(R.id.tv_km)).getText().toString());
        TextView start = main.findViewById(R.id.tv_start);
        TextView bike = main.findViewById(R.id.tv_destination);
        // The start and destination labels are filled by geocoder lookups on their own schedule,
        // so the test waits for the shadow's "lat lng" texts.
        AppDriver.runUntil(() -> "43.0 -2.0".equals(start.getText().toString())
                && "43.01 -2.02".equals(bike.getText().toString()), 10000);
    }

    @Test
    public void anotherTrackerTextOpensShowSMSDisplay() throws Exception {
        startMain(TRACKER);
        receiveSms(TRACKER, "Battery low");
        // A tracker text without a map link starts ShowSMSDisplay instead of changing the
        // fragment.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(ShowSMSDisplay.class.getName(), started.getComponent().getClassName());
        // The display is built from the very intent that was started, to check that it carries the
        // message text.
        ShowSMSDisplay display = Robolectric.buildActivity(ShowSMSDisplay.class, started).setup().get();
        assertEquals("Battery low", ((TextView) display.findViewById(R.id.tv_sms_text)).getText().toString());
    }

    @Test
    public void smsFromAnotherNumberIsIgnored() throws Exception {
        ActivityMain main = startMain(TRACKER);
        // A link and a plain text from a number other than the stored one.
        receiveSms("+34699888777", "http://maps.google.com/maps?q=43.01,-2.02");
        receiveSms("+34699888777", "Battery low");
        // Home stays shown and no activity is started for either message.
        assertTrue(shown(main) instanceof HomeFragment);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void receiverJoinsThePartsAndReadsThePosition() {
        // A stored number without the country code matches the sender's full number
        app().getSharedPreferences("GPS_TRACKER", 0).edit().putString("GPS_NUM", "600111222").commit();
        // The link is split inside the latitude, so only the joined parts give "41.38".
        receiveSms(TRACKER, "Lat:41.38 Lon:2.17 http://maps.google.com/maps?q=41.3", "8,2.17");
        // Index 0 is the SMS broadcast that receiveSms sent, so the receiver's answer is the
        // second intent recorded.
        Intent answer = shadowOf(app()).getBroadcastIntents().get(1);
        assertEquals(SMSReceiver.LOCATION_RECEIVED, answer.getAction());
        // Only this app's receivers get the position
        assertEquals(app().getPackageName(), answer.getPackage());
        double[] position = answer.getDoubleArrayExtra(SMSReceiver.LOCATION_EXTRA);
        // A zero delta requires the text to be parsed exactly, not approximately.
        assertEquals(41.38, position[0], 0);
        assertEquals(2.17, position[1], 0);
    }

    @Test
    public void positionWithoutACommaIsBroadcastAsZeroZero() {
        app().getSharedPreferences("GPS_TRACKER", 0).edit().putString("GPS_NUM", TRACKER).commit();
        // The coordinates after "q=" are separated by a space rather than a comma, and the
        // receiver then sends {0, 0}.
        receiveSms(TRACKER, "Lat:41.38 Lon:2.17 http://maps.google.com/maps?q=41.38 2.17");
        Intent answer = shadowOf(app()).getBroadcastIntents().get(1);
        assertArrayEquals(new double[]{0, 0}, answer.getDoubleArrayExtra(SMSReceiver.LOCATION_EXTRA), 0);
    }
}
