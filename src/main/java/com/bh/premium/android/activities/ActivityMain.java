package com.bh.premium.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.DbContract;
import com.bh.premium.android.R;
import com.bh.premium.android.asynctasks.GetMenuTask;
import com.bh.premium.android.fragments.HomeFragment;
import com.bh.premium.android.fragments.RideFragment;
import com.bh.premium.android.interfaces.MenuOptionsInteraction;
import com.bh.premium.android.interfaces.OnDBLoadedInterface;
import com.bh.premium.android.models.History;
import com.bh.premium.android.models.MenuEntries.DbMenuEntry;
import com.bh.premium.android.models.MenuItemModel;
import com.bh.premium.android.models.MenuSections.DbMenuSection;
import com.bh.premium.android.services.RideService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * The app's main screen: every screen is a fragment in content_frame, reached from the Home tiles
 * or from the side menu that the menu server's sections and entries fill.
 */
public class ActivityMain extends AppCompatActivity implements HomeFragment.OnHomeFragmentInteractionListener,
        MenuOptionsInteraction, OnDBLoadedInterface, RideFragment.OnRideFragmentInteractionListener {

    public static AppClass selfApp;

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

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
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

    /**
     * Shows a screen in content_frame and sends its name to the tracker.
     */
    private void showScreen(Fragment fragment, String screenName) {
        showScreen(fragment, screenName, null);
    }

    private void showScreen(Fragment fragment, String screenName, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(null)
                .commit();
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
        }
    }

    @Override
    public void onHomeFragmentInteraction(int inPressedButton) {
        switch (inPressedButton) {
            case HomeFragment.OnHomeFragmentInteractionListener.RIDE:
                showRide();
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
        TextView number = (TextView) findViewById(R.id.textViewCountDown);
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

    @Override
    public void onGoRouteSelection(int opMode, boolean changeRoute) {
    }

    @Override
    public void onGoHRSelection(int oldOpMode) {
    }

    @Override
    public void onGoCompetitorSelection() {
    }

    @Override
    public void onGoMyRides() {
    }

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
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getRideFragment() != null && (getRideFragment().isLocked() || getRideFragment().checkDialogs())) {
            // A locked ride ignores Back; else Back closes an open ride menu first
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
