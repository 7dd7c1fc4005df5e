package com.bh.premium.android.activities;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.DbContract;
import com.bh.premium.android.R;
import com.bh.premium.android.asynctasks.GetMenuTask;
import com.bh.premium.android.fragments.BikeProfileFragment;
import com.bh.premium.android.fragments.ConnectionsStatusFragment;
import com.bh.premium.android.fragments.DiagnoseFragment;
import com.bh.premium.android.fragments.HomeFragment;
import com.bh.premium.android.fragments.SettingsFragment;
import com.bh.premium.android.fragments.UserProfileFragment;
import com.bh.premium.android.fragments.WebSiteFragment;
import com.bh.premium.android.interfaces.MenuOptionsInteraction;
import com.bh.premium.android.interfaces.OnDBLoadedInterface;
import com.bh.premium.android.models.History;
import com.bh.premium.android.models.MenuEntries.DbMenuEntry;
import com.bh.premium.android.models.MenuItemModel;
import com.bh.premium.android.models.MenuSections.DbMenuSection;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * The app's main screen: every screen is a fragment in content_frame, reached from the Home tiles
 * or from the side menu that the menu server's sections and entries fill.
 */
public class ActivityMain extends AppCompatActivity implements HomeFragment.OnHomeFragmentInteractionListener,
        MenuOptionsInteraction, OnDBLoadedInterface, SettingsFragment.OnSettingsFragmentInteractionListener {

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
    }

    /**
     * Shows a screen in content_frame and sends its name to the tracker (null: the screen sends its own).
     */
    private void showScreen(Fragment fragment, String screenName) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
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
            case DbContract.ControllerTypes.CONTROLLER_DIAGNOSE:
                // Diagnose and Settings ask for no options menu of their own
                changeOptions(R.menu.empty);
                showScreen(DiagnoseFragment.newInstance(), selfApp.TR_ACT_SYS_DIAGNOSTIC);
                break;
            case DbContract.ControllerTypes.CONTROLLER_SETTINGS:
                changeOptions(R.menu.empty);
                showScreen(SettingsFragment.newInstance(), selfApp.TR_ACT_SETTINGS);
                break;
        }
    }

    @Override
    public void onHomeFragmentInteraction(int inPressedButton) {
        switch (inPressedButton) {
            case DIAGNOSE:
                openController(DbContract.ControllerTypes.CONTROLLER_DIAGNOSE);
                break;
            case PRODUCTS:
                showScreen(WebSiteFragment.newInstance(AppClass.WEBVIEW_URL), null);
                break;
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
        }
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
