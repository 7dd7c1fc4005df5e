/*
 * Ships a prebuilt SQLite database from the app assets and serves ride history and menu data from
 * it. On first run the asset is copied into the app's database folder. Later runs reopen the
 * existing file and, if its stored version differs, add the version-2 history columns and create
 * the route-point and menu tables by hand. openDataBase then opens the read-write handle that
 * every query and write below uses. Saving a ride inserts a history row, reads its seq back as
 * max(seq), and keys its polyline and route-point rows by that seq. When there are at least two
 * route points, it also starts an address lookup task for that seq. Menu reads join each visible
 * section or entry with the translation for the current locale. Menu writes upsert or delete rows
 * by their id column.
 */
package com.bh.premium.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bh.premium.android.asynctasks.NewGetAddressTask;
import com.bh.premium.android.models.History;
import com.bh.premium.android.models.MenuEntries.DbMenuEntry;
import com.bh.premium.android.models.MenuEntries.DbMenuEntryTranslation;
import com.bh.premium.android.models.MenuSections.DbMenuSection;
import com.bh.premium.android.models.MenuSections.DbMenuSectionTranslation;
import com.bh.premium.android.models.RoutePoint;
import com.bh.premium.android.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The helper's own create path is used only to make the empty file that copyDataBase overwrites,
 * and onCreate does nothing. The handle kept in myDataBase is opened directly by path, so the
 * helper's automatic upgrade never runs on it.
 */
public class DBManager extends SQLiteOpenHelper {

    //The Android's default system path of your application database.
    private static String DB_PATH = "/data/data/com.bh.premium.android/databases/";

    /**
     * Also the name of the asset file that copyDataBase reads, so the asset and the installed file
     * share one name.
     */
    private static String DB_NAME = "premium.db";
    /**
     * Target version of the manual upgrade in createDataBase; onUpgrade only changes the schema
     * when the new version is below 3.
     */
    private static final int DBVersion = 2;

    /**
     * Stays null until createDataBase or openDataBase has run, is open once openDataBase has run,
     * and every query method dereferences it.
     */
    private SQLiteDatabase myDataBase;
    /**
     * Used to open the asset during the copy and passed to the address lookup task started after a
     * ride is saved.
     */
    private final Context myContext;
    private final String TAG = "premium";

    /**
     * Constructor Takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     */
    public DBManager(Context context) {

        // Same name and version as the file handled by path, so the getReadableDatabase call in
        // createDataBase creates the file at DB_PATH + DB_NAME.
        super(context, DB_NAME, null, DBVersion);
        this.myContext = context;
        // The data folder differs per user and per host, so the path comes from the context
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    }

    /**
     * Creates a empty database on the system and rewrites it with your own
     * database.
     */
    public  void createDataBase() {

        // An existing file is reopened read-write, and when its stored version differs, onUpgrade
        // is applied by hand and the new version stamped. This handle is opened directly rather
        // than through the helper, so the helper would not upgrade it on its own. It is closed
        // again, as openDataBase opens the handle that is kept.
        boolean dbExist = checkDataBase();

        if (dbExist) {
            Log.d(TAG, "do nothing - database already exist");
            myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
            // Example: a file stamped version 1 runs onUpgrade(db, 1, 2), which adds the history
            // columns and creates the new tables. Version 2 is then stamped, so the next start
            // skips the upgrade.
            if (myDataBase.getVersion() != DBVersion){
                onUpgrade(myDataBase, myDataBase.getVersion(), DBVersion);
                myDataBase.setVersion(DBVersion);
            }
            myDataBase.close();
        } else {

            // Lets the helper create the databases folder and an empty file at the target path, so
            // the FileOutputStream in copyDataBase has somewhere to write; the copy then replaces
            // its contents.
            this.getReadableDatabase();

            try {
                Log.d(TAG, "copy database");
                // No upgrade runs on a freshly copied file, and openDataBase later stamps
                // DBVersion on it, so the schema in the asset is used exactly as shipped.
                copyDataBase();
            } catch (IOException e) {
                // The IOException is turned into an unchecked Error, which ordinary catch
                // (Exception) blocks in callers do not catch.
                throw new Error("Error copying database");
            }
        }

    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {

        // Existence is tested by opening the file read-only; any SQLiteException, such as the one
        // thrown for a missing file, counts as absent.
        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {

            // database does't exist yet.

        }

        if (checkDB != null) {

            checkDB.close();

        }

        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created
     * empty database in the system folder, from where it can be accessed and
     * handled. This is done by transferring byte stream.
     */
    private void copyDataBase() throws IOException {

        // Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the asset, which ends the loop; FileOutputStream starts
        // the target file from empty, so no bytes of the placeholder remain.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * Ensures the file exists and is at DBVersion, then opens the read-write handle stored in
     * myDataBase. A second call opens a new handle and replaces the old one without closing it.
     */
    public void openDataBase() throws SQLException {

        // Open the database
        this.createDataBase();
        String myPath = DB_PATH + DB_NAME;
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        myDataBase.setVersion(DBVersion);
    }

    @Override
    public synchronized void close() {

        // Closes the directly opened handle and then lets the helper close any connection of its
        // own, such as the one getReadableDatabase opened.
        if (myDataBase != null)
            myDataBase.close();

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
     }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("UPGRADE","ON UPGRADE -->" + oldVersion + " | "+ newVersion);

        // Acts only when moving up to version 2. ALTER TABLE ADD COLUMN fails on a column that
        // already exists, so these statements must run once per file, which the version stamped in
        // createDataBase keeps true.
        if(newVersion > oldVersion && newVersion < 3) {
            // Existing history rows receive the defaults: 'default_snapshot' for snapshot and
            // empty strings for the other new columns.
            db.execSQL("ALTER TABLE history ADD COLUMN snapshot TEXT DEFAULT 'default_snapshot'");
            db.execSQL("ALTER TABLE history ADD COLUMN title TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE history ADD COLUMN strava_upload_id TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE history ADD COLUMN strava_activity_id TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE history ADD COLUMN start_address TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE history ADD COLUMN end_address TEXT DEFAULT ''");
            db.execSQL("CREATE TABLE if not exists history_route_points ( " +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "seq TEXT NOT NULL, " +
                    "lat TEXT NOT NULL, " +
                    "lng TEXT NOT NULL, " +
                    "altitude TEXT NOT NULL, " +
                    "speed TEXT NOT NULL, " +
                    "timestamp TEXT NOT NULL)"
            );
            // UNIQUE (id) ON CONFLICT REPLACE makes an insert with an id that already exists
            // replace that row instead of failing.
            db.execSQL("create table if not exists menu_entries ( _id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, controller_type TEXT, menu_section_id TEXT, order_app TEXT, visible INTEGER, created TEXT, modified TEXT, deleted TEXT, UNIQUE (id) ON CONFLICT REPLACE)");
            db.execSQL("create table if not exists menu_entries_translations ( _id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, menu_entry_id TEXT, locale TEXT, name TEXT, url TEXT, deleted TEXT, UNIQUE (id) ON CONFLICT REPLACE)");
            db.execSQL("create table if not exists menu_sections ( _id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, order_app TEXT, visible INTEGER, created TEXT, modified TEXT, deleted TEXT, UNIQUE (id) ON CONFLICT REPLACE)");
            db.execSQL("create table if not exists menu_sections_translations ( _id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, menu_section_id TEXT, locale TEXT, name TEXT, deleted TEXT, UNIQUE (id) ON CONFLICT REPLACE)");

            onCreate(db);
        }
    }

    // Menu
    public ArrayList<DbMenuSection> getMenuSections() {
        // Builds the visible sections in numeric order_app order, each with its localized name and
        // its own visible entries. Each section costs one translations query plus one entries
        // query, and each entry adds one more translations query.
        ArrayList<DbMenuSection> mDbMenuSectionList = new ArrayList<>();

        Cursor mCursor = null;

        try {

            // order_app is stored as TEXT, so it is cast for sorting; compared as text, '10' would
            // come before '2'.
            mCursor = myDataBase.query("menu_sections", null,
                    "visible=?",
                    new String[]{"1"},
                    null,
                    null,
                    "CAST(order_app AS INTEGER)"
            );

            while ((mCursor != null) && (mCursor.moveToNext())) {
                DbMenuSection section = new DbMenuSection(mCursor);

                /* get corresponding translation */
                for (DbMenuSectionTranslation item : getMenuSectionsTranslations(section.getIdMenuSection())) {
                    // If several translations match the current locale, the last one read wins. If
                    // none matches, the name stays as the DbMenuSection constructor set it.
                    if (item.getLocale().compareTo(Utils.getLocale()) == 0) {
                        section.setName(item.getText());
                    }
                }

                /* get entries for this section */
                section.setmDbMenuEntryList(getMenuEntries(section.getIdMenuSection()));

                mDbMenuSectionList.add(section);
            }
        } finally {
            if ((mCursor != null) && (!mCursor.isClosed()))
                mCursor.close();
        }

        return mDbMenuSectionList;
    }

    /**
     * Every stored row of a menu table ("menu_sections" or "menu_entries"), shown or hidden; the
     * caller closes the cursor.
     */
    public Cursor getAllMenuRows(String table) {
        return myDataBase.query(table, null, null, null, null, null, null);
    }

    /**
     * Visible entries of one section, sorted by numeric order_app, with the name for the current
     * locale applied in the same way as for sections.
     */
    public ArrayList<DbMenuEntry> getMenuEntries(String menuSectionId) {
        ArrayList<DbMenuEntry> mDbMenuEntryList = new ArrayList<>();

        Cursor mCursor = null;

        try {
            mCursor = myDataBase.query("menu_entries", null,
                    "menu_section_id=? AND visible=?",
                    new String[]{menuSectionId, "1"},
                    null,
                    null,
                    "CAST(order_app AS INTEGER)"
            );

            while ((mCursor != null) && (mCursor.moveToNext())) {
                DbMenuEntry entry = new DbMenuEntry(mCursor);

                /* get corresponding translation */
                for (DbMenuEntryTranslation item : getMenuEntriesTranslations(entry.getIdMenuEntry())) {
                    if (item.getLocale().compareTo(Utils.getLocale()) == 0) {
                        entry.setName(item.getText());
                    }
                }

                mDbMenuEntryList.add(entry);
            }
        } finally {
            if ((mCursor != null) && (!mCursor.isClosed()))
                mCursor.close();
        }

        return mDbMenuEntryList;
    }

    /**
     * Returns every translation row of the entry, in all locales and whatever its deleted value;
     * callers pick the locale themselves.
     */
    public ArrayList<DbMenuEntryTranslation> getMenuEntriesTranslations(String menuEntryId) {
        ArrayList<DbMenuEntryTranslation> translations = new ArrayList<>();

        Cursor mCursor = null;

        try {

            mCursor = myDataBase.query("menu_entries_translations", null,
                    "menu_entry_id=?",
                    new String[]{menuEntryId},
                    null,
                    null,
                    null
            );

            while ((mCursor != null) && (mCursor.moveToNext()))
                translations.add(new DbMenuEntryTranslation(mCursor));

        } finally {
            if ((mCursor != null) && (!mCursor.isClosed()))
                mCursor.close();
        }

        return translations;
    }

    /**
     * Returns every translation row of the section in all locales; getMenuSections picks the one
     * matching Utils.getLocale().
     */
    public ArrayList<DbMenuSectionTranslation> getMenuSectionsTranslations(String sectionId) {
        ArrayList<DbMenuSectionTranslation> translations = new ArrayList<>();

        Cursor mCursor = null;

        try {

            mCursor = myDataBase.query("menu_sections_translations", null,
                    "menu_section_id=?",
                    new String[]{sectionId},
                    null,
                    null,
                    null
            );

            while ((mCursor != null) && (mCursor.moveToNext()))
                translations.add(new DbMenuSectionTranslation(mCursor));

        } finally {
            if ((mCursor != null) && (!mCursor.isClosed()))
                mCursor.close();
        }

        return translations;
    }


    public Cursor getHistory() {
        // Records come back in descending seq order; the caller owns the cursor and must close it.
        Cursor cursor = myDataBase.rawQuery("Select * from history order by seq DESC", null);
        return (cursor);
    }

    public Cursor getHistory_detial(int seq) {
        // history_detial holds the encoded polylines that appendRecord stores under the record's
        // seq.
        String str_cmd = String.format("Select * from history_detial where seq=%d", seq);
        Cursor cursor = myDataBase.rawQuery(str_cmd, null);
        return (cursor);
    }

    public Cursor getHistoryRoutePoints(int seq) {
        // Returns the route points stored by the twelve-argument appendRecord, with all values
        // kept as text.
        String str_cmd = String.format("Select * from history_route_points where seq=%d", seq);
        Cursor cursor = myDataBase.rawQuery(str_cmd, null);
        return (cursor);
    }


    /**
     * Shorter form: stores the date in the default locale's medium date style and leaves snapshot
     * and title to their column defaults. It stores no route points and starts no address lookup.
     */
    public void appendRecord(String gps_distance, String trip_time, String speed, ArrayList<String> polylines, String plain_distance, String calories, String power_avg, String speed_max, String ascent) {
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        String str_cmd = "insert into history (datatime,distance,trip_time,speed,plain_distance,calories,power_avg,speed_max,ascent) values (?,?,?,?,?,?,?,?,?)";
        Log.d(TAG, "sql=" + str_cmd);
        Util.logToFile("sql=" + str_cmd, "appendrecord.log");
        // values are bound as text; null arguments are stored as "null"
        myDataBase.execSQL(str_cmd, new Object[]{date, String.valueOf(gps_distance), String.valueOf(trip_time),
                String.valueOf(speed), String.valueOf(plain_distance), String.valueOf(calories),
                String.valueOf(power_avg), String.valueOf(speed_max), String.valueOf(ascent)});
        // The seq of the new row is taken as max(seq). This is correct only if the row just
        // inserted has the highest seq and no other insert runs in between.
        String str_cmd2 = "select max(seq) as seq from history";
        Cursor cursor2 = myDataBase.rawQuery(str_cmd2, null);
        cursor2.moveToFirst();
        int seq = cursor2.getInt(0);
        cursor2.close();

        str_cmd = "insert into history_detial (seq,polyline) values(?,?)";
        // Adds one history_detial row per polyline, all with the same seq; an empty list adds
        // none, and a null list throws.
        for (int i = 0; i < polylines.size(); i++) {
            Log.d(TAG, "sql=" + str_cmd);
            Util.logToFile("    sql=" + str_cmd, "appendrecord.log");
            myDataBase.execSQL(str_cmd, new Object[]{seq, String.valueOf(polylines.get(i))});
        }
        Util.logToFile("", "appendrecord.log");
    }

    public void appendRecord(String gps_distance, String trip_time, String speed,
                             ArrayList<String> polylines, String plain_distance, String calories,
                             String power_avg, String speed_max, String ascent, String snapshot,
                             String title) {
        // Passes null route points, so only the history and polyline rows are written and no
        // address lookup starts.
        appendRecord(gps_distance, trip_time, speed, polylines, plain_distance, calories, power_avg, speed_max, ascent, snapshot, title, null);
    }

    public void appendRecord(String gps_distance, String trip_time, String speed,
                             ArrayList<String> polylines, String plain_distance, String calories,
                             String power_avg, String speed_max, String ascent, String snapshot,
                             String title, ArrayList<RoutePoint> routePoints) {
        // Uses the pattern yyyy/MM/dd HH:mm in the default locale, so the text format differs from
        // the medium-style date used by the nine-argument form.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
        String str_cmd = "insert into history (datatime,distance,trip_time,speed,plain_distance,calories,power_avg,speed_max,ascent,snapshot,title) values (?,?,?,?,?,?,?,?,?,?,?)";
        Log.d(TAG, "sql=" + str_cmd);
        Util.logToFile("sql=" + str_cmd, "appendrecord.log");
        // values are bound as text; null arguments are stored as "null"
        myDataBase.execSQL(str_cmd, new Object[]{date, String.valueOf(gps_distance), String.valueOf(trip_time),
                String.valueOf(speed), String.valueOf(plain_distance), String.valueOf(calories),
                String.valueOf(power_avg), String.valueOf(speed_max), String.valueOf(ascent),
                String.valueOf(snapshot), String.valueOf(title)});
        String str_cmd2 = "select max(seq) as seq from history";
        Cursor cursor2 = myDataBase.rawQuery(str_cmd2, null);
        cursor2.moveToFirst();
        int seq = cursor2.getInt(0);
        cursor2.close();

        str_cmd = "insert into history_detial (seq,polyline) values(?,?)";
        for (int i = 0; i < polylines.size(); i++) {
            Log.d(TAG, "sql=" + str_cmd);
            Util.logToFile("    sql=" + str_cmd, "appendrecord.log");
            myDataBase.execSQL(str_cmd, new Object[]{seq, String.valueOf(polylines.get(i))});
        }

        if (routePoints != null) {
            // Each RoutePoint becomes one history_route_points row holding its location fields as
            // strings under this seq. All rows go in together through bulkInsert.
            ContentValues[] valuesArray = new ContentValues[routePoints.size()];
            for (int i = 0; i < routePoints.size(); i++) {
                RoutePoint routePoint = routePoints.get(i);
                Location loc = routePoint.getLocation();
                String lat = String.valueOf(loc.getLatitude());
                String lng = String.valueOf(loc.getLongitude());
                String altitude = String.valueOf(loc.getAltitude());
                String timestamp = String.valueOf(loc.getTime());
                String speedPoint = routePoint.getSpeed();

                ContentValues values = new ContentValues();
                values.put("seq", seq);
                values.put("lat", lat);
                values.put("lng", lng);
                values.put("altitude", altitude);
                values.put("timestamp", timestamp);
                values.put("speed", speedPoint);
                valuesArray[i] = values;
            }
            bulkInsert("history_route_points", valuesArray);

            // The lookup task runs on the shared thread pool with this record's seq. It starts
            // only when there are at least two points, so a single-point or empty route gets no
            // address lookup.
            if (routePoints.size() > 1)
                new NewGetAddressTask(myContext, seq).executeOnExecutor(AsyncTask
                        .THREAD_POOL_EXECUTOR);
        }
        Util.logToFile("", "appendrecord.log");
    }

    /**
     * All rows go in one transaction. insertOrThrow throws on the first failing row, which skips
     * setTransactionSuccessful so endTransaction rolls back every row. The exception is then
     * logged and not rethrown, and an empty table name does nothing.
     */
    public void bulkInsert(String tableName, ContentValues[] values) {
        try {
            if (!TextUtils.isEmpty(tableName)) {
                try {
                    myDataBase.beginTransaction();

                    for (ContentValues value : values) {
                        myDataBase.insertOrThrow(tableName, null, value);
                    }

                    myDataBase.setTransactionSuccessful();
                } finally {
                    myDataBase.endTransaction();
                }
            }
        }catch (Exception e){
            Log.i(TAG,"Exception : "+e);
        }
    }

    /**
     * The row is matched by seq; the result is the number of rows changed, 0 when no history row
     * has that seq.
     */
    public int updateStravaHistory(History history) {
        ContentValues cv = new ContentValues();
        cv.put("strava_upload_id", history.getStravaUploadId());
        cv.put("strava_activity_id", history.getStravaActivityId());
        return myDataBase.update("history", cv, "seq= " + history.getSeq(), null);
    }

    /**
     * Writes only the title column; a null title is stored as SQL NULL.
     */
    public int updateHistoryName(History history) {
        ContentValues cv = new ContentValues();
        cv.put("title", history.getTitle());
        return myDataBase.update("history", cv, "seq= " + history.getSeq(), null);
    }

    /**
     * Only non-empty addresses are written, so an empty argument never clears an address that is
     * already stored.
     */
    public int updateHistoryAddresses(String startAddress, String endAddress, int seq) {
        ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(startAddress))
            cv.put("start_address", startAddress);
        if (!TextUtils.isEmpty(endAddress))
            cv.put("end_address", endAddress);
        return myDataBase.update("history", cv, "seq= " + seq, null);
    }

    /**
     * Upserts by the server id column: the row is updated first and inserted only when no row
     * matched. Objects of any other type are ignored.
     */
    public void save(Object object) {
        if (object instanceof DbMenuEntry) {
            DbMenuEntry item = (DbMenuEntry) object;
            int update = myDataBase.update("menu_entries", DbMenuEntry.toContentValues(item),
                    "id=?",
                    new String[]{item.getIdMenuEntry()}
            );
            // update returns the number of matching rows, so 0 means this id is not stored yet.
            if (update <= 0)
                myDataBase.insert("menu_entries", null, DbMenuEntry.toContentValues(item));
        } else if (object instanceof DbMenuEntryTranslation) {
            DbMenuEntryTranslation item = (DbMenuEntryTranslation) object;
            int update = myDataBase.update("menu_entries_translations", DbMenuEntryTranslation
                            .toContentValues(item),
                    "id=?",
                    new String[]{item.getIdTranslation()}
            );
            if (update <= 0)
                myDataBase.insert("menu_entries_translations", null,
                        DbMenuEntryTranslation.toContentValues(item)
                );
        } else if (object instanceof DbMenuSection) {
            DbMenuSection item = (DbMenuSection) object;
            int update = myDataBase.update("menu_sections", DbMenuSection
                            .toContentValues(item),
                    "id=?",
                    new String[]{item.getIdMenuSection()}
            );
            if (update <= 0)
                myDataBase.insert("menu_sections", null,
                        DbMenuSection.toContentValues(item)
                );
        } else if (object instanceof DbMenuSectionTranslation) {
            DbMenuSectionTranslation item = (DbMenuSectionTranslation) object;
            int update = myDataBase.update("menu_sections_translations",
                    DbMenuSectionTranslation
                            .toContentValues(item),
                    "id=?",
                    new String[]{item.getIdTranslation()}
            );
            if (update <= 0)
                myDataBase.insert("menu_sections_translations", null,
                        DbMenuSectionTranslation
                                .toContentValues(item)
                );
        }
    }

    /**
     * Deletes by id from the table that matches the object's type; other types are ignored, and an
     * id with no row deletes nothing.
     */
    public void remove(Object object) {
        if (object instanceof DbMenuEntry) {
            DbMenuEntry item = (DbMenuEntry) object;
            myDataBase.delete("menu_entries",
                    "id=?",
                    new String[]{item.getIdMenuEntry()}
            );
        } else if (object instanceof DbMenuEntryTranslation) {
            DbMenuEntryTranslation item = (DbMenuEntryTranslation) object;
            myDataBase.delete("menu_entries_translations",
                    "id=?",
                    new String[]{item.getIdTranslation()}
            );
        } else if (object instanceof DbMenuSection) {
            DbMenuSection item = (DbMenuSection) object;
            myDataBase.delete("menu_sections",
                    "id=?",
                    new String[]{item.getIdMenuSection()}
            );
        } else if (object instanceof DbMenuSectionTranslation) {
            DbMenuSectionTranslation item = (DbMenuSectionTranslation) object;
            myDataBase.delete("menu_sections_translations",
                    "id=?",
                    new String[]{item.getIdTranslation()}
            );
        }
    }

    /**
     * Returns the altitude paired with the point nearest latLng, measured in metres with
     * Location.distanceBetween. The list must be non-empty, because get(0) throws otherwise.
     */
    public Double altitudMasCercana(LatLng latLng, ArrayList<Pair<Double, LatLng>> listaAltitud) {

        Double altitud = listaAltitud.get(0).first;
        float[] distancia = new float[1];
        Location.distanceBetween(latLng.latitude, latLng.longitude,
                listaAltitud.get(0).second.latitude,
                listaAltitud.get(0).second.longitude,
                distancia);
        float distanciaMenor = distancia[0];

        for (Pair<Double, LatLng> coordenadas : listaAltitud) {
            Location.distanceBetween(latLng.latitude, latLng.longitude,
                    coordenadas.second.latitude,
                    coordenadas.second.longitude,
                    distancia);
            // Only a strictly smaller distance replaces the current best, so on a tie the earlier
            // pair wins. Example: distances of 50, 20 and 20 m return the second pair's altitude.
            if (distancia[0] < distanciaMenor) {
                distanciaMenor = distancia[0];
                altitud = coordenadas.first;
            }
        }
        return altitud;
    }

    public void deleteAllData() {
        // Empties the three history tables one statement at a time, without a transaction, so a
        // failure partway leaves the earlier tables already emptied.
        String str_cmd = "delete from history";
        myDataBase.execSQL(str_cmd);
        str_cmd = "delete from history_detial";
        myDataBase.execSQL(str_cmd);
        str_cmd = "delete from history_route_points";
        myDataBase.execSQL(str_cmd);
    }

    /**
     * Removes one record with its polyline and route-point rows by seq. An SQL error is logged,
     * and any statement that already ran stays applied.
     */
    public void deleteData(int seq) {
        String str_cmd = String.format("delete from history where seq=%d", seq);
        String str_cmd_history_detial = String.format("delete from history_detial where seq=%d", seq);
        String str_cmd_history_route_points = String.format("delete from history_route_points where seq=%d", seq);
        Log.d(TAG, "sql=" + str_cmd);
        try {
            myDataBase.execSQL(str_cmd);
            myDataBase.execSQL(str_cmd_history_detial);
            myDataBase.execSQL(str_cmd_history_route_points);

        } catch (android.database.SQLException e) {
            Log.d(TAG, "Error:" + e.getLocalizedMessage());
        }

    }


}
