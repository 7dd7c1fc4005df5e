/*
 * Robolectric tests of starting the app from the HelloDisplay splash against the stub MenuServer.
 * A good load opens ActivityMain on Home with an 11-entry side menu. A broken server or an error
 * answer for either menu list leaves an error dialog and starts nothing, and retry loads again. A
 * failure that arrives after the splash is destroyed shows no dialog. After each test, the server
 * that MenuServer.start() returns is set back to working.
 */
package com.bh.premium.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.activities.HelloDisplay;
import com.bh.premium.android.fragments.HomeFragment;
import com.bh.premium.android.models.MenuItemModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.AppDriver;
import stubs.MenuServer;
import stubs.StubHttp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void restoreTheServer() throws Exception {
        MenuServer.start().setBroken(false);
    }

    @Test
    public void splashLoadsTheMenuAndOpensHomeWithTheSideMenu() throws Exception {
        MenuServer.start();
        AppDriver.startSplash();
        // With a working server the splash shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ActivityMain main = AppDriver.openStartedMain().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        ListView menu = main.findViewById(R.id.left_drawer);
        // The menu arrives from the stub server, so the test waits up to 10 s for all 11 entries.
        AppDriver.runUntil(() -> menu.getAdapter().getCount() == 11, 10000);
        MenuItemModel first = (MenuItemModel) menu.getAdapter().getItem(0);
        MenuItemModel home = (MenuItemModel) menu.getAdapter().getItem(1);
        assertEquals("My bike", first.title);
        assertEquals(MenuItemModel.Type.HEADER, first.type);
        assertEquals("Home", home.title);
        assertEquals(DbContract.ControllerTypes.CONTROLLER_HOME, home.controllerType);
        assertTrue(ActivityMain.selfApp.getTracker().getScreensSent().contains(ActivityMain.selfApp.TR_ACT_HOME));
    }

    @Test
    public void failedLoadShowsTheErrorDialogAndRetryLoadsAgain() throws Exception {
        MenuServer.start().setBroken(true);
        AppDriver.startSplash();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_error_title), shadowOf(dialog).getTitle());

        // The server is fixed before retry, so the second load succeeds.
        MenuServer.start().setBroken(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This waits up to 20 s for the splash to start ActivityMain.
        AppDriver.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        assertEquals(ActivityMain.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuAnswerReportingAnErrorFailsTheLoad() throws Exception {
        MenuServer server = MenuServer.start();
        for (String list : new String[] {"/api/menu_sections", "/api/menu_entries"}) {
            // One menu list at a time answers HTTP 200 with an error body.
            StubHttp.route(MenuServer.HOST, list, request -> StubHttp.Response.json(200, "{\"error\":\"Menu not available\"}"));
            try {
                AppDriver.startSplash();
            } finally {
                // The route is restored even if the splash throws, so the next list and later
                // tests reach the stub server.
                StubHttp.route(MenuServer.HOST, list, server);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(list, dialog != null && dialog.isShowing());
            // A load that fails must not start the main activity.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            // The dialog is dismissed with its negative button before the next list is tried.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
    }

    @Test
    public void loadFailingAfterTheSplashWasDestroyedShowsNothing() throws Exception {
        MenuServer.start().setBroken(true);
        // The loads wait until the splash has been rotated away
        List<Runnable> loads = new ArrayList<>();
        // Async work is collected instead of run, so the loads stay queued until the loop below
        // runs them.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(HelloDisplay.class).setup().pause().stop().destroy();
        // Queued loads run one by one after the splash is destroyed, and any load queued while
        // running is run too.
        while (!loads.isEmpty())
            loads.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // No error dialog may appear for the destroyed splash.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
