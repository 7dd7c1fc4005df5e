/*
 * Shows a slider for picking one integer between a minimum and a maximum, and reports the choice
 * to the hosting activity. The slider opens preset to the competitor speed or to the maximum heart
 * rate held by the application. newInstance packs every setting into the arguments bundle,
 * onCreate unpacks them into fields, and onCreateView builds the views and wires the listeners.
 * The SeekBar itself always runs from 0 to max minus min, so every read and write adds or
 * subtracts mMin. OK sends the chosen value and Cancel sends -1, each with the type and oldMode
 * passed through unchanged.
 */
package com.bh.premium.android.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bh.premium.android.APPConfigure;
import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;
import com.bh.premium.android.Util;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SeekbarFragment.OnFragmentSeekbarInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SeekbarFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SeekbarFragment extends Fragment{

    /**
     * Keys of the arguments bundle; newInstance writes and onCreate reads with the same keys, so a
     * key changed in one place must change in the other.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_ICON_RESOURCE = "icon_resource";
    private static final String ARG_MIN = "min";
    private static final String ARG_MAX = "max";
    private static final String ARG_MAIN_TITLE = "main_title";
    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";
    private static final String ARG_CANCEL = "cancel";
    private static final String OLD_MODE = "OLD_MODE";

    private int mType;
    private int mIconResource;
    private int mMin;
    private int mMax;
    private String mMainTitle;
    private String mTitle;
    private String mSubtitle;
    /**
     * Value taken from the arguments and handed back untouched in every listener callback.
     */
    private int oldMode;

    /**
     * Set in onAttach from the hosting activity and cleared in onDetach.
     */
    private OnFragmentSeekbarInteractionListener mListener;

    private AppClass selfApp;
    private TextView tvMainTitle;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvValueSelected;
    private TextView tvMin;
    private TextView tvMax;
    private FrameLayout flOk;
    private ImageView ivIcon;
    private SeekBar sbValueSelected;
    private FrameLayout flCancel;
    private boolean showCancelButton;

    /**
     * Receives the type, the selected value (-1 when Cancel is pressed) and the oldMode given at
     * creation.
     */
    public interface OnFragmentSeekbarInteractionListener {
        void onSeekbarValueSelected(int type, int value, int oldMode);
    }

    /**
     * Builds the fragment with all settings in its arguments, so they come back when the system
     * recreates it through the empty constructor. iconResource must name a drawable, since
     * onCreateView loads it unconditionally.
     */
    public static SeekbarFragment newInstance(int type, int iconResource, String mainTitle, String title, String subtitle, int min, int max, boolean showCancel, int oldMode) {
        SeekbarFragment fragment = new SeekbarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_ICON_RESOURCE, iconResource);
        args.putInt(ARG_MIN, min);
        args.putInt(ARG_MAX, max);
        args.putInt(OLD_MODE,oldMode);
        args.putString(ARG_MAIN_TITLE, mainTitle);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putBoolean(ARG_CANCEL,showCancel);
        fragment.setArguments(args);
        return fragment;
    }

    public SeekbarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same right-edge slide of 500 ms is used both for entering and for leaving.
        Slide slide = new Slide(Gravity.RIGHT);
        slide.setDuration(500);
        setEnterTransition(slide);
        setExitTransition(slide);
        // Without arguments the fields keep their defaults: type 0, range 0 to 0, null titles and
        // the Cancel button hidden.
        if (getArguments() != null) {
            mType = getArguments().getInt(ARG_TYPE);
            mIconResource = getArguments().getInt(ARG_ICON_RESOURCE);
            mMin = getArguments().getInt(ARG_MIN);
            mMax = getArguments().getInt(ARG_MAX);
            mMainTitle = getArguments().getString(ARG_MAIN_TITLE);
            mTitle = getArguments().getString(ARG_TITLE);
            mSubtitle = getArguments().getString(ARG_SUBTITLE);
            showCancelButton = getArguments().getBoolean(ARG_CANCEL);
            oldMode = getArguments().getInt(OLD_MODE);
        }
        // Needs the fragment to be attached to an activity; the application object supplies the
        // preset values read in onCreateView.
        selfApp = (AppClass) this.getActivity().getApplication();
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View selfView = inflater.inflate(R.layout.fragment_seekbar, container, false);
        tvMainTitle = selfView.findViewById(R.id.tv_main_title);
        tvTitle = selfView.findViewById(R.id.tv_title);
        tvSubtitle = selfView.findViewById(R.id.tv_subtitle);
        tvValueSelected = selfView.findViewById(R.id.tv_value_selected);
        tvMin = selfView.findViewById(R.id.tv_min);
        tvMax = selfView.findViewById(R.id.tv_max);
        flOk = selfView.findViewById(R.id.fl_ok);
        ivIcon = selfView.findViewById(R.id.iv_icon);
        flCancel = selfView.findViewById(R.id.fl_cancel);
        sbValueSelected = selfView.findViewById(R.id.sb_value_selected);

        tvMainTitle.setText(mMainTitle);
        tvTitle.setText(mTitle);
        tvSubtitle.setText(mSubtitle);
        tvValueSelected.setText(String.valueOf(mMin));
        tvMin.setText(String.valueOf(mMin));
        tvMax.setText(String.valueOf(mMax));
        ivIcon.setImageDrawable(getResources().getDrawable(mIconResource));

        // The bar counts from 0, so the range is shifted: with min 40 and max 220 the bar runs 0
        // to 180 and progress p stands for p + 40.
        sbValueSelected.setMax(mMax - mMin);

        Typeface thinFont = Typeface.createFromAsset(getContext().getAssets(),  "fonts/Roboto-Thin.ttf");
        tvValueSelected.setTypeface(thinFont);


        // Type 2 selects the competitor speed, any other type the maximum heart rate
        if (mType == 2) {

            int value;
            // When the configuration flag is set, the stored speed goes through Util.KmToMiles and
            // is truncated to int before being shown.
            if (selfApp.selfAppConfigure.boolUserUnit) {
                value = (int) Util.KmToMiles(selfApp.intCompetitorSpeed);
            } else {
                value = selfApp.intCompetitorSpeed;
            }

            // Shifted into bar units; for speed 30 with min 10 the progress is 20. SeekBar clamps
            // progress below 0 or above its max to those ends.
            sbValueSelected.setProgress(value-mMin);
            tvValueSelected.setText(String.valueOf(value));
        } else {
            APPConfigure selfAppConfigure;
            selfAppConfigure = selfApp.selfAppConfigure;
            // Same shift for the stored maximum heart rate: 190 with min 40 gives progress 150.
            sbValueSelected.setProgress((selfAppConfigure.intRideHRMaxSet)-mMin);
            tvValueSelected.setText(String.valueOf(selfAppConfigure.intRideHRMaxSet));
        }

        if(!showCancelButton){
            flCancel.setVisibility(View.GONE);
        }

        // Registered after the presets above, so only later changes update the label here;
        // progress 150 with min 40 shows 190.
        sbValueSelected.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvValueSelected.setText(String.valueOf(progress+ mMin));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        flCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reports -1 instead of a value.
                mListener.onSeekbarValueSelected(mType, -1, oldMode);
            }
        });

        flOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Converts back from bar units, so the reported value lies between min and max.
                mListener.onSeekbarValueSelected(mType, sbValueSelected.getProgress()+ mMin, oldMode);
            }
        });

        return selfView;
    }

    /**
     * Runs the Cancel handler as if the button were tapped, so the listener gets -1; flCancel
     * exists only after onCreateView has run.
     */
    public void cancelSelection(){
        flCancel.performClick();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement the interface; attaching anywhere else fails at once
        // with a RuntimeException.
        if (context instanceof OnFragmentSeekbarInteractionListener) {
            mListener = (OnFragmentSeekbarInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentSeekbarInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Clears whatever menu it is given, leaving this screen without option items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }
}
