/*
 * Shows a ride map screen with a Google map hosted as a child SupportMapFragment, two value cells
 * and a normal/hybrid mode toggle. In onAttach the fragment finds its listener, which is the
 * activity fragment tagged "fragment", and it forwards mode and cell clicks to that listener. The
 * cell texts are filled from the application's MAPVALUES table, with row 0 column 0 for the left
 * cell and row 0 column 1 for the right cell. The view fields are assigned in onCreateView, so
 * setOnDragListener and the update methods work only after it has run.
 */
package com.bh.premium.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;
import com.bh.premium.android.views.CustomFrameLayout;
import com.google.android.gms.maps.SupportMapFragment;

public class RideMapFragment extends Fragment {

    private FrameLayout normalModeLayout;
    private FrameLayout hybridModeLayout;
    private TextView normalModeText;
    private TextView hybridModeText;
    private TextView speedTextView;
    private TextView timeTextView;
    private TextView speedTextViewText;
    private TextView timeTextViewText;

    private RelativeLayout relativeLeftLayout;
    private RelativeLayout relativeRightLayout;
    private View mOriginalView;
    private CustomFrameLayout mMapWrapperLayout;
    private SupportMapFragment mapFragment;

    private AppClass selfApp;

    private  OnRideMapFragmentInteractionListener mListener;


    /**
     * Keeps one of the two mode frames selected at a time, and the listener hears only of real
     * changes, so a second click on the active mode does nothing. Hybrid mode also marks the four
     * value texts as selected, so their selected-state styling follows the map mode.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case  R.id.frameNormalMap:
                    if (!normalModeLayout.isSelected()) {
                        normalModeLayout.setSelected(true);
                        normalModeText.setSelected(true);
                        hybridModeLayout.setSelected(false);
                        hybridModeText.setSelected(false);
                        speedTextView.setSelected(false);
                        timeTextView.setSelected(false);
                        speedTextViewText.setSelected(false);
                        timeTextViewText.setSelected(false);
                        mListener.onMapChangeClick(v.getId());
                    }
                    break;
                case R.id.frameHybridMap:
                    if (!hybridModeLayout.isSelected()) {
                        normalModeLayout.setSelected(false);
                        normalModeText.setSelected(false);
                        hybridModeLayout.setSelected(true);
                        hybridModeText.setSelected(true);
                        speedTextView.setSelected(true);
                        timeTextView.setSelected(true);
                        speedTextViewText.setSelected(true);
                        timeTextViewText.setSelected(true);
                        mListener.onMapChangeClick(v.getId());
                    }
                    break;
                case R.id.relativeLeftValue:

                    // The left cell reports row 0, column 0 and the right cell reports column 1,
                    // the same indexes updateContainers reads from MAPVALUES.
                    mListener.onMapCellClick(v.getId(), 0, 0);

                    break;
                case R.id.relativeRightValue:

                    mListener.onMapCellClick(v.getId(), 0, 1);

                    break;

            }
        }
    };
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return RideMapFragment
     */
    public static RideMapFragment newInstance() {

        RideMapFragment fragment = new RideMapFragment();

        // The bundle is empty, so the fragment has no arguments to read back.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public RideMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here because onCreateView calls updateContainers, which reads selfApp, and
        // onCreate runs before onCreateView.
        selfApp = (AppClass) getActivity().getApplication();



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mOriginalView =  inflater.inflate(R.layout.fragment_ride_map, container, false);

        //Map setup


        FragmentManager fm =
                getChildFragmentManager();
        // Looks up an existing child map by tag so that recreating the view, for example after a
        // state restore, does not add a second map.
        SupportMapFragment mapFragment =
                (SupportMapFragment) fm.findFragmentByTag("mapFragment");
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.mapContainer, mapFragment, "mapFragment");
            ft.commit();
            // Runs the queued add at once instead of at a later point in the main loop.
            fm.executePendingTransactions();
        }
        mMapWrapperLayout = mOriginalView.findViewById(R.id.mapContainer);

        speedTextView = mOriginalView.findViewById(R.id.textViewSpeedValue);
        timeTextView = mOriginalView.findViewById(R.id.textViewTimeFromStartValue);
        speedTextViewText = mOriginalView.findViewById(R.id.textViewSpeedText);
        timeTextViewText = mOriginalView.findViewById(R.id.textViewTimeFromStartText);
        // Must come after the four text views are found and after selfApp is set, or the update
        // methods would hit null fields.
        updateContainers();

        normalModeLayout = mOriginalView.findViewById(R.id.frameNormalMap);
        hybridModeLayout = mOriginalView.findViewById(R.id.frameHybridMap);
        normalModeText = mOriginalView.findViewById(R.id.textViewNormalMode);
        hybridModeText = mOriginalView.findViewById(R.id.textViewHybridMode);

        relativeLeftLayout = mOriginalView.findViewById(R.id.relativeLeftValue);
        relativeRightLayout = mOriginalView.findViewById(R.id.relativeRightValue);


        //Normal mode layout set as selected at start
        normalModeLayout.setSelected(true);
        normalModeText.setSelected(true);


        normalModeLayout.setOnClickListener(mOnClickListener);
        hybridModeLayout.setOnClickListener(mOnClickListener);
        relativeLeftLayout.setOnClickListener(mOnClickListener);
        relativeRightLayout.setOnClickListener(mOnClickListener);
        // Fired once the views and the map container exist, so the host can call setOnDragListener
        // or the update methods in response.
        if (mListener != null) {
            mListener.onRideMapFragmentReady();
        }
        return mOriginalView;
    }

    /**
     * Needs onCreateView to have run, since mMapWrapperLayout is null until then.
     */
    public void setOnDragListener(CustomFrameLayout.OnDragListener listener) {
        mMapWrapperLayout.setOnDragListener(listener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the fragment tagged "fragment" in the activity's fragment manager, not
        // the activity itself. If it does not implement the interface, attaching fails with a
        // RuntimeException.
        Fragment fragmentCaller = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("fragment");
        if (fragmentCaller instanceof OnRideMapFragmentInteractionListener) {
            mListener = (OnRideMapFragmentInteractionListener) fragmentCaller;
        } else {
            throw new RuntimeException(fragmentCaller.toString()
                    + " must implement OnRideMapFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so a detached fragment no longer points at its host.
        mListener = null;
    }


    /**
     * Joins the value and the units with a space, so "12" and "km/h" show as "12 km/h". The right
     * cell always writes to the time views, whatever the parameter is.
     */
    public void updateRightContainer(String parameterValue, String parameterName, String parameterUnits) {
        timeTextView.setText(parameterValue + " " + parameterUnits);
        timeTextViewText.setText(parameterName);
    }

    public void updateLeftContainer(String parameterValue, String parameterName, String parameterUnits) {
        speedTextView.setText(parameterValue + " " + parameterUnits);
        speedTextViewText.setText(parameterName);
    }

    /**
     * Index 1 and index 2 of the innermost MAPVALUES array are passed as the name and the units,
     * and the value comes from getParameterValueFromTitle with the same row and column.
     */
    public void updateContainers() {
        updateRightContainer(selfApp.getParameterValueFromTitle(0, 1, selfApp.MAPVALUES), selfApp.MAPVALUES[0][1][1].toString(), selfApp.MAPVALUES[0][1][2].toString());
        updateLeftContainer(selfApp.getParameterValueFromTitle(0, 0, selfApp.MAPVALUES), selfApp.MAPVALUES[0][0][1].toString(), selfApp.MAPVALUES[0][0][2].toString());

    }



    /**
     * The host fragment found in onAttach implements this interface.
     */
    public interface OnRideMapFragmentInteractionListener {


        /**
         * Gets the id of frameNormalMap or frameHybridMap, and only when the mode has actually
         * changed.
         */
        void onMapChangeClick(int resId);

        /**
         * The row and column match the MAPVALUES indexes behind the clicked cell.
         */
        void onMapCellClick(int cellId, int row, int column);

        /**
         * Called at the end of onCreateView, once the views are ready.
         */
        void onRideMapFragmentReady();
    }
}
