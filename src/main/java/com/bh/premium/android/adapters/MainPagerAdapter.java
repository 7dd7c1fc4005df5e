/*
 * Supplies a ViewPager with the fragments from the given list, in list order, by index, and titles
 * each page from its fragment's type. A map fragment, a ride-info fragment and an ascent fragment
 * each get their own title string from the activity's resources.
 */
package com.bh.premium.android.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bh.premium.android.R;
import com.bh.premium.android.fragments.AscentFragment;
import com.bh.premium.android.fragments.RideInfoFragment;
import com.bh.premium.android.fragments.RideMapFragment;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private Activity activity;
    private ArrayList<Fragment> fragments;

    public MainPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, Activity activity) {
        super(fm);
        this.fragments = fragments;
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        // Any fragment of another type keeps this fixed fallback title, so a page title is never
        // null.
        String title = "NO TITLE";

        if (fragment instanceof RideMapFragment) {
            title = activity.getResources().getString(R.string.map_view_tab_title);
        } else if (fragment instanceof RideInfoFragment) {
            title = activity.getResources().getString(R.string.normal_tab_title);
        } else if (fragment instanceof AscentFragment) {
            title = activity.getResources().getString(R.string.ascent_tab_title);
        }

        return title;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
