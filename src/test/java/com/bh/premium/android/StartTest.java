package com.bh.premium.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.fragments.HomeFragment;
import com.bh.premium.android.models.MenuItemModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppDriver;
import stubs.MenuServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void serverWorks() throws Exception {
        MenuServer.start().setBroken(false);
    }

    @Test
    public void splashLoadsTheMenuAndOpensHomeWithTheSideMenu() throws Exception {
        MenuServer.start();
        AppDriver.startSplash();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ActivityMain main = AppDriver.openStartedMain().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        ListView menu = (ListView) main.findViewById(R.id.left_drawer);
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

        MenuServer.start().setBroken(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        assertEquals(ActivityMain.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
