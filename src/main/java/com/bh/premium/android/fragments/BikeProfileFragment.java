/*
 * Edits the bike settings. The wheel size is picked from a fixed list, crank length and battery
 * capacity are typed as numbers, and one of four motor modes is chosen by radio button. Values
 * load from selfApp.selfAppConfigure and selfApp.intMotorMode in onResume and are written back in
 * onPause, so every visit shows the saved state and leaving the screen saves it. The motor mode is
 * also stored in shared preferences, while the other fields are persisted through
 * doSaveAPPConfigure.
 */
package com.bh.premium.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.bh.premium.android.APPConfigure;
import com.bh.premium.android.AppClass;
import com.bh.premium.android.BBDialogSelectList;
import com.bh.premium.android.BBDialogSelectListItem;
import com.bh.premium.android.R;
import com.bh.premium.android.views.HistoryInfoCell;
import com.bh.premium.android.views.SettingsField;

public class BikeProfileFragment extends Fragment {

    AppClass selfApp;

    private HistoryInfoCell hiWheelSize;

    private SettingsField sfCrankLenght;
    private SettingsField sfBatteryCapacity;

    private RadioButton rbFront;
    private RadioButton rbRear;
    private RadioButton rbFull;
    private RadioButton rbEco;

    /**
     * Motor mode codes, stored as these integers in selfApp.intMotorMode and in the preferences
     * under AppClass.MOTOR, so changing a value changes how an already saved mode is shown.
     */
    private static final int FRONT    = 1;
    private static final int REAR    = 0;
    private static final int FULL    = 3;
    private static final int ECO    = 2;

    /**
     * Created on demand by doShowDialogWheelSize and set back to null when closed, so each opening
     * builds a new dialog.
     */
    BBDialogSelectList dialogWheelSize = null;
    /**
     * Choice list for the wheel size dialog, filled each time the view is created.
     */
    BBDialogSelectListItem selfWheelSizeListItems = null;


    public BikeProfileFragment() {
    }

    public static BikeProfileFragment newInstance() {
        BikeProfileFragment fragment = new BikeProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Slide mSlideTransition = new Slide(Gravity.RIGHT);
        mSlideTransition.setDuration(500);
        this.setEnterTransition(mSlideTransition);
        this.setExitTransition(mSlideTransition);



        this.selfApp = (AppClass)getActivity().getApplication();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bike_profile, container, false);

        this.hiWheelSize = view.findViewById(R.id.hi_wheel_size);
        this.hiWheelSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doShowDialogWheelSize();
            }
        });
        this.sfCrankLenght = view.findViewById(R.id.sf_crank_length);
        // Both fields get a numeric input type, matching the integer parsing in saveSettings.
        this.sfCrankLenght.setType(InputType.TYPE_CLASS_NUMBER);
        this.sfBatteryCapacity = view.findViewById(R.id.sf_battery_capacity);
        this.sfBatteryCapacity.setType(InputType.TYPE_CLASS_NUMBER);
        this.rbFront = view.findViewById(R.id.rb_front);
        this.rbRear = view.findViewById(R.id.rb_rear);
        this.rbFull = view.findViewById(R.id.rb_full);
        this.rbEco = view.findViewById(R.id.rb_eco);

        this.selfWheelSizeListItems = new BBDialogSelectListItem(getContext());
        // Nine fixed entries with indexes 0 to 8, in list order.
        this.selfWheelSizeListItems.doAddListItem(0, "18", "1350");
        this.selfWheelSizeListItems.doAddListItem(1, "20", "1515");
        this.selfWheelSizeListItems.doAddListItem(2, "22", "1700");
        this.selfWheelSizeListItems.doAddListItem(3, "24", "1785");
        this.selfWheelSizeListItems.doAddListItem(4, "26", "2050");
        this.selfWheelSizeListItems.doAddListItem(5, "700 C", "2155");
        this.selfWheelSizeListItems.doAddListItem(6, "27.5", "2161");
        this.selfWheelSizeListItems.doAddListItem(7, "28", "2224");
        this.selfWheelSizeListItems.doAddListItem(8, "29", "2268");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Values are shown as plain decimal text with %d, the form saveSettings parses back.
        this.hiWheelSize.setValue(String.format("%d",this.selfApp.selfAppConfigure.intBikeWheelSize));
        this.sfCrankLenght.setValue(String.format("%d",this.selfApp.selfAppConfigure.intBikeCrankLength));
        this.sfBatteryCapacity.setValue(String.format("%d",this.selfApp.selfAppConfigure.intBikeBatteryAH));
        // A mode outside the four codes leaves every radio button as it was inflated.
        switch (this.selfApp.intMotorMode){
            case FRONT:
                this.rbFront.setChecked(true);
                break;
            case REAR:
                this.rbRear.setChecked(true);
                break;
            case ECO:
                this.rbEco.setChecked(true);
                break;
            case FULL:
                this.rbFull.setChecked(true);
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        //Save Data
        this.saveSettings();

    }

    private void saveSettings(){
        APPConfigure mAPPConfigure = this.selfApp.selfAppConfigure;
        // The wheel size is always parsed. Crank length and battery capacity are replaced only
        // when their field is non-empty, so a cleared field keeps the earlier value.
        mAPPConfigure.intBikeWheelSize = Integer.valueOf(this.hiWheelSize.getValue().trim());
        if (!this.sfCrankLenght.getValue().equals("")) {
            mAPPConfigure.intBikeCrankLength = Integer.valueOf(this.sfCrankLenght.getValue().trim());
        }
        if (!this.sfBatteryCapacity.getValue().equals("")) {
            mAPPConfigure.intBikeBatteryAH = Integer.valueOf(this.sfBatteryCapacity.getValue().trim());
        }
        // When no button is checked, the chain falls through to ECO.
        if (this.rbFront.isChecked())
            this.selfApp.intMotorMode = FRONT;
        else if(this.rbRear.isChecked())
            this.selfApp.intMotorMode = REAR;
        else if (this.rbFull.isChecked())
            this.selfApp.intMotorMode = FULL;
        else
            this.selfApp.intMotorMode = ECO;
        // apply writes the preference in the background, while the in-memory intMotorMode is
        // already updated.
        this.selfApp.getSharedPreferences(AppClass.MOTOR_SETTING_PREFS, Context.MODE_PRIVATE).edit().putInt(AppClass.MOTOR, this.selfApp.intMotorMode).apply();
        mAPPConfigure.doSaveAPPConfigure();
    }

    //
    // DIALOG WHEEL SIZE.
    //
    BBDialogSelectList.BBDialogSelectListEvent selfDialogSelectListEvent = new BBDialogSelectList.BBDialogSelectListEvent() {
        @Override
        public void onClickItem(BBDialogSelectList selflist, int selectedIndex, String selectedValue) {

            // The chosen value becomes the cell's text, which saveSettings later parses as an
            // integer.
            hiWheelSize.setValue(selectedValue);

            doCloseDialogWheelSize();
        }

        @Override
        public void onDialogCancel() {
            doCloseDialogWheelSize();
        }
    };

    public void doShowDialogWheelSize(){
        if (this.dialogWheelSize == null) {
            this.dialogWheelSize = new BBDialogSelectList(getContext());
        }
        // The dialog is shown first, then doInit fills it and doUpdateUIByValue marks the current
        // wheel size.
        this.dialogWheelSize.show();

        this.dialogWheelSize.doInit(this.selfWheelSizeListItems, this.selfDialogSelectListEvent );
        this.dialogWheelSize.doUpdateUIByValue(this.hiWheelSize.getValue());
    }
    public void doCloseDialogWheelSize(){
        if (this.dialogWheelSize != null) {
            // Clearing the reference makes the next show create a new dialog, and the null check
            // makes a repeated close call do nothing.
            this.dialogWheelSize.cancel();
            this.dialogWheelSize = null;
        }
    }
}
