/*
 * The Application subclass holds process-wide ride state that screens and services share: live
 * device and sensor readings, trip totals, routing lists and the layout of two display grids. The
 * constructor builds the helper objects and zeroes the ride values. onCreate then starts crash
 * reporting, analytics, the server URL and fonts, and fills the grid title and unit tables from
 * string resources before loading or creating the stored cell layouts. Each layout is a
 * CharSequence[column][row][value, title, unit] array, Java-serialized, Base64-encoded and kept in
 * a private SharedPreferences file. getParameterValueFromTitle maps a cell's title back to a live
 * field and formats it, while updateParameterUnit swaps unit labels when the unit setting changes.
 * Messages posted to the app handler are relayed to whichever handler doSetHandler last
 * registered.
 */
package com.bh.premium.android;

import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.util.Base64;
import android.util.Pair;

import com.bh.premium.android.models.RoutePoint;
import com.bh.premium.android.services.RideService;
import com.bh.premium.android.util.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA reads this annotation when ACRA.init runs in onCreate. Reports go out as JSON in an HTTP
 * PUT over TLS, with a 10 000 ms socket timeout.
 */
@ReportsCrashes(
        formKey = "",
        formUri = "https://203.0.113.10:5984/acra-app/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "ACRA_USER",
        formUriBasicAuthPassword = "ACRA_PASSWORD",
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON,
        socketTimeout = 10000
)
public class AppClass extends Application {

    private final String TAG = "premium";

    // Forwards every received message to the currently registered handler
    private final Handler handlerApp = new Handler() {

        // The handler is built in a field initializer, so it binds to the looper of the thread
        // that constructs the Application. A fresh message is obtained from selfHandler with the
        // same what, arg1, arg2 and obj, because msg is still being dispatched by this handler and
        // cannot be sent again.
        @Override
        public void handleMessage(Message msg) {

            // With no handler registered, the message is dropped and nothing is queued for later
            // delivery.
            if (selfHandler != null) {

                selfHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Used to track data for Google Analytics
     */
    private Tracker tracker;

    public static final String HS = "R0FSQUJBWUE=\n";

    public static final String GPS_TRACKER_PREFS = "GPS_TRACKER";
    public static final String LOCATION_EXTRA = "LOCATION_EXTRA";
    public static final String SMS_TEXT_EXTRA = "SMS_TEXT_EXTRA";
    /**
     * Name of the preferences file that doInitAppConfigure reads, under the MOTOR key, to restore
     * intMotorMode.
     */
    public static final String MOTOR_SETTING_PREFS = "MOTOR_SETTING_PREFS";

    /* SharedPreferences keys */
    public static final String MASTER_NUM = "MASTER_NUM";
    /**
     * Keys for values stored in SharedPreferences. This class itself reads only MOTOR, from the
     * MOTOR_SETTING_PREFS file.
     */
    public static final String GPS_NUM = "GPS_NUM";
    public static final String PASSWORD = "PASSWORD";
    public static final String MOTOR = "MOTOR";
    public static final String FREQUENCY = "FREQUENCY";

    public static final String WEBVIEW_URL = "http://www.ebikes.example/web/es/ebikes.html";

    public static final float MIN_PRECISION_ROUTE_POINT = 50.0f;
    public static final float MIN_POINTS_DIST = 10.0f;

    public static final String TRANSITION_EMOTION = "TRANSITION EMOTION";

    /* Logic configuration */
    public boolean BUSSINES_GOOGLE_API = false;

    public int NOT_BUSSINES_MAX_SAMPLES = 100;

    public int NOT_BUSSINES_MAX_ROUTE_POINTS = 10;

    /**
     * Starts at -1. reset() leaves it, RoutingPassPoint, RoutingPassIndex and the Routing lists
     * untouched, so a ride reset does not clear routing state.
     */
    public int RoutingPassFirstIndex = -1;
    public LatLng RoutingPassPoint;
    public int RoutingPassIndex;

    //Time used while riding Trip
    public int intRouteTime = 0;

    //Flag that indicate if routing is enabled
    public boolean isRouting = false;

    //Flag that indicate if ride is paused
    public boolean isPaused = false;

    /**
     * reset() does not clear this, so it keeps the last value assigned until other code overwrites
     * it.
     */
    public RoutePoint finalRoutePoint;

    // Total ascent of the route
    public float floatAscentRoute = 0;

    // Mode of operation
    public int opMode = -1;
    /**
     * Like opMode, it starts at -1, and reset() does not restore it.
     */
    public int hasRoute = -1;

    // When enabled, uncaught exceptions are written to a log file
    public static boolean isRideDebugging = false;

    public String strDestAddress;

    /**
     * Both helpers are built in the constructor, before attachBaseContext has run. Any use of this
     * as a Context by APPConfigure therefore has to wait for later calls such as
     * doLoadAPPConfigure.
     */
    public BHPublicFunctions selfPublicFunctions = null;
    public APPConfigure selfAppConfigure = null;
    /**
     * doInitAppConfigure is the only method here that sets this, and it sets it to true after the
     * motor mode has been read.
     */
    public boolean boolAppInitOK = false;
    /**
     * Target of the relay in handlerApp. It is set through doSetHandler, and while it is null
     * every relayed message is dropped.
     */
    public Handler selfHandler = null;

    // Values for accumulative measured data
    // Maximun value for speed
    public float floatSpeedTripMax = 0;

    // Power in real time
    public float floatPowerValue = 0;

    /**
     * Read by the SPEED case 0 in getParameterValueFromTitle. reset() does not zero it, and
     * neither does it zero floatSpeedTripMax.
     */
    public float floatSpeedValue;

    // Current power measured by device
    public float floatDeviceManPower;

    /**
     * Starts at -1.0, and reset() puts it back to -1.0 instead of zero, unlike
     * floatDeviceManPower.
     */
    public float floatDeviceManPowerFirst = -1.0f;

    // Avergage power on all the trip data. In pair: (inxTop (power sum term), divider)
    public Pair<Float,Integer> floatAvgPowerTrip = new Pair<>(0.0f,0);

    // Motor current power in real time
    public float floatMotorPowerValue;

    // Heartrate value from HR sensor
    public float floatHearthRateValue;

    // Calories in real time
    public float floatCaloriesValue;

    // Calories for complete trip
    public float floatCaloriesTrip;

    // Total calories
    public float floatCaloriesTotal;

    public int intTotalInfo = 6;

    /**
     * intTripTime is a count of seconds. getParameterValueFromTitle splits it into h:mm:ss.
     * reset() zeroes intSpeedCount and intCaloriesTripTime but leaves intTripTime.
     */
    public int intSpeedCount = 0;
    public int intTripTime = 0;
    public int intCaloriesTripTime;

    // Trip distance
    public float floatDistanceTrip;
    // Total distance
    public float floatDistanceTotal;
    // Real time cadence
    public float floatCadenceValue;
    //Distance to destination in plan mode
    public float floatDistanceToGo;
    /**
     * reset() sets both of these to zero.
     */
    public float floatDistanceRemaining;
    public float floatPlanDistance;

    /**
     * Shown by the SPEED cases 3 and 4 in getParameterValueFromTitle. reset() zeroes it.
     */
    public float floatSpeedTripAvg = 0;

    // Ascent of the current trip
    public float floatAscentTrip;

    // To control if bike device is already connected
    public boolean boolBLEBikeConnect = false;
    // To control if HR device is already connected
    public boolean boolBLEHRConnect = false;

    // To control if ride service has already started
    public boolean boolRideServiceStarted = false;

    // To control if the throttle is on
    public boolean boolThrottle = false;

    // To control if head light is on
    public boolean boolLight = false;

    // For calculating distance traveled and show it at chart
    public ArrayList<RoutePoint> trayectoRealizado = new ArrayList<>();

    // Points and elevation of route at plan
    public ArrayList<Pair<LatLng, Float>> listPlanPoint = new ArrayList<>();

    /**
     * These four lists are created once with the Application. reset() does not clear them, so any
     * clearing between routes has to happen elsewhere.
     */
    public ArrayList<LatLng> RoutingPoints = new ArrayList<>();
    public ArrayList<Double> RoutingPassAltitude = new ArrayList<>();
    public ArrayList<String> RoutingPolylines = new ArrayList<>();
    public ArrayList<Float> altitudes = new ArrayList<>();

    // Specific data for bidirectional communication with device
    public float floatDeviceBatterySOH;
    /**
     * reset() zeroes floatDeviceVoltage and floatDeviceBatterySOH, but not floatDeviceCurrent or
     * intDeviceErrorID.
     */
    public float floatDeviceVoltage;
    public float floatDeviceCurrent;
    public int intDeviceErrorID;

    /**
     * reset() sets the two Pi values to fixed non-zero starting constants rather than zero. It
     * does not touch floatDeviceTMMValue.
     */
    public float floatDeviceVoltagePi;
    public float floatDeviceCurrentPi;
    public float floatDeviceTMMValue;

    // Competitor data for comparing in plan mode
    public boolean competitorMode = false;
    /**
     * reset() restores this to 25, not to zero, and it sets floatCompetitorDistanceToGo to 0.
     */
    public int intCompetitorSpeed;
    public float floatCompetitorDistanceToGo;

    /**
     * reset() sets this to null, so readers must handle a missing location after every reset.
     */
    public LatLng lastLocation;
    public double lastAltitude;
    public int intPWMOut;

    /**
     * Static, so it belongs to the class rather than to this instance, and reset() does not change
     * it.
     */
    public static int caloriasTimer = 0;
    /**
     * reset() sets the battery level back to 0.
     */
    public int intBatLevel;

    // Enable reception of this events from GPS and HR
    public boolean boolBRM;
    /**
     * reset() turns all three of these flags off.
     */
    public boolean boolSPD;
    public boolean boolCADENCE;

    // Data managed by the bike device
    public int intMotorMode;
    public int intDistanceM;


    /* Ride service binding */
    public RideService rideService;
    /**
     * Held on the Application object, which lives as long as the process. Nothing in this class
     * assigns these fields.
     */
    public boolean serviceBound;
    public ServiceConnection mConnection;

    public AppClass() {

        // The steps run in order: super, then the helpers, then reset(), then the motor mode.
        // reset() only assigns fields, so it does not depend on the helpers.
        super();

        // Creating helper and configure modules
        selfPublicFunctions = new BHPublicFunctions();
        // APPConfigure receives this Application before any Context methods are usable on it.
        selfAppConfigure = new APPConfigure(this);

        // Resetting parameter values
        reset();
        // reset() does not touch intMotorMode, so resets keep the current motor mode. It starts
        // here and the stored one is read in doInitAppConfigure.
        intMotorMode = 3;
    }

    @Override
    public void onCreate() {
        // ACRA.init comes first, so crashes in the steps after it can be reported with the
        // settings from the class annotation.
        super.onCreate();

        // Initialising ACRA
        ACRA.init(this);

        // The tracker is configured from the R.xml.tracking resource. Until this line runs,
        // getTracker returns null.
        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracking);

        // The server address comes from a string resource. Resources exist only once the base
        // context is attached, so this line cannot move into the constructor.
        Utils.setServerUrl(getString(R.string.server_url));

        // Initialising grids data
        initialize();


        // Setting global custom font
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Lato-Regular.ttf");
        // Each call maps one of the built-in typeface family names to a font file in assets. Views
        // that use that family then draw with the asset font.
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/Lato-Light.ttf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/Roboto-Regular.ttf");

        // This is assigned on every start, so the handler below is installed only when this value
        // is true at this point.
        isRideDebugging = false;

        // For debugging purposes
        if (isRideDebugging) {

            // Setup handler for uncaught exceptions.
            Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                // Installed only on the thread that runs onCreate. It appends each uncaught stack
                // trace to a log file.
                @Override
                public void uncaughtException(Thread thread, Throwable e) {

                    try {
                        // The file is opened at the root of external storage. The true flag
                        // appends to it, so traces from earlier crashes are kept.
                        FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory() + "/bh_errores.log", true);
                        PrintWriter pw = new PrintWriter(fw);

                        e.printStackTrace(pw);

                        pw.flush();
                        pw.close();
                    } catch (IOException e1) {
                        // If the log cannot be written, only this write failure is printed to
                        // standard error, and the original trace is not saved.
                        e1.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * MultiDex.install must follow super.attachBaseContext, because it needs the attached context.
     * It must also run before classes from secondary dex files are loaded, which is why it is not
     * in onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Builds parallel title, data and unit arrays for each group. Positions matter:
     * initializeCells and getParameterValueFromTitle pick entries by index, where DISTANCE index 1
     * is the total and SPEED index 3 is the trip average. This method uses getString, so it needs
     * the attached context. It must run before initializeCellData, because new cells copy their
     * titles from these arrays.
     */
    private void initialize() {

        // Maximum grid
        GRID_TITLE = new String[]{getString(R.string.grid_speed), getString(R.string.grid_speed_trip_max), getString(R.string.grid_remaining), getString(R.string.grid_calories), getString(R.string.grid_max_calories_trip), getString(R.string.grid_distance_total), getString(R.string.grid_speed), getString(R.string.grid_speed), getString(R.string.grid_speed), getString(R.string.grid_speed), getString(R.string.grid_speed), getString(R.string.grid_speed)};
        // GRID_DATA holds one "0.00" placeholder for each of the twelve GRID_TITLE entries. The
        // values are strings, ready for display.
        GRID_DATA = new String[]{"0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00"};
        // The km-based GRID_UNIT and the mile-based GRID_UNIT_US line up entry by entry, so one
        // index selects the matching unit in either system.
        GRID_UNIT = new String[]{"km/h", "km/h", "km", "Kcal", "Kcal", "km", "", "", "", "", "", ""};
        GRID_UNIT_US = new String[]{"mi/h", "mi/h", "mi", "Kcal", "Kcal", "mi", "", "", "", "", "", ""};

        // Informaction grid
        infoASCENT_TITLE = new String[]{getString(R.string.grid_ascent_trip), getString(R.string.grid_ascent_total), getString(R.string.grid_vertical_speed), getString(R.string.grid_ascent_grade)};
        // The same pattern repeats for each group. The _DATA arrays hold placeholders, and the
        // _UNIT_US arrays, where present, give the imperial unit at the same index as _UNIT.
        infoASCENT_DATA = new String[]{"0.00", "0.00", "0.00", "0.00"};
        infoASCENT_UNIT = new String[]{"m", "m", "m", "%"};
        infoASCENT_UNIT_US = new String[]{"ft", "ft", "ft", "%"};

        infoCADENCE_TITLE = new String[]{getString(R.string.grid_cadence_current), getString(R.string.grid_cadence_trip_max), getString(R.string.grid_cadence_total_max), getString(R.string.grid_cadence_trip_avg), getString(R.string.grid_cadence_total_avg)};
        infoCADENCE_DATA = new String[]{"0.00", "0.00", "0.00", "0.00", "0.00"};
        infoCADENCE_UNIT = new String[]{"RPM", "RPM", "RPM", "RPM", "RPM"};

        infoCALORIES_TITLE = new String[]{getString(R.string.grid_calories_trip), getString(R.string.grid_calories_total)};
        infoCALORIES_DATA = new String[]{"0.00", "0.00"};
        infoCALORIES_UNIT = new String[]{"Kcal", "Kcal"};

        infoDISTANCE_TITLE = new String[]{getString(R.string.grid_distance_trip), getString(R.string.grid_distance_total), getString(R.string.grid_remaining_distance), getString(R.string.grid_distance_to_go)};
        infoDISTANCE_DATA = new String[]{"0.00", "0.00", "0.00", "0.00"};
        infoDISTANCE_UNIT = new String[]{"km", "km", "km", "km", "km"};
        infoDISTANCE_UNIT_US = new String[]{"mi", "mi", "mi", "mi", "mi"};

        infoHEART_TITLE = new String[]{getString(R.string.grid_hr_current), getString(R.string.grid_hr_trip_max), getString(R.string.grid_hr_total_max), getString(R.string.grid_hr_trip_avg), getString(R.string.grid_hr_total_avg)};
        infoHEART_DATA = new String[]{"0.00", "0.00", "0.00", "0.00", "0.00"};
        infoHEART_UNIT = new String[]{"BPM", "BPM", "BPM", "BPM", "BPM"};

        infoMotor_TITLE = new String[]{getString(R.string.grid_motor_power_current), getString(R.string.grid_motor_power_trip_max), getString(R.string.grid_motor_power_total_max), getString(R.string.grid_motor_power_trip_avg), getString(R.string.grid_motor_power_total_avg)};
        infoMotor_DATA = new String[]{"0.00", "0.00", "0.00", "0.00", "0.00"};
        infoMotor_UNIT = new String[]{"W", "W", "W", "W", "W"};

        infoTime_TITLE = new String[]{getString(R.string.grid_time_trip), getString(R.string.grid_time_total), getString(R.string.grid_time_to_go), getString(R.string.grid_time_from_start)};
        // Time placeholders use the h:mm:ss shape rather than a decimal number, and the time units
        // are empty strings.
        infoTime_DATA = new String[]{"00:00:00", "00:00:00", "00:00:00", "00:00:00"};
        infoTime_UNIT = new String[]{"", "", "", "", "", ""};

        infoPower_TITLE = new String[]{getString(R.string.grid_power_current), getString(R.string.grid_power_trip_max), getString(R.string.grid_power_total_max), getString(R.string.grid_power_avg), getString(R.string.grid_power_total_avg)};
        infoPower_DATA = new String[]{"0.00", "0.00", "0.00", "0.00", "0.00"};
        infoPower_UNIT = new String[]{"W", "W", "W", "W", "W"};

        infoSpeed_TITLE = new String[]{getString(R.string.grid_speed_current), getString(R.string.grid_speed_trip_max), getString(R.string.grid_speed_total_max), getString(R.string.grid_speed_trip_avg), getString(R.string.grid_speed_total_avg)};
        infoSpeed_DATA = new String[]{"0.00", "0.00", "0.00", "0.00", "0.00"};
        infoSpeed_UNIT = new String[]{"km/h", "km/h", "km/h", "km/h", "km/h"};
        infoSpeed_UNIT_US = new String[]{"mi/h", "mi/h", "mi/h", "mi/h", "mi/h"};

        infoTotPower_TITLE = new String[]{getString(R.string.grid_total_power_current), getString(R.string.grid_total_power_trip_max), getString(R.string.grid_total_power_total_max), getString(R.string.grid_total_power_trip_avg), getString(R.string.grid_total_power_total_avg)};
        infoTotPower_DATA = new String[]{"0.00", "0.00", "0.00", "0.00", "0.00"};
        infoTotPower_UNIT = new String[]{"W", "W", "W", "W", "W"};

        // Loading cells values from shared preferences.
        // If not exists, creates an initial one
        initializeCellData();
    }

    /***************************************************************/
    /******************	Grid configuration **********************/
    /**************************************************************/

    // Configuration OF CELL grid
    // The value of this grid is saved serialized and Base64 encoded in shared prefereces
    public CharSequence[][][] CELLVALUES;

    /**
     * Same shape and layout as CELLVALUES, but stored under the "MAP_VALUES" key.
     */
    public CharSequence[][][] MAPVALUES;

    // Template layout selected
    public int Template_Type = 1;

    // Selected Map presentation
    public int Map_Type = 1;

    //Zoom of the chart
    public final float[] CHART_ZOOM_LEVEL = new float[]{1.0f, 2.0f, 3.0f, 4.0f};

    /**
     * Twelve entries each, indexed in parallel with GRID_TITLE.
     */
    public String[] GRID_TITLE, GRID_DATA, GRID_UNIT, GRID_UNIT_US;
    /**
     * One id for each GRID_TITLE entry, in the same order.
     */
    public int[] GRID_ID = new int[]{80, 81, 32, 20, 21, 31, 80, 80, 80, 80, 80, 80};

    /**
     * Each line declares one info group. TITLE, DATA, UNIT and UNIT_US share indices, and the _US
     * arrays are used when selfAppConfigure.boolUserUnit is true.
     */
    public String[] infoASCENT_TITLE, infoASCENT_DATA, infoASCENT_UNIT, infoASCENT_UNIT_US;
    public String[] infoCADENCE_TITLE, infoCADENCE_DATA, infoCADENCE_UNIT;
    public String[] infoCALORIES_TITLE, infoCALORIES_DATA, infoCALORIES_UNIT;
    public String[] infoDISTANCE_TITLE, infoDISTANCE_DATA, infoDISTANCE_UNIT, infoDISTANCE_UNIT_US;
    public String[] infoHEART_TITLE, infoHEART_DATA, infoHEART_UNIT;
    public String[] infoMotor_TITLE, infoMotor_DATA, infoMotor_UNIT;
    public String[] infoTime_TITLE, infoTime_DATA, infoTime_UNIT;
    public String[] infoPower_TITLE, infoPower_DATA, infoPower_UNIT;
    public String[] infoSpeed_TITLE, infoSpeed_DATA, infoSpeed_UNIT, infoSpeed_UNIT_US;
    public String[] infoTotPower_TITLE, infoTotPower_DATA, infoTotPower_UNIT;

    /**
     * Purpose: Initialize shared vars when app is being created
     */
    private void initializeCells() {

        // Creating array of strings of 2 columns and 3 rows, each of them has value, title and unit
        int cellNumColumns = 2;
        // The first index is the column, the second the row and the third the slot: 0 is the
        // value, 1 the title and 2 the unit. getParameterValueFromTitle and updateParameterUnit
        // take the first two indices, in that order, as their row and col parameters.
        int cellNumRows = 3;
        int cellInfoCount = 3;
        // Array.newInstance returns Object, so it must be cast. It creates every level of the
        // array, with all slots null until filled below.
        CELLVALUES = (CharSequence[][][]) Array.newInstance(
                CharSequence.class, cellNumColumns, cellNumRows, cellInfoCount);

        // Left Column
        // 1st row is DISTANCE TOTAL
        CELLVALUES[0][0][0] = "0.0";
        // Titles are stored in upper case. getParameterValueFromTitle also upper-cases both sides
        // before comparing, so the match does not depend on how the title was stored.
        CELLVALUES[0][0][1] = infoDISTANCE_TITLE[1].toUpperCase();
        // The unit is chosen from the unit setting at creation time only. After the user switches
        // units, updateParameterUnit relabels stored cells.
        CELLVALUES[0][0][2] = selfAppConfigure.boolUserUnit?infoDISTANCE_UNIT_US[1]:infoDISTANCE_UNIT[1];

        // 2nd row is ASCENT TOTAL
        CELLVALUES[0][1][0] = "0.0";
        CELLVALUES[0][1][1] = infoASCENT_TITLE[1].toUpperCase();
        CELLVALUES[0][1][2] = selfAppConfigure.boolUserUnit?infoASCENT_UNIT_US[1]:infoASCENT_UNIT[1];

        // 3rd row is TIME FROM START
        CELLVALUES[0][2][0] = "00:00:00";
        CELLVALUES[0][2][1] = infoTime_TITLE[3].toUpperCase();
        // Time cells use an empty unit, and updateParameterUnit leaves an empty unit as it is.
        CELLVALUES[0][2][2] = "";

        // Right Column
        // 1st row is DISTANCE TRIP
        CELLVALUES[1][0][0] = "0.0";
        CELLVALUES[1][0][1] = infoDISTANCE_TITLE[0].toUpperCase();
        CELLVALUES[1][0][2] = selfAppConfigure.boolUserUnit?infoDISTANCE_UNIT_US[0]:infoDISTANCE_UNIT[0];

        // 2nd row is AVG SPEED TRIP
        CELLVALUES[1][1][0] = "0.0";
        CELLVALUES[1][1][1] = infoSpeed_TITLE[3].toUpperCase();
        CELLVALUES[1][1][2] = selfAppConfigure.boolUserUnit?infoSpeed_UNIT_US[3]:infoSpeed_UNIT[3];

        // 3rd row is POWER PEDELLING CURRENT
        CELLVALUES[1][2][0] = "0";
        CELLVALUES[1][2][1] = infoPower_TITLE[0].toUpperCase();
        CELLVALUES[1][2][2] = infoPower_UNIT[0];

        // Stored right away, so later starts load this layout instead of rebuilding it.
        saveCellValuesNew(CELLVALUES, "CELL_VALUES");
    }

    /**
     * Purpose: Initialize shared vars when app is being created
     */
    private void initializeMapCells() {

        // Creating array of strings of 2 columns and 3 rows, each of them has value, title and unit
        int mapNumColumns = 2;
        // infoCellCount is used for both the row count and the slot count, which gives a [2][3][3]
        // array. Only [0][0] and [0][1] are filled here. The other cells keep null slots, and both
        // getParameterValueFromTitle and updateParameterUnit call toString on a slot, so callers
        // must not pass those cells to them.
        int infoCellCount = 3;
        MAPVALUES = (CharSequence[][][]) Array.newInstance(
                CharSequence.class, mapNumColumns, infoCellCount, infoCellCount);

        // Left Column
        // 1st row is SPEED CURRENT
        MAPVALUES[0][0][0] = "0.0";
        MAPVALUES[0][0][1] = infoSpeed_TITLE[0].toUpperCase();
        MAPVALUES[0][0][2] = selfAppConfigure.boolUserUnit?infoSpeed_UNIT_US[1]:infoSpeed_UNIT[1];

        // 2nd row is TIME FROM START
        MAPVALUES[0][1][0] = "00:00:00";
        MAPVALUES[0][1][1] = infoTime_TITLE[3].toUpperCase();
        MAPVALUES[0][1][2] = "";

        // Stored right away, under its own key, separate from the main cell grid.
        saveCellValuesNew(MAPVALUES, "MAP_VALUES");
    }

    // Loading data and building if does not exists
    private void initializeCellData() {

        // Values not found stay null and are created here
        loadCellValuesNew("CELL_VALUES");
        // A missing key or a stored value that fails to decode leaves the field as it was, which
        // is null on a fresh install.
        loadCellValuesNew("MAP_VALUES");
        // The stored unit setting is loaded first, so rebuilt cells get the user's units.
        selfAppConfigure.doLoadAPPConfigure();

        // A stored layout always wins. Changes to the defaults in initializeCells therefore reach
        // only installs that have nothing stored.
        if (CELLVALUES == null)
            initializeCells();

        if (MAPVALUES == null)
            initializeMapCells();
    }


    /**
     * Serializes the array, Base64-encodes the bytes and stores the text in the "BHPREMIUM"
     * preferences under id. The CharSequence contents must be serializable, as String is. If
     * writeObject throws, the exception is only printed, and whatever bytes were already written
     * are still encoded and stored. loadCellValuesNew would then fail to decode them and keep its
     * current value.
     */
    public void saveCellValuesNew(CharSequence[][][] cellData, String id){

        // Serializing the cell array
        ByteArrayOutputStream _byteos = new ByteArrayOutputStream();
        ObjectOutputStream _os;
        try {
            _os = new ObjectOutputStream(_byteos);
            _os.writeObject(cellData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Base64.DEFAULT inserts line breaks. loadCellValuesNew decodes with the same flag.
        final String _saveData = Base64.encodeToString(_byteos.toByteArray(), Base64.DEFAULT);

        //	Save to shared preferences.
        SharedPreferences.Editor _prefsEditor = this.getSharedPreferences("BHPREMIUM", MODE_PRIVATE).edit();
        _prefsEditor.putString(id, _saveData);
        // apply() commits to memory at once and writes to disk in the background, so a load right
        // after this sees the new value.
        _prefsEditor.apply();
    }

    /**
     * Reads the text stored under id, decodes it and deserializes it. Only the exact id
     * "CELL_VALUES" fills CELLVALUES. Any other id, "MAP_VALUES" included, fills MAPVALUES.
     */
    public void loadCellValuesNew(String id){
        String _saveData = getSharedPreferences("BHPREMIUM", MODE_PRIVATE)
                .getString(id, null);

        // A missing key returns null here, and then nothing is assigned.
        if(_saveData != null){

            try {

                ByteArrayInputStream _bais = new ByteArrayInputStream(Base64.decode(_saveData, Base64.DEFAULT));
                ObjectInputStream _ois = new ObjectInputStream(_bais);
                Object _obj = _ois.readObject();

                if (id.compareTo("CELL_VALUES") == 0) {
                    CELLVALUES = (CharSequence[][][]) _obj;
                }else{
                    MAPVALUES = (CharSequence[][][]) _obj;
                }

            } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public final String TR_ACT_HOME = "HOME";
    public final String TR_ACT_RIDE = "MENU RIDE";
    public final String TR_ACT_MANUAL = "RIDE MANUAL";
    public final String TR_ACT_AUTO = "RIDE AUTOMATIC GPS";
    public final String TR_ACT_RATE = "RIDE AUTOMATIC HEART RATE";

    public final String TR_ACT_SETTINGS = "MENU SETTINGS";
    public final String TR_ACT_USER_PROFILE = "SETTINGS USER PROFILE";
    public final String TR_ACT_BIKE_PROFILE = "SETTINGS BIKE PROFILE";
    public final String TR_ACT_BIKE_SENSOR_CON = "SETTINGS BIKE SENSOR CONNECTION";
    public final String TR_ACT_CON_STATUS = "SETTINGS CONNECTION STATUS";

    public final String TR_ACT_SYS_DIAGNOSTIC = "SETTINGS SYSTEM DIAGNOSTIC";
    public final String TR_ACT_BATERY = "SETTINGS SYSTEM DIAGNOSTIC BATTERY CHECK";
    public final String TR_ACT_TORQUE = "SETTINGS SYSTEM DIAGNOSTIC TORQUE SENSOR CALIBRATION";
    public final String TR_ACT_ERRORS = "SETTINGS SYSTEM DIAGNOSTIC SYSTEM ERRORS";

    public final String TR_ACT_HISTORY = "HISTORY";
    public final String TR_ACT_HIS_DETAIL = "HISTORY DETAIL";

    public final String TR_ACT_WEB = "EMOTION PRODUCTS";
    public final String TR_ACT_MAIL = "SENDING MAIL";

    /**
     * Purpose: Returs a string which is current value
     */
    public String getParameterValueFromTitle(int row, int col, CharSequence[][][] data) {

        // Searches the groups in a fixed order: ascent, cadence, calories, distance, heart rate,
        // motor, time, power, speed, total power. The first title match wins, so a title text that
        // appears in two groups resolves to the earlier one. It returns null when data is null or
        // when no title matches.
        if (data != null) {
            // Comparing upper-cased text on both sides makes the match ignore case. Each
            // comparison upper-cases with the default locale.
            String auxStr, auxTitle = data[row][col][1].toString().toUpperCase();
            float fValue = 0;

            // Looking for ASCENT parameters (floatAscentTrip)
            for (int i = 0; i < infoASCENT_TITLE.length; i++) {
                if (auxTitle.compareTo(infoASCENT_TITLE[i].toUpperCase()) == 0) {

                    switch (i) {
                        case 0:
                            fValue = floatAscentTrip;
                            break;
                        case 1:
                            fValue = floatAscentTrip;
                            break;
                        case 2:
                            fValue = floatAscentTrip;
                            break;
                        case 3:
                            fValue = floatAscentTrip;
                            break;
                    }

                    // For feet, the metre value is first rounded to one decimal as text, then
                    // handed to Util.MToFt as a string. For example, 12.34 becomes "12.3" before
                    // conversion.
                    if (selfAppConfigure.boolUserUnit)
                        auxStr = String.format(Locale.US, "%s", Util.MToFt(String.format(Locale.US, "%.1f", fValue)));
                    else
                        auxStr = String.format(Locale.US, "%.1f", fValue);

                    return auxStr;
                }
            }

            // Looking for CADENCE parameters (floatCadenceValue)
            for (int i = 0; i < infoCADENCE_TITLE.length; i++) {
                if (auxTitle.compareTo(infoCADENCE_TITLE[i].toUpperCase()) == 0) {

                    switch (i) {
                        case 0:
                            fValue = floatCadenceValue;
                            break;
                        case 1:
                            fValue = floatCadenceValue;
                            break;
                        case 2:
                            fValue = floatCadenceValue;
                            break;
                        case 3:
                            fValue = floatCadenceValue;
                            break;
                        case 4:
                            fValue = floatCadenceValue;
                            break;
                    }

                    if (selfAppConfigure.boolUserUnit)
                        auxStr = String.format(Locale.US, "%.1f", fValue);
                    else
                        auxStr = String.format(Locale.US, "%.1f", fValue);

                    return auxStr;
                }
            }
            // Looking for CALORIES parameters (floatCaloriesTrip, floatCaloriesTotal)
            for (int i = 0; i < infoCALORIES_TITLE.length; i++) {
                // Index 0 selects the trip calories and index 1 the total calories, matching the
                // order of infoCALORIES_TITLE.
                if (auxTitle.compareTo(infoCALORIES_TITLE[i].toUpperCase()) == 0) {

                    switch (i) {
                        case 0:
                            fValue = floatCaloriesTrip;
                            break;
                        case 1:
                            fValue = floatCaloriesTotal;
                            break;
                    }

                    if (selfAppConfigure.boolUserUnit)
                        auxStr = String.format(Locale.US, "%.1f", fValue);
                    else
                        auxStr = String.format(Locale.US, "%.1f", fValue);

                    return auxStr;
                }
            }

            // Looking for DISTANCE parameters (floatDistance values)
            for (int i = 0; i < infoDISTANCE_TITLE.length; i++) {
                // Index 0 is the trip distance and 1 the total. Indices 2 and 3 both read
                // floatDistanceToGo.
                if (auxTitle.compareTo(infoDISTANCE_TITLE[i].toUpperCase()) == 0) {
                    switch (i) {
                        case 0:
                            fValue = floatDistanceTrip;
                            break;
                        case 1:
                            fValue = floatDistanceTotal;
                            break;
                        case 2:
                            fValue = floatDistanceToGo;
                            break;
                        case 3:
                            fValue = floatDistanceToGo;
                            break;
                    }

                    // The stored distances are in km. In imperial mode they are converted to miles
                    // before formatting to one decimal.
                    if (selfAppConfigure.boolUserUnit)
                        auxStr = String.format(Locale.US, "%.1f", Util.KmToMiles(fValue));
                    else
                        auxStr = String.format(Locale.US, "%.1f", fValue);

                    return auxStr;
                }
            }

            // Looking for HEART parameters (floatHearthRateValue)
            for (int i = 0; i < infoHEART_TITLE.length; i++) {
                if (auxTitle.compareTo(infoHEART_TITLE[i].toUpperCase()) == 0) {
                    switch (i) {
                        case 0:
                            fValue = floatHearthRateValue;
                            break;
                        case 1:
                            fValue = floatHearthRateValue;
                            break;
                        case 2:
                            fValue = floatHearthRateValue;
                            break;
                        case 3:
                            fValue = floatHearthRateValue;
                            break;
                        case 4:
                            fValue = floatHearthRateValue;
                            break;
                    }

                    if (selfAppConfigure.boolUserUnit)
                        auxStr = String.format(Locale.US, "%.1f", fValue);
                    else
                        auxStr = String.format(Locale.US, "%.1f", fValue);

                    return auxStr;
                }
            }

            // Looking for MOTOR parameters (floatMotorPowerValue)
            for (int i = 0; i < infoMotor_TITLE.length; i++) {
                if (auxTitle.compareTo(infoMotor_TITLE[i].toUpperCase()) == 0) {

                    switch (i) {
                        case 0:
                            fValue = floatMotorPowerValue;
                            break;
                        case 1:
                            fValue = floatMotorPowerValue;
                            break;
                        case 2:
                            fValue = floatMotorPowerValue;
                            break;
                        case 3:
                            fValue = floatMotorPowerValue;
                            break;
                        case 4:
                            fValue = floatMotorPowerValue;
                            break;
                        case 5:
                            fValue = floatMotorPowerValue;
                            break;
                    }

                    if (selfAppConfigure.boolUserUnit)
                        auxStr = String.format(Locale.US, "%.1f", fValue);
                    else
                        auxStr = String.format(Locale.US, "%.1f", fValue);

                    return auxStr;
                }
            }

            // Splits the seconds in intTripTime into hours, minutes and seconds. For example, 3725
            // gives inh 1, then 125 seconds remain, so inm is 2 and ins is 5, and the result is
            // "1:02:05". Hours are not zero-padded.
            int inh, inm, ins;
            inh = intTripTime / 3600;
            inm = intTripTime - (inh * 3600);
            inm = inm / 60;
            ins = intTripTime - (inh * 3600);
            ins = ins - (inm * 60);
            auxStr = inh + ":" + String.format("%02d", inm) + ":" + String.format("%02d", ins);

            // Looking for TIME parameters (auxStr)
            for (int i = 0; i < infoTime_TITLE.length; i++) {
                // Whichever time title matches, the trip time string built above is returned.
                if (auxTitle.compareTo(infoTime_TITLE[i].toUpperCase()) == 0) {
                    if (selfAppConfigure.boolUserUnit)
                        auxStr = String.format("%s", auxStr);
                    else
                        auxStr = String.format("%s", auxStr);

                    return auxStr;
                }
            }

            // Looking for POWER parameters (floatDeviceManPower)
            for (int i = 0; i < infoPower_TITLE.length; i++) {
                if (auxTitle.compareTo(infoPower_TITLE[i].toUpperCase()) == 0) {

                    switch (i) {
                        case 0:
                            fValue = floatDeviceManPower;
                            break;
                        case 1:
                            fValue = floatDeviceManPower;
                            break;
                        case 2:
                            fValue = floatDeviceManPower;
                            break;
                        case 3:
                            fValue = floatDeviceManPower;
                            break;
                        case 4:
                            fValue = floatDeviceManPower;
                            break;
                    }

                    if (selfAppConfigure.boolUserUnit)
                        auxStr = String.format(Locale.US, "%.1f", fValue);
                    else
                        auxStr = String.format(Locale.US, "%.1f", fValue);

                    return auxStr;
                }
            }

            // Looking for SPEED parameters (floatSpeedValue)
            for (int i = 0; i < infoSpeed_TITLE.length; i++) {
                // Index 0 is the current speed, 1 and 2 read the trip maximum, and 3 and 4 read
                // the trip average.
                if (auxTitle.compareTo(infoSpeed_TITLE[i].toUpperCase()) == 0) {

                    switch (i) {
                        case 0:
                            fValue = floatSpeedValue;
                            break;
                        case 1:
                            fValue = floatSpeedTripMax;
                            break;
                        case 2:
                            fValue = floatSpeedTripMax;
                            break;
                        case 3:
                            fValue = floatSpeedTripAvg;
                            break;
                        case 4:
                            fValue = floatSpeedTripAvg;
                            break;
                    }

                    // Speeds are held in km/h and are converted to miles per hour only for display
                    // in imperial mode.
                    if (selfAppConfigure.boolUserUnit)
                        auxStr = String.format(Locale.US, "%.1f", Util.KmToMiles(fValue));
                    else
                        auxStr = String.format(Locale.US, "%.1f", fValue);

                    return auxStr;
                }
            }

            // Looking for TOTAL POWER parameters (floatPowerValue)
            for (int i = 0; i < infoTotPower_TITLE.length; i++) {
                if (auxTitle.compareTo(infoTotPower_TITLE[i].toUpperCase()) == 0) {

                    switch (i) {
                        case 0:
                            fValue = floatPowerValue;
                            break;
                        case 1:
                            fValue = floatPowerValue;
                            break;
                        case 2:
                            fValue = floatPowerValue;
                            break;
                        case 3:
                            fValue = floatPowerValue;
                            break;
                        case 4:
                            fValue = floatPowerValue;
                            break;
                    }

                    if (selfAppConfigure.boolUserUnit)
                        auxStr = String.format(Locale.US, "%.1f", fValue);
                    else
                        auxStr = String.format(Locale.US, "%.1f", fValue);

                    return auxStr;
                }
            }
        }

        // The title matches no known parameter
        return null;
    }


    /**
     * Purpose: Updates the unit of a value shown when user change display unit
     * Will set a value m - ft, km - mi, km/h - mi/h
     */
    public void updateParameterUnit(int row, int col, CharSequence[][][] data) {

        // Rewrites only the unit slot of one cell. The value slot is not converted. Units other
        // than m, ft, km, mi, km/h and mi/h are left alone. The array is changed in place, so the
        // caller must pass it to saveCellValuesNew for the change to persist.
        if (data != null) {
            // The match is exact and case-sensitive. Without braces, each inner if/else is a
            // single statement, so every following else binds to the outer unit test. Adding a
            // statement inside a branch would change which if an else belongs to.
            String auxUnit = data[row][col][2].toString();

            // Looking for VERTICAL parameters (value on m, ft)
            if (auxUnit.compareTo("m") == 0 || auxUnit.compareTo("ft") == 0)

                if (selfAppConfigure.boolUserUnit)
                    data[row][col][2] = "ft";
                else
                    data[row][col][2] = "m";

                // Looking for DISTANCE parameters (value on km, mi)
            else if (auxUnit.compareTo("km") == 0 || auxUnit.compareTo("mi") == 0)

                if (selfAppConfigure.boolUserUnit)
                    data[row][col][2] = "mi";
                else
                    data[row][col][2] = "km";

            else if (auxUnit.compareTo("km/h") == 0 || auxUnit.compareTo("mi/h") == 0)

                if (selfAppConfigure.boolUserUnit)
                    data[row][col][2] = "mi/h";
                else
                    data[row][col][2] = "km/h";
        }
    }

    /**
     * Returns null if called before onCreate has built the tracker.
     */
    public Tracker getTracker() {
        return tracker;
    }

    // Reset current ride leaving all variables in its default state
    public void reset() {
        // Clears the per-ride readings and counters but leaves intTripTime, intRouteTime,
        // floatDistanceTrip, floatSpeedValue, floatSpeedTripMax, floatAvgPowerTrip, the connection
        // flags, intMotorMode and all routing data as they are.
        floatDeviceVoltagePi = 0.2647059f;
        floatDeviceCurrentPi = 0.6033183f;
        intBatLevel = 0;
        intCaloriesTripTime = 0;
        intPWMOut = 0;
        floatCaloriesTrip = 0;
        floatCaloriesTotal = 0;
        floatSpeedTripAvg = 0;
        floatDistanceToGo = 0;
        intSpeedCount = 0;
        floatDistanceRemaining = 0;
        floatDistanceTotal = 0;
        floatCadenceValue = 0;
        floatPlanDistance = 0;
        floatPowerValue = 0;
        // Restored to -1.0 to match its initial value, while the current power goes to zero.
        floatDeviceManPowerFirst = -1.0f;
        floatDeviceManPower = 0;
        floatMotorPowerValue = 0;
        // Util.logToFile runs on every reset, including the one in the constructor before
        // onCreate.
        Util.logToFile("Reset!!!" , "power.log");

        floatSpeedTripAvg = 0;
        floatAscentTrip = 0;
        intCompetitorSpeed = 25;
        floatCompetitorDistanceToGo = 0;
        lastLocation = null;
        boolBRM = false;
        boolSPD = false;
        boolCADENCE = false;
        floatDeviceBatterySOH = 0;
        floatDeviceVoltage = 0;
    }


    /**
     * Loads the app configuration, then reads the motor mode from MOTOR_SETTING_PREFS. If no MOTOR
     * value is stored, the current intMotorMode is kept, which is 3 from the constructor unless
     * something changed it since.
     */
    public void doInitAppConfigure() {

        selfAppConfigure.doLoadAPPConfigure();
        // getInt falls back to the current field, so a missing key keeps the mode the app already
        // has.
        intMotorMode = getSharedPreferences(MOTOR_SETTING_PREFS, MODE_PRIVATE).getInt(MOTOR, intMotorMode);
        boolAppInitOK = true;
    }

    /**
     * Replaces any earlier handler, so only the latest one receives relayed messages. Passing null
     * stops relaying.
     */
    public void doSetHandler(Handler currHandler) {

        selfHandler = currHandler;
    }

}
