/*
 * Shows four tappable entries and reports which one was tapped to the hosting activity as one of
 * the codes USER_PROFILE to CONNECTION_STATUS. onCreateView registers the fragment itself as the
 * click listener of each entry. onClick then maps the clicked view's id to the matching code. The
 * listener is taken from the activity in onAttach and dropped in onDetach.
 */
package com.bh.premium.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bh.premium.android.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SettingsFragment.OnSettingsFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener{
    /**
     * Codes passed to onSettingsSelected; a receiver must compare against these values, 1 to 4.
     */
    public static final int USER_PROFILE = 1;
    public static final int BIKE_PROFILE = 2;
    public static final int LOCATE_MY_BIKE = 3;
    public static final int CONNECTION_STATUS = 4;

    private OnSettingsFragmentInteractionListener mListener;

    private FrameLayout flUserProfile;
    private FrameLayout flBikeProfile;
    private FrameLayout flLocate;
    private FrameLayout flConnection;


    /**
     * The arguments bundle stays empty and nothing reads it.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enters and leaves with a 500 ms slide from the right edge.
        Slide slide = new Slide(Gravity.RIGHT);
        slide.setDuration(500);
        setEnterTransition(slide);
        setExitTransition(slide);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View selfView = inflater.inflate(R.layout.fragment_settings, container, false);
        flUserProfile = selfView.findViewById(R.id.fl_user_profile);
        flBikeProfile = selfView.findViewById(R.id.fl_bike_profile);
        flLocate = selfView.findViewById(R.id.fl_locate);
        flConnection = selfView.findViewById(R.id.fl_connection);

        // All four entries share one handler, which tells them apart by view id.
        flUserProfile.setOnClickListener(this);
        flBikeProfile.setOnClickListener(this);
        flLocate.setOnClickListener(this);
        flConnection.setOnClickListener(this);

        return selfView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that doesn't implement the interface throws a RuntimeException.
        if (context instanceof OnSettingsFragmentInteractionListener) {
            mListener = (OnSettingsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSettingsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Taps after onDetach, when the listener is null, are ignored.
        if (mListener != null) {
            // An id other than the four entries matches no case and sends nothing; tapping the
            // bike profile entry, for example, sends 2.
            switch (view.getId()){
                case R.id.fl_user_profile:
                    mListener.onSettingsSelected(USER_PROFILE);
                    break;
                case R.id.fl_bike_profile:
                    mListener.onSettingsSelected(BIKE_PROFILE);
                    break;
                case R.id.fl_locate:
                    mListener.onSettingsSelected(LOCATE_MY_BIKE);
                    break;
                case R.id.fl_connection:
                    mListener.onSettingsSelected(CONNECTION_STATUS);
                    break;
            }
        }
    }

    /**
     * Implemented by the hosting activity to receive the chosen code.
     */
    public interface OnSettingsFragmentInteractionListener {
        void onSettingsSelected(int type);
    }
}
