/*
 * The start example (README): starts the stand-in servers (unless -Dstart.servers=off), launches
 * the app's launcher activity under Robolectric, runs it to the screen it reaches, prints that
 * screen's name (and the side menu it holds) and saves a screenshot as target/start.png.
 * Run with: mvn test -Dtest=StartApp
 */
package stubs;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.bh.premium.android.R;
import com.bh.premium.android.activities.ActivityMain;
import com.bh.premium.android.activities.HelloDisplay;
import com.bh.premium.android.models.MenuItemModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (!"off".equals(System.getProperty("start.servers"))) {
            MenuServer.start();
            DirectionsServer.start();
            ElevationServer.start();
            StravaServer.start();
        }
        HelloDisplay splash = AppDriver.startSplash().get();
        Activity shown = splash;
        String screen;
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            screen = "HelloDisplay with the dialog \"" + splash.getString(R.string.message_error_title) + ": "
                    + splash.getString(R.string.message_error) + "\"";
        } else {
            ActivityMain main = AppDriver.openStartedMain().get();
            ListView menu = main.findViewById(R.id.left_drawer);
            AppDriver.runUntil(() -> menu.getAdapter().getCount() > 0, 10000);
            Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                MenuItemModel item = (MenuItemModel) menu.getAdapter().getItem(i);
                items.append(item.type == MenuItemModel.Type.HEADER ? "\n  [" + item.title + "]" : "\n    " + item.title);
            }
            screen = "ActivityMain showing " + fragment.getClass().getSimpleName() + "; side menu:" + items;
            shown = main;
        }
        System.out.println("SCREEN: " + screen);
        System.out.println("SCREENSHOT: " + AppDriver.screenshot(shown, "start").getAbsolutePath());
    }
}
