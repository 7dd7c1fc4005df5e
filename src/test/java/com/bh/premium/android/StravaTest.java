/*
 * Drives the app's Strava features from My rides under Robolectric, against a StravaServer started
 * before each test on a freshly built ActivityMain. Rides are stored and the list opened through
 * MyRidesTest's helpers; the connection state is read from the "user_info" preferences, the
 * options menu held by MyRoutesFragment, and the Strava text of the first row. Sign-in runs the
 * real flow: the connect item opens a WebView page, the test fetches that page's URL over HTTP to
 * get the server's redirect, and hands the redirect to the page's WebViewClient as the browser
 * would. Asynchronous work is awaited with AppDriver.runUntil on a condition with a time limit,
 * never with fixed sleeps. The last test calls NetWorkLoadTask's JSON parsing directly, without
 * the server.
 */
package com.bh.premium.android;

import static com.bh.premium.android.MyRidesTest.LAT;
import static com.bh.premium.android.MyRidesTest.LNG;
import static com.bh.premium.android.MyRidesTest.POINTS;
import static com.bh.premium.android.MyRidesTest.STEP;
import static com.bh.premium.android.MyRidesTest.listed;
import static com.bh.premium.android.MyRidesTest.openMyRides;
import static com.bh.premium.android.MyRidesTest.row;
import static com.bh.premium.android.MyRidesTest.storeRide;
import static com.bh.premium.android.MyRidesTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.asynctasks.NetWorkLoadTask;
import com.bh.premium.android.fragments.MyRoutesFragment;
import com.bh.premium.android.models.UploadActivityResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import stubs.AppDriver;
import stubs.StravaServer;

/** Strava from My rides: connect, upload a ride and follow its processing, a refused token, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class StravaTest {

    private ActivityMain main;
    private StravaServer strava;
    /**
     * Where the app keeps "accessToken"; tests write it to stand for a connected or refused user
     * and read it back to check sign-in, refusal and disconnect.
     */
    private SharedPreferences user;

    @Before
    public void openMain() throws Exception {
        // A server per test: signIn() gives a token it accepts, and uploads() lists what the app
        // has posted to it.
        strava = StravaServer.start();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        user = main.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Runs the work that setup posted to the main looper, so the first screen is complete
        // before a test touches it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** My rides with one ride (with its track) per title, newest first. */
    private RecyclerView myRides(String... titles) throws Exception {
        // Each ride gets its own snapshot file name, e.g. myRides("First", "Second") stores
        // snapshot_0.png and snapshot_1.png, each with a track (the true flag).
        for (int i = 0; i < titles.length; i++) {
            storeRide(main, titles[i], "snapshot_" + i + ".png", true);
        }
        return openMyRides(main);
    }

    /** Checks the options menu that My rides fills and updates, the one the window shows. */
    private void assertMenuOffers(int shown, int hidden) throws Exception {
        // The menu is only reachable through the private field mMenu, so renaming that field makes
        // this throw NoSuchFieldException in every test that checks the menu.
        Field held = MyRoutesFragment.class.getDeclaredField("mMenu");
        held.setAccessible(true);
        // Reads the fragment shown in content_frame, so My rides must be on screen when this is
        // called.
        Menu menu = (Menu) held.get(myRoutes());
        assertTrue(menu.findItem(shown).isVisible());
        assertFalse(menu.findItem(hidden).isVisible());
    }

    private MyRoutesFragment myRoutes() {
        // Throws ClassCastException if another fragment, such as the sign-in page, fills
        // content_frame.
        return (MyRoutesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String state(RecyclerView list) {
        // Only the first row is read; the tests that follow an upload click row 0 or set up a
        // single ride.
        return text(row(list, 0), R.id.textViewStravaState);
    }

    /** Runs the app, its rows redrawn, until the first row shows the state. */
    private void runUntilState(RecyclerView list, String state, long ms) {
        // Each pass plays 16 ms of animations so the adapter rebinds the row before its text is
        // compared; the expected value is the receiver of equals, so an empty or null text just
        // fails the pass.
        AppDriver.runUntil(() -> {
            AppDriver.playAnimations(main, 16);
            return state.equals(state(list));
        }, ms);
    }

    /** Opens the sign-in page from the menu; gives its redirect, as the browser gets it. */
    private String openSignIn() throws Exception {
        // The connect item puts the sign-in WebView on screen; 50 ms of animations let its
        // fragment attach before selfWebView is looked up.
        shadowOf(main).clickMenuItem(R.id.action_connect);
        AppDriver.playAnimations(main, 50);
        // The URL the WebView was told to load is fetched for real from the server, since
        // Robolectric's WebView loads nothing.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(signInPage()).getLastLoadedUrl()).openConnection();
        // Without this the connection would follow the 302 itself, and the Location header
        // carrying the code would be lost.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        return authorize.getHeaderField("Location");
    }

    private WebView signInPage() {
        return (WebView) main.findViewById(R.id.selfWebView);
    }

    /** Connects from the menu: the sign-in page's redirect handed to the page's client. */
    private void signIn(String codeSuffix) throws Exception {
        // The suffix corrupts or keeps the code in the redirect: "x" gives a code the server never
        // issued, "" leaves it as issued.
        String redirect = openSignIn() + codeSuffix;
        WebView page = signInPage();
        // True means the client intercepted the redirect and started the token exchange instead of
        // letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        // The sign-in ends, accepted or refused, with My rides back in content_frame; the wait
        // allows up to 10 s for the exchange.
        AppDriver.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyRoutesFragment, 10000);
    }

    @Test
    public void connectStoresTheTokenAndARefusedCodeCancels() throws Exception {
        RecyclerView list = myRides("Morning ride");
        assertMenuOffers(R.id.action_connect, R.id.action_disconnect);
        // Counted before the refused sign-in so that any screen view sent during it shows as a
        // larger count afterwards.
        int screens = ActivityMain.selfApp.getTracker().getScreensSent().size();
        // A code the server never issued is refused
        signIn("x");
        assertTrue(ActivityMain.selfApp.getTracker().getScreensSent().size() > screens);
        assertEquals(main.getString(R.string.message_error), ShadowToast.getTextOfLatestToast());
        // A refused code must leave no token at all, not even an empty one.
        assertNull(user.getString("accessToken", null));
        assertMenuOffers(R.id.action_connect, R.id.action_disconnect);

        signIn("");
        // Only the length is checked, since the token's value is chosen by the server.
        assertEquals(32, user.getString("accessToken", "").length());
        assertMenuOffers(R.id.action_disconnect, R.id.action_connect);
        // The list is looked up again because going back to My rides may have rebuilt its views.
        list = listed(main);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.relativeStravaInfo).getVisibility());
        assertEquals("UPLOAD", state(list));
    }

    @Test
    public void tokenExchangedAfterTheSignInIsLeftIsKept() throws Exception {
        myRides("Morning ride");
        String redirect = openSignIn();
        WebView page = signInPage();
        // The server answers the exchange only once the user has gone back to My rides
        synchronized (strava) {
            // The exchange starts here but cannot complete while this block holds the server's
            // lock, so the back press and the fragment check happen before any answer arrives.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyRoutesFragment);
        }
        // Its end closes the progress dialog
        AppDriver.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
        // The token is stored even though the sign-in page was already gone when the answer came.
        assertEquals(32, user.getString("accessToken", "").length());
        assertMenuOffers(R.id.action_disconnect, R.id.action_connect);
    }

    @Test
    public void uploadIsFollowedUntilItsActivityIsReady() throws Exception {
        // The token is obtained from the server directly, skipping the web sign-in that the first
        // tests cover.
        user.edit().putString("accessToken", strava.signIn()).commit();
        RecyclerView list = myRides("Morning ride");
        assertEquals("UPLOAD", state(list));
        row(list, 0).findViewById(R.id.relativeStravaInfo).performClick();
        // CHECK is the row's state while the upload is being processed; it must be seen before OK,
        // or the wait times out.
        runUntilState(list, "CHECK", 5000);
        runUntilState(list, "OK", 10000);
        // An uploaded ride's Strava area is disabled, so it cannot be uploaded a second time.
        assertFalse(row(list, 0).findViewById(R.id.relativeStravaInfo).isEnabled());
        // No activity check is left running once the row shows OK.
        assertFalse(myRoutes().checkLoading());
        // The upload's ids are stored with the ride
        main.onBackPressed();
        // The list is rebuilt from storage after going back, so OK here proves the state was saved
        // with the ride, not just held by the row.
        assertEquals("OK", state(openMyRides(main)));

        // The GPX received: the ride's name and its track's points with their elevations and times
        StravaServer.Upload upload = strava.uploads().get(0);
        assertEquals("Morning ride", upload.name);
        assertEquals("ride", upload.activityType);
        assertEquals(POINTS, upload.track.size());
        // Point 5 is compared field by field within 1e-6: latitude, longitude shifted by five
        // steps, elevation and time, all as the stored track gives them.
        assertArrayEquals(new double[]{LAT, LNG + 5 * STEP, 115, 1700000100}, upload.track.get(5), 1e-6);
    }

    @Test
    public void refusedTokenIsDroppedOnUploadAndOnCheck() throws Exception {
        // An upload with a token the server does not know
        user.edit().putString("accessToken", "expired").commit();
        // Two rides, so the upload below is started from row 1 rather than the first row.
        RecyclerView list = myRides("First", "Second");
        row(list, 1).findViewById(R.id.relativeStravaInfo).performClick();
        // contains is checked rather than the value, so the key must be removed, not merely
        // emptied.
        AppDriver.runUntil(() -> !user.contains("accessToken"), 5000);
        assertEquals(main.getString(R.string.message_reconnect), ShadowToast.getTextOfLatestToast());
        assertMenuOffers(R.id.action_connect, R.id.action_disconnect);

        // Signed in again, the token is refused while the upload is processed
        user.edit().putString("accessToken", strava.signIn()).commit();
        main.onBackPressed();
        list = openMyRides(main);
        row(list, 0).findViewById(R.id.relativeStravaInfo).performClick();
        // The token is swapped only after the server holds the upload, so the refusal can only
        // come from the processing checks that follow, not from the upload.
        AppDriver.runUntil(() -> strava.uploads().size() == 1, 5000);
        // The same refused value as before, now met by the check requests.
        user.edit().putString("accessToken", "expired").commit();
        AppDriver.runUntil(() -> !user.contains("accessToken"), 8000);
        assertMenuOffers(R.id.action_connect, R.id.action_disconnect);
        // With no token the row hides its Strava area instead of offering an upload.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.relativeStravaInfo).getVisibility());
    }

    @Test
    public void disconnectRevokesTheTokenAndClearsTheSession() throws Exception {
        user.edit().putString("accessToken", strava.signIn()).commit();
        // A session cookie is planted so the disconnect can be shown to clear the web session as
        // well as the token.
        CookieManager.getInstance().setCookie("https://www.strava.com", "session=1");
        RecyclerView list = myRides("Morning ride");
        assertMenuOffers(R.id.action_disconnect, R.id.action_connect);
        shadowOf(main).clickMenuItem(R.id.action_disconnect);
        AppDriver.runUntil(() -> !user.contains("accessToken"), 5000);
        assertMenuOffers(R.id.action_connect, R.id.action_disconnect);
        // Null means no cookie at all is left for the Strava domain.
        assertNull(CookieManager.getInstance().getCookie("https://www.strava.com"));
        // Lets the row redraw after the disconnect before its visibility is read.
        AppDriver.playAnimations(main, 50);
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.relativeStravaInfo).getVisibility());
    }

    @Test
    public void uploadAnswersAreReadAndARefusalAsksToReconnect() {
        // The task is only built to reach its parser; it is never executed, so no request is made.
        NetWorkLoadTask task = new NetWorkLoadTask(main, null, "TAG_CHECK_ACTIVITY");
        // A ready answer: the upload id is read from id_str and the numeric activity_id comes back
        // as the string "1007", with no error set.
        UploadActivityResponse ready = (UploadActivityResponse) task.getObjectFromResponse("{\"id\":7,\"id_str\":\"7\","
                + "\"error\":null,\"status\":\"Your activity is ready.\",\"activity_id\":1007}", new UploadActivityResponse());
        assertEquals("7", ready.getUploadId());
        assertEquals("1007", ready.getActivityId());
        assertNull(ready.getError());
        assertFalse(ready.isStravaError());
        // An authorization refusal has none of the upload fields; the parser replaces its message
        // with the app's reconnect text and flags it as a Strava error.
        UploadActivityResponse refused = (UploadActivityResponse) task.getObjectFromResponse("{\"message\":\"Authorization Error\","
                + "\"errors\":[{\"resource\":\"Athlete\",\"field\":\"access_token\",\"code\":\"invalid\"}]}", new UploadActivityResponse());
        assertEquals(main.getString(R.string.message_reconnect), refused.getError());
        assertTrue(refused.isStravaError());
    }
}
