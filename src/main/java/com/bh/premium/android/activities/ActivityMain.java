package com.bh.premium.android.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.BLEGattAttributes;
import com.bh.premium.android.BLEReceiver;
import com.bh.premium.android.DbContract;
import com.bh.premium.android.R;
import com.bh.premium.android.SMSReceiver;
import com.bh.premium.android.Util;
import com.bh.premium.android.asynctasks.GetMenuTask;
import com.bh.premium.android.fragments.BikeProfileFragment;
import com.bh.premium.android.fragments.ConnectionsStatusFragment;
import com.bh.premium.android.fragments.DiagnoseFragment;
import com.bh.premium.android.fragments.HomeFragment;
import com.bh.premium.android.fragments.LocateBikeInMapFragment;
import com.bh.premium.android.fragments.MyRoutesFragment;
import com.bh.premium.android.fragments.RideFragment;
import com.bh.premium.android.fragments.RouteFragment;
import com.bh.premium.android.fragments.RouteSelectionFragment;
import com.bh.premium.android.fragments.SeekbarFragment;
import com.bh.premium.android.fragments.SettingsFragment;
import com.bh.premium.android.fragments.UserProfileFragment;
import com.bh.premium.android.fragments.WebSiteFragment;
import com.bh.premium.android.interfaces.MenuOptionsInteraction;
import com.bh.premium.android.interfaces.OnDBLoadedInterface;
import com.bh.premium.android.models.History;
import com.bh.premium.android.models.MenuEntries.DbMenuEntry;
import com.bh.premium.android.models.MenuItemModel;
import com.bh.premium.android.models.MenuSections.DbMenuSection;
import com.bh.premium.android.services.BluetoothLeService;
import com.bh.premium.android.services.RideService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's main screen: every screen is a fragment in content_frame, reached from the Home tiles
 * or from the side menu that the menu server's sections and entries fill.
 */
public class ActivityMain extends AppCompatActivity implements HomeFragment.OnHomeFragmentInteractionListener,
        MenuOptionsInteraction, OnDBLoadedInterface, SettingsFragment.OnSettingsFragmentInteractionListener,
        RideFragment.OnRideFragmentInteractionListener, RouteSelectionFragment.OnRouteSelectionFragmentInteractionListener,
        SeekbarFragment.OnFragmentSeekbarInteractionListener, MyRoutesFragment.OnMyRoutesInteractionListener {

    public static AppClass selfApp;
    public static BluetoothLeService mBluetoothLeService;

    // A scan for the bike or the strap ends after this long without a device
    private static final long SCAN_PERIOD = 10000;
    private static final int PERMISSION_REQUEST_SMS = 1;
    private final BLEReceiver mBLEReceiver = new BLEReceiver();
    private final Handler mHandler = new Handler();
    // From a connect tap until the BLE service reports, or the scan ends without a device
    private boolean mConnecting;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private final ArrayList<MenuItemModel> mMenuItems = new ArrayList<>();

    // Options menu asked for by the screen on show
    private int mMenuRes = R.menu.empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfApp = (AppClass) getApplication();
        // Opened from the ride notification, the splash may not have loaded the settings
        if (!selfApp.boolAppInitOK)
            selfApp.doInitAppConfigure();

        setContentView(R.layout.activity_main);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new MenuAdapter());
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItemModel item = mMenuItems.get(position);
                if (item.type == MenuItemModel.Type.ROW) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                    openController(item.controllerType);
                }
            }
        });
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle.syncState();

        new GetMenuTask(this, this).execute();

        IntentFilter bleFilter = new IntentFilter();
        for (String action : BluetoothLeService.ACTIONS)
            bleFilter.addAction(action);
        registerReceiver(mBLEReceiver, bleFilter);
        registerReceiver(mBleStateReceiver, bleFilter);
        bindService(new Intent(this, BluetoothLeService.class), mBleConnection, BIND_AUTO_CREATE);
        registerReceiver(mLocationReceiver, new IntentFilter(SMSReceiver.LOCATION_RECEIVED));

        if (savedInstanceState == null)
            showHome();
        // Opened from the ride notification
        if (savedInstanceState == null)
            returnToRide(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        returnToRide(intent);
    }

    private void returnToRide(Intent intent) {
        if (intent.hasExtra(RideService.class.getSimpleName()) && getRideFragment() == null)
            showRide();
    }

    // The back stack name of a screen shown over a ride: Back from it leads to a new ride
    private static final String OVER_RIDE = "over ride";

    /**
     * Shows a screen in content_frame and sends its name to the tracker (null: the screen sends its own).
     */
    private void showScreen(Fragment fragment, String screenName) {
        showScreen(fragment, screenName, null);
    }

    private void showScreen(Fragment fragment, String screenName, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                // A ride's entry is named by its tag; a screen shown over a ride is marked for Back
                .addToBackStack(getRideFragment() != null ? OVER_RIDE : tag)
                .commit();
        if (screenName != null)
            sendScreenName(screenName);
    }

    private void showHome() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, HomeFragment.newInstance())
                .commit();
        sendScreenName(selfApp.TR_ACT_HOME);
    }

    private void sendScreenName(String screenName) {
        Tracker t = selfApp.getTracker();
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Opens the screen of a side menu entry, by its controller type (DbContract.ControllerTypes).
     */
    private void openController(String controllerType) {
        switch (controllerType) {
            case DbContract.ControllerTypes.CONTROLLER_HOME:
                showHome();
                break;
            case DbContract.ControllerTypes.CONTROLLER_RIDE:
                showRide();
                break;
            case DbContract.ControllerTypes.CONTROLLER_MY_RIDES:
                showMyRides();
                break;
            case DbContract.ControllerTypes.CONTROLLER_CONNECT_BIKE:
                connectBle(false);
                break;
            case DbContract.ControllerTypes.CONTROLLER_CONNECT_HR:
                connectBle(true);
                break;
            case DbContract.ControllerTypes.CONTROLLER_DIAGNOSE:
                // Diagnose and Settings ask for no options menu of their own
                changeOptions(R.menu.empty);
                showScreen(DiagnoseFragment.newInstance(), selfApp.TR_ACT_SYS_DIAGNOSTIC);
                break;
            case DbContract.ControllerTypes.CONTROLLER_SETTINGS:
                changeOptions(R.menu.empty);
                showScreen(SettingsFragment.newInstance(), selfApp.TR_ACT_SETTINGS);
                break;
            case DbContract.ControllerTypes.CONTROLLER_LOCATE_MY_BIKE:
                locateBike();
                break;
        }
    }

    @Override
    public void onHomeFragmentInteraction(int inPressedButton) {
        switch (inPressedButton) {
            case CONNECT:
                connectBle(false);
                break;
            case CONNECTHR:
                connectBle(true);
                break;
            case DIAGNOSE:
                openController(DbContract.ControllerTypes.CONTROLLER_DIAGNOSE);
                break;
            case PRODUCTS:
                showScreen(WebSiteFragment.newInstance(AppClass.WEBVIEW_URL), null);
                break;
            case RIDE:
                showRide();
                break;
            case LOCATE:
                locateBike();
                break;
            case MY_RIDES:
                showMyRides();
                break;
        }
    }

    /**
     * The ride in its current mode (manual until one is chosen), under the tag "fragment" that its
     * pages and ParametersFragment look it up by.
     */
    private void showRide() {
        int opMode = selfApp.opMode > 0 ? selfApp.opMode : RideFragment.OP_MODE_MANUAL;
        String[] screenNames = {selfApp.TR_ACT_MANUAL, selfApp.TR_ACT_AUTO, selfApp.TR_ACT_RATE};
        showScreen(RideFragment.newInstance(opMode), screenNames[opMode - 1], "fragment");
    }

    // The shown ride, also under a ParametersFragment (which shares its tag)
    private RideFragment getRideFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof RideFragment)
                return (RideFragment) fragment;
        return null;
    }

    @Override
    public void onCountDownProgress(int countdown) {
        View overlay = findViewById(R.id.fl_start_countdown);
        TextView number = findViewById(R.id.textViewCountDown);
        if (countdown > 0) {
            overlay.setVisibility(View.VISIBLE);
            number.setText(String.valueOf(countdown));
            number.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_grow_animation));
        } else {
            overlay.setVisibility(View.GONE);
            getRideFragment().cancelTimerCountDown();
        }
    }

    // RideFragment never calls it: the countdown ends in onCountDownProgress
    @Override
    public void onCountDownEnds() {
    }

    @Override
    public void onLockView(RideFragment rideFragment) {
        View lock = findViewById(R.id.fl_bloqueo);
        lock.setOnTouchListener(rideFragment);
        lock.setVisibility(View.VISIBLE);
    }

    // The ride's pickers (SeekbarFragment types) and their ranges: heart rate in bpm, speed in km/h
    private static final int PICK_HR = 1, PICK_COMPETITOR = 2;
    private static final int HR_MIN = 80, HR_MAX = 220, SPEED_MIN = 5, SPEED_MAX = 45;

    // changeRoute: the route is planned anew either way
    @Override
    public void onGoRouteSelection(int opMode, boolean changeRoute) {
        showScreen(RouteSelectionFragment.newInstance(opMode), null);
    }

    @Override
    public void onGoHRSelection(int oldOpMode) {
        showScreen(SeekbarFragment.newInstance(PICK_HR, R.drawable.ic_hr_on, getString(R.string.hr_selection_main_title),
                getString(R.string.hr_selection_title), selfApp.infoHEART_UNIT[0], HR_MIN, HR_MAX, true, oldOpMode), null);
    }

    // The speed is picked in mph with US units
    @Override
    public void onGoCompetitorSelection() {
        boolean us = selfApp.selfAppConfigure.boolUserUnit;
        showScreen(SeekbarFragment.newInstance(PICK_COMPETITOR, R.drawable.ic_competitor_mode_green,
                getString(R.string.competitor_selection_main_title), getString(R.string.competitor_selection_title),
                us ? selfApp.infoSpeed_UNIT_US[0] : selfApp.infoSpeed_UNIT[0],
                us ? Math.round(Util.KmToMiles(SPEED_MIN)) : SPEED_MIN, us ? Math.round(Util.KmToMiles(SPEED_MAX)) : SPEED_MAX,
                true, selfApp.opMode), null);
    }

    // The plan is in AppClass already (or cleared)
    @Override
    public void onRouteSelectionFinished(boolean goSelectedRoute) {
        backToRide();
    }

    /**
     * OK keeps the heart-rate maximum or the competitor's speed; Cancel (value -1) restores the
     * mode the ride had, or turns competitor mode off again.
     */
    @Override
    public void onSeekbarValueSelected(int type, int value, int oldMode) {
        if (type == PICK_COMPETITOR) {
            if (value == -1)
                selfApp.competitorMode = false;
            else
                selfApp.intCompetitorSpeed = selfApp.selfAppConfigure.boolUserUnit ? Math.round(Util.MilesToKm(value)) : value;
        } else if (value == -1) {
            selfApp.opMode = oldMode;
        } else {
            selfApp.selfAppConfigure.intRideHRMaxSet = value;
            selfApp.selfAppConfigure.doSaveAPPConfigure();
        }
        backToRide();
    }

    private Fragment shownScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * From a screen shown over the ride (a picker among them) to a new ride in the mode now set:
     * that screen and the ride leave the back stack together, as the ride's pages are built for
     * its mode and plan and can't be built again on the old ride's view.
     */
    private void backToRide() {
        getSupportFragmentManager().popBackStackImmediate("fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        changeOptions(R.menu.empty);
        showRide();
    }

    @Override
    public void onGoMyRides() {
        showMyRides();
    }

    // My rides brings its own options menu; the ride detail has none
    private void showMyRides() {
        changeOptions(R.menu.empty);
        showScreen(MyRoutesFragment.newInstance(), selfApp.TR_ACT_HISTORY);
    }

    /** A ride of My rides opens its detail, its snapshot moving from the row into it. */
    @Override
    public void onRouteClick(int p, History item, View v) {
        getSupportFragmentManager().beginTransaction()
                .addSharedElement(v, v.getTransitionName())
                .replace(R.id.content_frame, RouteFragment.newInstance(this, item, v.getTransitionName()))
                .addToBackStack(null)
                .commit();
        sendScreenName(selfApp.TR_ACT_HIS_DETAIL);
    }

    private final ServiceConnection mBleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    // The BLE service reported: a connection under way has ended, Home shows the new state
    private final BroadcastReceiver mBleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mConnecting = false;
            updateHomeConnectButtons();
        }
    };

    private void updateHomeConnectButtons() {
        Fragment fragment = shownScreen();
        if (fragment instanceof HomeFragment && fragment.getView() != null) {
            HomeFragment home = (HomeFragment) fragment;
            home.updateButtonsUI(!mConnecting);
            home.btnConnectBikeSetText(getString(selfApp.boolBLEBikeConnect ? R.string.disconnect_bike : R.string.connect_bike));
            home.btnConnectHRSetText(getString(selfApp.boolBLEHRConnect ? R.string.disconnect_hr : R.string.connect_hr));
        }
    }

    /**
     * Disconnects the bike (isHR false) or the heart-rate strap when connected; else scans for a
     * device offering its service and has the BLE service connect the first one found.
     */
    private void connectBle(boolean isHR) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothLeService == null || adapter == null || mConnecting)
            return;
        if (isHR ? selfApp.boolBLEHRConnect : selfApp.boolBLEBikeConnect) {
            mBluetoothLeService.disconnect(isHR);
        } else if (!adapter.isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            mConnecting = true;
            updateHomeConnectButtons();
            BleScan scan = new BleScan(adapter.getBluetoothLeScanner(), isHR);
            mHandler.postDelayed(scan, SCAN_PERIOD);
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(
                    isHR ? BLEGattAttributes.HR_MEASURE_SERVICE : BLEGattAttributes.BIKE_SERVICE)).build();
            scan.mScanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scan);
        }
    }

    /**
     * A scan for the bike or the strap: the first device found is connected, and run() ends the
     * scan when none is found in time.
     */
    private class BleScan extends ScanCallback implements Runnable {
        private final BluetoothLeScanner mScanner;
        private final boolean mIsHR;

        BleScan(BluetoothLeScanner scanner, boolean isHR) {
            mScanner = scanner;
            mIsHR = isHR;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            mScanner.stopScan(this);
            mHandler.removeCallbacks(this);
            // Null once the activity is gone
            if (mBluetoothLeService != null)
                mBluetoothLeService.connect(result.getDevice(), mIsHR);
        }

        @Override
        public void run() {
            mScanner.stopScan(this);
            mConnecting = false;
            updateHomeConnectButtons();
        }
    }

    @Override
    public void onSettingsSelected(int type) {
        switch (type) {
            case SettingsFragment.USER_PROFILE:
                showScreen(UserProfileFragment.newInstance(), selfApp.TR_ACT_USER_PROFILE);
                break;
            case SettingsFragment.BIKE_PROFILE:
                showScreen(BikeProfileFragment.newInstance(), selfApp.TR_ACT_BIKE_PROFILE);
                break;
            case SettingsFragment.CONNECTION_STATUS:
                showScreen(ConnectionsStatusFragment.newInstance(), selfApp.TR_ACT_CON_STATUS);
                break;
            case SettingsFragment.LOCATE_MY_BIKE:
                locateBike();
                break;
        }
    }

    /**
     * Asks the GPS tracker for the bike's position by SMS (its answer comes through SMSReceiver).
     * The tracker's number is asked for once and kept.
     */
    private void locateBike() {
        final SharedPreferences prefs = getSharedPreferences(AppClass.GPS_TRACKER_PREFS, MODE_PRIVATE);
        if (prefs.getString(AppClass.GPS_NUM, "").isEmpty()) {
            final EditText number = new EditText(this);
            number.setInputType(InputType.TYPE_CLASS_PHONE);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.gps_tracker_number)
                    .setView(number)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String num = number.getText().toString().trim();
                            if (!num.isEmpty()) {
                                prefs.edit().putString(AppClass.GPS_NUM, num).apply();
                                locateBike();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
            sendLocateSMS(true);
        } else {
            // The answer needs RECEIVE_SMS as well
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS,
                    Manifest.permission.RECEIVE_SMS}, PERMISSION_REQUEST_SMS);
        }
    }

    private void sendLocateSMS(boolean permission) {
        Util.sendSMS(this, getSharedPreferences(AppClass.GPS_TRACKER_PREFS, MODE_PRIVATE).getString(AppClass.GPS_NUM, ""),
                getString(R.string.locate_bike_command), permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_SMS)
            sendLocateSMS(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    // The tracker's answer: the bike's position on the map, with the way there
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            double[] position = intent.getDoubleArrayExtra(SMSReceiver.LOCATION_EXTRA);
            changeOptions(R.menu.empty);
            showScreen(LocateBikeInMapFragment.newInstance(new LatLng(position[0], position[1])), null);
        }
    };

    @Override
    public void onMenuLoaded(ArrayList<DbMenuSection> sections) {
        mMenuItems.clear();
        for (DbMenuSection section : sections) {
            mMenuItems.add(new MenuItemModel(section.getName(), null, null, section.getIdMenuSection(), 0,
                    MenuItemModel.Type.HEADER, null));
            for (DbMenuEntry entry : section.getmDbMenuEntryList()) {
                mMenuItems.add(new MenuItemModel(entry.getName(), entry.getControllerTypeMenuEntry(),
                        entry.getNotificationsMenuEntry(), section.getIdMenuSection(), 0, entry.getUrl()));
            }
        }
        ((BaseAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onHistoryLoaded(ArrayList<History> history) {
    }

    @Override
    public void changeOptions(int menuId) {
        mMenuRes = menuId;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(mMenuRes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear_route && shownScreen() instanceof RouteSelectionFragment) {
            ((RouteSelectionFragment) shownScreen()).clearMap();
            return true;
        }
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBLEReceiver);
        unregisterReceiver(mBleStateReceiver);
        unregisterReceiver(mLocationReceiver);
        unbindService(mBleConnection);
        mBluetoothLeService = null;
        // Unbinding closed both links, unreported as BLEReceiver is gone: they are down, as its disconnect holds them
        selfApp.boolBLEBikeConnect = selfApp.boolBLEHRConnect = false;
        selfApp.floatHearthRateValue = 0f;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        int top = getSupportFragmentManager().getBackStackEntryCount() - 1;
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getRideFragment() != null && (getRideFragment().isLocked() || getRideFragment().checkDialogs())) {
            // A locked ride ignores Back; else Back closes an open ride menu first
        } else if (shownScreen() instanceof SeekbarFragment) {
            // Back is the picker's Cancel
            ((SeekbarFragment) shownScreen()).cancelSelection();
        } else if (shownScreen() instanceof RouteSelectionFragment) {
            // The route stays as it was; competitor mode, which needs one, goes off without it
            if (selfApp.listPlanPoint == null || selfApp.listPlanPoint.isEmpty())
                ((RouteSelectionFragment) shownScreen()).checkCompetitorMode();
            backToRide();
        } else if (top >= 0 && OVER_RIDE.equals(getSupportFragmentManager().getBackStackEntryAt(top).getName())) {
            backToRide();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Side menu rows: section headers and the entries under them.
     */
    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public MenuItemModel getItem(int position) {
            return mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).type == MenuItemModel.Type.ROW;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItemModel item = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        item.type == MenuItemModel.Type.HEADER ? R.layout.menu_header : R.layout.menu_row, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_menu_title)).setText(item.title);
            return convertView;
        }
    }
}
