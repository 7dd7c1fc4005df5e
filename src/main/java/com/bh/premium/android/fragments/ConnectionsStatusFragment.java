/*
 * Shows the state of location, the bike's Bluetooth link and three sensors, and lets the user
 * choose which of three sensor types to connect. The status icons and bars are read once in
 * onResume from the GPS provider and from flags on selfApp. They show the state at the moment of
 * resuming and do not update while the screen stays open. The three radio buttons work as separate
 * toggles through a shared touch listener. Their states load from APPConfigure in onResume and are
 * saved and persisted in onPause.
 */
package com.bh.premium.android.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.bh.premium.android.APPConfigure;
import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;

public class ConnectionsStatusFragment extends Fragment {

    private AppClass selfApp;

    private ImageView ivLocationSatellites;
    private ImageView ivSensorConnectionHr;
    private ImageView ivSensorConnectionPower;
    private ImageView ivSensorConnectionCadence;
    private ImageView ivBluetooth;

    private ProgressBar pbLocationSatellites;
    private ProgressBar pbBluetooth;

    private RadioButton rbBmp;
    private RadioButton rbSpd;
    private RadioButton rbRpm;

    public ConnectionsStatusFragment() {
    }

    public static ConnectionsStatusFragment newInstance() {
        ConnectionsStatusFragment fragment = new ConnectionsStatusFragment();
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
        View view = inflater.inflate(R.layout.fragment_connections_status, container, false);

        this.ivLocationSatellites = view.findViewById(R.id.iv_location_satellites);
        this.ivSensorConnectionHr = view.findViewById(R.id.iv_sensor_connection_hr);
        this.ivSensorConnectionPower = view.findViewById(R.id.iv_sensor_connection_power);
        this.ivSensorConnectionCadence= view.findViewById(R.id.iv_sensor_connection_cadence);
        this.ivBluetooth= view.findViewById(R.id.iv_bluetooth);
        this.pbLocationSatellites= view.findViewById(R.id.pb_location_satellites);
        this.pbBluetooth= view.findViewById(R.id.pb_bluetooth);
        // Both bars draw their progress in the app's green colour.
        this.pbBluetooth.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
        this.pbLocationSatellites.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));

        this.rbBmp= view.findViewById(R.id.rb_bmp);
        this.rbBmp.setOnTouchListener(onTouchListener);
        this.rbSpd= view.findViewById(R.id.rb_spd);
        this.rbSpd.setOnTouchListener(onTouchListener);
        this.rbRpm= view.findViewById(R.id.rb_rpm);
        this.rbRpm.setOnTouchListener(onTouchListener);

        return view;
    }

    // Lets a checked radio button be unchecked by touching it again
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View buttonView, MotionEvent event) {
            RadioButton rb = (RadioButton) buttonView;

            // Returning true consumes the touch so the default handling cannot check the button
            // again. For an unchecked button, false lets the normal click check it.
            if(rb.isChecked()) {
                rb.setChecked(false);
                return true;
            }

            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        //LOCATION
        LocationManager locationManager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );
        // The bar and icon show only whether the GPS provider is enabled, not a satellite count:
        // progress is 4 when it is enabled and 0 otherwise.
        if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            this.pbLocationSatellites.setProgress(0);
            this.ivLocationSatellites.setSelected(false);

        } else {
            this.pbLocationSatellites.setProgress(4);
            this.ivLocationSatellites.setSelected(true);
        }

        //BLUETOOTH
        if (this.selfApp.boolBLEBikeConnect){
            // Progress is 1 when selfApp reports the bike connected and 0 otherwise, and the
            // icon's selected state matches.
            this.pbBluetooth.setProgress(1);
            this.ivBluetooth.setSelected(true);
        }else {
            this.pbBluetooth.setProgress(0);
            this.ivBluetooth.setSelected(false);
        }

        //HR
        this.ivSensorConnectionHr.setSelected(this.selfApp.boolBLEHRConnect);
        //SPD
        this.ivSensorConnectionPower.setSelected(this.selfApp.boolSPD);
        //CADENCE
        this.ivSensorConnectionCadence.setSelected(this.selfApp.boolCADENCE);



        // Radio states come from the saved configuration on each resume.
        APPConfigure mAPPConfigure = this.selfApp.selfAppConfigure;
        this.rbBmp.setChecked(mAPPConfigure.boolAntConnectToBMP);
        this.rbSpd.setChecked(mAPPConfigure.boolAntConnectToSPD);
        this.rbRpm.setChecked(mAPPConfigure.boolAntConnectToRPM);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The three choices are copied into the shared APPConfigure and persisted with
        // doSaveAPPConfigure on every pause, even when nothing changed.
        APPConfigure mAPPConfigure = this.selfApp.selfAppConfigure;
        mAPPConfigure.boolAntConnectToBMP = this.rbBmp.isChecked();
        mAPPConfigure.boolAntConnectToSPD = this.rbSpd.isChecked();
        mAPPConfigure.boolAntConnectToRPM = this.rbRpm.isChecked();
        mAPPConfigure.doSaveAPPConfigure();
    }
}
