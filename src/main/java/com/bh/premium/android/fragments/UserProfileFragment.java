/*
 * Shows and edits the user's profile (name, age, weight, height and unit system), which is held in
 * the application's APPConfigure object. onCreateView inflates the layout, binds the fields in
 * initViews and fills them in updateViews. updateViews writes the stored SI values and converts
 * them to US units when the stored unit flag is set. The two radio buttons go through onClick to
 * toUS or toSI, which relabel and convert the shown weight and height in place, while isShowingUS
 * records which units are on screen. onPause calls saveSettings, which writes the values back in
 * SI, persists the configuration and refreshes unit-dependent cell and map values.
 */
package com.bh.premium.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.bh.premium.android.APPConfigure;
import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;
import com.bh.premium.android.Util;
import com.bh.premium.android.views.SettingsField;

public class UserProfileFragment extends Fragment implements View.OnClickListener {


    private SettingsField sfName;
    private SettingsField sfWeight;
    private SettingsField sfHeight;
    private SettingsField sfAge;
    private RadioButton rbSI;
    private RadioButton rbUS;
    private ImageView ivHS;
    /**
     * True while weight and height show lbs and ft. It is set only by toUS and toSI, and it starts
     * false to match the SI values that updateViews writes first.
     */
    private boolean isShowingUS;

    private AppClass selfApp;

    public UserProfileFragment() {
    }

    /**
     * The arguments bundle is empty; the fragment reads all its data from the application object
     * instead.
     */
    public static UserProfileFragment newInstance() {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single slide-from-right transition of 500 ms serves both entering and leaving.
        Slide slide = new Slide(Gravity.RIGHT);
        slide.setDuration(500);
        setEnterTransition(slide);
        setExitTransition(slide);

        // The cast requires the activity's application to be an AppClass; the configuration it
        // holds is read in updateViews and written in saveSettings.
        selfApp = (AppClass) getActivity().getApplication();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        initViews(view);
        // initViews must run first so that the fields updateViews writes to are bound.
        updateViews();
        return view;
    }

    private void updateViews() {
        sfName.setValue(selfApp.selfAppConfigure.strUserName);
        // Age, weight and height are stored as integers, so they appear as whole numbers, e.g. 75
        // for a weight of 75 kg.
        sfAge.setValue(String.format("%d", selfApp.selfAppConfigure.intUserAge));
        sfWeight.setValue(String.format("%d", selfApp.selfAppConfigure.intUserWeight));
        sfHeight.setValue(String.format("%d", selfApp.selfAppConfigure.intUserHeight));
        rbUS.setChecked(selfApp.selfAppConfigure.boolUserUnit);
        rbSI.setOnClickListener(this);
        rbUS.setOnClickListener(this);
        //check for rb US and switch labels and values in case of true
        if (selfApp.selfAppConfigure.boolUserUnit) {
            // The fields were just filled with SI values, so toUS converts them once; the order
            // matters because toUS reads the shown values back.
            toUS();
        }
    }

    /***
     * switches the weight and height fields to US units
     * and converts the shown values from SI to US
     */
    private void toUS() {
        isShowingUS = true;
        sfWeight.setTitle(getResources().getString(R.string.user_weight_lbs));
        // The conversion reads the text currently shown, so it assumes the fields hold SI values
        // when this runs.
        sfWeight.setValue(Util.KgToLbs(sfWeight.getValue()));
        sfHeight.setTitle(getResources().getString(R.string.user_height_ft));
        sfHeight.setValue(Util.CmToFt(sfHeight.getValue()));
    }

    private void initViews(View view) {

        sfName = view.findViewById(R.id.sf_name);
        sfWeight = view.findViewById(R.id.sf_weight);
        sfHeight = view.findViewById(R.id.sf_height);
        sfAge = view.findViewById(R.id.sf_age);
        rbSI = view.findViewById(R.id.rb_SI);
        rbUS = view.findViewById(R.id.rb_US);
        ivHS = view.findViewById(R.id.iv_hs);

    }

    @Override
    public void onClick(View v) {
        //just to make sure we don't start converting every time event fires
        // when user press the same button twice in a row we just ignore
        if (v.getId() == R.id.rb_US && !isShowingUS || v.getId() == R.id.rb_SI && isShowingUS) {
            // The checked state, not the clicked id, picks the direction of conversion.
            if (rbUS.isChecked()) {
                toUS();
            } else {
                toSI();
            }
        }
    }


    private void hs() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText() == false) {
            String pss = sfName.getValue().toUpperCase();
            if (pss.equals(Util.decodeH64())) {
                ivHS.setImageBitmap((Bitmap) Util.getH64(getContext()));
                ivHS.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ivHS.setVisibility(View.INVISIBLE);
                    }
                }, 5000);

            }
        }
    }

    /***
     * switches the weight and height fields to SI units
     * and converts the shown values from US to SI
     */

    private void toSI() {
        isShowingUS = false;
        sfWeight.setTitle(getResources().getString(R.string.user_weight));
        // Converts what is shown back from lbs and ft, the inverse of toUS.
        sfWeight.setValue(Util.LbsToKg(sfWeight.getValue()));
        sfHeight.setTitle(getResources().getString(R.string.user_height));
        sfHeight.setValue(Util.FtToCm(sfHeight.getValue()));
    }


    private void saveSettings() {
        // values are always stored in SI units,
        // so when rb US is selected the shown lbs and ft values are converted back before saving

        APPConfigure aconf = selfApp.selfAppConfigure;
        // An empty field leaves the stored value unchanged; the same check guards weight, height
        // and age below.
        if(!sfName.getValue().equals(""))
       aconf.strUserName = sfName.getValue();

        if (rbUS.isChecked()) {
            if(!sfWeight.getValue().equals(""))
            aconf.intUserWeight = Integer.valueOf(Util.LbsToKg(sfWeight.getValue().trim()));
            if(!sfHeight.getValue().equals(""))
            aconf.intUserHeight = (int) Math.round(Double.parseDouble(Util.FtToCm(sfHeight.getValue().trim())));
        } else {
            if(!sfWeight.getValue().equals(""))
            aconf.intUserWeight = Integer.valueOf(sfWeight.getValue().trim());
            if(!sfHeight.getValue().equals(""))
            aconf.intUserHeight = (int) Math.round(Double.parseDouble(sfHeight.getValue().trim()));
        }

        if(!sfAge.getValue().equals(""))
        aconf.intUserAge = Integer.valueOf(sfAge.getValue().trim());

        // The unit choice is saved as a flag, true for US, which updateViews reads on the next
        // visit.
        aconf.boolUserUnit = rbUS.isChecked();

        // Persists only after every field has been copied into the configuration.
        aconf.doSaveAPPConfigure();

        // Cell values are present only once loaded. When they are, the six index pairs below are
        // passed through updateParameterUnit and the result is saved under the key CELL_VALUES.
        if (selfApp.CELLVALUES != null) {
            selfApp.updateParameterUnit(0, 0, selfApp.CELLVALUES);
            selfApp.updateParameterUnit(0, 1, selfApp.CELLVALUES);
            selfApp.updateParameterUnit(0, 2, selfApp.CELLVALUES);

            selfApp.updateParameterUnit(1, 0, selfApp.CELLVALUES);
            selfApp.updateParameterUnit(1, 1, selfApp.CELLVALUES);
            selfApp.updateParameterUnit(1, 2, selfApp.CELLVALUES);
            selfApp.saveCellValuesNew(selfApp.CELLVALUES, "CELL_VALUES");
        }

        // Map values get the same treatment for two index pairs and are saved under MAP_VALUES.
        if (selfApp.MAPVALUES != null) {
            selfApp.updateParameterUnit(0, 0, selfApp.MAPVALUES);
            selfApp.updateParameterUnit(0, 1, selfApp.MAPVALUES);
            selfApp.saveCellValuesNew(selfApp.MAPVALUES, "MAP_VALUES");
        }

    }


    @Override
    public void onPause() {
        super.onPause();

        // Because saving happens on every pause, edits persist whenever the fragment leaves the
        // foreground, without a save button.
        saveSettings();
    }


}
