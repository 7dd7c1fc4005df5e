/*
 * Shows an elevation chart inside a horizontal scroll view and lets the user cycle its zoom. Each
 * resume restores the options menu and sizes the chart from the current zoom level. It then starts
 * an ElevationAsyncTask, giving it the chart view, the app object and the loading bar. A long
 * click on the chart, or the zoom menu action, moves to the next level in
 * selfApp.CHART_ZOOM_LEVEL, wrapping to the first, then resizes the chart and starts a new task.
 * The zoom index lives only in this fragment instance.
 */
package com.bh.premium.android.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.ElevationAsyncTask;
import com.bh.premium.android.R;
import com.bh.premium.android.views.BBDrawOverChart;

public class AscentFragment extends Fragment {

    private AppClass selfApp;
    public BBDrawOverChart selfDrawOverChartView;
    public HorizontalScrollView horizontalScrollView;
    private ContentLoadingProgressBar loading;

    /**
     * Index into selfApp.CHART_ZOOM_LEVEL, kept between 0 and length-1 by the long-click handler.
     */
    private int indiceZoom=0;
    /**
     * The menu and inflater are saved by onCreateOptionsMenu so that setMenu can rebuild the menu
     * after onStop clears it.
     */
    private Menu mMenu;
    private MenuInflater mInflater;

    private OnAscentFragmentInteractionListener mListener;

    public AscentFragment() {
    }

    public static AscentFragment newInstance() {
        AscentFragment fragment = new AscentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.selfApp = (AppClass)getActivity().getApplication();
        setHasOptionsMenu(true); // shows options menu

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ascent, container, false);

        this.selfDrawOverChartView = view.findViewById(R.id.selfDrawOverChartView);
        this.horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
        this.loading = view.findViewById(R.id.loading_auto);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu before this fragment's actions are
        // added.
        menu.clear();
        inflater.inflate(R.menu.menu_ascent_actions,menu);
        this.mMenu = menu;
        this.mInflater = inflater;
        for (int i=0; i < this.mMenu.size(); i++){
            MenuItem item = this.mMenu.getItem(i);
            if (item.getItemId() == R.id.action_zoom ){
                item.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_zoom:
                if (this.selfDrawOverChartView != null) {
                    // The menu action reuses the chart's long-click handler, so both paths change
                    // the zoom the same way.
                    this.selfDrawOverChartView.performLongClick();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity thisactivity = (FragmentActivity)context;
        // The listener must be the fragment tagged "fragment" in the host's support fragment
        // manager, not the activity, and the context must be a FragmentActivity or the cast
        // throws.
        Fragment fragment = thisactivity.getSupportFragmentManager().findFragmentByTag("fragment");
        if (fragment instanceof OnAscentFragmentInteractionListener) {
            mListener = (OnAscentFragmentInteractionListener) fragment;
        } else {
            throw new RuntimeException(fragment.toString()
                    + " must implement OnAscentFragmentInteractionListener");
        }
    }


    @Override
    public void onStop() {
        // The cleared menu is rebuilt by setMenu on the next resume.
        if (this.mMenu != null )
            this.mMenu.clear();
        super.onStop();

    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        //Restore Menu
        setMenu();

        super.onResume();
        // When the user comes back from another screen, the chart is resized and redrawn at the
        // level still held by indiceZoom, and the long-click listener is set again.
        setChartZoom(this.selfApp.CHART_ZOOM_LEVEL[this.indiceZoom]);
        this.loading.setVisibility(View.VISIBLE);
        ElevationAsyncTask mElevationAsyncTask = new ElevationAsyncTask(this.selfDrawOverChartView,this.selfApp,this.loading);
        mElevationAsyncTask.execute();
        this.selfDrawOverChartView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //CHANGE ZOOM LEVEL
                indiceZoom++;
                // Wraps to 0 after the last level; with three levels the index runs 0, 1, 2, 0.
                if (indiceZoom > selfApp.CHART_ZOOM_LEVEL.length-1)
                    indiceZoom=0;
                // After resizing, the chart is hidden and shown again, which requests a new layout
                // so the new width applies, and then a fresh task redraws it.
                setChartZoom(selfApp.CHART_ZOOM_LEVEL[indiceZoom]);
                //RELOAD IMAGE WORKOUT
                selfDrawOverChartView.setVisibility(View.GONE);
                selfDrawOverChartView.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);
                ElevationAsyncTask mElevationAsyncTask = new ElevationAsyncTask(selfDrawOverChartView,selfApp,loading);
                mElevationAsyncTask.execute();
                return true;
            }
        });

    }



    private void setMenu(){
        if (this.mMenu != null && this.mInflater != null) {
            // Inflates again only when onStop left the menu empty, so items are not added twice.
            if (this.mMenu.size() == 0 ) {
                this.mInflater.inflate(R.menu.menu_ascent_actions, this.mMenu);
            }
            for (int i=0; i < this.mMenu.size(); i++){
                MenuItem item = this.mMenu.getItem(i);
                if (item.getItemId() == R.id.action_zoom ){
                    item.setVisible(true);
                }
            }
        }
    }

    /**
     * The width is the display width less 60 pixels, times zoom: a 1080-pixel display at zoom 2.0
     * gives (1080 − 60) × 2 = 2040. It is written straight into the view's existing layout params.
     */
    private int setChartZoom(float zoom){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenwidth = size.x  -60;
        int chartWidth = (int)(screenwidth * zoom);

        selfDrawOverChartView.getLayoutParams().width = chartWidth;
        return chartWidth;
    }


    public interface OnAscentFragmentInteractionListener {}
}
