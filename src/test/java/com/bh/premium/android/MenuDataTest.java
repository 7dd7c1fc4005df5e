/*
 * Tests for storing and reading the menu, plus how the splash reacts to load failures.
 * Server-style JSON is built with the section and entries helpers and parsed by
 * NetWorkLoadTask.getObjectFromResponse into section and entry containers. Each container saves
 * itself, and the result is read back through DBManager.getMenuSections in the default locale's
 * language. Two tests load twice to check how a later load replaces or removes what an earlier
 * load stored. The last two tests drive HelloDisplay directly, and the default locale that one
 * test changes is restored after each test.
 */
package com.bh.premium.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.bh.premium.android.activities.HelloDisplay;
import com.bh.premium.android.asynctasks.NetWorkLoadTask;
import com.bh.premium.android.models.MenuEntries.DbMenuEntryDataContainer;
import com.bh.premium.android.models.MenuSections.DbMenuSection;
import com.bh.premium.android.models.MenuSections.DbMenuSectionDataContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Locale;

import stubs.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MenuDataTest {

    /**
     * Three sections: order "10" and "2" must sort numerically, so section 2 comes before section
     * 1, while hidden section 3 must not be listed.
     */
    private static final String SECTIONS = "{\"data\":["
            + section("1", "10", true, "Connections", "Conexiones")
            + "," + section("2", "2", true, "My bike", "Mi bicicleta")
            + "," + section("3", "1", false, "Hidden", "Oculta")
            + "]}";

    private static String section(String id, String order, boolean visible, String en, String es) {
        // Uses a fixed modified time; the six-argument form lets a later load mark a section as
        // changed.
        return section(id, order, visible, "2016-01-01 00:00:00", en, es);
    }

    private static String section(String id, String order, boolean visible, String modified, String en, String es) {
        // One section with an English and a Spanish translation; translation ids are the section
        // id plus the locale, such as "1en".
        return "{\"MenuSection\":{\"id\":\"" + id + "\",\"order\":\"" + order + "\",\"visible\":" + visible
                + ",\"created\":\"2016-01-01 00:00:00\",\"modified\":\"" + modified + "\",\"deleted\":null},"
                + "\"MenuSectionTranslation\":["
                + "{\"id\":\"" + id + "en\",\"menu_section_id\":\"" + id + "\",\"locale\":\"en\",\"name\":\"" + en + "\",\"deleted\":null},"
                + "{\"id\":\"" + id + "es\",\"menu_section_id\":\"" + id + "\",\"locale\":\"es\",\"name\":\"" + es + "\",\"deleted\":null}]}";
    }

    private static String entries(String... idsInSection1) {
        StringBuilder data = new StringBuilder();
        for (String id : idsInSection1) {
            // Each entry belongs to section 1, has an order equal to its id and has no
            // translations; every entry but the first is preceded by a comma.
            data.append(data.length() == 0 ? "" : ",").append("{\"MenuEntry\":{\"id\":\"").append(id)
                    .append("\",\"controller_type\":\"1\",\"menu_section_id\":\"1\",\"order\":\"").append(id)
                    .append("\",\"visible\":true,\"created\":\"2016-01-01 00:00:00\",\"modified\":\"2016-01-01 00:00:00\",\"deleted\":null},\"MenuEntryTranslation\":[]}");
        }
        return "{\"data\":[" + data + "]}";
    }

    /**
     * The task is used only to parse the JSON; the result is cast to the container passed in, and
     * sections are saved before entries.
     */
    private static void load(Context context, String sections, String entries) {
        NetWorkLoadTask task = new NetWorkLoadTask(context, null, "TAG_GET_MENU_SECTIONS");
        ((DbMenuSectionDataContainer) task.getObjectFromResponse(sections, new DbMenuSectionDataContainer())).save(context);
        ((DbMenuEntryDataContainer) task.getObjectFromResponse(entries, new DbMenuEntryDataContainer())).save(context);
    }

    /**
     * Captured when the test instance is created, before any test changes the default locale.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void storedMenuIsOrderedByNumberWithoutHiddenSectionsNamedInTheDeviceLanguageAndLosesWhatTheServerDrops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        load(context, SECTIONS, entries("1", "2"));
        // The locale is switched after saving, so the name is picked when reading from the stored
        // translations.
        Locale.setDefault(new Locale("es", "ES"));
        ArrayList<DbMenuSection> sections = storedSections(context);
        // Hidden section 3 is left out, leaving sections 2 and 1, in that order.
        assertEquals(2, sections.size());
        assertEquals("Mi bicicleta", sections.get(0).getName());
        assertEquals("Conexiones", sections.get(1).getName());

        // A second load: section 1 renamed (modified later), section 2 and entry 2 dropped
        load(context, "{\"data\":[" + section("1", "10", true, "2016-02-01 00:00:00", "Links", "Enlaces")
                + "," + section("3", "1", false, "Hidden", "Oculta") + "]}", entries("1"));
        // Section 1's later modified time lets its new names replace the old ones, while section 2
        // and entry 2, absent from this load, are removed.
        sections = storedSections(context);
        assertEquals(1, sections.size());
        assertEquals("Enlaces", sections.get(0).getName());
        assertEquals(1, sections.get(0).getmDbMenuEntryList().size());
        assertEquals("1", sections.get(0).getmDbMenuEntryList().get(0).getIdMenuEntry());
    }

    @Test
    public void aLoadThatSwapsASectionAndAnEntryForNewOnesRemovesTheDroppedOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        load(context, SECTIONS, entries("1", "2"));
        // As many sections and entries as stored: section 2 and entry 2 give way to 4 and 3
        load(context, "{\"data\":[" + section("1", "10", true, "Connections", "Conexiones")
                + "," + section("3", "1", false, "Hidden", "Oculta")
                + "," + section("4", "5", true, "More", "Otros") + "]}", entries("1", "3"));
        // Section 4 (order 5) sorts before section 1 (order 10), and entry 3 follows entry 1 by
        // its order; the names stay in the locale this test leaves unchanged.
        ArrayList<DbMenuSection> sections = storedSections(context);
        assertEquals(2, sections.size());
        assertEquals("More", sections.get(0).getName());
        assertEquals("Connections", sections.get(1).getName());
        assertEquals(2, sections.get(1).getmDbMenuEntryList().size());
        assertEquals("3", sections.get(1).getmDbMenuEntryList().get(1).getIdMenuEntry());
    }

    private static ArrayList<DbMenuSection> storedSections(Context context) throws Exception {
        // Each read opens its own DBManager and closes it after fetching the sections.
        DBManager db = new DBManager(context);
        db.openDataBase();
        ArrayList<DbMenuSection> sections = db.getMenuSections();
        db.close();
        return sections;
    }

    @Test
    public void withoutNetworkTheSplashShowsTheErrorDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, the splash is expected to show its error AlertDialog instead
        // of loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppDriver.startSplash();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aConflictAnswerIsIgnoredAndAnEmptyAnswerFailsTheLoad() {
        // The splash is only created, so onTaskCompleted can be called directly with chosen
        // results.
        HelloDisplay splash = Robolectric.buildActivity(HelloDisplay.class).create().get();
        // A Boolean.FALSE result under the sections tag shows no dialog.
        splash.onTaskCompleted("TAG_GET_MENU_SECTIONS", Boolean.FALSE, 0);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // An empty section container under the same tag shows the error dialog.
        splash.onTaskCompleted("TAG_GET_MENU_SECTIONS", new DbMenuSectionDataContainer(), 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
